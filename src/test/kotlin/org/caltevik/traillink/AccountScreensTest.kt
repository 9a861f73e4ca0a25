/*
 * Robolectric tests that drive the app's screens against the server TestSupport points the app at
 * before each test, reading results from views, preferences, the stored user and the intents each
 * screen starts. Helpers create and sign in a fresh account through the network clients, launch
 * MainActivity, switch its bottom-bar pages and tap list rows; asynchronous work is awaited with
 * TestSupport.waitFor and settle rather than by assuming it is done. The last test checks
 * MyTrailsType on an in-memory User with no screen at all.
 */
package org.caltevik.traillink

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.github.piasy.biv.view.BigImageView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.Date
import org.caltevik.traillink.activity.GalleryActivity
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.MainActivity
import org.caltevik.traillink.activity.PhotosActivity
import org.caltevik.traillink.activity.ReviewsActivity
import org.caltevik.traillink.activity.TutorialActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.fragment.MyTrailsType
import org.caltevik.traillink.model.dto.UserDto
import org.caltevik.traillink.network.clients.asymmetricalPairs
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.utility.TrailLinkPreferences
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog

/** Jobs 12-15a: reviews, photos, gallery, account image, my trails, profile, settings, upgrade, tutorial; and MyTrailsType. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class AccountScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.pointAppAtServer()

    /** A new account, created and signed in through the app's clients as the login screen does. */
    private fun signIn(): User {
        // nanoTime keeps each e-mail unique, so account creation does not run into an address an
        // earlier test already took.
        val email = "t4-${System.nanoTime()}@example.com"
        val dto = UserDto().apply { this.email = email; password = "long-enough-1"; firstName = "Ann"; lastName = "Walker" }
        var user: User? = null
        // Creates the account, logs in with the same password, then fetches the current account
        // with the login's oauth token and secret; that last call is given the default Realm and
        // yields the User.
        ClientFactory.user.createAccount(dto).flatMap { ClientFactory.user.login(email, "long-enough-1") }
                .flatMap { val p = it.asymmetricalPairs()
                    ClientFactory.user.getCurrentAccount(Realm.getDefaultInstance(), p["oauth_token"]!!, p["oauth_token_secret"]!!) }
                .subscribe({ user = it }, {})
        assertTrue(TestSupport.waitFor { user != null })
        return user!!
    }

    /**
     * setup() takes the activity through create, start and resume, so its pages and first screens
     * exist on return.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The launcher's bottom-bar page [index], once it has resumed. */
    private fun MainActivity.page(index: Int): Fragment {
        val bar = findViewById<BottomNavigationView>(R.id.main_bottom_navigation)
        // Selecting the menu item switches the pager; idling the main looper lets the page
        // fragment be created and resumed before it is looked up.
        bar.selectedItemId = bar.menu.getItem(index).itemId
        shadowOf(Looper.getMainLooper()).idle()
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which
        // here is the page's position.
        return supportFragmentManager.findFragmentByTag("f$index")!!
    }

    private fun RecyclerView.tapPosition(position: Int) {
        // The first wait lets the list lay out so the view holder at that position exists; the
        // second lets the click's work finish.
        TestSupport.settle(100)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestSupport.settle(100)
    }

    /**
     * Robolectric hands out each started intent once; null means nothing more was started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /** Every screen started since the last look, latest first. */
    private fun startedScreens(activity: Activity) =
            generateSequence { started(activity) }.map { it.component?.className }.toList()

    @Test
    fun reviewsPhotosGalleryAndAccountImage() {
        val reviews = Robolectric.buildActivity(ReviewsActivity::class.java, ReviewsActivity.newInstance(app, 101)).setup().get()
        val reviewList = reviews.findViewById<RecyclerView>(R.id.activity_reviews_recycler)
        // Both expected review titles must show, and one other title must not.
        assertTrue(TestSupport.waitFor { TestSupport.shownTexts(reviewList).containsAll(listOf("Great city ride", "Busy on weekends")) })
        assertFalse(TestSupport.shownTexts(reviewList).contains("Tunnels and trestles"))

        storeTrail(101)
        val photos = Robolectric.buildActivity(PhotosActivity::class.java, PhotosActivity.newInstance(app, 101)).setup().get()
        val grid = photos.findViewById<RecyclerView>(R.id.activity_photos_recycler)
        // Trail 101 is expected to have three photos.
        assertTrue(TestSupport.waitFor { grid.adapter!!.itemCount == 3 })
        // Each photo loads from the image server.
        assertTrue(TestSupport.waitFor { (0..2).all { grid.findViewHolderForAdapterPosition(it)?.itemView
                ?.findViewById<ImageView>(R.id.item_photo_photo)?.drawable is BitmapDrawable } })
        // Tapping the second photo starts the gallery, whose pager must then open on index 1, the
        // tapped photo.
        grid.tapPosition(1)
        val galleryIntent = started(photos)
        assertEquals(GalleryActivity::class.java.name, galleryIntent.component?.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, galleryIntent).setup().get()
        val pager = gallery.findViewById<ViewPager>(R.id.activity_gallery_view_pager)
        TestSupport.settle(100)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertTrue(TestSupport.shownTexts(pager).containsAll(listOf("The Point", "Where the rivers meet")))
        // The tapped photo's page holds that photo's image, as the server gives it.
        val shown = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<BigImageView>(R.id.trail_gallery_detail_item_image_view) }
                .single { it.contentDescription == "The Point" }
        assertTrue(TestSupport.waitFor { shown.currentImageFile != null })
        // The gallery's image file must match, byte for byte, a direct download of the large image
        // URL.
        assertArrayEquals(URL(TrailImage.urlForImage("The Point", 9002, "lg")).readBytes(), shown.currentImageFile.readBytes())

        // The profile header's image picks an image and sends it.
        val user = signIn()
        // A new account starts with no image id.
        assertEquals(0L, user.imageId)
        // Location granted, so the near-me page asks for no permission that would take the picker's answer.
        TestSupport.giveLocation(40.44, -80.0)
        val main = launch()
        // Bottom-bar page 3 is the profile.
        main.page(3)
        TestSupport.settle(100)
        main.findViewById<View>(R.id.profile_header_profile_image).performClick()
        TestSupport.settle(100)
        // The header click must start a picker for a result; its request code is needed to answer
        // it.
        val forResult = shadowOf(main).nextStartedActivityForResult
        val pick = forResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // A made-up content URI; the shadow content resolver serves it the bytes of a small image
        // downloaded from the image server.
        val picked = Uri.parse("content://org.caltevik.traillink.test.picker/images/7")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(URL(TrailImage.urlForImage("", 9003, "sm")).readBytes()))
        // The picker's answer, as ComponentActivity.onActivityResult hands it to the fragment.
        main.activityResultRegistry.dispatchResult(forResult.requestCode, Activity.RESULT_OK, Intent().setData(picked))
        // The upload's outcome shows on the signed-in User object, whose imageId leaves 0.
        assertTrue(TestSupport.waitFor { user.imageId != 0L })
        // The header shows the new image, loaded back from the server.
        assertTrue(TestSupport.waitFor { main.findViewById<ImageView>(R.id.profile_header_profile_image).drawable is BitmapDrawable })
    }

    @Test
    fun myTrailsProfileAndSettings() {
        // The favorite is added through the client before MainActivity starts, so the My Trails
        // page finds it when it loads.
        val user = signIn()
        storeTrail(101)
        var done = false
        ClientFactory.trail.addFavoriteToTrail(Realm.getDefaultInstance(), user.id, 101).subscribe({ done = true }, {})
        assertTrue(TestSupport.waitFor { done })

        val main = launch()
        // Page 2 is My Trails.
        val myTrails = main.page(2)
        val lists = myTrails.requireView().findViewById<RecyclerView>(R.id.fragment_my_trails_recycler_view)
        // The Favorites list shows the favorited trail by name.
        assertTrue(TestSupport.waitFor { TestSupport.shownTexts(lists).containsAll(listOf("Favorites", "Three Rivers Heritage Trail")) })
        lists.tapRow("Completed")
        // The Completed list lacks the trail and shows its empty message instead.
        assertFalse("Three Rivers Heritage Trail" in TestSupport.shownTexts(lists))
        assertTrue("You have no Completed trails" in TestSupport.shownTexts(myTrails.requireView()))
        // Downloaded lists are for subscribers.
        lists.tapRow("Downloaded")
        // Without a subscription the Downloaded row starts UpgradeActivity instead of showing a
        // list.
        assertEquals(UpgradeActivity::class.java.name, started(main).component?.className)

        val profile = main.page(3)
        val rows = profile.requireView().findViewById<RecyclerView>(R.id.fragment_profile_recycler_view)
        // The header shows the first and last name given at sign-up.
        assertTrue(TestSupport.waitFor { TestSupport.shownTexts(rows).containsAll(listOf("Ann Walker", "My Reviews", "0", "My Photos")) })
        rows.tapRow("My Reviews")
        val mine = started(main)
        assertEquals(ReviewsActivity::class.java.name, mine.component?.className)
        // Opened from the profile, the reviews screen carries no trail_id extra.
        assertFalse(mine.hasExtra("trail_id"))
        rows.tapRow("My Photos")
        assertEquals(PhotosActivity::class.java.name, started(main).component?.className)

        val settings = main.page(4)
        val settingRows = settings.requireView().findViewById<RecyclerView>(R.id.fragment_settings_recycler_view)
        TestSupport.settle(100)
        // The download switch's preference starts true and one click turns it false.
        assertTrue(TrailLinkPreferences.getDownloadOverWifi())
        settingRows.findViewById<SwitchCompat>(R.id.item_settings_download_switch).performClick()
        TestSupport.settle(100)
        assertFalse(TrailLinkPreferences.getDownloadOverWifi())
        // Scrolled back into view, the row is bound again and the choice stays.
        settingRows.adapter!!.notifyDataSetChanged()
        TestSupport.settle(100)
        assertFalse(TrailLinkPreferences.getDownloadOverWifi())
        // Signed up without a user name, the account goes by its e-mail.
        assertTrue(TestSupport.shownTexts(settingRows).any { it.startsWith("Logged in as ${user.email}.\n") })
        // Log Out sets the signed-in id to 0, and no stored user has that id.
        settingRows.tapRow("Log Out")
        assertNull(RepositoryFactory.user.currentUser(Realm.getDefaultInstance()))
        // Once logged out, the settings list offers Log In, which starts LoginActivity.
        settingRows.tapRow("Log In")
        assertEquals(LoginActivity::class.java.name, started(main).component?.className)
    }

    @Test
    fun upgradeAnswersUnpaidAndGrantsNothing() {
        val user = signIn()
        // With no test purchase token, the billing flow ends without a purchase.
        BillingClient.testPurchaseToken = null
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, UpgradeActivity.newInstance(app)).setup().get()
        upgrade.findViewById<View>(R.id.upgrade_subscribe_button).performClick()
        // A longer wait lets the billing answer arrive and the error dialog appear.
        TestSupport.settle(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(TestSupport.shownTexts(dialog.window!!.decorView).contains("The purchase was not completed."))
        // The screen stays open and the user gains no subscription.
        assertFalse(upgrade.isFinishing)
        assertFalse(user.isSubscriber)
    }

    @Test
    fun tutorialOnFirstLaunchOnly() {
        // Robolectric gives each test fresh preferences, so this launch counts as the first.
        assertFalse(TrailLinkPreferences.getHasOnboardedV2())
        assertTrue(TutorialActivity::class.java.name in startedScreens(launch()))
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, Intent(app, TutorialActivity::class.java)).setup().get()
        // The done button must both finish the tutorial and record the onboarding in preferences.
        tutorial.findViewById<View>(R.id.tutorial_done_button).performClick()
        assertTrue(tutorial.isFinishing)
        assertTrue(TrailLinkPreferences.getHasOnboardedV2())
        // A second launch, with onboarding recorded, starts no tutorial.
        assertFalse(TutorialActivity::class.java.name in startedScreens(launch()))
    }

    @Test
    fun myTrailsTypeListsCountsAndEnablesPerUser() {
        // An unmanaged User built in memory; no Realm or server is involved.
        val user = User().apply {
            favoriteTrailCount = 2; completedTrailCount = 4; subscriptionTrailCount = 3; tokenTrailCount = 2
            downloadedTrails.add(Trail())
        }
        val all = MyTrailsType.values().toList()
        // from maps 0 to 3 to the entries in declaration order and gives null past them.
        assertEquals(all, (0..3).map { MyTrailsType.from(it) })
        assertNull(MyTrailsType.from(4))
        // Favorites 2 and Completed 4 come straight from the counts, Purchased adds subscription
        // and token counts, 3 + 2 = 5, and Downloaded counts the one downloaded trail.
        assertEquals(listOf("2", "4", "5", "1"), all.map { it.countForType(user) })
        // Without a subscription only Downloaded is off, with its disabled image.
        assertEquals(listOf(true, true, true, false), all.map { it.enabledForType(user) })
        assertEquals(R.drawable.ic_download_disabled_green, MyTrailsType.Downloaded.imageForType(false))
        assertEquals(R.drawable.ic_download_green, MyTrailsType.Downloaded.imageForType(true))
        // An expiration a minute in the past still leaves Downloaded off.
        user.expirationDate = Date(System.currentTimeMillis() - 60000)
        assertFalse(MyTrailsType.Downloaded.enabledForType(user))
        // An expiration a minute ahead turns every type on.
        user.expirationDate = Date(System.currentTimeMillis() + 60000)
        assertTrue(all.all { it.enabledForType(user) })
        // No type links out to the website.
        assertTrue(all.none { it.navigatesToWebsite() || it.websiteUrl() != null })
    }
}
