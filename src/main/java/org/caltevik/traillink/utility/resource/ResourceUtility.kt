package org.caltevik.traillink.utility.resource

import android.util.TypedValue
import org.caltevik.traillink.base.TrailLinkApplication

object ResourceUtility {

    /**
     * Scaled pixels to pixels at the device's density and font scale.
     */
    fun spToPixels(sp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, TrailLinkApplication.appContext.resources.displayMetrics)
    }
}
