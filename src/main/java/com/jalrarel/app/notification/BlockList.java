/*
 * Reads the blocked package names from the "packages" string set in its own preferences file and
 * returns them as a new set of CharSequence; nothing here changes them.
 */
package com.jalrarel.app.notification;

import android.content.Context;

import com.jalrarel.main.BTNotificationApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The packages whose notifications the user blocked, as stored in the app's preferences.
 */
public class BlockList {
    private static final String PREFERENCE_NAME = "BlockList";
    private static final String KEY_PACKAGES = "packages";
    private static BlockList instance = null;

    public static BlockList getInstance() {
        if (instance == null) {
            instance = new BlockList();
        }
        return instance;
    }

    public HashSet<CharSequence> getBlockList() {
        Set<String> packages = BTNotificationApplication.getInstance()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getStringSet(KEY_PACKAGES, new HashSet<String>());
        // A new set, so changing the result leaves the set from getStringSet untouched.
        return new HashSet<CharSequence>(packages);
    }
}
