/*
 * Wraps the store's billing service for in-app items. startSetup binds the service, and only an OK
 * answer to the support check unlocks the purchase, query, price and consume calls; before that
 * they throw IllegalStateException or report an error. A purchase leaves through
 * launchPurchaseFlow and comes back through handleActivityResult, which share a request code and a
 * pending listener: the first sets them and the second clears them. Every purchase the store
 * returns passes verifyPurchase before it reaches a listener or an Inventory. A counter of async
 * operations not yet reported keeps dispose from unbinding while one is pending.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing (version 3) through the store's billing service. Only in-app items are handled.
 * Every purchase must carry a signature that verifies with the app's public key
 * (SHA1withRSA, X.509 key in base64); an empty or invalid key verifies nothing.
 * The async calls run one after another on a worker thread and report on the UI thread.
 */
public class IabHelper {

    /**
     * Store response codes that this class compares against or passes on; IabResult.isSuccess
     * tests against the OK value.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * Codes this class makes up itself, negative so a listener can tell them apart from the
     * store's own answers.
     */
    static final int IABHELPER_ERROR = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;

    /**
     * Item type sent with every store call, so subscriptions are never requested.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;

    /**
     * Holds the application context taken in the constructor; dispose sets it to null, and later
     * calls are stopped by checkNotDisposed before they read it.
     */
    private volatile Context mContext;
    private final String mSignatureBase64;
    private ServiceConnection mServiceConn;
    /**
     * Written by the connection callbacks on the main thread and read on the worker thread, hence
     * volatile; null until connected, and again after a disconnect or dispose.
     */
    private volatile IInAppBillingService mService;
    /**
     * True only after the service answered OK to isBillingSupported; checkSetupDone requires it.
     */
    private volatile boolean mSetupDone = false;
    /**
     * Never cleared once dispose sets it, so a disposed helper cannot be set up again.
     */
    private volatile boolean mDisposed = false;

