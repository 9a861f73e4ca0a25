/*
 * Loads the terms URL from string resources into the layout's WebView, under a back toolbar.
 */
package org.caltevik.traillink.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_terms.*
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkBaseActivity

/**
 * The terms of use web page.
 */
class TermsActivity : TrailLinkBaseActivity() {

    companion object {
        fun newInstance(context: Context): Intent {
            return Intent(context, TermsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        setupBackToolbar(terms_toolbar)
        terms_web_view.loadUrl(getString(R.string.main_terms_url))
    }
}
