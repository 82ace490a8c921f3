/*
 * Declares the events that BillingImp reports to its caller: connection outcome, purchase results
 * split by response code and purchase state, unfinished purchases found on recovery, SKU detail
 * lookups and consume failures. An implementation is passed to the BillingImp constructor, and
 * each of these methods is called from BillingImp.
 */
package jp.co.obraria.googlebilling_android

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/**
 * In BillingImp, failedPurchase also receives SKU lookup failures from checkSkuDetail with a null
 * purchase list, and alreadyBuyItem receives null when the result carries no purchases.
 */
interface BillingCallback {
    /**
     * BillingClientとの接続に失敗した際のコールバック
     */
    fun failedConnect(billingResult: BillingResult?)

    /**
     * BillingClientとの接続に成功した際のコールバック
     */
    fun connectedService()

    /**
     * BillingClientとの接続後に切断されたらこのコールバックが呼ばれる
     */
    fun disconnectService()

    /**
     * 購入が成功した場合のコールバック
     */
    fun buyItem(purchase : Purchase) : Boolean

    /**
     * ユーザー操作で購入がキャンセルされたとき
     */
    fun canceledByUser(billingResult: BillingResult?, purchases : List<Purchase>?)

    /**
     * 商品購入、またはSKU情報の取得に失敗した場合のコールバック
     */
    fun failedPurchase(billingResult: BillingResult?, purchases: List<Purchase>?)

    /**
     * 初回、復元処理時に未完了アイテムを取得した際に呼ばれる。
     * 取得に失敗した場合、長さ0のリストが渡される
     */
    fun onGetUnFinishedItem(puchaseList: List<Purchase>?)

    /**
     * SKUリスト取得処理時に呼ばれる。SKUDetailsは取得に失敗した場合、nullとなる。
     */
    fun getSkuDetailInfo(billingResult: BillingResult?, skuDetails: List<SkuDetails>?)

    /**
     * 購入処理中になった場合に呼ばれる。
     */
    fun pendingPurchase(mBillingResult: BillingResult, purchase: Purchase)

    /**
     * 非同期でのConsume処理が失敗の場合に呼ばれる。
     */
    fun failedConsumeAsync(mBillingResult: BillingResult, purchaseToken : String)

    /**
     * 購入済みの場合、失敗時に呼ばれる。
     */
    fun alreadyBuyItem(purchase : Purchase?)
}
