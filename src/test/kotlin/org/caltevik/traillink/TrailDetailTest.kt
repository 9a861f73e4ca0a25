/*
 * Checks the trail detail screen for trail 101 from the stub server: its sections, the favourite
 * and complete buttons for signed-out and signed-in users, and how itinerary answers are written
 * into Realm. The first two tests go through the screen and run the main looper while waiting for
 * network answers. The last calls the Itinerary mapping directly, inside one Realm transaction
 * that it opens and commits itself.
 */
package org.caltevik.traillink

import android.view.View
import io.realm.Realm
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.model.dto.ItineraryDetailDto
import org.caltevik.traillink.model.dto.ItineraryDto
import org.caltevik.traillink.realm.Itinerary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class TrailDetailTest {
    @Before
    fun setUp() = TestSupport.pointAppAtServer()

    @Test
    fun showsTheTrailSections() {
        val detail = openTrail(101)
        val expected = listOf(
                "Three Rivers Heritage Trail", "Pennsylvania", "2 Reviews",          // header
                "33.0 mi", "Asphalt, Concrete", "Rail-Trail",                        // content
                "Description", "Itinerary",                                          // description, itinerary
                "Nearby Trails", "Montour Trail", "Great Allegheny Passage",         // nearby
                "Reviews (2)", "Great city ride", "Busy on weekends",                // reviews
                "View this trail on the web")                                        // footer
        // containsAll ignores order and extra texts, so this checks that each section has loaded,
        // not how the sections are laid out.
        assertTrue(TestSupport.waitFor { TestSupport.shownTexts(detail.window.decorView).containsAll(expected) })
        val texts = TestSupport.shownTexts(detail.window.decorView)
        // The description is checked only by its start.
        assertTrue(texts.any { it.startsWith("A riverfront loop through downtown Pittsburgh") })
        // The itinerary row names the trail again, below the header.
        assertEquals(2, texts.count { it == "Three Rivers Heritage Trail" })
    }

    @Test
    fun favouriteAndComplete() {
        val signedOut = openTrail(101)
        tap(signedOut, R.id.trail_detail_header_favorite_button)
        // Signed out, the favourite button sends the user to log in instead of changing anything.
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component?.className)

        val user = signUp()
        val detail = openTrail(101)
        tap(detail, R.id.trail_detail_header_favorite_button)
        tap(detail, R.id.trail_detail_header_view_complete_button)
        // The user's state is polled, because both changes go through the server.
        assertTrue(TestSupport.waitFor { user.isTrailFavorited(101) && user.isTrailCompleted(101) })
        // The server's own favourite and completed lists also hold the trail.
        assertTrue(serverRelations(user, "FAV").contains("\"trailId\":101"))
        assertTrue(serverRelations(user, "CMP").contains("\"trailId\":101"))
        // The header button shows as selected, and the complete button reads Completed.
        assertTrue(TestSupport.waitFor {
            detail.findViewById<View>(R.id.trail_detail_header_favorite_button).isSelected &&
                    TestSupport.shownTexts(detail.window.decorView).contains("Completed")
        })

        tap(detail, R.id.trail_detail_header_favorite_button)
        tap(detail, R.id.trail_detail_header_view_complete_button)
        assertTrue(TestSupport.waitFor { !user.isTrailFavorited(101) && !user.isTrailCompleted(101) })
        // Tapping again removes the trail from both server lists, leaving them empty.
        assertEquals("", serverRelations(user, "FAV"))
        assertEquals("", serverRelations(user, "CMP"))
    }

    @Test
    fun itineraryMapping() {
        val realm = Realm.getDefaultInstance()
        fun dto(id: Long, name: String?) = ItineraryDto().apply {
            apiId = id; trailName = name; description = "<p>Ride &amp; stay</p>\n<p>two days</p>"
            length = 12.5; imagethumb = "not-a-number"; isTopTrail = true
        }
        // Itinerary.map writes Realm objects, so it runs inside a transaction, which is committed
        // at the end.
        realm.beginTransaction()
        val trails = Itinerary.map(realm, listOf(dto(901, "zephyr <b>Loop</b>"), dto(902, "Allegheny Days")), true)
        // HTML in the trail name is stripped to plain text, and the result puts 902 first even
        // though it was passed second.
        assertEquals(listOf("Allegheny Days", "zephyr Loop"), trails.map { it.title })
        val trail = trails[1]
        // The trail and its itinerary both take the dto's apiId.
        assertEquals(901L, trail.id)
        assertEquals(901L, trail.itinerary!!.id)
        assertTrue(trail.hasItinerary)
        // A thumbnail value that is not a number leaves imageId at 0.
        assertEquals(0L, trail.imageId)
        // The short content drops the tags, decodes &amp; and joins the paragraphs with a space.
        assertEquals("Ride & stay two days", trail.itinerary!!.contentShort)
        // A partial answer keeps what is stored; isTopTrail is always written.
        Itinerary.map(realm, ItineraryDto().apply { apiId = 901 })
        assertEquals("zephyr Loop", trail.title)
        assertEquals(12.5, trail.lengthInMiles, 0.0)
        // isTopTrail goes back to false, because the new dto's default is written.
        assertFalse(trail.isTopTrail)

        val longHtml = "<p>" + "a".repeat(250) + "</p>"
        Itinerary.mapItineraryDetail(realm, 901, ItineraryDetailDto().apply { contentHtml = longHtml; bannerImgId = "77" })
        assertEquals(longHtml, trail.itinerary!!.content)
        // The short content is cut to its first 100 characters.
        assertEquals("a".repeat(100), trail.itinerary!!.contentShort)
        // An empty detail answer keeps the stored content and banner id.
        Itinerary.mapItineraryDetail(realm, 901, ItineraryDetailDto())
        assertEquals(longHtml, trail.itinerary!!.content)
        assertEquals("77", trail.itinerary!!.bannerImageId)
        realm.commitTransaction()
    }
}
