package de.ralnevex.downloader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.ralnevex.downloader.Jobs;
import de.ralnevex.downloader.MainActivity;

/**
 * The start (stubs/phone): runs the app under Robolectric as a user on a phone would. Robolectric
 * hosts it through JUnit's runner; this is no test. Steps, one argument each: "type HINT=TEXT",
 * "tap TEXT", "pick TEXT", "wait", "sleep N", "timeout", "screen".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    public static void main(String[] args) {
        System.setProperty("phone.steps", String.join("\n", args));
        Result r = new JUnitCore().run(Phone.class);
        for (Failure f : r.getFailures()) System.out.println("✖ " + f.getMessage());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private MainActivity screen;
    private int shots;

    @Test
    public void run() throws Exception {
        Device.echo = true;
        screen = Device.launch();
        try {
            for (String step : System.getProperty("phone.steps", "").split("\n")) {
                if (step.isEmpty()) continue;
                System.out.println("» " + step);
                String[] s = step.split(" ", 2);
                String arg = s.length > 1 ? s[1] : "";
                switch (s[0]) {
                    case "type": {
                        String[] kv = arg.split("=", 2);
                        Device.type(kv[0], kv.length > 1 ? kv[1] : "");
                        break;
                    }
                    case "tap": Device.tap(arg); break;
                    case "pick": Device.pick(arg); break;
                    case "wait": {
                        long end = System.currentTimeMillis() + 5 * 60_000L;
                        String last = ""; long since = System.currentTimeMillis();
                        while (System.currentTimeMillis() < end) {
                            Device.work(200);
                            String now = String.join("\n", Device.texts());
                            if (!now.equals(last)) { last = now; since = System.currentTimeMillis(); }
                            boolean busy = Jobs.all().stream().anyMatch(j -> !j.finished());
                            if (!busy && System.currentTimeMillis() - since >= 3000) break;
                        }
                        break;
                    }
                    case "sleep": Device.work(Long.parseLong(arg.trim()) * 1000); break;
                    case "timeout": Device.timeout(); break;
                    case "screen": screen(); break;
                    default: throw new IllegalArgumentException("unbekannter Schritt: " + step);
                }
                Device.work(100);
            }
        } finally {
            report();
        }
    }

    private void screen() throws Exception {
        for (String t : Device.texts()) System.out.println("  " + t);
        View root = ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.jumpDrawablesToCurrentState();
        Canvas c = new Canvas(b);
        c.drawColor(screen.getColor(de.ralnevex.downloader.R.color.bg));
        root.draw(c);
        File dir = new File("target/phone");
        dir.mkdirs();
        File f = new File(dir, "screen-" + (++shots) + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("  → " + f.getPath());
    }

    private void report() {
        System.out.println("Benachrichtigungen:");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            int max = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            System.out.println("  [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " · ⟳"
                    : max > 0 ? " · " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : ""));
        }
        System.out.println("Dateien (MediaStore):");
        synchronized (MediaStoreStandIn.ENTRIES) {
            for (MediaStoreStandIn.Entry e : MediaStoreStandIn.ENTRIES)
                System.out.println("  " + e.file.getPath() + " · " + e.file.length() + " Bytes · " + e.mime
                        + (e.pending ? " · ausstehend" : ""));
        }
        Device.close();
    }

}
