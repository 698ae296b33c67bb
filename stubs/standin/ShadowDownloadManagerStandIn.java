/*
 * Downloads run in this process on one daemon thread each, with no retry, pause, network rules or
 * persistence, unlike the system service. Status only goes pending, running, then successful or
 * failed. A request with no destination is written to the app's cache directory. query() applies
 * the id and status filters but ignores the requested sort order, and it reports only the columns
 * listed here.
 */
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device stand-in for android.app.DownloadManager (a Robolectric shadow; register it with
 * {@code @Config(shadows = ShadowDownloadManagerStandIn.class)}): each enqueued request is fetched
 * by HTTP GET to its destination file on a background thread, in steps of {@link #chunkBytes} with
 * {@link #stepDelayMs} between them so that a running download can be seen and removed; query()
 * reports status, reason, sizes and the local URI; the end (success or failure, not removal) is
 * broadcast as ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID on the main looper. When the app
 * creates its DownloadManager, external storage reports 4 GiB with 1 GiB free (StatFs), unless a
 * test registered its own figures before.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManagerStandIn {
    public static volatile long stepDelayMs = 250;
    public static volatile int chunkBytes = 1024;
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP};
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();
    private static long nextId = 1;

    /** One enqueued request and its progress. */
    public static final class Download implements Runnable {
        public final long id;
        public final Uri uri;
        public final File file;
        final String title, description;
        volatile String mime;
        public volatile int status = DownloadManager.STATUS_PENDING, reason;
        public volatile long total = -1, soFar, modified = System.currentTimeMillis();
        volatile boolean removed;

        Download(long id, DownloadManager.Request r) {
            this.id = id;
            uri = ReflectionHelpers.getField(r, "mUri");
            Uri dest = ReflectionHelpers.getField(r, "mDestinationUri");
            String name = uri.getLastPathSegment() == null ? "download-" + id : uri.getLastPathSegment();
            file = dest != null && dest.getPath() != null ? new File(dest.getPath())
                    : new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            CharSequence t = ReflectionHelpers.getField(r, "mTitle"), d = ReflectionHelpers.getField(r, "mDescription");
            title = t == null ? name : t.toString();
            description = d == null ? "" : d.toString();
            mime = ReflectionHelpers.getField(r, "mMimeType");
        }

        @Override
        public void run() {
            try {
                Thread.sleep(stepDelayMs);
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                int code = c.getResponseCode();
                if (code >= 400) { end(DownloadManager.STATUS_FAILED, code); return; }
                total = c.getContentLengthLong();
                if (mime == null) mime = c.getContentType();
                status = DownloadManager.STATUS_RUNNING;
                file.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[Math.max(1, chunkBytes)];
                    for (int n; !removed && (n = in.readNBytes(buf, 0, buf.length)) > 0; ) {
                        out.write(buf, 0, n);
                        soFar += n;
                        modified = System.currentTimeMillis();
                        if (soFar < total) Thread.sleep(stepDelayMs);
                    }
                }
                if (removed) file.delete();
                else end(total < 0 || soFar == total ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED,
                        total < 0 || soFar == total ? 0 : DownloadManager.ERROR_HTTP_DATA_ERROR);
            } catch (IOException e) {
                end(DownloadManager.STATUS_FAILED, file.getParentFile().canWrite() ? DownloadManager.ERROR_HTTP_DATA_ERROR : DownloadManager.ERROR_FILE_ERROR);
            } catch (InterruptedException e) {
                file.delete();
            }
        }

        private void end(int s, int r) {
            if (removed) return;
            if (total < 0 && s == DownloadManager.STATUS_SUCCESSFUL) total = soFar;
            reason = r;
            status = s;
            modified = System.currentTimeMillis();
            Context app = RuntimeEnvironment.getApplication();
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
        }
    }

    @RealObject
    private DownloadManager realManager;

    @Implementation
    protected void __constructor__(Context context) {
        File storage = Environment.getExternalStorageDirectory();
        if (new StatFs(storage.getPath()).getBlockCountLong() == 0) {
            ShadowStatFs.registerStats(storage, 1 << 20, 1 << 18, 1 << 18);
        }
        Shadow.invokeConstructor(DownloadManager.class, realManager, ReflectionHelpers.ClassParameter.from(Context.class, context));
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Download d;
        synchronized (downloads) {
            d = new Download(nextId++, request);
            downloads.put(d.id, d);
        }
        Thread t = new Thread(d, "download-" + d.id);
        t.setDaemon(true);
        t.start();
        return d.id;
    }

    @Implementation
    protected int remove(long... ids) {
        int n = 0;
        synchronized (downloads) {
            for (long id : ids) {
                Download d = downloads.remove(id);
                if (d == null) continue;
                d.removed = true;
                d.file.delete();
                n++;
            }
        }
        return n;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer flags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor c = new MatrixCursor(COLUMNS);
        for (Download d : getDownloads()) {
            if (flags != null && (flags & d.status) == 0) continue;
            if (ids != null) {
                boolean hit = false;
                for (long id : ids) hit |= id == d.id;
                if (!hit) continue;
            }
            c.addRow(new Object[]{d.id, d.title, d.description, d.uri.toString(), d.mime, d.total,
                    Uri.fromFile(d.file).toString(), d.file.getPath(), d.status, d.reason, d.soFar, d.modified});
        }
        return c;
    }

    /** The downloads not removed, in enqueue order. */
    public static List<Download> getDownloads() {
        synchronized (downloads) {
            return new ArrayList<>(downloads.values());
        }
    }

    /** Forgets every download and puts the pace back; tests call it, since Robolectric resets its own shadows only. */
    @Resetter
    public static void reset() {
        stepDelayMs = 250;
        chunkBytes = 1024;
        synchronized (downloads) {
            for (Download d : downloads.values()) d.removed = true;
            downloads.clear();
            nextId = 1;
        }
    }
}
