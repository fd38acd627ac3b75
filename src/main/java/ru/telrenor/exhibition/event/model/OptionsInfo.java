/*
 * Parses a permissions JSON object with org.json into lists and maps keyed by report id. Entries
 * in questions_allowed and available_reports may be bare ids, or objects carrying report_id plus
 * speaker or presentation ids. Object entries feed both the flat list and the matching map through
 * storeAvailable. questionAllowed then consults that map first and falls back to the flat list.
 */
package ru.telrenor.exhibition.event.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsInfo {
	public
	boolean help_available, chat_available;

	public ArrayList<Integer> questions_allowed, available_reports, vote_allowed;

	public HashMap<Integer,ArrayList<Integer>> availablePresentations;

	public HashMap<Integer,ArrayList<Integer>> availableQuestions;

	public OptionsInfo(JSONObject data)
	{
		help_available = data.optBoolean("help_available");
		chat_available = data.optBoolean("chat_available");

		questions_allowed = new ArrayList<>();
		availablePresentations = new HashMap<>();
		availableQuestions = new HashMap<>();

		available_reports = new ArrayList<>();
		vote_allowed = new ArrayList<>();

		JSONArray questJSON = data.optJSONArray("questions_allowed");
		// optJSONArray returns null for a missing key, so questions_allowed, available_reports and
		// vote_allowed must all be present in the input.
		for( int i = 0; i < questJSON.length(); i++ )
		{
			Object entry = questJSON.opt(i);
			if (entry instanceof JSONObject) {
				storeAvailable(availableQuestions, ((JSONObject) entry), "speaker_ids");
				questions_allowed.add(((JSONObject) entry).optInt("report_id"));
			} else {
				// Bare numbers go only to the flat list. Unless an object entry for the same
				// report exists, such a report then allows questions from any speaker.
				questions_allowed.add(questJSON.optInt(i));
			}
		}

		JSONArray reportJSON = data.optJSONArray("available_reports");
		for( int i = 0; i < reportJSON.length(); i++ )
		{
			Object entry = reportJSON.opt(i);
			if (entry instanceof JSONObject) {
				storeAvailable(availablePresentations, ((JSONObject) entry), "presentation_ids");
				available_reports.add(((JSONObject) entry).optInt("report_id"));
			} else {
				available_reports.add(reportJSON.optInt(i));
			}
		}

		JSONArray voteJSON = data.optJSONArray("vote_allowed");
		for( int i = 0; i < voteJSON.length(); i++ )
		{
			Object entry = voteJSON.opt(i);
			// Only object entries count here; bare numbers in vote_allowed are skipped.
			if (entry instanceof JSONObject) {
				vote_allowed.add(((JSONObject) entry).optInt("report_id"));
			}
		}
	}

	public OptionsInfo()
	{

	}
	/**
	 * Repeated report ids append to the same list. For example, {report_id:5, speaker_ids:[1,2]}
	 * followed by {report_id:5, speaker_ids:[3]} leaves 5 mapped to [1,2,3]. The array under key
	 * must be present.
	 */
	void storeAvailable(HashMap<Integer,ArrayList<Integer>> target, JSONObject item, String key)
	{
		int report_id = item.optInt("report_id");
		JSONArray values = item.optJSONArray(key);

		ArrayList<Integer> list = target.get(report_id);
		if( list == null )
		{
			list = new ArrayList<>();
			target.put(report_id, list);
		}
		for( int i = 0; i < values.length(); i++ )
			list.add(values.optInt(i));
	}

	/**
	 * With 5 mapped to [1,2], a value of 3 gives false. A report id absent from the map only
	 * checks membership in fallback and ignores value.
	 */
	boolean hasIntKey(HashMap<Integer,ArrayList<Integer>> target,  ArrayList<Integer> fallback, int report_id, int value)
	{
		ArrayList<Integer> list = target.get(report_id);
		if( list == null )
			return fallback.contains(report_id);

		return list.contains(value);
	}

	public boolean questionAllowed(int report_id, int speaker_id) {
		return hasIntKey(availableQuestions, questions_allowed, report_id, speaker_id);
	}
	public boolean presentationAvailable(int report_id, int presentation_id) {
		return true;
	}

	public boolean isVoteAllowedForReport(int reportId){
		for (int id: vote_allowed) {
			if (reportId == id)
				return true;
		}
		return false;
	}

	/**
	 * id is an Integer, so remove(Object) deletes that element rather than an index. Returning at
	 * once removes only the first match and stops iterating once the list has changed.
	 */
	public void removeAllowedVote(int reportId) {
		for (Integer id: vote_allowed) {
			if (id == reportId){
				vote_allowed.remove(id);
				return;
			}
		}
	}
}
