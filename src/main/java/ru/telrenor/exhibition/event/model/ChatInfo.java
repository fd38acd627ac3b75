/*
 * Chat model holding participants and messages, built either from a server JSON object or locally
 * for a new chat with one contact, which then gets a negative local id. setData replaces the users
 * from JSON, keeps read flags from current messages and the server's read_message_ids, then
 * replaces or appends messages and sorts them by date string, which also updates last_message.
 * Titles come from user names: makeUserList joins all users, defaultTitle skips the caller's own
 * id and preferredTitle uses ownTitle when it has text. Users are deactivated rather than removed,
 * so membership checks look at the active flag. sortByLastMessage orders chats newest first, then
 * lifts the first moderator chat to the top.
 */
package ru.telrenor.exhibition.event.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;

public class ChatInfo {
    public boolean closed = false;
    public int id = 0;
    /**
     * Comma-separated user names, rebuilt by makeUserList and defaultTitle together with title.
     */
    public String user_list = "";
    public String last_message;
    public String start_date;
    public boolean is_personal = false;
    public boolean with_moderator = false;
    public String title;
    public int owner_id = 0;
    /**
     * Title chosen on the device; null or blank means preferredTitle falls back to defaultTitle.
     */
    public String ownTitle = null;
    public ArrayList<ChatUser> users;
    public ArrayList<ChatMessage> messages;
    public boolean is_deleted = false;
    /**
     * Holds the id as it was before the last setData call overwrote it.
     */
    int temporaryId;
    /** The last local id given out; the next one is below it. */
    private static int lastLocalId = 0;

    public ChatInfo() {
        users = new ArrayList<ChatUser>();
        messages = new ArrayList<ChatMessage>();
    }

    /**
     * The lists are created inside setData.
     */
    public ChatInfo(JSONObject data) {
        setData(data);
    }

    /**
     * Builds a chat on the device with the contact as its only, active user and the contact's full
     * name as both user list and title.
     */
    public ChatInfo(ContactInfo contact) {
        // Negative id from the clock in 10-second steps, e.g. 1700000000000 ms gives -170000000,
        // or one below the last local id if that is lower, so each new chat has an id of its own.
        this.id = lastLocalId = Math.min(-(int) (System.currentTimeMillis() / 10000L), lastLocalId - 1);
        this.closed = false;
        // Start date and last-message date both get the current formatted time.
        this.last_message = this.start_date = Utils.formatCurrentTime();
        this.messages = new ArrayList<ChatMessage>();
        this.users = new ArrayList<ChatUser>();

        this.users.add(new ChatUser(contact.id, contact.getFullName()));
        this.user_list = contact.getFullName();
        this.title = this.user_list;
    }

    /**
     * Users "Ann " and "Bob" give "Ann, Bob": names are trimmed, and inactive users are included.
     */
    void makeUserList() {
        user_list = "";
        for (int i = 0; i < users.size(); i++) {
            if (i > 0) {
                user_list += ", ";
            }
            user_list += users.get(i).name.trim();
        }
        title = user_list;
    }

    /**
     * Also overwrites user_list and title; when only myId is in the chat the title becomes empty.
     */
    public String defaultTitle(int myId) {
        user_list = "";
        int c = 0;
        for (ChatUser user : users) {
            if (user.id != myId) {
                if (c > 0) {
                    user_list += ", ";
                }
                user_list += user.name.trim();
                c += 1;
            }
        }
        this.title = user_list;
        return this.title;
    }

    /**
     * Returns the first matching name, or null when the id is not in the chat, which addContact
     * treats as not a member.
     */
    public String userName(int user_id) {
        for (ChatUser user : users) {
            if (user.id == user_id) {
                return user.name;
            }
        }
        return null;
    }

    /**
     * Adding someone already listed reactivates them instead of adding a second entry.
     */
    public void addContact(ContactInfo contact) {
        if (userName(contact.id) == null) {
            users.add(new ChatUser(contact.id, contact.getFullName()));
        } else {
            for (ChatUser user : users) {
                if (user.id == contact.id) {
                    user.active = true;
                }
            }
        }
        makeUserList();
    }

    public void setData(JSONObject data) {
        this.setData(data, false);
    }

