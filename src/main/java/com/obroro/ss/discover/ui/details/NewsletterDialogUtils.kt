/*
 * Builds a MaterialDialog that collects an email address and submits it to a Parse cloud code
 * function named by the caller. The constructor builds the dialog first and then prefills the
 * email field from the current Parse user, because prefilling needs the custom view. Pressing the
 * positive button reads the field, sends it as the single "email" parameter, and shows a toast for
 * success or failure. Before show, updateContent can replace the title, description and button
 * labels, and hide dismisses the dialog.
 */
package com.obroro.ss.discover.ui.details

import android.content.Context
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.parse.ParseUser
import com.obroro.fendebex.R
import com.obroro.ss.commons.parse.ParseUtils
import com.obroro.ss.commons.util.ContextUtils
import android.widget.Toast

class NewsletterDialogUtils(context: Context, cloudCodeFunction: String) {

    var dialog: MaterialDialog? = null

    /**
     * The order matters: setupEmailView reads dialog?.customView, so running it first would
     * silently skip the prefill through the safe calls.
     */
    init {
        setupDialog(context, cloudCodeFunction)
        setupEmailView()
    }

    private fun setupDialog(context: Context, cloudCodeFunction: String) {
        dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_newsletter, false)
                .title(R.string.ONBOARDING_CALL_TO_ACTION_3)
                .positiveText(R.string.GENERAL_ACKNOWLEDGE)
                .onPositive { dialog, _ ->
                    val map: HashMap<String, String> = HashMap(1)
                    // The email is read when the button is pressed, so edits made after the
                    // prefill are what get sent.
                    map.put("email", getEmailText(dialog))
                    // Both callbacks use the constructor's captured context to show a short toast
                    // from a string resource.
                    ParseUtils.executeCloudCodeFun(
                            cloudCodeFunction,
                            map,
                            object : ParseUtils.ParseCloudCodeResponseListener {
                                override fun onSuccess() {
                                    Toast.makeText(
                                            context,
                                            ContextUtils.getStringRes(
                                                    context,
                                                    R.string.NEWSLETTER_JOINED_SUCCESS_ALERT_TITLE
                                            ),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }

                                override fun onError() {
                                    Toast.makeText(
                                            context,
                                            ContextUtils.getStringRes(
                                                    context,
                                                    R.string.USER_SETUP_ALERT_TITLE_TRY_AGAIN
                                            ),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                            })

                }
                .negativeText(R.string.GENERAL_DECLINE)
                .build()
    }

    /**
     * Each step uses safe calls and does nothing if dialog is null. The same dialog is returned so
     * a caller can chain show on it.
     */
    fun updateContent(title: String, description: String, positiveButtonText: String, negativeButtonText: String): MaterialDialog? {
        val view: TextView? = dialog?.customView?.findViewById(R.id.text_view_newsletter_dialog_desc)
        view?.text = description
        dialog?.setTitle(title)
        dialog?.setActionButton(DialogAction.POSITIVE, positiveButtonText)
        dialog?.setActionButton(DialogAction.NEGATIVE, negativeButtonText)
        return dialog
    }

    private fun setupEmailView() {
        var view: EditText? = dialog?.customView?.findViewById(R.id.edit_text_newsletter_dialog_email)
        // With no logged-in user or no email on the user, the field is set to an empty string.
        view?.setText(ParseUser.getCurrentUser()?.email?.toString() ?: "")

    }

    fun getEmailText(dialog: MaterialDialog): String {
        var view: EditText? = dialog.customView?.findViewById(R.id.edit_text_newsletter_dialog_email)
        return view?.text.toString()
    }

    fun show() {
        dialog?.show()
    }

    fun hide() {
        dialog?.dismiss()
    }

}
