/*
 * One FAQ entry, a title and its text, filled from the JSON keys of the same names.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FaqItem extends BaseModel{
	@JsonProperty("text")
	public String text;
	@JsonProperty("title")
	public String title;

	public FaqItem(){}
	public FaqItem(String jsonString)
	{
		super(jsonString);
	}

}
