/*
 * Shows a bottom sheet with a two-column grid of every MapLayer for one trail, with the current
 * layer marked, and reports the layer the user picks to the host. The host must implement
 * MapLayerDialogFragmentListener. A Realm instance is opened when the view is created and closed
 * when it is destroyed, and the trail is looked up in it by trailId. Each resume and each pick
 * rebuilds the section from the current user's subscription state. A pick notifies the host first,
 * and the sheet then closes itself 200 ms later.
 */
package org.caltevik.traillink.dialogFragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import kotlinx.android.synthetic.main.dialog_fragment_map_type.*
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.model.enumeration.MapLayer
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.MapLayerSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter

class MapLayerDialogFragment : BottomSheetDialogFragment() {

    /**
     * Implemented by the hosting context; called once for each pick, with the chosen layer.
     */
    interface MapLayerDialogFragmentListener {
        fun onMapLayerDialogStyleSelected(mapLayer: MapLayer)
    }

    companion object {
        const val TAG = "MapLayerDialogFragment"

        /**
         * The values are set on fields rather than passed as arguments, and only the trail's id is
         * kept; the trail itself is looked up again in Realm when the view is built.
         */
        fun newInstance(
            selectedLayer: MapLayer,
            trail: Trail
        ): MapLayerDialogFragment {

            val dialog = MapLayerDialogFragment()
            dialog.selectedLayer = selectedLayer
            dialog.trailId = trail.id

            return dialog
        }
    }

    private val adapter = TrailLinkSectionedAdapter()
    private val observers = CompositeDisposable()
    private var listener: MapLayerDialogFragmentListener? = null
    private lateinit var realm: Realm
    private lateinit var trail: Trail

    /**
     * Id of the trail to load; it stays 0 unless newInstance or restored state sets it, and if no
     * trail is found for it the sheet closes.
     */
    var trailId = 0L

    /**
     * The layer shown as chosen; it must be set before refreshUi runs, because reading an unset
     * lateinit throws.
     */
    lateinit var selectedLayer: MapLayer

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Opened here and closed in onDestroyView, so the trail and user read through it are only
        // used while the view exists.
        realm = Realm.getDefaultInstance()

        TrailLinkApplication.tracker.trackViewNamed("Map Type")

        return inflater.inflate(R.layout.dialog_fragment_map_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragment_map_type_close_button.setOnClickListener { dismiss() }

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
        listener = context as MapLayerDialogFragmentListener
        super.onAttach(context)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Disposes the click subscription, so the section no longer calls into this fragment.
        observers.clear()

        realm.close()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    private fun initialize() {
        // Two columns, so the layers are laid out in pairs.
        val layoutManager = GridLayoutManager(fragment_map_type_recycler.context, 2)

        fragment_map_type_recycler.setHasFixedSize(true)
        fragment_map_type_recycler.layoutManager = layoutManager
        fragment_map_type_recycler.adapter = adapter

        // Load Data
        realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
            ?.also { this.trail = it }
            ?: run {
                // The trail is missing, so the sheet closes and trail stays unset; onResume checks
                // for that before refreshing.
                dismiss()
                return
            }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Input Handlers
    ///////////////////////////////////////////////////////////////////////////

    private fun handleMapLayerClick(viewHolder: RecyclerView.ViewHolder) {
        // If the holder's position can't be resolved, NO_POSITION comes back and the click is
        // dropped.
        val position = adapter.resolvedPosition(viewHolder)
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        /*
        Choose Settings
         */
        selectedLayer = MapLayer.from(position) ?: MapLayer.Street

        /*
        Refresh View
         */
        refreshUi()

        // The host hears of the choice at once, before the sheet closes.
        listener?.onMapLayerDialogStyleSelected(selectedLayer)

        /*
        Dismiss Dialog
         */
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            // The delay lets the refreshed selection show briefly. By then the sheet may already
            // have been closed with the close button or gone with its host, so dismiss is only
            // called while it is still added and not being removed.
            if (isAdded && isDetached.not() && isRemoving.not()) {
                dismiss()
            }

        }, 200L)
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView Adapters
    ///////////////////////////////////////////////////////////////////////////

    private fun refreshUi() {
        // With no current user, the user counts as neither a subscriber nor as having this trail.
        val user = RepositoryFactory.user.currentUser(realm)

        val subscriber = user?.isSubscriber ?: false
        // True if the trail is either redeemed or subscribed, and a missing value counts as false;
        // for example, redeemed true and subscribed null gives true.
        val trailSubscribed = user?.isTrailRedeemed(trail.id) ?: false || user?.isTrailSubscribed(trail.id) ?: false

        val mapLayerSection = MapLayerSection(
            MapLayer.values().toList(),
            selectedLayer,
            subscriber,
            trailSubscribed
        )
        // A new section is built on every refresh, and its click events are subscribed here in
        // place of the old section's.
        observers.clear()
        observers.add(
            mapLayerSection.mapLayerClickEvent().subscribe(
                { mapLayerViewHolder -> handleMapLayerClick(mapLayerViewHolder) }
            )
        )
        adapter.addSection(MapLayerSection.TAG, mapLayerSection)

        // Redraws every row so the new selection and access state show.
        adapter.notifyDataSetChanged()
    }
}
