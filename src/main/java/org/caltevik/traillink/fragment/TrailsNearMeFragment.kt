/*
 * Shows a list of trails: either the trails near the device, or a result list handed in from
 * outside. searchResults decides which. While it is null, the fragment fetches trails near the
 * first location reading after a permission request. Once it is set, those results are drawn and
 * later nearby replies are dropped. Calls may arrive before the view exists, so both entry points
 * store their state first and onViewCreated draws from it.
 */
package org.caltevik.traillink.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.fragment_trails_near_me.*
import org.caltevik.traillink.R
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.TrailDetailActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.base.TrailLinkFragment
import org.caltevik.traillink.model.enumeration.LocationError
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.TrailLinkSectionedAdapter
import org.caltevik.traillink.section.TrailSection
import org.caltevik.traillink.section.TrailsNearMeHeaderSection
import org.caltevik.traillink.section.UpgradeSection

/**
 * Trails near the last location, or the search results MainActivity hands over.
 */
class TrailsNearMeFragment : TrailLinkFragment() {

    enum class SearchType { NearbySearch, KeywordSearch }

    private val adapter = TrailLinkSectionedAdapter()
    private var searchType = SearchType.NearbySearch
    /**
     * Non-null means handed-in results are on show; null means nearby mode.
     */
    private var searchResults: List<Trail>? = null

    companion object {
        fun newInstance() = TrailsNearMeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_trails_near_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragment_trails_near_me_recycler_view.adapter = adapter
        // Draws whatever the entry points stored before the view existed. With nothing stored, it
        // starts a nearby search.
        searchResults?.let { showTrails(it) } ?: showNearbyTrails()
    }

    fun showSearchResults(type: SearchType, trails: List<Trail>) {
        searchType = type
        searchResults = trails
        // Without a view the list is only stored, and onViewCreated draws it later.
        if (view != null) showTrails(trails)
    }

    fun showNearbyTrails() {
        searchType = SearchType.NearbySearch
        searchResults = null
        // Before the view exists the reset is enough, because onViewCreated then finds no results
        // and calls this method again.
        if (view == null) return
        onApiDispatched(adapter.itemCount > 0)
        requestLocationPermissions()
    }

    override fun onLocationPermissionGranted() {
        // Only the first location reading is used. It is stored as the last known location before
        // trails are requested.
        locationUpdatesObservable?.take(1)?.subscribe({ location ->
            TrailLinkLocationManager.lastLocation = location
            observers.add(ClientFactory.trail.nearbyTrails(realm, location.latitude, location.longitude)
                    .subscribe({ if (searchResults == null) showTrails(it) }, {
                        onApiComplete()
                        showToast("Error finding trails")
                    }))
        }, {
            onApiComplete()
            showToast(LocationError.Unknown.displayError())
        })?.let { locationObservers.add(it) }
    }

    override fun onLocationPermissionFailed(error: LocationError) {
        onApiComplete()
        showToast(error.displayError())
    }

    private fun showTrails(trails: List<Trail>) {
        onApiComplete()
        val user = RepositoryFactory.user.currentUser(realm)
        adapter.removeAllSections()
        // The header speaks of trails near the user, so keyword results go without it.
        val headerSection = TrailsNearMeHeaderSection(searchType == SearchType.NearbySearch, trails)
        // Lifting a finger from the search prompt opens the search page.
        observers.add(headerSection.rowItemClickEvent().filter { it.action == MotionEvent.ACTION_UP }.subscribe {
            // Switches the host's bottom navigation to the search tab; with no activity or no such
            // view, nothing happens.
            activity?.findViewById<BottomNavigationView>(R.id.main_bottom_navigation)?.selectedItemId = R.id.menu_main_search
        })
        adapter.addSection(TrailsNearMeHeaderSection.TAG, headerSection)

        val upgradeSection = UpgradeSection(true, user)
        observers.add(upgradeSection.rowItemClickEvent().subscribe {
            startActivity(UpgradeActivity.newInstance(requireContext()))
        })
        adapter.addSection(UpgradeSection.TAG, upgradeSection)

        // Favorites is passed as the type for every list drawn here.
        val trailSection = TrailSection(true, user, trails, MyTrailsType.Favorites)
        observers.add(trailSection.rowItemClickEvent().subscribe { holder ->
            trails.getOrNull(adapter.resolvedPosition(holder))?.let {
                startActivity(TrailDetailActivity.newInstance(requireContext(), it.id))
            }
        })
        observers.add(trailSection.favoriteClickEvent().subscribe { holder ->
            trails.getOrNull(adapter.resolvedPosition(holder))?.let { toggleFavorite(it) }
        })
        adapter.addSection(TrailSection.TAG, trailSection)
        adapter.notifyDataSetChanged()
    }

    private fun toggleFavorite(trail: Trail) {
        // A signed-out user is sent to log in instead, and the return ends the method.
        val user = RepositoryFactory.user.currentUser(realm)
                ?: return startActivity(LoginActivity.newInstance(requireContext()))
        val call = if (user.isTrailFavorited(trail.id)) {
            ClientFactory.trail.removeFavoriteFromTrail(realm, user.id, trail.id)
        } else {
            ClientFactory.trail.addFavoriteToTrail(realm, user.id, trail.id)
        }
        // On success the existing rows are redrawn without rebuilding the sections.
        observers.add(call.subscribe({ adapter.notifyDataSetChanged() }, { showToast("Error updating favorite") }))
    }
}
