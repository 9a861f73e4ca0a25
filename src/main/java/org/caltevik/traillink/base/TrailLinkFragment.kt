/*
 * Base for the app's fragments. It gives each fragment a Realm for the lifetime of its view, two
 * subscription containers, UI helpers that forward to a TrailLinkBaseActivity host and do nothing
 * under any other activity, and a location-permission flow. Subclasses call
 * requestLocationPermissions, which checks Play Services, location providers, location services
 * and runtime permission in that order. The result arrives through the onLocationPermissionGranted
 * and onLocationPermissionFailed overrides or through a completion callback. onStop tears location
 * updates down, so location must be requested again after the fragment restarts. The
 * location-settings dialog result comes back through onActivityResult.
 */
package org.caltevik.traillink.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.github.florent37.runtimepermission.kotlin.askPermission

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import org.caltevik.traillink.R
import org.caltevik.traillink.extensions.hideKeyboard
import org.caltevik.traillink.extensions.showToast
import org.caltevik.traillink.model.enumeration.LocationError
import org.caltevik.traillink.model.location.TrailLinkLocationManager

abstract class TrailLinkFragment : Fragment() {

    /**
     * Created by setupLocationUpdates and reset to null in cancelLocationUpdates; subscriptions to
     * it belong in locationObservers so both are dropped together.
     */
    protected var locationUpdatesObservable: Observable<Location>? = null

    protected var observers = CompositeDisposable()
    /**
     * Kept apart from observers because it is cleared in onStop, while observers lasts until
     * onDestroyView.
     */
    protected var locationObservers = CompositeDisposable()
    protected lateinit var realm: Realm

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        realm = Realm.getDefaultInstance()
        // Subclasses must call super before touching realm, or the close in onDestroyView throws
        // on the unset lateinit.
        return null
    }

    override fun onStop() {
        super.onStop()
        cancelLocationUpdates()
    }

    override fun onDetach() {
        super.onDetach()
        // Dismisses the host activity's progress indicator on detach so it is not left showing.
        dismissProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() keeps the container reusable for the next view.
        observers.clear()
        realm.close()
    }

    protected fun showToast(message: String, type: Int = 0) {
        context?.showToast(message, type)
    }

    protected fun showProgress(title: String, content: String) {
        (activity as? TrailLinkBaseActivity)?.showProgress(title, content)
    }

    protected fun dismissProgress() {
        (activity as? TrailLinkBaseActivity)?.dismissProgress()
    }

    protected fun hideKeyboard() {
        activity?.hideKeyboard()
    }

    protected fun onApiComplete() {
        hideAnimation()
    }

    protected fun onApiDispatched(hasContent: Boolean) {
        showAnimation(hasContent)
    }

    protected fun showAnimation(hasContent: Boolean) {
        // Skips the spinner when content is already on screen; for example, onApiDispatched(true)
        // leaves progress_bar untouched.
        if (hasContent) return
        // Has an effect only if the fragment's layout contains a ProgressBar with id progress_bar;
        // otherwise the safe call does nothing.
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    protected fun hideAnimation() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    fun isFragmentValid(): Boolean {
        // True only while attached to an activity and neither being detached nor being removed.
        return isAdded && !isDetached && !isRemoving
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only REQUEST_CHECK_SETTINGS is handled; results with other codes or other result
            // codes are ignored.
            TrailLinkBaseActivity.REQUEST_CHECK_SETTINGS -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // RESULT_OK from the location settings request continues the flow through
                        // the same path as a granted permission.
                        onLocationPermissionGranted()
                    }
                    Activity.RESULT_CANCELED -> {
                        (activity as? TrailLinkBaseActivity)?.showError("You must turn on GPS to use location.")
                    }
                }
            }
        }
    }

    protected fun hasLocationPermissionsGranted(): Boolean {
        return (activity as? TrailLinkBaseActivity)?.hasLocationPermissionsGranted() ?: false
    }

    private fun checkPlayServices(): Boolean {
        return (activity as? TrailLinkBaseActivity)?.checkPlayServices() ?: false
    }

    protected fun requestLocationPermissions() {
        // Each failed check reports its error and returns, so at most one callback fires per call.
        if (!checkPlayServices()) {
            onLocationPermissionFailed(LocationError.PlayServicesUnavailable)
            return
        }

        if (locationUpdatesObservable == null) {
            // The observable is created before the provider and permission checks, so it can exist
            // even when this call fails.
            setupLocationUpdates()
        }

        if (!TrailLinkLocationManager.isAnyProviderAvailable(activity)) {
            onLocationPermissionFailed(LocationError.NoProvidersAvailable)
            return
        }

        if (!TrailLinkLocationManager.locationServicesEnabled(activity)) {
            onLocationPermissionFailed(LocationError.LocationServicesUnavailable)
            return
        }

        if (hasLocationPermissionsGranted()) {
            onLocationPermissionGranted()
            return
        }

        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A grant goes to the first lambda; a decline is split into denied (rationale may still be
        // shown) and forever denied.
        askPermission(*locationPermissions) {
            //all permissions already granted or just granted
            onLocationPermissionGranted()
        }.onDeclined { e ->
            if (e.hasDenied()) {
                // When a result is both denied and forever denied, this branch wins because it is
                // checked first.
                onLocationPermissionFailed(LocationError.LocationDeniedShowRationale)
            } else if (e.hasForeverDenied()) {
                onLocationPermissionFailed(LocationError.LocationDenied)
            }
        }
    }

    /**
     * Runs the same checks in the same order as the overload above and reports through completion:
     * (true, null) on success and (false, error) on failure. If a decline is neither denied nor
     * forever denied, completion is not called.
     */
    protected fun requestLocationPermissions(completion: (Boolean, LocationError?) -> Unit) {
        if (!checkPlayServices()) {
            completion(false, LocationError.PlayServicesUnavailable)
            return
        }

        if (locationUpdatesObservable == null) {
            setupLocationUpdates()
        }

        if (!TrailLinkLocationManager.isAnyProviderAvailable(activity)) {
            completion(false, LocationError.NoProvidersAvailable)
            return
        }

        if (!TrailLinkLocationManager.locationServicesEnabled(activity)) {
            completion(false, LocationError.LocationServicesUnavailable)
            return
        }

        if (hasLocationPermissionsGranted()) {
            completion(true, null)
            return
        }

        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        askPermission(*locationPermissions) {
            //all permissions already granted or just granted
            completion(true, null)
        }.onDeclined { e ->
            if (e.hasDenied()) {
                completion(false, LocationError.LocationDeniedShowRationale)
            } else if (e.hasForeverDenied()) {
                completion(false, LocationError.LocationDenied)
            }
        }
    }

    protected fun setupLocationUpdates() {
        locationUpdatesObservable = TrailLinkLocationManager.subscribeLocation(activity)
    }

    private fun cancelLocationUpdates() {
        // Subscriptions are cleared before the manager stops, so nothing is still listening when
        // location delivery ends.
        locationObservers.clear()
        locationUpdatesObservable = null
        TrailLinkLocationManager.stopLocation(activity)
    }

    /**
     * Does nothing by default; subclasses override it to start using location.
     */
    open fun onLocationPermissionGranted() { }

    open fun onLocationPermissionFailed(error: LocationError) { }

}
