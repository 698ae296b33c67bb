/*
 * Plays a clip through MediaPlayerService and checks it against MediaProbe's reading of the same
 * file; the player works through the bound MediaPlayerSelreRelService. The test builds that
 * service with Robolectric and registers its binder with the shadow application, so a bindService
 * for that component yields it. Time advances only when play() idles the main looper. Each
 * listener call and position read therefore reflects the virtual milliseconds passed so far.
 */
package com.selrerel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.selrerel.mediaplayer.IMediaPlayerSelreRelService;
import com.selrerel.mediaplayer.MediaPlayerSelreRelService;
import com.selrerel.mediaplayer.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.Device;
import standin.MediaProbe;

/** Job 29: a caller plays a file with MediaPlayerService, the player over the bound MediaPlayerSelreRelService. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * Runs the main looper's tasks that fall due within the given virtual milliseconds, advancing
     * its clock that far.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void callerBindsPreparesPlaysSeeksAndHearsTheEnd() throws Exception {
        Device.install();
        Application app = RuntimeEnvironment.getApplication();
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // Copies the stub server's clip into the app's cache; Files.copy throws if clip.mp4 is
        // already there.
        Files.copy(new File("stubs/server/media/clip_blue.mp4").toPath(), clip.toPath());
        // Expected size and duration come from probing the file rather than from fixed numbers.
        MediaProbe.Info media = MediaProbe.probe(clip.getPath());
        // Android binds the caller to the service that the manifest declares
        Intent bind = new Intent(app, MediaPlayerSelreRelService.class);
        IBinder binder = Robolectric.buildService(MediaPlayerSelreRelService.class, bind).create().get().onBind(bind);
        // From here a bindService for this component receives the binder built above.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        // The same binder seen through the AIDL interface, used to read duration and position
        // directly.
        IMediaPlayerSelreRelService service = IMediaPlayerSelreRelService.Stub.asInterface(binder);

        MediaPlayerService player = new MediaPlayerService(app);
        // Arrays stand in for variables the listener lambdas can write to.
        int[] size = new int[2];
        boolean[] ended = {false};
        player.addOnVideoSizeChangedListener((w, h) -> { size[0] = w; size[1] = h; });
        player.addOnPlayCompletedListened(() -> ended[0] = true);
        player.setSurface(null); // before the binding is made
        play(10); // bound, with no file yet
        player.setMovieUri(Uri.fromFile(clip));
        assertTrue(player.prepare());
        player.setPlayWhenReady(true);
        // 200 virtual ms for preparing and the first size callback.
        play(200);
        assertTrue(player.isPrepared());
        assertEquals(media.width, size[0]);
        assertEquals(media.height, size[1]);
        assertEquals(media.width, player.getVideoWidth());
        // Both durations are in milliseconds.
        assertEquals(media.durationMs, service.getDuration());
        play(300);
        assertTrue(service.getPosition() > 0);

        // For a 3000 ms clip this seeks to 2600, so 50 ms later the position is past 2600 but
        // short of the end.
        player.seekTo((int) media.durationMs - 400);
        play(50);
        assertTrue(service.getPosition() >= media.durationMs - 400);
        assertFalse(ended[0]);
        // 500 more ms covers the remaining 400 ms, so the completion listener must have fired.
        play(500);
        assertTrue(ended[0]);
    }
}
