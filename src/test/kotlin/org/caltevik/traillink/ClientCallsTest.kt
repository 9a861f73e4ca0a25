/*
 * Tests the app's network clients against the server that TestSupport.pointAppAtServer sets up,
 * checking each answer and what the call stores in Realm. The helper await subscribes as the app
 * does and runs the main looper until a value or error comes back, so a test can assert on an
 * exception type or HTTP code directly. The first test is one account's lifecycle, and its steps
 * must stay in order: each one uses the tokens, user or trails stored by earlier steps. The other
 * tests check the login-answer parser, how the user mapper merges partial answers, and that a
 * failed mapping leaves nothing written.
 */
package org.caltevik.traillink

import com.sun.net.httpserver.HttpServer
import io.reactivex.Observable
import io.realm.Realm
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Date
import java.util.TimeZone
import org.caltevik.traillink.fragment.SearchSortType
import org.caltevik.traillink.model.dto.ReceiptDto
import org.caltevik.traillink.model.dto.TrailReviewDto
import org.caltevik.traillink.model.dto.UserDto
import org.caltevik.traillink.network.clients.asymmetricalPairs
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Review
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.work.manager.TrailLinkWorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/** Subscribes as the app does and runs the main looper until the first value or error, which it returns. */
internal fun <T> await(observable: Observable<T>): Any {
    // out stays null until either callback fires, so the wait condition also means "an answer
    // came"; an error is returned as its Throwable, not thrown.
    var out: Any? = null
    observable.subscribe({ out = it }, { out = it })
    assertTrue("no answer", TestSupport.waitFor { out != null })
    return out!!
}

/** A new account on the server, made through the app's own client; returns its e-mail. */
internal fun newAccount(password: String = "secret-pass"): String {
    // nanoTime makes each call's address different, so repeated calls and runs ask the server for
    // a new account each time.
    val email = "t1-${System.nanoTime()}@example.org"
    val dto = UserDto().apply { this.email = email; this.password = password; firstName = "Ann"; lastName = "Lee"; zip = "15222" }
    // On success the create call answers with a String; a failure would come back as a Throwable
    // and fail this check.
    assertTrue(await(ClientFactory.user.createAccount(dto)) is String)
    return email
}

/** Job 16 (the client calls no screen makes) and the rules under the clients. */
@RunWith(RobolectricTestRunner::class)
class ClientCallsTest {

    /**
     * Every test starts pointed at the shared server; aFailedMappingRollsTheWholeAnswerBack calls
     * this again to undo its own host override.
     */
    @Before
    fun setUp() = TestSupport.pointAppAtServer()

    @Test
    fun clientCallsAnswerAndStoreWhatTheAppReads() {
        val realm = Realm.getDefaultInstance()
        assertEquals(true, await(ClientFactory.mobile.checkAndroidVersion()))

        val email = newAccount()
        // The login answer is a query string; asymmetricalPairs splits it into the OAuth token and
        // secret that the account fetch needs.
        val pairs = (await(ClientFactory.user.login(email, "secret-pass")) as String).asymmetricalPairs()
        val user = await(ClientFactory.user.getCurrentAccount(realm, pairs["oauth_token"]!!, pairs["oauth_token_secret"]!!)) as User
        // assertSame shows that the fetched account and the repository's current user are the same
        // managed object.
        assertSame(user, RepositoryFactory.user.currentUser(realm))

        // A favourite of a trail not stored here: the account refresh, on its worker thread,
        // fetches the trail and stores the relation.
        assertEquals(true, await(ClientFactory.trail.addFavoriteToTrail(realm, user.id, 104)))
        // The favourite is not stored locally yet. Only the worker's account refresh adds it,
        // which the next two lines wait for.
        assertFalse(user.isTrailFavorited(104))
        TrailLinkWorkManager.initializeMyAccountOneTimeWorker(RuntimeEnvironment.getApplication())
        assertTrue(TestSupport.waitFor { user.isTrailFavorited(104) })

        val review = TrailReviewDto().apply { rating = 4; title = "Good"; reviewText = "<b>Flat</b> and shady" }
        // The review text is sent with HTML markup; the stored body checked below has its tags
        // stripped.
        val reviewId = await(ClientFactory.review.addReview(realm, 101, review)) as Long
        // The account's reviews are fetched again behind the answer.
        assertTrue(TestSupport.waitFor { user.reviews.any { it.id == reviewId } })
        val stored = realm.where(Review::class.java).equalTo("id", reviewId).findFirst()!!
        assertEquals(listOf<Any?>("Flat and shady", 4, 101L), listOf(stored.body, stored.rating, stored.trailId))

        // Trail 101 must be stored before images can be attached to it.
        await(ClientFactory.trail.trailWithId(realm, 101))
        val imageId = await(ClientFactory.image.addImageForTrail(realm, 101, "image/png", byteArrayOf(1, 2, 3))) as Long
        val trail = await(ClientFactory.image.imagesForTrail(realm, 101)) as Trail
        // Trail 101 already held images 9001 to 9003 on the server; the upload comes last and is
        // credited to the account's first and last name.
        assertEquals(listOf(9001L, 9002L, 9003L, imageId), trail.trailImages.map { it.id })
        assertEquals("Ann Lee", trail.trailImages.last().username)

        val receipt = await(ClientFactory.receipt.addReceipt(realm, ReceiptDto("org.caltevik.traillink", "unlimited", "order", "token")))
        // The receipt is refused; await hands the error back as an HttpException, so its code can
        // be read.
        assertEquals(402, (receipt as HttpException).code())

        @Suppress("UNCHECKED_CAST")
        val itineraries = await(ClientFactory.itinerary.getItineraries(realm)) as List<Trail>
        // Itineraries come back in the server's order, 103 before 101, and each trail is stored
        // with a link from its itinerary back to the same object.
        assertEquals(listOf(103L, 101L), itineraries.map { it.id })
        val gap = realm.where(Trail::class.java).equalTo("id", 103L).findFirst()!!
        assertTrue(gap.hasItinerary && gap.itinerary!!.trail === gap)
        assertEquals(listOf("Great Allegheny Passage", "Pennsylvania, Maryland"), listOf(gap.title, gap.states))

        assertEquals(true, await(ClientFactory.user.deleteAccount(realm, user.id)))
        // Once the account is deleted, logging in with its old credentials is refused with 403.
        assertEquals(403, (await(ClientFactory.user.login(email, "secret-pass")) as HttpException).code())
    }

