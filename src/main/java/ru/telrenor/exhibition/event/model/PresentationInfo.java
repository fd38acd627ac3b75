/*
 * Presentation file entry from JSON with a url, type and activation flag, plus object references
 * to its report and speaker.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PresentationInfo extends BaseModel{
	@JsonProperty
	public int id;
	@JsonProperty("title")
	public String title;
	@JsonProperty("url")
	public String url;
	@JsonProperty("type")
	public String type;
	@JsonProperty("activated")
	public boolean activated;
	@JsonProperty
	public int speaker_id;

	public ReportInfo report;
	public ContactInfo speaker;

	public PresentationInfo(String jsonString)
	{
		super(jsonString);
	}
	public PresentationInfo() {
		super();
	}

	public boolean isPdf() {
		// Exact, case-sensitive match on "pdf"; a null type yields false.
		return type!=null&&"pdf".equals(type);
	}
}
