/*
 * Shows a list of release-note lines in a RecyclerView, each line starting with a three-character
 * category prefix such as "(n)", "(u)" or "(f)". In plain mode every line becomes a firmware row
 * with a category icon; in themed mode getItemViewType compares each line's prefix with the
 * previous one to choose between a titled row (icon, category label, text) and a plain text row.
 * onCreateViewHolder inflates the layout for the chosen type, and onBindViewHolder splits the
 * prefix from the body and fills in the row. The context and inflater only exist once the
 * four-argument constructor has run.
 */
package com.fendebex.pulse.ui.appupdate

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obroro.fendebex.R

class UpdateFeatureAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes; onCreateViewHolder maps each to a layout, and any unknown code falls back
     * to the firmware row.
     */
    private val firmwareUpdateType: Int = 1
    private val appUpdateTitleType: Int = 2
    private val appUpdateTextType: Int = 3
    private val appUpdateVideoType: Int = 4

    private var text: List<String> = ArrayList()
    private var themed: Boolean = false;
    private var context: Context? = null
    private var inflater: LayoutInflater? = null
    var videoClickedListener: VideoClickedListener? = null

    interface VideoClickedListener {
        fun onVideoClicked()
    }

    /**
     * Only this constructor sets context and inflater; after the bare primary constructor they
     * stay null, and the later !! dereferences would throw.
     */
    constructor(context: Context, text: List<String>, themed: Boolean, videoClickedListener: VideoClickedListener?) : this() {
        this.text = text
        this.themed = themed
        this.context = context
        inflater = LayoutInflater.from(context)
        this.videoClickedListener = videoClickedListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == firmwareUpdateType) {
            val view: View = inflater!!.inflate(R.layout.row_firmware_feature, parent, false)
            FirmwareRowViewHolder(view)
        } else if (viewType == appUpdateVideoType) {
            val view: View = inflater!!.inflate(R.layout.row_app_update_feature_video, parent, false)
            AppUpdateVideoRowType(view)
        } else if (viewType == appUpdateTitleType) {
            val view: View = inflater!!.inflate(R.layout.row_app_update_feature_title, parent, false)
            AppUpdateTitleRowViewHolder(view)
        } else if (viewType == appUpdateTextType) {
            val view: View = inflater!!.inflate(R.layout.row_app_update_feature_text, parent, false)
            AppUpdateTextRowViewHolder(view)
        } else {
            val view: View = inflater!!.inflate(R.layout.row_firmware_feature, parent, false)
            FirmwareRowViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FirmwareRowViewHolder) {
            // Example: "(u) Faster sync" gives prefix "(u)" (the updated icon) and body " Faster
            // sync"; lines shorter than three characters after trimming make substring throw.
            val strCategory = text[position].trim().substring(0, 3)
            holder.imageView.setImageDrawable(getDrawableForText(strCategory))
            holder.textView.text = text[position].trim().substring(3)
        }
        else if (holder is AppUpdateVideoRowType) {
            // The listener is read when the click happens, so assigning videoClickedListener after
            // binding still takes effect.
            holder.videoDurationTextView.text = "1:56"
            holder.videoThumbnailImageView.setOnClickListener {
                videoClickedListener?.onVideoClicked()
            }
            holder.videoPlayButtonImageView.setOnClickListener {
                videoClickedListener?.onVideoClicked()
            }
            holder.videoDurationTextView.setOnClickListener {
                videoClickedListener?.onVideoClicked()
            }
        }
        else if (holder is AppUpdateTitleRowViewHolder) {
            // The length check runs on the untrimmed line; a line of three or fewer characters
            // hides all three views instead of showing an empty header.
            if (text[position].length > 3) {
                holder.imageView.visibility = View.VISIBLE
                holder.titleTextView.visibility = View.VISIBLE
                holder.textView.visibility = View.VISIBLE
                val strCategory = text[position].trim().substring(0, 3)
                holder.imageView.setImageDrawable(getDrawableForText(strCategory))
                val strTitleCategory = text[position].trim().substring(0, 3)
                // The label comes from the same three-character prefix as the icon, so the two
                // always name the same category.
                holder.titleTextView.text = getCategoryTitleForText(strTitleCategory)
                holder.textView.text = text[position].trim().substring(3)
            }
            else {
                holder.imageView.visibility = View.GONE
                holder.titleTextView.visibility = View.GONE
                holder.textView.visibility = View.GONE
            }
        }
        else if (holder is AppUpdateTextRowViewHolder) {
            // A line of three or fewer characters leaves the recycled textView showing whatever an
            // earlier bind put there.
            if (text[position].length > 3) {
                holder.textView.text = text[position].trim().substring(3)
            }
        }
    }

    override fun getItemCount(): Int {
        return text.size
    }

    override fun getItemViewType(position: Int): Int {
        // Without theming, every position uses the firmware row and no grouping is done.
        if (!themed) {
            return firmwareUpdateType
        }
        else {
            // Positions 0 and 1 are both titled rows, which also keeps the position - 1 lookup
            // below from ever reading index -1.
            if (position == 0) {
                return appUpdateTitleType
            }
            if (position == 1) {
                return appUpdateTitleType
            }

            // A line whose category prefix differs from the previous line starts a new title row
            val strCategory = text[position].trim().substring(0, 3)
            // Example: for ["(n) A", "(n) B", "(n) C", "(f) D"], position 2 matches "(n)" and
            // becomes a text row, while position 3 differs and becomes a title row.
            val strPreviousCategory = text[position - 1].trim().substring(0, 3)
            if (strCategory != strPreviousCategory) {
                return appUpdateTitleType
            }
            return appUpdateTextType
        }
    }

    private fun getDrawableForText(text: String): Drawable {
        // Unknown prefixes get the "new" icon; the !! assumes each of these drawable resources
        // resolves.
        return ContextCompat.getDrawable(context!!, when (text) {
            "(n)" -> R.drawable.ic_firmware_feature_new
            "(u)" -> R.drawable.ic_firmware_feature_updated
            "(f)" -> R.drawable.ic_firmware_feature_fix
            else -> R.drawable.ic_firmware_feature_new
        })!!
    }

    private fun getCategoryTitleForText(text: String): String {
        // Same prefix mapping as getDrawableForText, so an unknown prefix is labelled "New" to
        // match its icon.
        return when (text) {
            "(n)" -> "New"
            "(u)" -> "Updated"
            "(f)" -> "Fixed"
            else -> "New"
        }
    }


    /**
     * Each holder looks up its child views once, when it is created, so binding only sets their
     * content.
     */
    inner class FirmwareRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var imageView: ImageView = itemView.findViewById(R.id.imageView)
        internal var textView: TextView = itemView.findViewById(R.id.textView)
    }
    inner class AppUpdateTitleRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView)!!
        internal var titleTextView: TextView = itemView.findViewById<TextView>(R.id.titleView)!!
        internal var textView: TextView = itemView.findViewById<TextView>(R.id.textView)!!
    }
    inner class AppUpdateTextRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var textView: TextView = itemView.findViewById<TextView>(R.id.textView)!!
    }
    inner class AppUpdateVideoRowType(view: View) : RecyclerView.ViewHolder(view) {
        internal val videoThumbnailImageView: ImageView = itemView.findViewById(R.id.videoThumbnailImageView)
        internal val videoPlayButtonImageView: ImageView = itemView.findViewById(R.id.videoPlayButtonImageView)
        internal val videoDurationTextView: TextView = itemView.findViewById(R.id.videoDurationTextView)
    }
}
