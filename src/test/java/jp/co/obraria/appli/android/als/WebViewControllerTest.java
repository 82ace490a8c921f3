package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.AccessToken;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.obraria.appli.android.als.standin.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// A 720 x 1440 screen: the game's view is letterboxed with a top and bottom margin.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1440dp-mdpi")
public class WebViewControllerTest {
    /**
     * The web view's key in AppActivity._webViewHashMap and in the tag based calls.
     */
    private static final long TAG = 7;
    private AppActivity app;

    @Before
    public void setUp() throws Exception {
        NativeSide.reset();
        // The current controller is a private static. Without clearing it, a later test would
        // reuse the previous test's web view.
        Field current = WebViewController.class.getDeclaredField("currentController");
        current.setAccessible(true);
        current.set(null, null);
        AppActivity._webViewHashMap.clear();
        AppActivity.GoogleToken = null;
        // Both SNS sign-ins start logged out, so the login test sees only its own tokens.
        AccessToken.setCurrentAccessToken(null);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes width 600, left margin 20 and bottom margin 30 on a 720 x 1440 screen, with no fade.
     * It then idles the looper so posted view work is done before the view is returned.
     */
    private WebView open(String url, int height, boolean closeBar) {
        WebViewController.openWebview(url, 600, height, 20, 30, 720, 1440, false, closeBar, app, true, TAG);
        ShadowLooper.idleMainLooper();
        return WebViewController.getWebView();
    }

    private static ShadowWebView web(WebView v) {
        return shadowOf(v);
    }

    private static LinearLayout linear(WebView v) {
        return (LinearLayout) v.getParent();
    }

    private static FrameLayout webLayout(WebView v) {
        return (FrameLayout) v.getParent().getParent();
    }

    /**
     * The fade view is the FrameLayout's second child.
     */
    private static View fadeView(WebView v) {
        return webLayout(v).getChildAt(1);
    }

    /**
     * The object the controller exposes to the page under the name "android".
     */
    private static WebViewController.JSBridge bridge(WebView v) {
        return (WebViewController.JSBridge) web(v).getJavascriptInterface("android");
    }

    // The page over the GL view, its header and user agent; a second open reuses the view.
    @Test
    public void openPutsThePageOverTheGameAndReusesIt() throws Exception {
        WebView v = open("https://game.test/top", 1000, true);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) webLayout(v).getLayoutParams();
        assertEquals(600, p.width);
        assertEquals(1000, p.height);
        assertEquals(20, p.leftMargin);
        // The top margin centres what is left over. (1440 - 1000 - 30) / 2 = 205.
        assertEquals((1440 - 1000 - 30) / 2, p.topMargin);
        // The right margin likewise. (720 - 20 - 600) / 2 = 50.
        assertEquals((720 - 20 - 600) / 2, p.rightMargin);
        assertEquals(30, p.bottomMargin);
        assertSame(app.findViewById(android.R.id.content), webLayout(v).getParent());
        assertEquals("https://game.test/top", web(v).getLastLoadedUrl());
        assertEquals(UtilityAndroid.getUUID(), web(v).getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(v.getSettings().getUserAgentString().endsWith("-cyapp-" + version));
        assertEquals(View.VISIBLE, linear(v).getVisibility());
        assertTrue(NativeSide.calls.contains("initVoiceDelegate()"));
        assertTrue(AppActivity._webViewHashMap.containsKey(TAG));
        assertEquals(TAG, AppActivity._tagCurrentWebView);

        // A second open does not load again. It navigates the existing page with a script, and the
        // script's callback reports the URL to the native side.
        assertSame(v, open("https://game.test/shop", 400, true));
        assertEquals("location.href = 'https://game.test/shop';", web(v).getLastEvaluatedJavascript());
        web(v).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(NativeSide.calls.contains("shouldStartLoadURL(https://game.test/shop)"));
        Point size = app.getGlViewSize();
        p = (FrameLayout.LayoutParams) webLayout(v).getLayoutParams();
        // On reuse, the size and margins come from the GL view rather than the values passed in.
        // Here the 400 high page ends at the GL view's bottom edge.
        assertEquals(size.x, p.width);
        assertEquals(400, p.height);
        assertEquals(app.getGlViewHorizontalMargin(), p.leftMargin);
        assertEquals(size.y - 400 + app.getGlViewVarticalMargin(), p.topMargin);
    }

    @Test
    public void closeBarIsAddedOnlyWhenAskedAndClosesThePage() {
        WebView v = open("https://game.test/a", 1000, false);
        assertEquals(1, linear(v).getChildCount());
        // With no close bar, the web view takes the LinearLayout's whole weight of 10.
        assertEquals(10f, ((LinearLayout.LayoutParams) v.getLayoutParams()).weight, 0f);

        open("https://game.test/b", 1000, true);
        assertEquals(2, linear(v).getChildCount());
        // Adding the bar drops the web view to 9, so the bar gets one tenth of the height.
        assertEquals(9f, ((LinearLayout.LayoutParams) v.getLayoutParams()).weight, 0f);
        linear(v).getChildAt(1).performClick();
        assertEquals(View.GONE, linear(v).getVisibility());
    }

    @Test
    public void fadesInAndOutAndRemovesByTag() {
        // The page shows once the fade-in ends, and hides once the fade-out ends.
        WebViewController.openWebview("https://game.test/a", 600, 1000, 20, 30, 720, 1440, true, false, app, true, TAG);
        WebView v = WebViewController.getWebView();
        assertEquals(View.GONE, linear(v).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, linear(v).getVisibility());

        // Removal with a fade hides the page only after the looper has run the fade-out.
        AppActivity.removeWebView(TAG, true);
        assertEquals(View.VISIBLE, linear(v).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, linear(v).getVisibility());

        open("https://game.test/b", 1000, false);
        AppActivity.showFadeView(TAG);
        assertEquals(View.VISIBLE, fadeView(v).getVisibility());
        // The fade view dims what lies under it to three quarters opacity.
        assertEquals(0.75f, fadeView(v).getAlpha(), 0f);
        // Removal without a fade hides the page and the fade view at once.
        AppActivity.removeWebView(TAG, false);
        assertEquals(View.GONE, linear(v).getVisibility());
        assertEquals(View.GONE, fadeView(v).getVisibility());

        AppActivity.showFadeView(TAG);
        AppActivity.hideFadeView(TAG);
        assertEquals(View.GONE, fadeView(v).getVisibility());
        AppActivity.reloadWebView(TAG);
        assertEquals(1, web(v).getReloadInvocations());
    }

    // The manifest is debuggable: reload and close buttons are added as content views.
    @Test
    public void debugButtonsReloadAndClose() {
        WebView v = open("https://game.test/a", 1000, false);
        ViewGroup content = app.findViewById(android.R.id.content);
        // In a debuggable build, the reload and close buttons are the last two children added to
        // the content root.
        ViewGroup reload = (ViewGroup) content.getChildAt(content.getChildCount() - 2);
        ViewGroup close = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());

        reload.getChildAt(0).performClick();
        assertEquals(1, web(v).getReloadInvocations());
        // Closing hides the page and both debug buttons.
        close.getChildAt(0).performClick();
        assertEquals(View.GONE, linear(v).getVisibility());
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }

