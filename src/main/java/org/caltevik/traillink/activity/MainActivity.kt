/*
 * Hosts the app's main pages in a ViewPager2 that changes page only through the bottom bar, and
 * passes results between them. A search made on page 1 is handed to the near-me fragment on page
 * 0, and the bar then switches to that page. On creation, saved preferences decide whether the
 * tutorial opens and whether the review dialog is shown. The dialog's two answers each open a URL
 * from string resources in another app.
 */
package org.caltevik.traillink.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import kotlinx.android.synthetic.main.activity_main.*
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.pagerAdapter.MainPagerAdapter
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.dialogFragment.ReviewDialogFragment
import org.caltevik.traillink.fragment.AdvancedSearchFragment
import org.caltevik.traillink.fragment.SearchSortType
import org.caltevik.traillink.fragment.TrailsNearMeFragment
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.utility.TrailLinkPreferences

/**
 * The launcher: MainPagerAdapter's five pages, switched by the bottom bar in the same order.
 */
class MainActivity : TrailLinkBaseActivity(),
        AdvancedSearchFragment.AdvancedSearchFragmentListener,
        ReviewDialogFragment.ReviewDialogFragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupToolbar(main_toolbar, false)

        // Swiping is turned off, so the page changes only through the setCurrentItem call in the
        // bottom bar listener.
        main_view_pager.isUserInputEnabled = false
        // Every page is created up front, so the search page's fragment exists when it is shown.
        main_view_pager.offscreenPageLimit = 4
        main_view_pager.adapter = MainPagerAdapter(this)
        main_view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // AdvancedSearchFragment's Apply/Clear menu follows its visible hint; "f1" is
                // FragmentStateAdapter's tag for page 1.
                supportFragmentManager.findFragmentByTag("f1")?.userVisibleHint = position == 1
            }
        })
        // Menu items are ordered 0 to 4 like the pages.
        main_bottom_navigation.setOnItemSelectedListener {
            main_view_pager.setCurrentItem(it.order, false)
            true
        }

        // startActivity does not block, so the rest of onCreate still runs and the review dialog
        // can be shown under the tutorial.
        if (!TrailLinkPreferences.getHasOnboardedV2()) {
            startActivity(Intent(this, TutorialActivity::class.java), Direction.UpDown)
        }
        // The dialog is shown only while the timer is switched on and has not been marked as
        // shown.
        if (TrailLinkPreferences.getShowReviewTimer() && !TrailLinkPreferences.getHasShownReviewTimer()) {
            ReviewDialogFragment.newInstance(TrailLinkPreferences.getReviewTimerText()).show(supportFragmentManager, ReviewDialogFragment.TAG)
        }
    }

    /**
     * Page 0's fragment is found by FragmentStateAdapter's "f0" tag. It is null if that fragment
     * is not created yet or is another type, and then the two search callbacks below do nothing.
     */
    private fun nearMeFragment() = supportFragmentManager.findFragmentByTag("f0") as? TrailsNearMeFragment

    /**
     * The results go into the near-me page first, and then the bar selects it. Setting
     * selectedItemId fires the item listener, which moves the pager. The sort and query are not
     * used here.
     */
    override fun searchFragmentDidSearch(type: TrailsNearMeFragment.SearchType, sort: SearchSortType, trails: List<Trail>, query: String?) {
        nearMeFragment()?.showSearchResults(type, trails)
        main_bottom_navigation.selectedItemId = R.id.menu_main_near_me
    }

    /**
     * Clearing the search puts the near-me page back to its nearby trails without switching pages.
     */
    override fun searchFragmentDidClear() {
        nearMeFragment()?.showNearbyTrails()
    }

    override fun onReviewDialogShowAppReview() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.main_store_url))))
    }

    override fun onReviewDialogShowContactForm() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.main_contact_url))))
    }
}
