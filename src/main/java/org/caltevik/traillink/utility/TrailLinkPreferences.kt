/*
 * Keeps app settings and small bits of state in one private SharedPreferences file, with a typed
 * getter and setter for each value, and Kotlin properties that wrap some of the pairs. initialize
 * must run before any accessor, because prefs is lateinit and reading it earlier throws
 * UninitializedPropertyAccessException. Most keys are string resources resolved through
 * TrailLinkApplication.appContext, while the user id and the last coordinates use literal keys.
 * Most setters save with commit, which writes synchronously on the calling thread.
 * setDirectionType and setHasOnboardedV2 use apply, which writes in the background.
 */
package org.caltevik.traillink.utility

import android.content.Context
import android.content.SharedPreferences
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.dialogFragment.PlacesDialogFragment
import org.caltevik.traillink.model.enumeration.MapLayer
import org.caltevik.traillink.realm.Attraction
import org.caltevik.traillink.realm.Waypoint

object TrailLinkPreferences {

    /**
     * Assigned only by initialize, and every accessor below reads through it.
     */
    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("RTCV3", Context.MODE_PRIVATE)
    }

    fun getHasShownReviewTimer(): Boolean {
        return prefs.getBoolean(TrailLinkApplication.appContext.getString(R.string.reviewTimerShown), false)
    }

    fun setHasShownReviewTimer(hasShownReviewTimer: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(TrailLinkApplication.appContext.getString(R.string.reviewTimerShown), hasShownReviewTimer)
        editor.commit()
    }

    var hasShownReviewTimer: Boolean
        @JvmName("hasShownReviewTimer") get() = getHasShownReviewTimer()
        @JvmName("hasShownReviewTimer") set(value) = setHasShownReviewTimer(value)

    fun getReviewTimerText(): String {
        // The elvis operator turns a null from the platform-typed getString into an empty string,
        // so callers never receive null.
        return prefs.getString(TrailLinkApplication.appContext.getString(R.string.reviewTimerText), "") ?: ""
    }

    fun setReviewTimerText(reviewTimerText: String) {
        val editor = prefs.edit()
        editor.putString(TrailLinkApplication.appContext.getString(R.string.reviewTimerText), reviewTimerText)
        editor.commit()
    }

    fun getShowReviewTimer(): Boolean {
        return prefs.getBoolean(TrailLinkApplication.appContext.getString(R.string.showReviewTimer), false)
    }

    fun setShowReviewTimer(showReviewTimer: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(TrailLinkApplication.appContext.getString(R.string.showReviewTimer), showReviewTimer)
        editor.commit()
    }

    var showReviewTimer: Boolean
        @JvmName("showReviewTimer") get() = getShowReviewTimer()
        @JvmName("showReviewTimer") set(value) = setShowReviewTimer(value)

    fun getDownloadOverWifi(): Boolean {
        // Unlike the other flags, this one defaults to true, so it counts as on until something
        // stores false.
        return prefs.getBoolean(TrailLinkApplication.appContext.getString(R.string.downloadOverWifi), true)
    }

    fun setDownloadOverWifi(downloadOverWifi: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(TrailLinkApplication.appContext.getString(R.string.downloadOverWifi), downloadOverWifi)
        editor.commit()
    }

    /**
     * When nothing is stored, the default is every value from Waypoint.waypointTypes(), so all
     * types count as selected. The value is kept as a set, so duplicates are dropped and the order
     * of the list is not guaranteed. The list is a fresh copy, and changing it does not change
     * what is stored.
     */
    fun getSavedWaypointTypes(): MutableList<String> {
        return prefs.getStringSet(TrailLinkApplication.appContext.getString(R.string.map_waypoint_type), Waypoint.waypointTypes().toSet())
            ?.toMutableList() ?: mutableListOf()
    }

    /**
     * The setter and getter have different names, so the savedWaypointTypes property below stays
     * read-only. Duplicates in the input collapse into one entry when converted with toSet.
     */
    fun setMapWaypointTypes(mapWaypointTypes: MutableList<String>) {
        val editor = prefs.edit()
        editor.putStringSet(
            TrailLinkApplication.appContext.getString(R.string.map_waypoint_type),
            mapWaypointTypes.toSet()
        )
        editor.commit()
    }

    /**
     * Every read goes to prefs and builds a new list.
     */
    val savedWaypointTypes: MutableList<String>
        @JvmName("savedWaypointTypes") get() = getSavedWaypointTypes()

    /**
     * Works like getSavedWaypointTypes, but its default is every value from
     * Attraction.attractionTypes().
     */
    fun getSavedAttractionTypes(): MutableList<String> {
        return prefs.getStringSet(TrailLinkApplication.appContext.getString(R.string.map_attraction_type), Attraction.attractionTypes().toSet())
            ?.toMutableList() ?: mutableListOf()
    }

    fun setMapAttractionTypes(mapAttractionTypes: MutableList<String>) {
        val editor = prefs.edit()
        editor.putStringSet(
            TrailLinkApplication.appContext.getString(R.string.map_attraction_type),
            mapAttractionTypes.toSet()
        )
        editor.commit()
    }

    val savedAttractionTypes: MutableList<String>
        @JvmName("savedAttractionTypes") get() = getSavedAttractionTypes()

    fun getMapLayer(): Int {
        // The layer is stored as the Int value of a MapLayer, with MapLayer.Street.value as the
        // default. setMapLayer stores any Int without checking it against MapLayer.
        return prefs.getInt(TrailLinkApplication.appContext.getString(R.string.map_layer_type), MapLayer.Street.value)
    }

    fun setMapLayer(mapType: Int) {
        val editor = prefs.edit()
        editor.putInt(TrailLinkApplication.appContext.getString(R.string.map_layer_type), mapType)
        editor.commit()
    }

    fun getDirectionType(): Int {
        return prefs.getInt(TrailLinkApplication.appContext.getString(R.string.map_direction_type), PlacesDialogFragment.DirectionType.Bike.value)
    }

    fun setDirectionType(directionType: Int) {
        val editor = prefs.edit()
        editor.putInt(TrailLinkApplication.appContext.getString(R.string.map_direction_type), directionType)
        // apply updates the in-memory map at once, so an immediate getDirectionType already
        // returns the new value even before the disk write finishes.
        editor.apply()
    }

    var directionType: Int
        @JvmName("directionType") get() = getDirectionType()
        @JvmName("directionType") set(value) = setDirectionType(value)

    fun getShowNearbyOverlay(): Boolean {
        return prefs.getBoolean(TrailLinkApplication.appContext.getString(R.string.rtcNearbyOverlay), false)
    }

    fun setShowNearbyOverlay(rtcNearbyOverlay: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(TrailLinkApplication.appContext.getString(R.string.rtcNearbyOverlay), rtcNearbyOverlay)
        editor.commit()
    }

    fun getCurrentUserApiId(): Long {
        // A result of 0 means no id has been stored.
        return prefs.getLong("UserApiId", 0)
    }

    fun setCurrentUserApiId(apiId: Long) {
        val editor = prefs.edit()
        editor.putLong("UserApiId", apiId)
        editor.commit()
    }

    fun getHasOnboardedV2(): Boolean {
        return prefs.getBoolean(TrailLinkApplication.appContext.getString(R.string.hasOnboardedV2), false)
    }

    fun setHasOnboardedV2(hasOnboarded: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(TrailLinkApplication.appContext.getString(R.string.hasOnboardedV2), hasOnboarded)
        editor.apply()
    }

    fun getHasSeenUnlimitedMessage(): Boolean {
        return prefs.getBoolean(TrailLinkApplication.appContext.getString(R.string.has_seen_unlimited_message), false)
    }

    fun setHasSeenUnlimitedMessage(hasSeenUnlimitedMessage: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(TrailLinkApplication.appContext.getString(R.string.has_seen_unlimited_message), hasSeenUnlimitedMessage)
        editor.commit()
    }

    fun getLastLatitude(): Float {
        // Unset coordinates read as 0.0f, so a stored 0,0 position cannot be told apart from no
        // saved position. Values are kept as Float, with less precision than Double.
        return prefs.getFloat("LastLatitude", 0.0f)
    }

    fun setLastLatitude(value: Float) {
        val editor = prefs.edit()
        editor.putFloat("LastLatitude", value)
        editor.commit()
    }

    fun getLastLongitude(): Float {
        return prefs.getFloat("LastLongitude", 0.0f)
    }

    fun setLastLongitude(value: Float) {
        val editor = prefs.edit()
        editor.putFloat("LastLongitude", value)
        editor.commit()
    }
}
