/*
 * Stand-in for the old ShortcutBadger API (setBadge), which the served 1.1.x lacks. The launcher
 * is a host program: the stand-in draws nothing.
 */
package me.leolin.shortcutbadger;

import android.content.Context;

public class ShortcutBadger {


    public static void setBadge(Context context, int badgeCount) {

    }

}
