/*
 * Chat participant with name, id and active flag; the JSON constructor treats a missing active as
 * false, while the id-and-name constructor makes the user active.
 */
package ru.telrenor.exhibition.event.model;

import org.json.JSONObject;

public class ChatUser {
    public String name;
    public int id;
    public boolean active;

    public ChatUser(JSONObject data) {
        name = data.optString("name");
        id = data.optInt("id");
        active = data.optBoolean("active", false);
    }

    public ChatUser(int id, String name) {
        this.name = name;
        this.id = id;
        this.active = true;
    }

    public ChatUser() {

    }
}
