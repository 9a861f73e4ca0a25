/*
 * Shows one trail on a Google map. The trail id and show_poi flag come from the intent, and the
 * MapView gets this activity's lifecycle calls. onMapReady sets the map type, draws, frames the
 * trail and starts the fetches. Every draw rebuilds the whole map from Realm and the saved
 * preferences, so each fetch success and each settings change just calls drawMap again. A typed
 * search lists place predictions, and picking one fetches that place for its details dialog.
 */
package org.caltevik.traillink.activity

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import java.io.File
import kotlinx.android.synthetic.main.activity_map.*
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.map.RTCInfoWindowAdapter
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.dialogFragment.MapLayerDialogFragment
import org.caltevik.traillink.dialogFragment.MapSettingsDialogFragment
import org.caltevik.traillink.dialogFragment.PlacesDialogFragment
import org.caltevik.traillink.extensions.getColorX
import org.caltevik.traillink.helpers.DownloadHelper
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.model.enumeration.MapLayer
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Attraction
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.Waypoint
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.PlacesSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter
import org.caltevik.traillink.utility.TrailLinkPreferences
import org.caltevik.traillink.viewmodel.EmptyActionBundle
import org.caltevik.traillink.viewmodel.UpsellTrail

/**
 * A trail's map: its lines, the waypoints (and with show_poi the attractions) of the saved types,
 * nearby trails when that overlay is on, and the downloaded tiles once the trail is downloaded.
 * A places search opens a place's details.
 */
