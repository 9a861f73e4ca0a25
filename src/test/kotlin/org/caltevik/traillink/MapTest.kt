/*
 * Drives the map screen under Robolectric against the stub API server, with two helpers that other
 * screen tests also call: storeTrail waits until a trail is in Realm, and tapRow clicks a laid-out
 * list row by its text. The first test stores trail 101 and launches MapActivity with it. It then
 * walks one session through markers, an info window, the layer sheet, a place search and a
 * recreate, so each step depends on the state the previous one left. The second test binds the
 * place hours row directly and moves the JVM default time zone so that now lands on chosen clock
 * times.
 */
package org.caltevik.traillink

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.libraries.places.api.model.DayOfWeek
import com.google.android.libraries.places.api.model.LocalTime
import com.google.android.libraries.places.api.model.OpeningHours
import com.google.android.libraries.places.api.model.Period
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TimeOfWeek
import io.realm.Realm
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import org.caltevik.traillink.activity.MapActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.dialogFragment.MapLayerDialogFragment
import org.caltevik.traillink.dialogFragment.MapSettingsDialogFragment
import org.caltevik.traillink.dialogFragment.PlacesDialogFragment
import org.caltevik.traillink.model.enumeration.MapLayer
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.section.PlacesMetaSection
import org.caltevik.traillink.utility.TrailLinkPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The trail stored in Realm, as the detail screen leaves it before its buttons open other screens. */
internal fun storeTrail(trailId: Long): Trail {
    var trail: Trail? = null
    // The error handler is empty, so a failed fetch is not reported here; it shows up as the wait
    // below returning false after its default 10 seconds, and the assertion then fails.
    ClientFactory.trail.trailWithId(Realm.getDefaultInstance(), trailId).subscribe({ trail = it }, {})
    assertTrue(TestSupport.waitFor { trail != null })
    // The assertion above means trail has been set by the time this line runs.
    return trail!!
}

/** Taps the row of this list that shows [text]. */
internal fun RecyclerView.tapRow(text: String) {
    // Gives the list time to lay out and bind. Only attached children are searched, so the row
    // must be laid out, and first throws if no child shows the text.
    TestSupport.settle(100)
    (0 until childCount).map { getChildAt(it) }.first { text in TestSupport.shownTexts(it) }.performClick()
    // Runs the looper on, so work started by the click has run before the caller checks.
    TestSupport.settle(100)
}

