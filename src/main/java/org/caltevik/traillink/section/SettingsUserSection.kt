/*
 * Displays a single account row that sums up the signed-in user's login name and either their
 * subscription renewal or their remaining credits, optionally under a header. The section holds
 * the user and a date formatter and passes both to the row holder on each bind, where the whole
 * summary string is built. When hasContent is true but the user is null, the row is still present
 * but blank, and the header is suppressed.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import java.text.SimpleDateFormat
import java.util.Locale
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.User

class SettingsUserSection(
    private val hasContent: Boolean,
    private val user: User?,
    private val headerText: String = ""
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_settings_user)
        .headerResourceId(R.layout.item_header)
        .build()
) {

    /**
     * The pattern is month/day/four-digit year in the device's default locale. The field is public
     * and mutable, so replacing it changes how later binds render the renewal date.
     */
    var df = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())

    override fun setupSection() {
        // Unlike the other sections, the header here also requires a non-null user.
        setHasHeader(hasContent && headerText.isNotEmpty() && user != null)
    }

    /**
     * The row is counted even when user is null; in that case bind clears the subtitle instead of
     * filling it.
     */
    override fun getContentItemsTotal(): Int = if (hasContent) 1 else 0

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder =
        SettingsUserViewHolder(view)

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SettingsUserViewHolder).bind(user, df)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder =
        HeaderViewHolder(view)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        (holder as HeaderViewHolder).bind(headerText)
    }

    private class SettingsUserViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(currentUser: User?, df: SimpleDateFormat) {
            if (currentUser != null) {
                if (currentUser.isSubscriber) {
                    // Chooses the subscriber's second line. With an expirationDate, the date is
                    // formatted through df, and a formatting exception falls back to the bare
                    // subscription line. With no expirationDate, the line keeps the renewal
                    // wording but shows no date.
                    val renewalText = run {
                        currentUser.expirationDate?.let {
                            try {
                                String.format("Unlimited Subscription.\nAutomatically Renews on: %s", df.format(it))
                            } catch (e: Exception) {
                                String.format("Unlimited Subscription.")
                            }
                        } ?: "Unlimited Subscription.\nAutomatically Renews"
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.item_settings_user_sub_title).text =
                        String.format(
                            "Logged in as %s.\n%s",
                            currentUser.username,
                            renewalText
                        )
                } else {
                    // Non-subscribers see their credit count instead. For example, 3 credits with
                    // hasFreeTrail set gives "You have 3 credits, 1 free credit." followed by the
                    // line saying the credits do not expire.
                    itemView.findViewById<AppCompatTextView>(R.id.item_settings_user_sub_title).text =
                        String.format(
                            "Logged in as %s.\n%s",
                            currentUser.username,
                            String.format(
                                "You have %d credits%s.\nThese credits do not expire.",
                                currentUser.availableTokenCount,
                                if (currentUser.hasFreeTrail) ", 1 free credit" else ""
                            )
                        )
                }
            } else {
                // The text is cleared because holders are recycled; otherwise an earlier user's
                // summary could stay visible in the reused view.
                itemView.findViewById<AppCompatTextView>(R.id.item_settings_user_sub_title).text = ""
            }

        }
    }

    private class HeaderViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(text: String = "") {
            itemView.findViewById<AppCompatTextView>(R.id.item_header_title)
                .text = text
        }
    }

    companion object {
        val TAG: String = SettingsUserSection::class.java.simpleName
    }
}
