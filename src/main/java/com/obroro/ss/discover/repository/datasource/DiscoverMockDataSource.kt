/*
 * Builds a fixed set of discover cards from app resources and pins them into the Parse local
 * datastore rather than reading remote data. fetchData and fetchDataWithId hand straight off to
 * the inherited loadData with a true flag. saveData decides which card groups to build from a
 * stored campaign state and a promotion check, wraps each group in a DiscoverCardImpression tied
 * to the current installation, and pins them in one call. unpinAllSavedDataAndSaveAgain first
 * removes this installation's locally pinned impressions, then saves again and on success stores
 * VERSION in shared preferences. The section builders pin each localized text object on its own as
 * they go, before the impression that holds the section is pinned.
 */
package com.obroro.ss.discover.repository.datasource

import android.content.Context
import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback
import com.obroro.fendebex.R
import com.obroro.ss.commons.parse.logIfErrored
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.LanguageUtils
import com.obroro.ss.commons.util.PromotionUtils
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.obroro.ss.discover.repository.model.DiscoverCard
import com.obroro.ss.discover.repository.model.DiscoverCardContent
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader2
import com.obroro.ss.discover.repository.model.DiscoverCardContentImage
import com.obroro.ss.discover.repository.model.DiscoverCardContentImageLocalizedData
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideo
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideoLocalizedData
import com.obroro.ss.discover.repository.model.DiscoverCardContentWeb
import com.obroro.ss.discover.repository.model.DiscoverCardImpression
import java.util.Date

/**
 * Creating fake data for the discovery to test some stuff.
 */
class DiscoverMockDataSource(val context: Context) : DiscoverDataSource() {
    /**
     * Class name used as the log prefix when a save reports an error.
     */
    val TAG = this::class.java.simpleName

    companion object {
        /**
         * Written to the "discover_section_dummy_data_version" preference after every successful
         * re-save in unpinAllSavedDataAndSaveAgain.
         */
        const val VERSION = 5
    }

    /**
     * Delegates to the inherited loadData, passing true along with the id and the caller's
     * listener.
     */
    override fun fetchDataWithId(id: String, discoverParseResultListener: DiscoverParseResultListener) {
        loadData(true, id, discoverParseResultListener)
    }


    /**
     * Same hand-off as fetchDataWithId, without an id.
     */
    override fun fetchData(discoverParseResultListener: DiscoverParseResultListener) {
        loadData(true, discoverParseResultListener)
    }


    /**
     * Replaces this installation's pinned impressions with a fresh set: query, unpin, then save,
     * each step starting only from the previous step's callback. The version preference is written
     * only when the save succeeds, and the saved flag is set to true only when
     * didKickstarterChange is true; nothing here sets it back to false.
     */
    fun unpinAllSavedDataAndSaveAgain(didKickstarterChange: Boolean) {
        // Reads only the local datastore and only rows for the current installation; the two
        // include calls pull in each impression's card and that card's sections with the results.
        val query = ParseQuery.getQuery(DiscoverCardImpression::class.java)
        query.fromLocalDatastore()
        query.whereEqualTo("installation", ParseInstallation.getCurrentInstallation())
        query.include("discoverCard")
        query.include("discoverCard.sections")
        query.findInBackground(object : FindCallback<DiscoverCardImpression> {
            override fun done(objects: List<DiscoverCardImpression>?, e: ParseException?) {
                // A query error is logged and the method stops there: nothing is unpinned and
                // nothing is saved.
                e?.let {
                    SbLog.log(e)
                } ?: objects?.let {
                    ParseObject.unpinAllInBackground(objects, object : DeleteCallback {
                        override fun done(e: ParseException?) {
                            // An unpin error is logged and no save follows, so the old data stays
                            // pinned and the version preference is left unchanged.
                            e?.let { SbLog.log(e) } ?: run {
                                saveData(object : ParseSaveResultListener {
                                    override fun success() {
                                        SharedPreferencesUtils.setInt(context, "discover_section_dummy_data_version", VERSION)
                                        if (didKickstarterChange) {
                                            SharedPreferencesUtils.setBoolean(context, "discover_section_dummy_data_saved", true)
                                        }
                                    }

                                    override fun error(e: ParseException) {
                                        logIfErrored(e, "$TAG:saveData()")
                                    }

                                })
                            }
                        }

                    })
                } ?: run {
                    // Reached when the query returned no error and no list: there is nothing to
                    // unpin, so the save runs at once with the same success and error handling as
                    // above.
                    saveData(object : ParseSaveResultListener {
                        override fun success() {
                            SharedPreferencesUtils.setInt(context, "discover_section_dummy_data_version", VERSION)
                            if (didKickstarterChange) {
                                SharedPreferencesUtils.setBoolean(context, "discover_section_dummy_data_saved", true)
                            }
                        }

                        override fun error(e: ParseException) {
                            logIfErrored(e, "$TAG:saveData()")
                        }

                    })
                }
            }

        })
    }