    @Test
    fun asymmetricalPairsKeepsTheLastRepeatDecodesValuesAndLeavesKeysRaw() {
        // The key a appears twice and the later 2 wins. In x+y%2Bz, + decodes to a space and %2B
        // to a plus, giving "x y+z". The key c%20d stays encoded while its value %26%3D becomes
        // "&=".
        assertEquals(hashMapOf("a" to "2", "b" to "x y+z", "c%20d" to "&="), "a=1&b=x+y%2Bz&a=2&c%20d=%26%3D".asymmetricalPairs())
        assertTrue("".asymmetricalPairs().isEmpty())
        // An empty or missing value reads as empty, and the rest of the answer is still read.
        assertEquals(hashMapOf("a" to "", "b" to "2", "c" to ""), "a=&b=2&c".asymmetricalPairs())
    }

    @Test
    fun userMapKeepsStoredFieldsReadsTheExpiryAndDecidesSubscriber() {
        val realm = Realm.getDefaultInstance()
        // setDefault changes the zone for the whole process, so the old zone is saved and restored
        // in the finally block.
        val zone = TimeZone.getDefault()
        // The "Z" is UTC whatever the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"))
        try {
            // User.map writes to Realm, so every mapping here runs inside one open transaction.
            realm.beginTransaction()
            val user = User.map(realm, UserDto().apply {
                acctId = 7; email = "a@b.org"; firstName = "Ann"; city = "Moab"; zip = "84532"; imageId = 55; photoCount = 3
                // The 2031 date is in the future, so the user counts as a subscriber; the 2001
                // date below is past, so they do not.
                subscriptionExpireDate = "2031-06-01 12:30:00Z"
            })
            assertEquals(Date.from(Instant.parse("2031-06-01T12:30:00Z")), user.expirationDate)
            assertTrue(user.isSubscriber)

            val partial = UserDto().apply { acctId = 7; email = "new@b.org" }
            assertSame(user, User.map(realm, partial))
            // Only the e-mail comes from the partial answer. Its missing first name is stored as
            // "", while city, zip, imageId and photoCount keep their earlier values.
            assertEquals(listOf<Any?>("new@b.org", "", "Moab", "84532", 55L, 3), listOf(user.email, user.firstName, user.city, user.zip, user.imageId, user.photoCount))
            assertNull(user.expirationDate)
            assertFalse(user.isSubscriber)

            User.map(realm, partial.apply { subscriptionExpireDate = "2001-01-01 00:00:00Z" })
            assertEquals(Date.from(Instant.parse("2001-01-01T00:00:00Z")), user.expirationDate)
            assertFalse(user.isSubscriber)
            // An expiry that does not parse, such as "soon", sets the date to null and throws no
            // error.
            User.map(realm, partial.apply { subscriptionExpireDate = "soon" })
            assertNull(user.expirationDate)
            realm.commitTransaction()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aFailedMappingRollsTheWholeAnswerBack() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // Trail 101 is stored first so the test can tell whether the answer's "Changed" title
        // overwrote it.
        realm.createObject(Trail::class.java, 101L).title = "Stored"
        realm.commitTransaction()
        // An answer whose third trail has no id, which the mapper can't store.
        val body = """[{"trailId":101,"trailName":"Changed"},{"trailId":999,"trailName":"New"},{"trailName":"No id"}]""".toByteArray()
        // Port 0 lets the system choose a free port; traillink.host then sends the clients to this
        // one-off server.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("traillink.host", "http://127.0.0.1:${server.address.port}")
        try {
            // The mapper's failure on the third trail reaches the subscriber as an
            // IllegalArgumentException.
            assertTrue(await(ClientFactory.search.trailSearch(realm, mapOf("keyword" to "x"), SearchSortType.Name)) is IllegalArgumentException)
        } finally {
            server.stop(0)
            // This puts the shared server back even if the assertion above fails.
            TestSupport.pointAppAtServer()
        }
        assertFalse(realm.isInTransaction)
        // Trail 999 is absent and 101 keeps "Stored", so the writes for the first two trails were
        // undone along with the third.
        assertEquals(listOf(101L), realm.where(Trail::class.java).findAll().map { it.id })
        assertEquals("Stored", realm.where(Trail::class.java).equalTo("id", 101L).findFirst()!!.title)

        // Lines for a trail that is not stored: an error, and no write left open.
        assertTrue(await(ClientFactory.trailLine.getTrailLines(realm, 102)) is IllegalStateException)
        assertFalse(realm.isInTransaction)
    }
}