/** Job 11: the map screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class MapTest {
    /**
     * The app's host property must point at the stub server before any screen starts a request.
     */
    @Before
    fun setUp() = TestSupport.pointAppAtServer()

    @Test
    fun mapDrawsSavedTypesShowsInfoWindowChoosesLayerAndOpensAPlace() {
        val app = RuntimeEnvironment.getApplication()
        // The saved types decide which points the map draws, so they are set before launch, when
        // the activity reads them.
        TrailLinkPreferences.setMapWaypointTypes(mutableListOf("Parking", "Restroom"))
        TrailLinkPreferences.setMapAttractionTypes(mutableListOf("Food"))
        // MapActivity looks the trail up by the trail_id extra, so the trail must be in Realm
        // first.
        storeTrail(101)
        // As TrailDetailActivity's map button opens it.
        val intent = Intent(app, MapActivity::class.java).putExtra("trail_id", 101L)
                .putExtra("show_poi", true).putExtra("map_mode", 0)
        // setup() takes the activity through create, start and resume and makes it visible.
        val controller = Robolectric.buildActivity(MapActivity::class.java, intent).setup()
        val activity = controller.get()
        lateinit var map: GoogleMap
        // The callback fills map when the main looper runs it, which the waits below do.
        activity.findViewById<MapView>(R.id.activity_map_map_view).getMapAsync { map = it }

        // Trail 101 has Parking, Trailhead, Restroom and a photo point, and a "Park" and a "Food" attraction.
        val drawn = setOf("Parking", "Restroom", "North Shore Cafe")
        // Two polylines and exactly the markers of the saved types: Trailhead, the photo point and
        // the Park attraction are left out because their types are not in the lists set above.
        assertTrue(TestSupport.waitFor { map.polylines.size == 2 && map.markers.map { it.title }.toSet() == drawn })
        // The set comparison would hide a duplicated marker, so the size check pins the count at
        // three.
        assertEquals(3, map.markers.size)

        // The info window reads the shared last location to print the distance, so a fix is put
        // there before the window is built.
        TrailLinkLocationManager.lastLocation = Location("gps").apply { latitude = 40.4415; longitude = -80.0115 }
        val parking = map.markers.first { it.title == "Parking" }
        parking.showInfoWindow()
        val window = parking.infoWindowView!!
        assertEquals("Parking", window.findViewById<TextView>(R.id.item_waypoint_info_window_name).text.toString())
        assertEquals("276.8 feet from current location", window.findViewById<TextView>(R.id.item_waypoint_info_window_distance).text.toString())
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.item_waypoint_info_window_image).visibility)
        // Cleared so the fix does not reach later steps or tests that read this shared value.
        TrailLinkLocationManager.lastLocation = null

        // Opens the layer sheet from its button and taps the named row. It then runs the looper
        // 300 ms further, so delayed work from the tap has run before the caller checks the
        // preference and the map type.
        fun chooseLayer(name: String) {
            activity.findViewById<View>(R.id.activity_map_layer_button).performClick()
            TestSupport.settle(100)
            val dialog = activity.supportFragmentManager.findFragmentByTag(MapLayerDialogFragment.TAG) as DialogFragment
            dialog.requireView().findViewById<RecyclerView>(R.id.fragment_map_type_recycler).tapRow(name)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        chooseLayer("Terrain")
        // The choice is both saved and applied to the live map.
        assertEquals(MapLayer.Terrain.value, TrailLinkPreferences.getMapLayer())
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)
        // Signed out, so no subscriber: Satellite opens the upgrade screen and changes nothing.
        chooseLayer("Satellite")
        // nextStartedActivity takes the next started intent not yet read, here the one that the
        // Satellite tap started.
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Neither the saved layer nor the map type moves from Terrain.
        assertEquals(MapLayer.Terrain.value, TrailLinkPreferences.getMapLayer())
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)

        val search = activity.findViewById<EditText>(R.id.activity_map_search_text)
        search.setText("bike")
        // Simulates the keyboard's search key, which starts the place search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val places = activity.findViewById<RecyclerView>(R.id.activity_map_places_recycler)
        val rental = "Golden Triangle Bike Rentals, 600 River Ave, Pittsburgh, PA, USA"
        // Predictions arrive from the stub server on another thread, so the test waits for the row
        // instead of checking at once.
        assertTrue(TestSupport.waitFor { rental in TestSupport.shownTexts(places) })
        places.tapRow(rental)
        // The dialog appears only after a wait, so the test polls for its tag.
        assertTrue(TestSupport.waitFor { activity.supportFragmentManager.findFragmentByTag(PlacesDialogFragment.TAG) != null })
        val dialog = activity.supportFragmentManager.findFragmentByTag(PlacesDialogFragment.TAG) as DialogFragment
        TestSupport.settle(100)
        val shown = TestSupport.shownTexts(dialog.requireView())
        // The dialog shows the address with its postal code, while the list row showed the shorter
        // prediction text. The shown texts go into the failure message.
        assertTrue(shown.toString(), shown.containsAll(listOf("Golden Triangle Bike Rentals", "600 River Ave, Pittsburgh, PA 15212, USA")))

        // Rotated, the screen shows the same place again.
        val rotated = controller.recreate().get()
        TestSupport.settle(100)
        val again = rotated.supportFragmentManager.findFragmentByTag(PlacesDialogFragment.TAG) as DialogFragment
        assertTrue(TestSupport.shownTexts(again.requireView()).contains("Golden Triangle Bike Rentals"))

        // The layer and legend sheets close for a trail that is not stored, also for an account,
        // whose trails the layer sheet reads.
        signUp()
        // Both sheets are shown on the rebuilt activity, whose fragment manager is the live one
        // after the recreate.
        MapLayerDialogFragment.newInstance(MapLayer.Street, Trail().apply { id = 424242 })
                .show(rotated.supportFragmentManager, MapLayerDialogFragment.TAG)
        MapSettingsDialogFragment.newInstance(424242, true).show(rotated.supportFragmentManager, MapSettingsDialogFragment.TAG)
        TestSupport.settle(100)
        // After the looper runs, neither tag is left in the fragment manager, so each sheet
        // dismissed itself.
        assertNull(rotated.supportFragmentManager.findFragmentByTag(MapLayerDialogFragment.TAG))
        assertNull(rotated.supportFragmentManager.findFragmentByTag(MapSettingsDialogFragment.TAG))
    }

    @Test
    fun placeHoursReadTodayAndTheClosingMinutes() {
        val app = RuntimeEnvironment.getApplication()
        // Kept so the finally block can put back the JVM-wide default zone that the helper
        // changes.
        val zone = TimeZone.getDefault()
        /** What the hours row shows at [clock] (hh:mm) today, local time, for these opening periods. */
        fun hoursAt(clock: String, vararg periods: Triple<Int, String, String>): String {
            // A zone whose offset puts the local clock at [clock] now.
            val (h, m) = clock.split(":").map { it.toInt() }
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // This gives the minutes to add to UTC so the clock reads clock, folded into -720..719
            // so the offset stays within twelve hours. At 14:00 UTC, 08:10 gives 490 - 840 = -350,
            // and (-350 + 720) mod 1440 - 720 = -350, so the zone is GMT-05:50.
            val offset = Math.floorMod(h * 60 + m - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) + 720, 1440) - 720
            // Once the default zone is set, every later local time, in the helper and in the code
            // under test, reads clock now.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (offset < 0) "-" else "+", abs(offset) / 60, abs(offset) % 60)))
            // Read after the zone change, so today is the local day; DAY_OF_WEEK runs 1 to 7 from
            // Sunday, so today runs 0 to 6.
            val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
            fun time(day: Int, at: String) = at.split(":").map { it.toInt() }.let {
                // The modulo wraps a closing day past the week's end: today 6 plus one day gives
                // index 0.
                TimeOfWeek.newInstance(DayOfWeek.values()[(today + day) % 7], LocalTime.newInstance(it[0], it[1]))
            }
            // Each period: days from today it closes, opening and closing time.
            val hours = OpeningHours(periods.map { (closeDay, open, close) -> Period(time(0, open), time(closeDay, close)) }, listOf())
            // Only the name and the hours are given, and the rest of the place is null.
            val place = Place("p", "Cafe", null, null, null, null, hours, null)
            // The section is bound directly, outside the places dialog, with its hours type.
            val section = PlacesMetaSection(true, place, PlacesDialogFragment.PlacesMetaType.Hours)
            val row = LayoutInflater.from(app).inflate(R.layout.item_places_meta, null)
            // Position 0 is the row the section binds, and its text is what the assertions
            // compare.
            section.onBindItemViewHolder(section.getItemViewHolder(row), 0)
            return row.findViewById<TextView>(R.id.item_places_meta_text).text.toString()
        }
        try {
            // 08:10 is before the 09:30 opening, so the row names the time it opens.
            assertEquals("Closed. Opens at 09:30", hoursAt("08:10", Triple(0, "09:30", "17:30")))
            // In the last, partial hour it is still open.
            assertEquals("Open Now", hoursAt("17:10", Triple(0, "09:30", "17:30")))
            // Ten minutes after the 17:30 close, the row reads just Closed, with no opening time.
            assertEquals("Closed", hoursAt("17:40", Triple(0, "09:30", "17:30")))
            // Open past midnight.
            assertEquals("Open Now", hoursAt("20:10", Triple(1, "18:00", "02:00")))
        } finally {
            // Restores the zone even when an assertion fails, because the default is shared by the
            // whole JVM and later tests would read the shifted clock.
            TimeZone.setDefault(zone)
        }
    }
}
