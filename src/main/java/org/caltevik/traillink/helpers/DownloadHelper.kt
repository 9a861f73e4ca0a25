package org.caltevik.traillink.helpers

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.network.factory.RequestServiceFactory
import org.caltevik.traillink.realm.Trail

/**
 * Sizes and places the offline map tiles DownloadService fetches. Tiles live in the app's
 * external files directory as zoom/x/y.jpeg.
 */
object DownloadHelper {

    /** Trails longer than this get the "Large Download" warning. */
    private const val LARGE_DOWNLOAD_MILES = 50.0

    /** Estimated bytes of one stored tile (a 256 px JPEG at quality 90). */
    private const val ESTIMATED_TILE_BYTES = 30L * 1024

    /**
     * The box around the trail's line points; a trail without lines gives the box of its centre
     * point.
     */
    fun getLatLngBounds(trail: Trail): LatLngBounds {
        val points = trail.trailLines
            .map { LatLng(it.latitude.toDouble(), it.longitude.toDouble()) }
            .ifEmpty { listOf(trail.centerCoordinate()) }
        return LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }

    /**
     * Longer trails stop at a coarser zoom, so their tile count stays within reach.
     */
    fun zoomLevelForTrailLength(trailLength: Double): Int {
        return when {
            trailLength <= 10 -> 16
            trailLength <= LARGE_DOWNLOAD_MILES -> 15
            trailLength <= 150 -> 14
            else -> 13
        }
    }

    fun isLargeDownload(trailLength: Double): Boolean {
        return trailLength > LARGE_DOWNLOAD_MILES
    }

    /**
     * Counts the tiles DownloadService's loops visit for these bounds, zoom by zoom, with the same
     * column and row formulas.
     */
    fun getTotalTiles(minZoom: Int, maxZoom: Int, lat1: Double, lat2: Double, lon1: Double, lon2: Double): Int {
        var total = 0
        for (i in minZoom..maxZoom) {
            val numTiles = 2.0.pow(i.toDouble())
            val minX = floor((lon1 + 180) / 360 * numTiles)
            val minY = floor(
                (1 - (ln(tan(lat1 * PI / 180) + 1 / cos(lat1 * PI / 180)) / PI)) /
                    2 *
                    numTiles
            )
            val maxX = floor((lon2 + 180) / 360 * numTiles)
            val maxY = floor(
                (1 - (ln(tan(lat2 * PI / 180) + 1 / cos(lat2 * PI / 180)) / PI)) /
                    2 *
                    numTiles
            )
            // x runs from minX to maxX and y from maxY to minY, both inclusive.
            if (maxX >= minX && minY >= maxY) {
                total += ((maxX - minX + 1) * (minY - maxY + 1)).toInt()
            }
        }
        return total
    }

    /**
     * True when the tiles' estimated size fits in the free space where they are written.
     */
    fun verifyDiskSpace(tileCount: Int): Boolean {
        val dir = TrailLinkApplication.appContext.getExternalFilesDir(null) ?: return false
        return dir.usableSpace > tileCount.toLong() * ESTIMATED_TILE_BYTES
    }

    fun buildTrailLinkDirectory() {
        TrailLinkApplication.appContext.getExternalFilesDir(null)?.mkdirs()
    }

    fun buildZoomDirectory(minZoom: Int, maxZoom: Int) {
        for (zoom in minZoom..maxZoom) {
            TrailLinkApplication.appContext.getExternalFilesDir("/$zoom/")?.mkdirs()
        }
    }

    fun buildXDirectory(zoom: Int, x: Int) {
        TrailLinkApplication.appContext.getExternalFilesDir("/$zoom/$x/")?.mkdirs()
    }

    fun urlForTile(z: Int, x: Int, y: Int): String {
        return RequestServiceFactory.hostedUrl("https://tile.service-host.example/$z/$x/$y.png")
    }
}
