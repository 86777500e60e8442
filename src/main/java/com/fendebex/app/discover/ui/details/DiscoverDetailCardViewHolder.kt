/*
 * Binds one discover detail section into a RecyclerView row, and chooses what to do by the
 * content's runtime type: image cards (with two header variants), web cards and video cards. The
 * views are looked up once in the constructor and every use is null-safe, so a layout that lacks a
 * view simply skips that part. Since holders are reused, each bind resets the bottom padding and
 * replaces the click listeners it sets. The transitionName passed in is applied only to image
 * covers.
 */
package com.fendebex.app.discover.ui.details

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.app.discover.repository.model.DiscoverCardContent
import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader
import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader2
import com.fendebex.app.discover.repository.model.DiscoverCardContentImage
import com.fendebex.app.discover.repository.model.DiscoverCardContentVideo
import com.fendebex.app.discover.repository.model.DiscoverCardContentVideoLocalizedData
import com.fendebex.app.discover.repository.model.DiscoverCardContentWeb
import com.fendebex.app.discover.utils.MiscUtils
import com.fendebex.commons.util.ContextUtils
import com.fendebex.commons.util.PromotionUtils
import com.fendebex.commons.util.SharedPreferencesUtils
import com.fendebex.commons.util.VersionUtils
import com.fendebex.commons.util.WebUtils
import com.fendebex.commons.util.YouTubeUtils
import com.fendebex.commons.util.gone
import com.fendebex.commons.util.setupElevationProperty
import com.fendebex.commons.util.visible
import com.fendebex.commons.web.SbWebPageLoadingListener
import com.wang.avi.AVLoadingIndicatorView
import com.obroro.fendebex.R

