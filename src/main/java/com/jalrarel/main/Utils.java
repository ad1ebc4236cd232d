/*
 * Finds the app ID for a package name by a reverse search over the map AppList loads, comparing as
 * text.
 */
package com.jalrarel.main;

import com.jalrarel.app.notification.AppList;

import java.util.Map;

public class Utils {

    /**
     * The app ID, as text, under which AppList holds the package, or null.
     */
    public static String getKeyFromValue(CharSequence value) {
        for (Map.Entry<Object, Object> entry : AppList.getInstance().getAppList().entrySet()) {
            // The map is reloaded on each call and the first matching key wins. For example, "a.b"
            // against {3="a.b"} gives "3"; the MaxApp counter is skipped.
            if (!"MaxApp".equals(entry.getKey()) && entry.getValue().toString().equals(value.toString())) {
                return entry.getKey().toString();
            }
        }
        return null;
    }
}
