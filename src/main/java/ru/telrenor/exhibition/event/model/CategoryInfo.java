/*
 * Category model bound from JSON by Jackson; the bare @JsonProperty annotations use each field's
 * own name as the JSON key.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CategoryInfo extends BaseModel {

    @JsonProperty
    public int id;

    @JsonProperty
    public String name;

    @JsonProperty
    public int position;

    @JsonProperty
    public String color;

    public CategoryInfo() {

    }

    public CategoryInfo(String jsonString) {
        super(jsonString);
    }

}
