// Stand-in for Play Billing (not served by any registry here): there is no store on this device.
// Setup succeeds, the purchase flow is unavailable, and nobody has bought anything.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor() {
    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Setup finishes inside this call here. Play Billing reports it later, from its service
        // connection.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /** No store app can show a purchase screen, so nothing can be bought. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this device")

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchases = false

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = apply { pendingPurchases = true }

        fun build(): BillingClient {
            requireNotNull(listener) { "A PurchasesUpdatedListener is required" }
            check(pendingPurchases) { "Support for pending purchases must be enabled" }
            return BillingClient()
        }
    }

    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        private val testPurchases = CopyOnWriteArrayList<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()

        /**
         * For tests only: records a completed purchase of the product, as if the user had bought
         * it. The app never calls this; no key, setting or default adds a purchase.
         */
        @JvmStatic
        fun addTestPurchase(productId: String) {
            testPurchases += Purchase(listOf(productId), Purchase.PurchaseState.PURCHASED)
        }

        /** For tests only: forgets the purchases added by addTestPurchase. */
        @JvmStatic
        fun clearTestPurchases() = testPurchases.clear()

        internal fun purchases(): List<Purchase> = testPurchases.toList()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")
