/*
 * Bridges the billing client's setup callback to the coroutine suspended in
 * BillingManager.connect.
 */
package billing

import android.util.Log

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class BillingSetupListener(private val continuation: Continuation<Boolean>) : BillingClientStateListener {
    /**
     * A disconnect is only logged, with no reconnect attempt here.
     */
    override fun onBillingServiceDisconnected() {
        Log.d("EGP", "onBilling disconnected ")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // The continuation resumes only on OK. On any other code it never resumes, so connect
        // stays suspended.
        if (billingResult.responseCode ==
            BillingResponseCode.OK
        ) {
            continuation.resume(true)
        } else {
            Log.e("EGP", "Setup billing not ok: " + billingResult.debugMessage)
        }
    }
}
