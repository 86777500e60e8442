/*
 * Loads discover cards through Parse queries, either for the current installation's impressions or
 * for one card id, optionally from the local datastore. It then swaps each card's image and video
 * contents for localized versions before reporting the list. Both loadData overloads feed
 * getLocalizedDataForListOfDiscoverCardContent, which starts one lookup per content and counts
 * them down in a shared counter. Each lookup goes through getLocalizedDataForDiscoverCardContent,
 * which reads localization rows from the local datastore. Subclasses supply saveData and
 * fetchDataWithId; fetchData has an empty default.
 */
package com.obroro.ss.discover.repository.datasource;

import androidx.annotation.NonNull;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.obroro.ss.commons.parse.ParseExtensionsKt;
import com.obroro.ss.commons.util.LanguageUtils;
import com.obroro.ss.discover.repository.model.DiscoverCard;
import com.obroro.ss.discover.repository.model.DiscoverCardContent;
import com.obroro.ss.discover.repository.model.DiscoverCardContentImage;
import com.obroro.ss.discover.repository.model.DiscoverCardContentImageLocalizedData;
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideo;
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideoLocalizedData;
import com.obroro.ss.discover.repository.model.DiscoverCardImpression;

import java.util.ArrayList;
import java.util.List;

public abstract class DiscoverDataSource implements DataSourceContract {

    /**
     * Loads the cards this installation has impressions for; with fetchFromLocalDatastore true the
     * query reads the device's local datastore instead of the server.
     */
    public final void loadData(boolean fetchFromLocalDatastore, @NonNull DiscoverParseResultListener listener) {
        ParseQuery<DiscoverCardImpression> query = ParseQuery.getQuery(DiscoverCardImpression.class);
        if (fetchFromLocalDatastore) {
            query.fromLocalDatastore();
        }
        // Impressions are matched on the installation pointer, so each device gets only its own
        // rows.
        query.whereEqualTo("installation", ParseInstallation.getCurrentInstallation());
        // Including the card and the card's sections fetches both with the impressions, so the
        // localization step can read card.getSections() directly.
        query.include("discoverCard");
        query.include("discoverCard.sections");
        query.findInBackground(new FindCallback<DiscoverCardImpression>() {
            public void done(List<DiscoverCardImpression> objects, ParseException e) {
                if (e == null) {
                    ArrayList<DiscoverCard> sections = new ArrayList<>();
                    for (DiscoverCardImpression dimp: objects) {
                        DiscoverCard card = dimp.getDiscoverCard();
                        // An impression without a card still yields an empty DiscoverCard, so the
                        // list keeps one entry per impression.
                        if (card == null) {
                            card = new DiscoverCard();
                        }
                        sections.add(card);
                    }

                    ArrayList<DiscoverCard> sectionsToReturn = new ArrayList<>(sections);
                    // With no impressions the empty list is reported at once; localizing it would
                    // do the same, since zero contents leave the pending count at zero.
                    if (objects.size() == 0) {
                        listener.success(sectionsToReturn);
                    } else {
                        getLocalizedDataForListOfDiscoverCardContent(sectionsToReturn, listener);
                    }

                } else {
                    // A failed query goes straight to the listener and no partial list is
                    // reported.
                    listener.error(e);
                }
            }
        });
    }

    /**
     * Loads the card whose id field equals id, with its sections included in the same query.
     */
    public final void loadData(boolean fetchFromLocalDatastore, @NonNull String id, @NonNull DiscoverParseResultListener listener) {
        final String TAG = "ContentValues:loadData()";
        ParseQuery<DiscoverCard> query = ParseQuery.getQuery(DiscoverCard.class);
        if (fetchFromLocalDatastore) {
            query.fromLocalDatastore();
        }
        query.whereEqualTo("id", id);
        query.include("sections");
        query.findInBackground((objects, e) -> {
            // Localization, and with it any listener call, happens only when logIfErrored returns
            // true for this error value.
            if (ParseExtensionsKt.logIfErrored(e, TAG)) {
                getLocalizedDataForListOfDiscoverCardContent(new ArrayList<>(objects), listener);
            }
        });

    }

