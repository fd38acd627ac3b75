/*
 * Holds a question on a report with its likes, filled either from a JSON string through the base
 * model or from an org.json JSONObject through setData.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class ReportQuestion extends BaseModel {

    @JsonProperty
    public int id;
    @JsonProperty
    public boolean me_liked;
    @JsonProperty
    public int likes_count;
    @JsonProperty
    public String date;
    @JsonProperty
    public String text;
    @JsonProperty
    public String author_name;

    public ReportQuestion() {
        super();
    }
    public ReportQuestion(String jsonString) {
        super(jsonString);
    }

    public ReportQuestion(JSONObject data) {
        this.setData(data);
    }

    /**
     * The opt getters never throw on missing keys: absent numbers become 0, flags false and
     * strings empty.
     */
    public void setData(JSONObject data) {
        this.id = data.optInt("id");
        this.likes_count = data.optInt("likes_count");
        this.me_liked = data.optBoolean("me_liked");
        this.date = data.optString("date");
        this.text = data.optString("text");
        this.author_name = data.optString("author_name", "");
    }
}
