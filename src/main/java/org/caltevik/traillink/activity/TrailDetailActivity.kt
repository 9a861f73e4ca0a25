/*
 * Shows one trail as sections built from Realm: header, map, content, description, itinerary,
 * nearby trails, up to three reviews and a footer. The trail is fetched first, and its images,
 * reviews and nearby trails are fetched only once it is stored. Every fetch, favorite or complete
 * change, download broadcast and onResume rebuilds all the sections from Realm. Each rebuild drops
 * the old sections' click subscriptions from sectionObservers before subscribing to the new ones,
 * while the network calls go into observers.
 */
package org.caltevik.traillink.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_trail_detail.*
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.ReviewHeaderSection
import org.caltevik.traillink.section.ReviewsSection
import org.caltevik.traillink.section.TrailDetailContentSection
import org.caltevik.traillink.section.TrailDetailDescriptionSection
import org.caltevik.traillink.section.TrailDetailFooterSection
import org.caltevik.traillink.section.TrailDetailHeaderSection
import org.caltevik.traillink.section.TrailDetailItinerarySection
import org.caltevik.traillink.section.TrailDetailMapSection
import org.caltevik.traillink.section.TrailDetailNearbySection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter

/**
 * A trail's details: the trail stored in Realm, refreshed from the server with its images,
 * reviews and nearby trails.
 */
class TrailDetailActivity : TrailLinkBaseActivity() {

    companion object {
        const val TAG = "TrailDetailActivity"

        /**
         * At most this many reviews are listed here, while the header shows the trail's full
         * reviewCount.
         */
        private const val REVIEW_LIMIT = 3
        /**
         * Each review listed here is cut to this many lines.
         */
        private const val REVIEW_MAX_LINES = 3

        fun newInstance(context: Context, trailId: Long): Intent {
            val intent = Intent(context, TrailDetailActivity::class.java)
            intent.putExtra(context.getString(R.string.trail_id), trailId)
            return intent
        }
    }

    private val adapter = TrailLinkSectionedAdapter()

    /**
     * Subscriptions to the current sections' clicks; cleared whenever the sections are rebuilt.
     */
    private val sectionObservers = CompositeDisposable()

    /**
     * Read once in onCreate. When the extra is missing it is 0, and lookups then ask for id 0.
     */
    private var trailId = 0L

    /**
     * A finished or deleted download changes the header's download state.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Any other action is ignored.
                TrailLinkBaseActivity.INTENT_DOWNLOAD_COMPLETE, TrailLinkBaseActivity.INTENT_DOWNLOAD_DELETE -> refreshUi()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trail_detail)

        trailId = intent.getLongExtra(getString(R.string.trail_id), 0L)

        activity_trail_detail_recycler.layoutManager = LinearLayoutManager(this)
        activity_trail_detail_recycler.adapter = adapter

        // It is registered here and unregistered in onDestroy, so a download that finishes while
        // this screen is in the background still rebuilds it.
        registerDownloadReceiver(downloadReceiver)

        loadTrail()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every return, so a login or a change made on another screen shows here.
        refreshUi()
    }

    override fun onDestroy() {
        // The receiver is unregistered before the section subscriptions are cleared and before
        // super.
        unregisterDownloadReceiver(downloadReceiver)
        // Only the section click subscriptions are disposed here, because the network
        // subscriptions live in observers.
        sectionObservers.clear()
        super.onDestroy()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////

    private fun currentTrail(): Trail? {
        return realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
    }

    /**
     * The trail is refreshed first; its images, reviews and nearby trails are stored against it,
     * so they are asked for once it is in Realm.
     */
    private fun loadTrail() {
        // Tells onApiDispatched whether a stored copy of the trail can be shown in the meantime.
        onApiDispatched(currentTrail() != null)
        observers.add(ClientFactory.trail.trailWithId(realm, trailId).subscribe({
            onApiComplete()
            refreshUi()
            // The content fetches start only after the trail fetch succeeds. A failed trail fetch
            // shows an error and fetches nothing more.
            loadTrailContent()
        }, {
            onApiComplete()
            showError(getString(R.string.trail_detail_load_error))
        }))
    }

