/*
 * Tests linking and unlinking Facebook and Google accounts, started either from the page's
 * JSBridge or directly on AppActivity. A LoopbackServer records each HTTP request, sign-in
 * activities are answered through Robolectric's result routing, and the JSON sent to /api is
 * compared as a compact string. Static login state, GoogleToken and the current AccessToken, is
 * cleared before each test so one test's login can't leak into the next.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.concurrent.Callable;

import jp.co.obraria.appli.android.als.standin.LoopbackServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SnsLinkTest {
    private LoopbackServer server;
    private AppActivity app;
    private final WebViewController.JSBridge page = new WebViewController.JSBridge();

    @Before
    public void setUp() throws Exception {
        AppActivity.GoogleToken = null;
        AccessToken.setCurrentAccessToken(null);
        server = new LoopbackServer(18080);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the HTTP answer comes back on it). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 5 s and drains the looper each round; the last check fails
        // the test on a timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** The n-th body the API server received, as "action data header-uuid", this install's uuid shown as UUID. */
    private String posted(final int n) throws Exception {
        await(() -> server.received.size() > n);
        assertEquals("/api", server.received.get(n)[0]);
        JSONObject body = new JSONObject(server.received.get(n)[1]);
        JSONObject request = body.getJSONArray("requests").getJSONObject(0);
        // The header uuid is kept as sent: login posts carry the fixed string, while unlink posts
        // carry the install's uuid.
        return (request.getString("action") + " " + request.getJSONObject("data") + " "
                + body.getJSONObject("header").getString("uuid")).replace(UtilityAndroid.getUUID(), "UUID");
    }

    /**
     * Takes the next activity started for a result and checks its action, so the matching result
     * can be sent back to it.
     */
    private Intent signInStarted(String action) {
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        return started;
    }

    @Test
    public void facebookLinkAndUnlinkFromThePage() throws Exception {
        page.facebookLogin();
        Intent started = signInStarted("com.facebook.LOGIN");
        shadowOf(app).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("token", "fb-token").putExtra("user_id", "fb-1"));
        assertEquals("isweetyFBLogin {\"fbid\":\"fb-1\",\"uuid\":\"UUID\",\"email\":\"\",\"idToken\":\"fb-token\"} xxxxxxxxxxx",
                posted(0));
        assertEquals("fb-1", AccessToken.getCurrentAccessToken().getUserId());

        page.facebookLogout();
        // A Facebook unlink posts sns_type 1; the token is cleared later, so the test waits for
        // it.
        assertEquals("isweetySnsUnlink {\"sns_type\":\"1\"} UUID", posted(1));
        await(() -> AccessToken.getCurrentAccessToken() == null);
    }

    @Test
    public void googleLinkReplacesFacebookAndUnlinkSignsOut() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1"));
        page.googleLogin();
        // Starting Google sign-in clears the Facebook token at once, before any result arrives.
        assertNull(AccessToken.getCurrentAccessToken());
        Intent started = signInStarted("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("id", "g-1").putExtra("email", "a@example.com").putExtra("id_token", "g-token"));
        assertEquals("g-token", AppActivity.GoogleToken);
        assertEquals("isweetyGoogleLogin {\"googleid\":\"g-1\",\"uuid\":\"UUID\",\"email\":\"a@example.com\","
                + "\"idToken\":\"g-token\"} xxxxxxxxxxx", posted(0));

        page.googleLogout();
        // A Google unlink posts sns_type 2, and GoogleToken is cleared afterwards.
        assertEquals("isweetySnsUnlink {\"sns_type\":\"2\"} UUID", posted(1));
        await(() -> AppActivity.GoogleToken == null);
    }

    @Test
    public void cancelledSignInPostsNothingAndAFailedUnlinkKeepsTheLogin() throws Exception {
        app.googleLoginFlow();
        shadowOf(app).receiveResult(signInStarted("com.google.android.gms.auth.GOOGLE_SIGN_IN"),
                Activity.RESULT_CANCELED, null);
        assertNull(AppActivity.GoogleToken);
        // Waits 300 ms and drains the looper so that any stray request has time to arrive before
        // the test checks that none did.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(server.received.isEmpty());

        // With the server stopped the unlink request fails; the failure is logged under the
        // AppActivity tag and GoogleToken is kept.
        server.stop();
        AppActivity.GoogleToken = "g-token";
        app.snsLogoutFlow(0);
        await(() -> ShadowLog.getLogsForTag("AppActivity").stream()
                .anyMatch(log -> log.msg.startsWith("account unlink failed")));
        assertEquals("g-token", AppActivity.GoogleToken);
    }
}
