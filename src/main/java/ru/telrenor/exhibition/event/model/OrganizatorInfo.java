/*
 * Organizer contact record from JSON. First and last name are derived lazily from full_name and
 * cached in private fields.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class OrganizatorInfo extends BaseModel{
    @JsonProperty("full_name")
    public String full_name;
    @JsonProperty("contact_email")
    public String contact_email;
    @JsonProperty("contact_phone")
    public String contact_phone;
    @JsonProperty("job_title")
    public String job_title;
    @JsonProperty("photo_url")
    public String photo_url;
    @JsonProperty("work_groups")
    public ArrayList<String> work_groups;

    private String name;
    private String last_name;

    public OrganizatorInfo() { }

    public OrganizatorInfo(String jsonString) {
        super(jsonString);
    }

    /**
     * Splits full_name at the first space, so "A B C" gives the name "B C". With no space, the
     * name stays unset and is recomputed on the next call; full_name must be non-null.
     */
    public String getName() {
        if (name == null || name.isEmpty())
        {
            String[] name_parts = full_name.split(" ",2);
            if (name_parts.length > 1) {
                name = name_parts[1];
            }
        }
        return name;
    }

    /**
     * Takes the part before the first space, so "A B C" gives "A". A one-word full_name becomes
     * the whole last name, and the result is cached once non-empty.
     */
    public String getLastName() {
        if (last_name == null || last_name.isEmpty())
        {
            String[] name_parts = full_name.split(" ",2);
            if (name_parts.length > 1) {
                last_name = name_parts[0];
            }
            else
            {
                last_name = full_name;
            }
        }
        return last_name;
    }
}
