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
    protected static void onPurchaseSucceed(String developerPayload, String signature, String orderId, String purchaseData, String purchaseToken, String sku, int purchaseState) {
        NativeSide.record("onPurchaseSucceed", developerPayload, signature, orderId, purchaseData, purchaseToken, sku, purchaseState);
    }

    @Implementation
    protected static void onPurchaseFailed(int errorCode, boolean isUserCanceled) {
        NativeSide.record("onPurchaseFailed", errorCode, isUserCanceled);
    }

    @Implementation
    protected static void onRestoreSucceed(String developerPayload, String signature, String orderId, String purchaseData, String purchaseToken, String sku, int purchaseState) {
        NativeSide.record("onRestoreSucceed", developerPayload, signature, orderId, purchaseData, purchaseToken, sku, purchaseState);
    }
}