    /**
     * Builds zero, one or two impressions. For example, with no active promotion and a stored
     * state of 2 (also the default when the key was never written) the list stays empty and an
     * empty list is pinned; with an active promotion and state 1 it holds the pulse group followed
     * by the new-product group.
     */
    override fun saveData(parseSaveResultListener: ParseSaveResultListener) {

        val impressions = ArrayList<DiscoverCardImpression>()

        // Falls back to 2 when the preference is missing, and 2 is the one value that leaves out
        // the new-product cards.
        val pulseState = SharedPreferencesUtils.getInt(context, "kickstarter_campaign_state", 2)

        val isSpringCampaignActive = PromotionUtils.isPromotionCampaignActive(context)

        if (isSpringCampaignActive) {
            impressions.add(buildPulseListCards(isSpringCampaignActive))
        }

        // Any stored value other than 2 adds the new-product group after the pulse group.
        if (pulseState != 2) {
            impressions.add(buildNewProductCards())
        }

        // Pinned with their cards and sections; the listener hears whether that worked.
        ParseObject.pinAllInBackground(impressions, SaveCallback { e ->
            if (e == null) parseSaveResultListener.success() else parseSaveResultListener.error(e)
        })
    }


    /**
     * Pulse cards, or promotion cards while a campaign is active
     */
    private fun buildPulseListCards(isSpringCampaignActive: Boolean): DiscoverCardImpression {

        // The header's image and texts depend on whether the promotion is active.
        var header = if (isSpringCampaignActive) {
            buildDummyHeaderCard(context, R.drawable.sb_flash_sale_40, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_1_TITLE, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_1_DESC)
        } else {
            buildDummyHeaderCard(context, R.drawable.sb_pulsetopview, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_TITLE, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_DESCRIPTION)
        }

        // Five sections with the header first, then one video and three images; both branches use
        // the same drawables, and only the texts and the last video argument, which is stored as
        // the video's videoUrl, differ.
        val cards = if (isSpringCampaignActive) {
            arrayListOf(
                    header,
                    buildDummyVideoCard(context, R.drawable.sb_video_img, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_2_TITLE, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_2_DESC, "FuH25FvoWPY"),
                    buildDummyImageCard(context, R.drawable.sb_guitarist, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_3_TITLE, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_3_DESC),
                    buildDummyImageCard(context, R.drawable.sb_pulsetap, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_4_TITLE, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_4_DESC),
                    buildDummyImageCard(context, R.drawable.sb_band, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_5_TITLE, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_5_DESC)
            )
        } else {
            arrayListOf(
                    header,
                    buildDummyVideoCard(context, R.drawable.sb_video_img, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_HEADER_ONE, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_ONE, "4mFlh-BqdGo"),
                    buildDummyImageCard(context, R.drawable.sb_guitarist, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_PHOTO_CAPTION_ONE, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_TWO),
                    buildDummyImageCard(context, R.drawable.sb_pulsetap, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_PHOTO_CAPTION_TWO, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_THREE),
                    buildDummyImageCard(context, R.drawable.sb_band, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_PHOTO_CAPTION_THREE, R.string.DISCOVER_CARD_SMART_VIBRATING_METRONOME_CONTENT_DESCRIPTION_FOUR)
            )
        }

        // Every pulse impression gets the fixed card id "dummy_pulse", whichever branch built it.
        return buildDummyDiscoverCardImpression("dummy_pulse", cards)
    }