    private fun loadTrailContent() {
        // Each of the three fetches rebuilds the list on its own, so the list may rebuild up to
        // three more times. Their errors are ignored.
        observers.add(ClientFactory.image.imagesForTrail(realm, trailId).subscribe({ refreshUi() }, {}))
        observers.add(ClientFactory.review.allReviewsForTrail(realm, trailId).subscribe({ refreshUi() }, {}))
        observers.add(ClientFactory.trail.nearbyTrails(realm, trailId).subscribe({ refreshUi() }, {}))
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sections
    ///////////////////////////////////////////////////////////////////////////

    private fun refreshUi() {
        // Drops the subscriptions to the sections about to be removed, so only the new sections'
        // taps are handled.
        sectionObservers.clear()
        adapter.removeAllSections()

        // Without a stored trail, the list is emptied and shown empty.
        val trail = currentTrail() ?: run {
            adapter.notifyDataSetChanged()
            return
        }
        val currentUser = RepositoryFactory.user.currentUser(realm)

        val headerSection = TrailDetailHeaderSection(true, trail, currentUser)
        sectionObservers.add(headerSection.trailHeaderDidTapBack().subscribe { onBackPressed() })
        sectionObservers.add(headerSection.trailHeaderDidTapShare().subscribe { shareTrail(trail) })
        sectionObservers.add(headerSection.trailHeaderDidTapFavorite().subscribe { toggleFavorite(trail.id) })
        sectionObservers.add(headerSection.trailHeaderDidTapPhoto().subscribe { openPhotos() })
        sectionObservers.add(headerSection.trailHeaderDidTapMap().subscribe { openMap() })
        sectionObservers.add(headerSection.trailHeaderDidTapReviews().subscribe { openReviews() })
        sectionObservers.add(headerSection.trailHeaderDidTapComplete().subscribe { toggleComplete(trail.id) })
        sectionObservers.add(headerSection.trailHeaderDidTapDownload().subscribe {
            // The download takes the trail's token cost and length in miles, read when the
            // sections were built.
            startDownloadMap(trail.id, trail.tokenCost, trail.lengthInMiles)
        })
        adapter.addSection(TrailDetailHeaderSection.TAG, headerSection)

        val mapSection = TrailDetailMapSection(true, trail)
        sectionObservers.add(mapSection.trailDetailMapDidTapMap().subscribe { openMap() })
        adapter.addSection(TrailDetailMapSection.TAG, mapSection)

        adapter.addSection(TrailDetailContentSection.TAG, TrailDetailContentSection(true, trail))

        adapter.addSection(TrailDetailDescriptionSection.TAG, TrailDetailDescriptionSection(true, trail))

        adapter.addSection(TrailDetailItinerarySection.TAG, TrailDetailItinerarySection(true, trail))

        // Copied into a plain list so that a click's position indexes the same snapshot the
        // section was given.
        val nearbyTrails = trail.nearbyTrails.toList()
        val nearbySection = TrailDetailNearbySection(true, nearbyTrails, currentUser)
        // The row position picks the nearby trail, which opens in another TrailDetailActivity.
        sectionObservers.add(nearbySection.rowItemClickEvent().subscribe { position ->
            startActivity(newInstance(this, nearbyTrails[position].id), Direction.LeftRight)
        })
        // The section gives the nearby trail's id, so the favorite toggles that trail and not this
        // one.
        sectionObservers.add(nearbySection.favoriteItemClickEvent().subscribe { nearbyTrailId -> toggleFavorite(nearbyTrailId) })
        adapter.addSection(TrailDetailNearbySection.TAG, nearbySection)

        // Keeps the first REVIEW_LIMIT reviews in stored order. For example, 12 stored reviews
        // show 3 rows while the header shows reviewCount.
        val reviews = trail.trailReviews.take(REVIEW_LIMIT)
        adapter.addSection(ReviewHeaderSection.TAG, ReviewHeaderSection(reviews.isNotEmpty(), trail.reviewCount))
        val reviewsSection = ReviewsSection(true, reviews, REVIEW_MAX_LINES)
        // Only a few reviews are shown here; a tap opens them all.
        sectionObservers.add(reviewsSection.reviewClickEvent().subscribe { openReviews() })
        adapter.addSection(ReviewsSection.TAG, reviewsSection)

        val footerSection = TrailDetailFooterSection(true, getString(R.string.trail_detail_footer_text))
        sectionObservers.add(footerSection.trailDetailFooterDidTap().subscribe { openWebPage(trail) })
        adapter.addSection(TrailDetailFooterSection.TAG, footerSection)

        adapter.notifyDataSetChanged()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Actions
    ///////////////////////////////////////////////////////////////////////////

    private fun webPageUrl(trail: Trail): String {
        // A missing detailUrl is formatted into the URL as an empty string.
        return getString(R.string.trail_detail_web_page_url, trail.detailUrl ?: "")
    }

    private fun shareTrail(trail: Trail) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, trail.title)
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.trail_detail_share_text, trail.title, webPageUrl(trail)))
        startActivity(Intent.createChooser(intent, getString(R.string.trail_detail_share_title)))
    }

    private fun openWebPage(trail: Trail) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webPageUrl(trail)))
        // Started only if some app can handle the URL; otherwise the tap does nothing.
        intent.resolveActivity(packageManager)?.let {
            startActivity(intent)
        }
    }

    private fun openPhotos() {
        startActivity(PhotosActivity.newInstance(this, trailId), Direction.LeftRight)
    }

    private fun openReviews() {
        startActivity(ReviewsActivity.newInstance(this, trailId), Direction.LeftRight)
    }

    private fun openMap() {
        val intent = Intent(this, MapActivity::class.java)
        intent.putExtra(getString(R.string.trail_id), trailId)
        // show_poi set to true makes MapActivity fetch and draw the trail's attractions.
        intent.putExtra(getString(R.string.show_poi), true)
        intent.putExtra(getString(R.string.map_mode), 0)
        startActivity(intent, Direction.LeftRight)
    }

    /**
     * Signed out, the login screen opens instead.
     */
    private fun toggleFavorite(favoriteTrailId: Long) {
        val user = RepositoryFactory.user.currentUser(realm) ?: run {
            startActivity(LoginActivity.newInstance(this), Direction.UpDown)
            return
        }
        // The current favorited state chooses remove or add, so each tap flips it. The list
        // rebuilds only after the server call succeeds, and an error is shown otherwise.
        val favoriteObs = if (user.isTrailFavorited(favoriteTrailId)) {
            ClientFactory.trail.removeFavoriteFromTrail(realm, user.id, favoriteTrailId)
        } else {
            ClientFactory.trail.addFavoriteToTrail(realm, user.id, favoriteTrailId)
        }
        observers.add(favoriteObs.subscribe({ refreshUi() }, { showError(getString(R.string.trail_detail_update_error)) }))
    }

    /**
     * Works like toggleFavorite for completion: when signed out it opens login, and otherwise the
     * current state chooses remove or add, with a rebuild on success and an error on failure.
     */
    private fun toggleComplete(completeTrailId: Long) {
        val user = RepositoryFactory.user.currentUser(realm) ?: run {
            startActivity(LoginActivity.newInstance(this), Direction.UpDown)
            return
        }
        val completeObs = if (user.isTrailCompleted(completeTrailId)) {
            ClientFactory.trail.removeCompleteFromTrail(realm, user.id, completeTrailId)
        } else {
            ClientFactory.trail.addCompleteToTrail(realm, user.id, completeTrailId)
        }
        observers.add(completeObs.subscribe({ refreshUi() }, { showError(getString(R.string.trail_detail_update_error)) }))
    }
}
