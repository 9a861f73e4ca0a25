package org.caltevik.traillink

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import io.realm.Realm
import java.io.File
import org.caltevik.traillink.activity.GalleryActivity
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.MainActivity
import org.caltevik.traillink.activity.MapActivity
import org.caltevik.traillink.activity.PhotosActivity
import org.caltevik.traillink.activity.RegisterActivity
import org.caltevik.traillink.activity.ReviewsActivity
import org.caltevik.traillink.activity.TermsActivity
import org.caltevik.traillink.activity.TrailDetailActivity
import org.caltevik.traillink.activity.TutorialActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.network.factory.ClientFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches a screen the way the platform does, application first,
 * with the stub API server running and the app pointed at it, then writes a PNG screenshot and
 * prints the texts on screen. -Dscreen=Main (the launcher) or another activity's name;
 * -Dtrail=<id> for the trail screens; -Dlocation=lat,lon for the device's position.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class AppStart {
    @Test
    fun start() {
        TestSupport.pointAppAtServer()
        val (lat, lon) = System.getProperty("location", "40.44,-80.0").split(",").map { it.toDouble() }
        TestSupport.giveLocation(lat, lon)
        val context = RuntimeEnvironment.getApplication()
        val trailId = System.getProperty("trail", "101").toLong()
        val screen = System.getProperty("screen", "Main")
        if (screen in listOf("Photos", "Gallery", "Map")) {
            // These open from the trail's detail screen, which has stored the trail by then.
            var stored = false
            ClientFactory.trail.trailWithId(Realm.getDefaultInstance(), trailId).subscribe({ stored = true }, { throw it })
            TestSupport.waitFor { stored }
            // The gallery opens from the photos screen, which has stored the trail's images.
            if (screen == "Gallery") {
                stored = false
                ClientFactory.image.imagesForTrail(Realm.getDefaultInstance(), trailId).subscribe({ stored = true }, { throw it })
                TestSupport.waitFor { stored }
            }
        }
        val intent = when (screen) {
            "Main" -> Intent(context, MainActivity::class.java)
            "Login" -> LoginActivity.newInstance(context)
            "Register" -> Intent(context, RegisterActivity::class.java)
            "TrailDetail" -> TrailDetailActivity.newInstance(context, trailId)
            "Reviews" -> ReviewsActivity.newInstance(context, trailId)
            "Photos" -> PhotosActivity.newInstance(context, trailId)
            "Gallery" -> GalleryActivity.newInstance(context, trailId, 0)
            "Map" -> Intent(context, MapActivity::class.java)
                .putExtra(context.getString(R.string.trail_id), trailId)
                .putExtra(context.getString(R.string.show_poi), true)
            "Upgrade" -> UpgradeActivity.newInstance(context)
            "Tutorial" -> Intent(context, TutorialActivity::class.java)
            "Terms" -> TermsActivity.newInstance(context)
            else -> throw IllegalArgumentException("Unknown screen $screen")
        }
        val activity: Activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get()
        TestSupport.settle(3000)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Robolectric runs no frames: views that load their content while drawing (the gallery's
        // image view) get a few draws first, as a device's frames would give them.
        repeat(3) {
            root.draw(Canvas(bitmap))
            TestSupport.settle(500)
        }
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("shot", "target/screenshot-$screen.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName}, screenshot: $file")
        println("Texts: " + TestSupport.shownTexts(root).joinToString(" | "))
        shadowOf(activity).nextStartedActivity?.let { println("Started next: ${it.component?.className}") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>
}
