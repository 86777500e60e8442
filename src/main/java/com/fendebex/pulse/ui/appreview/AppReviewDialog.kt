/*
 * Shows a feedback dialog in one of two layouts, picked by a flag that newInstance stores in the
 * fragment arguments. If the flag is off, one button opens contact-us through
 * zenDeskUtility.handleContactUs and the second button is hidden. If it is on, the main button
 * runs rateApp, and its label and target depend on the Play Services check. The second button then
 * does the contact-us action. Every button dismisses the dialog after it acts.
 */
package com.fendebex.pulse.ui.appreview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.obroro.ss.commons.util.StringUtils
import com.fendebex.pulse.ui.base.BaseDialogFragment
import com.fendebex.pulse.utilities.checkPlayServicesAvailability
import com.fendebex.pulse.utilities.rateApp
import com.fendebex.pulse.utilities.ZenDeskUtility
import com.obroro.fendebex.R

class AppReviewDialog : BaseDialogFragment() {

    /**
     * Stays false until onViewCreated reads the arguments, and false selects the contact-only
     * layout.
     */
    private var showRateButton = false
    /**
     * Both contact-us listeners share this instance and pass it this fragment for isUserLoggedIn
     * and the current activity.
     */
    val zenDeskUtility = ZenDeskUtility()

    companion object {
        private const val SHOW_RATE_BUTTON = "show_rate_button"

        @JvmStatic
        fun newInstance() = AppReviewDialog()

        @JvmStatic
        fun newInstance(showRateButton: Boolean): AppReviewDialog {

            val appReviewDialog = AppReviewDialog()
            // The flag goes in arguments so it survives recreation. onViewCreated reads it back.
            val args = Bundle()
            args.putBoolean(SHOW_RATE_BUTTON, showRateButton)
            appReviewDialog.arguments = args
            return appReviewDialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_leave_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing Bundle and a missing key both give false.
        showRateButton = arguments?.getBoolean(SHOW_RATE_BUTTON) ?: false

        val appFeedbackTitleSubTextTextView: TextView =
            view.findViewById(R.id.appFeedbackTitleSubTextTextView)
        val appFeedbackTitleTextView: EmojiAppCompatTextView =
            view.findViewById(R.id.appFeedbackThankYouEmojiTextView)
        val appFeedbackButton: Button = view.findViewById(R.id.appFeedbackButton)
        val appFeedbackContactUsButton: Button = view.findViewById(R.id.appFeedbackContactUsButton)
        val heartEmoji = String(Character.toChars(0x2764))
        appFeedbackTitleTextView.setText(R.string.LEAVE_FEEDBACK_THANKS)

        // A detached fragment has no context, so the check falls back to false and the non-Play
        // label is used.
        val isGooglePlayServicesAvailable = context?.let {
            it.checkPlayServicesAvailability()
        } ?: false

        // Contact-only branch. The early return stops the rating setup below from overwriting this
        // button's label and listener.
        if (!showRateButton) {
            appFeedbackContactUsButton.setVisibility(View.GONE)
            appFeedbackTitleSubTextTextView.setText(
                StringUtils.replaceIfContains(
                    getString(R.string.LEAVE_FEEDBACK_TABLEVIEW_HEADER),
                    "App Store",
                    "Amazon"
                )
            )

            appFeedbackButton.setText(getString(R.string.APP_REVIEW_PROMPT_CONTACT_US))
            appFeedbackButton.setOnClickListener {
                zenDeskUtility.handleContactUs(zenDeskUtility.isUserLoggedIn(this), activity)
                dismiss()
            }
            return
        }

        // The listener below captures this same boolean, so the button label and the rateApp
        // target always agree.
        if (isGooglePlayServicesAvailable) {
            appFeedbackButton.setText(getString(R.string.APP_RATING_PROMPT_TITLE_GOOGLE_PLAY))
        } else {
            appFeedbackButton.setText(getString(R.string.LEAVE_FEEDBACK_AMAZON_RATE_OPTION))
        }

        appFeedbackButton.setOnClickListener {
            // If the context is gone when the button is tapped, rating is skipped but the dialog
            // still dismisses.
            context?.let {
                it.rateApp(isGooglePlayServicesAvailable)
            }
            dismiss()
        }

        appFeedbackContactUsButton.setOnClickListener {
            zenDeskUtility.handleContactUs(zenDeskUtility.isUserLoggedIn(this), activity)
            dismiss()
        }
    }
}
