/*
 * Presents the subscription pages and starts the store's billing flow for the single yearly
 * product when subscribe is tapped. The store's answer comes back to onPurchase, which turns it
 * into a receipt for the server. Only after the server accepts the receipt is the purchase tracked
 * and the screen closed. Any failure leaves the screen open with an error.
 */
package org.caltevik.traillink.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.android.synthetic.main.activity_upgrade.*
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.fragmentstateadapter.UpgradeFragmentStateAdapter
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.model.SubscriptionProduct
import org.caltevik.traillink.model.dto.ReceiptDto
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.network.factory.ClientFactory

/**
 * The subscription's five pages and its subscribe button. Only a paid store answer posts a
 * receipt; the server decides the entitlement.
 */
class UpgradeActivity : TrailLinkBaseActivity() {

    companion object {
        const val SUBSCRIPTION_SKU = "traillink_unlimited_yearly"
        /**
         * Used only as the price reported to the tracker; nothing in this class charges it.
         */
        const val SUBSCRIPTION_PRICE = 29.99

        fun newInstance(context: Context): Intent {
            return Intent(context, UpgradeActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        setupBackToolbar(upgrade_toolbar)
        upgrade_view_pager.adapter = UpgradeFragmentStateAdapter(this)
        upgrade_subscribe_button.setOnClickListener {
            BillingClient.launchBillingFlow(this, SUBSCRIPTION_SKU) { onPurchase(it) }
        }
    }

    private fun onPurchase(purchase: Purchase?) {
        if (purchase == null) {
            showError("The purchase was not completed.")
            return
        }
        // The receipt carries the package, product, order and token exactly as the store returned
        // them.
        val receipt = ReceiptDto(purchase.packageName, purchase.productId, purchase.orderId, purchase.purchaseToken)
        observers.add(ClientFactory.receipt.addReceipt(realm, receipt).subscribe({
            // The product id sent to the tracker comes from the purchase rather than
            // SUBSCRIPTION_SKU.
            TrailLinkApplication.tracker.trackPurchase(SubscriptionProduct(purchase.productId,
                    getString(R.string.upgrade_product_title), purchase.orderId, purchase.packageName, SUBSCRIPTION_PRICE))
            // The screen closes only after a confirmed receipt, so a failed post keeps the user
            // here to read the error.
            finish(Direction.UpDown)
        }, {
            showError("Your purchase could not be confirmed.")
        }))
    }
}
