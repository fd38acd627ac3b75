/*
 * Represents one person in the conference data: profile, company details, visibility flags,
 * workgroups and linked report ids. It is built either through the BaseModel string constructor,
 * with the role parsed again from the same text, or field by field from an org.json object with
 * empty-string and false defaults. Derived strings such as name, the joined workgroup text and the
 * name and address formats are computed from these fields. The workgroup text is cached on first
 * use.
 */
package ru.telrenor.exhibition.event.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo extends BaseModel {

    @JsonProperty
    public int id;

    @JsonProperty
    public String first_name;

    @JsonProperty
    public String middle_name;

    @JsonProperty
    public String last_name;

    @JsonProperty
    public String job_title;

    @JsonProperty
    public String company_name;

    @JsonProperty
    public String contact_email;

    @JsonProperty
    public String contact_phone;

    /**
     * Set only by the org.json constructor: first_name, a space, then middle_name, so "A" and ""
     * give "A ".
     */
    public String name;

    @JsonProperty
    public String about;

    @JsonProperty
    public String photo_url;

    @JsonProperty
    public String qrcode;

    @JsonProperty
    public String facebook_uid;

    @JsonProperty
    public String site;

    @JsonProperty
    public boolean show_email;

    @JsonProperty
    public boolean show_site;

    @JsonProperty
    public boolean show_phone;

    @JsonProperty
    public boolean allow_chat;

    @JsonProperty
    public boolean app_installed;

    @JsonProperty
    public boolean show_job_title;

    @JsonProperty
    public String division;

    @JsonProperty
    public boolean show_division;

    @JsonProperty
    public boolean show_company_name;

    @JsonProperty
    public String company_profile;

    @JsonProperty
    public boolean show_company_profile;

    @JsonProperty
    public String company_phone;

    @JsonProperty
    public boolean show_company_phone;

    @JsonProperty
    public String company_email;

    @JsonProperty
    public boolean show_company_email;

    @JsonProperty
    public String company_address;

    @JsonProperty
    public String company_zip;

    @JsonProperty
    public String company_city;

    @JsonProperty
    public String company_country;

    @JsonProperty
    public boolean show_company_address;

    @JsonProperty
    public String company_logo_url;

    @JsonProperty
    public String company_big_logo_url;

    @JsonProperty
    public long score;

    @JsonProperty
    public String food_1;

    @JsonProperty
    public String food_2;

    @JsonProperty
    public String voted_for_name;

    @JsonProperty
    public String voted_for_division;

    @JsonProperty
    public String eticket_url;

    @JsonProperty
    public int partner_id;

    @JsonProperty
    public String partner_qr_code;

    @JsonProperty
    public String my_team;

    @JsonProperty
    public String[] workgroups;

    /**
     * Ids of reports this person speaks in; ConferenceInfo.setContacts appends to it.
     */
    @JsonProperty
    public ArrayList<Integer> report_ids;

    /**
     * Cache for getMyWorkgroup; stays null until the first call and is then kept as is.
     */
    private String m_wgroup = null;

    /**
     * Read through UserRoleDeserializer when mapped; both JSON constructors also set it with
     * UserRole.parse.
     */
    @JsonProperty
    @JsonDeserialize(using = UserRoleDeserializer.class)
    public UserRole role;

    public String group_names;

    public String read_message_ids;
    public ContactInfo(){
        super();
    }
    /**
     * Lets BaseModel fill the fields from the text, then parses the raw "role" value again.
     * Unparsable JSON is ignored and leaves role as BaseModel set it.
     */
    public ContactInfo(String json) {
        super(json);
        try {
            JSONObject obj = new JSONObject(json);
            role = UserRole.parse(obj.optString("role"));
        } catch (JSONException e) {}
    }

    /**
     * Reads each key with opt calls, so a missing key gives "", false or 0 instead of throwing; a
     * missing id becomes 0.
     */
    public ContactInfo(JSONObject obj){
        id= obj.optInt("id");
        first_name = obj.optString("first_name", "");
        middle_name = obj.optString("middle_name", "");
        last_name = obj.optString("last_name", "");
        job_title = obj.optString("job_title","");
        company_name = obj.optString("company_name","");
        contact_email = obj.optString("contact_email","");
        contact_phone = obj.optString("contact_phone","");

        name = first_name + " " + middle_name;

        about = obj.optString("about","");
        // Stays null when missing, unlike the other strings, which lets ConferenceInfo.setContacts
        // copy a speaker's photo into it.
        photo_url = obj.optString("photo_url",null);
        qrcode = obj.optString("qrcode","");
        facebook_uid = obj.optString("facebook_uid","");
        site = obj.optString("site","");
        show_email = obj.optBoolean("show_email",false);
        show_site = obj.optBoolean("show_site",false);
        show_phone = obj.optBoolean("show_phone",false);
        allow_chat = obj.optBoolean("allow_chat",false);
        app_installed = obj.optBoolean("app_installed",false);
        show_job_title = obj.optBoolean("show_job_title",false);
        division = obj.optString("division","");
        show_division = obj.optBoolean("show_division",false);
        show_company_name = obj.optBoolean("show_company_name",false);
        company_profile = obj.optString("company_profile","");
        show_company_profile = obj.optBoolean("show_company_profile",false);
        company_phone = obj.optString("company_phone","");
        show_company_phone = obj.optBoolean("show_company_phone",false);
        company_email = obj.optString("company_email","");
        show_company_email = obj.optBoolean("show_company_email",false);
        company_address = obj.optString("company_address","");
        company_zip = obj.optString("company_zip","");
        company_city = obj.optString("company_city","");
        company_country = obj.optString("company_country","");
        show_company_address = obj.optBoolean("show_company_address",false);
        company_logo_url = obj.optString("company_logo_url","");
        company_big_logo_url = obj.optString("company_big_logo_url","");
        score = obj.optLong("score",0);
        food_1 = obj.optString("food_1","");
        // Android's optString turns a JSON null into the text "null", so it is replaced with an
        // empty string; food_2 and about get the same treatment.
        if("null".equals(food_1) || food_1 == null) food_1 = "";
        food_2 = obj.optString("food_2","");
        if("null".equals(food_2) || food_2 == null) food_2 = "";
        voted_for_name = obj.optString("voted_for_name","");
        voted_for_division = obj.optString("voted_for_division","");
        eticket_url = obj.optString("eticket_url","");
        partner_id = obj.optInt("partner_id", 0);
        partner_qr_code = obj.optString("partner_qr_code","");
        my_team = obj.optString("my_team");

        role = UserRole.parse(obj.optString("role"));

        if("null".equals(about)) about = "";

        // A missing workgroups array becomes an empty one, so workgroups is never null after this
        // constructor.
        JSONArray jGroupArr = obj.optJSONArray("workgroups");
        if(jGroupArr == null)
            jGroupArr = new JSONArray();
        workgroups = new String[jGroupArr.length()];
        for(int i=0; i<jGroupArr.length(); i++)
            workgroups[i] = jGroupArr.optString(i);

        // Called only to fill group_names and the cache right away.
        getMyWorkgroup();
        // Always a non-null list here, so later appends need no null check.
        report_ids = new ArrayList<Integer>();
        JSONArray ids = obj.optJSONArray("report_ids");
        if (ids != null)
            for (int i = 0; i < ids.length(); i++)
                report_ids.add(ids.optInt(i));

        read_message_ids = obj.optString("read_message_ids","");
    }


    /**
     * Joins last, first and middle name with spaces and trims, e.g. "L", "F", "" gives "L F"; a
     * null first or middle name is skipped.
     */
    public String getFullName() {
        final StringBuilder s = new StringBuilder();
        s.append("");
        s.append(last_name);
        s.append(first_name == null ? "" : " " + first_name);
        s.append(middle_name == null ? "" : " " + middle_name);
        return s.toString().trim();
    }

    /**
     * Joins workgroups with ", " on the first call, e.g. {"X","Y"} gives "X, Y". An empty array
     * gives "", which is still cached, and later changes to workgroups do not show.
     */
    public String getMyWorkgroup(){
        if(m_wgroup == null){
            group_names = TextUtils.join(", ", workgroups);
            m_wgroup = group_names;
        }
        return m_wgroup;
    }
    
    /**
     * A null role counts as guest, as does UserRole.GUEST.
     */
    public boolean isGuest(){
        return role == null || "".equals(role) || "guest".equals(role) || UserRole.GUEST == role;
    }

    /**
     * False when facebook_uid is null or empty; the org.json constructor defaults a missing key to
     * empty.
     */
    public boolean hasFacebookUid(){
        return !(facebook_uid==null || "".equals(facebook_uid));
    }

    /**
     * Joins zip, country, city and address in that order with ", ", skipping null, empty or "null"
     * parts. E.g. zip "123", empty country, city "C" and address "A" give "123, C, A".
     */
    public String getFullCompanyAddress() {
        String[] fields = {company_zip, company_country, company_city, company_address};
        ArrayList<String> list = new ArrayList<String>();
        for(String field : fields){
            if(field == null || "null".equals(field) || field.length() == 0) continue;
            list.add(field);
        }
        return TextUtils.join(", ", list);
    }

    /**
     * First name then last name, trimmed, without the middle name; "F" and "L" give "F L".
     */
    public String getFullNameFirst() {
        final StringBuilder s = new StringBuilder();
        s.append("");
        s.append(first_name == null ? "" : " " + first_name);
        s.append(" ").append(last_name);

        return s.toString().trim();
    }

    public String getFullNameWithCompany() {
        String name = getFullNameFirst();
        if(!"null".equals(company_name)&&!TextUtils.isEmpty(company_name)){
        }
        return name;
    }

}
