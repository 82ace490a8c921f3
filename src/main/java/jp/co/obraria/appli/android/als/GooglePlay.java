/*
 * Bridges native game code to an in-app billing helper and to the web view's JavaScript. initIab
 * must run first: it stores the activity, registers one result listener and initializes the
 * helper, and repeat calls return early. Purchase, consume and recovery results come back through
 * that listener and go on to native callbacks, or to a JavaScript call in the web view when
 * recovery ends without items. Purchase data is shared through static fields, so the payload given
 * to buyPoint is what later purchase successes report.
 */
package jp.co.obraria.appli.android.als;

import android.webkit.WebView;

import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

import org.json.JSONObject;

public class GooglePlay {
    public static boolean      _sInitIab = false;
    /**
     * Set by initIab; QueryUnfinishedItems is the only method that returns early while it is still
     * null.
     */
    static AppActivity         _appActivity;

    public static String mItemId = "";
    /**
     * Payload of the latest buyPoint; OnPurchaseSucceed passes this field to native code as the
     * developer payload instead of reading it from the purchase.
     */
    public static String mPaymentToken = "";
    /**
     * Last purchase reported by OnRecoverySucceedWithItems.
     */
    public static Purchase recoveryPurchase;


    private static native void onPurchaseSucceed(String developerPayload, String signature, String orderId, String purchaseData, String purchaseToken, String sku, int purchaseState);
    private static native void onPurchaseFailed(int errorCode, boolean isUserCanceled);
    private static native void onRestoreSucceed(String developerPayload, String signature, String orderId, String purchaseData, String purchaseToken, String sku ,int purchaseState);

    /**
     * Calls the page's nativeToJsService through a javascript: URL on the UI thread; this class
     * passes 3 when recovery found nothing and 4 when it failed, and the call is dropped if no web
     * view exists.
     */
    private static void recoveryEndEvent(final int result)
    {
        final String js = String.format("javascript:window.nativeToJsService.recoveryEndEvent(%d);", result);
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView view = WebViewController.getWebView();
                if (view != null)
                {
                    view.loadUrl(js);
                }
            }
        });
    }

    public static void showRecommendRecoveryDialog()
    {
        final String js = String.format("javascript:window.nativeToJsService.showRecommendRecoveryDialog();");
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView view = WebViewController.getWebView();
                if (view != null)
                {
                    view.loadUrl(js);
                }
            }
        });
    }

    public static void initIab(final AppActivity activity, String key)
    {
        // Once the flag is set, later calls keep the first activity and listener.
        if (_sInitIab) return;
        
        _appActivity = activity;
        
        // Listener registration is posted to the UI thread, while initialize and the flag update
        // run at once on the calling thread.
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IabUtilities.getInstance().addResultReturnedListener(new IabUtilities.OnResultReturnedListener() {

                    @Override
                    public void OnPurchaseSucceed(Purchase purchase, String data) {
                        GooglePlay.onPurchaseSucceed(GooglePlay.mPaymentToken, purchase.getSignature(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getToken(), purchase.getSku(), purchase.getPurchaseState());
                    }

                    @Override
                    public void OnPurchaseFailed(String sku, boolean isRetryable) {
                        // The error code sent to native code is 0 in every case, and isRetryable
                        // fills the isUserCanceled parameter.
                        GooglePlay.onPurchaseFailed(0, isRetryable);
                    }

                    @Override
                    public void OnConsumeSucceed(Purchase purchase) {
                        // Any exception from the price lookup or the finish report is printed and
                        // swallowed so the callback returns normally.
                        try
                        {
                            IabUtilities.getInstance().getSkuPrice(purchase.getSku());
                            AppActivity.sendFinishBilling(purchase.getSku(), purchase.getOrderId());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnRecoverySucceedWithItems(Purchase purchase, String data) {
                        GooglePlay.recoveryPurchase = purchase;
                        
                        // Original JSON and developer payload fall back to empty strings when
                        // reading or parsing fails, so native code still receives the restore.
                        String originJson = "";
                        try { originJson = purchase.getOriginalJson(); } catch (Exception e) {}
                        
                        String developerPayload = "";
                        try
                        {
                            JSONObject json = new JSONObject(originJson);
                            developerPayload = json.optString("developerPayload");
                        } catch (Exception e) {}


                        GooglePlay.onRestoreSucceed(developerPayload, purchase.getSignature(), purchase.getOrderId(), originJson, purchase.getToken(), purchase.getSku(), purchase.getPurchaseState());
                    }

                    @Override
                    public void OnRecoverySucceedWithNothing() {
                        recoveryEndEvent(3);
                    }

                    @Override
                    public void OnRecoveryFailed() {
                        recoveryEndEvent(4);
                    }

                    @Override
                    public void OnConsumeFailed(Purchase purchase) {

                    }
                });
            }
        });
        IabUtilities.getInstance().initialize(_appActivity);
        
        _sInitIab = true;
    }

    /**
     * Both values go into static fields, and the posted Runnable reads the fields rather than the
     * arguments, so a second call before it runs makes both purchases use the second call's
     * values.
     */
    public static void buyPoint(String itemId, String developerPayload)
    {
        GooglePlay.mItemId = itemId;
        GooglePlay.mPaymentToken = developerPayload;
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With a null or empty payload nothing is bought and no billing callback follows.
                if (GooglePlay.mPaymentToken == null || GooglePlay.mPaymentToken.equals("")) {
                    return;
                }
                IabUtilities.getInstance().buyItem(_appActivity, GooglePlay.mItemId, GooglePlay.mPaymentToken);
            }
        });
    }
    
    public static void finishTransaction(final String _sku)
    {
        // A null sku returns before anything is posted.
        if (_sku == null) return;

        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IabUtilities.getInstance().finishTransaction(_sku);
            }
        });
    }

    public static void QueryUnfinishedItems() {
        if( _appActivity == null ) {
            return;
        }
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IabUtilities.getInstance().QueryUnfinishedItems();
            }
        });
    }
    
    /**
     * Runs on the calling thread, unlike the other helper calls, and returns the helper's count
     * for the sku.
     */
    public static int getUnfinishItemsCount(String _sku)
    {
        return IabUtilities.getInstance().getUnfinishedItemsCount(_sku);
    }
}
