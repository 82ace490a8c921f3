package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.StoreBillingService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.appli.android.als.standin.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * In-app purchase against the unpaid store stand-in. The shipped public key is empty, so no
 * signature verifies: a purchase can never complete, and owned purchases are never restored,
 * counted or consumed.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final String RECOVERY = "javascript:window.nativeToJsService.recoveryEndEvent(%d);";
    private static final String FAILED = "onPurchaseFailed(0, false)";
    private AppActivity activity;
    private StoreBillingService store;

    @Before
    public void setUp() {
        NativeSide.reset();
        IabUtilities.getInstance().dispose();
        GooglePlay._sInitIab = false;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        IabUtilities.getInstance().dispose();
        GooglePlay._sInitIab = false;
    }

    /** Starts billing as the native side does, with or without the store's service bound. */
    private void initIab(boolean withStore) {
        if (withStore) {
            store = new StoreBillingService();
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "BillingService"), store);
        }
        GooglePlay.initIab(activity, "");
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the asynchronous billing calls have reported, or 5 s pass. */
    private static void await(BooleanSupplier reported) throws InterruptedException {
        for (int i = 0; i < 500 && !reported.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void awaitCall(String call) throws InterruptedException {
        await(() -> NativeSide.calls.contains(call));
        assertTrue(NativeSide.calls.toString(), NativeSide.calls.contains(call));
    }

    /** The script the page gets for a recovery query. */
    private static String recover() throws InterruptedException {
        WebView view = WebViewController.getWebView();
        view.loadUrl("about:blank");
        GooglePlay.QueryUnfinishedItems();
        await(() -> shadowOf(view).getLastLoadedUrl().contains("recovery"));
        return shadowOf(view).getLastLoadedUrl();
    }

    private static void openWebView(AppActivity activity) {
        WebViewController.openWebview("http://127.0.0.1/", 640, 1136, 0, 0, 640, 1136, false, false, activity, true, 1L);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buyIsDeclinedByTheUnpaidStore() throws Exception {
        initIab(true);
        assertTrue(IabUtilities.getInstance().isInitialized());

        GooglePlay.buyPoint("gem", "payload");
        awaitCall(FAILED);

        // No buy intent was started, so a purchase result for the request code is not taken.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson("gem", "t1"))
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        assertFalse(IabUtilities.getInstance().handleIAPResult(10001, Activity.RESULT_OK, data));
        activity.onActivityResult(10001, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(FAILED), NativeSide.calls);

        // The store's service goes away: the flow can't start, the buy fails and billing is no longer set up.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        GooglePlay.buyPoint("gem", "payload");
        await(() -> NativeSide.calls.size() >= 2);
        assertEquals(Arrays.asList(FAILED, FAILED), NativeSide.calls);
        assertFalse(IabUtilities.getInstance().isInitialized());
    }

    @Test
    public void ownedPurchasesWithoutValidSignatureAreNeitherRestoredNorConsumed() throws Exception {
        initIab(true);
        openWebView(activity);
        assertEquals(String.format(RECOVERY, 3), recover());

        // three owned purchases: two pages from the store
        store.addOwnedPurchase("gem", purchaseJson("gem", "t1"), "c2lnbmVk");
        store.addOwnedPurchase("coin", purchaseJson("coin", "t2"), "c2lnbmVk");
        store.addOwnedPurchase("ticket", purchaseJson("ticket", "t3"), "");
        assertEquals(String.format(RECOVERY, 3), recover());
        assertEquals(0, GooglePlay.getUnfinishItemsCount(""));
        assertEquals(0, GooglePlay.getUnfinishItemsCount("gem"));

        GooglePlay.finishTransaction("gem");
        // the async calls report in order, so the consume attempt has ended when this arrives
        assertEquals(String.format(RECOVERY, 3), recover());
        assertEquals(Arrays.asList("gem", "coin", "ticket"), store.getOwnedSkus());
        assertEquals("[]", NativeSide.calls.toString());

        GooglePlay.showRecommendRecoveryDialog();
        assertEquals("javascript:window.nativeToJsService.showRecommendRecoveryDialog();",
                shadowOf(WebViewController.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void withoutBillingServiceRecoveryAndBuyFail() throws Exception {
        initIab(false);
        assertFalse(IabUtilities.getInstance().isInitialized());
        openWebView(activity);

        assertEquals(String.format(RECOVERY, 4), recover());
        assertEquals(0, GooglePlay.getUnfinishItemsCount(""));
        GooglePlay.buyPoint("gem", "payload");
        awaitCall(FAILED);

        // A consume whose inventory query fails is reported as failed.
        List<String> heard = new ArrayList<>();
        IabUtilities.getInstance().addResultReturnedListener((IabUtilities.OnResultReturnedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IabUtilities.OnResultReturnedListener.class},
                (proxy, method, args) -> heard.add(method.getName())));
        GooglePlay.finishTransaction("gem");
        await(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("OnConsumeFailed"), heard);
    }

    private static String purchaseJson(String sku, String token) {
        return "{\"orderId\":\"GPA.0-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"developerPayload\":\"payload\"}";
    }
}
