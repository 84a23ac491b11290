package de.ralnevex.downloader.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device's MediaStore (authority "media"), registered by Device before the app
 * runs: Robolectric's own refuses a video into Download/, Android does not. Each insert becomes a
 * file under target/media/RELATIVE_PATH, written through openFile; update sets IS_PENDING.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final File ROOT = new File("target/media");

    public static final class Entry {
        public final Uri uri;
        public final File file;
        public final String mime;
        public volatile boolean pending;

        Entry(Uri uri, File file, String mime, boolean pending) {
            this.uri = uri; this.file = file; this.mime = mime; this.pending = pending;
        }
    }

    public static final List<Entry> ENTRIES = Collections.synchronizedList(new ArrayList<>());

    public static Entry entry(Uri uri) {
        synchronized (ENTRIES) {
            for (Entry e : ENTRIES) if (e.uri.equals(uri)) return e;
        }
        return null;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        File dir = new File(ROOT, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File f = new File(dir, name);
        // Wie MediaStore: ein vorhandener Name bekommt " (1)", " (2)", …
        for (int i = 1; f.exists(); i++) f = new File(dir, name.replaceFirst("(\\.[^.]+)?$", " (" + i + ")$1"));
        try {
            dir.mkdirs();
            if (!f.createNewFile()) return null;
        } catch (IOException e) { return null; }
        Integer pending = v.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        synchronized (ENTRIES) {
            Entry e = new Entry(ContentUris.withAppendedId(uri, ENTRIES.size() + 1), f,
                    v.getAsString(MediaStore.MediaColumns.MIME_TYPE), pending != null && pending == 1);
            ENTRIES.add(e);
            return e.uri;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Entry e = entry(uri);
        if (e == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Only IS_PENDING is applied here and other columns are ignored, whereas Android's MediaStore
     * also applies columns such as DISPLAY_NAME.
     */
    @Override
    public int update(Uri uri, ContentValues v, String where, String[] args) {
        Entry e = entry(uri);
        if (e == null) return 0;
        Integer pending = v.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (pending != null) e.pending = pending == 1;
        return 1;
    }

    @Override public String getType(Uri uri) { Entry e = entry(uri); return e == null ? null : e.mime; }
    /**
     * Always gives null here, whereas Android's MediaStore answers a query with a cursor.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    /**
     * Removes nothing and reports 0 rows here, whereas Android's MediaStore deletes the item.
     */
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
}
