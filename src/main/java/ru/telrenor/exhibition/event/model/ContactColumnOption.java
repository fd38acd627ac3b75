/*
 * Carries one contact-list column's settings read from JSON: a title plus visible and filter
 * flags.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContactColumnOption extends BaseModel {

    @JsonProperty("title")
    public String title;

    @JsonProperty("visible")
    public boolean visible;

    @JsonProperty("filter")
    public boolean filter;


}
