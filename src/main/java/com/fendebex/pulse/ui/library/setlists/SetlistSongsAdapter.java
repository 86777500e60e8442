/*
 * Feeds a RecyclerView with one setlist's songs: a header row with the setlist's name, song count
 * and image, then a separator, one row per song and a closing separator. Song rows show the name
 * plus the tempo, metre, note value and accents of the first section. They pass clicks, long
 * clicks, more-button taps and drag starts to an AdapterListener, which must also be a Fragment
 * because resources are read through it. preListeningSong records which row is pre-listening and
 * is shifted whenever rows are removed or moved. Drag moves reorder the song list in memory, and
 * onItemDropped writes that order back to the setlist and calls pinInBackground.
 */
package com.fendebex.pulse.ui.library.setlists;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.ui.common.interfaces.ItemTouchHelperAdapter;
import com.fendebex.pulse.ui.common.interfaces.ItemTouchHelperViewHolder;
import com.fendebex.pulse.utilities.CustomTypefaceSpan;
import com.fendebex.pulse.utilities.FontUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UnknownFormatConversionException;

public class SetlistSongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements ItemTouchHelperAdapter {

    /**
     * Header sits at position 0, separators at 1 and just after the last song, and songs fill the
     * positions in between.
     */
    public static final int HEADER_TYPE = 0;
    public static final int SONG_TYPE = 1;
    public static final int SEPARATOR_TYPE = 2;
    HashMap<Integer, Integer> positions = new HashMap<>();
    Typeface noteTypeface;
    Typeface accentTypeface;
    Setlist setlist;
    ArrayList<Song> songs;
    RecyclerView recyclerView;
    int numberOfRhythms;
    /**
     * Header image bytes, read from the setlist on the first header bind or set through setImage,
     * then reused on later binds.
     */
    byte[] imageData;
    ImageView setlistImageView;
    /**
     * Count view kept from the last header bind, so insert, removeAt and setSongs can refresh the
     * count without rebinding the header.
     */
    TextView countView;
    /**
     * Adapter position, not song index, of the row whose switcher shows its second child; -1 when
     * no row is pre-listening.
     */
    int preListeningSong = -1;
    private final AdapterListener mAdapterListener;

