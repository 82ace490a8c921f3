/*
 * Stand-in for the game's native library: the natives of GooglePlay, recorded in NativeSide.
 */
package jp.co.obraria.appli.android.als.standin;

import jp.co.obraria.appli.android.als.GooglePlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlay.class)
public class ShadowGooglePlay {
    @Implementation
    protected static void onPurchaseSucceed(String paymentType, String sku, String purchaseTime, String orderId, String receipt, String sessionId, int purchaseState) {
        NativeSide.record("onPurchaseSucceed", paymentType, sku, purchaseTime, orderId, receipt, sessionId, purchaseState);
    }

    @Implementation
    protected static void onPurchaseFailed(int errorCode, boolean isUserCanceled) {
        NativeSide.record("onPurchaseFailed", errorCode, isUserCanceled);
    }

    @Implementation
    protected static void onRestoreSucceed(String purchaseTime, String sku, String receipt, String paymentType, String orderId, String sessionId, int purchaseState) {
        NativeSide.record("onRestoreSucceed", purchaseTime, sku, receipt, paymentType, orderId, sessionId, purchaseState);
    }
}
