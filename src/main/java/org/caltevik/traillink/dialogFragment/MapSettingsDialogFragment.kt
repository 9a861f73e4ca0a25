/*
 * Shows a bottom sheet that lists waypoint types and attraction types for one trail and lets the
 * user toggle which of each are saved in TrailLinkPreferences. The trail id and the showPoi flag
 * are set by newInstance and kept through onSaveInstanceState, then read back in onCreateView,
 * where a Realm instance is opened and the trail is looked up. Every resume and every toggle
 * clears the adapter and rebuilds both sections from the current preferences. Each toggle is also
 * reported to the host listener, which the attaching context must implement.
 */
package org.caltevik.traillink.dialogFragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import kotlinx.android.synthetic.main.dialog_fragment_map_settings.*
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.realm.Attraction
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.Waypoint
import org.caltevik.traillink.section.MapAttractionSettingsSection
import org.caltevik.traillink.section.MapWaypointSettingsSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter
import org.caltevik.traillink.utility.TrailLinkPreferences

class MapSettingsDialogFragment : BottomSheetDialogFragment() {

    interface MapSettingsDialogFragmentListener {
        fun onMapSettingsWaypointToggled()
        fun onMapSettingsAttractionToggled()
    }

    companion object {
        const val TAG = "MapSettingsDialogFragment"

        /**
         * Bundle keys for the two values that newInstance sets, so that they survive the fragment
         * being recreated.
         */
        private const val STATE_TRAIL_ID = "STATE_TRAIL_ID"
        private const val STATE_SHOW_POI = "STATE_SHOW_POI"

        fun newInstance(
            trailId: Long,
            showPoi: Boolean
        ): MapSettingsDialogFragment {

            val dialog =
                MapSettingsDialogFragment()
            dialog.trailId = trailId
            dialog.showPoi = showPoi

            return dialog
        }
    }

    private val adapter = TrailLinkSectionedAdapter()
    private val observers = CompositeDisposable()
    private var listener: MapSettingsDialogFragmentListener? = null
    private lateinit var realm: Realm
    private lateinit var trail: Trail

    ///////////////////////////////////////////////////////////////////////////
    // Save Instance State
    ///////////////////////////////////////////////////////////////////////////

    private var trailId: Long = 0
    /**
     * Passed to the attraction section on each refresh, while the waypoint section always gets
     * true; it is false unless newInstance or saved state sets it.
     */
    private var showPoi: Boolean = false

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        realm = Realm.getDefaultInstance()
        val view = inflater.inflate(R.layout.dialog_fragment_map_settings, container)

        // On recreation, saved state replaces the fields, which would otherwise be lost; for
        // example, trailId 42 written in onSaveInstanceState comes back here as 42.
        if (savedInstanceState != null) {
            trailId = savedInstanceState.getLong(STATE_TRAIL_ID)
            showPoi = savedInstanceState.getBoolean(STATE_SHOW_POI, false)
        }

        val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
        if (trail == null) {
            // With no trail for the id, the sheet closes and no view is returned, so onViewCreated
            // isn't called and trail stays unset for onResume to skip.
            dismiss()
            return null
        } else {
            this.trail = trail
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
    }

    override fun onResume() {
        super.onResume()

        // A sheet whose trail was not found is already being dismissed and shows nothing.
        if (::trail.isInitialized) refreshUi()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    override fun onAttach(context: Context) {
        // The cast throws if the host context doesn't implement the listener, so only hosts that
        // implement it can show this sheet.
        listener = context as MapSettingsDialogFragmentListener
        super.onAttach(context)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the Realm opened in onCreateView and disposes both sections' click subscriptions.
        realm.close()
        observers.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the two values that onCreateView reads back under the same keys.
        outState.putLong(STATE_TRAIL_ID, trailId)
        outState.putBoolean(STATE_SHOW_POI, showPoi)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Input Handlers
    ///////////////////////////////////////////////////////////////////////////

    private fun handleWaypointClick(identifier: String) {

        // Toggles the identifier in the saved types: one that is present is removed and one that
        // is absent is added. For example, saved a and b with a click on b leaves a. The whole
        // collection is then written back.
        var waypointList = TrailLinkPreferences.getSavedWaypointTypes()
        if (waypointList.contains(identifier)) {
            waypointList.remove(identifier)
        } else {
            waypointList.add(identifier)
        }
        TrailLinkPreferences.setMapWaypointTypes(waypointList);
        // The preference is written before the host is told, so a host that reads it sees the new
        // value.
        listener?.onMapSettingsWaypointToggled()


        // Rebuilds the sections so the clicked row shows its new state.
        refreshUi()
    }

    private fun handleAttractionClick(identifier: String) {

        // The same toggle as for waypoints, applied to the saved attraction types.
        var attractionList = TrailLinkPreferences.getSavedAttractionTypes()
        if (attractionList.contains(identifier)) {
            attractionList.remove(identifier)
        } else {
            attractionList.add(identifier)
        }
        TrailLinkPreferences.setMapAttractionTypes(attractionList);
        listener?.onMapSettingsAttractionToggled()


        refreshUi()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    private fun initialize() {

        // Records a view named "Map Legend" with the app's tracker each time the view is set up.
        TrailLinkApplication.tracker.trackViewNamed("Map Legend")

        fragment_map_settings_close_button.setOnClickListener { dismiss() }

        // A vertical list; the sections are added later, in refreshUi, once the sheet resumes.
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = adapter
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView Adapters
    ///////////////////////////////////////////////////////////////////////////

    private fun refreshUi() {
        // Removing all sections first makes each refresh rebuild both sections from the current
        // preferences instead of appending to the old ones; the old sections' subscriptions go too.
        observers.clear()
        adapter.removeAllSections()

        val waypointSection = MapWaypointSettingsSection(
            true,
            Waypoint.waypointTypes(),
            trail
        )
        // Each click passes the item's identifier to the waypoint toggle handler.
        observers.add( waypointSection.waypointItemClickEvent().subscribe { handleWaypointClick(it) } )
        adapter.addSection(MapWaypointSettingsSection.TAG, waypointSection)

        /*
    Add Attractions
     */
        val attractionSection =
            MapAttractionSettingsSection(showPoi,
                Attraction.attractionTypes(),
                trail
            )
        // Each click passes the item's identifier to the attraction toggle handler.
        observers.add( attractionSection.attractionItemClickEvent().subscribe { handleAttractionClick(it) } )
        adapter.addSection(MapAttractionSettingsSection.TAG, attractionSection)

        // Redraws every row after both sections have been replaced.
        adapter.notifyDataSetChanged()
    }
}
