/*
 * Covers rules that the search screens rely on: Trail.cleanseStates and stateCodes converting
 * between state codes and names, the private buildFilterMap of AdvancedSearchFragment reading the
 * location field into query parameters, and the Any chip in each chip group. Tests reach the
 * search page through a launched MainActivity. The shared last location is cleared before each
 * test, because the filter map reads it for Current Location.
 */
package org.caltevik.traillink

import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.caltevik.traillink.activity.MainActivity
import org.caltevik.traillink.fragment.AdvancedSearchFragment
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.realm.Trail
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the search jobs rest on: state names, the search filter map, and the "Any" chips. */
@RunWith(RobolectricTestRunner::class)
class TrailRulesTest {

    @Before
    fun setUp() {
        TestSupport.pointAppAtServer()
        TrailLinkLocationManager.lastLocation = null
    }

    private fun searchPage(): AdvancedSearchFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // f1 is the pager's tag for its second page, the search form.
        return activity.supportFragmentManager.findFragmentByTag("f1") as AdvancedSearchFragment
    }

    @Test
    fun statesExpandToNamesAndBackToCodes() {
        // Codes become names, full names stay, and the unknown XX is dropped.
        assertEquals("Pennsylvania, Ohio", Trail.cleanseStates("PA, XX, Ohio"))
        assertEquals("Maryland, District of Columbia", Trail.cleanseStates("MD, DC"))
        // Blank input and the text null both give an empty string.
        assertEquals("", Trail.cleanseStates("   "))
        assertEquals("", Trail.cleanseStates("null"))

        val trail = Trail()
        trail.states = "Pennsylvania, Atlantis, Ohio"
        // Names map back to codes in order, and an unknown name is dropped.
        assertEquals("PA, OH", trail.stateCodes())
        trail.states = ""
        assertEquals("", trail.stateCodes())
    }

    @Test
    fun typedLocationBecomesFilterMap() {
        val search = searchPage()
        val field = search.requireView().findViewById<EditText>(R.id.fragment_advanced_search_location_edit_text)
        // buildFilterMap is private, so it is reached through reflection.
        val build = AdvancedSearchFragment::class.java.getDeclaredMethod("buildFilterMap").apply { isAccessible = true }
        fun filters(text: String): Map<*, *> {
            field.setText(text)
            return build.invoke(search) as Map<*, *>
        }

        // The last part is dropped as the country, and the middle part splits into state and zip
        // when it holds both.
        assertEquals(mapOf("city" to "Pittsburgh", "state" to "PA", "zip" to "15222"), filters("Pittsburgh, PA 15222, USA"))
        assertEquals(mapOf("city" to "Pittsburgh", "state" to "PA"), filters("Pittsburgh, PA, USA"))
        // A full state name on its own becomes its code.
        assertEquals(mapOf("state" to "PA"), filters("Pennsylvania, USA"))
        // The country is matched without regard to case.
        assertEquals(mapOf("city" to "Springfield"), filters("Springfield, usa"))
        assertEquals(mapOf("city" to "Denver", "state" to "CO"), filters("Denver, CO"))
        // A lone word that reads as a state is kept as typed, not turned into a code.
        assertEquals(mapOf("state" to "oh"), filters("oh"))
        assertEquals(mapOf("state" to "Ohio"), filters("Ohio"))
        // A lone word that does not read as a state becomes the city, with the surrounding spaces
        // trimmed.
        assertEquals(mapOf("city" to "Akron"), filters(" Akron "))
        assertEquals(emptyMap<String, String>(), filters(""))
        // "Current Location" needs a fix; without one no location is sent.
        assertEquals(emptyMap<String, String>(), filters("Current Location"))
        TrailLinkLocationManager.lastLocation = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.5; longitude = -80.25 }
        // With a fix, the coordinates are sent as lat and lon strings instead of a city or state.
        assertEquals(mapOf("lat" to "40.5", "lon" to "-80.25"), filters("Current Location"))
    }

    @Test
    fun anyChipExcludesTheOtherChoices() {
        val search = searchPage()
        val view = search.requireView()
        val groups = listOf(
                R.id.fragment_advanced_search_type_chip_group to { search.selectedTypes },
                R.id.fragment_advanced_search_activity_chip_group to { search.selectedActivities },
                R.id.fragment_advanced_search_surface_chip_group to { search.selectedSurfaces })
        for ((id, selected) in groups) {
            val group = view.findViewById<ChipGroup>(id)
            val chips = (0 until group.childCount).map { group.getChildAt(it) as Chip }
            val any = chips.first { it.text.toString() == "Any" }
            // These are the first two chips other than Any, and the destructuring needs at least
            // two.
            val (a, b) = chips.filter { it != any }
            val (at, bt) = listOf(a.text.toString(), b.text.toString())
            fun checked() = chips.filter { it.isChecked }.map { it.text.toString() }

            a.performClick()
            // Choosing a chip unchecks Any, so the selection holds just that chip.
            assertEquals(listOf(at), selected())
            assertEquals(listOf(at), checked())
            b.performClick()
            // The selection keeps tap order.
            assertEquals(listOf(at, bt), selected())
            // Tapping a chosen chip drops it.
            a.performClick()
            assertEquals(listOf(bt), selected())
            assertEquals(listOf(bt), checked())
            // "Any" clears the others, and tapping it again keeps it.
            any.performClick()
            assertEquals(listOf("Any"), selected())
            assertEquals(listOf("Any"), checked())
            // Any does not toggle off: a second tap leaves it as the only choice.
            any.performClick()
            assertEquals(listOf("Any"), selected())
            assertEquals(listOf("Any"), checked())
        }
    }
}
