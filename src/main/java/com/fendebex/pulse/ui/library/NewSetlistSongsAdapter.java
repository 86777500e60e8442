/*
 * Backs a setlist editing screen: adapter position 0 is a header for the setlist's name and photo,
 * and each later position shows one song with its first section's tempo, meter, subdivision and
 * accents. Adapter positions sit one above indices into the songs list, which is the list returned
 * by setlist.getSongs() when a setlist is given, so insert, removal and the ItemTouchHelperAdapter
 * callbacks all convert with plus or minus one. Drag starts and per-song menu clicks go out
 * through the listener. Name edits and chosen images are written back into the Setlist. The
 * listener must also be a Fragment, because its resources supply the count text and the image
 * drawable.
 */
package com.fendebex.pulse.ui.library;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.UnknownFormatConversionException;

public class NewSetlistSongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {
    public static final int HEADER_TYPE = 0;
    public static final int NORMALTYPE = 1;
    /**
     * Looked up by the first subdivision value of a song's first section, so only values 0 to 14
     * are valid. The chosen letter is drawn in noteTypeface.
     */
    private static final String[] subdivisions = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o"};
    private final AdapterListener mAdapterListener;
    ArrayList<Song> songs;
    /**
     * Loaded in onCreateViewHolder, which runs before any holder is bound, so onBindViewHolder can
     * rely on them.
     */
    Typeface noteTypeface, accentTypeface;
    ImageView setlistImageView;
    TextView countView;
    /**
     * Cache of the header photo bytes. setImage fills it; otherwise the first header bind copies
     * it from the setlist.
     */
    byte[] imageData;
    Setlist setlist;
    RecyclerView recyclerView;
    int numberOfRhythms;

