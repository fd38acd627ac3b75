/*
 * Holds one conference's data read from JSON and answers lookups across it. Scalar fields and
 * several lists come from the JSON mapping. Programs, contacts, polls, news, rating and options
 * are filled by separate setters. setContacts merges speakers and moderators from the program
 * schedules into the contact list, so setPrograms has to run before it. Lookups walk programs,
 * then each schedule, then speakers or moderators, to find reports, contacts and polls and to
 * derive speaker sets for contact and chat lists. Message listeners are called in subscription
 * order by notifyNewMessages.
 */
package ru.telrenor.exhibition.event.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.utils.DbHelper;

public class ConferenceInfo extends BaseModel {
    static final boolean IGNORE_OPTIONS = false;
    /**
     * Static, so one lock is shared by every ConferenceInfo; setPrograms, setContacts,
     * findReportById, isPersonal and findPollById hold it.
     */
    static final Object mStaticLockObj = new Object();

    @JsonProperty("id")
    public Long id;

    @JsonProperty("title")
    public String title;

    /**
     * Read from the JSON key "description"; welcome_text likewise feeds contacts_text below.
     */
    @JsonProperty("description")
    public String about_page;

    @JsonProperty("welcome_text")
    public String contacts_text;

    @JsonProperty("start_date")
    public String start_date;

    @JsonProperty("end_date")
    public String end_date;

    @JsonProperty("place")
    public String place;

    @JsonProperty
    public ArrayList<CategoryInfo> categories;
    @JsonProperty("organizators")
    public ArrayList<OrganizatorInfo> organizators;

    @JsonProperty("maps")
    public ArrayList<Map> maps;

    /**
     * Built by setContacts from the contact JSON plus speakers and moderators found in the
     * programs.
     */
    public ArrayList<ContactInfo> contacts;

    @JsonProperty("faqs")
    public ArrayList<FaqSectionInfo> faq_sections;

    @JsonProperty("features")
    public Features features;

    @JsonProperty("partners_title")
    public String partners_title;


    @JsonProperty
    public ArrayList<PartnerInfo> partners;

    /**
     * Set by setPolls; findPollById, and pollAvailable once options exist, iterate it.
     */
    public ArrayList<PollInfo> polls;

    @JsonProperty("news")
    public ArrayList<News> news;

    @JsonProperty("whitelabel")
    public String whitelabel;


    @JsonProperty("content_visible")
    public ContentVisibility contentVisibility;

    /**
     * Filled by setPrograms; setContacts and the report and speaker lookups walk it and each
     * schedule.
     */
    public ArrayList<ProgramInfo> programs;

    public ViewableLists programsCurrent = null;

    @JsonProperty("contacts_columns")
    public ContactsColumns contactColumns;

    public OptionsInfo options;
    public RatingResponseInfo ratingInfo;

    public ConferenceInfo() {

    }

    public ConferenceInfo(String jsonString) {
        super(jsonString);
    }


    /**
     * Keeps the same list object and refills it under the lock, so code holding the programs
     * reference sees the new reports; the list is created only on the first call.
     */
    public void setPrograms(org.json.JSONArray programsJSON){
        synchronized(mStaticLockObj) {
            if(programs==null) programs = new ArrayList<ProgramInfo>();
            programs.clear();
            ArrayList<ProgramInfo> progs = BaseModel.stringToObject(programsJSON.toString(), new TypeReference<ArrayList<ProgramInfo>>() {
            });
            programs.addAll(progs);
        }
    }

    public void setPolls(org.json.JSONArray pollsJSON){
        polls = BaseModel.stringToObject(pollsJSON.toString(), new TypeReference<ArrayList<PollInfo>>() {});
    }

    public void setNews(org.json.JSONArray newsJSON) {
        news = BaseModel.stringToObject(newsJSON.toString(), new TypeReference<ArrayList<News>>() {
        });
    }