    public SetlistSongsAdapter(AdapterListener adapterListener, Setlist setlist) {

        this.setlist = setlist;

        if(setlist != null) {
            songs = setlist.getSongs();
            numberOfRhythms = songs.size();
            this.setlist = setlist;
        } else {
            songs = new ArrayList<>();
        }

        this.mAdapterListener = adapterListener;

        // drop songs whose data can no longer be read
        List<Integer> deletedSongs = new ArrayList<>();
        // A song whose getName throws counts as unreadable; only its index is collected here, so
        // the list is not changed while it is being walked.
        for(int i = 0; i < songs.size(); i++) {
            try {
                songs.get(i).getName();
            }
            catch(Exception e) {
                deletedSongs.add(i);
            }
        }

        if(deletedSongs.size() > 0) {
            // Removing from the highest index down keeps the other collected indexes valid;
            // removing 1 then 3 in ascending order would hit the song that was at 4. The int cast
            // picks remove by index rather than remove(Object) on the Integer.
            for (int i = deletedSongs.size() - 1; i >= 0; i--) {
                songs.remove((int) deletedSongs.get(i));
            }

            // The cleaned list is stored back on the setlist and pinned; this only happens when a
            // setlist was given, since otherwise songs starts empty.
            setlist.setSongs(songs);
            setlist.pinInBackground();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Typefaces are fetched on every view creation and used by later binds for the note and
        // accent spans.
        noteTypeface = FontUtils.INSTANCE.getNoteTypeface(viewGroup.getContext());
        accentTypeface = FontUtils.INSTANCE.getAccentTypeface(viewGroup.getContext());

        if (viewType == SONG_TYPE) {
            View parent = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_song, viewGroup, false);
            return new SetlistViewHolder(parent);
        } else if (viewType == HEADER_TYPE) {
            if(setlist != null) {
                View parent = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_header_setlist, viewGroup, false);
                return new HeaderViewHolder(parent);
            } else {
                View parent = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_header_setlist, viewGroup, false);
                return new HeaderViewHolder(parent);
            }
        } else if (viewType == SEPARATOR_TYPE) {
            View parent = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_separator, viewGroup, false);
            return new SeparatorViewHolder(parent);
        }

        return null;
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {

        if(viewHolder instanceof SetlistViewHolder) {
            final SetlistViewHolder setlistViewHolder = (SetlistViewHolder) viewHolder;
            // Song rows start at adapter position 2, so subtracting 2 gives the index into songs.
            i -= 2;

            try {
                setlistViewHolder.songNameView.setText(songs.get(i).getName());
                // Only the first section and its first subdivision describe the row; the section
                // is refreshed from the local datastore before its fields are read.
                SongSection section = (SongSection) songs.get(i).getSections().get(0);
                section.fetchFromLocalDatastore();
                String bpm = RhythmUtilities.getBpmAsPresentableString(section.getBpm());

                // The details read as bpm | numerator/denominator | note | accents, each accent
                // followed by a space.
                String bpmText = bpm + " | " + section.getNumerator() + "/" + section.getDenominator() + " | ";
                String noteText = RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(section.getDenominator(), (Integer) section.getSubdivisions().get(0));
                StringBuilder accentString = new StringBuilder();
                for (int j = 0; j < section.getAccents().size(); j++) {
                    accentString.append(String.valueOf(section.getAccents().get(j)));
                    accentString.append(" ");
                }
                SpannableStringBuilder details = new SpannableStringBuilder(bpmText + noteText + " | " + accentString);
                // Span offsets follow that layout: with bpm shown as 120 in 4/4, bpmText is 12
                // characters, so the note span covers 12 to 12+n for a note text of n characters,
                // and the accent span starts 3 further on, past the separator.
                details.setSpan(new CustomTypefaceSpan("", noteTypeface), bpmText.length(), bpmText.length() + noteText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                details.setSpan(new CustomTypefaceSpan("", accentTypeface), bpmText.length() + noteText.length() + 3, bpmText.length() + noteText.length() + 3 + accentString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                setlistViewHolder.detailsView.setText(details);
                // Recycled holders keep their last displayed child, so the switcher is set on each
                // bind from whether this row is the pre-listening one.
                if (preListeningSong == setlistViewHolder.getAdapterPosition()) {
                    setlistViewHolder.switcher.setDisplayedChild(1);
                } else {
                    setlistViewHolder.switcher.setDisplayedChild(0);
                }
                setlistViewHolder.item.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {

                        // The position is read at click time because the one bound earlier goes
                        // stale after moves and removals; rows reporting NO_POSITION are ignored.
                        final int pos1 = setlistViewHolder.getAdapterPosition();
                        if (pos1 == RecyclerView.NO_POSITION) {
                            return;
                        }

                        // Tapping the pre-listening row stops it; tapping another row starts that
                        // one. The previous row is rebound and shows child 0 again, because
                        // preListeningSong already points at the new row when that rebind runs.
                        if (preListeningSong == pos1) {
                            setlistViewHolder.switcher.setDisplayedChild(0);

                            preListeningSong = -1;
                            mAdapterListener.onPreListen(songs.get(pos1 - 2), pos1 - 2, false);
                        } else {
                            setlistViewHolder.switcher.setDisplayedChild(1);
                            if (preListeningSong != -1) {
                                notifyItemChanged(preListeningSong);
                            }
                            preListeningSong = pos1;
                            mAdapterListener.onPreListen(songs.get(pos1 - 2), pos1 - 2, true);
                        }
                    }
                });

                setlistViewHolder.item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View view) {
                        if (setlistViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return true;
                        }
                        // Converts the row's current position to a song index before handing the
                        // song to the listener.
                        int pos = setlistViewHolder.getAdapterPosition() - 2;
                        mAdapterListener.onRowLongClicked(songs.get(pos), pos);
                        return true;
                    }
                });

                setlistViewHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            mAdapterListener.onStartDrag(setlistViewHolder);
                        }
                        // Returning false lets the touch carry on to the row's other handling.
                        return false;
                    }
                });

                setlistViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (setlistViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        int pos = setlistViewHolder.getAdapterPosition() - 2;
                        mAdapterListener.onRowMoreButtonClicked(setlistViewHolder.moreButton, songs.get(pos), pos);
                    }
                });

            } catch (Exception e) {
                // Any failure while reading song data clears the details and logs it; listeners
                // set later in the block are then not attached in this bind.
                setlistViewHolder.detailsView.setText("");
                SbLog.logToCloudNonFatalIssue("Failed to bind setlist song row: " + e);
            }
        } else if(viewHolder instanceof HeaderViewHolder) {
            // The header is filled only when a setlist exists; without one getItemCount is 0, so
            // no rows are bound at all.
            if(setlist != null) {
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                headerViewHolder.setlistNameView.setText(setlist.getName());
                headerViewHolder.detailsView.setText(getDetailsText());
                countView = headerViewHolder.detailsView;

                if (imageData == null) {
                    imageData = setlist.getImageFile();
                }

                if (imageData != null) {
                    // Decodes the whole byte array into a bitmap on each header bind; the listener
                    // is cast to Fragment to get resources.
                    headerViewHolder.imageView.setImageDrawable(new BitmapDrawable(((Fragment)mAdapterListener).getResources(), BitmapFactory.decodeByteArray(imageData, 0, imageData.length)));
                }
                setlistImageView = headerViewHolder.imageView;

                headerViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAdapterListener.onHeaderMoreButtonClicked(headerViewHolder.moreButton, setlist);
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 songs: 0 header, 1 separator, 2 to 4 songs, 5 separator, matching a getItemCount
        // of 6.
        if(position == 0) {
            return HEADER_TYPE;
        }
        else if(position == 1 || position == songs.size() + 2) {
            return SEPARATOR_TYPE;
        }

        return SONG_TYPE;
    }

    /**
     * Rereads the song list from the setlist and refreshes rows from position 2; unlike setSongs,
     * it leaves the count label as it is.
     */
    public void updateSetlist() {
        songs = setlist.getSongs();
        notifyItemRangeChanged(2, songs.size() + 2);
    }

    public void insert(Song song) {
        // Appends at the end; the new row's adapter position is its song index plus 2.
        int index = songs.size();
        songs.add(index, song);
        if(countView != null) {
            countView.setText(getDetailsText());
        }
        notifyItemInserted(index + 2);
        notifyItemRangeChanged(index + 2, songs.size() + 2);
    }

    public void setSongs(Setlist setlist) {
        songs = setlist.getSongs();
        if(countView != null) {
            countView.setText(getDetailsText());
        }
        notifyItemRangeChanged(2, songs.size() + 2);
    }

    /**
     * position is a song index, so its row is position+2. With pre-listening at row 5, removing
     * song 1 (row 3) shifts it to 4, and removing song 3 clears it to -1.
     */
    public void removeAt(int position) {
        songs.remove(position);
        if (preListeningSong == position + 2) {
            preListeningSong = -1;
        } else if (preListeningSong > position + 2) {
            preListeningSong--;
        }
        notifyItemRemoved(position + 2);
        notifyItemRangeChanged(position + 2, songs.size() + 2);
        if(countView != null) {
            countView.setText(getDetailsText());
        }
    }

    /**
     * Builds the header's plural count text; if formatting the plural throws
     * UnknownFormatConversionException, it falls back to the number followed by a plain label and
     * logs the issue.
     */
    public String getDetailsText() {
        try {
            return ((Fragment)mAdapterListener).getResources().getQuantityString(R.plurals.LIBRARY_RHYTHMS, songs.size(), songs.size());
        }
        catch(UnknownFormatConversionException e) {
            String text = String.valueOf(songs.size()) + " " + ((Fragment)mAdapterListener).getResources().getString(R.string.LIBRARY_RHYTHMS_NO_NUMBER);
            SbLog.logToCloudNonFatalIssue("NumberFormatException on plurals");
            return text;
        }
    }

    /**
     * Replaces the cached image and rebinds only the header row.
     */
    public void setImage(byte[] imageData) {
        this.imageData = imageData;
        notifyItemChanged(0);
    }

    public ArrayList<Song> getSongs() { return songs; }

    /**
     * Three fixed rows surround the songs; there are no rows at all without a setlist.
     */
    @Override public int getItemCount() {

        if(setlist != null) {
            return songs.size() + 3;
        } else {
            return 0;
        }
    }

    @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps a reference to the RecyclerView this adapter is attached to.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onItemDismiss(int position) {
        // position is an adapter position, hence the -2 to reach the song index.
        songs.remove(position - 2);

        notifyItemRemoved(position);
    }

    @Override
    public void onItemDropped() {
        // Writes the in-memory order back to the setlist and pins it; moves by themselves change
        // only the local list.
        setlist.setSongs(songs);
        setlist.pinInBackground();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // the header row and both separator rows stay in place
        if (toPosition == 0 || toPosition == 1 || toPosition == songs.size() + 2) {
            // When the target is a fixed row, the list is left unchanged and the move still
            // reports as handled.
            return true;
        }

        // Remove-then-insert covers both directions: moving from 2 to 4 takes out song 0 and puts
        // it at index 2, shifting songs 1 and 2 up by one.
        songs.add(toPosition - 2, songs.remove(fromPosition - 2));
        notifyItemMoved(fromPosition, toPosition);

        // Keeps preListeningSong on the same song: with it at 4, moving row 5 to 3 pushes rows 3
        // and 4 down so it becomes 5, and moving row 3 to 5 pulls them up so it becomes 3.
        if(preListeningSong != -1) {
            if (fromPosition == preListeningSong) {
                preListeningSong = toPosition;
            } else if (fromPosition > preListeningSong && toPosition <= preListeningSong) {
                preListeningSong++;
            } else if (fromPosition < preListeningSong && toPosition >= preListeningSong) {
                preListeningSong--;
            }
        }

        return true;
    }

    /**
     * Callbacks raised by the rows; the indexes this adapter passes are song indexes, already
     * offset by 2 from adapter positions.
     */
    public interface AdapterListener {
        void onButtonClicked(Object object, int index, int buttonId);

        void onRowLongClicked(Object object, int index);

        /**
         * preListenClicked is true when pre-listening starts and false when the same row is tapped
         * again to stop it.
         */
        void onPreListen(Object object, int index, boolean preListenClicked);

        void onRowMoreButtonClicked(View view, Song song, int index);

        void onHeaderMoreButtonClicked(View view, Setlist setlist);

        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        CircleImageView imageView;
        TextView setlistNameView;
        TextView detailsView;
        ImageView moreButton;

        HeaderViewHolder(View parent) {
            super(parent);

            setlistNameView = parent.findViewById(R.id.setlistNameView);
            imageView = parent.findViewById(R.id.imageView);
            detailsView = parent.findViewById(R.id.setlistDetailsView);
            moreButton = parent.findViewById(R.id.moreButton);
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {
            // Resets the header background to transparent when its touch interaction is cleared.
            itemView.setBackgroundColor(0);
        }
    }

    public static class SetlistViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        TextView songNameView;
        TextView detailsView;
        ImageView handleView;
        ImageView moreButton;
        ViewSwitcher switcher;
        View item;

        SetlistViewHolder(View parent) {
            super(parent);
            songNameView = parent.findViewById(R.id.songNameView);
            detailsView = parent.findViewById(R.id.detailsView);
            handleView = parent.findViewById(R.id.reorderImage);
            moreButton = parent.findViewById(R.id.moreButton);
            switcher = parent.findViewById(R.id.viewSwitcher);
            // item is the whole row, which receives the click and long-click listeners.
            item = parent;
        }

        @Override
        public void onItemSelected() {
            itemView.getSolidColor();
        }

        @Override
        public void onItemClear() {

        }
    }

    /**
     * Separator rows hold no data to bind.
     */
    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        SeparatorViewHolder(View parent) { super(parent); }
    }
}
