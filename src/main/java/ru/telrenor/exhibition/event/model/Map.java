package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A venue map: its title and the address of its image.
 */
public class Map extends BaseModel {
    @JsonProperty("title")
    public String title;
    @JsonProperty("url")
    public String url;

    /**
     * Jackson creates instances through this constructor before binding the annotated fields.
     */
    public Map() {
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
