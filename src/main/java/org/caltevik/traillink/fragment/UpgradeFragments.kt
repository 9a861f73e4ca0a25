/*
 * Five upgrade pager pages, each a PageFragment that only fixes its title and text string ids, so
 * layout and binding stay in PageFragment.
 */
package org.caltevik.traillink.fragment

import org.caltevik.traillink.R

/**
 * As with the tutorial pages, the no-argument constructor lets the fragment manager recreate this
 * page.
 */
class UpgradeOneFragment : PageFragment(R.string.upgrade_one_title, R.string.upgrade_one_text) {
    companion object { fun newInstance() = UpgradeOneFragment() }
}

class UpgradeTwoFragment : PageFragment(R.string.upgrade_two_title, R.string.upgrade_two_text) {
    companion object { fun newInstance() = UpgradeTwoFragment() }
}

class UpgradeThreeFragment : PageFragment(R.string.upgrade_three_title, R.string.upgrade_three_text) {
    companion object { fun newInstance() = UpgradeThreeFragment() }
}

class UpgradeFourFragment : PageFragment(R.string.upgrade_four_title, R.string.upgrade_four_text) {
    companion object { fun newInstance() = UpgradeFourFragment() }
}

class UpgradeFiveFragment : PageFragment(R.string.upgrade_five_title, R.string.upgrade_five_text) {
    companion object { fun newInstance() = UpgradeFiveFragment() }
}
