/*
 * One row of a participant rating from JSON, with rank, score and personal details.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RatingInfo extends BaseModel {
	@JsonProperty
	public int id, rank;
	@JsonProperty
	public String first_name, last_name, middle_name, company_name, job_title, photo;
	@JsonProperty
	public long score;

	
	public RatingInfo(String jsonString) {
		super(jsonString);
	}

	public RatingInfo() {
		super();
	}

	public String getFullName() 
	{ 
		// Last name first, one space between, nulls shown as empty. A last name "X" with a null
		// first name gives "X ", and both null give " ".
		return "" + ( last_name != null ? last_name : "" ) + " " + ( first_name != null ? first_name : "" ) ; 
	};

}
