package org.caltevik.traillink

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.work.WorkManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.MainActivity
import org.caltevik.traillink.activity.RegisterActivity
import org.caltevik.traillink.activity.TrailDetailActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.dialogFragment.ReviewDialogFragment
import org.caltevik.traillink.intentService.DownloadService
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailTile
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.utility.TrailLinkPreferences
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
import org.robolectric.shadows.ShadowNetworkCapabilities

// Shared with TrailDetailTest: the screens as a user reaches them.

/** A new account signed up through the register screen, as a user does; it comes with its free map. */
internal fun signUp(): User {
    val app = RuntimeEnvironment.getApplication()
    val register = Robolectric.buildActivity(RegisterActivity::class.java, RegisterActivity.newInstance(app)).setup().get()
    val fields = mapOf(R.id.activity_register_first_name to "Ann", R.id.activity_register_last_name to "Walker",
            R.id.activity_register_zipcode to "15222", R.id.activity_register_email to "ann${System.nanoTime()}@example.com",
            R.id.activity_register_password to "long-enough-1")
    fields.forEach { (id, text) -> register.findViewById<EditText>(id).setText(text) }
    register.findViewById<View>(R.id.activity_register_register_button).performClick()
    assertTrue(TestSupport.waitFor { register.isFinishing })
    // The account refresh that sign-up schedules runs on WorkManager's thread; let it finish first.
    val work = WorkManager.getInstance(app)
    assertTrue(TestSupport.waitFor { work.getWorkInfosForUniqueWork("one_time_my_account").get().all { it.state.isFinished } })
    return RepositoryFactory.user.currentUser(Realm.getDefaultInstance())!!
}

/** The trail's detail screen, opened as the near-me list opens it, once its data has arrived. */
internal fun openTrail(trailId: Long): TrailDetailActivity {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(TrailDetailActivity::class.java, TrailDetailActivity.newInstance(app, trailId)).setup().get()
    assertTrue(TestSupport.waitFor { TestSupport.shownTexts(activity.window.decorView).contains("View this trail on the web") })
    // Its images, reviews and nearby trails follow.
    TestSupport.settle(1000)
    return activity
}

internal fun tap(activity: Activity, id: Int) {
    TestSupport.settle(100)
    activity.findViewById<View>(id).performClick()
    TestSupport.settle(100)
}

