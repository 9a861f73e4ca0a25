package org.caltevik.traillink.utility.image

object TrailLinkImageUtility {

    /**
     * Image ids arrive as text; one that is not a whole number gives 0.
     */
    fun imageIdFromString(imageId: String): Long {
        return imageId.trim().toLongOrNull() ?: 0L
    }
}
