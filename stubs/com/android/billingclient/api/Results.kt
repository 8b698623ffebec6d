// Stand-in for the Play Billing results (not served by any registry here).
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the id. Play Billing's also carries name, price and offers.
 */
class ProductDetails(val productId: String)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class Purchase internal constructor(val products: List<String>, val purchaseState: Int) {
    /** The purchase as the store describes it, in JSON. */
    val originalJson: String
        get() = JSONObject()
            .put("productIds", JSONArray(products))
            .put("purchaseState", purchaseState)
            .toString()

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/** The purchases ever made, newest last. */
class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<Purchase>?)
