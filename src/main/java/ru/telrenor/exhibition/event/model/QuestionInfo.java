/*
 * One poll question from JSON: its title, question text and type, the offered answers, per-answer
 * stats, and the overall respondent count in total_answered.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class QuestionInfo extends BaseModel{
	@JsonProperty("id")
	public int id;
	@JsonProperty("title")
	public String title;
	@JsonProperty("question")
	public String question;
	@JsonProperty("type")
	public String type;
	@JsonProperty("stats")
	public ArrayList<QuestionStats> stats;
	@JsonProperty("answers")
	public ArrayList<AnswerInfo> answers;
	@JsonProperty("total_answered")
	public int total_answered;

	public QuestionInfo()
    {
        super();
    }
	public QuestionInfo(String jsonString)
	{
		super(jsonString);
	}
}