class DiscoverDetailCardViewHolder(
    view: View,
    val transitionName: String
) : RecyclerView.ViewHolder(view) {

    /**
     * All of these are nullable because findViewById gives null when the inflated layout has no
     * view with that id.
     */
    private val coverView: ImageView? = view.findViewById(R.id.img_discover_detail_card_cover)
    private val playButtonOnVideo: ImageView? = view.findViewById(R.id.img_discover_detail_card_cover_play)
    private val titleView: TextView? = view.findViewById(R.id.txt_discover_detail_card_title)
    private val descriptionView: TextView? = view.findViewById(R.id.txt_discover_detail_card_desc)
    private val newsletterButton: Button? = view.findViewById(R.id.btn_newsletter)
    private val shopNowButton: Button? = view.findViewById(R.id.btn_shop_now)
    private val webView: WebView? = view.findViewById(R.id.webview_discover_details_card_shop)
    val progressBar: AVLoadingIndicatorView? = view.findViewById(R.id.avloadingIndicatorView)

    /**
     * The checks run in order: image, then web, then video, and the two header checks run only
     * once the image check has passed; addPadding controls the extra space below the row.
     */
    fun bindView(discoverCardContent: DiscoverCardContent, addPadding: Boolean) {
        if (discoverCardContent is DiscoverCardContentImage) {
            // The transition name is set only on Lollipop or later, so a shared-element transition
            // can match the cover by the name given to this holder.
            if (VersionUtils.isLollipoOrUp()) {
                coverView?.let { ViewCompat.setTransitionName(it, transitionName) }
            }
            val imageCardContent = discoverCardContent as DiscoverCardContentImage
            // A remote image URL wins, and the bundled local image is used only when image is
            // null.
            if (imageCardContent.image != null) { // image url loading
                MiscUtils.loadImage(imageCardContent.image, coverView)
            } else {
                MiscUtils.loadLocalImage(coverView?.context, imageCardContent.localImage, coverView)
            }

            titleView?.text = discoverCardContent.localizedData?.title
            descriptionView?.text = discoverCardContent.localizedData?.subtitle

            if (imageCardContent is DiscoverCardContentHeader) {
                // The shop URL is kept as a string resource id chosen from the title and is
                // resolved only when the button is tapped.
                val shopNowButtonUrl = PromotionUtils.getShopNowButtonUrl(titleView?.context, imageCardContent.localizedData?.title)
                setupActionForCallToActionButtons(shopNowButtonUrl)
            } else if (imageCardContent is DiscoverCardContentHeader2) {
                // The state is read once per bind, defaults to 2 when unset, and is captured by
                // the click listener below, so a change to the preference takes effect only after
                // a rebind.
                val kickstarterCampaignState = SharedPreferencesUtils.getInt(newsletterButton?.context, "kickstarter_campaign_state", 2)

                // Only state 1 gets the alternate label; 2 and every other value show the
                // subscribe text.
                if (kickstarterCampaignState == 1) {
                    newsletterButton?.setText(ContextUtils.getStringRes(newsletterButton?.context, R.string.SB_INDIEGOGO_BUTTON_TEXT))
                } else {
                    newsletterButton?.setText(ContextUtils.getStringRes(newsletterButton?.context, R.string.DISCOVER_CARD_CALL_TO_ACTION_SUBSCRIBE))
                }

                newsletterButton?.setOnClickListener {
                    // States 1 and 2 open the URL in a custom tab and any other value opens the
                    // newsletter dialog; for example, an unset preference reads as 2, so the
                    // subscribe label still leads to the custom tab.
                    if (kickstarterCampaignState == 1 || kickstarterCampaignState == 2) {
                        WebUtils.loadInChromeCustomTab(it.context, ContextUtils.getStringRes(it.context, R.string.SB_INDIEGOGO_URL))
                    } else {
                        NewsletterDialogUtils(it.context, "subscribeToPreLaunchNewsletter").updateContent(
                                "Sign Up For Discount",
                                "Enter your e-mail below to receive more information and early-bird pricing for our new wearable",
                                "Ok",
                                "Cancel"
                        )?.show()
                    }
                }
            }
            // Adds an 80dp bottom padding, which dpToPx converts to pixels for the device density.
            // Padding is cleared on rebind when the card is not the last one.
            if (addPadding) {
                itemView.setPadding(0, 0, 0, ContextUtils.dpToPx(itemView.context, 80))
            } else {
                itemView.setPadding(0, 0, 0, 0)
            }
        } else if (discoverCardContent is DiscoverCardContentWeb) {
            // With no web view in the layout this block is skipped, but the padding below still
            // applies.
            webView?.let {
                // When offline the whole row is hidden; calling visible() when connected undoes a
                // gone() left over from an earlier bind of this reused holder.
                if (ContextUtils.isConnected(it.context)) {
                    itemView.visible()
                    // The listener shows the progress indicator when loading starts and hides it
                    // when loading finishes.
                    WebUtils.loadUrlInWebView(it, (discoverCardContent as DiscoverCardContentWeb).url, object : SbWebPageLoadingListener {
                        override fun onLoadingStarted() {
                            progressBar?.visible()
                        }

                        override fun onFinishedLoading() {
                            progressBar?.gone()
                        }
                    })
                } else {
                    itemView.gone()
                }
            }
            // Web cards get 100dp of bottom space rather than the 80dp used for image cards.
            if (addPadding) {
                itemView.setPadding(0, 0, 0, ContextUtils.dpToPx(itemView.context, 100))
            } else {
                itemView.setPadding(0, 0, 0, 0)
            }
        } else if (discoverCardContent is DiscoverCardContentVideo) {
            // Video covers load only the thumbnail and get no transition name.
            MiscUtils.loadImage((discoverCardContent as DiscoverCardContentVideo).thumbnail, coverView)
            titleView?.text = discoverCardContent.localizedData?.title
            descriptionView?.text = discoverCardContent.localizedData?.subtitle

            // The cover and the play button open the same video, and only when localizedData is
            // the video subtype; for any other type a tap does nothing.
            coverView?.setOnClickListener {
                if (discoverCardContent.localizedData is DiscoverCardContentVideoLocalizedData) {
                    YouTubeUtils.openYouTubeVideoInBrowser(it.context, (discoverCardContent.localizedData as DiscoverCardContentVideoLocalizedData).videoUrl, false)
                }
            }
            playButtonOnVideo?.setOnClickListener {
                if (discoverCardContent.localizedData is DiscoverCardContentVideoLocalizedData) {
                    YouTubeUtils.openYouTubeVideoInBrowser(it.context, (discoverCardContent.localizedData as DiscoverCardContentVideoLocalizedData).videoUrl, false)
                }
            }
        }

        // This is set for every card type, and each tap applies the card view library's default
        // elevation dimension to the row.
        itemView.setOnClickListener {
            it.setupElevationProperty(androidx.cardview.R.dimen.cardview_default_elevation)
        }
    }

    /**
     * The newsletter button opens the dialog with the "subscribeToNewsletter" key, and the shop
     * button turns the resource id into a URL for a custom tab.
     */
    private fun setupActionForCallToActionButtons(shopNowButtonUrl: Int) {
        newsletterButton?.setOnClickListener {
            NewsletterDialogUtils(it.context, "subscribeToNewsletter").show()
        }
        shopNowButton?.setOnClickListener {
            WebUtils.loadInChromeCustomTab(it.context, ContextUtils.getStringRes(it.context, shopNowButtonUrl))
        }
    }
}
