/*
 * Builds a fixed set of discover cards from app resources and pins them to the Parse local
 * datastore, so the discover section has content without a server. saveData chooses which cards to
 * build from the campaign state preference and the promotion check. Each builder wraps its content
 * sections in a DiscoverCardImpression for the current installation. unpinAllSavedDataAndSaveAgain
 * unpins this installation's stored impressions before calling saveData, and records VERSION in
 * shared preferences once the pin succeeds. Reads go through the inherited loadData.
 */
package com.fendebex.app.discover.repository.datasource

import android.content.Context

import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback
import com.fendebex.app.discover.repository.model.DiscoverCard
import com.fendebex.app.discover.repository.model.DiscoverCardContent
import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader
import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader2
import com.fendebex.app.discover.repository.model.DiscoverCardContentImage
import com.fendebex.app.discover.repository.model.DiscoverCardContentImageLocalizedData
import com.fendebex.app.discover.repository.model.DiscoverCardContentVideo
import com.fendebex.app.discover.repository.model.DiscoverCardContentVideoLocalizedData
import com.fendebex.app.discover.repository.model.DiscoverCardContentWeb
import com.fendebex.app.discover.repository.model.DiscoverCardImpression
import com.fendebex.commons.parse.logIfErrored
import com.fendebex.commons.util.ContextUtils
import com.fendebex.commons.util.LanguageUtils
import com.fendebex.commons.util.PromotionUtils
import com.fendebex.commons.util.SbLog
import com.fendebex.commons.util.SharedPreferencesUtils
import com.obroro.fendebex.R

import java.util.ArrayList
import java.util.Date

/**
 * Datasource for mocking the pre-defined discover cards
 */
class DiscoverMockDataSource(val context: Context?) : DiscoverDataSource() {
    /**
     * Used as the prefix of the log tag when a resave fails in unpinAllSavedDataAndSaveAgain.
     */
    val TAG: String = this::class.java.simpleName

