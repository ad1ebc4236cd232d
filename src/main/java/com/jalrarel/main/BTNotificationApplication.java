/*
 * Keeps the application object in a static field once it is created and starts MainService;
 * getInstance returns null before onCreate.
 */
package com.jalrarel.main;

import android.app.Application;
import android.content.Intent;

/**
 * The application: it starts MainService, which holds the link to the watch.
 */
public class BTNotificationApplication extends Application {
    private static BTNotificationApplication instance = null;

    public static BTNotificationApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service is started, so anything that runs after creation can use
        // getInstance.
        instance = this;
        startService(new Intent(this, MainService.class));
    }
}
