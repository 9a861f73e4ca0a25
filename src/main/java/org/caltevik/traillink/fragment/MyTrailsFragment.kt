/*
 * Lists the signed-in user's trails under a row of list types: favorites, completed, purchased and
 * downloaded. Every redraw goes through showSections, which reads the current user from the local
 * store, empties the adapter and builds both sections again with fresh click subscriptions.
 * onResume draws from stored data first, then draws again once the account's trails come back from
 * the server. selectedType is the only state kept between redraws. With no user, only the log-in
 * button shows.
 */
package org.caltevik.traillink.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_my_trails.*
import org.caltevik.traillink.R
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.TrailDetailActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.base.TrailLinkFragment
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.MyTrailsSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter
import org.caltevik.traillink.section.TrailSection

/**
 * The signed-in user's four trail lists, with the chosen one shown below them.
 */
class MyTrailsFragment : TrailLinkFragment() {

    /**
     * One adapter serves the fragment's whole life; showSections empties and refills it rather
     * than replacing it.
     */
    private val adapter = TrailLinkSectionedAdapter()
    /**
     * Favorites stays selected until a row for another enabled type is tapped, and the choice
     * lives only as long as this fragment instance.
     */
    private var selectedType = MyTrailsType.Favorites

    companion object {
        fun newInstance() = MyTrailsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_my_trails, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragment_my_trails_recycler_view.adapter = adapter
        fragment_my_trails_login_button.setOnClickListener {
            startActivity(LoginActivity.newInstance(requireContext()))
        }
    }

    /**
     * Runs each time the page is shown, so a log-in or a change made elsewhere shows here.
     */
    override fun onResume() {
        super.onResume()
        showSections()
        val user = RepositoryFactory.user.currentUser(realm) ?: return
        // The argument tells whether rows are already on screen. On success the progress state
        // ends inside showSections; on error it ends directly.
        onApiDispatched(adapter.itemCount > 0)
        observers.add(ClientFactory.user.getTrailsForAccount(realm, user.id).subscribe({ showSections() }, {
            onApiComplete()
            showToast("Error loading your trails")
        }))
    }

    private fun trailsFor(user: User, type: MyTrailsType): List<Trail> = when (type) {
        MyTrailsType.Favorites -> user.favoriteTrails
        MyTrailsType.Completed -> user.completedTrails
        // A trail that is both redeemed and subscribed appears once. Redeemed [A, B] and
        // subscribed [B, C] give [A, B, C], in that order.
        MyTrailsType.Purchased -> (user.redeemedTrails + user.subscribedTrails).distinct()
        MyTrailsType.Downloaded -> user.downloadedTrails
    }

    private fun showSections() {
        onApiComplete()
        val user = RepositoryFactory.user.currentUser(realm)
        adapter.removeAllSections()
        fragment_my_trails_login_button.visibility = if (user == null) View.VISIBLE else View.GONE
        // Cleared first, so a signed-out user sees no message left over from a previous draw.
        fragment_my_trails_empty_text.text = ""
        if (user != null) {
            val myTrailsSection = MyTrailsSection(true, user)
            // The tapped row's position inside its section picks the type, and a position with no
            // type is ignored. A type the user's plan does not enable opens the upgrade screen
            // instead.
            observers.add(myTrailsSection.rowItemClickEvent().subscribe { holder ->
                MyTrailsType.from(adapter.resolvedPosition(holder))?.let { type ->
                    if (type.enabledForType(user)) {
                        selectedType = type
                        showSections()
                    } else {
                        startActivity(UpgradeActivity.newInstance(requireContext()))
                    }
                }
            })
            adapter.addSection(MyTrailsSection.TAG, myTrailsSection)

            // The click handlers below capture this list, so positions are resolved against what
            // was drawn, and getOrNull drops a tap past its end.
            val trails = trailsFor(user, selectedType)
            fragment_my_trails_empty_text.text = if (trails.isEmpty()) selectedType.emptyTextForType() else ""
            val trailSection = TrailSection(true, user, trails, selectedType)
            observers.add(trailSection.rowItemClickEvent().subscribe { holder ->
                trails.getOrNull(adapter.resolvedPosition(holder))?.let {
                    startActivity(TrailDetailActivity.newInstance(requireContext(), it.id))
                }
            })
            observers.add(trailSection.favoriteClickEvent().subscribe { holder ->
                trails.getOrNull(adapter.resolvedPosition(holder))?.let {
                    // Whether to add or remove depends on the trail's state in the user record at
                    // tap time; either way, success redraws everything.
                    val call = if (user.isTrailFavorited(it.id)) {
                        ClientFactory.trail.removeFavoriteFromTrail(realm, user.id, it.id)
                    } else {
                        ClientFactory.trail.addFavoriteToTrail(realm, user.id, it.id)
                    }
                    observers.add(call.subscribe({ showSections() }, { showToast("Error updating favorite") }))
                }
            })
            observers.add(trailSection.completeClickEvent().subscribe { holder ->
                trails.getOrNull(adapter.resolvedPosition(holder))?.let {
                    val call = if (user.isTrailCompleted(it.id)) {
                        ClientFactory.trail.removeCompleteFromTrail(realm, user.id, it.id)
                    } else {
                        ClientFactory.trail.addCompleteToTrail(realm, user.id, it.id)
                    }
                    observers.add(call.subscribe({ showSections() }, { showToast("Error updating completed trail") }))
                }
            })
            // Downloads go to the host activity only when it is a TrailLinkBaseActivity, passing
            // the trail's token cost and length along with its id.
            observers.add(trailSection.downloadClickEvent().subscribe { holder ->
                trails.getOrNull(adapter.resolvedPosition(holder))?.let {
                    (activity as? TrailLinkBaseActivity)?.startDownloadMap(it.id, it.tokenCost, it.lengthInMiles)
                }
            })
            adapter.addSection(TrailSection.TAG, trailSection)
        }
        // Needed because the sections were replaced wholesale above.
        adapter.notifyDataSetChanged()
    }
}
