/*
 * Event program from JSON holding a report schedule and sessions, with lookups that find one entry
 * by id.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class ProgramInfo extends BaseModel {
	@JsonProperty
	public Long id;
	@JsonProperty(value = "title")
	public String title;
	@JsonProperty(value = "description")
	public String description;
	@JsonProperty(value = "start_date")
	public String start_date;
	@JsonProperty(value = "end_date")
	public String end_date;
	@JsonProperty(value = "is_personal")
	public boolean is_personal;
	@JsonProperty(value = "schedule")
	public ArrayList<ReportInfo> schedule;
	@JsonProperty(value = "sessions")
	public ArrayList<SessionInfo> sessions;

	public ProgramInfo(String jsonString)
	{
		super(jsonString);
	}
	
	public ProgramInfo()
	{
		super();
	}


	/**
	 * Linear scan that returns the first report whose id matches, or null when none does. schedule
	 * must be non-null, or the loop throws.
	 */
	public ReportInfo findReportById(int reportId)
	{

		for (ReportInfo report: schedule) {
			if(report.id == reportId)
				return report;
		}

		return null;
	}

	/**
	 * Same scan over sessions: it returns the first match or null, and sessions must be non-null.
	 */
	public SessionInfo findSessionById(int sessionId)
	{

		for (SessionInfo session: sessions) {
			if(session.id == sessionId)
				return session;
		}

		return null;
	}

}