    /**
     * Header followed by five image sections, kept in that order, under the card id
     * "dummy_artist".
     */
    private fun buildArtistsCards(): DiscoverCardImpression {
        var header = buildDummyHeaderCard(context, R.drawable.sb_artists, R.string.DISCOVER_CARD_OUR_ARTISTS_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_DESCRIPTION)
        var jdr = buildDummyImageCard(context, R.drawable.sb_jordenrudes, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JORDAN_RUDESS_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JORDAN_RUDESS_CAPTION)
        var robertSarzo = buildDummyImageCard(context, R.drawable.sb_robertsarzo, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_SARZO_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_SARZO_CAPTION)
        var chastityAshley = buildDummyImageCard(context, R.drawable.sb_chastityashley, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_CHASTITY_ASHLEY_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_CHASTITY_ASHLEY_CAPTION)
        var bubbyLewis = buildDummyImageCard(context, R.drawable.sb_bubbylewis, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_BUBBY_LEWIS_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_ROBERT_BUBBY_LEWIS_CAPTION)
        var jRRobinson = buildDummyImageCard(context, R.drawable.sb_jjrobinson, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JR_ROBINSON_TITLE, R.string.DISCOVER_CARD_OUR_ARTISTS_CONTENT_JR_ROBINSON_CAPTION)

        var cards = arrayListOf<DiscoverCardContent>(
                header,
                jdr,
                robertSarzo,
                chastityAshley,
                bubbyLewis,
                jRRobinson
        )

        return buildDummyDiscoverCardImpression("dummy_artist", cards)
    }

    /**
     * Retail store
     */

    private fun buildRetailStoreCards(): DiscoverCardImpression {
        var header = buildDummyHeaderCard(context, R.drawable.sb_retailstore, R.string.DISCOVER_CARD_WHERE_TO_BUY_TITLE, R.string.DISCOVER_CARD_WHERE_TO_BUY_DESCRIPTION)
        // The web section's only content is the URL read from the SB_SHOP_URL string resource;
        // unlike the other sections it has no localized text object.
        var web = buildDummyWebCard(ContextUtils.getStringRes(context, R.string.SB_SHOP_URL) )
        var cards = arrayListOf<DiscoverCardContent>(
                header,
                web
        )
        return buildDummyDiscoverCardImpression("dummy_retail", cards)
    }

    /**
     * New Product Cards
     */
    private fun buildNewProductCards(): DiscoverCardImpression {
        // Builds a header2 section, then three image sections, all under the card id
        // "dummy_live_indiegogo".
        var header = if (SharedPreferencesUtils.getInt(context, "kickstarter_campaign_state", 2) == 1) {
            buildDummyHeader2Card(context, R.drawable.sb_new_product_1, R.string.DISCOVER_CARD_LAMBO_1_TITLE, R.string.DISCOVER_CARD_LAMBO_1_DESC)
        } else {
            buildDummyHeader2Card(context, R.drawable.sb_new_product_1, R.string.DISCOVER_CARD_LAMBO_1_TITLE, R.string.DISCOVER_CARD_LAMBO_1_DESC)
        }
        var newProduct2 = buildDummyImageCard(context, R.drawable.sb_new_product_2, R.string.DISCOVER_CARD_LAMBO_2_TITLE, R.string.DISCOVER_CARD_LAMBO_2_DESC)
        var newProduct3 = buildDummyImageCard(context, R.drawable.sb_new_product_3, R.string.DISCOVER_CARD_LAMBO_3_TITLE, R.string.DISCOVER_CARD_LAMBO_3_DESC)
        var newProduct4 = buildDummyImageCard(context, R.drawable.sb_new_product_4, R.string.DISCOVER_CARD_LAMBO_4_TITLE, R.string.DISCOVER_CARD_LAMBO_4_DESC)

        var cards = arrayListOf<DiscoverCardContent>(
                header,
                newProduct2,
                newProduct3,
                newProduct4
        )

        return buildDummyDiscoverCardImpression("dummy_live_indiegogo", cards)
    }

    /**
     * UTILS
     */
    private fun buildDummyDiscoverCardImpression(id: String, sections: ArrayList<DiscoverCardContent>): DiscoverCardImpression {
        // The card is marked active, its deactivationDate is the moment it was built, and its
        // sections keep the order of the given list.
        val discoverCard = DiscoverCard().apply {
            this.id = id
            active = true
            deactivationDate = Date()
            this.sections = sections
        }

        // The installation set here is the field that the query in unpinAllSavedDataAndSaveAgain
        // filters on, so these impressions are the ones a later re-save unpins; each starts as not
        // viewed.
        return DiscoverCardImpression().apply {
            installation = ParseInstallation.getCurrentInstallation()
            viewed = false
            this.discoverCard = discoverCard
        }
    }

