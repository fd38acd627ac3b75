/*
 * Holds per-section on/off flags read from JSON, which tell the app which sections to show. Every
 * getter passes its stored flag through applyModification, which ORs the flag with a constant
 * override. While that override is false, each getter returns exactly the deserialized value.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContentVisibility extends BaseModel {
	/**
	 * This single annotation covers every field in the comma-separated declaration below. Each of
	 * them is bound to a JSON key spelled exactly like the field, underscores included.
	 */
	@JsonProperty
	public boolean
	// main
	materials, news, profile, rating,

	// program
	program, program_notes, program_experts, program_materials, program_marks,

	//users
	users, users_profile, users_filter, experts,

	//other
	polls, maps, notes, help, help_faq, help_questions,
	// important
	notifications, chats, update_info,
	// profile
	attr_role, attr_wg, attr_ug, attr_phone, attr_email, contacts,
	// news
	news_post, news_like, news_comment,
	// users
	user_filter_wg;

	@JsonProperty
	public boolean about_page;
	@JsonProperty
	public boolean partners;
	/**
	 * These two name their keys explicitly. Renaming one of these fields would therefore not
	 * change the JSON key it reads.
	 */
	@JsonProperty("report_registration")
	public boolean report_registration;
	@JsonProperty("starclub")
	public boolean starclub;

	/**
	 * Override read by applyModification. While false it has no effect; set to true, every getter
	 * in this class reports its section as visible whatever the JSON said.
	 */
	private final boolean TEST_MODIFICATOR = false;

	public ContentVisibility(String jsonString)
	{
		super(jsonString);
	}
	public ContentVisibility()
	{
		super();
	}

	public boolean getProfile()
	{
		return applyModification(profile);
	}

	public boolean getNews()
	{
		return applyModification(news);
	}

	public boolean getProgram()
	{
		return applyModification(program);
	}

	public boolean getProgramExperts()
	{
		return applyModification(program_experts);
	}

	public boolean getProgramMaterials()
	{
		return applyModification(program_materials);
	}

	public boolean getProgramNotes()
	{
		return applyModification(program_notes);
	}

	public boolean getProgramMarks()
	{
		return applyModification(program_marks);
	}

	public boolean getUsers()
	{
		return applyModification(users);
	}

	public boolean getUsersProfile()
	{
		return applyModification(users_profile);
	}

	public boolean getUsersFilter()
	{
		return applyModification(users_filter);
	}
	
	public boolean getExperts()
	{
		return applyModification(experts);
	}

	public boolean getPolls()
	{
		return applyModification(polls);
	}

	public boolean getMaps()
	{
		return applyModification(maps);
	}

	public boolean getNotes()
	{
		return applyModification(notes);
	}

	public boolean getHelp()
	{
		return applyModification(help);
	}

	public boolean getHelpFaq()
	{
		return applyModification(help_faq);
	}

	public boolean getHelpQuestions()
	{
		return applyModification(help_questions);
	}

	public boolean getNotifications()
	{
		return applyModification(notifications);
	}

	public boolean getChats()
	{
		return applyModification(chats);
	}

	public boolean getUpdateInfo()
	{
		return applyModification(update_info);
	}

	public boolean getAttrRole()
	{
		return applyModification(attr_role);
	}

	public boolean getAttrWg()
	{
		return applyModification(attr_wg);
	}

	public boolean getAttrUg()
	{
		return applyModification(attr_ug);
	}

	public boolean getAttrPhone()
	{
		return applyModification(attr_phone);
	}

	public boolean getAttrEmail()
	{
		return applyModification(attr_email);
	}

	public boolean getContacts()
	{
		return applyModification(contacts);
	}

	public boolean getAboutPage()
	{
		return applyModification(about_page);
	}

	public boolean getPartners()
	{
		return applyModification(partners);
	}

	public boolean getMaterials() { return applyModification(materials); }

	public boolean getReportRegistration() { return applyModification(report_registration); }

	public boolean getNewsPost() { return applyModification(news_post); }

	public boolean getNewsLike() { return applyModification(news_like); }

	public boolean getNewsComment() { return applyModification(news_comment); }

	public boolean getUserFilterWg() { return applyModification(user_filter_wg); }

	/**
	 * Logical OR of the override and the stored flag. With the override false, an input of false
	 * gives false; with the override true, any input gives true.
	 */
	private boolean applyModification(boolean input)
	{
		return TEST_MODIFICATOR || input;
	}

	public boolean getRating() {
		return applyModification(rating);
	}
}
