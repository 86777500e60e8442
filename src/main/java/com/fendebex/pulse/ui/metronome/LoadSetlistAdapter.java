/*
 * Feeds a RecyclerView with the songs of a loaded setlist, showing each song's name and a details
 * line built from its first section, and highlighting one selected row. The details line holds the
 * time signature, the subdivision in a note typeface and the BPM. The selected index lives both in
 * selectedItem and in the setlist. Each path that changes it (a row tap, selectNext,
 * selectPrevious, removeAt) writes it back to the setlist and, where needed, hands the setlist to
 * the SelectionListener. saveChanges writes a Rhythm's tempo and accents into the selected song's
 * first section, pins it in the background and redraws that row once the pin succeeds.
 */
package com.fendebex.pulse.ui.metronome;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.ui.common.interfaces.ItemTouchHelperViewHolder;
import com.fendebex.pulse.utilities.CustomTypefaceSpan;
import com.fendebex.pulse.utilities.FontUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;

import java.util.ArrayList;

public class LoadSetlistAdapter extends RecyclerView.Adapter<LoadSetlistAdapter.SongViewHolder> {

    /**
     * Must also be a Fragment: the constructor and onBindViewHolder cast it to Fragment for its
     * Context and Resources, so any other implementation throws ClassCastException.
     */
    private final SelectionListener mListener;
    private LoadedParseSetlist setlist;
    /**
     * Index of the highlighted row; starts from the setlist's stored index and is written back to
     * the setlist after each change.
     */
    private int selectedItem = 0;
    /**
     * Set only in onAttachedToRecyclerView; selectNext and selectPrevious scroll through it, so
     * they need the adapter to be attached first.
     */
    private RecyclerView mRecyclerView;
    /**
     * Stays null when the listener fragment has no Context yet, and then details lines are drawn
     * without the note font.
     */
    private Typeface noteTypeface;

    public LoadSetlistAdapter(SelectionListener listener, LoadedParseSetlist setlist, boolean shouldNotifyImmediately) {
        this.setlist = setlist;
        mListener = listener;
        if (setlist != null) {
            selectedItem = setlist.getSelectedIndex();
            // Lets the caller push the restored selection to the listener right away instead of
            // waiting for a tap.
            if (shouldNotifyImmediately) {
                mListener.onSongSelected(setlist);
            }
        }
        Context context = ((Fragment) mListener).getContext();
        if (context != null) {
            noteTypeface = FontUtils.INSTANCE.getNoteTypeface(context);
        }
    }