    /**
     * With a null context, returns a bare image section with no localImage and pins no text.
     * Otherwise the text gets the default language code and the title and subtitle strings, points
     * at the section through parent, and is pinned in the background without waiting; the section
     * does not point back to the text.
     */
    private fun buildDummyImageCard(context: Context?, imageResId: Int, titleId: Int, captionId: Int): DiscoverCardContent {
        val discoverCardContentLocalizedData = DiscoverCardContentImageLocalizedData()
        // This is the nullable parameter, which shadows the class's own non-null context.
        context?.let {
            discoverCardContentLocalizedData.apply {
                locale = LanguageUtils.getDefaultLanguageCode()
                title = ContextUtils.getStringRes(it, titleId)
                subtitle = ContextUtils.getStringRes(it, captionId)
            }
        } ?: run {
            return DiscoverCardContentImage()
        }

        val section = DiscoverCardContentImage().apply {
            localImage = imageResId
        }

        discoverCardContentLocalizedData.parent = section
        // The pin is fire-and-forget: no callback is given, so a failure never reaches saveData's
        // listener.
        discoverCardContentLocalizedData.pinInBackground()
        return section
    }

    /**
     * Same steps as buildDummyImageCard but produces a header section; a null context gives a bare
     * header with no image and no pinned text.
     */
    private fun buildDummyHeaderCard(context: Context?, imageResId: Int, titleId: Int, captionId: Int): DiscoverCardContent {
        val discoverCardContentLocalizedData = DiscoverCardContentImageLocalizedData()

        context?.let {
            discoverCardContentLocalizedData.apply {
                locale = LanguageUtils.getDefaultLanguageCode()
                title = ContextUtils.getStringRes(context, titleId)
                subtitle = ContextUtils.getStringRes(context, captionId)
            }
        } ?: run {
            return DiscoverCardContentHeader()
        }

        val section = DiscoverCardContentHeader().apply {
            localImage = imageResId
        }

        discoverCardContentLocalizedData.parent = section
        discoverCardContentLocalizedData.pinInBackground()
        return section
    }

    /**
     * HEADER2
     */
    private fun buildDummyHeader2Card(context: Context?, imageResId: Int, titleId: Int, captionId: Int): DiscoverCardContent {
        // Same steps again for a header2 section, with the same null-context early return.
        val discoverCardContentLocalizedData = DiscoverCardContentImageLocalizedData()

        context?.let {
            discoverCardContentLocalizedData.apply {
                locale = LanguageUtils.getDefaultLanguageCode()
                title = ContextUtils.getStringRes(context, titleId)
                subtitle = ContextUtils.getStringRes(context, captionId)
            }
        } ?: run {
            return DiscoverCardContentHeader2()
        }

        val section = DiscoverCardContentHeader2().apply {
            localImage = imageResId
        }

        discoverCardContentLocalizedData.parent = section
        discoverCardContentLocalizedData.pinInBackground()
        return section
    }

    /**
     * Build Web card
     */
    private fun buildDummyWebCard(url: String): DiscoverCardContent {
        // Nothing is pinned here; the web section is only stored when its impression is pinned.
        val discoverCardContentWeb = DiscoverCardContentWeb()
        discoverCardContentWeb.url = url
        return discoverCardContentWeb
    }

    /**
     * Build Video card
     */
    private fun buildDummyVideoCard(context: Context?, imageResId: Int, titleId: Int, descriptionId: Int, videoUrl: String): DiscoverCardContent {
        // Like the image builder, except that the text object also carries the video URL and the
        // drawable becomes the section's localThumbnail; a null context returns a bare video
        // section.
        val discoverCardContentVideoLocalizedData = DiscoverCardContentVideoLocalizedData()
        context?.let {
            discoverCardContentVideoLocalizedData.apply {
                locale = LanguageUtils.getDefaultLanguageCode()
                title = ContextUtils.getStringRes(context, titleId)
                subtitle = ContextUtils.getStringRes(context, descriptionId)
                // The this prefix is needed because the parameter has the same name as the
                // property being set.
                this.videoUrl = videoUrl
            }
        } ?: run {
            return DiscoverCardContentVideo()
        }

        var discoverCardContentVideo = DiscoverCardContentVideo().apply {
            localThumbnail = imageResId
        }

        discoverCardContentVideoLocalizedData.parent = discoverCardContentVideo
        discoverCardContentVideoLocalizedData.pinInBackground()
        return discoverCardContentVideo
    }

}
