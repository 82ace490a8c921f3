/*
 * Wraps one IabHelper in a lazily created singleton and sends every billing outcome to all
 * registered OnResultReturnedListener objects. The expected order is getInstance, initialize, wait
 * until isInitialized is true, add listeners, and then call buyItem, finishTransaction or
 * QueryUnfinishedItems. Purchase results come back through handleIAPResult, which the host
 * activity calls from onActivityResult. A failed purchase is not reported straight away:
 * purchaseFailed first queries the inventory, so listeners learn whether any unfinished purchase
 * exists. Calling dispose releases the helper and drops the singleton, so the next getInstance
 * returns a fresh object that must be initialized again.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabUtilities{

    private String mPublicKey;
    private Context mContext;
    private IabHelper mHelper;
    /**
     * Parsed from the string resource iab_RC_REQUEST. If that read throws, the value stays at its
     * previous value, which is 0 before any successful read. handleIAPResult compares incoming
     * request codes against it.
     */
    private static int RC_REQUEST;
    private static IabUtilities instance = null;
    /**
     * Only the success branch of the setup callback sets this to true. buyItem sets it back to
     * false after it disposes the helper on an exception.
     */
    private boolean isSetupFinished = false;
    /**
     * Every callback loops over this list in registration order. Nothing in this class removes
     * entries; dispose drops the whole instance, so a later getInstance starts with an empty list.
     */
    private ArrayList<OnResultReturnedListener> mListnerArray = new ArrayList<OnResultReturnedListener>();
    private String mCurrentDeveloperPayload;

    /**
     * Passed as the message argument to both OnPurchaseSucceed and OnRecoverySucceedWithItems.
     */
    public static String PURCHASE_FINISHED = "onIabPurchaseFinished()";

    private IabUtilities() {}

    public void addResultReturnedListener(OnResultReturnedListener listener){
        mListnerArray.add(listener);
    }

    /**
     * Synchronized, so two threads calling this for the first time at once still create a single
     * instance.
     */
    public static synchronized IabUtilities getInstance() {
        if (instance == null) {
            instance = new IabUtilities();
        }
        return instance;
    }

    public boolean isInitialized(){
        return isSetupFinished;
    }

    /**
     * Resources are looked up by name through getIdentifier. If a lookup or the integer parse
     * fails, the error is only logged and setup still starts, possibly with a null key. Setup runs
     * asynchronously, so isInitialized stays false until the callback reports success.
     */
    public synchronized void initialize(Context context) {

        // The application context is kept rather than the caller's context, so the singleton does
        // not hold a reference to an Activity.
        mContext = context.getApplicationContext();
        try {
            Resources resources = context.getResources();
            mPublicKey = context
                    .getString(resources.getIdentifier("iab_base64EncodedPublicKey", "string", context.getPackageName()));
            RC_REQUEST =
                    Integer.parseInt(context.getString(resources.getIdentifier("iab_RC_REQUEST", "string",
                            context.getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mHelper = new IabHelper(context.getApplicationContext(), mPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                // dispose may run before this callback arrives, and it clears mHelper.
                if (mHelper == null) {
                    return;
                }
                isSetupFinished = true;
            }
        });
    }

    public void dispose() {
        if (mHelper != null){
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
        mContext = null;
        instance = null;
    }

    /**
     * Returns false when the helper does not handle the result, and also when the user cancelled
     * our own request. For example, requestCode equal to RC_REQUEST with RESULT_CANCELED gives
     * false, while the same code with RESULT_OK gives true.
     */
    public boolean handleIAPResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return resultCode != Activity.RESULT_CANCELED || requestCode != RC_REQUEST;
        }
        return false;
    }

    /**
     * Tells every listener that the purchase of sku failed, along with whether it is retryable.
     */
    private void notifyBuyResult(String sku, boolean isRetryable) {
        for (int i=0; i<mListnerArray.size();i++){
            mListnerArray.get(i).OnPurchaseFailed(sku, isRetryable);
        }
    }

    /**
     * Starts the purchase flow; listeners get OnPurchaseSucceed() on success,
     * otherwise OnPurchaseFailed() after checking for unfinished purchases.
     */
    public void buyItem(Activity activity, final String sku, String payload){
        mCurrentDeveloperPayload = payload;
        // Before setup has finished, the call goes straight to the failure path and still runs the
        // inventory check.
        if (!isSetupFinished){
            purchaseFailed(sku);
            return;
        }

        try {
            mHelper.launchPurchaseFlow(activity, sku,
                    RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

                            // Success requires a non-failed result, purchase state 0, a helper
                            // that is still live and at least one listener. Any other case goes to
                            // purchaseFailed.
                            boolean isFinished = !result.isFailure() && purchase.getPurchaseState() == 0
                                    && mListnerArray != null && mHelper != null && mListnerArray.size() != 0;

                            if (isFinished) {
                                for (int i = 0; i < mListnerArray.size(); i++) {
                                    mListnerArray.get(i).OnPurchaseSucceed(purchase, PURCHASE_FINISHED);
                                }
                            } else {
                                purchaseFailed(sku);
                            }
                        }
                    } , payload);
        } catch (Exception e) {
            // On any exception from launching the flow, the helper is disposed. The finally block
            // makes sure listeners still hear of the failure even if dispose throws.
            try {
                if (mHelper != null){
                    mHelper.dispose();
                    // A disposed helper is no longer set up, so later buys fail at once.
                    isSetupFinished = false;
                }
            } catch (IabHelper.IabAsyncInProgressException e1) {
                e1.printStackTrace();
            } finally {
                purchaseFailed(sku);
            }
        }
    }

    /**
     * Runs a synchronous inventory query. An empty sku counts every purchase; otherwise it counts
     * purchases whose sku matches ignoring case. For example, purchases "coin", "COIN" and "gem"
     * with sku "coin" give 2. If an exception occurs, the count reached so far is returned.
     */
    public int getUnfinishedItemsCount(String sku) {

        if (mHelper == null){
            return 0;
        }

        int result = 0;
        try {
            Inventory inventory = mHelper.queryInventory();
            List<Purchase> allItems = inventory.getAllPurchases();

            if (sku.equalsIgnoreCase("")) {
                result = allItems.size();
            } else {
                for (Purchase purchase : allItems) {
                    if (purchase.getSku().equalsIgnoreCase(sku)) {
                        result++;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * Reports the first owned purchase through OnRecoverySucceedWithItems, reports
     * OnRecoverySucceedWithNothing when there are none, and reports OnRecoveryFailed when the
     * query fails or the helper is gone. If starting the query throws, the error is only logged
     * and no listener is called.
     */
    public void QueryUnfinishedItems() {

        if (mHelper == null){
            return;
        }

        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    boolean failure = result.isFailure();
                    if (!failure && mHelper != null && mListnerArray != null && mListnerArray.size() != 0) {
                        List<Purchase> unfinishedItems = inventory.getAllPurchases();
                        if (unfinishedItems.size() > 0) {
                            // only the first unfinished purchase is reported
                            for (Purchase purchase : unfinishedItems) {
                                for (int i=0; i<mListnerArray.size();i++){
                                    mListnerArray.get(i).OnRecoverySucceedWithItems(purchase, PURCHASE_FINISHED);
                                }
                                break;
                            }
                        } else {
                            for (int i=0; i<mListnerArray.size();i++){
                                mListnerArray.get(i).OnRecoverySucceedWithNothing();
                            }
                        }
                    }else{
                        for (int i=0; i<mListnerArray.size();i++){
                            mListnerArray.get(i).OnRecoveryFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * isRetryable is true only when the query succeeds and the inventory holds at least one
     * purchase of any sku, not just the failed one. For example, buying "gem" while an unconsumed
     * "coin" exists reports retryable.
     */
    private synchronized void purchaseFailed(final String sku) {

        if (mHelper == null) {
            notifyBuyResult(sku, false);
        }

        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    boolean failure = result.isFailure();


                    if (!failure && mHelper != null && mListnerArray != null && mListnerArray.size() != 0) {

                        List<Purchase> unfinishedItems = inventory.getAllPurchases();
                        // A null purchase list is treated the same as an empty one: not retryable.
                        if (unfinishedItems == null) {
                            notifyBuyResult(sku, false);
                            return;
                        }

                        if (unfinishedItems.size() > 0) {
                            notifyBuyResult(sku, true);
                        } else {
                            notifyBuyResult(sku, false);
                        }
                    }else{
                        notifyBuyResult(sku, false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the purchase of the given sku and notifies the listeners of the result.
     */
    public synchronized void finishTransaction(final String sku) {

        // Without a helper this returns silently, and no consume callback reaches the listeners.
        if (mHelper == null){
            return;
        }
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    boolean failure = result.isFailure();

                    if (!failure && mHelper != null && mListnerArray != null && mListnerArray.size() != 0) {
                        try {
                            // Looks up the owned purchase for sku in the fresh inventory and
                            // consumes it asynchronously. If starting the consume throws, the
                            // error is only logged.
                            mHelper.consumeAsync(inventory.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    // Success is reported only for a non-null, successful result.
                                    // A null result counts as a failure.
                                    boolean isSucceed = true;
                                    if (result != null && result.isSuccess()) {
                                        isSucceed = true;
                                    }
                                    else{
                                        isSucceed = false;
                                    }

                                    for (int i=0; i<mListnerArray.size(); i++){

                                        if (isSucceed){
                                            mListnerArray.get(i).OnConsumeSucceed(purchase);
                                        }else{
                                            mListnerArray.get(i).OnConsumeFailed(purchase);
                                        }
                                    }
                                }

                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // The query failed or no listener or helper is present, so there is no
                        // purchase to pass and the listeners get null.
                        for (int i=0; i<mListnerArray.size(); i++){
                            mListnerArray.get(i).OnConsumeFailed(null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads mHelper directly, so it must be called after initialize and before dispose.
     */
    public Map<String, String> getSkuPrice(String sku)throws RemoteException, JSONException {
        return mHelper.getItemPrice(sku);
    }


    /**
     * Every method is invoked on each registered listener. The Purchase argument of
     * OnConsumeFailed can be null when the inventory query itself failed.
     */
    public interface OnResultReturnedListener{
        public void OnConsumeFailed(Purchase purchase);

        public void OnConsumeSucceed(Purchase purchase);

        public void OnPurchaseFailed(String sku, boolean isRetryable);

        public void OnPurchaseSucceed(Purchase purchase, String message);

        public void OnRecoverySucceedWithItems(Purchase purchase, String message);

        public void OnRecoverySucceedWithNothing();

        public void OnRecoveryFailed();

    }

}
