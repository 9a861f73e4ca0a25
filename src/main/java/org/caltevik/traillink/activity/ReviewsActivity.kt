/*
 * Lists a trail's reviews, or the signed-in user's when no trail id is passed, under a header with
 * their count. The stored reviews are shown first. A successful fetch then shows its returned list
 * directly rather than reading Realm again, and a failed fetch shows an error.
 */
package org.caltevik.traillink.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_reviews.*
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Review
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.ReviewHeaderSection
import org.caltevik.traillink.section.ReviewsSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter

/**
 * A trail's reviews, or the signed-in user's when no trail id is given.
 */
class ReviewsActivity : TrailLinkBaseActivity() {

    companion object {
        const val TAG = "ReviewsActivity"

        /**
         * A null trailId shows the signed-in user's reviews.
         */
        fun newInstance(context: Context, trailId: Long?): Intent {
            val intent = Intent(context, ReviewsActivity::class.java)
            trailId?.let { intent.putExtra(context.getString(R.string.trail_id), it) }
            return intent
        }
    }

    private val adapter = TrailLinkSectionedAdapter()

    private var trailId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews)

        val trailIdKey = getString(R.string.trail_id)
        // As in the other list screens, a missing extra becomes null rather than 0.
        trailId = if (intent.hasExtra(trailIdKey)) intent.getLongExtra(trailIdKey, 0L) else null

        setupToolbar(activity_reviews_toolbar, true)
        title = getString(if (trailId == null) R.string.reviews_title_user else R.string.reviews_title)

        activity_reviews_recycler.layoutManager = LinearLayoutManager(this)
        activity_reviews_recycler.adapter = adapter

        refreshUi()
        loadReviews()
    }

    private fun storedReviews(): List<Review> {
        val id = trailId
        return if (id != null) {
            realm.where(Trail::class.java).equalTo("id", id).findFirst()?.trailReviews ?: listOf()
        } else {
            RepositoryFactory.user.currentUser(realm)?.reviews ?: listOf()
        }
    }

    private fun loadReviews() {
        val id = trailId
        val reviewsObs = if (id != null) {
            ClientFactory.review.allReviewsForTrail(realm, id)
        } else {
            // When signed out and given no trail id, nothing is fetched.
            val user = RepositoryFactory.user.currentUser(realm) ?: return
            ClientFactory.review.getReviewsForAccount(realm, user.id)
        }

        // Tells onApiDispatched whether stored reviews are already on screen.
        onApiDispatched(storedReviews().isNotEmpty())
        observers.add(reviewsObs.subscribe({ reviews ->
            onApiComplete()
            // The fetched list replaces the stored one exactly as the server returned it.
            refreshUi(reviews)
        }, {
            onApiComplete()
            showError(getString(R.string.reviews_load_error))
        }))
    }

    /**
     * Uses the stored reviews unless a list is passed in. The header is visible only when at least
     * one review exists, and it shows the list's size, so for example 5 reviews give a count of 5.
     */
    private fun refreshUi(reviews: List<Review> = storedReviews()) {
        adapter.removeAllSections()
        adapter.addSection(ReviewHeaderSection.TAG, ReviewHeaderSection(reviews.isNotEmpty(), reviews.size))
        adapter.addSection(ReviewsSection.TAG, ReviewsSection(true, reviews))
        adapter.notifyDataSetChanged()
    }
}