    /**
     * Request code of the purchase flow in progress, matched in handleActivityResult.
     */
    private int mRequestCode;
    /**
     * Non-null only between a started buy intent and its result, which lets handleActivityResult
     * ignore a result that is stale or not its own.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Operations queued but not yet reported: runAsync adds one, report takes it away on the UI
     * thread, and dispose refuses while it is above zero.
     */
    private final AtomicInteger mAsyncCount = new AtomicInteger();
    /**
     * Main-looper handler through which report delivers every async listener call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // at most one worker thread, which ends after a second without work
    private final Executor mWorker =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the store's billing service and checks that it supports in-app items. The listener
     * hears the result on the UI thread, or at once when the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup after dispose throws before anything is bound.
        checkNotDisposed();
        // A second call throws even when the first setup failed, because the connection field is
        // set as soon as binding is attempted.
        if (mServiceConn != null) throw new IllegalStateException("IAB helper is already set up.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Dropping the service makes checkSetupDone throw while mSetupDone stays as it
                // was; if the system reconnects, onServiceConnected runs again and the setup
                // listener hears a second result.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so a disposed helper never
                // calls the setup listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // A null interface counts as billing unavailable; otherwise the service is
                    // asked whether this package may use in-app items.
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any answer other than OK leaves setup undone, so every later operation that
                    // checks setup fails.
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful."
                            : "In-app billing is not available.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_ERROR, "RemoteException while setting up in-app billing.");
                }
                // Runs on the main thread, where the system delivers connection callbacks.
                if (listener != null) listener.onIabSetupFinished(result);
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit; the platform refuses implicit intents in
        // bindService.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // False when no matching service exists; a SecurityException is handled the same way.
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The only path that calls the listener synchronously from startSetup itself; a successful
        // bind reports later through onServiceConnected.
        if (!bound && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service. Refused while an async operation has not reported yet.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Queued work still reads the service and the context, so dispose waits until each
        // operation has posted its result; it may be retried once the listener has run.
        if (mAsyncCount.get() > 0) {
            throw new IabAsyncInProgressException("Can't dispose: an async operation is in progress.");
        }
        // Cleared first so that checkSetupDone fails from here on.
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // All references are dropped, so later calls fail in checkNotDisposed instead of using a
        // stale service.
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for a buy intent and starts it for result; handleActivityResult then
     * completes the purchase. A request the store refuses is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload)
            throws RemoteException, IntentSender.SendIntentException {
        checkSetupDone("launchPurchaseFlow");
        // A RemoteException here goes to the caller, and no listener is called.
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                ITEM_TYPE_INAPP, payload);
        // A bundle without RESPONSE_CODE reads as OK, so the intent check below must still catch a
        // missing BUY_INTENT.
        int response = getResponseCode(buyIntentBundle);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
            // The store's code is passed on, and an OK code with no intent becomes a bad response;
            // this call is synchronous and no flow starts.
            listener.onIabPurchaseFinished(new IabResult(
                    response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Unable to buy item " + sku), null);
            return;
        }
        // Both fields are set only when the flow really starts, so a refused request leaves
        // nothing for handleActivityResult to match.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The result lands in the activity's onActivityResult, which must pass it to
        // handleActivityResult; the empty Intent and zero flags add nothing to the fill-in.
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /**
     * Takes the result of the purchase flow started by launchPurchaseFlow; false for any other
     * request. A purchase whose signature does not verify is reported as a failure.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching code alone is not enough: without a pending listener the result belongs
        // elsewhere or was already handled.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting so the same result cannot be reported twice.
        mPurchaseListener = null;

        // A missing Intent is a bad response, while extras without a code read as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        IabResult result;
        Purchase purchase = null;
        // Success needs both RESULT_OK from the activity and an OK code in the extras; for
        // example, RESULT_OK with response 7 falls to the last branch and reports 7.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            // Verification runs before parsing, so data that fails the key check never becomes a
            // Purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled activity reads as a user cancel, whatever the extras said.
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else {
            // Any other outcome keeps a non-OK store code; an OK code with an unexpected result
            // code becomes a bad response.
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Problem purchasing item.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The owned in-app purchases, all pages of them. Purchases whose signature does not verify
     * are left out. Throws when setup has not finished or the store reports an error.
     */
    public Inventory queryInventory() throws RemoteException, JSONException {
        // Each getPurchases call is a blocking binder call on the calling thread;
        // queryInventoryAsync moves the whole loop to the worker.
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                    continueToken);
            int response = getResponseCode(owned);
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are paired by index, so unequal sizes cannot be matched; any failed
            // page aborts the whole query, dropping pages already read.
            if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || signatures == null
                    || purchaseData.size() != signatures.size()) {
                throw new IllegalStateException("getPurchases failed, response " + response);
            }
            for (int i = 0; i < purchaseData.size(); i++) {
                // A purchase that fails verification is skipped without failing the query.
                if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                    // Inventory keys by sku, so a later purchase of the same sku replaces an
                    // earlier one.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
                }
            }
            // An absent or empty token ends the loop; any other value fetches the next page.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return inventory;
    }

    /**
     * queryInventory on the worker thread; a failure is reported with a null inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Counted as pending from here until report posts the listener, which blocks dispose
        // meanwhile.
        runAsync(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // report runs on failure too, so the pending count drops back.
                report(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        });
    }

    /**
     * Consumes the purchase on the worker thread, so the item can be bought again. A null
     * purchase is reported as not owned.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Checked on the worker thread, so missing setup reaches the listener as an
                    // error result instead of being thrown to the caller.
                    checkSetupDone("consume");
                    // A null purchase or an empty token is answered with ITEM_NOT_OWNED without
                    // calling the store.
                    int response = purchase == null || TextUtils.isEmpty(purchase.getToken())
                            ? BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                            : mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    // The store's own code is kept, so a listener sees, for example, 8 when the
                    // item is not owned.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume." : "Error consuming.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Error consuming: " + e);
                }
                final IabResult finalResult = result;
                report(new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets back the Purchase it passed in, even when that was
                        // null.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    /**
     * The "price..." fields (price, price_amount_micros, price_currency_code) of the sku's
     * details; empty when the store has no details for it.
     */
    public Map<String, String> getItemPrice(String sku) throws RemoteException, JSONException {
        // Runs its store call on the caller's thread.
        checkSetupDone("getItemPrice");
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the singleton list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Collections.singletonList(sku)));
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        Map<String, String> prices = new HashMap<String, String>();
        List<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        // A store error and a missing list both give an empty map, just as an unknown sku does.
        if (getResponseCode(skuDetails) != BILLING_RESPONSE_RESULT_OK || details == null) {
            return prices;
        }
        for (String detail : details) {
            JSONObject json = new JSONObject(detail);
            // Entries for other skus are skipped; a second entry for the same sku would overwrite
            // the keys of the first.
            if (!sku.equals(json.optString("productId"))) continue;
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                // Values are copied as text, so a numeric field comes back as a string; a price of
                // 1200 gives price_amount_micros "1200000000".
                if (key.startsWith("price")) prices.put(key, json.getString(key));
            }
        }
        return prices;
    }

    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data or an empty signature is refused before any key is built.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The base64 key decodes to an X.509 SubjectPublicKeyInfo, which KeyFactory turns into
            // the RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase JSON, so the string must
            // reach here unchanged.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // an invalid key, bad base64 or a malformed signature verifies nothing
            return false;
        }
    }

    /** A missing code means OK; the store may send it as an Integer or a Long. */
    private static int getResponseCode(Bundle bundle) {
        // Bundle.get returns the boxed value as stored, so Integer and Long both pass the Number
        // check below.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        // A code that is not a number, such as a string, becomes a bad response.
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        // Both are needed, because mSetupDone can stay true after onServiceDisconnected has
        // cleared mService.
        if (!mSetupDone || mService == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void runAsync(Runnable work) {
        // Incremented before the work is queued, so dispose sees the operation as pending at once.
        mAsyncCount.incrementAndGet();
        mWorker.execute(work);
    }

    /** Posts the listener call to the UI thread; the operation counts as running until then. */
    private void report(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Decremented just before the listener runs, so a listener may itself call dispose
                // once no other operation is pending.
                mAsyncCount.decrementAndGet();
                callback.run();
            }
        });
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * The purchase is non-null only on success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The inventory is null whenever the result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Checked exception thrown by dispose while an async operation has not yet reported.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
