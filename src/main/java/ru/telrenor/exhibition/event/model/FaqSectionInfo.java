/*
 * One FAQ section: a heading plus its list of FaqItem questions, bound to the JSON keys section
 * and questions.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class FaqSectionInfo extends BaseModel{
	@JsonProperty("questions")
	public ArrayList<FaqItem> questions;
	@JsonProperty("section")
	public String section;

	public FaqSectionInfo(){}
	public FaqSectionInfo(String jsonString)
	{
		super(jsonString);
	}
}
