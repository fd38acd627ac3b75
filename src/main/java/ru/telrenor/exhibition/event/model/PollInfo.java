/*
 * A poll as sent in JSON, with its questions, report and workgroup links and closing data. The
 * JSON key answered fills is_answered.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class PollInfo extends BaseModel {
	@JsonProperty("program_id")
	public int program_id;
	@JsonProperty
    public String workgroup_id;
	@JsonProperty
	public int id;
	@JsonProperty("title")
	public String title;
	@JsonProperty("description")
	public String description;
	@JsonProperty("type")
	public String type;
	@JsonProperty("questions")
	public ArrayList<QuestionInfo> questions;
	@JsonProperty("report_id")
	public int report_id;
	@JsonProperty("closed_at")
	public String closed_at;
	@JsonProperty("answered")
	public boolean is_answered;
	@JsonProperty
	public boolean is_compulsory;
	@JsonProperty("bonus_points")
	public int bonus_points;
	@JsonProperty("is_final")
	public boolean is_final;
	@JsonProperty("state")
	public String state;
	@JsonProperty("show_stats")
	public boolean show_stats;

	public PollInfo(String jsonString)
	{
		super(jsonString);
	}
	public PollInfo() {
		super();
	}

	/**
	 * Nullable tri-state flag, where null means it has not been set. It is independent of state,
	 * so setClosed does not change what isClosedState returns.
	 */
	public Boolean mIsClosed = null;

	public boolean isClosedState()
	{
		// Putting the constant first in equals makes a null state give false instead of throwing.
		return "closed".equals(state);
	}

	public void setClosed(boolean isClosed) {
		this.mIsClosed = isClosed;
	}
}
