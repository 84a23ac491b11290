package de.ralnevex.downloader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import de.ralnevex.downloader.DlService;
import de.ralnevex.downloader.MainActivity;

/**
 * The device's part under Robolectric, for the tests and stubs/phone alike: starts the stand-in
 * servers (ServiceStandIn, SpotifyStandIn) on 127.0.0.1:443, registers the MediaStore stand-in,
 * launches MainActivity as the launcher would, starts DlService when the app asks for it (created
 * once, then onStartCommand for each start until it stops itself), hands ACTION_VIEW links to a
 * browser that loads http(s) pages, and idles the main looper while the app works.
 */
public final class Device {

    private Device() {}

    /** stubs/phone prints what the device does. */
    public static volatile boolean echo;
    /** Everything the app asked another app to open, in order. */
    public static final List<Intent> opened = new ArrayList<>();
    public static ActivityController<MainActivity> screen;
    private static ServiceController<DlService> service;
    private static int startId;
    private static boolean standIns;

    public static MainActivity launch() {
        startStandIns();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = null;
        opened.clear();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        step();
        return screen.get();
    }

    /** Ends the screen as Android does when the user leaves the app. */
    public static void close() {
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
    }

    /** Lets the app work for ms milliseconds. */
    public static void work(long ms) {
        long end = System.currentTimeMillis() + ms;
        do { step(); pause(); } while (System.currentTimeMillis() < end);
    }

    /** Lets the app work until c holds, at most maxMs; tells whether it did. */
    public static boolean until(BooleanSupplier c, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            step();
            if (c.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            pause();
        }
    }

    /** What Android does when the service's time runs out. */
    public static void timeout() {
        if (service != null) service.get().onTimeout(startId, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        step();
    }

    static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication a = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = a.getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(DlService.class, i).create();
            }
            service.withIntent(i).startCommand(0, ++startId);
        }
        while ((i = a.getNextStartedActivity()) != null) view(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown texts of the screen in order: [hint: text], <button>, [x] check, [item ▾], ▕n %▏. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        walk(screen.get().getWindow().getDecorView(), v -> {
            if (v instanceof EditText) out.add("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
            else if (v instanceof CompoundButton)
                out.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
            else if (v instanceof Button) out.add("<" + ((Button) v).getText() + ">");
            else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
            else if (v instanceof Spinner) out.add("[" + ((Spinner) v).getSelectedItem() + " ▾]");
            else if (v instanceof ProgressBar) out.add(((ProgressBar) v).isIndeterminate() ? "▕ … ▏" : "▕" + ((ProgressBar) v).getProgress() + " %▏");
        });
        return out;
    }

    /** Whether a shown text contains part. */
    public static boolean shows(String part) {
        for (String t : texts()) if (t.contains(part)) return true;
        return false;
    }

    /** Puts text into the shown field whose hint is hint. */
    public static void type(String hint, String text) {
        find(EditText.class, v -> hint.equals(String.valueOf(v.getHint())), hint).setText(text);
    }

    /** Clicks the first shown button, check box or radio button that reads text. */
    public static void tap(String text) {
        Button b = find(Button.class, v -> text.equals(v.getText().toString()), text);
        if (!b.isEnabled()) throw new IllegalStateException("nicht aktiv: " + text);
        b.performClick();
        step();
    }

    /** Selects item in the shown spinner that offers it. */
    public static void pick(String item) {
        Spinner s = find(Spinner.class, v -> index(v, item) >= 0, item);
        s.setSelection(index(s, item));
        step();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Class<T> type, Predicate<T> p, String what) {
        List<View> hit = new ArrayList<>();
        walk(screen.get().getWindow().getDecorView(), v -> {
            if (hit.isEmpty() && type.isInstance(v) && p.test((T) v)) hit.add(v);
        });
        if (hit.isEmpty()) throw new IllegalStateException("nicht auf dem Bildschirm: " + what);
        return (T) hit.get(0);
    }

    private static int index(Spinner s, String item) {
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(s.getAdapter().getItem(i)))) return i;
        return -1;
    }

    /** Visits the shown views in screen order. */
    private static void walk(View v, Consumer<View> visit) {
        if (v.getVisibility() != View.VISIBLE) return;
        visit.accept(v);
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), visit);
    }

    private static void view(Intent i) {
        opened.add(i);
        Uri u = i.getData();
        if (!Intent.ACTION_VIEW.equals(i.getAction()) || u == null || !String.valueOf(u.getScheme()).startsWith("http")) {
            say("Geöffnet: " + i.getAction() + " " + u + " (" + i.getType() + ")");
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
                int code = c.getResponseCode();
                try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) { if (in != null) in.readAllBytes(); }
                say("Browser: " + u + " → " + code);
            } catch (Exception e) {
                say("Browser: " + u + " → " + e);
            }
        }, "browser").start();
    }

    static void say(String s) { if (echo) System.out.println(s); }

    private static void pause() {
        try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static synchronized void startStandIns() {
        if (standIns) return;
        standIns = true;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/stubs-server.p12")) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            HttpHandler service = new ServiceStandIn(), spotify = new SpotifyStandIn();
            s.createContext("/", x -> (String.valueOf(x.getRequestHeaders().getFirst("Host"))
                    .startsWith("dl-service.example") ? service : spotify).handle(x));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        } catch (BindException e) {
            say("127.0.0.1:443 ist schon belegt: dort laufen die Stand-ins bereits.");
        } catch (Exception e) {
            throw new IllegalStateException("Stand-ins starten nicht", e);
        }
    }
}
