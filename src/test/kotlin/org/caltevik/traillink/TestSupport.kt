package org.caltevik.traillink

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import apiserver.StubApiServer
import org.robolectric.Shadows.shadowOf

/** Test and start helpers: the stub API server on the loopback address, and waiting on the main looper. */
object TestSupport {
    /** Started once per class loader; the app reads its address from "traillink.host". */
    val server: StubApiServer by lazy { StubApiServer.start(0) }

    fun pointAppAtServer() {
        System.setProperty("traillink.host", server.url)
    }

    /** Runs the main looper until [done] holds, as network answers arrive on other threads. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Lets pending network work finish for [ms], running the main looper meanwhile. */
    fun settle(ms: Long = 1500) {
        waitFor(ms) { false }
    }

    /** A device that has granted location and reports [lat], [lon] from GPS. */
    fun giveLocation(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        shadowOf(manager).simulateLocation(location)
    }

    /** Every text shown in [view]'s tree, in order. */
    fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
