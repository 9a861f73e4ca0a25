/*
 * Lists a trail's photos, or the signed-in user's when no trail id is passed, in a three-column
 * grid drawn from Realm. onCreate shows what is already stored and then fetches from the server.
 * On success the grid is rebuilt from Realm, and on failure an error is shown. A tap opens
 * GalleryActivity at the tapped photo with the same trail id, and GalleryActivity reads the same
 * Realm list.
 */
package org.caltevik.traillink.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_photos.*
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.PhotosSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter

/**
 * A trail's photos, or the signed-in user's when no trail id is given. A photo opens the gallery.
 */
class PhotosActivity : TrailLinkBaseActivity() {

    companion object {
        const val TAG = "PhotosActivity"

        private const val COLUMN_COUNT = 3

        /**
         * A null trailId shows the signed-in user's photos.
         */
        fun newInstance(context: Context, trailId: Long?): Intent {
            val intent = Intent(context, PhotosActivity::class.java)
            trailId?.let { intent.putExtra(context.getString(R.string.trail_id), it) }
            return intent
        }
    }

    private val adapter = TrailLinkSectionedAdapter()

    private var trailId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photos)

        val trailIdKey = getString(R.string.trail_id)
        // hasExtra keeps "no trail" as null, so it stays distinct from a real id of 0, which
        // getLongExtra alone could not tell apart.
        trailId = if (intent.hasExtra(trailIdKey)) intent.getLongExtra(trailIdKey, 0L) else null

        setupToolbar(activity_photos_toolbar, true)
        title = getString(if (trailId == null) R.string.photos_title_user else R.string.photos_title)

        activity_photos_recycler.layoutManager = GridLayoutManager(this, COLUMN_COUNT)
        activity_photos_recycler.adapter = adapter

        // The stored photos are drawn before the fetch starts, so the grid is filled while it
        // loads.
        refreshUi()
        loadPhotos()
    }

    private fun storedPhotos(): List<TrailImage> {
        val id = trailId
        return if (id != null) {
            realm.where(Trail::class.java).equalTo("id", id).findFirst()?.trailImages ?: listOf()
        } else {
            RepositoryFactory.user.currentUser(realm)?.trailImages ?: listOf()
        }
    }

    private fun loadPhotos() {
        val id = trailId
        val photosObs = if (id != null) {
            // map { } turns each result into Unit so both branches have the same type. The grid
            // reads Realm, not the result.
            ClientFactory.image.imagesForTrail(realm, id).map { }
        } else {
            // When signed out and given no trail id, nothing is fetched and no loading state
            // begins.
            val user = RepositoryFactory.user.currentUser(realm) ?: return
            ClientFactory.user.getAccountImages(realm, user.id).map { }
        }

        // Tells onApiDispatched whether stored photos are already on screen.
        onApiDispatched(storedPhotos().isNotEmpty())
        observers.add(photosObs.subscribe({
            onApiComplete()
            refreshUi()
        }, {
            onApiComplete()
            showError(getString(R.string.photos_load_error))
        }))
    }

    /**
     * Rebuilds the single section from Realm and subscribes to the new section's clicks.
     */
    private fun refreshUi() {
        adapter.removeAllSections()
        val photosSection = PhotosSection(true, storedPhotos(), trailId == null)
        observers.add(photosSection.photoClickEvent().subscribe { holder -> openGallery(holder) })
        adapter.addSection(PhotosSection.TAG, photosSection)
        adapter.notifyDataSetChanged()
    }

    private fun openGallery(holder: RecyclerView.ViewHolder) {
        // The resolved position becomes the gallery's start page. It lines up because both screens
        // list the same trailImages in the same order.
        val position = adapter.resolvedPosition(holder)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        startActivity(GalleryActivity.newInstance(this, trailId, position), Direction.UpDown)
    }
}
