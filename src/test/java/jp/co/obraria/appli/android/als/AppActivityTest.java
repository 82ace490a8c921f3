/*
 * Checks under Robolectric that the activity fits the GL view to the screen at a 640 by 1136
 * design ratio, and that touches reach the renderer. Screen qualifiers choose the device before
 * the activity is built, and the view's size is compared together with its FrameLayout margins.
 * Touch events with explicit pointer ids are dispatched to the view, the main looper is drained,
 * and the renderer's recorded strings are compared in order.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Arrays;

import jp.co.obraria.appli.android.als.view.AlsGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Qualifiers must be set before the activity is built, because setup() creates it under the
     * configuration in force at that moment.
     */
    private static AppActivity start(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Expects equal margins on opposite sides, so any leftover space is split evenly between them.
     */
    private static void assertLaidOut(AppActivity app, int w, int h, int marginX, int marginY) {
        assertEquals(new Point(w, h), app.getGlViewSize());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) app.getGLSurfaceView().getLayoutParams();
        assertEquals(Arrays.asList(w, h, marginX, marginY, marginX, marginY),
                Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
    }

    @Test
    public void glViewIsLetterboxedAtTheDesignRatioOnTallAndWideScreens() {
        // 1080x2400: full width, 1080 * 1136 / 640 = 1917 tall, (2400 - 1917) / 2 = 241 above and below.
        assertLaidOut(start("w360dp-h800dp-xxhdpi"), 1080, 1917, 0, 241);
        // 768x1024: full height, 1024 * 640 / 1136 = 576 wide, (768 - 576) / 2 = 96 on each side.
        assertLaidOut(start("w768dp-h1024dp-mdpi"), 576, 1024, 96, 0);
    }

    /**
     * Builds a MotionEvent whose pointer i has id ids[i] at (xy[2i], xy[2i+1]), so ids can differ
     * from indices.
     */
    private static MotionEvent event(int action, int[] ids, float[] xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are zero, and both
        // precisions are 1; only the action, pointers and positions matter here.
        return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void touchesReachTheRendererWithTheirIdsAndPositions() {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AlsGLSurfaceView view = (AlsGLSurfaceView) app.getGLSurfaceView();
        // The pointer index sits in the upper bits of the action, so shifting 1 marks index 1, the
        // second finger, for POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The second finger has id 3 at index 1, so an id mixed up with an index shows.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {12, 34}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 3}, new float[] {12, 34, 56, 78}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new int[] {0, 3}, new float[] {1, 2, 3, 4}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, new int[] {0, 3}, new float[] {1, 2, 5, 6}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, new int[] {0}, new float[] {7, 8}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {2}, new float[] {9, 10}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new int[] {2}, new float[] {11, 12}));
        // Draining the main looper lets any posted touch work finish before the list is read.
        ShadowLooper.idleMainLooper();

        // A move lists every pointer with its id, while down, up and cancel name only the acting
        // pointer.
        assertEquals(Arrays.asList("down 0 12.0 34.0", "down 3 56.0 78.0", "move 0 1.0 2.0 3 3.0 4.0",
                "up 3 5.0 6.0", "cancel 0 7.0 8.0", "down 2 9.0 10.0", "up 2 11.0 12.0"),
                view.getCocos2dxRenderer().touches);
    }
}
