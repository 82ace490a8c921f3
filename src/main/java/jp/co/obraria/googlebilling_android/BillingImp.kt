/*
 * Wraps a Play Billing BillingClient so that connection, SKU lookup, the purchase flow, consuming
 * and recovery of owned purchases all report through one BillingCallback. The client is built with
 * pending purchases enabled and this object as the purchase listener, so every purchase result
 * arrives at onPurchasesUpdated, while consume results come back through onConsumeResponse.
 * checkSkuDetail, recoveryPurchase and requestSkuInfo check isReady first. The last two connect
 * and then carry on, whereas checkSkuDetail only connects and leaves the caller to call it again.
 * Consume progress lives in isAcknowledge and consumeRetry. After closeConnect, the caller must
 * call refreshAcknowledgePurchase, which resets that state and rebuilds the client, before using
 * it again.
 */
package jp.co.obraria.googlebilling_android

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class BillingImp(activity : Context, billingCallback: BillingCallback) : PurchasesUpdatedListener,
    ConsumeResponseListener {

    /**
     * Tag for the direct Log calls here; it is the same string Logs uses, so both kinds of output
     * appear under one tag.
     */
    val logTag = "GoogleBilling_Android"

    /**
     * Kept so that refreshAcknowledgePurchase can build a new client; launching the purchase flow
     * takes a separate Activity argument.
     */
    private val mActivity : Context = activity
    /**
     * BillingClient
     */
    private var billingClient : BillingClient
    /**
     * コールバック先を監視するメンバ変数
     */
    var mBillingCallback : BillingCallback = billingCallback

    /**
     * Counts failed consume attempts; consumePurchase stops sending requests once this reaches 5,
     * and only refreshAcknowledgePurchase sets it back to 0.
     */
    var consumeRetry = 0


    /**
     * Overwritten for each purchase handled in onPurchasesUpdated, so after a batch it holds the
     * last one.
     */
    private lateinit var mPurchase : Purchase


    /**
     * Set true by a successful consume and read through isAcknowledgePurchase; while it is true,
     * consumePurchase sends nothing, so the next purchase cannot be consumed until
     * refreshAcknowledgePurchase clears it.
     */
    private var isAcknowledge = false

    /**
     * Set by closeConnect so that refreshAcknowledgePurchase knows it must build a new client.
     */
    private var isClosed = false

    private var mLogs = Logs()


    /**
     * Pending purchases are enabled and this object is the listener, so every purchase outcome,
     * including PENDING ones, reaches onPurchasesUpdated.
     */
    init{
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this).build()
    }
    /**
     * BillingClientとの接続
     */
    fun startConnect(){
        // If the client is already ready, connectedService fires at once on the calling thread.
        // Otherwise connectedService or failedConnect fires later from the setup listener, and
        // disconnectService fires if the service drops afterwards.
        mLogs.logDebug("startConnect.")
        if (!isConncet()){
            billingClient.startConnection(object : BillingClientStateListener{
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    mLogs.logDebug("succes Connect.message : ${billingResult.debugMessage}")
                    mLogs.logDebug("succes Connect.resCode : ${billingResult.responseCode}")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                        mBillingCallback.connectedService()
                    }else{
                        mBillingCallback.failedConnect(billingResult)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    mLogs.logWarn("connect disconnected.")
                    mBillingCallback.disconnectService()
                }
            })
        }else{
            //接続済みの場合
            mBillingCallback.connectedService()
            return
        }
    }

    /**
     * PurchaseListener
     */
    override fun onPurchasesUpdated(billingResut: BillingResult, purchases: MutableList<Purchase>?) {
        // Routes a purchase result by response code. OK is handled per purchase according to its
        // state. ITEM_ALREADY_OWNED passes on the first purchase or null. USER_CANCELED goes to
        // canceledByUser, and every other code goes to failedPurchase.
        mLogs.logDebug("onPurchasesUpdated# resCode ${billingResut.responseCode}")
        when(billingResut.responseCode){
            BillingClient.BillingResponseCode.OK -> {
                //購入成功時の処理
                purchases?.forEach {
                    mLogs.logDebug("onPurchaseUpteded() debugMessage is ${billingResut.debugMessage}")
                    mPurchase = it
                    // Only PURCHASED and PENDING are forwarded; a purchase in any other state,
                    // such as UNSPECIFIED_STATE, produces no callback.
                    if (mPurchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                        mLogs.logInfo("onPurchaseUpteded() purchase is purchased.")
                        mBillingCallback.buyItem(mPurchase)
                    } else if (mPurchase.purchaseState == Purchase.PurchaseState.PENDING){
                        mLogs.logInfo("onPurchaseUpteded() purchase is pending")
                        mBillingCallback.pendingPurchase(billingResut, mPurchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->{
                //アイテムが購入済みの場合の処理
                mLogs.logWarn("onPurchaseUpdated()# item is already owned.")
                purchases?.let{
                    mLogs.logDebug("onPurchaseUpteded()# debugMessage is ${billingResut.debugMessage}")
                    // Only the first purchase in the list is reported; any others are not passed
                    // on.
                    mPurchase = purchases[0]
                    mBillingCallback.alreadyBuyItem(mPurchase)
                }?:let {
                    mLogs.logDebug("onPurchaseUpteded()# purchases are null")
                    mBillingCallback.alreadyBuyItem(null)
                }
            }
            else -> {
                //他の理由で購入が失敗した場合。
                //失敗通知をかく
                mLogs.logWarn("onPurchaseUpdated()# parchase is failed.")
                mLogs.logDebug("onPurchaseUpdated()# debugMessage is ${billingResut.debugMessage}")
                // Copied into a read-only List so the callback gets a snapshot rather than the
                // library's mutable list; it stays null when purchases is null.
                val purchaseList = purchases?.toList()
                if (billingResut.responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
                    //ユーザーキャンセルの場合の処理。
                    Log.i(logTag, "Canceled by user.")
                    mBillingCallback.canceledByUser(billingResut, purchaseList)
                } else {
                    mBillingCallback.failedPurchase(billingResut, purchaseList)
                }
            }
        }
    }

    /**
     * SKU情報を取得し、購入フローを開始する。未接続の場合は接続のみ行う。
     */
    fun checkSkuDetail(activity : Activity, skuId : String, isSubscript : Boolean = false){

        // Looks up a single SKU, as SUBS when isSubscript is true and INAPP otherwise, then
        // launches the purchase flow for it; the outcome of that flow arrives in
        // onPurchasesUpdated.
        val skuList = ArrayList<String>()
        skuList.add(skuId)
        val parmas = SkuDetailsParams.newBuilder()
        if (isSubscript){
            parmas.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        } else {
            parmas.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        }

        // When not connected, this only starts connecting and sends no query; the caller must call
        // checkSkuDetail again after connectedService fires.
        if (!isConncet()){
            startConnect()
        } else {
            billingClient.querySkuDetailsAsync(parmas.build(), object : SkuDetailsResponseListener{
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    Log.i(logTag, "querySkuDetailsAsync is ${billingResult.debugMessage}")
                    Log.i(logTag, "querySkuDetailsAsync resCode is ${billingResult.responseCode}")

                    // A non-OK code and a null list both report failedPurchase with no purchases,
                    // the same callback used for failed purchases.
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null){
                        //Skuの取得に失敗した場合の判定。
                        Log.w(logTag, "SkuDetailsList is null.")
                        mBillingCallback.failedPurchase(billingResult, null)
                        return
                    } else {
                        Log.d(logTag, "SkuDetailsList is ${skuDetailsList.size}")
                        if (skuDetailsList.size > 0){
                            //アイテムの詳細情報の取得。
                            val skuDetails = skuDetailsList[0]
                            val isSubscript = skuDetails.type == "subs"
                            // Only the first detail is used, which matches the single SKU
                            // requested above; the flow is launched on the Activity passed to this
                            // method.
                            val billingFlowParams = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                            val resCode = billingClient.launchBillingFlow(activity, billingFlowParams)
                        } else {
                            mBillingCallback.failedPurchase(billingResult, null)
                        }
                    }
                }

            })
        }
    }

    /**
     * Consume処理
     */
    fun consumePurchase(purchaseToken : String){
        // Sends nothing once a consume has succeeded or 5 failures have been counted. The result
        // comes back to onConsumeResponse, which calls this method again on failure.
        Log.d(logTag, "consumePurchase start")
        val consumePrams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        if (!isAcknowledge && consumeRetry < 5){
            //リトライは5回まで
            billingClient.consumeAsync(consumePrams, this)
        }
    }

    /**
     * ConsumeListener
     */
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        // Drives the retry loop: each failure raises consumeRetry and calls consumePurchase again.
        // At counts 1 to 4 it retries; at the fifth failure (count 5) it reports
        // failedConsumeAsync instead, so there are five attempts in total.
        mLogs.logDebug("onConsumeResponse :debugMessage ${billingResult.debugMessage}")
        mLogs.logDebug("onConsumeResponse :resCode ${billingResult.responseCode}")
        mLogs.logDebug("onConsumeResponse : purchaseToke ${purchaseToken}")

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
            // Marks the consume as done; no later consume runs until refreshAcknowledgePurchase is
            // called.
            isAcknowledge = true
        } else {
            consumeRetry++
            mLogs.logDebug("onConsumeResponse retryCount ${consumeRetry}")
            if (consumeRetry>= 5){
                //処理失敗の場合。
                mLogs.logWarn("")
                mBillingCallback.failedConsumeAsync(billingResult, purchaseToken)
            } else {
                consumePurchase(purchaseToken)
            }
        }
    }

    /**
     * 未完了アイテムの取得
     */
    fun recoveryPurchase(skuType : String){

        // Queries owned purchases of the given SKU type and answers through onGetUnFinishedItem.
        // It passes an empty list when the query, the connection setup or the connection itself
        // fails.
        val execution = Runnable {
            val result = billingClient.queryPurchases(skuType)
            //resultがあるかチェック
            val billingResult = result.billingResult
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                mBillingCallback.onGetUnFinishedItem(result.purchasesList)
            } else {
                // 取得に失敗した場合は、空を返す。
                mBillingCallback.onGetUnFinishedItem(ArrayList())
            }
        }

        if (isConncet()){
            mLogs.logDebug("recoveryPurchase : exec query purchase")
            // The query runs on the main thread after a 500 ms delay, so the callback arrives on
            // the main thread after this method has returned.
            Handler(Looper.getMainLooper()).postDelayed(execution, 500)
        } else {
            mLogs.logDebug("recoveryPurchase : connection is not ready")
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK){
                        mLogs.logDebug("recoveryPurchase : connection is ready")
                        mLogs.logDebug("recoveryPurchase : exec query purchase")

                        Handler(Looper.getMainLooper()).postDelayed(execution, 500)

                    } else {
                        mBillingCallback.onGetUnFinishedItem(ArrayList())
                    }
                }

                // This can also fire after a successful setup, in which case onGetUnFinishedItem
                // may be called a second time, with an empty list.
                override fun onBillingServiceDisconnected() {
                    mLogs.logDebug("recoveryPurchase : failed to connect")
                    mBillingCallback.onGetUnFinishedItem(ArrayList())
                }

            })
        }
    }

    /**
     * Delegates to BillingClient.isReady; every connection check in this class goes through here.
     */
    fun isConncet() : Boolean {
        // 接続済みかチェック
        return billingClient.isReady
    }


    /**
     * Ends the connection and marks the client as closed; isAcknowledge is cleared, but
     * consumeRetry stays as it is until refreshAcknowledgePurchase.
     */
    fun closeConnect(){
        // 接続を切る。接続状態を維持する必要が無い場合に呼び出す。
        if (billingClient != null){
            billingClient.endConnection()
        }
        isClosed = true
        isAcknowledge = false
    }

    fun isAcknowledgePurchase() : Boolean{
        return isAcknowledge
    }

    /**
     * Resets the consume state so another purchase can be consumed. Only when closeConnect ran
     * before does it rebuild the client with the same settings as init; the new client is not yet
     * connected.
     */
    fun refreshAcknowledgePurchase(){
        isAcknowledge = false
        consumeRetry = 0
        if (isClosed){
            // 終了したクライアントは再接続できないので作り直す
            billingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this).build()
            isClosed = false
        }
    }

    /**
     * Sku情報の取得。引数はSKU ID
     */
    fun requestSkuInfo(skuIdList : List<String>,  isSubscript: Boolean){
        // Looks up details for several SKUs of one type and reports through getSkuDetailInfo.
        // Unlike checkSkuDetail, it connects and then runs the query itself, and it reports null
        // details if setup fails.
        mLogs.logDebug("requestSkuInfo() skuIdList is ${skuIdList} isSubscript ${isSubscript}")

        val parmas = SkuDetailsParams.newBuilder()
        if (isSubscript){
            parmas.setSkusList(skuIdList).setType(BillingClient.SkuType.SUBS)
        } else {
            parmas.setSkusList(skuIdList).setType(BillingClient.SkuType.INAPP)
        }

        if (!isConncet()){
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                        //接続成功なので
                        callQuerySkuDetailsAsync(parmas)
                    } else {
                        mBillingCallback.getSkuDetailInfo(billingResult, null)
                    }
                }

                override fun onBillingServiceDisconnected() {
                }

            })
        } else {
            callQuerySkuDetailsAsync(parmas)
        }
    }

    /**
     * Maps the lookup to getSkuDetailInfo. OK with a list passes the list, OK with null passes an
     * empty list, and an error code passes null, so callers can tell a failure (null) from an OK
     * lookup that found nothing (empty).
     */
    private fun callQuerySkuDetailsAsync(parmas: SkuDetailsParams.Builder) {
        //接続済みの場合はSKUDetailListの取得処理
        billingClient.querySkuDetailsAsync(parmas.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: MutableList<SkuDetails>?
            ) {
                val initList = ArrayList<SkuDetails>()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                    skuDetailsList?.let {
                        mBillingCallback.getSkuDetailInfo(
                            billingResult, skuDetailsList!!)
                    }?: let {
                        mBillingCallback.getSkuDetailInfo(billingResult, initList)
                    }
                } else {
                    //エラーコードだったら
                    mLogs.logDebug("requestSkuInfo() ${billingResult.debugMessage}")
                    mLogs.logWarn("requestSkuInfo() SkuDetailsList is null.")
                    mBillingCallback.getSkuDetailInfo(billingResult, null)
                }
            }
        })
    }

    /**
     * SKUDetailsの詳細情報を出力する
     */
    private fun printSkuDetail(skuDetails : SkuDetails){
        // Writes selected SkuDetails fields to the debug log under logTag.
        Log.d(logTag, "skuDetails description ${skuDetails.description}")
        Log.d(logTag, "skuDetails freeTrialPeriod ${skuDetails.freeTrialPeriod}")
        Log.d(logTag, "skuDetails iconUrl ${skuDetails.iconUrl}")
        Log.d(logTag, "skuDetails introductoryPrice ${skuDetails.introductoryPrice}")
        Log.d(logTag, "skuDetails introductoryPriceAmountMicros ${skuDetails.introductoryPriceAmountMicros}")
        Log.d(logTag, "skuDetails originalJson ${skuDetails.originalJson}")
    }

    /**
     * Purchaseの中身を詳しく表示する。
     */
    private fun printPurchase(purchase : Purchase){
        // Writes each listed Purchase field, including the purchase token and signature, to the
        // debug log under logTag.
        Log.d(logTag, "purchase accountIdentifiers ${purchase.accountIdentifiers}")
        Log.d(logTag, "purchase developerPayload ${purchase.developerPayload}")
        Log.d(logTag, "purchase isAcknowledged ${purchase.isAcknowledged}")
        Log.d(logTag, "purchase isAutoRenewing ${purchase.isAutoRenewing}")
        Log.d(logTag, "purchase orderId ${purchase.orderId}")
        Log.d(logTag, "purchase packageName ${purchase.packageName}")
        Log.d(logTag, "purchase originalJson ${purchase.originalJson}")
        Log.d(logTag, "purchase purchaseState ${purchase.purchaseState}")//0:不明、1:購入済み、2:保留中
        Log.d(logTag, "purchase purchaseTime ${purchase.purchaseTime}")
        Log.d(logTag, "purchase purchaseToken ${purchase.purchaseToken}")
        Log.d(logTag, "purchase signature ${purchase.signature}")
        Log.d(logTag, "purchase sku ${purchase.sku}")
    }

}
