package org.caltevik.traillink.model.enumeration

import org.caltevik.traillink.R

/**
 * The map styles offered by MapLayerDialogFragment. The value is the stored preference and also
 * the cell index in the dialog's grid, so values follow the declaration order.
 */
enum class MapLayer(val value: Int) {
    Street(0),
    Terrain(1),
    Satellite(2),
    Hybrid(3);

    fun textForLayer(): String {
        return when (this) {
            Street -> "Street"
            Terrain -> "Terrain"
            Satellite -> "Satellite"
            Hybrid -> "Hybrid"
        }
    }

    fun imageForLayer(): Int? {
        return when (this) {
            Street -> R.drawable.img_map_layer_street
            Terrain -> R.drawable.img_map_layer_terrain
            Satellite -> R.drawable.img_map_layer_satellite
            Hybrid -> R.drawable.img_map_layer_hybrid
        }
    }

    fun isSubscriberOnly(): Boolean {
        return when (this) {
            Street -> false
            Terrain -> false
            Satellite -> true
            Hybrid -> true
        }
    }

    companion object {
        private val map = MapLayer.values().associateBy(MapLayer::value)

        /**
         * An unknown value returns null; callers fall back to Street.
         */
        fun from(value: Int) = map[value]
    }
}
