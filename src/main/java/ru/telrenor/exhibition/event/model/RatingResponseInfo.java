/*
 * Holds a rating response bound from JSON: the top10 and topTeam lists of RatingInfo entries and a
 * single entry in me.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class RatingResponseInfo extends BaseModel {

    public RatingResponseInfo() {
        super();
    }

    public RatingResponseInfo(String jsonString){
        super(jsonString);
    }

    @JsonProperty
    public ArrayList<RatingInfo> top10;
    @JsonProperty
    public ArrayList<RatingInfo> topTeam;
    @JsonProperty
    public RatingInfo me;



}
