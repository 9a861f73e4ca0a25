package org.caltevik.traillink.base

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import java.util.Locale
import org.caltevik.traillink.R
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.extensions.isPermissionGranted
import org.caltevik.traillink.extensions.showToast
import org.caltevik.traillink.helpers.DownloadHelper
import org.caltevik.traillink.helpers.MaterialDialogHelper
import org.caltevik.traillink.intentService.DownloadService
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.model.enumeration.LocationError
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailTile
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.utility.TrailLinkPreferences

/**
 * Screens extend this class, so a subclass must let super.onCreate run before it uses realm, and
 * must not touch realm after calling super.onDestroy, because that call closes it.
 */
open class TrailLinkBaseActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and closed in onDestroy, so it is valid only between those calls; reading
     * it before onCreate throws because it is lateinit, and like any Realm instance it must stay
     * on the thread that opened it.
     */
    lateinit var realm: Realm
        protected set

    /**
     * Subscriptions to location updates go here; this is cleared in onStop, so they end whenever
     * the activity stops.
     */
    protected var locationObservers: CompositeDisposable = CompositeDisposable()
    /**
     * All other subscriptions, including the redeem and metadata requests below, go here; this is
     * cleared only in onDestroy, so they keep running while the activity is stopped.
     */
    protected var observers: CompositeDisposable = CompositeDisposable()
    /**
     * Null means no location stream is set up: requestLocationPermissions creates it on demand,
     * and cancelLocationUpdates sets it back to null on each stop.
     */
    protected var locationUpdatesObservable: Observable<Location>? = null
    /**
     * Only the most recently shown dialog is kept, so dismissProgress acts on that one.
     */
    private var progress: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened before initialize and before the rest of a subclass's onCreate runs, so realm is
        // ready for both.
        realm = Realm.getDefaultInstance()
        initialize()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Set after super so this pop animation replaces the default one; the pair matches
        // Direction.LeftRight in onLeaveActivity.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    override fun onStop() {
        super.onStop()
        // Location updates stop each time the activity leaves the screen, so a subclass must call
        // requestLocationPermissions again after a restart to get a new observable.
        cancelLocationUpdates()
    }

    override fun onDestroy() {
        // Dismissed first so the dialog is not left attached to the window of the finishing
        // activity.
        dismissProgress()
        // Subscriptions are disposed before realm.close, and several of their sources were given
        // realm, so the order keeps them from outliving the instance they use.
        observers.clear()
        realm.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only REQUEST_CHECK_SETTINGS is handled. An OK from the location settings screen is
            // treated like a granted permission and calls the same hook; any other request or
            // result code does nothing here.
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK -> onLocationPermissionGranted()
                Activity.RESULT_CANCELED -> showError("You must turn on GPS to use location.")
            }
        }
    }


    /**
     * Either permission is enough, so this returns true even when only coarse location is granted.
     */
    fun hasLocationPermissionsGranted(): Boolean {

        val fine = isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine || coarse
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. On any other status it also shows UI, either
     * the resolution dialog from Google Play services when the user can fix the problem or an
     * error dialog, and it returns false in both cases.
     */
    fun checkPlayServices(): Boolean {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(this)

        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                val dialog = api.getErrorDialog(this, result, REQUEST_PLAY_SERVICES_RESOLUTION)
                dialog?.show()
            } else {
                showError("This device requires Google Play Services to use location.")
            }
            return false
        }
        return true
    }

    /**
     * Runs the checks in a fixed order: Play Services, providers, location services, then the
     * runtime permission. The first failing check calls completion and returns, so later checks
     * are skipped.
     */
    protected fun requestLocationPermissions(completion: (granted: Boolean, error: LocationError?) -> Unit) {
        if (!checkPlayServices()) {
            completion(false, LocationError.PlayServicesUnavailable)
            return
        }
        // The update stream is created here, before the provider and service checks, so it exists
        // even when those checks then fail.
        if (locationUpdatesObservable == null) {
            setupLocationUpdates()
        }
        if (!TrailLinkLocationManager.isAnyProviderAvailable(this)) {
            completion(false, LocationError.NoProvidersAvailable)
            return
        }

        if (!TrailLinkLocationManager.locationServicesEnabled(this)) {
            completion(false, LocationError.LocationServicesUnavailable)
            return
        }

        if (hasLocationPermissionsGranted()) {
            completion(true, null)
        } else {
            // The trailing lambda runs when the request is accepted. In onDeclined, hasDenied is
            // tested first, so a result holding both kinds of denial reports
            // LocationDeniedShowRationale; if neither applies, completion is not called.
            askPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION) {
                completion(true, null)
            }.onDeclined { permissionResult ->
                when {
                    permissionResult.hasDenied() -> completion(false, LocationError.LocationDeniedShowRationale)        //denied
                    permissionResult.hasForeverDenied() -> completion(false, LocationError.LocationDenied) //denied
                }
            }
        }
    }

    /**
     * Runs the same check chain as the lambda overload, but reports to the overridable hooks
     * onLocationPermissionGranted and onLocationPermissionFailed.
     */
    protected fun requestLocationPermissions() {
        if (!checkPlayServices()) {
            onLocationPermissionFailed(LocationError.PlayServicesUnavailable)
            return
        }
        if (locationUpdatesObservable == null) {
            setupLocationUpdates()
        }
        if (!TrailLinkLocationManager.isAnyProviderAvailable(this)) {
            onLocationPermissionFailed(LocationError.NoProvidersAvailable)
            return
        }

        if (!TrailLinkLocationManager.locationServicesEnabled(this)) {
            onLocationPermissionFailed(LocationError.LocationServicesUnavailable)
            return
        }

        if (hasLocationPermissionsGranted()) {
            onLocationPermissionGranted()
        } else {
            askPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION) {
                onLocationPermissionGranted()
            }.onDeclined { permissionResult ->
                when {
                    permissionResult.hasDenied() -> onLocationPermissionFailed(LocationError.LocationDeniedShowRationale)        //denied
                    permissionResult.hasForeverDenied() -> onLocationPermissionFailed(LocationError.LocationDenied) //denied
                }
            }
        }

    }

    /**
     * Hook for subclasses that is also called from onActivityResult when the location settings
     * request returns OK; it is empty by default, so activities that ignore location need not
     * override it.
     */
    open fun onLocationPermissionGranted() {}

    /**
     * Hook for subclasses that receives the error of the first failed check; it is empty by
     * default.
     */
    open fun onLocationPermissionFailed(error: LocationError) {}

    private fun setupLocationUpdates() {
        // Counterpart of cancelLocationUpdates, which clears the stored observable and calls
        // stopLocation.
        locationUpdatesObservable = TrailLinkLocationManager.subscribeLocation(this)
    }

    private fun cancelLocationUpdates() {
        // Subscriptions are disposed before the manager is told to stop, so observers stop
        // receiving first.
        locationObservers.clear()
        locationUpdatesObservable = null
        TrailLinkLocationManager.stopLocation(this)
    }

    private fun initialize() {

    }

    /**
     * Returns true only when read storage permission is already granted. Otherwise it returns
     * false at once and either shows an error dialog, when the system says a rationale is due, or
     * starts a request with READ_DISK_PERMISSION_REQUEST_CODE, whose answer arrives
     * asynchronously, so the caller's operation does not go on from this call.
     */
    fun assertReadDiskPermissions(): Boolean {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showReadDiskPermissionError()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_DISK_PERMISSION_REQUEST_CODE)
            }
            return false
        }
        return true
    }

    /**
     * Installs the toolbar as the action bar. With isHomeUpEnabled, clicks on the up arrow reach
     * onOptionsItemSelected as android.R.id.home, which closes the activity with the left-right
     * animation.
     */
    protected fun setupToolbar(toolbar: Toolbar, isHomeUpEnabled: Boolean) {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(isHomeUpEnabled)
    }

    /**
     * Close-icon variant: the navigation click bypasses onOptionsItemSelected and finishes with
     * the up-down animation, which matches activities opened with Direction.UpDown.
     */
    protected fun setupBackToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        toolbar.navigationIcon = AppCompatResources.getDrawable(this, R.drawable.ic_close_black_24dp)
        toolbar.setNavigationOnClickListener { finish(Direction.UpDown) }
    }

    /**
     * Shows the same close icon, but the caller's listener decides what the click does, including
     * whether the activity finishes at all.
     */
    protected fun setupBackToolbar(toolbar: Toolbar, onClickListener: View.OnClickListener) {
        setSupportActionBar(toolbar)
        toolbar.navigationIcon = AppCompatResources.getDrawable(this, R.drawable.ic_close_black_24dp)
        toolbar.setNavigationOnClickListener(onClickListener)
    }

    /**
     * Builds a new dialog on each call. It is indeterminate and cannot be cancelled by back or by
     * an outside touch, so the user cannot close it, and dismissProgress removes it.
     */
    fun showProgress(title: String, content: String) {
        progress = ProgressDialog(this)
                .apply { setTitle(title) }
        progress?.setMessage(content)
        progress?.setCanceledOnTouchOutside(false)
        progress?.setCancelable(false)
        progress?.isIndeterminate = true
        progress?.progress = 0
        progress?.show()
    }

    fun dismissProgress() {
        progress?.dismiss()
    }

    /**
     * Pair this with onApiDispatched around a network call to show and then hide the layout's
     * progress bar.
     */
    protected fun onApiComplete() {
        hideAnimation()
    }

    protected fun onApiDispatched(hasContent: Boolean) {
        showAnimation(hasContent)
    }

    /**
     * With hasContent true the bar stays as it is, so a screen that already shows data is not
     * covered by a spinner.
     */
    protected fun showAnimation(hasContent: Boolean) {
        if (hasContent)
            return
        // findViewById returns null when the layout has no progress_bar, and then nothing happens.
        val view = findViewById<ProgressBar>(R.id.progress_bar)
        view?.visibility = View.VISIBLE
    }

    protected fun hideAnimation() {
        val view = findViewById<ProgressBar>(R.id.progress_bar)
        view?.visibility = View.GONE
    }

    /**
     * overridePendingTransition must directly follow finish or startActivity to replace the system
     * animation, so each of these wrappers calls super first and sets the animation second.
     */
    fun finish(direction: Direction) {
        super.finish()
        onLeaveActivity(direction)
    }

    fun startActivity(intent: Intent, direction:Direction) {
        super.startActivity(intent)
        onStartNewActivity(direction)
    }

    fun startActivity(intent: Intent, options:Bundle?, direction:Direction) {
        super.startActivity(intent, options)
        onStartNewActivity(direction)
    }

    fun startActivities(intent: Array<Intent>, direction:Direction) {
        super.startActivities(intent)
        onStartNewActivity(direction)
    }

    fun startActivityForResult(intent: Intent, requestCode: Int, direction:Direction) {
        super.startActivityForResult(intent, requestCode)
        onStartNewActivity(direction)
    }

    /**
     * Sets the enter animations. For example, LeftRight slides the new screen in from the right
     * while the old one exits to the left; any other Direction value keeps the system default
     * transition.
     */
    private fun onStartNewActivity(direction:Direction) {
        when(direction) {
            Direction.UpDown -> overridePendingTransition(R.anim.slide_up, R.anim.no_change)
            Direction.LeftRight -> overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            Direction.Alpha -> overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            else -> {}
        }
    }

    /**
     * Mirrors onStartNewActivity so that a screen leaves the way it came: one opened with UpDown's
     * slide_up closes with slide_down, and Alpha uses the same fades both ways.
     */
    private fun onLeaveActivity(direction:Direction) {
        when(direction) {
            Direction.UpDown -> overridePendingTransition(R.anim.no_change, R.anim.slide_down)
            Direction.LeftRight -> overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            Direction.Alpha -> overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            else -> {}
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // The up arrow closes the activity with the left-right exit, the same animation as
            // onBackPressed; all other items go to the superclass.
            item.itemId == android.R.id.home -> {
                this.finish(Direction.LeftRight)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    protected fun trackView(viewName: String) {
        // Forwards the screen name to the application-wide tracker.
        TrailLinkApplication.tracker.trackViewNamed(viewName)
    }

    fun showWriteToDiskPermissionError() {
        showError("You must grant permission to download maps.")
    }

    fun showReadDiskPermissionError() {
        showError("You must grant read permission to view Downloaded maps.")
    }

    fun showCameraPermissionError() {
        showError("You must grant camera permission to use the camera.")
    }

    fun showCameraWritePermissionError() {
        showError("You must grant write permission to use photos.")
    }

    fun showLocationPermissionError() {
        showError("You must grant permission to use the maps feature.")
    }

    fun showError(error: String) {
        // Every show…Error helper ends here, in a single-button dialog titled with the error_title
        // string, with the message passed through unchanged.
        MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), error, "OK").show()
    }

    /*

    ********   Download Helpers ******** 

     */

    fun startDownloadMap(trailId:Long, tokenCost:Int, trailLength:Double) {
        // Works as a toggle: a downloaded trail offers deletion, any other trail goes through
        // prepareDownload, and without a current user the login screen opens instead, with no
        // request code, so nothing resumes after login.
        val user = RepositoryFactory.user.currentUser(realm)
        user?.let {
            if(it.isTrailDownloaded(trailId)) {
                MaterialDialogHelper
                        .defaultBuilder(this, "Delete Download", "Are you sure you want to delete the downloaded trail?")
                        .negativeButton(text = "Cancel") { }
                        .positiveButton(text = "Delete") { performDeleteTrail(trailId) }
                        .show()
                //delete the trail
            } else {
                prepareDownload(trailId, tokenCost, trailLength)
            }
        } ?: run {
            startActivity(LoginActivity.newInstance(this), Direction.UpDown)
        }
    }

    private fun performDeleteTrail(trailId:Long) {
        // Deletes the trail's stored tiles when the trail exists in Realm, then broadcasts
        // INTENT_DOWNLOAD_DELETE either way, so registered screens are told even when no trail was
        // found.
        val trail = realm.where(Trail::class.java)
                .equalTo("id", trailId)
                .findFirst()
        trail?.let { TrailTile.deleteTilesForTrail(realm, it) }
        val intent = Intent()
        intent.action = TrailLinkBaseActivity.INTENT_DOWNLOAD_DELETE
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun prepareDownload(trailId:Long, tokenCost:Int, trailLength:Double) {
        // Gating chain for a download, in which each failed check shows its own dialog, except an
        // oversized trail, which returns silently. An id missing from Realm skips the size check
        // but continues. This may run twice, since a credit redemption calls it again to rerun
        // every check.
        val trail = realm.where(Trail::class.java)
                .equalTo("id", trailId)
                .findFirst()
        trail?.let {
            if(it.isTooLargeToDownload) {
                // Because let is inline, this return leaves prepareDownload itself, not just the
                // lambda.
                return
            }
        }
        if (!TrailLinkApplication.isInternetAvailable()) {
            MaterialDialogHelper.networkAlert(this).show()
            return
        }
        // Blocks only when the user prefers Wi-Fi downloads and Wi-Fi is not connected; with the
        // preference off, any available connection is accepted.
        if (TrailLinkPreferences.getDownloadOverWifi() && !TrailLinkApplication.isWifiConnected()) {
            MaterialDialogHelper.wifiAlert(this).show()
            return
        }
        val user = RepositoryFactory.user.currentUser(realm)
        user?.let { currentUser ->
            if (!currentUser.isSubscriber && !currentUser.isTrailRedeemed(trailId)) {
                // Reached only for a non-subscriber who has not redeemed this trail; a free map is
                // offered before credits are considered.
                if (currentUser.hasFreeTrail) {
                    MaterialDialogHelper
                            .defaultBuilder(this, "Redeem Free Map", "You have a free trail map! Would you like to unlock this trail map?")
                            .negativeButton(text = "Cancel") {
                                // Declining the free map opens the upgrade screen instead of just
                                // closing the dialog.
                                startActivity(UpgradeActivity.newInstance(this), Direction.UpDown)
                            }
                            .positiveButton(text = "Unlock Map") {
                                // On success the free path goes straight to the download prompt,
                                // unlike the credit path, which reenters prepareDownload.
                                val redeemFreeObs = ClientFactory.trail.addRedeemedFreeToTrail(realm, currentUser.id, trailId)
                                val redeemFreeDisposable = redeemFreeObs.subscribe({
                                    presentDownloadAlert(trailId, trailLength)
                                }, {
                                    MaterialDialogHelper.singleButtonDialog(this,
                                            "Error Redeeming Map",
                                            "An Error occurred while retrieving your free map.  Please try again later", "OK")
                                            .show()
                                })
                                // Kept in observers so the request is disposed in onDestroy, since
                                // both of its callbacks show dialogs on this activity.
                                observers.add(redeemFreeDisposable)
                            }
                            .show()
                } else if (currentUser.availableTokenCount >= tokenCost) {
                    // Plural suffixes: tokenCost 1 gives "Cost: 1 map credit" and 3 gives "Cost: 3
                    // map credits"; in the message, a count of 0 or 1 gives "credit" and 2 or more
                    // gives "credits".
                    val title = String.format(Locale.getDefault(), "Cost: %d map credit%s", tokenCost, if (tokenCost > 1) "s" else "")
                    val message = String.format(Locale.getDefault(), "You have %d credit%s in your account.", currentUser.availableTokenCount,if (currentUser.availableTokenCount <= 1) "" else "s")
                    MaterialDialogHelper.defaultBuilder(this, title, message)
                            .negativeButton(text = "Cancel") { }
                            .positiveButton(text = "Unlock Map") {
                                val redeemObs = ClientFactory.trail.addRedeemedToTrail(realm, currentUser.id, trailId)
                                val redeemDisposable = redeemObs.subscribe({
                                    // Reruns every check from the top; the download prompt then
                                    // comes from the else-if branch only once the user counts as
                                    // having redeemed this trail and the trail is not yet
                                    // downloaded.
                                    prepareDownload(trailId, tokenCost, trailLength)
                                }, {
                                    MaterialDialogHelper.singleButtonDialog(this,
                                            "Error Redeeming Map",
                                            "An Error occurred while unlocking your map.  Please try again later", "OK")
                                            .show()
                                })
                                observers.add(redeemDisposable)
                            }.show()
                } else {
                    // The user has neither a free map nor enough credits, so the upgrade screen
                    // opens instead.
                    startActivity(UpgradeActivity.newInstance(this), Direction.UpDown)
                }
            } else if (!currentUser.isTrailDownloaded(trailId)) {
                // Subscribers and users who redeemed the trail get the prompt directly, while an
                // already downloaded trail leads to no dialog.
                presentDownloadAlert(trailId, trailLength)
            }
        } ?: run  {
            // LOGIN_RESULT is not handled by onActivityResult here, so the download does not resume
            // by itself after login.
            startActivityForResult(LoginActivity.newInstance(this), LoginActivity.LOGIN_RESULT, Direction.UpDown)
        }
    }

    private fun presentDownloadAlert(trailId: Long, trailLength: Double) {
        // DownloadHelper decides from trailLength whether the download is large; only the wording
        // changes, and both dialogs start the same download on confirm.
        val large = DownloadHelper.isLargeDownload(trailLength)
        val title = if (large) "Large Download" else "Download"
        val message = if (large) "Warning. This map may take a while to download. Are you sure you want to continue?" else "Download Trail Map for Offline Use?"
        MaterialDialogHelper.defaultBuilder(this, title, message)
                .negativeButton(text = "Later") { }
                .positiveButton(text = "Download") { startDownloadService(trailId) }
                .show()
    }

    private fun startDownloadService(trailId: Long) {
        // The metadata requests are started first but not awaited, so the service runs alongside
        // them.
        downloadTrailMetaData(trailId)
        val intent = Intent(this, DownloadService::class.java)
        // Handler() binds to the calling thread, the main thread when this is called from a dialog
        // button, so onReceiveResult runs there and may update the UI.
        intent.putExtra(getString(R.string.map_download_receiver), DownloadReceiver(Handler()))
        intent.putExtra(getString(R.string.trail_id), trailId)
        // From API 26 the service starts through startForegroundService, which requires it to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Fetches each kind of metadata only when its stored list is empty; a trail with lines but no
     * waypoints, for example, fetches just the waypoints. Results and errors are ignored here, the
     * subscriptions stay in observers until onDestroy, and an unknown trail id does nothing.
     */
    private fun downloadTrailMetaData(trailId: Long) {
        val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst() ?: return
        if (trail.trailLines.isEmpty()) {
            val trailLineObs = ClientFactory.trailLine.getTrailLines(realm, trailId)
            observers.add(trailLineObs.subscribe({}, {}))
        }
        if (trail.waypoints.isEmpty()) {
            val waypointObs = ClientFactory.waypoint.getTrailWaypoints(realm, trailId)
            observers.add(waypointObs.subscribe({}, {}))
        }

        if (trail.trailAttractions.isEmpty()) {
            val attractionObs = ClientFactory.attraction.attractionsForTrail(realm, trailId)
            observers.add(attractionObs.subscribe({}, {}))
        }
    }

    /**
     * An inner class so it can broadcast and show dialogs through this activity; it travels to
     * DownloadService inside the intent and receives results as a code plus a Bundle.
     */
    private inner class DownloadReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)

            // Result codes reported by the download service
            when (resultCode) {
                1 -> {
                    //broadcast success
                    val intent = Intent()
                    intent.action = INTENT_DOWNLOAD_COMPLETE
                    // Title falls back to an empty string when the service sends none.
                    intent.putExtra("Title", resultData.getString("Title", ""))
                    LocalBroadcastManager.getInstance(this@TrailLinkBaseActivity).sendBroadcast(intent)
                    // A finished download also turns on the review prompt through preferences.
                    TrailLinkPreferences.setShowReviewTimer(true)
                    TrailLinkPreferences.setReviewTimerText("Thanks for downloading our trail maps! Do you find our curated trail maps useful?")
                }
                2 ->
                    if (!isFinishing)
                        MaterialDialogHelper.diskSpaceAlert(this@TrailLinkBaseActivity).show()
                // Codes 3 and 4 show the same alert.
                3, 4 ->
                    if (!isFinishing)
                        MaterialDialogHelper.noTrailAlert(this@TrailLinkBaseActivity).show()
                5 -> {
                    // -1 marks a missing Progress value; such updates are dropped, so receivers
                    // only get values the service supplied.
                    val progress = resultData.getInt("Progress", -1)
                    if (progress != -1) {
                        val intent = Intent()
                        intent.action = INTENT_DOWNLOAD_PROGRESS
                        intent.putExtra("Progress", progress)
                        LocalBroadcastManager.getInstance(this@TrailLinkBaseActivity).sendBroadcast(intent)
                    }
                }
            }

        }
    }

    /**
     * A function object that runs the same steps as startDownloadService, shaped as a
     * permission-result callback; the PermissionResult itself is not read.
     */
    private class StartDownloadAction(private val activity:TrailLinkBaseActivity, private val trailId:Long):(PermissionResult)->Unit {
        override fun invoke(permissionResult: PermissionResult) {
            activity.downloadTrailMetaData(trailId)
            val intent = Intent(activity, DownloadService::class.java)
            intent.putExtra(activity.getString(R.string.map_download_receiver), activity.DownloadReceiver(Handler()))
            intent.putExtra(activity.getString(R.string.trail_id), trailId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent)
            } else {
                activity.startService(intent)
            }
        }
    }

    private class StartDownloadDeclined(private val activity:TrailLinkBaseActivity):(PermissionResult)->Unit {
        /**
         * Shows the same storage permission toast for both kinds of denial; if neither applies,
         * nothing is shown.
         */
        override fun invoke(permissionResult: PermissionResult) {
            when {
                permissionResult.hasDenied() -> showToast(activity, "You must provide storage permissions to download offline maps.", Toast.LENGTH_SHORT)        //denied
                permissionResult.hasForeverDenied() -> showToast(activity, "You must provide storage permissions to download offline maps.", Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * One receiver gets all three download actions and must branch on intent.action.
     * LocalBroadcastManager delivers only within this app process, and each registration should be
     * paired with unregisterDownloadReceiver using the same instance.
     */
    protected fun registerDownloadReceiver(receiver: BroadcastReceiver) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(INTENT_DOWNLOAD_COMPLETE)
        intentFilter.addAction(INTENT_DOWNLOAD_DELETE)
        intentFilter.addAction(INTENT_DOWNLOAD_PROGRESS)

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
    }

    protected fun unregisterDownloadReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    companion object {

        private const val TAG = "TrailLinkBaseActivity"


        /**
         * Public so other code can start the location settings resolution with it; the result
         * arrives in onActivityResult above.
         */
        const val REQUEST_CHECK_SETTINGS = 1234

        //Permissions
        private const val REQUEST_PLAY_SERVICES_RESOLUTION:Int = 1277

        const val READ_DISK_PERMISSION_REQUEST_CODE = 3412
        const val WRITE_TO_DISK_PERMISSION_REQUEST_CODE = 2236

        /**
         * Action names shared by the senders in this class and by the filter in
         * registerDownloadReceiver, so receivers should compare intent.action against these
         * constants.
         */
        const val INTENT_DOWNLOAD_COMPLETE = "DownloadComplete"
        const val INTENT_DOWNLOAD_PROGRESS = "DownloadProgress"
        const val INTENT_DOWNLOAD_DELETE = "DownloadDelete"
    }
}
