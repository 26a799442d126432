/*
 * Shows the posting agreement and keeps the confirm button disabled until the checkbox is ticked.
 * A link opens the posting rules page in the in-app browser, and confirming returns RESULT_OK to
 * the caller and closes the screen.
 */
package com.mivarex.forum.agreement

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import kotlinx.android.synthetic.main.activity_agreement.*

class AgreementActivity : BaseActivity() {

    private val url = "https://bbsapi.forum.example:1443/pages/posting_rules.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        checkbox.setOnCheckedChangeListener { view, isChecked ->
            BsAutoTrackHelper.trackViewOnClick(view, isChecked)
            // The button's enabled state follows the checkbox, so confirming is only possible
            // while the box is ticked, and unticking disables it again.
            if (isChecked) {
                btn_sure.isEnabled = true
            } else {
                btn_sure.isEnabled = false
            }
        }
        btn_sure.setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            resultOk()
        }

        tv_rules.setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            App.navigator.viewUrlInInternalBrowser(this, url, getString(R.string.posting_rules))
        }
    }

    private fun resultOk() {
        // The result intent carries no extras, so the caller learns only that the agreement was
        // accepted.
        val data = Intent()
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
