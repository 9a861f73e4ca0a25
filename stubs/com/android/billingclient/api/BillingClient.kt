// Stand-in for Google Play Billing: no store here, so every purchase answers unpaid; only tests may set a paid answer.
package com.android.billingclient.api

import android.app.Activity
import androidx.annotation.VisibleForTesting

/**
 * A finished store purchase, with the fields a receipt carries.
 */
class Purchase(val packageName: String, val productId: String, val orderId: String, val purchaseToken: String)

object BillingClient {

    /**
     * Null unless a test sets it; then each purchase answers paid with this token.
     */
    @VisibleForTesting
    var testPurchaseToken: String? = null

    /**
     * Answers the listener at once: a purchase when paid, null when not.
     */
    fun launchBillingFlow(activity: Activity, productId: String, listener: (Purchase?) -> Unit) {
        listener(testPurchaseToken?.let { Purchase(activity.packageName, productId, "TEST.$it", it) })
    }
}