    public void setRating(JSONObject ratingJson) {
        ratingInfo = new RatingResponseInfo(ratingJson.toString());
    }
    /**
     * Indexes each parsed contact by id, then walks every schedule. A non-null speaker not yet
     * known is appended. The contact known under that id gets the report id added to report_ids,
     * and the speaker's photo if it has none. E.g. contact 7 speaking in reports 3 and 5 gains 3
     * and 5. Moderators are only appended when unknown and get no report ids. With duplicate ids
     * in the JSON, both are listed but the later one receives the merges.
     */
    public void setContacts(org.json.JSONArray contactsJSON){
        synchronized(mStaticLockObj) {
            HashMap<Integer, ContactInfo> contactIds = new HashMap<Integer, ContactInfo>();
            contacts = new ArrayList<ContactInfo>();
            for (int i = 0; i < contactsJSON.length(); i++) {
                ContactInfo newContact = new ContactInfo(contactsJSON.optJSONObject(i));
                contacts.add(newContact);
                contactIds.put(newContact.id,newContact);
            }

            for(ProgramInfo p:programs) {
                for(ReportInfo r:p.schedule){
                        if(r.speaker_info.size()==0)continue;
                        for(ContactInfo speaker:r.speaker_info) {
                            if (speaker!=null){
                                ContactInfo old = contactIds.get(speaker.id);
                                if (old == null) {
                                    contactIds.put(speaker.id, speaker);
                                    contacts.add(speaker);
                                    old = speaker;
                                }
                                if (old.report_ids == null) old.report_ids = new ArrayList<Integer>();
                                // The org.json ContactInfo constructor leaves photo_url null when
                                // the key is missing, so a speaker's photo can fill that gap.
                                if (old.photo_url == null && speaker.photo_url != null)
                                    old.photo_url = speaker.photo_url;
                                old.report_ids.add(r.id);
                            }
                    }
                }
            }
            for(ProgramInfo p:programs) {
                for(ReportInfo r:p.schedule){

                    for(ContactInfo moderator:r.moderators){
                        if(moderator==null) continue;
                        ContactInfo old = contactIds.get(moderator.id);
                        if(old==null){
                            contactIds.put(moderator.id,moderator);
                            contacts.add(moderator);
                        }
                    }
                }
            }

        }
    }

    public void setOptions(JSONObject options){
        this.options = new OptionsInfo(options);
    }

    /**
     * As a side effect, stamps each report it passes with its program's index and title, so the
     * returned report knows its place; e.g. a match in the third program gets programPosition 2.
     * Returns null after stamping every report when none has the id.
     */
    public ReportInfo findReportById(int report_id){
        synchronized(mStaticLockObj) {
            int progIndex = 0;
            for (ProgramInfo prog : programs) {
                for (ReportInfo s : prog.schedule) {
                    s.programPosition = progIndex;
                    s.programTitle = prog.title;
                    if (s.id == report_id) return s;
                }
                progIndex++;
            }
            return null;
        }
    }