    /**
     * Card order depends on two flags: with state 2 and no promotion the result is pulse, artists,
     * retail (three cards); with state 1 and an active promotion it is promotion pulse, new
     * product, artists, retail (four cards).
     */
    override fun saveData(parseSaveResultListener: ParseSaveResultListener) {
        val cards = arrayListOf<DiscoverCardImpression>()
        // A missing preference defaults to 2, so on a fresh install the new product card is left
        // out.
        val campaignState = SharedPreferencesUtils.getInt(context, "kickstarter_campaign_state", 2)
        val promotionCampaignActive = PromotionUtils.isPromotionCampaignActive(context)
        val notKickstarterPage = campaignState != 2

        if (promotionCampaignActive)
            cards.add(buildPulseListCards(promotionCampaignActive))

        if (notKickstarterPage) {
            cards.add(buildNewProductCards())
        }

        if (!promotionCampaignActive)
            cards.add(buildPulseListCards(promotionCampaignActive))

        cards.add(buildArtistsCards())

        cards.add(buildRetailStoreCards())

        // Pins the impressions in one batch, so the listener is called once for the whole set. The
        // localized section data was already pinned separately by the builders.
        ParseObject.pinAllInBackground(cards, object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e == null) {
                    parseSaveResultListener.success()
                } else {
                    parseSaveResultListener.error(e)
                }
            }
        })
    }

    /**
     * The listener passed here is never invoked.
     */
    override fun fetchDataWithId(id: String, discoverParseResultListener: DiscoverParseResultListener) {
        // No-op for mock data
    }

    override fun fetchData(discoverParseResultListener: DiscoverParseResultListener) {
        // Always passes true as loadData's first argument, whereas DiscoverParseDataSource passes
        // the connectivity check result.
        loadData(true, discoverParseResultListener)
    }

    /**
     * Unpin all old data and save again our static data.
     */
    fun unpinAllSavedDataAndSaveAgain(didKickstarterChange: Boolean) {
        // Looks only in the local datastore, and only at impressions whose installation is the
        // current one, so data from other installations is not touched.
        val query = ParseQuery.getQuery(DiscoverCardImpression::class.java)
        query.fromLocalDatastore()
        query.whereEqualTo("installation",
                ParseInstallation.getCurrentInstallation())
        // Both includes load the linked card and its sections along with each impression.
        query.include("discoverCard")
        query.include("discoverCard.sections")
        query.findInBackground(object : FindCallback<DiscoverCardImpression> {
            override fun done(cards: MutableList<DiscoverCardImpression>?, e: ParseException?) {
                // On a query error nothing is unpinned or saved, and both preferences stay
                // unchanged.
                if (e != null) {
                    SbLog.log(e)
                } else {
                    if (cards != null) {
                        // saveData runs only in this unpin callback, after the old impressions are
                        // released. If the unpin fails, nothing new is pinned and the stored
                        // version is not updated.
                        ParseObject.unpinAllInBackground(cards, object : DeleteCallback {
                            override fun done(e: ParseException?) {
                                if (e == null) {
                                    saveData(object : ParseSaveResultListener {
                                        override fun success() {
                                            // Writes VERSION (5) only after the new cards were
                                            // pinned successfully.
                                            SharedPreferencesUtils.setInt(context, "discover_section_dummy_data_version", VERSION)
                                            // The saved flag is set only when the caller passes
                                            // true; with false it is left as it was, never cleared
                                            // here.
                                            if (didKickstarterChange) {
                                                SharedPreferencesUtils.setBoolean(context, "discover_section_dummy_data_saved", true)
                                            }
                                        }

                                        override fun error(e: ParseException) {
                                            e.logIfErrored(TAG + ":" + "saveData()")
                                        }
                                    })
                                } else {
                                    SbLog.log(e)
                                }
                            }
                        })
                    } else {
                        // A null result means there is nothing to unpin, so the cards are saved
                        // straight away with the same success handling as above.
                        saveData(object : ParseSaveResultListener {
                            override fun success() {
                                SharedPreferencesUtils.setInt(context, "discover_section_dummy_data_version", VERSION)
                                if (didKickstarterChange) {
                                    SharedPreferencesUtils.setBoolean(context, "discover_section_dummy_data_saved", true)
                                }
                            }

                            override fun error(e: ParseException) {
                                e.logIfErrored(TAG + ":" + "saveData()")
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * Returns one impression with five sections in this order: header, video, then three image
     * sections. The flag selects only the strings, the header drawable and the video id; the video
     * thumbnail and the three image drawables are the same in both variants.
     */
    private fun buildPulseListCards(promotionCampaignActive: Boolean): DiscoverCardImpression {
        val content1: DiscoverCardContent
        val content2: DiscoverCardContent
        val photoCaption1: Int
        val photoCaption2: Int
        val content3Text: Int
        val photoCaption3: Int
        val content4Text: Int
        val photoCaption4: Int

        if (promotionCampaignActive) {
            content1 = buildDummyHeaderCard(context, R.drawable.sb_flash_sale_40,
                    R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_1_TITLE,
                    R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_1_DESC)
            content2 = buildDummyVideoCard(context, R.drawable.sb_video_img,
                    R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_2_TITLE,
                    R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_2_DESC, "FuH25FvoWPY")
            photoCaption1 = R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_3_TITLE
            photoCaption2 = R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_3_DESC
            content3Text = R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_4_TITLE
            photoCaption3 = R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_4_DESC
            content4Text = R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_5_TITLE
            photoCaption4 = R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_5_DESC
        } else {
            content1 = buildDummyHeaderCard(context, R.drawable.sb_pulsetopview,
                    R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_TITLE,
                    R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_DESCRIPTION)
            content2 = buildDummyVideoCard(context, R.drawable.sb_video_img,
                    R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_HEADER_ONE,
                    R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_ONE, "4mFlh-BqdGo")
            photoCaption1 = R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_PHOTO_CAPTION_ONE
            photoCaption2 = R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_TWO
            content3Text = R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_PHOTO_CAPTION_TWO
            photoCaption3 = R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_THREE
            content4Text = R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_PHOTO_CAPTION_THREE
            photoCaption4 = R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_FOUR
        }

        // Each image section takes its title and subtitle from the variables in pairs:
        // (photoCaption1, photoCaption2), (content3Text, photoCaption3), (content4Text,
        // photoCaption4).
        val content3 = buildDummyImageCard(context,
                R.drawable.sb_guitarist, photoCaption1, photoCaption2)

        val content4 = buildDummyImageCard(context,
                R.drawable.sb_pulsetap, content3Text, photoCaption3)

        val content5 = buildDummyImageCard(context, R.drawable.sb_band,
                content4Text, photoCaption4)

        val pulseCardContents: ArrayList<DiscoverCardContent> = arrayListOf()
        pulseCardContents.add(content1)
        pulseCardContents.add(content2)
        pulseCardContents.add(content3)
        pulseCardContents.add(content4)
        pulseCardContents.add(content5)

        // Both variants use the same card id.
        val pulseCard = buildDummyDiscoverCardImpression("dummy_pulse", pulseCardContents)
        return pulseCard
    }

    /**
     * Returns one impression with six sections: a header followed by five image sections, each
     * with its own drawable and title/caption strings.
     */
    private fun buildArtistsCards(): DiscoverCardImpression {
        val content1 = buildDummyHeaderCard(context, R.drawable.sb_artists, R.string.DISCOVER_CARD_OUR_ARTISTS_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_DESCRIPTION)
        val content2 = buildDummyImageCard(context, R.drawable.sb_jordenrudes, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JORDAN_RUDESS_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JORDAN_RUDESS_CAPTION)
        val content3 = buildDummyImageCard(context, R.drawable.sb_robertsarzo, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_SARZO_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_SARZO_CAPTION)
        val content4 = buildDummyImageCard(context, R.drawable.sb_chastityashley, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_CHASTITY_ASHLEY_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_CHASTITY_ASHLEY_CAPTION)
        val content5 = buildDummyImageCard(context, R.drawable.sb_bubbylewis, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_BUBBY_LEWIS_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_BUBBY_LEWIS_CAPTION)
        val content6 = buildDummyImageCard(context, R.drawable.sb_jjrobinson, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JR_ROBINSON_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JR_ROBINSON_CAPTION)

        val artistsCardContent = arrayListOf<DiscoverCardContent>()
        artistsCardContent.add(content1)
        artistsCardContent.add(content2)
        artistsCardContent.add(content3)
        artistsCardContent.add(content4)
        artistsCardContent.add(content5)
        artistsCardContent.add(content6)

        val artistsCards = buildDummyDiscoverCardImpression("dummy_artist", artistsCardContent)
        return artistsCards
    }

    /**
     * Returns one impression with two sections: a header, then a web section whose URL is read
     * from a string resource.
     */
    private fun buildRetailStoreCards(): DiscoverCardImpression {
        val content1 = buildDummyHeaderCard(context, R.drawable.sb_retailstore, R.string.DISCOVER_CARD_WHERE_TO_BUY_TITLE, R.string.DISCOVER_CARD_WHERE_TO_BUY_DESCRIPTION)
        val content2 = buildDummyWebCard(ContextUtils.getStringRes(context, R.string.SB_SHOP_URL))

        val retailCardContent = arrayListOf<DiscoverCardContent>()
        retailCardContent.add(content1)
        retailCardContent.add(content2)

        val retailCards = buildDummyDiscoverCardImpression("dummy_retail", retailCardContent)
        return retailCards
    }

    /**
     * Returns a header2 section followed by three image sections. The campaign state is read again
     * here, but both branches build the same header.
     */
    private fun buildNewProductCards(): DiscoverCardImpression {
        val cardState = SharedPreferencesUtils.getInt(context, "kickstarter_campaign_state", 2)
        val content1: DiscoverCardContent
        if (cardState == 1) {
            content1 = buildDummyHeader2Card(context, R.drawable.sb_new_product_1, R.string.DISCOVER_CARD_LAMBO_1_TITLE, R.string.DISCOVER_CARD_LAMBO_1_DESC)

        } else {
            content1 = buildDummyHeader2Card(context, R.drawable.sb_new_product_1, R.string.DISCOVER_CARD_LAMBO_1_TITLE, R.string.DISCOVER_CARD_LAMBO_1_DESC)
        }

        val content2 = buildDummyImageCard(context, R.drawable.sb_new_product_2, R.string.DISCOVER_CARD_LAMBO_2_TITLE, R.string.DISCOVER_CARD_LAMBO_2_DESC)
        val content3 = buildDummyImageCard(context, R.drawable.sb_new_product_3, R.string.DISCOVER_CARD_LAMBO_3_TITLE, R.string.DISCOVER_CARD_LAMBO_3_DESC)
        val content4 = buildDummyImageCard(context, R.drawable.sb_new_product_4, R.string.DISCOVER_CARD_LAMBO_4_TITLE, R.string.DISCOVER_CARD_LAMBO_4_DESC)

        val newProductCardContent = arrayListOf<DiscoverCardContent>()
        newProductCardContent.add(content1)
        newProductCardContent.add(content2)
        newProductCardContent.add(content3)
        newProductCardContent.add(content4)

        val newProductCards = buildDummyDiscoverCardImpression("dummy_live_indiegogo", newProductCardContent)
        return newProductCards
    }

    /**
     * Every built card is marked active, its deactivationDate is set to the moment it was built,
     * and its sections are kept in the given list order. The impression links that card to the
     * current installation and starts as not viewed.
     */
    private fun buildDummyDiscoverCardImpression(cardId: String, sections: ArrayList<DiscoverCardContent>): DiscoverCardImpression {
        val cardDate = Date()
        val discoverCard = DiscoverCard()
        discoverCard.id = cardId
        discoverCard.active = true
        discoverCard.deactivationDate = cardDate
        discoverCard.sections = sections

        val discoverCardImpression = DiscoverCardImpression()
        discoverCardImpression.installation = ParseInstallation.getCurrentInstallation()
        discoverCardImpression.viewed = false
        discoverCardImpression.discoverCard = discoverCard

        return discoverCardImpression
    }

    /**
     * With a null context this returns a bare image section with no drawable and no localized
     * data. Otherwise the drawable id goes on the section, while the title, subtitle and default
     * language code go on a separate localized object. That object points back to the section
     * through parent and is pinned right away, before saveData pins the card.
     */
    private fun buildDummyImageCard(context: Context?, imageResource: Int, titleResource: Int, subtitleResource: Int): DiscoverCardContent {
        val cardLocaleData = DiscoverCardContentImageLocalizedData()
        // The localized object created above is discarded on this early return.
        if (context == null)
            return DiscoverCardContentImage()

        cardLocaleData.locale = LanguageUtils.getDefaultLanguageCode()
        cardLocaleData.title = ContextUtils.getStringRes(context, titleResource)
        cardLocaleData.subtitle = ContextUtils.getStringRes(context, subtitleResource)

        val imageCard = DiscoverCardContentImage()
        imageCard.localImage = imageResource
        cardLocaleData.parent = imageCard

        cardLocaleData.pinInBackground()
        return imageCard
    }

    /**
     * Same steps as buildDummyImageCard, but produces a header section. A null context again
     * yields an empty section.
     */
    private fun buildDummyHeaderCard(context: Context?, imageResource: Int, titleResource: Int, subtitleResource: Int): DiscoverCardContent {
        val cardLocaleData = DiscoverCardContentImageLocalizedData()
        if (context == null)
            return DiscoverCardContentHeader()

        cardLocaleData.locale = LanguageUtils.getDefaultLanguageCode()
        cardLocaleData.title = ContextUtils.getStringRes(context, titleResource)
        cardLocaleData.subtitle = ContextUtils.getStringRes(context, subtitleResource)

        val imageCard = DiscoverCardContentHeader()
        imageCard.localImage = imageResource
        cardLocaleData.parent = imageCard

        cardLocaleData.pinInBackground()
        return imageCard
    }

    /**
     * Same steps as buildDummyImageCard, but produces a header2 section.
     */
    private fun buildDummyHeader2Card(context: Context?, imageResource: Int, titleResource: Int, subtitleResource: Int): DiscoverCardContent {
        val cardLocaleData = DiscoverCardContentImageLocalizedData()
        if (context == null)
            return DiscoverCardContentHeader2()

        cardLocaleData.locale = LanguageUtils.getDefaultLanguageCode()
        cardLocaleData.title = ContextUtils.getStringRes(context, titleResource)
        cardLocaleData.subtitle = ContextUtils.getStringRes(context, subtitleResource)

        val imageCard = DiscoverCardContentHeader2()
        imageCard.localImage = imageResource
        cardLocaleData.parent = imageCard

        cardLocaleData.pinInBackground()
        return imageCard
    }

    /**
     * Only sets the URL: no localized data is created or pinned, and no context check is made
     * here.
     */
    private fun buildDummyWebCard(url: String): DiscoverCardContent {
        val webCard = DiscoverCardContentWeb()
        webCard.url = url
        return webCard
    }

    /**
     * The thumbnail drawable is stored on the video section, while the video id goes on the
     * localized object together with the title and subtitle. A null context returns an empty video
     * section.
     */
    private fun buildDummyVideoCard(context: Context?, thumbnailResource: Int, titleResource: Int, subtitleResource: Int, videoUrl: String): DiscoverCardContent {
        val cardLocaleData = DiscoverCardContentVideoLocalizedData()
        if (context == null)
            return DiscoverCardContentVideo()

        cardLocaleData.locale = LanguageUtils.getDefaultLanguageCode()
        cardLocaleData.title = ContextUtils.getStringRes(context, titleResource)
        cardLocaleData.subtitle = ContextUtils.getStringRes(context, subtitleResource)
        cardLocaleData.videoUrl = videoUrl

        val videoCard = DiscoverCardContentVideo()
        videoCard.localThumbnail = thumbnailResource
        cardLocaleData.parent = videoCard

        cardLocaleData.pinInBackground()
        return videoCard
    }

    companion object {
        /**
         * Saved under discover_section_dummy_data_version after every successful resave.
         */
        const val VERSION: Int = 5
    }
}
