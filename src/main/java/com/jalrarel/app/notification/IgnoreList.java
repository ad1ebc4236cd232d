/*
 * Gives two sets of package names: the fixed system packages in IGNORED_PACKAGES, and a set
 * holding only this app's own package name.
 */
package com.jalrarel.app.notification;

import com.jalrarel.main.BTNotificationApplication;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Packages whose notifications are never sent: the system's own, and this app's.
 */
public class IgnoreList {
    private static final String[] IGNORED_PACKAGES = {
        "android", "com.android.systemui", "com.android.phone", "com.android.bluetooth",
        "com.android.providers.downloads", "com.android.settings"
    };
    private static IgnoreList instance = null;

    public static IgnoreList getInstance() {
        if (instance == null) {
            instance = new IgnoreList();
        }
        return instance;
    }

    public HashSet<String> getIgnoreList() {
        // A new set on each call, so callers may change it without touching the array.
        return new HashSet<String>(Arrays.asList(IGNORED_PACKAGES));
    }

    public HashSet<String> getExclusionList() {
        HashSet<String> exclusionList = new HashSet<String>();
        // Needs BTNotificationApplication to have been created, since its instance supplies the
        // package name.
        exclusionList.add(BTNotificationApplication.getInstance().getPackageName());
        return exclusionList;
    }
}
