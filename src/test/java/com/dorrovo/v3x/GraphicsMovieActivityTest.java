/*
 * Plays a movie through GraphicsMovieActivity under Robolectric's media shadows and checks
 * playback, sizing, controls, error handling and the game's return. The @Before method starts the
 * game and asks playFile for an asset, then takes the activity request that call started. It
 * pauses the game, as a covering screen would, builds the movie activity from that intent and
 * creates its surface by hand. Tests then idle the main looper so the player prepares, and inspect
 * the view's private mediaPlayer and the activity's state.
 */
package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.dorrovo.aft.rlxApplication;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GraphicsMovieActivityTest {
    private ActivityController<AftActivity> game;
    private ActivityController<GraphicsMovieActivity> movie;
    private GraphicsMovieView view;
    private ShadowActivity.IntentForResult started;

    @Before
    public void playAsset() throws Exception {
        // the phone's media framework: an asset's descriptor names a source, every source is a
        // one-second movie, ready at once
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        game = Engine.start();
        GraphicsMovieActivity.playFile(game.get(), "AppFeatures.json"); // a bare name: an asset of the app
        started = shadowOf(game.get()).getNextStartedActivityForResult();
        // The movie is started for a result with REQUEST_CODE, which the last test feeds back to
        // the game.
        assertEquals(GraphicsMovieActivity.REQUEST_CODE, started.requestCode);
        game.pause();
        movie = Robolectric.buildActivity(GraphicsMovieActivity.class, started.intent).setup();
        view = ReflectionHelpers.getField(movie.get(), "movieView");
        view.surfaceCreated(view.getHolder()); // the phone creates the surface
    }

    private static void idle() {
        // Runs the posted main-looper work, including the player's preparation, which playback and
        // touch handling wait for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void flushGlThread() throws Exception {
        // Once the latch queued on GLESSurfaceView.instance counts down, all GL work queued before
        // it has run.
        CountDownLatch done = new CountDownLatch(1);
        GLESSurfaceView.instance.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(view, "mediaPlayer");
    }

    @Test
    public void assetPlaysFittedToTheScreenUntilItEnds() {
        idle();
        assertTrue(view.isPlaying());
        // The media controller must drive this view; this is read from the controller's private
        // mPlayer field.
        assertEquals(view, ReflectionHelpers.getField(ReflectionHelpers.getField(movie.get(), "mediaController"), "mPlayer"));

        view.videoSizeListener.onVideoSizeChanged(player(), 1920, 1080);
        int width = movie.get().getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width, view.getLayoutParams().width);
        // A 1920 by 1080 video fills the display width and keeps its ratio; on a 480 px wide
        // display the height is 480 * 1080 / 1920 = 270, using integer division.
        assertEquals(width * 1080 / 1920, view.getLayoutParams().height);

        // Two seconds outlast the one-second movie, so its completion finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(movie.get().isFinishing());
        MediaPlayer player = player();
        view.surfaceDestroyed(view.getHolder()); // the finished screen's surface goes
        // Destroying the surface releases the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void controlsPauseResumeAndLeave() {
        idle();
        // HEADSETHOOK toggles playback: the first press pauses and the second plays again.
        view.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertFalse(view.isPlaying());
        view.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(view.isPlaying());

        // The activity's pause and resume pause and restart playback.
        movie.pause();
        assertFalse(view.isPlaying());
        movie.resume();
        assertTrue(view.isPlaying());

        // A volume key leaves the movie running; another key, such as A, finishes it.
        movie.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(movie.get().isFinishing());
        movie.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(movie.get().isFinishing());
    }

    @Test
    public void touchFinishesOnlyOncePrepared() {
        // Before the looper idles the player is still unprepared, so a touch is ignored.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(movie.get().isFinishing());
        idle();
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(movie.get().isFinishing());
    }

    @Test
    public void errorShowsTheDialog() {
        idle();
        // An unknown error shows an alert with this message and leaves the activity open.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This track could not be played", shadowOf(dialog).getMessage().toString());
        assertFalse(movie.get().isFinishing());
    }

    @Test
    public void theGameAndItsEngineResumeAfterTheMovie() throws Exception {
        // Flushing first lets the GL work queued by the setup's pause land before the reset, so
        // the log holds only what the return produces.
        flushGlThread();
        Engine.reset();
        rlxApplication.setValid(); // the game surface exists
        idle();
        shadowOf(player()).invokeCompletionListener();
        assertTrue(movie.get().isFinishing());

        // The movie's result comes back cancelled with no data; resuming the game then queues
        // native_onResume on the GL thread, which is awaited before the log is read.
        shadowOf(game.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        game.resume();
        flushGlThread();
        assertTrue(Engine.calls().contains("native_onResume()"));
    }
}
