/*
 * Announcement model bound from JSON by Jackson, plus a raw data payload that decides where the
 * announcement can lead. getDataType parses data as JSON, reads alert_type from its inner "data"
 * object and maps groups of alert types to a target kind paired with the inner id. IdAndType then
 * maps that kind to a string resource for the action label. A null, unparsable or unrecognised
 * payload falls back to NONE with id 0, whose label resource is 0.
 */
package ru.telrenor.exhibition.event.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

import ru.telrenor.mea.medlab2018.R;

public class AnnounceInfo extends BaseModel {
    @JsonProperty(value = "type")
    public String type;

    @JsonProperty(value = "date")
    public String date;

    @JsonProperty(value = "title")
    public String title;

    @JsonProperty(value = "text")
    public String text;

    @JsonProperty(value = "id")
    public int id;

    public boolean isUnread;

    public String priority;

    /**
     * JSON text whose "data" object carries alert_type and id; read only by getDataType.
     */
    public String data;

    public enum DataType {
        REPORT,
        POLL,
        NEWS,
        CHAT,
        NONE
    }

    /**
     * Non-static inner class, so each instance belongs to an AnnounceInfo; getDataType creates
     * them.
     */
    public class IdAndType {
        public int id;
        public DataType type;

        public IdAndType(int id, DataType type) {
            this.id = id;
            this.type = type;
        }

        /**
         * NONE has no case and yields 0, meaning no label resource.
         */
        public int getJumpTitle() {
            switch (type) {
                case REPORT:
                    return R.string.action_view_event;
                case CHAT:
                    return R.string.action_read_chat;
                case NEWS:
                    return R.string.action_read_news;
                case POLL:
                    return R.string.action_vote;
            }
            return 0;
        }
    }

    public IdAndType getDataType() {
        Log.d("SBE/dataType", "Data:" + data);
        if (this.data == null) {
            return new IdAndType(0, DataType.NONE);
        } else {
            try {
                // optJSONObject gives null when there is no "data" key; the next line then throws,
                // and the catch turns that into NONE.
                JSONObject obj = new JSONObject(data).optJSONObject("data");
                String alertType = obj.optString("alert_type");
                // For example {"data":{"alert_type":"chat_new","id":12}} matches no report type,
                // then gives (12, CHAT) below.
                if ("report_changed".equals(alertType) || "content_available".equals(alertType)
                        || "question_available".equals(alertType)
                        || "vote_allowed".equals(alertType)) {
                    return new IdAndType(obj.optInt("id"), DataType.REPORT);
                }
                if ("chat_new".equals(alertType) || "chat_added".equals(alertType)) {
                    return new IdAndType(obj.optInt("id"), DataType.CHAT);
                }
                if ("poll_available".equals(alertType)) {
                    return new IdAndType(obj.optInt("id"), DataType.POLL);
                }
                if ("news_available".equals(alertType)) {
                    return new IdAndType(obj.optInt("id"), DataType.NEWS);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new IdAndType(0, DataType.NONE);

        }
    }

    /**
     * Parses data again on every call.
     */
    public int getJumpTitle() {
        return getDataType().getJumpTitle();
    }


    public AnnounceInfo() {
    }

    public AnnounceInfo(String jsonString) {
        super(jsonString);
    }
}
