/*
 * Tests the static menu bar that GlobalMenuController adds over AppActivity: scene buttons tagged
 * 1001 to 1005, a reload button and an event flag. Each test clears NativeSide's call record and
 * the static currentController before building the activity, because the bar's controller is held
 * statically and would otherwise carry over between tests. Native calls are checked as strings in
 * NativeSide.calls.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;

import jp.co.obraria.appli.android.als.standin.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GlobalMenuControllerTest {
    private AppActivity app;

    @Before
    public void setUp() {
        NativeSide.reset();
        GlobalMenuController.currentController = null;
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Buttons are found by their integer tag anywhere in the window's views.
     */
    private ImageView button(int tag) {
        return (ImageView) app.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The bar: background, buttons, frame, reload button, event flag. */
    private ViewGroup bar() {
        // The button's parent is its row, and that row's parent is the bar, whose children follow
        // the javadoc's order: 3 is reload and 4 is the event flag.
        return (ViewGroup) button(1001).getParent().getParent();
    }

    private static void touch(View v, int action) {
        // Dispatches a single-pointer event at (1, 1) with the given action, then drains the
        // looper.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** "x" for an enabled button at full alpha, "-" for a disabled one at half alpha. */
    private String enabled() {
        // Builds a five-part string in tag order; for example, a bar with only button 1003 enabled
        // reads "-/2-/2x-/2-/2".
        StringBuilder states = new StringBuilder();
        for (int tag = 1001; tag <= 1005; tag++) {
            states.append(button(tag).isEnabled() ? "x" : "-").append(button(tag).getAlpha() == 1 ? "" : "/2");
        }
        return states.toString();
    }

    // The entries post to the UI thread; called on it (as here) they run at once.
    @Test
    public void tapsLeadToTheirScenesAndAPressDarkensTheButton() {
        GlobalMenuController.showGlobalMenu(640, 1136, app);
        for (int tag = 1001; tag <= 1005; tag++) {
            button(tag).performClick();
        }
        assertEquals(Arrays.asList("transitionScene(1001)", "transitionScene(1002)", "transitionScene(1003)",
                "transitionScene(1004)", "transitionScene(1005)"), NativeSide.calls);

        NativeSide.reset();
        touch(button(1003), MotionEvent.ACTION_DOWN);
        assertNotNull(button(1003).getColorFilter());
        touch(button(1003), MotionEvent.ACTION_UP);
        assertNull(button(1003).getColorFilter());
        assertEquals(Arrays.asList("transitionScene(1003)"), NativeSide.calls);
    }

    @Test
    public void buttonsAreEnabledAllOrOneAndTheEventFlagAndBarShowAndHide() {
        // Before the bar exists the entries do nothing.
        GlobalMenuController.hideGlobalMenu(app);
        // These calls must do nothing before showGlobalMenu; the test passes as long as they don't
        // throw.
        GlobalMenuController.changeEnableOfSpecifiedButtons(0);
        GlobalMenuController.showIconOfDurningEvent();

        GlobalMenuController.showGlobalMenu(640, 1136, app);
        GlobalMenuController.changeEnableOfAllButtons(false);
        assertEquals("-/2-/2-/2-/2-/2", enabled());
        GlobalMenuController.changeEnableOfAllButtons(true);
        // Argument 2 leaves only the third button (tag 1003) enabled, so the value is a zero-based
        // index; 5 is past the last button and disables all five.
        GlobalMenuController.changeEnableOfSpecifiedButtons(2);
        assertEquals("-/2-/2x-/2-/2", enabled());
        GlobalMenuController.changeEnableOfSpecifiedButtons(5);
        assertEquals("-/2-/2-/2-/2-/2", enabled());

        ViewGroup bar = bar();
        assertEquals(View.GONE, bar.getChildAt(4).getVisibility());
        GlobalMenuController.showIconOfDurningEvent();
        assertEquals(View.VISIBLE, bar.getChildAt(4).getVisibility());
        GlobalMenuController.hideIconOfDurningEvent();
        assertEquals(View.GONE, bar.getChildAt(4).getVisibility());

        GlobalMenuController.hideGlobalMenu(app);
        assertEquals(View.GONE, bar.getVisibility());
        // A second show, even with a 1 by 1 size, makes the same bar visible again.
        GlobalMenuController.showGlobalMenu(1, 1, app);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void reloadButtonIsLockedForOneAndAHalfSeconds() {
        GlobalMenuController.showGlobalMenu(640, 1136, app);
        View reload = bar().getChildAt(3);
        reload.performClick();
        reload.performClick();
        assertEquals(Arrays.asList("reloadWebView()"), NativeSide.calls);

        // The lock ends at exactly 1500 ms: a click at 1499 ms is ignored, and a click 1 ms later
        // goes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        reload.performClick();
        assertEquals(1, NativeSide.calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        reload.performClick();
        assertEquals(Arrays.asList("reloadWebView()", "reloadWebView()"), NativeSide.calls);
    }
}
