/*
 * Shows a bottom sheet of details for one Places API place, which is read back from the fragment
 * arguments each time it is needed. Each onResume calls refreshUi, which rebuilds the sectioned
 * adapter from scratch: a header, an action row, then address, hours, website and phone rows, each
 * only when the place has that data. Every section's click stream is subscribed into one
 * CompositeDisposable, which is cleared on each rebuild and when the view is destroyed. Each click
 * goes to a handler that opens maps, a browser, the dialer or a dialog. The host context must
 * implement the listener, which hears when the sheet is dismissed.
 */
package org.caltevik.traillink.dialogFragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.dialog_fragment_place.*
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.helpers.MaterialDialogHelper
import org.caltevik.traillink.model.location.NavigationManager
import org.caltevik.traillink.section.PlacesActionSection
import org.caltevik.traillink.section.PlacesHeaderSection
import org.caltevik.traillink.section.PlacesMetaSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter
import org.caltevik.traillink.utility.TrailLinkPreferences

class PlacesDialogFragment : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "PlacesDialogFragment"

        private const val ARG_PLACE = "ARG_PLACE"

        /**
         * The place is kept in the arguments bundle, so a fragment the system recreates shows the
         * same place.
         */
        fun newInstance(place: Place) : PlacesDialogFragment {
            val fragment = PlacesDialogFragment()

            fragment.arguments = Bundle().apply { putParcelable(ARG_PLACE, place) }

            return fragment
        }
    }

    /**
     * Kinds of detail row a PlacesMetaSection can show; each one maps to its own small icon
     * drawable.
     */
    enum class PlacesMetaType {
        Phone,
        Address,
        Website,
        Hours;

        fun iconForType() = when (this) {
            Phone -> R.drawable.ic_places_phone_small
            Address -> R.drawable.ic_places_address_small
            Website -> R.drawable.ic_places_website_small
            Hours -> R.drawable.ic_places_time_small
        }
    }

    /**
     * Travel modes for directions, where value is the integer stored in
     * TrailLinkPreferences.directionType, so the numbers must stay stable and unique for from() to
     * find them.
     */
    enum class DirectionType(val value: Int) {
        Bike(0),
        Drive(1),
        Walk(2);

        fun iconForType() = when (this) {
            Bike -> R.drawable.ic_places_directions_bike
            Drive -> R.drawable.ic_places_directions
            Walk -> R.drawable.ic_places_directions_walk
        }

        fun googleMapsType() = when (this) {
            Bike -> "bicycling"
            Drive -> "driving"
            Walk -> "walking"
        }

        companion object {
            /**
             * Built once from the enum values and keyed by value, so from(1) gives Drive and an
             * unknown number such as 5 gives null, which callers replace with Bike.
             */
            private val map = PlacesDialogFragment.DirectionType.values().associateBy(PlacesDialogFragment.DirectionType::value)

            fun from(type: Int): PlacesDialogFragment.DirectionType? = map[type]
        }
    }

    // Interface

    interface PlacesDialogFragmentListener {
        /**
         * Called from onDismiss before the base class handles the dismissal.
         */
        fun placesWillDismiss()
    }

    // Properties

    private var listener: PlacesDialogFragmentListener? = null

    /**
     * Read fresh from the arguments on every access rather than cached; it is null when no
     * arguments or no place were set, which leaves the sheet empty.
     */
    private val place: Place?
        get() = arguments?.getParcelable(ARG_PLACE)

    /**
     * Created once per fragment instance and attached to the recycler in initialize; refreshUi
     * refills it.
     */
    private var adapter = TrailLinkSectionedAdapter()
    /**
     * Holds the subscriptions to all section click streams; clear() disposes them but keeps the
     * container usable for the next refresh.
     */
    private var observers = CompositeDisposable()

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run in onCreate, before the dialog is built, for the transparent sheet theme to
        // take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TransparentBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.dialog_fragment_place, container)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is told before super handles the dismissal.
        listener?.placesWillDismiss()
        super.onDismiss(dialog)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here, and not only once in onViewCreated, redraws the sections every time the
        // fragment returns to the foreground.
        refreshUi()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Precondition: the host context must implement PlacesDialogFragmentListener, or this cast
        // throws a ClassCastException when the fragment attaches.
        this.listener = context as PlacesDialogFragment.PlacesDialogFragmentListener
    }

    override fun onDetach() {
        this.listener = null
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes the section subscriptions along with the view so no click handler outlives it;
        // refreshUi subscribes again on the next resume.
        this.observers.clear()
    }

    // Handlers

    private fun handleDirectionTypeClick() {
        // The order must match DirectionType values 0 to 2, since the chosen index is looked up as
        // a value: picking Walk gives index 2, from(2) returns Walk, and 2 is stored.
        val items = listOf("Bike", "Drive", "Walk")
        activity?.let {
            val dialog = MaterialDialog(it)
            dialog.title(text = "Choose Direction Type")
            // After the choice is saved, refreshUi rebuilds every section with the new preference
            // in effect.
            dialog.listItems(
                items = items,
                selection = { _, index, _ ->
                    TrailLinkPreferences.directionType = DirectionType.from(index)?.value
                        ?: DirectionType.Bike.value
                    refreshUi()
                })
            dialog.show()
        }
    }

    private fun handleMetaAddressClick() {
        place?.let {
            // A null or empty address ends the handler without launching anything.
            val address = it.address?.let { a -> if (a.isNotEmpty()) {a} else {null} } ?: return
            // A stored value with no matching type falls back to Bike.
            val directionType = DirectionType.from(TrailLinkPreferences.directionType) ?: DirectionType.Bike
            val builder = NavigationManager(address = address, type = directionType)
            val uri = Uri.parse(builder.buildUrl())
            val intent = Intent(Intent.ACTION_VIEW, uri)

            // The map is started only when some activity can handle the URI; with no handler, or
            // with no attached activity, nothing happens.
            intent.resolveActivity(activity?.packageManager ?: return)?.let {
                startActivity(intent)
            }
        }
    }

    private fun handleMetaHoursClick() {
        // Without weekday text the click does nothing; otherwise each weekday entry becomes one
        // line of the dialog message.
        place?.openingHours?.weekdayText?.let { hours ->
            activity?.let {
                val dialog = MaterialDialogHelper.singleButtonDialog(it, "Hours",
                    hours.joinToString(separator = "\n"), "OK")
                dialog.show()
            }
        }
    }

    private fun handleMetaWebsiteClick() {
        place?.websiteUri?.let { website ->
            val intent = Intent(Intent.ACTION_VIEW, website)

            intent.resolveActivity(activity?.packageManager ?: return)?.let {
                startActivity(intent)
            }
        }
    }

    private fun handleMetaPhoneClick() {
        val phone = place?.phoneNumber?.let { p -> if (p.isNotEmpty()) {p} else {null} }
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + phone)

        intent.resolveActivity(activity?.packageManager ?: return)?.let {
            startActivity(intent)
        }
    }

    // Private

    private fun initialize() {
        TrailLinkApplication.tracker.trackViewNamed("Map Legend")

        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = adapter
    }

    private fun refreshUi() {
        // Every refresh starts from an empty adapter, and drops the old sections' subscriptions.
        observers.clear()
        adapter.removeAllSections()

        // With no place, the now-empty adapter is still notified so the old rows disappear.
        val place = this.place ?: run {
            adapter.notifyDataSetChanged()
            return
        }

        val headerSection = PlacesHeaderSection(true, place)
        // The header's directions button opens the travel-mode picker, while the action row's
        // directions button below goes straight to navigation.
        observers.add(headerSection.placesDirectionsClickEvent().subscribe({ handleDirectionTypeClick() }))
        adapter.addSection(PlacesHeaderSection.TAG, headerSection)

        val actionSection = PlacesActionSection(true, place)
        observers.add(actionSection.phoneClickEvent().subscribe({ handleMetaPhoneClick() }))
        observers.add(actionSection.websiteClickEvent().subscribe({ handleMetaWebsiteClick() }))
        observers.add(actionSection.directionsClickEvent().subscribe({ handleMetaAddressClick() }))
        adapter.addSection(PlacesActionSection.TAG, actionSection)

        // Each optional row's tag is the shared PlacesMetaSection tag plus a suffix, which keeps
        // the four meta sections distinct in the adapter; rows are added in address, hours,
        // website, phone order.
        val address = place.address?.let { if (it.isNotEmpty()) {it} else {null} }
        if (address != null) {
            val meta = PlacesMetaSection(true, place, PlacesDialogFragment.PlacesMetaType.Address)
            observers.add(meta.itemClickEvent().subscribe({ handleMetaAddressClick() }))
            adapter.addSection(PlacesMetaSection.TAG + "Address", meta)
        }

        // The hours row is shown when opening periods exist, but its click shows the weekday text
        // instead.
        val hours = place.openingHours?.periods
        if (hours != null) {
            val meta = PlacesMetaSection(true, place, PlacesDialogFragment.PlacesMetaType.Hours)
            observers.add(meta.itemClickEvent().subscribe({ handleMetaHoursClick() }))
            adapter.addSection(PlacesMetaSection.TAG + "Hours", meta)
        }

        if (place.websiteUri != null) {
            val meta = PlacesMetaSection(true, place, PlacesDialogFragment.PlacesMetaType.Website)
            observers.add(meta.itemClickEvent().subscribe({ handleMetaWebsiteClick() }))
            adapter.addSection(PlacesMetaSection.TAG + "Web", meta)
        }

        val phone = place.phoneNumber?.let { if (it.isNotEmpty()) {it} else {null} }
        if (phone != null) {
            val meta = PlacesMetaSection(true, place, PlacesDialogFragment.PlacesMetaType.Phone)
            observers.add(meta.itemClickEvent().subscribe({ handleMetaPhoneClick() }))
            adapter.addSection(PlacesMetaSection.TAG + "Phone", meta)
        }

        // One full notify after all sections are added, since the whole set was replaced.
        adapter.notifyDataSetChanged()
    }
}
