/*
 * Shows a profile header and two rows leading to the user's reviews and photos, plus a log-in
 * button when no user is stored. showSections rebuilds both sections from the locally stored user
 * each time. onResume draws once from stored data, then asks the server for the account's reviews
 * and images, and each reply redraws on its own. Tapping the header image opens the system content
 * picker. Its answer returns through onActivityResult, which uploads the chosen bytes and redraws.
 */
package org.caltevik.traillink.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_profile.*
import org.caltevik.traillink.R
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.PhotosActivity
import org.caltevik.traillink.activity.ReviewsActivity
import org.caltevik.traillink.base.TrailLinkFragment
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.ProfileHeaderSection
import org.caltevik.traillink.section.ProfileRowSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter

/**
 * The signed-in user's header (a tap on the image changes it) and the reviews and photos rows.
 */
class ProfileFragment : TrailLinkFragment() {

    private val adapter = TrailLinkSectionedAdapter()

    companion object {
        // Tags the picker request so onActivityResult can tell its answer from any other.
        private const val PICK_IMAGE_REQUEST = 2671

        fun newInstance() = ProfileFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragment_profile_recycler_view.adapter = adapter
        fragment_profile_login_button.setOnClickListener {
            startActivity(LoginActivity.newInstance(requireContext()))
        }
    }

    /**
     * Runs each time the page is shown; the counts come from the account's reviews and images.
     */
    override fun onResume() {
        super.onResume()
        showSections()
        val user = RepositoryFactory.user.currentUser(realm) ?: return
        // The two requests run independently. Either may finish first, and a failure of one does
        // not stop the other's redraw.
        observers.add(ClientFactory.review.getReviewsForAccount(realm, user.id).subscribe({ showSections() }, {
            showToast("Error loading your reviews")
        }))
        observers.add(ClientFactory.user.getAccountImages(realm, user.id).subscribe({ showSections() }, {
            showToast("Error loading your photos")
        }))
    }

    private fun showSections() {
        val user = RepositoryFactory.user.currentUser(realm)
        adapter.removeAllSections()
        fragment_profile_login_button.visibility = if (user == null) View.VISIBLE else View.GONE

        // Both sections are built even when user is null, so they show next to the log-in button.
        val headerSection = ProfileHeaderSection(true, user)
        observers.add(headerSection.imageClickEvent().subscribe {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
        })
        adapter.addSection(ProfileHeaderSection.TAG, headerSection)

        val rowSection = ProfileRowSection(true, user)
        observers.add(rowSection.rowItemClickEvent().subscribe { holder ->
            when (adapter.resolvedPosition(holder)) {
                0 -> startActivity(ReviewsActivity.newInstance(requireContext(), null))
                1 -> startActivity(PhotosActivity.newInstance(requireContext(), null))
            }
        })
        adapter.addSection(ProfileRowSection.TAG, rowSection)
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Three things must all hold: the request code matches, the result is OK, and a URI came
        // back. A cancelled picker stops here.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != Activity.RESULT_OK || uri == null) return
        val user = RepositoryFactory.user.currentUser(realm) ?: return
        val resolver = requireContext().contentResolver
        // The whole image is read into memory. If the provider opens no stream, the upload stops
        // without a message.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // When the resolver reports no MIME type, image/jpeg is sent instead.
        observers.add(ClientFactory.user.updateAccountImage(realm, user.id, resolver.getType(uri) ?: "image/jpeg", bytes)
                .subscribe({ showSections() }, { showToast("Error updating your photo") }))
    }
}
