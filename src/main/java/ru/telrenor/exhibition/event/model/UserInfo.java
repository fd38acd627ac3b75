/*
 * Holds a user's bonus points, own contact, announces and chats. updateFromJson builds these from
 * a JSONObject, while chats arrive separately through setChats. The chats list stays null until
 * setChats runs, so the counters, lookups and filters need it called first. The counter and the
 * personal and group filters also read me.id, which updateFromJson sets. Both filters skip chats
 * flagged is_deleted and split the rest by ChatInfo.isPersonal for me.id.
 */
package ru.telrenor.exhibition.event.model;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.utils.DbHelper;

public class UserInfo {
    public int bonus_points;
    public ContactInfo me;
    public ArrayList<AnnounceInfo> announces;
    public ArrayList<ChatInfo> chats;

    /**
     * Sums each chat's unread count as seen by me.id; an empty chat list gives 0.
     */
    public int unreadChatCounter() {
        int count =0;
        for(ChatInfo chat:chats) {
            count += chat.getUnreadCount(me.id);
        }

        return  count;
    }

    public void readChatStatus(Activity mActivity) {
        for (ChatInfo chat: chats) {
            DbHelper.readChat(mActivity, chat);
        }
    }

    /**
     * Minimal event entry filled from the events array; optInt and optString give 0 and an empty
     * string for missing keys.
     */
    class ShortEventInfo {
        public int id;
        public String title;
        public String place;
    }

    ArrayList<ShortEventInfo> events;

    public UserInfo(JSONObject data){
        this.updateFromJson(data);
    }

    /**
     * Replaces any earlier list. Collections.sort is stable, so chats with equal last_message keep
     * their JSON order.
     */
    public void setChats(JSONArray chatList) {
        this.chats = new ArrayList<ChatInfo>();
        for(int i = 0; i < chatList.length(); i++) {
            this.chats.add(new ChatInfo(chatList.optJSONObject((i))));
        }

        // newest last message first
        Collections.sort(this.chats, new Comparator<ChatInfo>() {
            @Override
            public int compare(ChatInfo lhs, ChatInfo rhs) {
                return rhs.last_message.compareTo (lhs.last_message);
            }
        });
    }

    /**
     * Returns the first chat that is not deleted, has is_personal set and lists a user with this
     * id, otherwise null. It checks the is_personal field, not isPersonal(me.id) as the filters
     * do.
     */
    public ChatInfo findChatWithContactId(int contact_id) {
        ChatInfo retValue = null;
        for(ChatInfo chat: this.chats) {
            if (!chat.is_deleted) {
                for (ChatUser user : chat.users) {
                    if (user.id == contact_id && chat.is_personal) {
                        return chat;
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Matches either the server id or temporaryId and returns the first hit, or null.
     */
    public ChatInfo findChatById(int chat_id) {
        ChatInfo retValue = null;
        for(ChatInfo chat: this.chats) {
            if (chat.id == chat_id || chat.temporaryId == chat_id) {
                retValue = chat;
                break;
            }
        }
        return retValue;
    }

    public ArrayList<ChatInfo> getPersonalChats() {
        ArrayList<ChatInfo> out = new ArrayList<ChatInfo>();
        for(ChatInfo chat:this.chats) {
            if (chat.isPersonal(this.me.id) && !chat.is_deleted) {
                out.add(chat);
            }
        }
        // The filtered list is re-sorted here, independent of the order setChats produced.
        ChatInfo.sortByLastMessage(out);
        return out;
    }


    public ArrayList<ChatInfo> getGroupChats() {
        ArrayList<ChatInfo> out = new ArrayList<ChatInfo>();
        for(ChatInfo chat:this.chats) {
            if (!chat.isPersonal(this.me.id) && !chat.is_deleted) {
                out.add(chat);
            }
        }
        ChatInfo.sortByLastMessage(out);
        return out;
    }


    public UserInfo() {

    }

    /**
     * Each call replaces me, announces and events but leaves chats untouched; a missing
     * bonus_points key gives 0 through optInt.
     */
    public void updateFromJson(JSONObject data) {
        this.bonus_points = data.optInt("bonus_points");
        this.me = new ContactInfo(data.optJSONObject("me"));
        this.announces = new ArrayList<AnnounceInfo>();

        JSONArray anncJSON =data.optJSONArray("announces");

        for(int i = 0 ; i < anncJSON.length(); i++) {
            // Each announce is rebuilt from its JSON text by the string constructor.
            this.announces.add(new AnnounceInfo(anncJSON.optJSONObject(i).toString()));
        }
        // newest announce first
        Collections.sort(this.announces, new Comparator<AnnounceInfo>() {
            @Override
            public int compare(AnnounceInfo lhs, AnnounceInfo rhs) {
                return rhs.date.compareTo (lhs.date);
            }
        });

        this.events = new ArrayList<>();
        JSONArray eventArray = data.optJSONArray("events");

        if (eventArray != null) {
            for(int i = 0; i < eventArray.length(); i++) {
                ShortEventInfo shortEvent = new ShortEventInfo();
                JSONObject obj = eventArray.optJSONObject(i);
                shortEvent.id = obj.optInt("id");
                shortEvent.title =obj.optString("title");
                shortEvent.place = obj.optString("place");

                this.events.add(shortEvent);
            }
        } else {
            this.events.add(null);
        }




    }

    /**
     * Linear search returning the first announce with this id, or null.
     */
    public AnnounceInfo findAnnounceById(int id) {
        AnnounceInfo info = null;
        for (AnnounceInfo anc: this.announces) {
            if (anc.id == id) {
                info = anc;
                break;
            }
        }
        return info;
    }
}
