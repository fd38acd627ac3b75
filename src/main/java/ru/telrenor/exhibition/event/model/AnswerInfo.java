/*
 * Answer option of a question, bound from JSON by Jackson: its id, text, whether it is correct,
 * its bonus points and whether to show the correct answer.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AnswerInfo extends BaseModel {

    @JsonProperty(value = "id")
    public int id;

    @JsonProperty(value = "text")
    public String text;

    @JsonProperty(value = "correct")
    public boolean correct;

    @JsonProperty(value = "bonus_points")
    public int bonus_points;

    @JsonProperty(value = "show_correct")
    public boolean show_correct;

    public AnswerInfo() {

    }

    public AnswerInfo(String jsonString) {
        super(jsonString);
    }
}
