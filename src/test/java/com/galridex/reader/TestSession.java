package com.galridex.reader;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/** Stores a session as the app's login would: the user's and the organisation's JSON. */
public class TestSession {

    public static void store(String userJson, String orgJson) {
        RuntimeEnvironment.getApplication().getSharedPreferences("galridex_session", Context.MODE_PRIVATE)
                .edit().putString("USER", userJson).putString("ORG", orgJson).commit();
    }
}