    public NewSetlistSongsAdapter(AdapterListener listener, Setlist setlist) {
        // With a null setlist, songs starts empty and setlist stays null. Header binding and
        // insert(Song) both need a non-null setlist.
        if (setlist != null) {
            this.songs = setlist.getSongs();
            this.numberOfRhythms = this.songs.size();
            this.setlist = setlist;
        } else {
            songs = new ArrayList<>();
        }
        mAdapterListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        noteTypeface = FontUtils.INSTANCE.getNoteTypeface(parent.getContext());
        accentTypeface = FontUtils.INSTANCE.getAccentTypeface(parent.getContext());
        if (viewType == NORMALTYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_song, parent, false);
            return new SetlistViewHolder(v);
        } else if (viewType == HEADER_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_new_setlist, parent, false);
            return new HeaderViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position != 0) {
            final SetlistViewHolder setlistViewHolder = (SetlistViewHolder) holder;

            // Position minus 1 skips the header, so position 3 shows songs.get(2).
            setlistViewHolder.songNameView.setText(songs.get(position - 1).getName());

            // Only the first section is summarized, so every song needs at least one section.
            SongSection songSection = (SongSection) songs.get(position - 1).getSections().get(0);
            // Gives, for example, "120 | 4/4 | " (12 characters) when the bpm string is "120" and
            // the meter is 4/4.
            String firstText = RhythmUtilities.getBpmAsPresentableString(songSection.getBpm()) + " | " +
                    songSection.getNumerator() + "/" + songSection.getDenominator() + " | ";

            String middleText = String.valueOf(subdivisions[((Integer) songSection.getSubdivisions().get(0)).intValue()]);

            StringBuilder accents = new StringBuilder();
            for (int i = 0; i < songSection.getAccents().size(); i++) {
                accents.append(String.valueOf(songSection.getAccents().get(i))).append(" ");
            }

            // Offsets follow the text layout. With firstText at 12 characters and middleText "c"
            // at 1, the note span covers [12,13). The accent span starts 3 characters later, at
            // 16, skipping " | ". With accents "1 0 0 0 " it runs to 24, the end of the text.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(firstText +
                    middleText + " | " + accents);
            spannableStringBuilder.setSpan(new CustomTypefaceSpan("", noteTypeface), firstText.length(),
                    firstText.length() + middleText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableStringBuilder.setSpan(new CustomTypefaceSpan("", accentTypeface),
                    firstText.length() + middleText.length() + 3,
                    firstText.length() + middleText.length() + 3 + accents.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            setlistViewHolder.detailsView.setText(spannableStringBuilder);

            // A press on the handle starts the drag at once through the listener. Returning false
            // lets the event keep propagating.
            setlistViewHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mAdapterListener.onStartDrag(setlistViewHolder);
                    }
                    return false;
                }
            });

            setlistViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time so earlier moves and removals are
                    // reflected. NO_POSITION, which occurs while a row is being removed, and the
                    // header are ignored. Minus 1 converts the position back to a song index.
                    int current = setlistViewHolder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION || current == 0) return;
                    mAdapterListener.onRowMoreButtonClicked(setlistViewHolder.moreButton, songs.get(current - 1), current - 1);
                }
            });


        } else {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.setlistEditName.setText(setlist.getName());

            // Each keystroke writes the text into the Setlist, so the name is current without a
            // separate save step.
            headerViewHolder.setlistEditName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setlist.setName(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Tapping either the photo or its label asks the listener to pick a new image.
            headerViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapterListener.onPhotoClicked();
                }
            });

            headerViewHolder.editPhotoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapterListener.onPhotoClicked();
                }
            });

            // The setlist's stored image is used only when nothing is cached, so bytes passed to
            // setImage take precedence.
            if (imageData == null) {
                imageData = setlist.getImageFile();
            }

            if (imageData != null) {
                // Decodes the bytes to a bitmap on every header bind, using the Fragment's
                // resources for the drawable.
                headerViewHolder.imageView.setImageDrawable(new BitmapDrawable(((Fragment) mAdapterListener).getResources(), BitmapFactory.decodeByteArray(imageData, 0, imageData.length)));
            }
            setlistImageView = headerViewHolder.imageView;
        }
    }

    /**
     * Replaces the list wholesale and redraws every row; the setlist's own list is not updated
     * here.
     */
    public void insert(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    /**
     * Appends at the end. The adapter row is the index plus 1 because of the header: with 2 songs,
     * the new song gets index 2 and row 3. The list is then stored back into the setlist.
     */
    public void insert(Song song) {
        int position = songs.size();
        songs.add(position, song);

        if (countView != null) {
            countView.setText(getDetailsText());
        }
        notifyItemInserted(position + 1);
        // Rebinds the rows from the new one onward so their displayed positions stay current.
        notifyItemRangeChanged(position + 1, songs.size());
        setlist.setSongs(songs);
    }

    public Setlist getSetlist() {
        return setlist;
    }

    /**
     * Takes a song index, not an adapter position, and adds 1 when notifying. The count text is
     * refreshed only if countView has been set.
     */
    public void removeAt(int position) {

        songs.remove(position);

        notifyItemRemoved(position + 1);
        notifyItemRangeChanged(position + 1, songs.size());

        if (countView != null) {
            countView.setText(getDetailsText());
        } else {
            SbLog.log("it is null");
        }
    }

    /**
     * getQuantityString picks the plural form for the count and formats the count into it. If that
     * formatting throws UnknownFormatConversionException, the count is joined with a string that
     * has no number, and a non-fatal issue is logged.
     */
    public String getDetailsText() {
        try {
            return ((Fragment) mAdapterListener).getResources().getQuantityString(
                    com.obroro.fendebex.R.plurals.LIBRARY_RHYTHMS,
                    songs.size(),
                    songs.size());
        } catch (UnknownFormatConversionException e) {
            String string = String.valueOf(songs.size()) + " " + ((Fragment) mAdapterListener).getResources().getString(com.obroro.fendebex.R.string.LIBRARY_RHYTHMS_NO_NUMBER);
            SbLog.logToCloudNonFatalIssue("NumberFormatException on plurals");
            return string;
        }
    }

    /**
     * Stores the bytes in both the cache and the setlist, then rebinds only the header row, so the
     * setlist must be non-null.
     */
    public void setImage(byte[] imageData) {
        this.imageData = imageData;
        setlist.setImageFile(imageData);
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        // One header row plus one row per song; an empty list still shows the header.
        return songs.size() + 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    @Override
    public void onItemDismiss(int position) {
        // Receives an adapter position, so minus 1 turns it into the song index.
        songs.remove(position - 1);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // A drop onto the header is accepted without moving anything, so the header stays at
        // position 0.
        if (toPosition == 0) return true;

        // Both positions are converted to song indices. Moving row 3 to row 1 removes song index 2
        // and reinserts it at index 0.
        songs.add(toPosition - 1, songs.remove(fromPosition - 1));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_TYPE;
        } else {
            return NORMALTYPE;
        }
    }

    @Override
    public void onItemDropped() {
    }

    public interface AdapterListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
        void onRowMoreButtonClicked(View view, Song song, int position);
        void onHeaderMoreButtonClicked(View view, Setlist setlist);
        void onPhotoClicked();
    }

    /**
     * Holder for a song row. handleView is the drag handle and moreButton opens the per-song menu
     * through the listener.
     */
    public static class SetlistViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        View item;
        TextView songNameView, detailsView;
        ImageView moreButton, handleView;

        SetlistViewHolder(View itemView) {
            super(itemView);
            songNameView = itemView.findViewById(R.id.songNameView);
            detailsView = itemView.findViewById(R.id.detailsView);
            handleView = itemView.findViewById(R.id.reorderImage);
            moreButton = itemView.findViewById(R.id.moreButton);
            item = itemView;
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
     * Holder for the header row, which shows the editable name, the circular photo and the photo
     * edit label.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        EditText setlistEditName;
        CircleImageView imageView;
        TextView editPhotoTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            setlistEditName = itemView.findViewById(R.id.editNameView);
            imageView = itemView.findViewById(R.id.imageView);
            editPhotoTextView = itemView.findViewById(R.id.editPhotoView);
        }
    }


}
