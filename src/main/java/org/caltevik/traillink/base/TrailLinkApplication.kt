/*
 * Stores the application context and a tracker in companion fields when the process starts, then
 * sets up the app's libraries and services in a fixed order. The companion's connectivity helpers
 * read the stored context, so they can be called only after onCreate has assigned appContext.
 * onCreate first sets Places, preferences, the request factory and Realm, then schedules periodic
 * workers. After that it configures UI libraries, crash reporting and analytics. It ends by
 * deleting a cached map file once, with a preference flag recording that the deletion is done.
 */
package org.caltevik.traillink.base

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.evernote.android.state.StateSaver
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.google.android.libraries.places.api.Places
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quantcast.measurement.service.QuantcastClient

import es.dmoral.toasty.Toasty

import io.branch.referral.Branch

import java.io.File

import org.caltevik.traillink.BuildConfig
import org.caltevik.traillink.R
import org.caltevik.traillink.extensions.getFontX
import org.caltevik.traillink.network.factory.RequestServiceFactory
import org.caltevik.traillink.realm.DatabaseManager
import org.caltevik.traillink.utility.TrailLinkPreferences
import org.caltevik.traillink.work.manager.TrailLinkWorkManager

class TrailLinkApplication : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
        lateinit var tracker: TrailLinkTracker

        /**
         * Returns true when the active network uses Wi-Fi, cellular or Ethernet transport, and
         * false for any other transport or when there is no active network; it looks only at the
         * transport type.
         */
        fun isInternetAvailable(): Boolean {
            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var result = false
            // activeNetwork and NetworkCapabilities exist from API 23; older releases fall back to
            // the deprecated NetworkInfo type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Returns false early when there is no active network or its capabilities cannot
                // be read.
                val networkCapabilities = connectivityManager.activeNetwork ?: return false
                val actNw = connectivityManager.getNetworkCapabilities(networkCapabilities) ?: return false
                result = when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else {
                connectivityManager.run {
                    // When activeNetworkInfo is null the block is skipped and result stays false.
                    connectivityManager.activeNetworkInfo?.run {
                        result = when (type) {
                            ConnectivityManager.TYPE_WIFI -> true
                            ConnectivityManager.TYPE_MOBILE -> true
                            ConnectivityManager.TYPE_ETHERNET -> true
                            else -> false
                        }

                    }
                }
            }

            return result
        }

        /**
         * Returns true for Wi-Fi or Ethernet and false for cellular, any other transport or no
         * active network.
         */
        fun isWifiConnected(): Boolean {
            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var result = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = connectivityManager.activeNetwork ?: return false
                val actNw =
                    connectivityManager.getNetworkCapabilities(networkCapabilities) ?: return false
                result = when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    // Branch order matters: a network that reports both Wi-Fi and cellular
                    // transport matches the Wi-Fi branch first and counts as connected.
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> false
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null) {
                    result = activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.type == ConnectivityManager.TYPE_ETHERNET
                }
            }

            return result
        }
    }



    override fun onCreate() {
        super.onCreate()
        // Assigned first because the companion helpers and later initialisers that use appContext
        // depend on it.
        appContext = applicationContext
        tracker = TrailLinkTracker()

        // The Places key is read from a string resource and must be set before any Places client
        // is created.
        Places.initialize(appContext, getString(R.string.maps_api_key))

        TrailLinkPreferences.initialize(this)
        RequestServiceFactory.initialize(this)
        DatabaseManager.initRealm(this)

        TrailLinkWorkManager.initializePeriodicWorkers(this)
        // Turns on StateSaver's automatic saving and restoring for every activity and support
        // fragment, so their annotated fields survive recreation.
        StateSaver.setEnabledForAllActivitiesAndSupportFragments(this, true);
        BigImageViewer.initialize(GlideImageLoader.with(this));

        // getFontX may return null, so Typeface.DEFAULT keeps the toast settings applicable either
        // way.
        Toasty.Config.getInstance()
            .tintIcon(true)
            .setToastTypeface(getFontX(R.font.open_sans_regular) ?: Typeface.DEFAULT)
            .setTextSize(13)
            .apply()

        // Crash collection is on only when QA_MODE is false.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(BuildConfig.QA_MODE == false)

        if (BuildConfig.QA_MODE) {
            // In QA builds, Branch logging is turned on before the Branch instance is created
            // below.
            Branch.enableLogging()
        }

        Branch.getAutoInstance(this)

        QuantcastClient.setUsingSecureConnections(true);
        QuantcastClient.startQuantcast(this,"YOUR_QUANTCAST_API_KEY",null, null)

        if (BuildConfig.QA_MODE) {
            QuantcastClient.enableLogging(true)
        }

        // Delete the cached ZoomTables.data file once
        try {
            val googleBug154855417 = "google_bug_154855417"
            val fixed154855417 = "fixed_154855417"
            val sharedPreferences: SharedPreferences = getSharedPreferences(googleBug154855417, Context.MODE_PRIVATE)
            // A dedicated preferences file holds the flag; while the flag is absent,
            // ZoomTables.data in filesDir is deleted and the flag is written, so later launches
            // skip this block.
            if (!sharedPreferences.contains(fixed154855417)) {
                // File.delete() returns false instead of throwing when the file is missing, so a
                // fresh install still records the flag.
                File(filesDir, "ZoomTables.data").delete()
                sharedPreferences.edit().putBoolean(fixed154855417, true).apply()
            }
        } catch (e: Exception) {
            // Nothing
        }

    }
}
