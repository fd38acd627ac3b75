/*
 * News post deserialized from JSON. Raw title, text and date strings sit behind accessors,
 * alongside helpers that render full HTML or a plain-text preview.
 */
package ru.telrenor.exhibition.event.model;

import android.text.Html;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;

import ru.telrenor.exhibition.event.utils.Utils;

public class News extends BaseModel {
	
	@JsonProperty
	public int id;
	@JsonProperty
	public String subtitle, author, author_photo;
	@JsonProperty
	public boolean is_admin, is_pinned;
	@JsonProperty
	public boolean comments_allowed, likes_allowed, me_liked;
	@JsonProperty
	public int comments_count;
	@JsonProperty
	public int likes_count;
	@JsonProperty
	public ArrayList<NewsComment> comments;
	@JsonProperty
	public boolean is_read;

	@JsonProperty("title")
	private String title;
	@JsonProperty("text")
	private String text;
	@JsonProperty("date")
	private String date;

	private int extract;

	public News(String jsonString)
	{
		super(jsonString);
		// This runs after the base constructor, so a new News always ends up unread whatever that
		// constructor set.
		is_read = false;
	}
	public News() {
		super();
		is_read = false;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * Parsing is left to Utils.parseDateTime; getDateString gives the unparsed string instead.
	 */
	public Date getDate() {
		return Utils.parseDateTime(date);
	}
	public String getDateString() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String fullHtml() {
		return "<h1>" + title + "</h1>" + "<h3>" + author + "</h3>" +
				"<strong>" + date + "</strong>" + "<div>" + text + "</body>";
	}
	/**
	 * Strips tags with a regex, decodes entities through Html.fromHtml and collapses whitespace
	 * runs to single spaces; text must be non-null. A 250-character result is cut to 200
	 * characters, trimmed and given "...". A result of 200 characters or fewer is returned whole,
	 * without the dots.
	 */
	public String getExtract() {
		String escaped = Html.fromHtml(text.replaceAll("<[^>]+>","")).toString().replaceAll("\\s+"," ");
		String ellipsize = "...";
		int maxLen = 200;
		if( maxLen >= escaped.length() )
		{
			maxLen = escaped.length();
			ellipsize = "";
		}
		return escaped.substring(0,maxLen).trim() + ellipsize;
	}
}
