package org.caltevik.traillink.intentService

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.util.SparseArray

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.realm.Realm

import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

import org.caltevik.traillink.BuildConfig
import org.caltevik.traillink.R
import org.caltevik.traillink.activity.MapActivity
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.base.TrailLinkTracker
import org.caltevik.traillink.helpers.DownloadHelper
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailTile
import org.caltevik.traillink.repository.RepositoryFactory

/**
 * Downloads every map tile covering a trail's bounds to external storage. It reports progress
 * through a notification and an optional ResultReceiver, then records the tiles on the trail in
 * Realm.
 */
class DownloadService : IntentService {

    constructor() : super("DownloadService")

    constructor(name: String) : super(name)

    private lateinit var builder: NotificationCompat.Builder
    private lateinit var notifyManager: NotificationManager

    private var resultReceiver: ResultReceiver? = null
    private var trailId: Long = 0
    private var totalTiles = 0

    private var nId = 0

    private var trailLength = 0.0

    private val tileCtr = AtomicInteger(0)
    private val errorCtr = AtomicInteger(0)

    private var startTime: Long = 0

    private var isComplete = false
    private val trailTiles = ArrayList<TrailTile>()

    private var targetList = SparseArray<TileTarget>()
    private var trailTitle = ""

    override fun onCreate() {
        super.onCreate()

        // From Android O on, a foreground notification needs a channel. Older versions accept a
        // bare Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground()
        } else {
            startForeground(1, Notification())
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun startForeground() {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel("org.caltevik.traillink", "RTC Download Service")
            } else {
                // If earlier version channel ID is not used
                ""
            }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        val notification = notificationBuilder.setOngoing(true)
            .setContentTitle("Traillink")
            .setContentText("Downloading Trail")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setColor(ResourcesCompat.getColor(resources, R.color.RTCGreen, null))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        startForeground(101, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val chan = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        chan.importance = NotificationManager.IMPORTANCE_HIGH
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        service?.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Result codes sent to the receiver: 1 finished or already downloaded, 2 not enough disk
     * space, 3 no trail id, 4 trail not found, 5 progress.
     */
    override fun onHandleIntent(intent: Intent?) {
        resultReceiver =
            intent?.getParcelableExtra(applicationContext.getString(R.string.map_download_receiver))
        trailId = intent?.getLongExtra(applicationContext.getString(R.string.trail_id), 0) ?: 0L
        // Every progress, error and completion update replaces this one notification id.
        nId = 1
        notifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        builder = NotificationCompat.Builder(this)
        if (trailId == 0L) {
            resultReceiver?.send(3, Bundle())
            val errorText = getString(R.string.service_download_trailid_error)
            notifyError(errorText)
            return
        }

        val mapIntent = Intent(applicationContext, MapActivity::class.java)
        mapIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        mapIntent.putExtra(getString(R.string.trail_id), trailId)
        mapIntent.putExtra(getString(R.string.show_poi), false)
        mapIntent.putExtra(getString(R.string.map_mode), 0)
        // Request code 0 is reused, so FLAG_UPDATE_CURRENT replaces the extras with this trail's
        // id.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            mapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = getString(R.string.service_download_trail_title)
        val text = getString(R.string.service_download_trail_text)
        builder
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icn_nav_offline)

        notifyManager.notify(nId, builder.build())

        val realm = Realm.getDefaultInstance()
        //Get trail object
        val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
        if (trail == null) {
            resultReceiver?.send(4, Bundle())
            val errorText = getString(R.string.service_download_trail_error)
            notifyError(errorText)
            realm.close()
            return
        } else {
            // Length and title are copied into fields because the managed Realm object cannot be
            // read after realm.close().
            trailLength = trail.lengthInMiles
            trailTitle = trail.title
            builder.setContentTitle(getString(R.string.service_downloading) + " " + trailTitle)

            // Check to see if the trail has been previously downloaded
            // and bail out if it has been.
            val user = RepositoryFactory.user.currentUser(realm)
            // An already downloaded trail reports result code 1, the same code as a finished
            // download, without fetching tiles again.
            if (user?.isTrailDownloaded(trailId) == true) {
                // Nothing is fetched, so the downloading notice posted above goes away.
                notifyManager.cancel(nId)
                val bundle = Bundle()
                bundle.putString("Title", trailTitle)
                resultReceiver?.send(1, bundle)
                realm.close()
                return
            }
        }

        realm.close()

        downloadMap()
    }

    /**
     * Queues one Picasso load per tile from zoom 5 to the trail's maximum zoom, then waits here
     * until every tile has reported.
     */
    private fun downloadMap() {
        val realm = Realm.getDefaultInstance()
        //Get trail object
        val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst() ?: return

        //Convert trail object to LatLngBounds
        val mapBounds = DownloadHelper.getLatLngBounds(trail)
        // mapBounds has already been read out of the trail, so closing here leaves it usable.
        realm.close()

        //Get zoom level for mapBounds
        val maxZoom = DownloadHelper.zoomLevelForTrailLength(trailLength)

        val lat1 = mapBounds.southwest.latitude
        val lat2 = mapBounds.northeast.latitude
        val lon1 = mapBounds.southwest.longitude
        val lon2 = mapBounds.northeast.longitude

        //Get total tile count for map to verify disk space
        totalTiles = DownloadHelper.getTotalTiles(5, maxZoom, lat1, lat2, lon1, lon2)
        if (!DownloadHelper.verifyDiskSpace(totalTiles)) {
            resultReceiver?.send(2, Bundle())
            val msg = getString(R.string.service_download_disk_space_error)
            notifyError(msg)
            realm.close()
            return
        }

        //Prebuild Directories/files for download
        DownloadHelper.buildTrailLinkDirectory()
        DownloadHelper.buildZoomDirectory(5, maxZoom)

        val preDate = Date()
        startTime = preDate.time
        var pos = 0

        // One service can handle several downloads in turn: each starts from no tiles. The lock
        // waits for the last download's completion, which runs on the main thread.
        synchronized(this) {
            targetList = SparseArray()
            tileCtr.set(0)
            errorCtr.set(0)
            isComplete = false
            trailTiles.clear()
        }

        //Determine starting tile positions for mapBounds
        for (i in 5..maxZoom) {
            // Tiles per axis at zoom i, e.g. 2^5 = 32 at zoom 5.
            val numTiles = 2.0.pow(i.toDouble())
            // Slippy-map column: at zoom 5 there are 32 columns, so longitude 0 gives floor(180 /
            // 360 * 32) = 16.
            val minX = floor((lon1 + 180) / 360 * numTiles)
            // Row from the Mercator latitude. The southern edge gives the highest row number, e.g.
            // latitude 0 at zoom 5 gives (1 - 0) / 2 * 32 = 16.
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

            var x = minX
            /*---- Block 1: Loop through tiles for requested resolution and
        generate a URL for each tile.
		Download tiles as bitmaps ---*/
            while (x <= maxX) {
                val x1 = x.toInt()
                DownloadHelper.buildXDirectory(i, x1)
                // Tile rows grow southwards, so the northern edge gives the lower row
                var y = maxY
                while (y <= minY) {
                    val url = DownloadHelper.urlForTile(i, x1, y.toInt())
                    val target = TileTarget(i, x1, y.toInt(), pos)
                    // targetList holds each target strongly until its callback removes it. Picasso
                    // keeps targets only weakly, so an unreferenced target could be collected
                    // before it reports. The key pos is the same index that updateProgress
                    // deletes.
                    // The main thread deletes from targetList as tiles report, so both hold the lock.
                    synchronized(this) { targetList.append(pos++, target) }

                    // Picasso requires into() to be called on the main thread, so each load is
                    // posted there while this worker thread keeps building the queue.
                    Handler(Looper.getMainLooper()).post {
                        Picasso.get().setLoggingEnabled(BuildConfig.QA_MODE)
                        Picasso.get().load(url).into(target)
                    }

                    y++
                }
                x++
            }
        }

        // Wait for tileCounter to reach totalTiles. Both reads hold the lock, so they see the
        // main thread's updates, and see the completion only once it has finished.
        while (synchronized(this) { targetList.size() > 0 || tileCtr.get() != totalTiles }) {
            if (synchronized(this) { isComplete }) break
        }
    }

    /**
     * Picasso target for one tile. It writes the bitmap as a JPEG at zoom/x/y.jpeg and reports
     * back under its queue index.
     */
    inner class TileTarget(
        private val zoom: Int,
        private val x: Int,
        private val y: Int,
        position: Int
    ) : Target {
        private var index: Int = position

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            //When we finally get our requested resolutions,
            //create the relevant file paths to store the map tiles as jpeg files.
            try {
                // The finally block reports progress exactly once for this tile, whether the file
                // write succeeded or failed.
                try {
                    val dir = TrailLinkApplication.appContext
                            .getExternalFilesDir("/$zoom/$x/")
                    val file = File(dir, "$y.jpeg")
                    if (!file.exists()) {
                        file.createNewFile()
                    }

                    try {
                        val ostream = FileOutputStream(file)
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, ostream)
                        ostream.close()
                        val trailTile = TrailTile()
                        // Its own primary key (trail and queue index), so each tile is its own row.
                        trailTile.id = (trailId shl 32) + index
                        trailTile.tileSize = file.length()
                        trailTile.tileUrl = file.path
                        trailTile.trailId = trailId
                        // Tiles are stored in Realm only when the last tile reports, so nothing is
                        // saved for a download that never completes.
                        trailTiles.add(trailTile)
                        if (BuildConfig.QA_MODE)
                            Log.d(
                                getString(R.string.rtc_log_tag),
                                "File written to: " + file.path
                            )
                    } catch (e: Exception) {
                        errorCtr.incrementAndGet()
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    errorCtr.incrementAndGet()
                    e.printStackTrace()
                } finally {
                    // Report progress even on error so the download
                    // does not keep waiting for this tile.
                    updateProgress(index)
                }
            } catch (e: Exception) {
                errorCtr.incrementAndGet()
                e.printStackTrace()
                updateProgress(index)
            }
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            errorCtr.incrementAndGet() // Increment the error counter for use in updateProgress
            Log.d(
                getString(R.string.rtc_log_tag),
                "Error downloading tile " + (tileCtr.get()) + " of " + totalTiles
            )
            updateProgress(index)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        // Targets are equal when they point at the same tile
        override fun equals(other: Any?): Boolean {
            if (other != null && other.javaClass == TileTarget::class.java) {
                val o = other as TileTarget
                if (this.zoom == o.zoom && this.x == o.x && this.y == o.y) {
                    return true
                }
            }
            return false
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    /**
     * Called once per tile, on success or failure, from the Picasso callbacks. The last call
     * stores the results and posts the completion notice. It holds the service's lock throughout.
     */
    @Synchronized
    private fun updateProgress(index: Int) {
        /* Update notification progress bar. */
        tileCtr.incrementAndGet()

        // Failed tiles also advance tileCtr, so the completion branch runs exactly once, on the
        // last tile to report, whether or not it succeeded.
        if (tileCtr.get() != totalTiles) {
            // For example, 3 of 12 tiles gives (100 * 0.25).toInt() = 25.
            val percentComplete = (100 * (tileCtr.get() * 1.0 / (totalTiles * 1.0))).toInt()
            builder.setContentText(
                getString(R.string.service_downloading) + " " +
                    tileCtr.get() + " of " + totalTiles + " tiles"
            )
            builder.setProgress(100, percentComplete, false)
            notifyManager.notify(nId, builder.build())
            val b = Bundle()
            b.putInt("Progress", percentComplete)
            b.putString("Title", trailTitle)
            resultReceiver?.send(5, b)
            targetList.delete(index)
        } else {
            isComplete = true
            targetList.delete(index)
            //Display notification when the map is downloaded.
            builder.setContentTitle(trailTitle)
            var txt = getString(R.string.service_download_complete)
            if (errorCtr.get() > 0) {
                // Pluralised count, e.g. "Error downloading 2 tiles".
                txt += ". Error downloading ${errorCtr.get()} tile${if (errorCtr.get() > 1) "s" else ""}"
            }
            builder.setContentText(txt)
            builder.setProgress(0, 0, false)
            notifyManager.notify(nId, builder.build())
            val b = Bundle()
            b.putString("Title", trailTitle)
            resultReceiver?.send(1, b)

            //Update the trail object with the tile paths that were added for this trail.
            val realm = Realm.getDefaultInstance()

            //Get trail object
            val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
            if (trail != null) {
                realm.beginTransaction()
                // When no tile was saved, the trail's existing tile list is left as is. The trail
                // is still marked downloaded below.
                if (trailTiles.isNotEmpty()) {
                    realm.copyToRealmOrUpdate(trailTiles)
                    trail.trailTiles.clear()
                    trail.trailTiles.addAll(trailTiles)
                }
                //add trail to downloaded trails list
                RepositoryFactory.user.currentUser(realm)?.let {
                    // Prevents the same trail from being added to the user's downloaded list
                    // twice.
                    if (!it.isTrailDownloaded(trailId)) {
                        it.downloadedTrails.add(trail)
                    }
                }
                realm.commitTransaction()
            }
            realm.close()

            // Track and log the time it took to download the trail
            val postDate = Date()
            // Elapsed milliseconds since the first tile request was queued.
            val exTime = postDate.time - startTime
            TrailLinkApplication.tracker.trackEventType(
                TrailLinkTracker.EventType.DownloadFinish,
                "Map download Completed"
            )
            TrailLinkApplication.tracker.trackDownloadTime(exTime, trailTitle)
            val msg = String.format(Locale.getDefault(), "Total download took %d", exTime)
            Log.d("Download", msg)
        }
    }

    /**
     * Reuses the progress notification id, so the error message replaces any earlier progress.
     */
    private fun notifyError(errorText: String) {
        builder.setContentText(errorText)
        builder.setContentTitle(getString(R.string.service_download_error))
        notifyManager.notify(nId, builder.build())
    }
}
