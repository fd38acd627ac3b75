/*
 * Stand-in for the oauth2login library's AppContext, which no package registry serves: the
 * redirect address the Facebook sign-in dialog is opened with.
 */
package com.obvitia.android.opensource.oauth2login.common;

public class AppContext {

    public static String getFBRedirectURL() {
        return "fbconnect://success";
    }
}
