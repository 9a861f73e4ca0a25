/*
 * Supplies the five pages of a ViewPager2 host, building a new fragment for each position through
 * that fragment's newInstance factory.
 */
package org.caltevik.traillink.adapter.pagerAdapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import org.caltevik.traillink.fragment.AdvancedSearchFragment
import org.caltevik.traillink.fragment.MyTrailsFragment
import org.caltevik.traillink.fragment.ProfileFragment
import org.caltevik.traillink.fragment.SettingsFragment
import org.caltevik.traillink.fragment.TrailsNearMeFragment

class MainPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

    /**
     * Must equal the number of branches in createFragment; a larger count would reach the else
     * branch and throw.
     */
    override fun getItemCount(): Int = 5

    /**
     * FragmentStateAdapter calls this whenever it needs a fragment for a position, so each call
     * returns a new instance for positions 0 to 4.
     */
    override fun createFragment(position: Int): Fragment {
        return when(position) {
            0 -> TrailsNearMeFragment.newInstance()
            1 -> AdvancedSearchFragment.newInstance()
            2 -> MyTrailsFragment.newInstance()
            3 -> ProfileFragment.newInstance()
            4 -> SettingsFragment.newInstance()
            else -> throw IllegalArgumentException("Invalid fragment position")
        }
    }

}
