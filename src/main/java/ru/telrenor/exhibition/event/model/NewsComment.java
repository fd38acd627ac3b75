/*
 * A single comment on a news post, with string fields bound to JSON keys of the same names.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import ru.telrenor.exhibition.event.utils.Utils;

public class NewsComment extends BaseModel {
	
	@JsonProperty
	public String id, date, author, author_photo, text;

	public NewsComment(String jsonString)
	{
		super(jsonString);
	}
	public NewsComment() {
		super();
	}
	
	public String getFormattedDate() {
		String result;
		try {
			// Parses the date at minute precision and reformats it. Any Exception from parsing or
			// formatting makes the method return the raw date string instead.
			result = Utils.formatEventDateTime(Utils.parseDateTimeMinute(date));
		} catch (Exception e) {
			result = date;
		}
		return result;
	}
}
