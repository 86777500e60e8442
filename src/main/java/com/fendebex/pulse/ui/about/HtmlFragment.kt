package com.fendebex.pulse.ui.about

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.fendebex.pulse.utilities.Utils
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils
import com.obroro.fendebex.R
import java.io.IOException
import kotlin.text.Charsets

class HtmlFragment : Fragment() {

    companion object {
        private const val HTML_FILE = "HTML_FILE"
        private const val TITLE = "title"

        /**
         * Both values go into the arguments bundle rather than fields, so the framework can
         * restore them when it recreates the fragment.
         */
        fun newInstance(htmlFile: String, title: String): HtmlFragment {
            val htmlFragment = HtmlFragment()
            val args = Bundle()
            args.putString(HTML_FILE, htmlFile)
            args.putString(TITLE, title)
            htmlFragment.arguments = args
            return htmlFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_html, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing file argument gives "html/null", so the open below fails with an IOException
        // that is only logged.
        val htmlPath = "html/" + arguments?.getString(HTML_FILE)
        val title = arguments?.getString(TITLE)
        // The cast throws if the host activity is not an AppCompatActivity, while a missing action
        // bar is simply skipped.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = title
        }

        // Without this movement method, links built by Utils.fromHtml are drawn but do not respond
        // to taps.
        requireView().findViewById<TextView>(R.id.textView).movementMethod = LinkMovementMethod
            .getInstance()
        try {
            val inputStream = (activity as AppCompatActivity).assets.open(htmlPath)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            val html = String(buffer, Charsets.UTF_8)
            requireView().findViewById<TextView>(R.id.textView).text = Utils.fromHtml(html)

            // The opt-out section depends on the title text, so it appears only for the About page
            // and stays hidden if loading the file failed.
            if (title == ContextUtils.getStringRes(context, R.string.ABOUT_MENU_ITEM)) {
                // handle analytics stuff
                requireView().findViewById<RelativeLayout>(R.id.analyticsOptOutLayout)
                    .visibility = View.VISIBLE

                // see if we already opted out before
                val wasAnalyticsOptOut =
                    SharedPreferencesUtils.getBoolean(context, "analytics_opt_out", false)
                requireView().findViewById<TealSwitchCompat>(R.id.analyticsOptOutSwitch)
                    .isChecked = wasAnalyticsOptOut

                // ...and save current selection on the preferences on toggle tap
                requireView().findViewById<TealSwitchCompat>(R.id.analyticsOptOutSwitch)
                    .setOnCheckedChangeListener { compoundButton, isChecked ->
                        if (compoundButton.isPressed) {
                            // The isPressed check ignores changes made in code, such as restoring
                            // the saved value above, so only a user's tap is saved; checked means
                            // opted out.
                            SharedPreferencesUtils.setBoolean(context, "analytics_opt_out", isChecked)
                            // The listener can run after the fragment is detached, when context is
                            // null, and the analytics call is skipped then.
                            context?.let {
                                SBAnalyticsUtils.userOptOutValueChanged(it, isChecked)
                            }
                        }
                    }
            }
        } catch (e: IOException) {
            // Any read failure leaves the text view empty and the rest of the layout as inflated.
            SbLog.log(e)
        }
    }
}
