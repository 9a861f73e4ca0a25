/*
 * Builds the settings list from the stored user and preferences: an account summary, a
 * download-over-Wi-Fi switch, a log in or log out row, and upgrade and terms rows. showSections
 * empties the adapter and adds every section again with new click subscriptions. It runs on every
 * resume and after a log-out, so the rows follow the current user.
 */
package org.caltevik.traillink.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_settings.*
import org.caltevik.traillink.R
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.TermsActivity
import org.caltevik.traillink.activity.UpgradeActivity
import org.caltevik.traillink.base.TrailLinkFragment
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.section.SettingsDownloadSection
import org.caltevik.traillink.section.SettingsTextSection
import org.caltevik.traillink.section.SettingsUserSection
import org.caltevik.traillink.section.TrailLinkSectionedAdapter
import org.caltevik.traillink.utility.TrailLinkPreferences

/**
 * Account summary, the Wi-Fi-only download switch, and the log in/out, upgrade and terms rows.
 */
class SettingsFragment : TrailLinkFragment() {

    private val adapter = TrailLinkSectionedAdapter()

    companion object {
        fun newInstance() = SettingsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragment_settings_recycler_view.adapter = adapter
    }

    /**
     * Runs each time the page is shown, so the rows follow a log-in made elsewhere.
     */
    override fun onResume() {
        super.onResume()
        showSections()
    }

    private fun showSections() {
        val user = RepositoryFactory.user.currentUser(realm)
        adapter.removeAllSections()
        adapter.addSection(SettingsUserSection.TAG, SettingsUserSection(user != null, user, "Account"))

        // The switch starts from the stored preference. Each change is written straight back, with
        // no redraw.
        val downloadSection = SettingsDownloadSection(true, TrailLinkPreferences.getDownloadOverWifi(), "Downloads")
        observers.add(downloadSection.itemClickEvent().subscribe { TrailLinkPreferences.setDownloadOverWifi(it) })
        adapter.addSection(SettingsDownloadSection.TAG, downloadSection)

        // The row's text and its action both come from the user read at the top of this draw, so
        // they always match.
        val logInSection = SettingsTextSection(true, if (user == null) "Log In" else "Log Out", false, headerText = "General")
        observers.add(logInSection.itemClickEvent().subscribe {
            if (user == null) {
                startActivity(LoginActivity.newInstance(requireContext()))
            } else {
                // Redrawn right after logging out, so the row reads Log In without waiting for the
                // next resume.
                RepositoryFactory.user.logOut()
                showSections()
            }
        })
        // These three sections are keyed by plain strings, not TAG constants.
        adapter.addSection("LogIn", logInSection)

        val upgradeSection = SettingsTextSection(true, "Upgrade", true)
        // Upgrade and Terms are offered whether or not a user is signed in.
        observers.add(upgradeSection.itemClickEvent().subscribe { startActivity(UpgradeActivity.newInstance(requireContext())) })
        adapter.addSection("Upgrade", upgradeSection)

        val termsSection = SettingsTextSection(true, "Terms of Use", true)
        observers.add(termsSection.itemClickEvent().subscribe { startActivity(TermsActivity.newInstance(requireContext())) })
        adapter.addSection("Terms", termsSection)
        adapter.notifyDataSetChanged()
    }
}
