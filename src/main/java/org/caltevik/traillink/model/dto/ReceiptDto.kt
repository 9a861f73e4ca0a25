package org.caltevik.traillink.model.dto

/**
 * A store purchase sent to the server for validation.
 */
class ReceiptDto(
    var packageName: String? = null,
    var productId: String? = null,
    var orderId: String? = null,
    var purchaseToken: String? = null
)
