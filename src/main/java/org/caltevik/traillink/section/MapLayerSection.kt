/*
 * Shows the available map layers as selectable rows, one per entry in mapLayers. The row whose
 * value matches selectedMapLayer is marked selected, and a badge appears on subscriber-only layers
 * for users without access. Taps emit the tapped ViewHolder itself through mapLayerClickEvent, so
 * the receiver resolves the layer from the holder.
 */
package org.caltevik.traillink.section

import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.item_map_layer.view.*

import org.caltevik.traillink.R
import org.caltevik.traillink.model.enumeration.MapLayer

class MapLayerSection(
    private val mapLayers: List<MapLayer>,
    private val selectedMapLayer: MapLayer,
    private val isSubscriber: Boolean,
    private val isRedeemedOrSubscribed: Boolean
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_map_layer)
        .build()
) {

    private val mapLayerClickSubject = PublishSubject.create<RecyclerView.ViewHolder>()
    fun mapLayerClickEvent(): Observable<RecyclerView.ViewHolder> = mapLayerClickSubject

    /**
     * Every layer always gets a row, because this section has no content flag.
     */
    override fun getContentItemsTotal() = mapLayers.size
    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = MapLayerViewHolder(view)
    /**
     * Selection compares the value fields, so any layer with the same value as selectedMapLayer is
     * marked selected, whatever instance it is.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MapLayerViewHolder).bind(
            mapLayers[position],
            mapLayers[position].value == selectedMapLayer.value,
            isSubscriber,
            isRedeemedOrSubscribed
        )
        // The holder, not the layer, is emitted, so a receiver must read its position to learn
        // which layer was tapped.
        holder.itemView
            .clicks()
            .map { holder }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mapLayerClickSubject)
    }

    override fun setupSection() {}

    private inner class MapLayerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(
            layer: MapLayer,
            isSelected: Boolean, isSubscriber: Boolean, isRedeemedOrSubscribed: Boolean) {
            itemView.item_map_layer_name.text = layer.textForLayer()

            // imageForLayer may return null, and then the image is cleared so a recycled row does
            // not show the previous layer's picture.
            layer.imageForLayer()?.let {
                itemView.item_map_layer_image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        itemView.context.resources,
                        it,
                        itemView.context.theme
                    )
                )
            } ?: run {
                itemView.item_map_layer_image.setImageDrawable(
                    null
                )
            }

            // The badge shows only when isRedeemedOrSubscribed is false, the layer is
            // subscriber-only and isSubscriber is false; every other combination hides it.
            if (isRedeemedOrSubscribed) {
                itemView.item_map_layer_unlimited_image.visibility = View.GONE
            } else {
                if (layer.isSubscriberOnly()) {
                    itemView.item_map_layer_unlimited_image.visibility = if (isSubscriber) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                } else {
                    itemView.item_map_layer_unlimited_image.visibility = View.GONE
                }
            }
            // The container's selected state is what marks the chosen layer, so its look depends
            // on how the layout styles that state.
            itemView.item_map_layer_outer_container.isSelected = isSelected
        }
    }

    companion object {
        val TAG = MapLayerSection::class.java.simpleName
    }
}
