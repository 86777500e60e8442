/*
 * Shows a non-cancelable list of update notes through UpdateFeatureAdapter and passes user actions
 * on to an AppUpdateDialogListener. newInstance stores hasVideo in the arguments and sets the
 * listener directly. onAttach fills in a missing listener from the host, and onDestroy clears it.
 * Rate taps, video taps relayed by the adapter, and every dismissal go to the listener. Only the
 * dismiss text view closes the dialog from inside. onStart sizes the window to full height and
 * gives it a bottom animation.
 */
package com.fendebex.pulse.ui.appupdate

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.utilities.Utils
import com.obroro.fendebex.R

class AppUpdateDialog : DialogFragment(),
    UpdateFeatureAdapter.VideoClickedListener {

    /**
     * Every call through this uses ?., so events are dropped without error while it is null.
     */
    var mListener: AppUpdateDialogListener? = null

    fun newInstance(): AppUpdateDialog {
        return AppUpdateDialog()
    }

    private var hasVideo = false

    /**
     * This is a member function, so the caller needs an existing instance, and it returns a
     * separate new dialog that carries the flag and the listener.
     */
    fun newInstance(hasVideo: Boolean, appUpdateDialogListener: AppUpdateDialogListener): AppUpdateDialog {
        val appUpdateDialog = AppUpdateDialog()
        // The flag goes in arguments so it survives recreation. onCreateView reads it back.
        val args = Bundle()
        args.putBoolean(HAS_VIDEO, hasVideo)
        appUpdateDialog.arguments = args
        appUpdateDialog.mListener = appUpdateDialogListener
        return appUpdateDialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A recreated dialog has lost its listener, so it takes the host activity that set it.
        if (mListener == null) {
            // as? yields null when the host does not implement the interface, so its events then
            // go nowhere.
            mListener = context as? AppUpdateDialogListener
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        hasVideo = arguments?.getBoolean(HAS_VIDEO) ?: false
        // Back presses and outside taps do not close the dialog; dismissTextView is the only
        // in-dialog way out.
        setCancelable(false)

        val delimiter = "``"
        val wsList = "$delimiter(n)In-App YouTube experience is smoother now, check our tutorials!$delimiter(u)The usual tweaks and twists to make your experience even more delightful.$delimiter(f)Squashed some nasty bugs that were small but annoying."
        // Splitting on the two-backtick delimiter gives four items, an empty first one because the
        // text starts with the delimiter, then three that each begin with a parenthesised letter.
        val listItems = wsList.split(delimiter).toMutableList()
        // context!! throws if this runs while detached. The fragment passes itself as the
        // adapter's VideoClickedListener.
        val adapter = UpdateFeatureAdapter(context!!, listItems, true, this)

        val rootView: View? = inflater.inflate(R.layout.dialog_app_update_whats_new, container, false)

        val recyclerViewWhatsNew = rootView?.findViewById<RecyclerView>(R.id.recyclerViewWhatsNew)
        recyclerViewWhatsNew?.layoutManager = LinearLayoutManager(context)
        recyclerViewWhatsNew?.adapter = adapter

        val dismissTextView = rootView?.findViewById<TextView>(R.id.dismissTextView)
        dismissTextView?.setOnClickListener {
            dismiss()
        }

        val rateButton = rootView?.findViewById<Button>(R.id.rateButton)
        rateButton?.setOnClickListener {
            // Does not dismiss; the listener decides what happens next.
            mListener?.onRateButtonClicked()
        }

        val versionTextView = rootView?.findViewById<TextView>(R.id.versionTextView)
        versionTextView?.apply {
            // Appends the version name to the layout's existing text, separated by a space.
            text = "${text} ${Utils.getUserPresentableAppVersionName()}"
        }

        // Without video, hides any thumbnail, play button and duration views that the RecyclerView
        // lookup finds.
        if (!hasVideo) {
            recyclerViewWhatsNew?.findViewById<ImageView>(R.id.videoThumbnailImageView)?.visibility =
                    View.GONE
            recyclerViewWhatsNew?.findViewById<ImageView>(R.id.videoPlayButtonImageView)?.visibility =
                    View.GONE
            recyclerViewWhatsNew?.findViewById<TextView>(R.id.videoDurationTextView)?.visibility =
                    View.GONE
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        //get the Window Object
        val window = dialog!!.window
        val windowParams = window?.attributes

        // Width wraps the content and height fills the parent, so the dialog shows as a
        // full-height column.
        windowParams?.width = WindowManager.LayoutParams.WRAP_CONTENT
        windowParams?.height = WindowManager.LayoutParams.MATCH_PARENT

        windowParams?.windowAnimations = R.style.dialogBottomAnimation

        //set the modified values back in the window
        window!!.attributes = windowParams
    }

    override fun onDestroy() {
        // Drops the reference so a destroyed fragment no longer holds the listener, which may be
        // the host activity.
        mListener = null
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Runs for any dismissal, including dismissTextView. It reports nothing if the listener is
        // already null.
        mListener?.onDismiss()
    }

    override fun onVideoClicked() {
        // Relays the adapter's video callback to the listener unchanged.
        mListener?.onVideoClicked()
    }

    companion object {
        private const val HAS_VIDEO = "has_video"
    }

    interface AppUpdateDialogListener {
        fun onVideoClicked()
        fun onRateButtonClicked()
        fun onDismiss()
    }
}
