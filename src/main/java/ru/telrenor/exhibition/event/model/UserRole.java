/*
 * Lists user roles with numeric codes 0 to 8, parses role names from text, and maps each role to a
 * display string resource and a group chat permission.
 */
package ru.telrenor.exhibition.event.model;

import ru.telrenor.mea.medlab2018.R;

public enum UserRole {
    TUTOR(0),
    CURATOR(1),
    MODERATOR(2),
    PARTICIPANT(3),
    SPEAKER(4),
    GUEST(5),
    CHATMODERATOR(6),
    EXPERT(7),
    ADMINISTRATOR(8);

    int value;

    UserRole(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Matching ignores case. A null or unknown name makes toUpperCase or valueOf throw, and the
     * catch turns that into GUEST, so "speaker" gives SPEAKER and "visitor" gives GUEST.
     */
    public static UserRole parse(String string) {
        UserRole retValue;
        try {
            retValue = UserRole.valueOf(string.toUpperCase());
        } catch (Exception e) {
            retValue = GUEST;
        }
        return retValue;
    }

    public int getStringId() {
        switch (this) {
            case TUTOR: return R.string.role_tutor;
            case CURATOR: return R.string.role_curator;
            case MODERATOR: return R.string.role_moderator;
            case PARTICIPANT: return R.string.role_participant;
            case SPEAKER: return R.string.role_expert;
            case ADMINISTRATOR : return R.string.role_admin;
            // Roles without their own case fall back to the guest string.
            default: return R.string.role_guest;
        }
    }

    public boolean canGroupChat() {
        return this == UserRole.MODERATOR ||  this == UserRole.SPEAKER ||  this == UserRole.ADMINISTRATOR ;
    }
}
