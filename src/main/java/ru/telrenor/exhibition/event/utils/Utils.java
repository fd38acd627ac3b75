/*
 * Date parsing and formatting helpers, plus a stream copy. Parsing a string gives null and
 * formatting a given Date gives "" on failure, with the stack trace printed instead of thrown. The
 * fixed-pattern formats are static SimpleDateFormat instances shared by every caller. The two _TZ
 * instances get their zone reset on each call: DEFAULT_TIMEZONE for parsing and the device zone
 * for HH:mm output. The "human" formatters build a new format on each call in the device locale.
 */
package ru.telrenor.exhibition.event.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.telrenor.exhibition.event.application.EventApplication;

public class Utils {
	
	/**
	 * A format with no zone set here keeps the default zone taken when it was constructed, when
	 * the class loaded.
	 */
	public static final SimpleDateFormat DATE_PARSE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat DATE_TIME_PARSE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat DATE_MINUTE_PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat TIME_PARSE_FORMAT = new SimpleDateFormat("HH:mm");
	
	public static final SimpleDateFormat TIME_PARSE_FORMAT_TZ =  new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATE_MINUTE_PARSE_FORMAT_TZ =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Minsk");
	
	/**
	 * Copies until read returns -1; neither stream is closed here. An error goes to the app
	 * handler and on to the caller, whose copy is then incomplete.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				// Writes only count bytes, because a read can fill just part of the buffer.
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(), ex);
			throw ex;
		}
	}
		
	/**
	 * "hELLO" becomes "Hello"; an empty string throws, since substring(0,1) needs at least one
	 * character.
	 */
	public static String capitalize(String value) {
		
		return value.substring(0,1).toUpperCase() + value.substring(1).toLowerCase();
	}
	
	public static Date parseDate(String dateStr)
	{
		Date ret = null;
		try
		{
			ret = DATE_PARSE_FORMAT.parse(dateStr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Date parseDateTime(String dateStr)
	{
		Date ret = null;
		try
		{
			ret = DATE_TIME_PARSE_FORMAT.parse(dateStr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Date parseDateTimeMinuteTZ(String dateStr)
	{
		Date ret = null;
		
		// The zone is set before each parse, so a wall-clock string is read as time in
		// DEFAULT_TIMEZONE whatever the device zone is.
		DATE_MINUTE_PARSE_FORMAT_TZ.setTimeZone(DEFAULT_TIMEZONE);
		
		try
		{			
			ret = DATE_MINUTE_PARSE_FORMAT_TZ.parse(dateStr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Date parseDateTimeMinute(String dateStr)
	{
		Date ret = null;
		try
		{		
			ret = DATE_MINUTE_PARSE_FORMAT.parse(dateStr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String formatDateTime(Date date)
	{
		String ret = "";
		try
		{
			ret = DATE_TIME_PARSE_FORMAT.format(date);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String formatDate(Date date)
	{
		String ret = "";
		try
		{
			ret = DATE_PARSE_FORMAT.format(date);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String formatTimeHHMM(Date date)
	{
		String ret = "";
		try
		{
			ret = TIME_PARSE_FORMAT.format(date);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String formatTimeHHMMLocal(Date date)
	{
		String ret = "";	
		
		// Resetting to the device zone on each call makes the output local time, even if the
		// default zone changed after the class loaded.
		TIME_PARSE_FORMAT_TZ.setTimeZone(TimeZone.getDefault());
		try
		{
			ret = TIME_PARSE_FORMAT_TZ.format(date);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	
	public static String formatDateHumanEn(String date) {
		// An unparseable string turns into null in parseDate, formatting that null fails inside
		// the catch below, and the result is "".
		return formatDateHumanEn(parseDate(date));
	}
	
	public static String formatDateHumanEn(Date date) {

		String ret = "";
		try {
			// "d MMMM yyy" spells the month out in the device locale and prints the year in full,
			// because a year field of any length other than two prints the whole number.
			SimpleDateFormat format = new SimpleDateFormat("d MMMM yyy", Locale.getDefault());
			
			ret = format.format(date);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String formatDateHumanEnLocal(Date date) {

		String ret = "";
		try {
			SimpleDateFormat format = new SimpleDateFormat("d MMMM yyy", Locale.getDefault());
			
			format.setTimeZone(TimeZone.getDefault());
			
			ret = format.format(date);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	public static String formatDateHumanEnNoYear(Date date) {

		String ret = "";
		try {
			ret = new SimpleDateFormat("dd MMM", Locale.getDefault()).format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String formatDateHumanYear(Date date) {

		String ret = "";
		try {
			ret = new SimpleDateFormat("HH:mm | dd MMM, yyyy", Locale.getDefault()).format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String formatEventDateTime(Date date) {
		
        
		String ret = "";
        try
        {
			
			SimpleDateFormat df = new SimpleDateFormat("HH:mm | dd MMMM", Locale.getDefault());
			ret = df.format(date);
        
        }catch (Exception e) {
			e.printStackTrace();
		}
        
		return ret;
	}
	
	
	/**
	 * Current time in DEFAULT_TIMEZONE to the minute; formatCurrentTimeStamp below does the same
	 * with seconds.
	 */
	public static String formatCurrentTime()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		df.setTimeZone(DEFAULT_TIMEZONE);
        Date now = new Date();        
        
        return df.format(now);
	}
	
	public static String formatCurrentTimeStamp()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(DEFAULT_TIMEZONE);
        Date now = new Date();        
        
        return df.format(now);
	}
}
