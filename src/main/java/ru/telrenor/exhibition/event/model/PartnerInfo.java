/*
 * Partner card record deserialized from JSON, with each public field bound to a key of its own
 * name, including the clickable flag.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PartnerInfo extends BaseModel {
    @JsonProperty
    public int id;
    @JsonProperty("title")
    public String title;
    @JsonProperty("text")
    public String text;
    @JsonProperty("subtitle")
    public String subtitle;
    @JsonProperty("icon_url")
    public String icon_url;
    @JsonProperty("clickable")
    public boolean clickable;

    public PartnerInfo() {
    }

    public PartnerInfo(String jsonString) {
        super(jsonString);
    }
}
