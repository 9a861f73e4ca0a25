/*
 * Supplies a ViewPager2 with five upgrade pages, creating a new fragment for each zero-based
 * position when the pager needs it.
 */
package org.caltevik.traillink.adapter.fragmentstateadapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import org.caltevik.traillink.fragment.UpgradeFiveFragment
import org.caltevik.traillink.fragment.UpgradeFourFragment
import org.caltevik.traillink.fragment.UpgradeOneFragment
import org.caltevik.traillink.fragment.UpgradeThreeFragment
import org.caltevik.traillink.fragment.UpgradeTwoFragment

class UpgradeFragmentStateAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

    /**
     * Must stay equal to the number of cases below: positions 0 through 4 are valid, and any other
     * position throws IllegalArgumentException.
     */
    override fun getItemCount(): Int = 5

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> UpgradeOneFragment.newInstance()
        1 -> UpgradeTwoFragment.newInstance()
        2 -> UpgradeThreeFragment.newInstance()
        3 -> UpgradeFourFragment.newInstance()
        4 -> UpgradeFiveFragment.newInstance()
        else -> throw IllegalArgumentException("Invalid fragment position")
    }
}
