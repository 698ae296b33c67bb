package standin;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Device stand-in for the media work Robolectric's ShadowMediaPlayer leaves out: a MediaPlayer learns
 * a source's real duration and video size from the media itself (through {@link MediaProbe}), reports
 * the size to its OnVideoSizeChangedListener when prepared, and completes at the real duration. A
 * source that cannot be read fails at prepare with MEDIA_ERROR_UNKNOWN / MEDIA_ERROR_IO, as on a device.
 * Sources: http(s) and file URIs and paths; AssetFileDescriptors of the app's assets (found by the
 * key Robolectric gives them, "AssetFileDescriptor" + start offset + length); FileDescriptors (read in
 * place). Also, as a device's HTTP stack does, lets HttpURLConnection send PATCH (the profile update).
 * Call {@link #install()} once per Robolectric environment (e.g. in @Before: Robolectric resets
 * ShadowMediaPlayer's static state after each test), before the app creates its players.
 */
public final class Device {
    /** How long prepareAsync takes, in ms. */
    public static volatile int prepareDelayMs = 50;
    private static final MediaProbe.Info FAILED = new MediaProbe.Info(0, 0, 0);
    private static final Map<ShadowMediaPlayer.MediaInfo, MediaProbe.Info> probed = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<MediaPlayer> players = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private Device() {}

    public static void install() {
        allowPatch();
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
        // the battery state that a device always holds as a sticky broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
        ((org.robolectric.shadows.ShadowBatteryManager) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.os.BatteryManager.class))).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        // a FileDescriptor source is probed while it is still open, and its key carries the result
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileInputStream in = new FileInputStream(fd); // not closed: the descriptor is the app's
                in.getChannel().position(offset);
                MediaProbe.Info i = MediaProbe.probe(in);
                return "probed:" + i.durationMs + ":" + i.width + ":" + i.height;
            } catch (IOException | RuntimeException e) {
                return "unreadable:" + fd + offset;
            }
        });
    }

    /** Adds PATCH to the methods java.net.HttpURLConnection accepts (a static final array, hence Unsafe). */
    private static void allowPatch() {
        try {
            Field f = Class.forName("java.net.HttpURLConnection", true, null).getDeclaredField("methods");
            Class<?> uc = Class.forName("sun.misc.Unsafe");
            Field tf = uc.getDeclaredField("theUnsafe");
            tf.setAccessible(true);
            Object u = tf.get(null), base = uc.getMethod("staticFieldBase", Field.class).invoke(u, f);
            long off = (Long) uc.getMethod("staticFieldOffset", Field.class).invoke(u, f);
            String[] m = (String[]) uc.getMethod("getObject", Object.class, long.class).invoke(u, base, off);
            if (m != null && !Arrays.asList(m).contains("PATCH")) {
                String[] n = Arrays.copyOf(m, m.length + 1);
                n[m.length] = "PATCH";
                uc.getMethod("putObject", Object.class, long.class, Object.class).invoke(u, base, off, n);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the JVM's stack stays as it is: a PATCH request then fails with a ProtocolException
        }
    }

    /** The probed duration (ms) and size of a source, or null if it cannot be read. */
    public static MediaProbe.Info probe(String source) {
        try {
            if (source.startsWith("probed:")) {
                String[] p = source.split(":");
                return new MediaProbe.Info(Long.parseLong(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            }
            if (source.startsWith("AssetFileDescriptor")) return asset(source);
            return MediaProbe.probe(source);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource ds) {
        hookPrepared();
        MediaProbe.Info i = probe(ReflectionHelpers.<String>getField(ds, "dataSource"));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(i == null ? 0 : (int) i.durationMs, prepareDelayMs);
        probed.put(info, i == null ? FAILED : i);
        return info;
    }

    /** Puts {@link Prepared} in front of each live player's prepared listener. */
    private static void hookPrepared() {
        synchronized (players) {
            for (MediaPlayer p : players) {
                ShadowMediaPlayer s = Shadow.extract(p);
                MediaPlayer.OnPreparedListener l = s.getOnPreparedListener();
                if (l != null && !(l instanceof Prepared)) ReflectionHelpers.setField(s, "preparedListener", new Prepared(l));
            }
        }
    }

    /** On prepare: the probed video size first (or the error), then the app's listener. */
    private static final class Prepared implements MediaPlayer.OnPreparedListener {
        private final MediaPlayer.OnPreparedListener app;

        Prepared(MediaPlayer.OnPreparedListener app) { this.app = app; }

        @Override
        public void onPrepared(MediaPlayer mp) {
            ShadowMediaPlayer s = Shadow.extract(mp);
            MediaProbe.Info i = probed.get(s.getMediaInfo());
            if (i == FAILED) {
                s.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return;
            }
            if (i != null && i.width > 0 && i.height > 0) {
                ReflectionHelpers.setField(s, "videoWidth", i.width);
                ReflectionHelpers.setField(s, "videoHeight", i.height);
                MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
                if (l != null) l.onVideoSizeChanged(mp, i.width, i.height);
            }
            app.onPrepared(mp);
        }
    }

    /** Finds the app asset whose descriptor gives this key, and probes it. */
    private static MediaProbe.Info asset(String key) throws IOException {
        AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        Deque<String> dirs = new ArrayDeque<>();
        dirs.push("");
        while (!dirs.isEmpty()) {
            String dir = dirs.pop();
            String[] names = am.list(dir);
            if (names == null) continue;
            for (String n : names) {
                String path = dir.isEmpty() ? n : dir + "/" + n;
                if (!n.matches("(?i).*\\.(mp4|m4v|mov|3gp)")) {
                    if (!n.contains(".")) dirs.push(path);
                    continue;
                }
                try (AssetFileDescriptor afd = am.openFd(path)) {
                    if (key.equals(ReflectionHelpers.<String>getField(DataSource.toDataSource(afd), "dataSource"))) {
                        try (InputStream in = afd.createInputStream()) {
                            return MediaProbe.probe(in);
                        }
                    }
                } catch (IOException ignored) {
                    // compressed in the package: not playable through a descriptor either
                }
            }
        }
        throw new FileNotFoundException(key);
    }
}
