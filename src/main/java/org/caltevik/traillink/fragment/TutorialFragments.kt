/*
 * A page fragment inflates one layout and fills its title and text views from the two string
 * resource ids given to its constructor. Each tutorial class only fixes those ids, and its
 * newInstance just calls the no-argument constructor.
 */
package org.caltevik.traillink.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_tutorial_page.view.*
import org.caltevik.traillink.R

/**
 * One pager page: a title and a text from strings. The tutorial and upgrade pages are these.
 */
open class PageFragment(private val titleRes: Int, private val textRes: Int) : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tutorial_page, container, false).apply {
            fragment_page_title.setText(titleRes)
            fragment_page_text.setText(textRes)
        }
}

/**
 * The subclass gives a no-argument constructor, which the fragment manager needs to recreate the
 * page; PageFragment alone takes arguments.
 */
class TutorialOneFragment : PageFragment(R.string.tutorial_one_title, R.string.tutorial_one_text) {
    companion object { fun newInstance() = TutorialOneFragment() }
}

class TutorialTwoFragment : PageFragment(R.string.tutorial_two_title, R.string.tutorial_two_text) {
    companion object { fun newInstance() = TutorialTwoFragment() }
}

class TutorialThreeFragment : PageFragment(R.string.tutorial_three_title, R.string.tutorial_three_text) {
    companion object { fun newInstance() = TutorialThreeFragment() }
}

class TutorialFourFragment : PageFragment(R.string.tutorial_four_title, R.string.tutorial_four_text) {
    companion object { fun newInstance() = TutorialFourFragment() }
}
