/*
 * Chat message bound from JSON by Jackson, with a read flag kept on the device and helpers that
 * format its date for display. The no-argument constructor is for messages made on the device: it
 * stamps the current time and uses the object's hash code as a provisional id. Both formatting
 * helpers return the raw date string if parsing fails.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import ru.telrenor.exhibition.event.utils.Utils;

public class ChatMessage extends BaseModel {

    @JsonProperty(value = "message")
    public String message;

    @JsonProperty(value = "date")
    public String date;

    @JsonProperty(value = "from")
    public int from;

    @JsonProperty(value = "id")
    public int id;

    /**
     * Package-private; ChatInfo sets it from read ids and when marking messages read.
     */
    boolean is_read = false;

    @JsonProperty
    public String mode;

    public ChatMessage() {
        date = Utils.formatCurrentTimeStamp();
        id = this.hashCode();
    }

    public ChatMessage(String jsonString) {
        super(jsonString);
    }

    public String getFormattedDate() {
        try {
            return Utils.formatDateHumanEnLocal(Utils.parseDateTimeMinuteTZ(this.date));
        } catch (Exception e) {
            return date;
        }
    }


    public String getFormattedTime() {
        try {
            return Utils.formatTimeHHMMLocal(Utils.parseDateTimeMinuteTZ(this.date));
        } catch (Exception e) {
            return date;
        }
    }

    public boolean isChatOffMessage() {
        return "off".equals(mode);
    }

    public boolean isChatOnMessage() {
        return "on".equals(mode);
    }
}
