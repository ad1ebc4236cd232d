/*
 * Keeps app IDs in a preferences file. getAppList loads every entry into a map whose keys are
 * Integer IDs, plus the "MaxApp" string key holding its int counter. saveAppList clears the file
 * and writes a map of that same shape back, so entries missing from the map given are lost.
 */
package com.jalrarel.app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrarel.main.BTNotificationApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app IDs given to packages: integer keys to package names beside the "MaxApp" counter, kept
 * in the app's preferences so that the IDs survive a restart.
 */
public class AppList {
    private static final String PREFERENCE_NAME = "AppList";
    private static final String MAX_APP = "MaxApp";
    private static AppList instance = null;

    public static AppList getInstance() {
        if (instance == null) {
            instance = new AppList();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        // The preferences are fetched on each call through the application object, so
        // BTNotificationApplication.onCreate must already have run.
        return BTNotificationApplication.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public Map<Object, Object> getAppList() {
        SharedPreferences preferences = getPreferences();
        Map<Object, Object> appList = new HashMap<Object, Object>();
        // The counter defaults to 0, so an empty file gives a map of just {MaxApp=0}.
        appList.put(MAX_APP, preferences.getInt(MAX_APP, 0));
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!MAX_APP.equals(entry.getKey())) {
                // Stored keys are text and are turned back into Integer, for example "3" to 3, so
                // lookups by Integer ID match.
                appList.put(Integer.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return appList;
    }

    public void saveAppList(Map<Object, Object> appList) {
        // Cleared first, so after commit the file holds exactly the map given.
        SharedPreferences.Editor editor = getPreferences().edit().clear();
        for (Map.Entry<Object, Object> entry : appList.entrySet()) {
            if (MAX_APP.equals(entry.getKey())) {
                // The counter is parsed from its text and stored as an int, to match getInt on
                // reading.
                editor.putInt(MAX_APP, Integer.parseInt(entry.getValue().toString()));
            } else {
                editor.putString(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        // commit writes the file before returning.
        editor.commit();
    }
}
