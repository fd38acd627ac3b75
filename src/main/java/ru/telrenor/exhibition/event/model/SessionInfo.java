/*
 * Holds a session's id, title, date, start and end times, place and two display flags, each bound
 * to the JSON key of the same name. It is built either empty or from a JSON string handled by the
 * base model.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SessionInfo extends BaseModel {
    @JsonProperty(value = "id")
    public int id;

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

    @JsonProperty(value = "hide_time")
    public boolean hide_time;

    @JsonProperty(value = "display")
    public boolean display;

    public SessionInfo() {
        super();
    }

    public SessionInfo(String jsonString){
        super(jsonString);
    }


}
