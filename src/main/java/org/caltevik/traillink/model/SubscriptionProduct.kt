package org.caltevik.traillink.model

/**
 * A subscription bought in the store, as reported to the tracker.
 */
class SubscriptionProduct(
    val sku: String,
    val title: String,
    val orderId: String,
    val packageName: String,
    val receiptPrice: Double
)
