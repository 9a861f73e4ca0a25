/*
 * Copies the fragment's selectedLayer and trailId into a Bundle and back, under the keys
 * "selectedLayer" and "TrailId", through an InjectionHelper built once for the class. The empty
 * bundler map means no custom Bundler is registered.
 */
package org.caltevik.traillink.dialogFragment

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import org.caltevik.traillink.model.enumeration.MapLayer
import java.util.HashMap

class `MapLayerDialogFragment$$StateSaver`<T : MapLayerDialogFragment> : Injector.Object<T>() {

    companion object {

        private val HELPER: InjectionHelper

        init {
            val BUNDLERS = HashMap<String, Bundler<*>>()
            HELPER = InjectionHelper("org.caltevik.traillink.dialogFragment.MapLayerDialogFragment\$\$StateSaver", BUNDLERS)
        }
    }

    override fun save(target: T, state: Bundle?) {
            HELPER.putSerializable(state, "selectedLayer", target.selectedLayer)
            HELPER.putLong(state, "TrailId", target.trailId)
    }

    /**
     * A missing or null layer leaves selectedLayer as it was, so in that case it must be set some
     * other way before refreshUi reads it.
     */
    override fun restore(target: T, savedInstanceState: Bundle?) {
            (HELPER.getSerializable(savedInstanceState, "selectedLayer") as MapLayer?)?.let { target.selectedLayer = it }
            target.trailId = HELPER.getLong(savedInstanceState, "TrailId")
    }
}
