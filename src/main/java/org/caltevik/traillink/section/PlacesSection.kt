/*
 * Lists Places autocomplete predictions as rows under an attribution header, and publishes taps on
 * those rows. When a search returns nothing it shows a "No results" row built from
 * EmptyActionBundle instead. setupSection picks the section state and whether the header appears,
 * using hasContent and results. The rows come from getContentItemsTotal, and each bound row
 * forwards its clicks into placesItemClickSubject, which callers read through
 * placesItemClickEvent.
 */
package org.caltevik.traillink.section

import android.graphics.Typeface
import android.text.style.CharacterStyle
import android.text.style.StyleSpan
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R
import org.caltevik.traillink.viewmodel.EmptyActionBundle

class PlacesSection(
        private val hasContent: Boolean,
        private val results: List<AutocompletePrediction>,
        private val emptyActionBundle: EmptyActionBundle
) : BaseSection(
        SectionParameters.builder()
                .headerResourceId(R.layout.item_places_attribution_header)
                .itemResourceId(R.layout.item_places)
                .emptyResourceId(R.layout.item_empty_action)
                .build()
) {

    private val placesItemClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()

    override fun setupSection() {
        // hasContent true with an empty list gives EMPTY, so the empty row is bound instead of
        // items; hasContent false gives LOADED, with zero rows from getContentItemsTotal.
        state = if (hasContent && results.isEmpty()) {
            Section.State.EMPTY
        } else {
            Section.State.LOADED
        }
        // set whether it has Header or not
        setHasHeader(hasContent && !results.isEmpty())
    }

    fun placesItemClickEvent(): Observable<RecyclerView.ViewHolder> {
        return placesItemClickSubject
    }

    override fun getContentItemsTotal(): Int {
        // While hasContent is false there are no rows, whatever results holds.
        return if (hasContent) results.size else 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PlacesViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as PlacesViewHolder
        // position counts within this section, so it indexes results directly.
        val result = results[position]
        // Every row but the last shows its divider.
        val lastItem = results.size - 1 == position
        itemHolder.bind(result, !lastItem)
        // Only result rows publish taps; the header and empty rows are not wired to the subject.
        holder.itemView.clicks()
                .map { itemHolder }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(placesItemClickSubject)
    }

    override fun getEmptyViewHolder(view: View): RecyclerView.ViewHolder {
        return EmptyActionViewHolder(view)
    }

    override fun onBindEmptyViewHolder(holder: RecyclerView.ViewHolder?) {
        val emptyViewHolder = holder as EmptyActionViewHolder
        emptyViewHolder.bind(emptyActionBundle)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return PlacesHeaderViewHolder(view)
    }

    /**
     * The header layout has nothing to bind.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {}

    private inner class PlacesViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(prediction: AutocompletePrediction, isDividerShown: Boolean) {
            // getFullText is given a plain NORMAL style, so the parts of the prediction that match
            // the query get no bold or other emphasis.
            itemView.findViewById<AppCompatTextView>(R.id.item_places_text).text = prediction.getFullText(CharacterStyle.wrap(StyleSpan(Typeface.NORMAL)))
            itemView.findViewById<View>(R.id.item_places_divider_view).visibility = if (isDividerShown) View.VISIBLE else View.GONE
        }
    }

    private inner class PlacesHeaderViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view)

    private inner class EmptyActionViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(emptyActionBundle: EmptyActionBundle?) {
            // A null bundle or null text gives "No results for ''".
            itemView.findViewById<AppCompatTextView>(R.id.item_empty_action_text).text = "No results for '${emptyActionBundle?.text ?: ""}'"
        }
    }

    companion object {

        val TAG: String = PlacesSection::class.java.simpleName
    }
}
