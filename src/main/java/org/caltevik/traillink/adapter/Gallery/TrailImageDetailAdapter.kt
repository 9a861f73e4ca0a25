/*
 * Supplies the pages of a swipeable full-size gallery: for each TrailImage in the list it inflates
 * a detail page, fills in or hides the username, title and caption, and starts loading a large
 * image into a BigImageView. Each page is returned as its own View, so instantiateItem,
 * destroyItem and isViewFromObject all rely on the page object and the view being the same
 * instance. The hidden flag is read only when a page is built, so changing it through
 * setHiddenMode affects only pages instantiated afterward.
 */
package org.caltevik.traillink.adapter.Gallery

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView
import com.github.piasy.biv.view.GlideImageViewFactory
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.TrailImage

class TrailImageDetailAdapter(private var trailImages: List<TrailImage>, private var hiddenMode: Boolean = false, private var isUserImage: Boolean) : PagerAdapter() {

    override fun getCount(): Int {
        return trailImages.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val itemView = LayoutInflater.from(container.context).inflate(R.layout.trail_gallery_detail_item, null)

        val trailImage = trailImages[position]

        // INVISIBLE leaves the three text views taking up their layout space, and their text is
        // not set in this branch.
        if (hiddenMode) {
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_username).visibility = View.INVISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_title).visibility = View.INVISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_caption).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_username).text = trailImage.username
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_title).text = trailImage.title
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_caption).text = trailImage.caption
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_username).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_title).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.activity_gallery_image_caption).visibility = View.VISIBLE
        }

        // User images build the URL from the id alone, and other images from the title and id;
        // both request the "lg" variant.
        val imageUrl = if (isUserImage) TrailImage.urlForUserImage(trailImage.id, "lg") else TrailImage.urlForImage(trailImage.title, trailImage.id, "lg")

        itemView.findViewById<BigImageView>(R.id.trail_gallery_detail_item_image_view).setProgressIndicator(ProgressPieIndicator())
        itemView.findViewById<BigImageView>(R.id.trail_gallery_detail_item_image_view).setImageViewFactory(GlideImageViewFactory())
        itemView.findViewById<BigImageView>(R.id.trail_gallery_detail_item_image_view).showImage(Uri.parse(imageUrl))
        itemView.findViewById<BigImageView>(R.id.trail_gallery_detail_item_image_view).contentDescription = trailImage.title

        container.addView(itemView, 0)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {

        // The cast holds because instantiateItem returns the inflated View itself as the page key,
        // and isViewFromObject matches on that same identity.
        container.removeView(obj as View)

    }

    fun setHiddenMode(hiddenMode: Boolean) {
        this.hiddenMode = hiddenMode
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
