/*
 * Drives the age-check activity that AppActivity starts for a result, and checks both the result
 * code it returns and the birth data it posts. Each test resets NativeSide's call record and
 * starts a LoopbackServer before building AppActivity, and the server is stopped afterwards.
 * start() asks AppActivity to launch the gate, builds the gate from the intent that was fired and
 * drains the looper so the first dialog shows. The results seen here are 0 for a minor who
 * dismisses, 1 for cancel, 2 for acceptance and 3 for a minor who declines.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;

import java.util.Calendar;

import jp.co.obraria.appli.android.als.standin.LoopbackServer;
import jp.co.obraria.appli.android.als.standin.NativeSide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ComplianceActivityTest {
    /**
     * Birth years are relative to the current year, so the ages stay 30, 10 and 17 whenever the
     * tests run.
     */
    private static final int THIS_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private LoopbackServer server;
    private AppActivity app;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        NativeSide.reset();
        server = new LoopbackServer(18080);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<ComplianceActivity> start() {
        AppActivity.startComplianceActivity();
        // The intent is kept so that a result can later be routed back to AppActivity for this
        // same request.
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        ActivityController<ComplianceActivity> c = Robolectric.buildActivity(ComplianceActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The year and month pickers are found by view tag inside the latest dialog, and the positive
     * button submits them.
     */
    private static void enterBirth(int year, int month) {
        ((NumberPicker) dialog().getWindow().getDecorView().findViewWithTag("year")).setValue(year);
        ((NumberPicker) dialog().getWindow().getDecorView().findViewWithTag("month")).setValue(month);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * A finished gate must have set RESULT_OK; the code itself is in the int extra, read as -1
     * when absent.
     */
    private static int result(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getIntExtra("key.intData", -1);
    }

    /**
     * Polls for up to 5 s for the server's first request, then drains the looper and returns that
     * request's JSON body after checking its path.
     */
    private JSONObject awaitAgeData() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (server.received.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("/minors", server.received.get(0)[0]);
        return new JSONObject(server.received.get(0)[1]);
    }

    @Test
    public void adultRegistersOnceAndTheGameGetsTheResult() throws Exception {
        ComplianceActivity c = start().get();
        enterBirth(THIS_YEAR - 30, 4);
        assertEquals(2, result(c));
        JSONObject data = awaitAgeData();
        assertEquals(UtilityAndroid.getUUID(), data.getString("uuid"));
        assertEquals(THIS_YEAR - 30, data.getInt("birthYear"));
        assertEquals(4, data.getInt("birthMonth"));
        assertEquals(false, data.getBoolean("minor"));

        shadowOf(app).receiveResult(started, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertTrue(NativeSide.calls.contains("onComplianceResult(2)"));

        // A second gate after registration must finish at once with 2 and show no new dialog, so
        // the latest dialog stays the same object.
        Dialog shown = ShadowDialog.getLatestDialog();
        ComplianceActivity again = start().get();
        assertEquals(2, result(again));
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void minorAgreesThenDeclinesAfterReset() throws Exception {
        ActivityController<ComplianceActivity> c = start();
        enterBirth(THIS_YEAR - 10, 1);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, result(c.get()));
        assertEquals(true, awaitAgeData().getBoolean("minor"));

        // After reset, a pause and resume shows the prompt again, and declining it gives 3.
        c.get().reset();
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, result(c.get()));

        // A new gate starts at the stored version, so the minor is asked again.
        ComplianceActivity next = start().get();
        assertFalse(next.isFinishing());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, result(next));
    }

    @Test
    public void cancelGivesOneAndMinorWhoDismissesGivesZero() {
        ComplianceActivity cancelled = start().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, result(cancelled));

        ComplianceActivity dismissed = start().get();
        enterBirth(THIS_YEAR - 17, 12);
        dialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(0, result(dismissed));
    }
}