    /**
     * True when a program marked is_personal contains a report with that id, even if the same id
     * also sits in a non-personal program.
     */
    public boolean isPersonal(int report_id){
        synchronized(mStaticLockObj) {
            for (ProgramInfo prog : programs) {
                for (ReportInfo s : prog.schedule) {
                    if (s.id == report_id && prog.is_personal)
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the first poll with the id, or null when none matches.
     */
    public PollInfo findPollById(int poll_id){
        synchronized(mStaticLockObj) {

            PollInfo poll = null;
            for(PollInfo p:polls){
                if(p.id==poll_id){
                    poll = p;
                    break;
                }
            }
            return poll;
        }
    }

    /**
     * Prefers the contact list; only when no contact has the id does it fall back to the speaker
     * objects inside the schedules.
     */
    public ContactInfo findContactById(int user_id){
        for(ContactInfo c:contacts){
            if(c.id==user_id) return c;
        }

        for(ProgramInfo prog:programs)
            for(ReportInfo s:prog.schedule){
                if(s.speaker_info==null)continue;
                for(ContactInfo speaker:s.speaker_info)
                    if(speaker.id==user_id)
                        return speaker;
            }

        return null;
    }

    public News findNewsById(int news_id){
        for(News n:news){
            if(n.id==news_id) return n;
        }

        return null;
    }

    /**
     * Unlike presentations and polls, questions default to off when no options were loaded.
     */
    public boolean isQuestionsAvailable(int report_id, int speaker_id){
        if(options==null) return false;
        return options.questionAllowed(report_id,speaker_id);
    }

    public int getThemeId(){
        return 0;
    }

    /**
     * With no options, every report counts as having a presentation. Otherwise a missing report or
     * list gives false. A non-empty list sets has_data before the loop, so the per-presentation
     * option check is passed over and the result is true exactly when the report has a
     * presentation.
     */
    public boolean isPresentationAvailable(int reportId){
        if(options==null) return true;
        ReportInfo report = findReportById(reportId);
        if(report==null||report.presentation==null) return false;
        boolean has_data = false;
        if(!has_data&&report.presentation.size()>0) has_data = true;

        for(PresentationInfo pres:report.presentation){
            if(!has_data&&!options.presentationAvailable(reportId,pres.id)) continue;
            has_data = true;
        }

        return has_data;
    }

    /**
     * With no options, true for any report; otherwise true when some poll carries that report_id.
     */
    public boolean pollAvailable(int reportId){
        if(options==null) return true;
        for(PollInfo p:polls){
            if(p.report_id==reportId) return true;
        }

        return false;
    }

    /**
     * Kept in subscription order; a listener added twice fires twice, and unsubscribing removes
     * one occurrence.
     */
    ArrayList<MessageUpdatesListener> messageListeners = new ArrayList<MessageUpdatesListener>();

    public void notifyNewMessages(){
        for(MessageUpdatesListener m:messageListeners) m.newMessagesArrived();
    }

    /**
     * Contacts that are neither speakers, as found by getExperts, nor the user with myId, in
     * contact-list order.
     */
    public ArrayList<ContactInfo> nonSpeakerContacts(int myId) {
        List<ContactInfo> speakers = getExperts();
        HashSet<Integer> speakerIds = new HashSet<Integer>();
        for (ContactInfo s : speakers) speakerIds.add(s.id);

        ArrayList<ContactInfo> out = new ArrayList<ContactInfo>();
        for (ContactInfo c : contacts)
            if(!speakerIds.contains(c.id)&&c.id!=myId) out.add(c);
        return out;
    }

    /**
     * Hides contacts whose workgroup text contains "Эксперт", unless the current user's own
     * workgroup contains it too or the contact speaks in some report. The user with myId is always
     * left out.
     */
    public ArrayList<ContactInfo> chatContacts(int myId) {
        ContactInfo me = EventApplication.getInstance().getUserInfo().me;
        HashSet<Integer> speakerIds = new HashSet<Integer>();
        for (ProgramInfo program : programs)
            for (ReportInfo report : program.schedule)
                if(report.speaker_info != null)
                    for (ContactInfo c : report.speaker_info) speakerIds.add(c.id);

        ArrayList<ContactInfo> out = new ArrayList<ContactInfo>();
        for (ContactInfo contact : contacts){
            if(contact.id==myId) continue;
            if(!contact.getMyWorkgroup().contains("Эксперт")
                    ||(me.getMyWorkgroup()!=null&&me.getMyWorkgroup().contains("Эксперт"))
                    ||speakerIds.contains(contact.id)){
                out.add(contact);
            }
        }
        return out;
    }

    public void subscribeToMessageUpdates(MessageUpdatesListener l){
        messageListeners.add(l);
    }

    public void unsubscribeToMessageUpdates(MessageUpdatesListener l){
        messageListeners.remove(l);
    }

    /**
     * Contacts whose id speaks in any report, in contact-list order; a speaker missing from
     * contacts is not returned.
     */
    public List<ContactInfo> getExperts(){
        ContactInfo me = EventApplication.getInstance().getUserInfo().me;
        HashSet<Integer> speakerIds = new HashSet<Integer>();
        for (ProgramInfo program : programs)
            for (ReportInfo report : program.schedule)
                if(report.speaker_info != null)
                    for (ContactInfo c : report.speaker_info) speakerIds.add(c.id);

        ArrayList<ContactInfo> out = new ArrayList<ContactInfo>();
        for (ContactInfo contact : contacts){
            if(speakerIds.contains(contact.id)){
                out.add(contact);
            }
        }
        return out;
    }

    public interface MessageUpdatesListener {
        void newMessagesArrived();
    }

    /**
     * Collects reports where userId speaks or moderates. used_reports keeps each report id once,
     * so a report where the user does both, or one listed in two programs, appears only at its
     * first occurrence.
     */
    public List<ReportInfo> getExpertEvents(int userId) {
        List<ReportInfo> list = new ArrayList<ReportInfo>();
        HashSet<Integer> used_reports = new HashSet<Integer>();
        for (ProgramInfo program : programs)
            for (ReportInfo report : program.schedule) {
                for (ContactInfo reporter : report.speaker_info) {
                    if (reporter.id == userId && !used_reports.contains(report.id)) {
                        list.add(report);
                        used_reports.add(report.id);
                    }
                }
                for (ContactInfo reporter : report.moderators) {
                    if (reporter.id == userId && !used_reports.contains(report.id)) {
                        list.add(report);
                        used_reports.add(report.id);
                    }
                }
            }
        // Sorts by date, then by start_time, comparing them as strings. A missing date or time
        // reads as "null", so such reports come after the dated ones.
        Collections.sort(list, new Comparator<ReportInfo>() {
            @Override
            public int compare(ReportInfo lhs, ReportInfo rhs) {
                int res = String.valueOf(lhs.date).compareTo(String.valueOf(rhs.date));
                if (res == 0) {
                    res = String.valueOf(lhs.start_time).compareTo(String.valueOf(rhs.start_time));
                }
                return res;
            }
        });

        return list;
    }

    /**
     * Sets is_read on news whose id DbHelper reports as read; it never clears a flag.
     */
    public void markNewsRead(Context ctx) {
        ArrayList<Integer> ids = DbHelper.getReadNews(ctx);
        for (News record: news) {
            if (ids.contains(record.id)) {
                record.is_read = true;
            }
        }
    }

    /**
     * Counts news with is_read false; setNews builds new News objects, so markNewsRead must run
     * again after it for stored read marks to count.
     */
    public int getUnreadNewsCount() {
        int cnt = 0;
        for (News record: news) {
            if (!record.is_read) {
                cnt++;
            }
        }
        return cnt;
    }
}
