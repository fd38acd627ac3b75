/*
 * Answer tally for one question: the JSON key answer fills text and the key total fills count.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QuestionStats extends BaseModel {
	@JsonProperty("answer")
	public String text;
	@JsonProperty("total")
	public int count;

	public QuestionStats()
    {
        super();
    }
	public QuestionStats(String jsonString)
	{
		super(jsonString);
	}

}