    /**
     * Returns the setlist's own list, so changes made through it change the adapter's data; needs
     * a non-null setlist.
     */
    public ArrayList<Song> getData() {
        return setlist.getSongs();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_loaded_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, final int position) {
        // The last row hides its separator; INVISIBLE keeps the separator's layout space.
        if (position == setlist.getSongs().size() - 1) {
            holder.separator.setVisibility(View.INVISIBLE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
        // Rows are recycled, so the selected state is set both ways rather than only for the
        // matching row.
        if (position == selectedItem) {
            holder.songNameView.setSelected(true);
            holder.detailsView.setSelected(true);
        } else {
            holder.songNameView.setSelected(false);
            holder.detailsView.setSelected(false);
        }

        // If any step throws, such as get(0) on a song with no sections, the remaining text stays
        // empty and the exception is dropped.
        holder.songNameView.setText("");
        holder.detailsView.setText("");
        try {
            Song song = setlist.getSongs().get(position);
            holder.songNameView.setText(song.getName());
            SongSection songSection = song.getSections().get(0);
            songSection.fetchFromLocalDatastore();

            // For a 6/8 first section, part0 is "6/8 " (4 characters), so the note-font span below
            // starts at index 4 and ends after part1's length; part2 adds the BPM and its label
            // after a leading space.
            String songDetailsStringPart0 = "" + songSection.getNumerator() + "/" + songSection.getDenominator() + " ";
            String songDetailsStringPart1 = RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(songSection.getDenominator(), songSection.getSubdivisions().get(0));
            String songDetailsStringPart2 = " " + RhythmUtilities.getBpmAsPresentableString(songSection.getBpm()) + " " + ((Fragment) mListener).getResources().getString(R.string.METRONOME_BPM_LABEL);
            SpannableStringBuilder songDetailsStringBuilder = new SpannableStringBuilder(songDetailsStringPart0 + songDetailsStringPart1 + songDetailsStringPart2);
            if (noteTypeface != null) {
                CustomTypefaceSpan typefaceSpan1 = new CustomTypefaceSpan("", noteTypeface);
                // 34 == Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                songDetailsStringBuilder.setSpan(typefaceSpan1, songDetailsStringPart0.length(), songDetailsStringPart0.length() + songDetailsStringPart1.length(), 34);
            }
            holder.detailsView.setText(songDetailsStringBuilder);
        } catch (Exception e) {
        }
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the old and the new row are redrawn so that only one highlight remains; the
                // listener is told before the redraws.
                final int previousSelectedItem = selectedItem;
                selectedItem = position;
                setlist.setSelectedIndex(selectedItem);
                mListener.onSongSelected(setlist);
                notifyItemChanged(previousSelectedItem);
                notifyItemChanged(selectedItem);
            }
        });
    }

    /**
     * Keeps the same song selected when an earlier row goes, and pulls the index back when the
     * selected last row goes. With five songs and selectedItem 3, removing 1 gives 2. Removing 4
     * while 4 is selected leaves four songs and gives 3. Removing 2 while 2 is selected keeps 2,
     * now the following song, and notifies the listener. The index never drops below 0, and an
     * emptied list notifies nobody.
     */
    public void removeAt(int position) {
        setlist.getSongs().remove(position);
        boolean removedSelected = position == selectedItem;
        if ((position < selectedItem || selectedItem >= setlist.getSongs().size()) && selectedItem > 0) {
            selectedItem--;
        }
        setlist.setSelectedIndex(selectedItem);
        notifyItemRemoved(position);
        // Rebinds the shifted rows from position on, since their click handlers captured their old
        // positions and their separators may change.
        notifyItemRangeChanged(position, setlist.getSongs().size());
        // When the old last row is removed, the new last row is rebound so its separator is
        // hidden.
        if (position > 0 && position == setlist.getSongs().size()) {
            notifyItemChanged(position - 1);
        }
        if (removedSelected && !setlist.getSongs().isEmpty()) {
            mListener.onSongSelected(setlist);
        }
    }

    /**
     * Needs a selected song with at least one section. Only the first min(numerator, accents size)
     * accents are overwritten; numerator 3 with five stored accents replaces indices 0 to 2 and
     * keeps 3 and 4.
     */
    public void saveChanges(final Rhythm rhythm) {
        // Captured now so the callback redraws the row that was saved, even if the selection moves
        // before the pin completes.
        final int position = selectedItem;

        ArrayList<Integer> accents = setlist.getSelectedSong().getSections().get(0).getAccents();
        for (int i = 0; i < rhythm.getNumerator() && i < accents.size(); i++) {
            accents.set(i, rhythm.getAccents()[i]);
        }
        setlist.getSelectedSong().getSections().get(0).setBpm(rhythm.getBpm());
        setlist.getSelectedSong().getSections().get(0).setAccents(accents);

        setlist.getSelectedSong().pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    notifyItemChanged(position);
                } else {
                    // A failed pin is only logged; the in-memory section keeps the new values.
                    SbLog.logToCloudNonFatalIssue(e.getMessage());
                }
            }
        });
    }

    public void selectNext() {
        if (setlist != null) {
            if (selectedItem + 1 < setlist.getSongs().size()) {
                // Post-increment: the first call redraws the old row, the second the new one.
                notifyItemChanged(selectedItem++);
                notifyItemChanged(selectedItem);
                setlist.setSelectedIndex(selectedItem);
                mListener.onSongSelected(setlist);
                mRecyclerView.scrollToPosition(selectedItem);
            }
        }
    }

    public void selectPrevious() {
        if (setlist != null) {
            if (selectedItem - 1 >= 0) {
                // Post-decrement: the old row is redrawn first, then the new one.
                notifyItemChanged(selectedItem--);
                notifyItemChanged(selectedItem);
                setlist.setSelectedIndex(selectedItem);
                mListener.onSongSelected(setlist);
                mRecyclerView.scrollToPosition(selectedItem);
            }
        }
    }

    /**
     * Appends at the end, so earlier rows do not shift and the selection index stays valid.
     */
    public void insert(Song song) {
        setlist.getSongs().add(song);
        notifyItemInserted(setlist.getSongs().size() - 1);
    }

    @Override
    public int getItemCount() {
        // A null setlist shows an empty list; getData, onBindViewHolder, removeAt and insert still
        // assume it is non-null.
        if (setlist != null) {
            return setlist.getSongs().size();
        } else {
            return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        // Brings the restored selection into view when the list first attaches.
        mRecyclerView.scrollToPosition(selectedItem);
    }

    public interface SelectionListener {
        void onSongSelected(LoadedParseSetlist setlist);
    }

    /**
     * Holds one row's views; the ItemTouchHelperViewHolder hooks set a background while the touch
     * helper reports the row selected and remove it afterwards.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        View item;
        TextView songNameView;
        TextView detailsView;
        View separator;

        SongViewHolder(View itemView) {
            super(itemView);
            songNameView = itemView.findViewById(R.id.songNameView);
            detailsView = itemView.findViewById(R.id.detailsView);
            separator = itemView.findViewById(R.id.separator);
            item = itemView;
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(itemView.getSolidColor());
        }

        @Override
        public void onItemClear() {
            // 0 is a fully transparent color, removing the background set by onItemSelected.
            itemView.setBackgroundColor(0);
        }
    }

    /**
     * Same value as the setlist's selected index.
     */
    public int getSelectionPosition() {
        return selectedItem;
    }
}
