package org.caltevik.traillink.viewholder

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.caltevik.traillink.R
import org.caltevik.traillink.fragment.MyTrailsType
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.User

/**
 * One item_trail row: name, states, length and the action button of the list type.
 */
class TrailViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(trail: Trail, type: MyTrailsType, user: User?, isAddPhotoAvailable: Boolean, showLengthPrefix: Boolean) {
        itemView.findViewById<AppCompatTextView>(R.id.item_trail_name).text = trail.title
        itemView.findViewById<AppCompatTextView>(R.id.item_trail_location).text = trail.stateCodes()
        // e.g. "12.3 mi", or "Length: 12.3 mi" with the prefix.
        val length = String.format(Locale.getDefault(), "%.1f mi", trail.lengthInMiles)
        itemView.findViewById<AppCompatTextView>(R.id.item_trail_length).text =
            if (showLengthPrefix) "Length: $length" else length

        // The button shows whether this trail is in the type's list; with no user it is off.
        val isOn = when (type) {
            MyTrailsType.Favorites -> user?.isTrailFavorited(trail.id)
            MyTrailsType.Completed -> user?.isTrailCompleted(trail.id)
            MyTrailsType.Purchased -> user?.let { it.isTrailRedeemed(trail.id) || it.isTrailSubscribed(trail.id) }
            MyTrailsType.Downloaded -> user?.isTrailDownloaded(trail.id)
        } ?: false
        val actionButton = itemView.findViewById<AppCompatImageButton>(R.id.item_trail_action_button)
        actionButton.setImageResource(type.imageForType(isOn))
        actionButton.isSelected = isOn

        itemView.findViewById<LinearLayout>(R.id.item_trail_add_photo_container).visibility =
            if (isAddPhotoAvailable) View.VISIBLE else View.GONE
    }
}
