package org.caltevik.traillink.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import kotlinx.android.synthetic.main.activity_gallery.*
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.Gallery.TrailImageDetailAdapter
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.repository.RepositoryFactory

/**
 * Full-size pages of a trail's photos, or of the signed-in user's when no trail id is given,
 * starting at the given position. A tap hides or shows the photos' texts.
 */
class GalleryActivity : TrailLinkBaseActivity() {

    companion object {
        const val TAG = "GalleryActivity"

        private const val EXTRA_POSITION = "position"

        /**
         * A null trailId shows the signed-in user's photos.
         */
        fun newInstance(context: Context, trailId: Long?, position: Int): Intent {
            val intent = Intent(context, GalleryActivity::class.java)
            trailId?.let { intent.putExtra(context.getString(R.string.trail_id), it) }
            intent.putExtra(EXTRA_POSITION, position)
            return intent
        }
    }

    private lateinit var adapter: TrailImageDetailAdapter

    private var hiddenMode = false

    private lateinit var tapDetector: GestureDetector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        val trailIdKey = getString(R.string.trail_id)
        val trailId = if (intent.hasExtra(trailIdKey)) intent.getLongExtra(trailIdKey, 0L) else null

        setupBackToolbar(activity_gallery_toolbar)

        val images: List<TrailImage> = if (trailId != null) {
            realm.where(Trail::class.java).equalTo("id", trailId).findFirst()?.trailImages ?: listOf()
        } else {
            RepositoryFactory.user.currentUser(realm)?.trailImages ?: listOf()
        }

        adapter = TrailImageDetailAdapter(images, hiddenMode, trailId == null)
        activity_gallery_view_pager.adapter = adapter
        activity_gallery_view_pager.currentItem = intent.getIntExtra(EXTRA_POSITION, 0)

        tapDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                toggleHiddenMode()
                return true
            }
        })
    }

    /**
     * The pages' image views take the touches themselves, so taps are watched here, before they
     * reach any view.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        tapDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The adapter applies hidden mode to the pages it creates, so the pages are created again.
     */
    private fun toggleHiddenMode() {
        hiddenMode = !hiddenMode
        adapter.setHiddenMode(hiddenMode)
        val currentItem = activity_gallery_view_pager.currentItem
        activity_gallery_view_pager.adapter = adapter
        activity_gallery_view_pager.currentItem = currentItem
    }
}
