/*
 * Drives the video player plugin: play starts VideoPlayerActivity for a result, and the test
 * brings its surface up and feeds it a ShadowMediaPlayer. It then checks that only a full
 * playthrough sends complete back, that a new surface resumes a fresh player, and that a stream
 * error is shown without closing the activity.
 */
package com.neusoft.plugins.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.valnono.pregnant.AppHarness;
import com.valnono.pregnant.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
    private static final String VIDEO = "http://127.0.0.1/lesson.mp4";
    private final AppHarness app = new AppHarness();
    /**
     * A one-element array lets the create listener's lambda store each newly made player; a later
     * player replaces the earlier one.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];
    private AppHarness.Results results;
    private ShadowActivity.IntentForResult started;
    private ActivityController<VideoPlayerActivity> controller;

    /** The page starts the player, then the surface comes up. */
    private VideoPlayerActivity play() throws Exception {
        // The media is 10000 ms long with a 100 ms prepare delay, which is why showOn idles 100 ms
        // and the progress text reads /00:10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        results = app.exec("VideoPlayerPlugin", "play", VIDEO);
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, started.intent).setup();
        return showOn(controller.get());
    }

    /** The surface comes up, the media is prepared, then its size is known. */
    private VideoPlayerActivity showOn(VideoPlayerActivity video) {
        SurfaceView surface = video.findViewById(R.id.surfaceView1);
        // The fake holder never brings a surface up by itself, so each registered callback is told
        // that the surface was created.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the prepare delay the player is still idle. It starts only once the video size is
        // known, and that also shows the pause button.
        assertFalse(player[0].isPlaying());
        video.onVideoSizeChanged(player[0], 640, 360);
        assertTrue(player[0].isPlaying());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btnPause).getVisibility());
        return video;
    }

    @Test
    public void playedToTheEndThePageHearsComplete() throws Exception {
        VideoPlayerActivity video = play();
        TextView text = video.findViewById(R.id.textView1);
        // await sleeps and idles the main looper in turn, so progress updates posted from another
        // thread get run.
        AppHarness.await(() -> text.getText().toString().matches("00:0\\d/00:10"));
        video.findViewById(R.id.btnPause).performClick();
        assertFalse(player[0].isPlaying());
        video.findViewById(R.id.btnPause).performClick();
        assertTrue(player[0].isPlaying());

        // 11 s of looper time passes the 10 s duration, so the player completes and the activity
        // finishes with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        // Robolectric does not hand the result back by itself; receiveResult gives it to the host,
        // which relays complete to the page.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(video).getResultIntent());
        assertEquals("complete", results.next().getStrMessage());
    }

    @Test
    public void leavingBeforeTheEndSendsNothing() throws Exception {
        VideoPlayerActivity video = play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A completion reported at about 5 s of 10 leaves the activity open; back then closes it
        // with RESULT_CANCELED, which sends the page nothing.
        video.onCompletion(player[0]);
        assertFalse(video.isFinishing());
        video.onBackPressed();
        assertTrue(video.isFinishing());
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(video).getResultIntent());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aNewSurfaceGetsANewPlayerAtTheSavedPlaceAndDestroyStopsTheTimer() throws Exception {
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        VideoPlayerActivity video = play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaPlayer first = player[0];
        // Pausing and then bringing the surface up again makes a new player. The old player must
        // be released, and the new one must start at or after the 3 s already reached.
        controller.pause();
        showOn(video);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("at " + player[0].getCurrentPosition(), player[0].getCurrentPosition() >= 3000);

        // Java Timer threads are named Timer-N by default; each one born during this test must end
        // within 2 s after destroy.
        controller.resume().pause().destroy();
        for (Thread timer : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(timer) && timer.getName().startsWith("Timer-")) {
                timer.join(2000);
                assertFalse(timer.isAlive());
            }
        }
    }

    @Test
    public void aStreamErrorIsShownAndTheReleasedPlayerIsLeftAlone() throws Exception {
        VideoPlayerActivity video = play();
        shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        video.findViewById(R.id.btnPause).performClick();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("播放发生异常!", ((TextView) video.findViewById(R.id.textView1)).getText().toString());
        assertFalse(video.isFinishing());
    }
}
