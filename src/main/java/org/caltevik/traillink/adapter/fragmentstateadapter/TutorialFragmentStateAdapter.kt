/*
 * Supplies a ViewPager2 with four tutorial pages, creating each page's fragment on demand from its
 * zero-based position.
 */
package org.caltevik.traillink.adapter.fragmentstateadapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import org.caltevik.traillink.fragment.TutorialFourFragment
import org.caltevik.traillink.fragment.TutorialOneFragment
import org.caltevik.traillink.fragment.TutorialThreeFragment
import org.caltevik.traillink.fragment.TutorialTwoFragment

class TutorialFragmentStateAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

    /**
     * Must match the number of branches in createFragment, because the pager asks for every
     * position from 0 to this count minus one.
     */
    override fun getItemCount(): Int = 4

    override fun createFragment(position: Int): Fragment = when (position) {
            0 -> TutorialOneFragment.newInstance()
            1 -> TutorialTwoFragment.newInstance()
            2 -> TutorialThreeFragment.newInstance()
            3 -> TutorialFourFragment.newInstance()
            else -> throw IllegalArgumentException("Invalid fragment position")
        }
}
