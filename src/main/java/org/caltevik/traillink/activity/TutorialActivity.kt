/*
 * Shows the onboarding pages in a swipeable pager. Only the done button stores the flag saying
 * onboarding was seen, and then it closes the screen.
 */
package org.caltevik.traillink.activity

import android.os.Bundle
import kotlinx.android.synthetic.main.activity_tutorial.*
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.fragmentstateadapter.TutorialFragmentStateAdapter
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.utility.TrailLinkPreferences

/**
 * The four first-launch pages; done marks the onboarding as seen.
 */
class TutorialActivity : TrailLinkBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        tutorial_view_pager.adapter = TutorialFragmentStateAdapter(this)
        tutorial_done_button.setOnClickListener {
            // The flag is saved before finish, so it holds even though the screen is leaving.
            TrailLinkPreferences.setHasOnboardedV2(true)
            finish(Direction.UpDown)
        }
    }
}
