/*
 * Binds one card content to a detail row, choosing the behaviour by runtime type. Image contents,
 * including the header variants, get a cover, text and call-to-action buttons; web contents get
 * only padding; video contents get a thumbnail and text. The adapter calls bindView for every
 * position and passes whether the row is last, which adds bottom padding. Views are looked up once
 * per holder, and progressBar is public so CardPageLoadingListener can show and hide it.
 */
package com.obroro.ss.discover.ui.details

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.wang.avi.AVLoadingIndicatorView
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.PromotionUtils
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.obroro.ss.commons.util.VersionUtils
import com.obroro.ss.commons.util.WebUtils
import com.obroro.ss.commons.util.setupElevationProperty
import com.obroro.ss.discover.repository.model.DiscoverCardContent
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader2
import com.obroro.ss.discover.repository.model.DiscoverCardContentImage
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideo
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideoLocalizedData
import com.obroro.ss.discover.repository.model.DiscoverCardContentWeb
import com.obroro.ss.discover.utils.MiscUtils

class DiscoverDetailCardViewHolder(view: View, val transitionName: String) : RecyclerView.ViewHolder(view) {

    /**
     * Row layouts differ and not every layout has every id, so each lookup may be null and every
     * use goes through a safe call.
     */
    private val coverView: ImageView? = view.findViewById(R.id.img_discover_detail_card_cover)
    private val playButtonOnVideo: ImageView? = view.findViewById(R.id.img_discover_detail_card_cover_play)
    private val titleView: TextView? = view.findViewById(R.id.txt_discover_detail_card_title)
    private val descriptionView: TextView? = view.findViewById(R.id.txt_discover_detail_card_desc)
    private val newsletterButton: Button? = view.findViewById(R.id.btn_newsletter)
    private val shopNowButton: Button? = view.findViewById(R.id.btn_shop_now)
    val progressBar: AVLoadingIndicatorView? = view.findViewById(R.id.avloadingIndicatorView)

    /**
     * shouldAddExtraPadding is true only for the last adapter position, and it adds space below
     * that row.
     */
    fun bindView(discoverCardContent: DiscoverCardContent, shouldAddExtraPadding: Boolean) {
        if (discoverCardContent is DiscoverCardContentImage) {

            // Transition names are set only on Lollipop or newer, and only when the layout has a
            // cover view.
            if (VersionUtils.isLollipoOrUp()) coverView?.let { ViewCompat.setTransitionName(it, transitionName) }

            val cardImage = discoverCardContent
            // A remote image is loaded when it is set; otherwise the local image is loaded through
            // the cover's context.
            if (cardImage.image != null) {
                MiscUtils.loadImage(cardImage.image, coverView)
            } else {
                MiscUtils.loadLocalImage(coverView?.context, cardImage.localImage, coverView)
            }
            titleView?.text = discoverCardContent.localizedData?.title
            descriptionView?.text = discoverCardContent.localizedData?.subtitle

            // These checks sit inside the image branch, so they are reached only for contents that
            // are also DiscoverCardContentImage.
            if (discoverCardContent is DiscoverCardContentHeader) {
                // The shop-now URL is a string resource id chosen from the card's title.
                setupActionForCallToActionButtons(PromotionUtils.getShopNowButtonUrl(titleView?.context, discoverCardContent.localizedData?.title))
            } else if (discoverCardContent is DiscoverCardContentHeader2) {

                // An unset campaign state reads as 2. State 1 shows the campaign button text, and
                // every other value shows the subscribe text.
                val campaignStatus = SharedPreferencesUtils.getInt(newsletterButton?.context, "kickstarter_campaign_state", 2)
                if (campaignStatus == 1) {
                    newsletterButton?.setText(ContextUtils.getStringRes(newsletterButton?.context, R.string.SB_INDIEGOGO_BUTTON_TEXT))
                } else {
                    newsletterButton?.setText(ContextUtils.getStringRes(newsletterButton?.context, R.string.DISCOVER_CARD_CALL_TO_ACTION_SUBSCRIBE))
                }

                newsletterButton?.setOnClickListener {
                    // The state captured at bind time decides the click. States 1 and 2 open the
                    // campaign URL in a custom tab, and any other value opens the pre-launch
                    // newsletter dialog.
                    if (campaignStatus == 1 || campaignStatus == 2) {
                        WebUtils.loadInChromeCustomTab(it.context, ContextUtils.getStringRes(it.context, R.string.SB_INDIEGOGO_URL))
                    } else {
                        val newsletterDialogUtils = NewsletterDialogUtils(it.context, "subscribeToPreLaunchNewsletter")
                        val dialog = newsletterDialogUtils.updateContent(
                                title = "Sign Up For Discount",
                                description = "Enter your e-mail below to receive more information and early-bird pricing for our new wearable",
                                positiveButtonText = "Ok",
                                negativeButtonText = "Cancel")
                        dialog?.show()
                    }
                }
            }

            if (shouldAddExtraPadding) {
                // The padding is set in both cases because holders are recycled, and a reused
                // last-row holder would otherwise keep its 80dp.
                itemView?.setPadding(0, 0, 0, ContextUtils.dpToPx(itemView?.context, 80))
            } else {
                itemView?.setPadding(0, 0, 0, 0)
            }

        } else if (discoverCardContent is DiscoverCardContentWeb) {

            if (shouldAddExtraPadding) {
                itemView?.setPadding(0, 0, 0, ContextUtils.dpToPx(itemView?.context, 100))
            } else {
                itemView?.setPadding(0, 0, 0, 0)
            }

        } else if (discoverCardContent is DiscoverCardContentVideo) {

            val cardVideo = discoverCardContent
            // Video rows load only the thumbnail into the cover view; there is no local fallback.
            MiscUtils.loadImage(cardVideo.thumbnail, coverView)
            titleView?.text = discoverCardContent.localizedData?.title
            descriptionView?.text = discoverCardContent.localizedData?.subtitle

            coverView?.setOnClickListener {
                if (discoverCardContent.localizedData is DiscoverCardContentVideoLocalizedData) {
                }
            }

            playButtonOnVideo?.setOnClickListener {
                if (discoverCardContent.localizedData is DiscoverCardContentVideoLocalizedData) {
                }
            }
        }

        // Each bind replaces the row's click listener, and a tap then sets the default card
        // elevation on the row.
        itemView.setOnClickListener {
            it.setupElevationProperty(androidx.cardview.R.dimen.cardview_default_elevation)
        }
    }

    /**
     * buttonUrl is a string resource id, and it is resolved to the URL only when the button is
     * tapped.
     */
    private fun setupActionForCallToActionButtons(buttonUrl: Int) {
        newsletterButton?.setOnClickListener {
            NewsletterDialogUtils(it.context, "subscribeToNewsletter").show()
        }
        shopNowButton?.setOnClickListener {
            WebUtils.loadInChromeCustomTab(it.context, ContextUtils.getStringRes(it.context, buttonUrl))
        }
    }
}