    /**
     * Replaces each section content, in place, with its localized version. Lookups finish
     * asynchronously and in any order. listener.success is called once, after the last lookup has
     * finished, or at once when no card has contents.
     */
    public final void getLocalizedDataForListOfDiscoverCardContent(
            final @NonNull ArrayList<DiscoverCard> sections,
            final @NonNull DiscoverParseResultListener listener
    ) {
        if (sections != null) {
            // Lookups still running. Callbacks arrive on the main thread, one at a time.
            final int[] pending = {0};
            // The first pass counts every content of every card, so the counter reaches zero only
            // after the final lookup. Example: cards holding 2 and 3 contents start it at 5; a
            // card with null sections adds nothing.
            for (DiscoverCard card : sections) {
                if (card.getSections() != null) {
                    pending[0] += card.getSections().size();
                }
            }
            // With nothing to localize, success fires here and the loop below starts no lookups.
            if (pending[0] == 0) {
                listener.success(sections);
            }
            for (int z = 0; z < sections.size(); z++) {
                // z and d are copied into finals so each callback remembers which card and slot it
                // belongs to.
                final int cardSectionPos = z;
                ArrayList<DiscoverCardContent> dccList = sections.get(z).getSections();
                if (dccList != null) {
                    for (int d = 0; d < dccList.size(); d++) {
                        final int pos = d;
                        getLocalizedDataForDiscoverCardContent(dccList.get(d), new ParseLocalizedDataListener() {
                            @Override
                            public void success(DiscoverCardContent localizedData) {
                                // The content is replaced at its original index, so order holds
                                // whichever lookup finishes first.
                                dccList.set(pos, localizedData);

                                // The list is written back to its card when the lookup for the
                                // last-indexed slot returns.
                                if (pos == dccList.size()-1) {
                                    sections.get(cardSectionPos).setSections(dccList);
                                }
                                // Pre-decrement means only the callback that brings the count to
                                // zero reports the list.
                                if (--pending[0] == 0) {
                                    listener.success(sections);
                                }
                            }

                            @Override
                            public void error(ParseException e) {
                                // Each failing lookup forwards its own error and leaves the
                                // counter undecremented, so success is not reported once an error
                                // has occurred.
                                listener.error(e);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Looks up localizations of an image or video content, always in the local datastore. The
     * listener is called once: with the content unchanged for other content types or no
     * localizations, and with the error for a failed query.
     */
    private void getLocalizedDataForDiscoverCardContent(
            final @NonNull DiscoverCardContent discoverCardContent,
            final @NonNull ParseLocalizedDataListener listener
    ) {
        // Only image and video contents get a lookup; the two branches differ only in the
        // localization class queried.
        if (discoverCardContent instanceof DiscoverCardContentImage) {
            ParseQuery<DiscoverCardContentImageLocalizedData> query = ParseQuery.getQuery(DiscoverCardContentImageLocalizedData.class);
            // Rows are matched on their parent pointer to this content.
            query.whereEqualTo("parent", discoverCardContent).fromLocalDatastore();
            query.findInBackground(new FindCallback<DiscoverCardContentImageLocalizedData>() {
                @Override
                public void done(List<DiscoverCardContentImageLocalizedData> localizations, ParseException e) {
                    if (e == null) {
                        if (localizations != null) {
                            int index = 0;
                            for (DiscoverCardContentImageLocalizedData localization: localizations) {
                                // index is bumped before the test, so index-1 is the zero-based
                                // position of the current entry.
                                index++;
                                // The first entry whose locale equals the default language code
                                // is reported. Without one, the last entry is reported.
                                if (localization.getLocale().equals(LanguageUtils.INSTANCE.getDefaultLanguageCode())) {
                                    discoverCardContent.setLocalizedData(localization);
                                    listener.success(discoverCardContent);
                                    return;
                                } else {
                                    // Example: with three rows and no match, this holds at index
                                    // 3, since 3-1 equals size 3 minus 1, so the third row is
                                    // applied.
                                    if (index-1 == localizations.size()-1) {
                                        discoverCardContent.setLocalizedData(localization);
                                        listener.success(discoverCardContent);
                                    }
                                }
                            }
                        }
                        // A null or empty result has no row to apply, so the content is reported
                        // unchanged.
                        if (localizations == null || localizations.isEmpty()) {
                            listener.success(discoverCardContent);
                        }
                    } else {
                        // A failed query reports the error and no content.
                        listener.error(e);
                    }
                }
            });
        } else if(discoverCardContent instanceof DiscoverCardContentVideo) {
            ParseQuery<DiscoverCardContentVideoLocalizedData> query = ParseQuery.getQuery(DiscoverCardContentVideoLocalizedData.class);
            query.whereEqualTo("parent", discoverCardContent).fromLocalDatastore();
            query.findInBackground(new FindCallback<DiscoverCardContentVideoLocalizedData>() {
                @Override
                public void done(List<DiscoverCardContentVideoLocalizedData> localizations, ParseException e) {
                    if (e == null) {
                        if (localizations != null) {
                            int index = 0;
                            for (DiscoverCardContentVideoLocalizedData localization: localizations) {
                                index++;
                                // Same rule as the image branch: the first row in the default
                                // language, otherwise the last row.
                                if (localization.getLocale().equals(LanguageUtils.INSTANCE.getDefaultLanguageCode())) {
                                    discoverCardContent.setLocalizedData(localization);
                                    listener.success(discoverCardContent);
                                    return;
                                } else {
                                    if (index-1 == localizations.size()-1) {
                                        discoverCardContent.setLocalizedData(localization);
                                        listener.success(discoverCardContent);
                                    }
                                }
                            }
                        }
                        if (localizations == null || localizations.isEmpty()) {
                            listener.success(discoverCardContent);
                        }
                    } else {
                        listener.error(e);
                    }
                }
            });
        } else {
            // Other content types need no lookup and are reported unchanged straight away.
            listener.success(discoverCardContent);
        }
    }

    /**
     * This default does nothing and never calls the listener; a subclass that serves fetchData
     * must override it.
     */
    @Override
    public void fetchData(@NonNull DiscoverParseResultListener listener) {}
}
