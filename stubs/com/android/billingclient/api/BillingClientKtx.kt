// Stand-in for the Play Billing Kotlin extensions (not served by any registry here): the queries
// answer from this device, where only the product details are known and nothing was bought.
package com.android.billingclient.api

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType

/** One ProductDetails per requested product. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(
        BillingResult(BillingResponseCode.OK),
        params.productList.map { ProductDetails(it.productId) }
    )

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(BillingResult(BillingResponseCode.OK), inAppPurchases(params.productType))

/**
 * Same list as current purchases. Play Billing returns PurchaseHistoryRecord objects instead.
 */
suspend fun BillingClient.queryPurchaseHistory(productType: String): PurchaseHistoryResult =
    PurchaseHistoryResult(BillingResult(BillingResponseCode.OK), inAppPurchases(productType))

/** Every purchase here is an in-app product. */
private fun inAppPurchases(productType: String): List<Purchase> =
    if (productType == ProductType.INAPP) BillingClient.purchases() else emptyList()
