/*
 * Describes one report read from JSON through the base model and derives display values from it.
 * The date string is joined with the start or end time and handed to Utils parsers, which give
 * Date objects, epoch milliseconds or the start hour in Utils.DEFAULT_TIMEZONE. That hour drives a
 * two-hour slot grouping whose base is set with setSlotStart. Card colours come from is_service,
 * qr_mode and the category colour, and the background is a lightened foreground.
 */
package ru.telrenor.exhibition.event.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.telrenor.exhibition.event.utils.Utils;

public class ReportInfo extends BaseModel {

    @JsonProperty
    public int category_id;
    @JsonProperty
    public CategoryInfo category;

    @JsonProperty(value = "id")
    public int id;

    @JsonProperty(value = "session_id")
    public int session_id;

    @JsonProperty(value = "title")
    public String title;

    @JsonProperty(value = "date")
    public String date;

    @JsonProperty(value = "start_time")
    public String start_time;

    @JsonProperty(value = "end_time")
    public String end_time;

    @JsonProperty(value = "place")
    public String place;

    @JsonProperty(value = "description")
    public String description;

    @JsonProperty(value = "hide_time")
    public boolean hide_time = false;

    @JsonProperty(value = "is_service")
    public boolean is_service;

    @JsonProperty(value = "registration_mode")
    public String registration_mode = "none";

    @JsonProperty(value = "quota")
    public int quota = -1;

    @JsonProperty(value = "remaining_quota")
    public int remaining_quota = 0;

    @JsonProperty(value = "hide_quota")
    public boolean hide_quota = false;

    @JsonProperty(value = "is_available")
    public boolean is_available;

    @JsonProperty(value = "speaker_info")
    public ArrayList<ContactInfo> speaker_info;

    @JsonProperty(value = "moderators")
    public ArrayList<ContactInfo> moderators;

    @JsonProperty(value = "presentation")
    public ArrayList<PresentationInfo> presentation;

    @JsonProperty
    public String[] workgroups;

    @JsonProperty
    public int my_mark = -1;

    @JsonProperty
    public int qr_mode;

    public int programPosition;

    public String programTitle;

    @JsonProperty
    public boolean is_clickable;

    public ReportInfo() {
        super();
    }

    public ReportInfo(String jsonString){
        super(jsonString);
    }

    public String getFullDate() {
        return this.start_time + "-" + this.end_time + " | " + Utils.formatDateHumanEn(date);

    }

    public String getTimeInterval() {
        return this.start_time + "-" + this.end_time;

    }

    /**
     * Appends the name in parentheses for every speaker whose id equals presentation.speaker_id;
     * with no match the title comes back unchanged.
     */
    public String getPresentationTitle(PresentationInfo presentation) {

        String pTitle = presentation.title + "";
        for(ContactInfo candidate : this.speaker_info) {
            if (candidate.id == presentation.speaker_id) {
                pTitle = pTitle + " (" + candidate.getFullName() + ")";
            }
        }
        return pTitle;
    }



    /**
     * Returns null when parsing throws; getStartDate and getEndDate use the TZ parser and catch
     * nothing.
     */
    public Date parseDate() {
        Date date = null;
        try {
            date = Utils.parseDateTimeMinute(this.date + " " + start_time);
        } catch (Exception e) {

        }
        return date;
    }

    public String titleForReminder() {
        return String.format("%s - %s\n%s", getFullDate(), place, title);
    }

    /**
     * A null speaker_info leaves the list empty, so the joined result is an empty string.
     */
    public String reportersList() {
        ArrayList<String> rList = new ArrayList<String>();
        if (speaker_info != null) {
            for (ContactInfo reporter : speaker_info) {
                rList.add(reporter.getFullNameWithCompany());
            }
        }
        return TextUtils.join(", ", rList);

    }


    public long getStartDate() {
        return Utils.parseDateTimeMinuteTZ(this.date + " " + this.start_time).getTime();

    }

    public long getEndDate() {
        return Utils.parseDateTimeMinuteTZ(this.date + " " + this.end_time).getTime();

    }

    /**
     * Returns true as soon as any contact workgroup equals any report workgroup string; with no
     * shared entry the result is false.
     */
    public boolean isOwnWorkgroup(ContactInfo info) {
        boolean res = false;
        for (String wg: info.workgroups) {
            for (String report_wg: workgroups ) {
                if (wg.equals(report_wg)) return true;
            }
        }
        return res;
    }


    /**
     * -1 means unset, and getSlotStart then falls back to this report's own start hour.
     */
    int slotStart = -1;
    /**
     * Rounds the hour down to a two-hour step counted from the slot start: with start 9, hour 12
     * gives 2*(3/2)+9 = 11 and hour 13 gives 13. With no start set, the result is just getHours().
     */
    public int slotTime() {
        return 2 * ((getHours() - getSlotStart()) / 2) + getSlotStart();
    }

    public void setSlotStart(int start) {
        slotStart = start;
    }

    public int getSlotStart(){
        return (slotStart == -1) ? getHours() : slotStart;
    }


    public int getHours(){
        Date startDate =  Utils.parseDateTimeMinuteTZ(this.date + " " + this.start_time);
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(startDate);
        // Setting the zone after setTime keeps the instant but recomputes the fields, so
        // HOUR_OF_DAY is read in the default zone.
        c.setTimeZone(Utils.DEFAULT_TIMEZONE);

        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The order of checks matters: is_service wins, then qr_mode 1, 2 and -1, then a missing
     * category. Any other qr_mode uses the category colour string and falls back to light grey if
     * Color.parseColor rejects it.
     */
    public int getForeColor(){
        if (is_service) {
            return Color.rgb(245,245,245);
        } else
        if (qr_mode == 1) {
            return  Color.rgb(15, 255, 15);
        } else if (qr_mode == 2) {
            return Color.rgb( 39, 163, 170);
        } else if (qr_mode == -1) {
            return Color.rgb(25, 15, 255);
        } else if (category_id == 0 || category == null) {
            return Color.rgb(245,245,245);
        } else {
                try {
                    return Color.parseColor(category.color);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return Color.rgb(245, 245, 245);
                }
        }

    }

    /**
     * Service items and qr_mode 0 get fixed colours; otherwise each channel of getForeColor is
     * lightened, so (15, 255, 15) becomes (238, 255, 238).
     */
    public int getBackColor() {
        if (is_service) {
            return Color.rgb(202, 193, 173);
        } else if (qr_mode == 0) {
            if (category_id == 0 || category == null) {
                return Color.rgb(240, 240, 240);
            }
            return Color.rgb(240, 240, 240);
        }else {
            int c = getForeColor();
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            return Color.rgb(lighten(r), lighten(g), lighten(b));
        }
    }

    /**
     * Moves a channel 93% of the way toward 255 with integer division: 15 gives 15 + 93*240/100 =
     * 238, while 255 stays 255.
     */
    int lighten(int c) {
        return (c + 93 * (255 - c) / 100);
    }

    /**
     * Treats null, the empty string, the literal text "null" and an empty paragraph "<p></p>" as
     * no description.
     */
    public boolean emptyDescription() {
        return description == null || TextUtils.isEmpty(description) ||  "null".equals(description) || "<p></p>".equals(description);
    }
}
