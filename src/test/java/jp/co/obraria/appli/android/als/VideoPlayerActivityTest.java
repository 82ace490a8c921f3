/*
 * Checks the movie player activity that the game starts through AppActivity.playVideo. One test
 * follows the opening movie through its letterboxed layout, wake lock, media preparation, blocked
 * back key and skip dialog. The other follows an empty path and a file that cannot be opened into
 * error statuses. Each test builds the real AppActivity and then builds the player from the intent
 * AppActivity started. Results go back by hand through receiveResult, so the statuses AppActivity
 * keeps can be checked.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class VideoPlayerActivityTest {
    /**
     * The game activity that starts the player and receives its result.
     */
    private AppActivity app;
    /**
     * The intent from the latest play() call, which handBack uses again to tell AppActivity which
     * request is answered.
     */
    private Intent started;

    @Before
    public void setUp() {
        // Both statuses are static and outlive a test, so they are reset before AppActivity is
        // built.
        VideoPlayerActivity.PLAYER_STATUS = "";
        AppActivity.IS_PLAYING_VIDEO = false;
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * playVideo posts its start to the main thread, so the looper is idled before the started
     * intent is read. The player is then built from that same intent.
     */
    private ActivityController<VideoPlayerActivity> play(String path) {
        AppActivity.playVideo(path);
        ShadowLooper.idleMainLooper();
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
    }

    /**
     * Sends the player's result code and intent back to AppActivity as its activity result, which
     * is where PLAYER_STATUS and IS_PLAYING_VIDEO are set.
     */
    private void handBack(Activity video) {
        shadowOf(app).receiveResult(started, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
    }

    @Test
    public void openingMovieIsLetterboxedAndSkippedThroughTheDialog() {
        ActivityController<VideoPlayerActivity> controller = play("movie/opening.mp4");
        VideoPlayerActivity video = controller.get();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("movie/opening.mp4", started.getStringExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The GL view's 1080x1917 turned to landscape on a 2400x1080 screen: (2400 - 1917) / 2 = 241 at the left.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) VideoPlayerActivity.mSurfaceView.getLayoutParams();
        assertEquals(Arrays.asList(1917, 1080, 241, 0), Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin));
        View background = ((ViewGroup) VideoPlayerActivity.mSurfaceView.getParent()).getChildAt(0);
        // The area around the movie is filled by a bitmap that tiles horizontally.
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) background.getBackground()).getTileModeX());

        // The skip button is the first child of the second view under the content root.
        View skip = ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, skip.getVisibility());

        // The shipped movie is prepared once its surface exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric never creates a surface, so the callback is invoked directly with the
        // activity's own holder.
        video.surfaceCreated(VideoPlayerActivity.mHolder);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(VideoPlayerActivity.mMediaPlayer).getState());
        assertFalse(video.isFinishing());

        // The back key is consumed and does not close the player.
        assertTrue(video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(video.isFinishing());

        // Marked as playing so that the result handed back later can be seen to clear it.
        AppActivity.IS_PLAYING_VIDEO = true;
        skip.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("success", VideoPlayerActivity.PLAYER_STATUS);
        assertTrue(video.isFinishing());

        handBack(video);
        assertFalse(AppActivity.IS_PLAYING_VIDEO);
        assertEquals("success", VideoPlayerActivity.PLAYER_STATUS);
        // Tearing the activity down releases the wake lock that was taken while the movie played.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void emptyPathIsCancelledAndReportedAsAnError() {
        // Set beforehand so the check after handBack shows that an error result also clears it.
        AppActivity.IS_PLAYING_VIDEO = true;
        VideoPlayerActivity video = play("").get();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
        // An empty path is refused when the player is created. It finishes as cancelled, and the
        // reason is carried in KEY_RESULT.
        assertEquals("path is null", shadowOf(video).getResultIntent().getStringExtra(VideoPlayerActivity.KEY_RESULT));

        handBack(video);
        // AppActivity stores the reason with an "error:" prefix.
        assertEquals("error:path is null", VideoPlayerActivity.PLAYER_STATUS);
        assertFalse(AppActivity.IS_PLAYING_VIDEO);

        // A movie that can't be opened ends the activity once its surface exists.
        VideoPlayerActivity missing = play("movie/missing.mp4").get();
        missing.surfaceCreated(VideoPlayerActivity.mHolder);
        assertTrue(missing.isFinishing());
        handBack(missing);
        // The exact reason is left open, and the status is used as the failure message.
        assertTrue(VideoPlayerActivity.PLAYER_STATUS, VideoPlayerActivity.PLAYER_STATUS.startsWith("error:"));
    }
}
