/*
 * Wraps Google Play Billing for a single in-app product. connect builds the client, waits for
 * setup, checks owned purchases and loads the product details, then runs the caller's callback;
 * the other methods depend on that order having run. Purchase results from the flow go to the
 * listener passed to connect, not to this class. Whether the product is owned is cached in a
 * companion field shared by every instance.
 */
package billing

import android.app.Activity
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingManager(private val activity: Activity, productId: String?) {
    private lateinit var billingClient: BillingClient
    private val label = "yassssss"
    private var productDetails: ProductDetailsResult? = null
    /**
     * Default product ID, used when the constructor gets null.
     */
    private var productId: String = "remove.watermark.picture"

    init {
        productId?.let { this.productId = productId }
    }

    /**
     * Must finish before launchBillingFlow or isProUser are used, since both need billingClient
     * and productDetails.
     */
    suspend fun connect(listener: PurchasesUpdatedListener, callback: () -> Unit) {
        billingClient = BillingClient
            .newBuilder(activity)
            .setListener(listener)
            .enablePendingPurchases()
            .build()

        // Suspends until the billing service reports a successful setup
        suspendCoroutine<Boolean> { continuation ->
            if (billingClient.isReady) {
                continuation.resume(false)
            }
            billingClient.startConnection(BillingSetupListener(continuation))
        }
        val itemList = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()
        )
        // Runs the ownership query once per purchase returned; if there are no purchases,
        // cachedIsBilled is left as it was.
        itemList.purchasesList.forEach {
            cachedIsBilled = getIfIsBilled()
        }
        // Kept so launchBillingFlow can work without a network call.
        productDetails = queryProductDetails()
        callback()
    }

    fun getProductDetails() = productDetails

    /**
     * Always queries the store instead of reading the cache, so a purchase made in this session
     * shows up; null maps to false.
     */
    suspend fun isProUser(): Boolean {
        val billed = getIfIsBilled()
        cachedIsBilled = billed
        return billed ?: false
    }

    fun launchBillingFlow(activity: Activity) {
        // If connect has not finished, productDetails is null and nothing is launched. Only the
        // first product in the result is offered.
        getProductDetails()?.productDetailsList?.let { list ->
            list.firstOrNull()?.let { productDetail ->
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetail)
                                .build()
                        )
                    )
                    .build()
                val billingResult =
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                // Only a failure to start the flow is handled here; the purchase outcome arrives
                // later through the PurchasesUpdatedListener.
                if (billingResult.responseCode != OK) {
                    AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage("Please contact support")
                        .setPositiveButton(activity.getResources().getString(android.R.string.yes)) { _, _ -> }
                        .show()
                }
            }
        }
    }

    private suspend fun getIfIsBilled(): Boolean? {
        val itemList = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()
        )
        // Pending purchases don't count: a purchase must be PURCHASED and list productId, so it
        // needs both checks to be true.
        val hasBilledProduct = itemList.purchasesList.any { p ->
            p.purchaseState == Purchase.PurchaseState.PURCHASED && p.products.contains(productId)
        }
        cachedIsBilled = hasBilledProduct
        itemList.purchasesList.forEach {
            Log.i("BILLING", "${it.originalJson}")
        }
        return cachedIsBilled
    }

    /**
     * Queries only the one productId as an INAPP product, so the result list holds at most that
     * product.
     */
    suspend fun queryProductDetails(): ProductDetailsResult {
        val productList: ArrayList<QueryProductDetailsParams.Product> = arrayListOf()
        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductType(ProductType.INAPP)
                .setProductId(productId)
                .build()
        )
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        val detailsResult = billingClient.queryProductDetails(params)
        Log.d("EGP", "finished querySkuDetails ")
        return detailsResult
    }

    suspend fun restore(): PurchaseHistoryResult? {
        // Returns null instead of throwing when connect has never built the client.
        if (!::billingClient.isInitialized) return null
        // The history query runs on the IO dispatcher, and the caller resumes on its own context.
        return withContext(Dispatchers.IO) {
            billingClient.queryPurchaseHistory(ProductType.INAPP)
        }
    }

    companion object {
        /**
         * Null until a query has run. Being in the companion, it keeps its value across
         * BillingManager instances.
         */
        private var cachedIsBilled: Boolean? = null
    }
}
