/*
 * Sets up the application process: on API 26 and later it registers a low-importance channel for
 * running downloads, without badges, and a default-importance channel for finished ones, then
 * calls Engine.start with the application in every case.
 */
package de.ralnevex.downloader;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class App extends Application {

    public static final String CH_PROGRESS = "progress";
    public static final String CH_DONE = "done";

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel progress = new NotificationChannel(
                    CH_PROGRESS, "Laufende Downloads", NotificationManager.IMPORTANCE_LOW);
            progress.setShowBadge(false);
            nm.createNotificationChannel(progress);
            NotificationChannel done = new NotificationChannel(
                    CH_DONE, "Fertige Downloads", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(done);
        }
        Engine.start(this);
    }
}
