/*
 * Persists the app's local data in one SQLite database through static helpers. Each helper builds
 * its own DbHelper, runs its statements and closes the database before returning. Five tables hold
 * own notes on reports, stored messages with a read flag, per-chat read message lists, read news
 * ids and report reminders. Incoming push alerts flow through storeNotificationsAsMessages into
 * storeMessage, and the resulting unread count drives the launcher badge. Reminder rows are
 * written together with an AlarmManager alarm aimed at MyScheduledReceiver, and read state can be
 * exported as a comma list by getReadMessageIds and reapplied by markOldRead.
 */
package ru.telrenor.exhibition.event.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.ui.alerts.MyScheduledReceiver;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the next open of an existing database call onUpgrade with the stored and
     * the new version.
     */
    final static int DB_VERSION = 11;
    /**
     * Multiplier that turns a push_id into a message id for non-announce alerts, e.g. push_id 3
     * becomes 150000; announce alerts keep their own id instead.
     */
    public final static int PUSH_FACTOR = 50000;

    /**
     * created_at is filled by SQLite in UTC when a note is inserted; the note readers convert it
     * with datetime(created_at, 'localtime').
     */
    static final String CREATE_NOTES = "CREATE TABLE IF NOT EXISTS NOTES ("
            +"id INTEGER PRIMARY KEY, title text, report_id integer, created_at datetime default CURRENT_TIMESTAMP, body text"
            +")";
    static final String DROP_NOTES = "DROP TABLE IF EXISTS NOTES";
    /**
     * mode, report_id and poll_id are never written by the inserts here, so they stay NULL; data
     * holds the full alert JSON for push-derived rows and NULL for rows from storeMessages.
     */
    static final String CREATE_MESSAGES = "CREATE TABLE IF NOT EXISTS MESSAGES ("
            +"id INTEGER PRIMARY KEY,"
            +"mess_type TEXT,"
            +" mode TEXT,"
            +"priority TEXT,"
            +"title TEXT,"
            +"body TEXT,"
            +"data TEXT,"
            +" report_id INTEGER,"
            +"poll_id INTEGER,"
            +"created_at datetime,"
            +" is_read INTEGER DEFAULT 0" // статус, прочитано или нет
            +")";


    /**
     * One row per chat, replaced as a whole by storeChat; read_message_ids is a comma-joined id
     * list.
     */
    static final String CREATE_CHATS = "CREATE TABLE IF NOT EXISTS CHATS ("
            +"id INTEGER PRIMARY KEY," // из записи чата
            +"title TEXT," // заголовок записи
            +"read_message_ids TEXT" // прочитанные сообщения в треде
            +")";

    /**
     * No key or unique constraint, so repeated markNewsRead calls for one id store duplicates.
     */
    static final String CREATE_OLD_NEWS = "CREATE TABLE IF NOT EXISTS OLD_NEWS ("
            +"news_id INTEGER" // список прочитанных новостей
            +")";

    /**
     * No key either; updateReminder deletes before inserting to keep one row per report.
     */
    static final String CREATE_REMINDERS = "CREATE TABLE IF NOT EXISTS REMINDERS ("
            +"report_id INTEGER,"
            +" reminder_interval INTEGER," // за сколько минут до доклада напомнить
            +" title text"
            +")";


    /**
     * The first getReadableDatabase or getWritableDatabase call on an instance creates the file
     * via onCreate or runs onUpgrade when DB_VERSION is higher than the stored version.
     */
    public DbHelper(Context app) {
        super(app, "sber-event.db3", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_NOTES);
        db.execSQL(CREATE_MESSAGES);
        db.execSQL(CREATE_CHATS);
        db.execSQL(CREATE_OLD_NEWS);
        db.execSQL(CREATE_REMINDERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every CREATE statement uses IF NOT EXISTS, so rerunning them here only adds tables that
        // are missing and keeps existing rows.
        onCreate(db);
        // Only a direct step from 7 to 8 rebuilds NOTES and loses its rows; upgrades over any
        // other range keep the old NOTES table as it is.
        if (oldVersion==7 && newVersion==8){
            db.execSQL(DROP_NOTES);
            db.execSQL(CREATE_NOTES);
        }

    }

    /**
     * Empties all five tables but keeps the schema and version, so the next open does not go
     * through onCreate or onUpgrade.
     */
    public static void clearEverything(Context app) {

        DbHelper dbHelper = new DbHelper(app);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("DELETE FROM NOTES");
        db.execSQL("DELETE FROM REMINDERS");
        db.execSQL("DELETE FROM CHATS");
        db.execSQL("DELETE FROM MESSAGES");
        db.execSQL("DELETE FROM OLD_NEWS");

        db.close();
    }

    /**
     * Passes an empty selection, which returns all notes.
     */
    public static List<ReportNote> getOwnNotes(Context context){
        return getOwnNotes(context,"");
    }
    /**
     * selection is pasted between FROM notes and ORDER BY, so it must be empty or a full clause
     * such as WHERE report_id = 5. Newest notes come first, ties ordered by title; no rows gives
     * an empty list.
     */
    public static List<ReportNote> getOwnNotes(Context context, String selection) {
        List<ReportNote> out = new LinkedList<>();
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT id, report_id, title, body, datetime(created_at, 'localtime') FROM notes "+selection+" ORDER BY created_at DESC, title", null);
        if (cursor==null) {
            Log.e("SBE/DbHelper","Null Cursor");
            db.close();
            return out;
        }
        if (!cursor.moveToFirst()) {
            Log.e("SBE/DbHelper","No Records?");
            cursor.close();
            db.close();
            return out;
        }
        do {
            ReportNote note = new ReportNote();
            note.id = cursor.getInt(0);
            note.report_id = cursor.getInt(1);
            note.title = cursor.getString(2);
            note.body = cursor.getString(3);
            note.date = cursor.getString(4);
            out.add(note);
            Log.e("SBE/DbHelper","Added record");
        } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return out;
    }
    public static void createOwnNote(Context app, String title, String body, int report_id) {
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("INSERT INTO notes (report_id, title, body) VALUES (?, ?, ?)",new Object[]{report_id,title,body} );
        db.close();
    }
    /**
     * id is the primary key, so at most one row matches; returns null when none does.
     */
    public static ReportNote getNote(Context context, int note_id) {
        ReportNote result = null;
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT id, report_id, title, body, datetime(created_at, 'localtime') FROM notes WHERE id = ?",new String[]{String.valueOf(note_id)});
        if (cursor==null) {
            db.close();
            return result;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return result;
        }
        result = new ReportNote();
        do {
            result.id = cursor.getInt(0);
            result.report_id = cursor.getInt(1);
            result.title = cursor.getString(2);
            result.body = cursor.getString(3);
            result.date = cursor.getString(4);
        } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return result;
    }

    public static void updateOwnNote(Context app, int note_id, String title, String body) {
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE notes SET title = ? , body = ? WHERE id = ?", new Object[]{title,body,note_id}  );
        db.close();
    }

    /**
     * report_id is not unique in NOTES, so several rows can match; each loop pass overwrites the
     * same object and the last row the cursor yields wins. Returns null with no match.
     */
    public static ReportNote getNoteByReportId(Context context, int report_id) {
        ReportNote result = null;
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT id, report_id, title, body, datetime(created_at, 'localtime') FROM notes WHERE report_id = ?",new String[]{String.valueOf(report_id)});
        if (cursor==null) {
            db.close();
            return result;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return result;
        }
        result = new ReportNote();
        do {
            result.id = cursor.getInt(0);
            result.report_id = cursor.getInt(1);
            result.title = cursor.getString(2);
            result.body = cursor.getString(3);
            result.date = cursor.getString(4);
        } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return result;
    }


    /**
     * Upsert keyed by id: a new id inserts all given fields, while a known id only replaces body,
     * so the title, read state and data from the first store are kept. Storing the same id again
     * therefore never marks it unread.
     */
    public static void storeMessage(Context app, int id, String title, String body, String mess_type, String priority, String date, int is_read, String data) {
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Если сообщение уже есть, обновим
        Cursor cursor = db.rawQuery("SELECT is_read FROM messages WHERE id = ?",new String[]{String.valueOf(id)});
        if ((cursor!=null) && (cursor.moveToFirst())) {
            cursor.close();
            db.execSQL("UPDATE messages SET body = ? WHERE id = ?",new String[]{body,String.valueOf(id)});
            db.close();
        }
        else {
            if (cursor != null) cursor.close();
            db.execSQL("INSERT INTO messages (id, title, body, mess_type, priority, created_at, is_read, data) VALUES (?,   ?,     ?,    ?,          ?,        ?,         ?,  ?)",
                    new Object[]{id, title, body, mess_type, priority, date, is_read, data});
            db.close();
        }

    }
    /**
     * Writes is_read exactly as given; an unknown id changes no row.
     */
    public static void markMessageRead(Context context, int id, int is_read) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.execSQL("UPDATE messages SET is_read = ?  WHERE id = ?", new Object[]{is_read,id}  );
        writableDatabase.close();
    }
    /**
     * Returns false for an unknown id and true only when is_read is exactly 1.
     */
    public static boolean isMessageRead(Context c, int message_id) {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(c);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT is_read FROM messages WHERE id = ?",new String[]{String.valueOf(message_id)});
        if (cursor==null) {
            db.close();
            return result;
        }
        // Прочитанность
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return result;
        }
        int is_read = cursor.getInt(0);
        cursor.close();
        db.close();
        return (is_read == 1);
    }

    /**
     * Checks only whether a row with this id exists; its read state is ignored.
     */
    public static boolean isMessageStored(Context c, int message_id) {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(c);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT is_read FROM messages WHERE id = ?",new String[]{String.valueOf(message_id)});
        if (cursor==null) {
            db.close();
            return result;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return result;
        }
        cursor.close();
        db.close();
        return true;
    }

    /**
     * Stores each announcement as type announce, priority normal, unread and without data; ids
     * already present only get their body refreshed.
     */
    public static void storeMessages(Context c, ArrayList<AnnounceInfo> data) {
        for (AnnounceInfo annc:data) {
            storeMessage(c,annc.id,annc.title,annc.text,"announce","normal",annc.date,0,null);
        }
    }
    /**
     * Lists messages whose is_read equals the given value, ordered by descending created_at;
     * isUnread is derived as true when the column is 0.
     */
    public static ArrayList<AnnounceInfo> getAllMessages(Context c, int is_read) {
        ArrayList<AnnounceInfo> result = new ArrayList<>();
        DbHelper helper = new DbHelper(c);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, title, body, priority, created_at, is_read, data FROM messages WHERE is_read = ? ORDER BY created_at DESC", new String[]{String.valueOf(is_read)});
        if (cursor.moveToFirst()){
            do {
                AnnounceInfo annc = new AnnounceInfo();
                annc.id = cursor.getInt(0);
                annc.title = cursor.getString(1);
                annc.text = cursor.getString(2);
                annc.priority = cursor.getString(3);
                annc.date = cursor.getString(4);
                annc.isUnread = cursor.getInt(5) == 0;
                annc.data = cursor.getString(6);

                result.add(annc);
            } while (cursor.moveToNext());
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return result;
    }
    /**
     * Returns the row for this id, or null when none exists.
     */
    public static AnnounceInfo findMessage(Context c, int msg_id) {
        DbHelper helper = new DbHelper(c);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, title, body, priority, created_at, is_read, data FROM messages WHERE id = ? ORDER BY created_at DESC", new String[]{String.valueOf(msg_id)});
        if (cursor.moveToFirst()){
            AnnounceInfo annc = new AnnounceInfo();
            annc.id = cursor.getInt(0);
            annc.title = cursor.getString(1);
            annc.text = cursor.getString(2);
            annc.priority = cursor.getString(3);
            annc.date = cursor.getString(4);
            annc.isUnread = cursor.getInt(5) == 0;
            annc.data = cursor.getString(6);
            cursor.close();
            db.close();
            return annc;
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return null;
    }

    /**
     * Counts only rows with is_read 0; storeNotificationsAsMessages puts this count on the
     * launcher badge.
     */
    public static int countUnreadMessages(Context c) {
        int result = 0;
        DbHelper helper = new DbHelper(c);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM messages WHERE is_read = 0",new String[]{});
        if ((cursor!=null) &&
            (cursor.moveToFirst())){
            result = cursor.getInt(0);
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return result;
    }

    /**
     * Counts all stored messages, read or not.
     */
    public static int countMessages(Context c) {
        int result = 0;
        DbHelper helper = new DbHelper(c);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM messages ",new String[]{});
        if ((cursor!=null) &&
                (cursor.moveToFirst())){
            result = cursor.getInt(0);
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return result;
    }

    public static int countNotes(Context c) {
        int result = 0;
        DbHelper helper = new DbHelper(c);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM notes",new String[]{});
        if ((cursor!=null) &&
                (cursor.moveToFirst())){
            result = cursor.getInt(0);
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return result;
    }


    /**
     * The ids are joined into the statement, e.g. [4, 9] gives DELETE FROM NOTES WHERE id IN (4,
     * 9); an empty list returns before the database is opened.
     */
    public static void deleteNotes(Context app, ArrayList<Integer> noteIds) {
        if (noteIds.size()==0) return;
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM NOTES WHERE id IN ("+TextUtils.join(", ", noteIds)+")");
        db.close();
    }

    /**
     * Walks a batch of alert objects, skips service alerts and the chat, help, options and
     * question types, and stores the rest as unread messages stamped with the current time in
     * Utils.DATE_TIME_PARSE_FORMAT.
     */
    public static void storeNotificationsAsMessages(Context context, JSONArray new_alerts) {
        try {
            SimpleDateFormat df = Utils.DATE_TIME_PARSE_FORMAT;
            for (int i = 0; i < new_alerts.length(); i++) {
                JSONObject alert = new_alerts.optJSONObject(i);
                // An entry that is not an object or has no data object is skipped.
                if (alert == null) continue;
                if (alert.optString("mode").equals("service")) continue;
                JSONObject alertData = alert.optJSONObject("data");
                if (alertData == null) continue;
                Log.d("SBE/Store","Data:"+alert.toString());
                String alertType = alertData.optString("alert_type");
                if ("chat_message".equals(alertType)) continue;
                if ("help_available".equals(alertType)) continue;
                if ("options".equals(alertType)) continue;
                if ("report_question".equals(alertType)) continue;
                // Push alerts get id push_id times PUSH_FACTOR; an alert without push_id yields 0,
                // so all such alerts share one row.
                int id = alert.optInt("push_id")*PUSH_FACTOR;
                String title = alert.optString("title");
                // Announce alerts take title and id from their data object, so when that id is
                // already stored, storeMessage only replaces the body.
                if ("announce".equals(alertType)) {
                    title = alertData.optString("title");
                    id = alertData.optInt("id"); // для оповещений тут используется его ID!
                }
                String body = alertData.optString("text");
                String mess_type = alert.optString("mode");
                String priority = alert.optString("priority");
                int is_read = 0;
                String date = df.format(new Date());
                // The whole alert JSON goes into the data column.
                storeMessage(context, id, title, body, mess_type, priority, date, is_read, alert.toString());
            }
            // Any exception skips the rest of the batch and this badge update. Rows already stored
            // stay.
            ShortcutBadger.setBadge(context.getApplicationContext(), countUnreadMessages(context));
        }
        catch (Exception ex){
            Log.d("SBE/Store", "Error", ex);
        }


    }

    /**
     * Replaces the chat row by deleting then inserting, with the read ids joined as e.g. 3,7,12,
     * or an empty string for an empty list.
     */
    public static void storeChat(Context app, ChatInfo chat, List<Integer> readMessages) {
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM chats WHERE id = ?",new Object[]{chat.id} );

        db.execSQL("INSERT INTO chats (id, title, read_message_ids) VALUES (?,   ?,             ?)",new Object[]{chat.id, chat.ownTitle, TextUtils.join(",", readMessages)} );
        db.close();



    }
    /**
     * Fills the given chat in place from its stored row; with no row the chat is left untouched.
     */
    public static void readChat(Context app, ChatInfo chat) {
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT title, read_message_ids FROM chats WHERE id = ?",new String[]{String.valueOf(chat.id)});
        if ((cursor!=null) && (cursor.moveToFirst())){
            chat.ownTitle = cursor.getString(0);
            chat.markRead(cursor.getString(1));
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
    }


    /**
     * Plain insert without a duplicate check.
     */
    public static void markNewsRead(Context app, int news_id) {
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("INSERT INTO old_news (news_id) VALUES (?)",new Object[]{news_id} );
        db.close();
    }

    /**
     * Returns every stored news id, including duplicates.
     */
    public static ArrayList<Integer> getReadNews(Context app) {
        DbHelper helper = new DbHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<Integer> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT news_id FROM old_news", null);
        if (cursor.moveToFirst()){
            do {
                result.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return result;
    }

    /**
     * Keeps one row per report by deleting before inserting, then schedules or cancels the alarm;
     * an interval of 0 still stores the row but leaves no alarm pending.
     */
    public static void updateReminder(Context app, int report_id, int remindInterval, Date reportDate, String title, String time, String place) {
        DbHelper dbHelper = new DbHelper(app);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM reminders WHERE report_id = ?",new Object[]{report_id} );
        db.execSQL("INSERT INTO reminders (report_id, reminder_interval, title) VALUES (?,   ?,             ?)",new Object[]{report_id, remindInterval, title} );
        setAlarm(app, report_id, remindInterval, reportDate, title, time, place);
        db.close();
    }
    /**
     * The action string and the request code both carry report_id, so each report maps to its own
     * PendingIntent and a later call finds and cancels the earlier one.
     */
    static void  setAlarm(Context context, int report_id, int interval, Date reportDate, String title, String time, String place) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MyScheduledReceiver.class);
        i.putExtra("report_id",report_id);
        i.putExtra("interval",interval);
        i.putExtra("title",title);
        i.putExtra("time",time);
        i.putExtra("place",place);
        i.setAction("ru.telrenor.campus.event.alarm."+report_id);
        PendingIntent pi = PendingIntent.getBroadcast(context, report_id, i, PendingIntent.FLAG_ONE_SHOT);
        // Сбрасываем прежнее напоминание для этого доклада
        mgr.cancel(pi);
        if (interval>0) {
            // interval is in minutes: a report at 10:00 with interval 15 fires 900000 ms earlier,
            // at 9:45, on the wall clock (RTC), which does not wake a sleeping device.
            long alarmTime = reportDate.getTime() - 60000*interval;
            mgr.set(AlarmManager.RTC, alarmTime, pi);
        }
    }

    /**
     * Maps report_id to its interval in minutes; if a report had two rows, the later row would
     * overwrite the earlier one in the map.
     */
    public static HashMap<Integer, Integer> readReminders(Context app) {
        HashMap<Integer, Integer> result = new HashMap<>();
        DbHelper helper = new DbHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT report_id, reminder_interval FROM reminders", null);
        if (cursor.moveToFirst()){
            do {
                result.put(cursor.getInt(0), cursor.getInt(1));
                Log.d("SBE/Reminders", "Rep:"+cursor.getInt(0)+":"+cursor.getInt(1));
            } while (cursor.moveToNext());
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return result;
    }


    /**
     * The bare WHERE is_read treats any nonzero value as read. Returns ids as a comma list like
     * 5,12, or an empty string when none are read, the form markOldRead accepts.
     */
    public static String getReadMessageIds(Context app) {
        ArrayList<Integer> result = new ArrayList<>();
        DbHelper helper = new DbHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT id FROM messages WHERE is_read", null);
        if (cursor.moveToFirst()){
            do {
                result.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        if (cursor!=null) {
            cursor.close();
        }
        db.close();
        return TextUtils.join(",",result);
    }

    /**
     * Ignores null, the literal text null and empty input; ids absent from the table match no
     * rows.
     */
    public static void markOldRead(Context app, String message_ids) {
        if ((message_ids!=null) && (!"null".equals(message_ids)) && (!TextUtils.isEmpty(message_ids))) {
            // Список подставляется в запрос, поэтому пропускаем только числа через запятую
            if (!message_ids.matches("[-0-9,\\s]+")) return;
            DbHelper dbHelper = new DbHelper(app);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("UPDATE messages SET is_read = 1 WHERE id IN ("+message_ids+")");
            db.close();
        }

    }
}
