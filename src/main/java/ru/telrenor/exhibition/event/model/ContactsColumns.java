/*
 * Groups the contact-list column settings, one ContactColumnOption each for the JSON keys role,
 * job_title, company_name and workgroup, built empty or from JSON text.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContactsColumns extends BaseModel {
    @JsonProperty("role")
    public ContactColumnOption role;

    @JsonProperty("job_title")
    public ContactColumnOption job_title;

    @JsonProperty("company_name")
    public ContactColumnOption company_name;

    @JsonProperty("workgroup")
    public ContactColumnOption workgroup;

    public ContactsColumns(){}

    public ContactsColumns(String data){
        super(data);
    }
}