class MapActivity : TrailLinkBaseActivity(),
        OnMapReadyCallback,
        MapLayerDialogFragment.MapLayerDialogFragmentListener,
        MapSettingsDialogFragment.MapSettingsDialogFragmentListener,
        PlacesDialogFragment.PlacesDialogFragmentListener {

    companion object {
        const val TAG = "MapActivity"

        /**
         * Tile width and height in pixels for each tile read from disk.
         */
        private const val TILE_SIZE = 256
        private const val LINE_WIDTH = 8f
        /**
         * Padding in pixels kept around the trail's bounds when the camera frames it.
         */
        private const val BOUNDS_PADDING = 64

        /**
         * What PlacesDialogFragment shows of a place.
         */
        private val PLACE_FIELDS = listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.PHONE_NUMBER,
                Place.Field.WEBSITE_URI,
                Place.Field.OPENING_HOURS)
    }

    /**
     * Holds the places search results. It is emptied before each new result set and when a place
     * dialog closes.
     */
    private val placesAdapter = TrailLinkSectionedAdapter()
    /**
     * Built with this activity as its context and released in onDestroy.
     */
    private val infoWindowAdapter = RTCInfoWindowAdapter(this)
    /**
     * Null until onMapReady. The draw, camera and layer methods return or do nothing while it is
     * null, and onMapReady draws everything anyway.
     */
    private var map: GoogleMap? = null

    /**
     * Read once from the intent. When the extra is missing it is 0, and every Realm lookup then
     * asks for id 0.
     */
    private var trailId = 0L
    private var showPoi = false

    /**
     * Reads the tiles DownloadService stored as zoom/x/y.jpeg in the external files directory.
     */
    private val downloadedTileProvider = TileProvider { x, y, zoom ->
        val file = File(getExternalFilesDir("/$zoom/$x/"), "$y.jpeg")
        // The path comes straight from the requested tile: zoom 12, x 655, y 1583 reads <external
        // files>/12/655/1583.jpeg. A missing file returns NO_TILE, so the base map shows through.
        if (file.exists()) Tile(TILE_SIZE, TILE_SIZE, file.readBytes()) else TileProvider.NO_TILE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        trailId = intent.getLongExtra(getString(R.string.trail_id), 0L)
        // show_poi controls both whether attractions are fetched and whether they are drawn.
        showPoi = intent.getBooleanExtra(getString(R.string.show_poi), false)

        // MapView needs onCreate with the saved state before getMapAsync. The lifecycle overrides
        // below pass every other lifecycle call on to it.
        activity_map_map_view.onCreate(savedInstanceState)
        activity_map_map_view.getMapAsync(this)

        activity_map_places_recycler.layoutManager = LinearLayoutManager(this)
        activity_map_places_recycler.adapter = placesAdapter

        // Only the keyboard's search action starts a lookup. Returning false for any other action
        // leaves it to the default handling.
        activity_map_search_text.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchPlaces(textView.text.toString())
                true
            } else {
                false
            }
        }
        activity_map_layer_button.setOnClickListener { showMapLayerDialog() }
        activity_map_settings_button.setOnClickListener { showMapSettingsDialog() }
    }

    override fun onStart() {
        super.onStart()
        activity_map_map_view.onStart()
    }

    override fun onResume() {
        super.onResume()
        activity_map_map_view.onResume()
    }

    /**
     * On the way down the map view is paused and stopped before super, the reverse of onStart and
     * onResume.
     */
    override fun onPause() {
        activity_map_map_view.onPause()
        super.onPause()
    }

    override fun onStop() {
        activity_map_map_view.onStop()
        super.onStop()
    }

    /**
     * The info window adapter is released together with the map view.
     */
    override fun onDestroy() {
        activity_map_map_view.onDestroy()
        infoWindowAdapter.onDestroy()
        super.onDestroy()
    }

    /**
     * MapView writes its state into the same bundle that onCreate later hands back to it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activity_map_map_view.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        activity_map_map_view.onLowMemory()
    }

    /**
     * The map reference is set first because the draw, camera and layer calls do nothing without
     * it. loadMapData comes last, so its callbacks find the map ready.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.setInfoWindowAdapter(infoWindowAdapter)
        applyMapLayer()
        drawMap()
        moveCameraToTrail()
        loadMapData()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////

    private fun currentTrail(): Trail? {
        // The trail is looked up again on every call, so each draw sees what the fetches have
        // stored since.
        return realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
    }

    /**
     * Only what is not stored yet is fetched, as for a download, so a downloaded trail's map is
     * drawn from Realm.
     */
    private fun loadMapData() {
        // Nothing is fetched for a trail that is not in Realm yet.
        val trail = currentTrail() ?: return
        // Only when the lines arrive is the camera framed again as well as the map redrawn. All
        // four fetches have empty error handlers, so a failure leaves the current drawing as it
        // is.
        if (trail.trailLines.isEmpty()) {
            observers.add(ClientFactory.trailLine.getTrailLines(realm, trailId).subscribe({
                drawMap()
                moveCameraToTrail()
            }, {}))
        }
        if (trail.waypoints.isEmpty()) {
            observers.add(ClientFactory.waypoint.getTrailWaypoints(realm, trailId).subscribe({ drawMap() }, {}))
        }
        // Attractions are fetched only when they will be drawn, that is with show_poi.
        if (showPoi && trail.trailAttractions.isEmpty()) {
            observers.add(ClientFactory.attraction.attractionsForTrail(realm, trailId).subscribe({ drawMap() }, {}))
        }
        // Nearby trails are fetched only while the nearby overlay preference is on and none are
        // stored yet.
        if (TrailLinkPreferences.getShowNearbyOverlay() && trail.nearbyTrails.isEmpty()) {
            observers.add(ClientFactory.trail.nearbyTrails(realm, trailId).subscribe({ drawMap() }, {}))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Map
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Draws everything again from Realm and the saved settings. Each marker is tagged with what
     * it shows, for RTCInfoWindowAdapter.
     */
    private fun drawMap() {
        // Returns before the map is ready or when the trail is missing.
        val googleMap = map ?: return
        val trail = currentTrail() ?: return
        // clear removes markers, polylines and tile overlays alike, so the tile overlay has to be
        // added again on every draw.
        googleMap.clear()

        // The tile overlay is added only when the signed-in user has this trail downloaded. When
        // signed out, the comparison with true fails.
        if (RepositoryFactory.user.currentUser(realm)?.isTrailDownloaded(trailId) == true) {
            googleMap.addTileOverlay(TileOverlayOptions().tileProvider(downloadedTileProvider))
        }

        // Points sharing a line number make one line.
        trail.trailLines.groupBy { it.lineNumber }.values.forEach { line ->
            googleMap.addPolyline(PolylineOptions()
                    .addAll(line.map { LatLng(it.latitude.toDouble(), it.longitude.toDouble()) })
                    .color(getColorX(R.color.RTCGreen))
                    .width(LINE_WIDTH))
        }

        // A waypoint is drawn only if it has a valid location and its description is among the
        // saved types. The description also picks the marker icon.
        val waypointTypes = TrailLinkPreferences.getSavedWaypointTypes()
        trail.waypoints.filter { it.hasValidLocation() && waypointTypes.contains(it.description) }.forEach { waypoint ->
            googleMap.addMarker(MarkerOptions()
                    .position(LatLng(waypoint.latitude.toDouble(), waypoint.longitude.toDouble()))
                    .title(waypoint.description)
                    .icon(BitmapDescriptorFactory.fromResource(Waypoint.markerForWaypoint(waypoint.description))))
                    .tag = waypoint
        }

        // Attractions are filtered by the saved attraction types, and each marker is tagged with
        // its attraction.
        if (showPoi) {
            val attractionTypes = TrailLinkPreferences.getSavedAttractionTypes()
            trail.trailAttractions.filter { attractionTypes.contains(it.type) }.forEach { attraction ->
                googleMap.addMarker(MarkerOptions()
                        .position(LatLng(attraction.latitude.toDouble(), attraction.longitude.toDouble()))
                        .title(attraction.displayTitle())
                        .icon(BitmapDescriptorFactory.fromResource(Attraction.iconForAttractionType(attraction.type))))
                        .tag = attraction
            }
        }

        // Only nearby trails with a location get a marker, placed at centerCoordinate and tagged
        // as an UpsellTrail.
        if (TrailLinkPreferences.getShowNearbyOverlay()) {
            trail.nearbyTrails.filter { it.hasLocation() }.forEach { nearbyTrail ->
                googleMap.addMarker(MarkerOptions()
                        .position(nearbyTrail.centerCoordinate())
                        .title(nearbyTrail.title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mm_traillink)))
                        .tag = UpsellTrail(nearbyTrail)
            }
        }
    }

    /**
     * Frames the trail's bounds, taken from DownloadHelper, with BOUNDS_PADDING pixels of padding.
     */
    private fun moveCameraToTrail() {
        val trail = currentTrail() ?: return
        map?.moveCamera(CameraUpdateFactory.newLatLngBounds(DownloadHelper.getLatLngBounds(trail), BOUNDS_PADDING))
    }

    /**
     * Subscriber-only layers need a subscription, or this trail redeemed or subscribed, as the
     * layer dialog's badge tells.
     */
    private fun isMapLayerAvailable(mapLayer: MapLayer): Boolean {
        // A layer that is not subscriber-only is always available.
        if (!mapLayer.isSubscriberOnly()) {
            return true
        }
        // When signed out, a subscriber-only layer is unavailable.
        val user = RepositoryFactory.user.currentUser(realm) ?: return false
        return user.isSubscriber || user.isTrailRedeemed(trailId) || user.isTrailSubscribed(trailId)
    }

    private fun currentMapLayer(): MapLayer {
        // The saved value is mapped back to a layer. An unknown value, or a saved subscriber-only
        // layer the user no longer has access to, falls back to Street.
        return MapLayer.from(TrailLinkPreferences.getMapLayer())?.takeIf { isMapLayerAvailable(it) } ?: MapLayer.Street
    }

    private fun applyMapLayer() {
        // Because the when is used as an expression, it must cover every MapLayer case, so a new
        // layer needs a branch here.
        map?.mapType = when (currentMapLayer()) {
            MapLayer.Street -> GoogleMap.MAP_TYPE_NORMAL
            MapLayer.Terrain -> GoogleMap.MAP_TYPE_TERRAIN
            MapLayer.Satellite -> GoogleMap.MAP_TYPE_SATELLITE
            MapLayer.Hybrid -> GoogleMap.MAP_TYPE_HYBRID
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dialogs
    ///////////////////////////////////////////////////////////////////////////

    private fun showMapLayerDialog() {
        // The dialog needs the trail itself, so it is not shown before the trail is in Realm.
        val trail = currentTrail() ?: return
        MapLayerDialogFragment.newInstance(currentMapLayer(), trail).show(supportFragmentManager, MapLayerDialogFragment.TAG)
    }

    private fun showMapSettingsDialog() {
        // The dialog's waypoint and attraction toggles come back through the two callbacks below.
        MapSettingsDialogFragment.newInstance(trailId, showPoi).show(supportFragmentManager, MapSettingsDialogFragment.TAG)
    }

    /**
     * Choosing an unavailable layer opens the upgrade screen and leaves the saved layer unchanged.
     */
    override fun onMapLayerDialogStyleSelected(mapLayer: MapLayer) {
        if (!isMapLayerAvailable(mapLayer)) {
            startActivity(UpgradeActivity.newInstance(this), Direction.UpDown)
            return
        }
        // The layer is saved before it is applied because applyMapLayer reads it back from
        // preferences.
        TrailLinkPreferences.setMapLayer(mapLayer.value)
        applyMapLayer()
    }

    /**
     * Both toggles are answered with a full redraw from the saved types. Nothing new is fetched.
     */
    override fun onMapSettingsWaypointToggled() {
        drawMap()
    }

    override fun onMapSettingsAttractionToggled() {
        drawMap()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Places
    ///////////////////////////////////////////////////////////////////////////

    private fun searchPlaces(query: String) {
        // The request sets only the query text.
        val request = FindAutocompletePredictionsRequest.builder().setQuery(query).build()
        // There is no failure listener, so a failed search leaves the earlier results listed.
        Places.createClient(this).findAutocompletePredictions(request).addOnSuccessListener { response ->
            showPlaces(query, response.autocompletePredictions)
        }
    }

    /**
     * The click's resolved position indexes the same predictions list that the section was built
     * from.
     */
    private fun showPlaces(query: String, predictions: List<AutocompletePrediction>) {
        // Old sections are removed first, so only the latest search is listed.
        placesAdapter.removeAllSections()
        val placesSection = PlacesSection(true, predictions, EmptyActionBundle(query))
        observers.add(placesSection.placesItemClickEvent().subscribe { holder ->
            val position = placesAdapter.resolvedPosition(holder)
            // A holder with no resolved position is ignored.
            if (position != RecyclerView.NO_POSITION) {
                openPlace(predictions[position].placeId)
            }
        })
        placesAdapter.addSection(PlacesSection.TAG, placesSection)
        placesAdapter.notifyDataSetChanged()
    }

    private fun openPlace(placeId: String) {
        // Only PLACE_FIELDS are asked for, which is what the details dialog shows.
        val request = FetchPlaceRequest.newInstance(placeId, PLACE_FIELDS)
        Places.createClient(this).fetchPlace(request).addOnSuccessListener { response ->
            PlacesDialogFragment.newInstance(response.place).show(supportFragmentManager, PlacesDialogFragment.TAG)
        }
    }

    /**
     * The search results close with the place, so the map shows again.
     */
    override fun placesWillDismiss() {
        // The adapter is notified straight away, so the list empties as the dialog closes.
        placesAdapter.removeAllSections()
        placesAdapter.notifyDataSetChanged()
    }
}