    // The page's calls reach the native side and the services with the page's values.
    @Test
    public void bridgeCallsReachTheGame() {
        WebViewController.JSBridge bridge = bridge(open("https://game.test/a", 1000, false));
        // The bridge keeps the BGM flag it was given and returns it as it was stored.
        bridge.setBgmEnabled("0");
        assertEquals("0", bridge.getBgmEnabled());
        bridge.changeVoiceVolume(70);
        bridge.playSEById(12);
        long id = bridge.prepareVoiceByVoiceCodeAndURL("v001", "https://voice.test/v001");
        bridge.playVoice(id);
        bridge.buyPoint("3", "pid", "https://game.test/buy");
        bridge.requestToSetBirthday();
        // Some bridge calls post to the main thread, so the looper is idled before the recorded
        // native calls are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(NativeSide.calls.containsAll(Arrays.asList("setBgmEnabled(0)", "changeVoiceVolume(70)",
                "playEffect(12)", "prepareVoiceByVoiceCodeAndURL(v001, https://voice.test/v001)", "playVoice(" + id + ")",
                "buyPointWithUrl(3, pid, https://game.test/buy)", "showMinorsInputDialog()")));
        NativeSide.values.put("StorySaveData", "1");
        assertEquals("1", bridge.isExistStorySaveData());

        bridge.copyClipboard("friend-42");
        // The clipboard is written from the main thread, so it is read only after idling.
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("friend-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Signing in with one SNS logs out of the other first.
        AppActivity.GoogleToken = "google-token";
        bridge.facebookLogin();
        assertNull(AppActivity.GoogleToken);
        assertEquals("com.facebook.LOGIN", shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        bridge.googleLogin();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(app).getNextStartedActivityForResult().intent.getAction());
    }

    // The game's events become the page's scripts.
    @Test
    public void gameEventsEvaluateScripts() {
        WebView v = open("https://game.test/a", 1000, false);
        // Each native event below becomes one evaluated script. The last one evaluated is
        // compared.
        WebViewController.voicePlayerGetReadyToPlay(5);
        assertEquals("window.voiceManager.onVoicePrepared(5);", web(v).getLastEvaluatedJavascript());
        WebViewController.setWebTimer("stamina", 30);
        assertEquals("window.nativeToJsService.setWebTimer('stamina', 30);", web(v).getLastEvaluatedJavascript());
        // 9999 ends the tutorial rather than passing it to the hub.
        WebViewController.setTutorialId(9999);
        assertEquals("window.releaseTutorialManager();", web(v).getLastEvaluatedJavascript());
        WebViewController.setTutorialId(12);
        assertEquals("window.tutorialManager.hub(12);", web(v).getLastEvaluatedJavascript());
        AppActivity.setLocalStorageItem(TAG, "lastStage", "3");
        // Keys are namespaced with "als." and the install's UUID before they reach localStorage.
        assertEquals("window.localStorage.setItem('als." + UtilityAndroid.getUUID() + ".lastStage', '3');",
                web(v).getLastEvaluatedJavascript());

        // The keyboard takes what the visible frame leaves of the height offered; each change fires once.
        Rect frame = new Rect();
        app.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int exactly = View.MeasureSpec.EXACTLY;
        // Measuring at the visible frame's top plus bottom plus 300 leaves 300 px for the
        // keyboard.
        linear(v).measure(View.MeasureSpec.makeMeasureSpec(600, exactly),
                View.MeasureSpec.makeMeasureSpec(frame.top + frame.bottom + 300, exactly));
        assertEquals("window.nativeToJsService.onShowKeyboard(300);", web(v).getLastEvaluatedJavascript());
        // This changes the last script, so a second keyboard event at the same height would show.
        // The next check proves none is sent.
        WebViewController.setTutorialId(12);
        linear(v).measure(View.MeasureSpec.makeMeasureSpec(600, exactly),
                View.MeasureSpec.makeMeasureSpec(frame.top + frame.bottom + 300, exactly));
        assertEquals("window.tutorialManager.hub(12);", web(v).getLastEvaluatedJavascript());
        linear(v).measure(View.MeasureSpec.makeMeasureSpec(600, exactly),
                View.MeasureSpec.makeMeasureSpec(frame.top + frame.bottom, exactly));
        assertEquals("window.nativeToJsService.onHideKeyboard();", web(v).getLastEvaluatedJavascript());
    }

    // What the page may load, fonts from assets, errors and finished pages.
    @Test
    public void navigationRules() {
        WebView v = open("https://game.test/a", 1000, false);
        WebViewClient client = web(v).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(v, "application://open?func=shop&id=3"));
        assertTrue(NativeSide.calls.contains("shouldStartLoadURL(application://open?func=shop&id=3)"));
        NativeSide.calls.clear();
        assertFalse(client.shouldOverrideUrlLoading(v, "application://open?id=3"));
        assertTrue(client.shouldOverrideUrlLoading(v, "market://details?id=x"));
        assertFalse(client.shouldOverrideUrlLoading(v, "https://other.test/"));
        assertTrue(NativeSide.calls.isEmpty());

        // Font requests are answered from the app's assets by file name. A font that is missing
        // falls through to the network.
        WebResourceResponse font = client.shouldInterceptRequest(v, "https://game.test/fonts/Cantarell-Bold.otf");
        assertEquals("application/x-font-otf", font.getMimeType());
        assertNotNull(font.getData());
        assertNull(client.shouldInterceptRequest(v, "https://game.test/fonts/Missing.otf"));

        final String[] auth = new String[1];
        // A handler that only records the user name that the client answers with.
        client.onReceivedHttpAuthRequest(v, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                auth[0] = user;
            }
        }, "game.test", "realm");
        assertEquals("als", auth[0]);

        client.onReceivedError(v, -2, "host lookup", "https://game.test/b");
        assertTrue(NativeSide.calls.contains("didFailLoadWithError(-2, host lookup, https://game.test/b)"));

        // The fade view stays on the game's own host only; IDs are sent before didFinishLoad is.
        NativeSide.values.put("WebAmebaUrl", "game.test");
        AppActivity.showFadeView(TAG);
        client.onPageFinished(v, "https://game.test/a");
        assertEquals(View.VISIBLE, fadeView(v).getVisibility());
        // Finishing on the game's host does not report the load while the IDs have not been handed
        // to the page.
        assertFalse(NativeSide.calls.contains("didFinishLoad()"));
        client.onPageFinished(v, "https://other.test/a");
        assertEquals(View.GONE, fadeView(v).getVisibility());
        bridge(v).updateIDs(true);
        client.onPageFinished(v, "https://game.test/a");
        assertTrue(NativeSide.calls.contains("didFinishLoad()"));
    }

    // The install's ids go into the page's localStorage and come back.
    @Test
    public void idsHandOff() {
        WebView v = open("https://game.test/a", 1000, false);
        // Passing false leaves the page alone, so the last load is still the original URL.
        bridge(v).updateIDs(false);
        assertEquals("https://game.test/a", web(v).getLastLoadedUrl());

        bridge(v).updateIDs(true);
        ShadowLooper.idleMainLooper();
        // Passing true loads a javascript: URL that writes the IDs, and then the page is reloaded
        // once.
        String script = web(v).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:"));
        assertTrue(script, script.contains("setItem('uuid',    '" + UtilityAndroid.getUUID() + "__"));
        assertTrue(script, script.contains("setItem('olduuid', '" + UtilityAndroid.getOldUUID() + "__"));
        assertTrue(script, script.contains("setItem('duuid',   '" + UtilityAndroid.getDUUID() + "__"));
        // The iv is a fresh 16 character alphanumeric value, so only its form is checked.
        assertTrue(script, script.matches(".*setItem\\('iv',      '[A-Za-z0-9]{16}'\\).*"));
        assertEquals(1, web(v).getReloadInvocations());

        // Keeps what comes before "__". The value "null" gives an empty string.
        assertEquals("abc-123", bridge(v).checkEncodedUUID("abc-123__0123456789abcdef"));
        assertEquals("", bridge(v).checkEncodedUUID("null__x"));
    }
}