    /**
     * With appendMessage the current messages are kept and the parsed ones added after them;
     * otherwise the parsed list replaces them. The users and messages arrays must be present,
     * since a missing one gives null and its loop throws.
     */
    public void setData(JSONObject data, boolean appendMessage) {
        temporaryId = id;
        id = data.optInt("id");
        closed = data.optBoolean("closed");
        last_message = data.optString("last_message");
        start_date = data.optString("start_date");
        is_personal = data.optBoolean("is_personal");
        with_moderator = data.optBoolean("with_moderator");
        JSONArray users = data.optJSONArray("users");

        if (this.users == null) {
            this.users = new ArrayList<ChatUser>();
        }
        if (this.messages == null) {
            this.messages = new ArrayList<ChatMessage>();
        }

        // Users are replaced entirely by the server list.
        this.users.clear();

        for (int i = 0; i < users.length(); i++) {
            ChatUser oneUser = new ChatUser(users.optJSONObject(i));
            this.users.add(oneUser);
        }
        makeUserList();

        // Read ids come from the messages held before this call and from the server list, so a
        // message read on the device stays read after a refresh.
        ArrayList<Integer> readMessageIds = new ArrayList<Integer>();

        for (ChatMessage m : messages) {
            if (m.is_read) {
                readMessageIds.add(m.id);
            }
        }

        JSONArray read_messages = data.optJSONArray("read_message_ids");
        if (read_messages != null) {
            for (int i = 0; i < read_messages.length(); i++) {
                // An entry that is not a number counts as id 0.
                int read_id = read_messages.optInt(i, 0);
                readMessageIds.add(read_id);
            }
        }

        ArrayList<ChatMessage> newMessages = new ArrayList<ChatMessage>();

        JSONArray jsonMessages = data.optJSONArray("messages");

        if (appendMessage) {
            newMessages.addAll(messages);
        }

        for (int i = 0; i < jsonMessages.length(); i++) {
            ChatMessage newMsg = new ChatMessage(jsonMessages.optJSONObject(i).toString());
            // If local message 7 was read and the server lists 9, parsed messages 7 and 9 are read
            // and the rest unread.
            newMsg.is_read = readMessageIds.contains(newMsg.id);
            newMessages.add(newMsg);
        }

        messages = newMessages;

        sortMessages();
    }

    /**
     * Sorts ascending by plain string comparison of dates, then takes the last date as
     * last_message, or an empty string when there are no messages.
     */
    void sortMessages() {
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage chatMessage, ChatMessage chatMessage2) {
                return chatMessage.date.compareTo(chatMessage2.date);
            }
        });
        last_message = (messages.size() == 0) ? "" : messages.get(messages.size() - 1).date;
    }

    /**
     * True only for a listed user who is also active; userIsActive below gives false for an absent
     * id.
     */
    public boolean hasUserId(int contact_id) {
        for (ChatUser user : users) {
            if (user.id == contact_id && user.active) {
                return true;
            }
        }
        return false;
    }

    public boolean userIsActive(int contact_id) {
        for (ChatUser user : users) {
            if (user.id == contact_id) return user.active;
        }
        return false;
    }

    /**
     * The user stays listed, so activate can restore them and userName still finds their name.
     */
    public void deactivate(int id) {
        for (ChatUser user : users) {
            if (user.id == id) {
                user.active = false;
            }
        }
    }

    public void activate(int id) {
        for (ChatUser user : users) {
            if (user.id == id) {
                user.active = true;
            }
        }
    }

    public boolean isPersonal(int owner_id) {
        return is_personal;
    }

    /**
     * Returns the first user whose id differs from owner_id, e.g. users 5 and 8 with owner 5 give
     * 8; 0 if there is none.
     */
    public int getOpponent(int owner_id) {
        for (ChatUser user : users) {
            if (user.id != owner_id) {
                return user.id;
            }
        }
        return 0;
    }

    /**
     * An empty or null last_message falls back to start_date; comparing rhs to lhs puts the latest
     * date first.
     */
    public static void sortByLastMessage(ArrayList<ChatInfo> list) {
        Collections.sort(list, new Comparator<ChatInfo>() {
            @Override
            public int compare(ChatInfo lhs, ChatInfo rhs) {
                String lhs_date = (lhs.last_message == null || lhs.last_message.length() == 0) ? lhs.start_date : lhs.last_message;
                String rhs_date = (rhs.last_message == null || rhs.last_message.length() == 0) ? rhs.start_date : rhs.last_message;

                return rhs_date.compareTo(lhs_date);
            }
        });
        // the first moderator chat is moved to the top
        ChatInfo orgChat = null;
        for (ChatInfo item : list) {
            if (item.with_moderator) {
                orgChat = item;
                break;
            }
        }
        // Removing and re-inserting at index 0 moves only this chat; any later moderator chats
        // keep their sorted place.
        if (orgChat != null) {
            list.remove(orgChat);
            list.add(0, orgChat);
        }
    }

    /**
     * Marks every message read, stores the chat with those ids through DbHelper and returns them
     * joined, e.g. "3,5,8".
     */
    public String markAllRead(Context context) {
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (ChatMessage message : messages) {
            list.add(message.id);
            message.is_read = true;
        }
        DbHelper.storeChat(context, this, list);
        return TextUtils.join(",", list);
    }

    /**
     * Parses a list such as "3,5" and marks those messages read; messages already read stay read,
     * null or empty input does nothing, and a part that is not a number throws
     * NumberFormatException.
     */
    public void markRead(String idList) {
        if (idList != null && !"".equals(idList)) {
            String[] parts = idList.split(",");
            HashSet<Integer> readIds = new HashSet<Integer>();
            for (String s : parts) {
                readIds.add(Integer.valueOf(s));
            }
            for (ChatMessage message : messages) {
                if (readIds.contains(message.id) || message.is_read) {
                    message.is_read = true;
                }
            }
        }
    }

    /**
     * Counts unread messages not sent by myId.
     */
    public int getUnreadCount(int myId) {
        int count = 0;
        for (ChatMessage m : messages) {
            if (!m.is_read && m.from != myId) {
                count++;
            }
        }
        return count;
    }

    /**
     * A blank ownTitle such as "  " falls back to defaultTitle, which also rewrites title and
     * user_list.
     */
    public String preferredTitle(int myId) {
        return (ownTitle == null || ownTitle.trim().length() == 0) ? defaultTitle(myId) : ownTitle;
    }
}
