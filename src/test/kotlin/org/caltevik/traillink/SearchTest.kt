/*
 * Runs MainActivity against the stub server and works its pager. Page 0, tagged f0, lists trails
 * near the device or the latest search results, and page 1, tagged f1, is the search form, whose
 * toolbar actions Apply and Clear drive a search. The private extensions find the toolbar, the
 * pager and the page fragments, and they open the form and fire menu actions the way a user would.
 * Each idles the main looper afterwards, so the tests read settled state. Every test starts with
 * no location fix, and the last one supplies one before launch.
 */
package org.caltevik.traillink

import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.Duration
import org.caltevik.traillink.activity.MainActivity
import org.caltevik.traillink.fragment.AdvancedSearchFragment
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.view.seekBar.RangeSeekBar
import org.caltevik.traillink.view.textView.DelayAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 5-7: the search page, its location autocomplete, and the near-me page that shows trails. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Before
    fun setUp() {
        TestSupport.pointAppAtServer()
        // The location fix is shared state, and clearing it keeps one test's fix from leaking into
        // the next.
        TrailLinkLocationManager.lastLocation = null
    }

    /**
     * setup() runs the activity through create, start and resume, so the pager and its first page
     * exist on return.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.toolbar() = findViewById<Toolbar>(R.id.main_toolbar)
    private fun MainActivity.pager() = findViewById<ViewPager2>(R.id.main_view_pager)
    /**
     * ViewPager2's fragment adapter tags each page fragment with f plus its item id, so f0 is the
     * first page; the !! fails the test if that page was never created.
     */
    private fun MainActivity.nearMeTexts() =
            TestSupport.shownTexts(supportFragmentManager.findFragmentByTag("f0")!!.requireView())

    /** Opens the search page from the bottom bar, as a user does. */
    private fun MainActivity.openSearch(): AdvancedSearchFragment {
        // Selecting the bottom bar item moves the pager to the search page, and the idle lets the
        // fragment be created before its tag is looked up.
        findViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId = R.id.menu_main_search
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentByTag("f1") as AdvancedSearchFragment
    }

    private fun MainActivity.menuAction(id: Int) {
        // performIdentifierAction returns false when no item with this id is handled, so a missing
        // action fails the test here.
        assertTrue(toolbar().menu.performIdentifierAction(id, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun advancedSearchHandsKeywordResultsToNearMeAndClears() {
        val activity = launch()
        // Apply/Clear only show on the search page.
        assertNull(activity.toolbar().menu.findItem(R.id.menu_search_apply_button))
        val search = activity.openSearch()
        val view = search.requireView()
        // Opening the search page adds Apply, and Clear stays hidden until something is set.
        assertTrue(activity.toolbar().menu.findItem(R.id.menu_search_apply_button).isVisible)
        assertFalse(activity.toolbar().menu.findItem(R.id.menu_search_clear_button).isVisible)

        // No keyword or location: a toast and no search.
        activity.menuAction(R.id.menu_search_apply_button)
        // The toast names the problem, and the pager stays on the search page.
        assertEquals("Invalid location or query", ShadowToast.getTextOfLatestToast())
        assertEquals(1, activity.pager().currentItem)

        // A keyword search hands the trails to MainActivity, which shows them on the near-me page.
        val keyword = view.findViewById<EditText>(R.id.fragment_advanced_search_keyword_edit_text)
        keyword.setText("towpath")
        // The chip is picked by its position in the type group.
        val canal = view.findViewById<ChipGroup>(R.id.fragment_advanced_search_type_chip_group).getChildAt(3) as Chip
        canal.performClick()
        val range = view.findViewById<android.view.ViewGroup>(R.id.fragment_advanced_search_seek_bar_container)
                .getChildAt(0) as RangeSeekBar<*>
        // Moving the range off its default, together with the keyword and the chip, is enough for
        // Clear to show.
        range.setNormalizedMinValue(5.0)
        assertTrue(activity.toolbar().menu.findItem(R.id.menu_search_clear_button).isVisible)
        activity.menuAction(R.id.menu_search_apply_button)
        // The search runs against the stub server, and once results are handed over the pager
        // returns to page 0.
        assertTrue(TestSupport.waitFor { activity.pager().currentItem == 0 })
        val shown = activity.nearMeTexts()
        assertTrue(shown.toString(), shown.contains("Ohio & Erie Canal Towpath Trail"))
        // Only the trail that matches the keyword is shown.
        assertFalse(shown.contains("Three Rivers Heritage Trail"))
        // Keyword results go without the near-me header.
        assertFalse(shown.contains("Search trails by name or location"))

        // Clear resets chips, range and fields, and hides itself.
        activity.openSearch()
        activity.menuAction(R.id.menu_search_clear_button)
        val types = view.findViewById<ChipGroup>(R.id.fragment_advanced_search_type_chip_group)
        // Clear leaves only the Any chip checked, both in the chips and in the fragment's own
        // list.
        val checked = (0 until types.childCount).map { types.getChildAt(it) as Chip }.filter { it.isChecked }.map { it.text.toString() }
        assertEquals(listOf("Any"), checked)
        assertEquals(listOf("Any"), search.selectedTypes)
        // The range returns to its full span of 0 to 25, and the keyword field is emptied.
        assertEquals(0, range.selectedMinValue)
        assertEquals(25, range.selectedMaxValue)
        assertEquals("", keyword.text.toString())
        // Clear hides itself once there is nothing left to clear.
        assertFalse(activity.toolbar().menu.findItem(R.id.menu_search_clear_button).isVisible)
    }

    @Test
    fun locationFieldListsServerPredictions() {
        val view = launch().openSearch().requireView()
        val location = view.findViewById<DelayAutoCompleteTextView>(R.id.fragment_advanced_search_location_edit_text)
        // The field is given focus before the text arrives, as when a user types into it.
        location.requestFocus()
        location.setText("Pitts")
        // The field waits for a pause in typing before it asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // Predictions are fetched from the stub server off the main thread, so the adapter fills
        // only after a wait.
        assertTrue(TestSupport.waitFor { location.adapter.count > 0 })
        val items = (0 until location.adapter.count).map { location.adapter.getItem(it) }
        // Both predictions from the server are listed, in this order.
        assertEquals(listOf("Pittsburgh, PA, USA", "Golden Triangle Bike Rentals, 600 River Ave, Pittsburgh, PA, USA"), items)
    }

    @Test
    fun nearMeListsNearbyTrailsThenLocationSearchResults() {
        // The fix is granted and reported before launch, so the near-me page finds it when it
        // first asks.
        TestSupport.giveLocation(40.44, -80.0)
        val activity = launch()
        // Nearby trails arrive from the server, so the page is polled until one shows.
        assertTrue(TestSupport.waitFor { activity.nearMeTexts().contains("Three Rivers Heritage Trail") })
        val nearby = activity.nearMeTexts()
        assertTrue(nearby.contains("Search trails by name or location"))
        assertTrue(nearby.contains("Montour Trail"))
        // A trail far from the fix is not listed.
        assertFalse(nearby.contains("Ohio & Erie Canal Towpath Trail"))
        // The app's shared last location has taken the fix given above.
        assertEquals(40.44, TrailLinkLocationManager.lastLocation!!.latitude, 1e-6)

        // Lifting a finger from the search prompt opens the search page, though the framework
        // recycles each touch event after dispatch and the next event reuses it.
        val list = activity.findViewById<RecyclerView>(R.id.fragment_trails_near_me_recycler_view)
        val prompt = (0 until list.childCount).map { list.getChildAt(it) }
                .first { "Search trails by name or location" in TestSupport.shownTexts(it) }
        // A down followed by an up makes a tap. Each event is recycled right after dispatch, so
        // the prompt must act on it during dispatch.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(0, 0, action, 1f, 1f, 0)
            prompt.dispatchTouchEvent(event)
            event.recycle()
        }
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1f, 1f, 0)
        // Idling lets the page change queued by the tap run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.pager().currentItem)

        // A typed location's results replace the nearby list.
        val search = activity.openSearch()
        // A typed location, not a keyword, so the results come from a location search.
        search.requireView().findViewById<EditText>(R.id.fragment_advanced_search_location_edit_text).setText("Peninsula, OH")
        activity.menuAction(R.id.menu_search_apply_button)
        assertTrue(TestSupport.waitFor { activity.pager().currentItem == 0 })
        val results = activity.nearMeTexts()
        assertTrue(results.toString(), results.contains("Ohio & Erie Canal Towpath Trail"))
        assertFalse(results.contains("Three Rivers Heritage Trail"))
        // As with keyword results, the near-me header is not shown.
        assertFalse(results.contains("Search trails by name or location"))
    }
}