/** The trail ids the server holds for the account under [relation]. */
internal fun serverRelations(user: User, relation: String): String {
    val c = URL("${TestSupport.server.url}/v1.7/Accounts/${user.id}/Trails/?relation=$relation").openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", "OAuth oauth_token=\"${user.authToken}\"")
    return if (c.responseCode == 200) c.inputStream.reader().readText() else ""
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class DownloadTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.pointAppAtServer()
        // A device on Wi-Fi, as the "download over Wi-Fi only" default needs.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Robolectric creates content providers only when asked; on a device Picasso's starts with the app.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    private fun dialogTexts() = TestSupport.shownTexts((ShadowDialog.getLatestDialog() as MaterialDialog).view)

    private fun clickDialog(button: WhichButton) {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(button).performClick()
    }

    private fun tileFiles() = app.getExternalFilesDir(null)!!.walk().filter { it.name.endsWith(".jpeg") }.toList()

    /** Runs the service the detail screen started, as the platform does (its work on the service's own thread). */
    private fun runStartedService(done: () -> Boolean) {
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component?.className)
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        assertTrue(waitWithClock(done))
    }

    /** Waits with the clock running: Picasso hands its results over in batches 200 ms apart. */
    private fun waitWithClock(done: () -> Boolean) =
            TestSupport.waitFor(60000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); done() }

    /** Signed in with a new account: the free map unlocks [trailId], then the download runs. */
    private fun redeemFreeMapAndDownload(trailId: Long): Pair<User, TrailDetailActivity> {
        val user = signUp()
        val detail = openTrail(trailId)
        tap(detail, R.id.trail_detail_header_view_download_button)
        assertTrue(dialogTexts().contains("Redeem Free Map"))
        clickDialog(WhichButton.POSITIVE)
        assertTrue(TestSupport.waitFor { dialogTexts().contains("Download Trail Map for Offline Use?") })
        assertTrue(user.isTrailRedeemed(trailId))
        assertTrue(serverRelations(user, "FRE").contains("\"trailId\":$trailId"))
        clickDialog(WhichButton.POSITIVE)
        val trail = Realm.getDefaultInstance().where(Trail::class.java).equalTo("id", trailId).findFirst()!!
        // The service starts once the trail's lines (its bounds) have arrived, as on a device.
        assertTrue(TestSupport.waitFor { trail.trailLines.isNotEmpty() })
        TestSupport.settle(500)
        runStartedService { user.isTrailDownloaded(trailId) }
        return user to detail
    }

    @Test
    fun downloadGate() {
        val signedOut = openTrail(101)
        tap(signedOut, R.id.trail_detail_header_view_download_button)
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component?.className)

        val (user, detail) = redeemFreeMapAndDownload(101)
        val realm = Realm.getDefaultInstance()
        val trail = realm.where(Trail::class.java).equalTo("id", 101L).findFirst()!!
        val files = tileFiles()
        assertTrue(files.isNotEmpty())
        assertTrue(files.map { it.path }.toSet() == trail.trailTiles.map { it.tileUrl }.toSet())
        assertEquals(files.size, realm.where(TrailTile::class.java).findAll().size)
        assertTrue(TestSupport.waitFor { TestSupport.shownTexts(detail.window.decorView).contains("Downloaded") })

        // The free map is spent and a new account has no credits: the upgrade screen opens.
        val other = openTrail(102)
        tap(other, R.id.trail_detail_header_view_download_button)
        assertEquals(UpgradeActivity::class.java.name, shadowOf(other).nextStartedActivity.component?.className)

        tap(detail, R.id.trail_detail_header_view_download_button)
        assertTrue(dialogTexts().contains("Delete Download"))
        clickDialog(WhichButton.POSITIVE)
        assertTrue(files.none { it.exists() })
        assertTrue(trail.trailTiles.isEmpty())
        assertFalse(user.isTrailDownloaded(101))
        assertTrue(TestSupport.waitFor { TestSupport.shownTexts(detail.window.decorView).contains("Download") })
    }

    @Test
    fun reviewPromptAfterDownload() {
        redeemFreeMapAndDownload(106)
        assertTrue(TrailLinkPreferences.showReviewTimer)
        assertFalse(TrailLinkPreferences.hasShownReviewTimer)
        TrailLinkPreferences.setHasOnboardedV2(true)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.settle(300)
        // Rotated, the screen shows the same one prompt with its text.
        val main = controller.recreate().get()
        TestSupport.settle(300)
        val prompt = main.supportFragmentManager.findFragmentByTag(ReviewDialogFragment.TAG) as DialogFragment
        assertEquals(1, main.supportFragmentManager.fragments.count { it is ReviewDialogFragment })
        assertTrue(TestSupport.shownTexts(prompt.requireView()).any { it.startsWith("Thanks for downloading our trail maps!") })
        prompt.requireView().findViewById<View>(R.id.dialog_fragment_review_layout_one_yes_button).performClick()
        prompt.requireView().findViewById<View>(R.id.dialog_fragment_review_layout_two_no_thanks_button).performClick()
        TestSupport.settle(300)
        assertTrue(TrailLinkPreferences.hasShownReviewTimer)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.settle(300)
        assertNull(again.supportFragmentManager.findFragmentByTag(ReviewDialogFragment.TAG))
    }

    @Test
    fun freeMapAvailabilityAnswers() {
        val realm = Realm.getDefaultInstance()
        val user = signUp()
        fun check(token: String, expectedCode: Int, expectedFreeMap: Boolean) {
            var code = 0
            ClientFactory.trail.checkAvailabilityForFreeTrail(realm, user.id, token, user.authTokenSecret)
                    .subscribe({ code = it.code() }, {})
            assertTrue(TestSupport.waitFor { code != 0 })
            assertEquals(expectedCode, code)
            assertEquals(expectedFreeMap, user.hasFreeTrail)
        }
        // Not used yet: the server finds no free redemption, so the free map is there.
        user.toggleFreeTrailWithTransaction(realm, false)
        check(user.authToken, 404, true)
        // Used: the server lists the redemption.
        var redeemed = false
        ClientFactory.trail.addRedeemedFreeToTrail(realm, user.id, 101).subscribe({ redeemed = it }, {})
        assertTrue(TestSupport.waitFor { redeemed })
        user.toggleFreeTrailWithTransaction(realm, true)
        check(user.authToken, 200, false)
        // Any other answer (here an unknown token) counts as no free map.
        user.toggleFreeTrailWithTransaction(realm, true)
        check("unknown-token", 401, false)
    }

    @Test
    fun downloadServiceResultCodes() {
        val codes = mutableListOf<Int>()
        val titles = mutableListOf<String?>()
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                codes += resultCode
                titles += resultData?.getString("Title")
            }
        }
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun intentFor(trailId: Long?) = android.content.Intent(app, DownloadService::class.java)
                .putExtra(app.getString(R.string.map_download_receiver), receiver)
                .also { intent -> trailId?.let { intent.putExtra(app.getString(R.string.trail_id), it) } }
        fun run(trailId: Long?) {
            codes.clear()
            Robolectric.buildService(DownloadService::class.java, intentFor(trailId)).create().startCommand(0, 1)
            assertTrue(waitWithClock { codes.lastOrNull() in listOf(1, 2, 3, 4) })
        }
        fun notifiedText() = shadowOf(notifications).getNotification(1)?.extras?.getCharSequence("android.text")?.toString()

        run(null)
        assertEquals(listOf(3), codes)
        // The service's thread posts the result before it notifies, so the notice may come a moment later.
        assertTrue(waitWithClock { notifiedText() == app.getString(R.string.service_download_trailid_error) })
        run(9999)
        assertEquals(listOf(4), codes)
        assertTrue(waitWithClock { notifiedText() == app.getString(R.string.service_download_trail_error) })

        val user = signUp()
        val realm = Realm.getDefaultInstance()
        var stored = false
        ClientFactory.trail.trailWithId(realm, 106).subscribe({ stored = true }, {})
        assertTrue(TestSupport.waitFor { stored })
        run(106)
        // Progress (5) for every tile but the last, then finished (1) with the trail's title.
        assertTrue(codes.size > 1 && codes.dropLast(1).all { it == 5 } && codes.last() == 1)
        assertEquals("Capital Crescent Trail", titles.last())
        assertTrue(user.isTrailDownloaded(106))
        // Already downloaded: finished at once, no tile fetched again.
        run(106)
        assertEquals(listOf(1), codes)

        // Two downloads queued on one service: each finishes, with its own tiles.
        storeTrail(101)
        storeTrail(102)
        codes.clear()
        val service = Robolectric.buildService(DownloadService::class.java, intentFor(101)).create()
        service.startCommand(0, 1)
        service.withIntent(intentFor(102)).startCommand(0, 2)
        assertTrue(waitWithClock { codes.count { it == 1 } == 2 && user.isTrailDownloaded(102) })
        for (trailId in listOf(101L, 102L)) {
            val tiles = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()!!.trailTiles
            assertTrue(tiles.isNotEmpty() && tiles.all { it.trailId == trailId })
        }
    }
}
