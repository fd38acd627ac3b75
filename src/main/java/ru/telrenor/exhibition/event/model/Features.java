/*
 * Feature switches read from short JSON keys, such as participants or faq, into fields prefixed
 * with feature. The initializers give the values an object starts with: six of the seven switches
 * begin true, and only actions begins false.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Features extends BaseModel {
	@JsonProperty("participants")
	public boolean featureParticipants = true;

	@JsonProperty("presentations")
	public boolean featurePresentations = true;

	@JsonProperty("notes")
	public boolean featureNotes = true;

	@JsonProperty("polls")
	public boolean featurePolls = true;

	@JsonProperty("actions")
	public boolean featureActions = false;

	@JsonProperty("help")
	public boolean featureHelp = true;

	@JsonProperty("faq")
	public boolean featureFaq = true;

	public Features(String jsonString) {
		super(jsonString);
	}

	public Features() {
		super();
	}
}
