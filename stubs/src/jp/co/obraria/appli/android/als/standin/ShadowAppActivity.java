/*
 * Stand-in for the game's native library: the natives of AppActivity, recorded in NativeSide.
 */
package jp.co.obraria.appli.android.als.standin;

import jp.co.obraria.appli.android.als.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void sendFinishBilling(String sku, String orderId) {
        NativeSide.record("sendFinishBilling", sku, orderId);
    }

    @Implementation
    protected static void onComplianceResult(int result) {
        NativeSide.record("onComplianceResult", result);
    }
}
