/*
 * Shows songs in alphabetical groups under first-letter headers, with a separator row at the top
 * and bottom. The constructor sorts the given list with SongComperator and flattens it into rows,
 * putting a Header object before each run of songs that share an initial. Every adapter position
 * is shifted by one because of the leading separator: position p shows rows[p-1]. Song rows show
 * the name and a details line built from the first section, and a click reports the song and its
 * rows index through AdapterListener.
 */
package com.fendebex.pulse.ui.library.songs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.data.model.pojos.SongComperator;
import com.fendebex.pulse.ui.common.interfaces.ItemTouchHelperViewHolder;
import com.fendebex.pulse.utilities.CustomTypefaceSpan;
import com.fendebex.pulse.utilities.FontUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.Collections;

public class SongPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER_TYPE = 0;
    private static final int ROW_TYPE = 1;
    private static final int SEPARATOR_TYPE = 2;
    /**
     * One uppercase initial per song, in sorted order, so repeated letters are kept.
     */
    private ArrayList<Character> charList = new ArrayList<>();
    /**
     * Header and Song objects in display order; the two separator rows are not stored here.
     */
    private ArrayList<Object> rows = new ArrayList<>();
    private AdapterListener mAdapterListener;
    private Typeface noteTypeface;
    private Typeface accentTypeface;

    public SongPickerAdapter(AdapterListener listener, ArrayList<Song> songs) {

        if (songs != null) {
            // Sorts the caller's list in place.
            Collections.sort(songs, new SongComperator());
        }

        mAdapterListener = listener;

        if (songs != null && songs.size() > 0) {

            // Each song name must be non-null and non-empty, since charAt(0) is called on it. For
            // example, "Alpha", "Ant", "Beat" give rows [Header A, Alpha, Ant, Header B, Beat] and
            // seven items in total with the separators.
            char oneChar = songs.get(0).getName().toUpperCase().charAt(0);
            rows.add(new Header(oneChar));
            rows.add(songs.get(0));
            this.charList.add(oneChar);

            for (int i = 1; i < songs.size(); i++) {
                char twoChar = songs.get(i).getName().toUpperCase().charAt(0);
                // A header is added only when the initial differs from the previous song's, so
                // grouping depends on the sort order.
                if (twoChar != oneChar) {
                    rows.add(new Header(twoChar));
                    oneChar = twoChar;
                }

                rows.add(songs.get(i));
                this.charList.add(twoChar);
            }
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Typefaces are fetched each time a holder is created and kept in fields for
        // onBindViewHolder to use.
        noteTypeface = FontUtils.INSTANCE.getNoteTypeface(parent.getContext());
        accentTypeface = FontUtils.INSTANCE.getAccentTypeface(parent.getContext());

        if (viewType == ROW_TYPE) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_all_song, parent, false));
        } else if (viewType == HEADER_TYPE) {
            return new LetterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_letter_header, parent, false));
        }
        // Any view type other than row or header gets a separator.
        return new SeparatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_separator, parent, false));
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SongViewHolder) {
            // The index counts headers as well as songs; in the example above, "Beat" is reported
            // at index 4.
            final int index = position - 1;
            final SongViewHolder h = (SongViewHolder) holder;
            final Song song = (Song) rows.get(index);
            // Any exception while building the details leaves the details line empty. The row
            // still gets its click listener.
            try {
                h.songNameView.setText(song.getName());
                // Only the first section is shown, and the identifier comes from its denominator
                // and first subdivision; a missing section or subdivision throws and lands in the
                // catch.
                SongSection section = song.getSections().get(0);

                String metaDetails =
                    RhythmUtilities.getBpmAsPresentableString(section.getBpm()) + " | " + section.getNumerator() + "/" + section.getDenominator() + " | ";
                String subdivIdentifier = RhythmUtilities
                    .getStringForDenominatorAndSubdivisionIdentifier(section.getDenominator(), section.getSubdivisions().get(0));

                StringBuilder accentBuilder = new StringBuilder();

                for (int i = 0; i < section.getAccents().size(); i++) {
                    accentBuilder.append(String.valueOf(section.getAccents().get(i))).append(" ");
                }

                String detailsText = metaDetails + subdivIdentifier + " | " + accentBuilder.toString();

                SpannableStringBuilder details = new SpannableStringBuilder(detailsText);
                details.setSpan(new CustomTypefaceSpan("", noteTypeface), metaDetails.length(), metaDetails.length() + subdivIdentifier.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // The +3 skips the " | " between the identifier and the accent digits.
                details.setSpan(new CustomTypefaceSpan("", accentTypeface), metaDetails.length() + subdivIdentifier.length() + 3,
                    metaDetails.length() + subdivIdentifier.length() + 3 + accentBuilder.toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                h.detailsView.setText(details);

            } catch (Exception e) {
                h.detailsView.setText("");
            }
            h.item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mAdapterListener.onRowClicked(song, index);
                }
            });

        } else if (holder instanceof LetterViewHolder) {
            LetterViewHolder h = (LetterViewHolder) holder;
            h.letterView.setText(((Header) rows.get(position - 1)).getHeaderChar());
        }
    }

    @Override public int getItemViewType(int position) {
        // Positions 0 and rows.size()+1 are the separators; with no songs the list shows just the
        // two separators.
        if (position == 0 || position == rows.size() + 1) return SEPARATOR_TYPE;
        if (rows.get(position - 1) instanceof Header) {
            return HEADER_TYPE;
        } else {
            return ROW_TYPE;
        }

    }

    @Override public int getItemCount() {
        return rows.size() + 2;
    }

    private class Header {

        char headerChar;

        Header(char c) {
            this.headerChar = c;
        }

        public String getHeaderChar() {
            return String.valueOf(headerChar).toUpperCase();
        }

    }

    public static class LetterViewHolder extends RecyclerView.ViewHolder {

        TextView letterView;

        LetterViewHolder(View v) {
            super(v);
            this.letterView = (TextView) v.findViewById(R.id.letterView);
        }
    }

    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {

        SeparatorViewHolder(View v) {
            super(v);
        }
    }

    public static class SongViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        TextView songNameView;
        TextView detailsView;
        View item;

        SongViewHolder(View v) {
            super(v);
            this.songNameView = (TextView) v.findViewById(R.id.songNameView);
            this.detailsView = (TextView) v.findViewById(R.id.detailsView);
            this.item = v;
        }

        @Override public void onItemSelected() {
            // Black background while the item is selected for a touch gesture; 0 makes it
            // transparent again when the gesture is cleared.
            itemView.setBackgroundColor(Color.BLACK);
        }

        @Override public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }

    public interface AdapterListener {

        /**
         * row is the clicked Song and position is its index in rows, headers included.
         */
        void onRowClicked(Object row, int position);

    }
}
