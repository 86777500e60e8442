/*
 * Builds an alphabetical RecyclerView list of songs, grouped under one header row per upper-cased
 * first letter, with an extra separator row at the top and at the bottom. The constructor fills
 * rows with Header and Song entries and fills charList with one initial per song. Later, removeAt,
 * updateAt and insert edit both lists together and send matching change notifications. Adapter
 * positions are offset by one from rows indices because of the leading separator. In
 * add-to-setlist mode each song row shows a checkbox whose state is kept in addedSongs; otherwise
 * it shows a more button and detects single and double taps, and user actions are reported through
 * AdapterListener.
 */
package com.fendebex.pulse.ui.library.songs;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.data.model.pojos.SongComperator;
import com.fendebex.pulse.utilities.CustomTypefaceSpan;
import com.fendebex.pulse.utilities.FontUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.Collections;

public class AllSongsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * View types returned by getItemViewType; SEPARATOR_TYPE marks only the two padding rows at
   * adapter positions 0 and rows.size() + 1.
   */
  private static final int HEADER_TYPE = 0;
  private static final int ROW_TYPE = 1;
  private static final int SEPARATOR_TYPE = 2;
  private AdapterListener mAdapterListener;
  /**
   * Holds one upper-cased initial per song in rows, duplicates included, so it works as a count
   * per letter and a letter's header is dropped only when its last entry goes. Example: "Alpha",
   * "apple", "Beat" give [A, A, B].
   */
  private ArrayList<Character> charList = new ArrayList<>();
  /**
   * Headers and Songs in display order; the entry at rows index i is shown at adapter position i +
   * 1.
   */
  private ArrayList<Object> rows = new ArrayList<>();
  private boolean addToSetlist = false;
  /**
   * Songs checked in add-to-setlist mode; in this class only the checkbox listener set in
   * onBindViewHolder adds to or removes from it.
   */
  private ArrayList<Song> addedSongs = new ArrayList<>();
  private Typeface noteTypeface;
  private Typeface accentTypeface;

  public static class SongViewHolder extends RecyclerView.ViewHolder
      implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    TextView songNameView;
    TextView detailsView;
    CheckBox addCheckBox;
    ImageView moreButton;
    View item;
    OnTapListener tapListener;
    GestureDetector gestureDetector;

    /**
     * The mode is fixed when the holder is created: in add mode no gesture detector is made, so
     * the tap listener set at bind time is never triggered.
     */
    SongViewHolder(View itemView, boolean addToSetlist) {
      super(itemView);
      songNameView = itemView.findViewById(R.id.songNameView);
      detailsView = itemView.findViewById(R.id.detailsView);
      addCheckBox = itemView.findViewById(R.id.addCheckBox);
      moreButton = itemView.findViewById(R.id.moreButton);
      item = itemView;
      if (addToSetlist) {
        addCheckBox.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setEnabled(false);
      } else {
        moreButton.setVisibility(View.VISIBLE);
        addCheckBox.setVisibility(View.INVISIBLE);
        addCheckBox.setEnabled(false);
        gestureDetector = new GestureDetector(itemView.getContext(), this);
        gestureDetector.setOnDoubleTapListener(this);
        // Every touch on the row goes to the detector, which tells single taps from double taps;
        // its result is returned as the consumed flag.
        item.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
          }
        });
      }
    }

    public void setTapListener(OnTapListener listener) {
      this.tapListener = listener;
    }

    @Override public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override public void onShowPress(MotionEvent e) {

    }

    @Override public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }

    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
        float distanceY) {
      return false;
    }

    @Override public void onLongPress(MotionEvent e) {

    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      return false;
    }

    /**
     * Called only once the detector is sure no second tap follows, so a double tap does not also
     * report a single tap; false is returned even after notifying.
     */
    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
      if(tapListener == null)
        return false;

      tapListener.onSingleTap();

      return false;
    }


    /**
     * Reports the double tap to the listener as soon as the second tap is detected; returns false
     * whether or not a listener is set.
     */
    @Override public boolean onDoubleTap(MotionEvent e) {

      if(tapListener == null)
        return false;

      tapListener.onDoubleTap();

      return false;
    }

    @Override public boolean onDoubleTapEvent(MotionEvent e) {
      return false;
    }

    public interface OnTapListener
    {
      void onSingleTap();
      void onDoubleTap();
    }
  }

  public static class LetterViewHolder extends RecyclerView.ViewHolder {
    TextView letterView;

    LetterViewHolder(View itemView) {
      super(itemView);
      letterView = itemView.findViewById(R.id.letterView);
    }
  }

  public static class SeparatorViewHolder extends RecyclerView.ViewHolder {

    SeparatorViewHolder(View itemView) {
      super(itemView);
    }
  }

  public interface AdapterListener {
    void onListEmpty(boolean flag);

    void onButtonClicked(Object o, View view, int position);

    void onRowClicked(Object o, int position);
    void onRowDoubleClicked(Object o, int position);

    void onSelectionChanged(int selectedItemsNumber);
  }

  /**
   * After sorting with SongComperator, a Header is added before the first song and whenever a
   * song's upper-cased initial differs from the previous song's. Songs sharing an initial
   * therefore get a single header only if the sort puts them next to each other. Example: "alpha",
   * "Apple", "beat" give rows [Header A, alpha, Apple, Header B, beat].
   */
  public AllSongsListAdapter(AdapterListener adapterListener, ArrayList<Song> songs,
      boolean addToSetlist) {
    Collections.sort(songs, new SongComperator());
    mAdapterListener = adapterListener;
    this.addToSetlist = addToSetlist;
    // An empty song list leaves rows empty, so only the two separator rows are shown.
    if (null == songs || songs.size() <= 0) {
      return;
    }

    char firstInitial = songs.get(0).getName().toUpperCase().charAt(0);
    rows.add(new Header(firstInitial));
    rows.add(songs.get(0));
    charList.add(firstInitial);

    for (int i = 1; i < songs.size(); i++) {
      char chr = songs.get(i).getName().toUpperCase().charAt(0);
      if (chr != firstInitial) {
        rows.add(new Header(chr));
        firstInitial = chr;
      }
      rows.add(songs.get(i));
      charList.add(chr);
    }
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Load the fonts
    this.noteTypeface = FontUtils.INSTANCE.getNoteTypeface(parent.getContext());
    // Both fonts are loaded again on every holder creation and kept in fields that
    // onBindViewHolder reads when building spans.
    this.accentTypeface = FontUtils.INSTANCE.getAccentTypeface(parent.getContext());

    if (viewType == ROW_TYPE) {
      View view =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.row_all_song, parent, false);
      return new SongViewHolder(view, addToSetlist);
    } else if (viewType == HEADER_TYPE) {
      View view =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.row_letter_header, parent, false);
      return new LetterViewHolder(view);
    } else {
      View view =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.row_separator, parent, false);
      return new SeparatorViewHolder(view);
    }
  }

  /**
   * Example: with 5 rows the item count is 7; positions 0 and 6 are separators, and position 3
   * shows rows[2].
   */
  @Override public int getItemViewType(int position) {
    if (position == 0 || position == rows.size() + 1) {
      return SEPARATOR_TYPE;
    }
    return (rows.get(position - 1) instanceof Header) ? HEADER_TYPE : ROW_TYPE;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof SongViewHolder) {
      // adapterPos is fixed at bind time for the checkbox and more-button listeners, while the tap
      // listener reads the holder's current position instead.
      final int adapterPos = position - 1;
      final Song song = (Song) rows.get(adapterPos);
      final SongViewHolder songViewHolder = (SongViewHolder) holder;
      // Any exception while building the details line clears detailsView, but the row still gets
      // its listeners.
      try {
        songViewHolder.songNameView.setText(song.getName());
        // The details line uses only the first section and that section's first subdivision.
        SongSection songSection = (SongSection) song.getSections().get(0);
        String bpmString = RhythmUtilities.getBpmAsPresentableString(songSection.getBpm());
        String detailsStartString =
            bpmString + " | " + songSection.getNumerator() + "/" + songSection.getDenominator() + " | ";
        String subdivision = RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(songSection.getDenominator(), (Integer) songSection.getSubdivisions().get(0));
        StringBuilder accentsString = new StringBuilder();
        for(int i = 0; i < songSection.getAccents().size(); ++i) {
          accentsString.append(String.valueOf(songSection.getAccents().get(i)));
          accentsString.append(" ");
        }

        // Layout is bpm | numerator/denominator | subdivision | accents, where each accent is
        // followed by a space.
        String fullString = detailsStartString + subdivision + " | " + accentsString;
        SpannableStringBuilder result = new SpannableStringBuilder(fullString);
        // The note font covers only the subdivision text, and the accent font starts 3 characters
        // after it, skipping the " | " separator. Example: if detailsStartString is 12 characters
        // and the subdivision is 1, the note span is [12, 13) and the accent span starts at 16.
        result.setSpan(new CustomTypefaceSpan("", noteTypeface), detailsStartString.length(), detailsStartString.length() + subdivision.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        result.setSpan(new CustomTypefaceSpan("", accentTypeface), detailsStartString.length() + subdivision.length() + 3, detailsStartString.length() + subdivision.length() + 3 + accentsString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        songViewHolder.detailsView.setText(result);
      } catch (Exception e) {
        songViewHolder.detailsView.setText("");
      }

      songViewHolder.addCheckBox.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mAdapterListener.onButtonClicked(song, v, adapterPos);
        }
      });
      // Clearing the old listener first keeps setChecked on a recycled holder from firing the
      // previous row's listener and changing addedSongs.
      songViewHolder.addCheckBox.setOnCheckedChangeListener(null);
      songViewHolder.addCheckBox.setChecked(addedSongs.contains(song));
      songViewHolder.addCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            addedSongs.add((Song) rows.get(adapterPos));
          } else {
            addedSongs.remove(rows.get(adapterPos));
          }
          // The listener receives the new count of checked songs after every add or remove.
          mAdapterListener.onSelectionChanged(addedSongs.size());
        }
      });
      songViewHolder.setTapListener(new SongViewHolder.OnTapListener() {
        @Override public void onSingleTap() {
          // Subtracts 1 for the leading separator row so the position matches the rows index.
          mAdapterListener.onRowClicked(song, songViewHolder.getAdapterPosition() - 1);
        }

        @Override public void onDoubleTap() {
          mAdapterListener.onRowDoubleClicked(song, songViewHolder.getAdapterPosition() - 1);
        }
      });

      songViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mAdapterListener.onButtonClicked(song, v, adapterPos);
        }
      });
    } else if (holder instanceof LetterViewHolder) {
      ((LetterViewHolder) holder).letterView.setText(((Header) rows.get(position - 1)).getHeaderChar());
    }
  }

  /**
   * The argument is used as an index into rows, whose entry sits at adapter position index + 1. If
   * the removed song was the last one with its initial, it was its group's only song, so the
   * header directly before it is removed as well.
   */
  public void removeAt(int adapterPosition) {
    int position = adapterPosition;
    Character character = ((Song) rows.get(position)).getName().toUpperCase().charAt(0);
    charList.remove(character);
    rows.remove(position);
    if (!charList.contains(character)) {
      rows.remove(position - 1);
      notifyItemRangeRemoved(position, 2);
      notifyItemRangeChanged(position, rows.size());
    } else {
      notifyItemRemoved(position + 1);
      notifyItemRangeChanged(position + 1, rows.size());
    }
    // onListEmpty is called only with true, and only once no header or song rows remain.
    if (rows.size() == 0) {
      mAdapterListener.onListEmpty(true);
    }
  }

  /**
   * Finds the song by equality in rows and walks back to its group header. It removes the song,
   * plus the header if this was the letter's last song, then re-inserts it so that a renamed song
   * moves to its new sorted place. If the song is not found it is only inserted.
   */
  public void updateAt(int adapterPosition, Song object) {
    int position = rows.indexOf(object);
    if (position >= 0) {
      int headerPos = position - 1;
      while (!(rows.get(headerPos) instanceof Header)) {
        headerPos--;
      }
      // The letter is taken from the header rather than from the song's current name, so the
      // matching charList entry is removed even when the name has changed.
      Character character = ((Header) rows.get(headerPos)).getHeaderChar().charAt(0);
      charList.remove(character);
      rows.remove(position);
      if (!charList.contains(character)) {
        rows.remove(headerPos);
        notifyItemRangeRemoved(headerPos + 1, 2);
      } else {
        notifyItemRemoved(position + 1);
      }
      notifyItemRangeChanged(headerPos + 1, rows.size());
    }
    insert(object);
  }

  /**
   * Scans rows for the first song whose name sorts after the new one ignoring case, or the first
   * header whose letter does, and places the song before it. A new header is added when the song's
   * initial has none yet. Example: inserting "Beat" into [Header A, alpha, Header C, cue] stops at
   * Header C and gives [Header A, alpha, Header B, Beat, Header C, cue].
   */
  public void insert(Song song) {
    int i = 0;
    while (i < rows.size()) {
      if (rows.get(i) instanceof Song) {
        if (song.getName().compareToIgnoreCase(((Song) rows.get(i)).getName()) < 0) {
          if (charList.contains(song.getName().toUpperCase().charAt(0))) {
            rows.add(i, song);
            notifyItemInserted(i + 1);
            notifyItemRangeChanged(i + 1, rows.size());
            charList.add(song.getName().toUpperCase().charAt(0));
          } else {
            // The header stores the name's first character as written; getHeaderChar upper-cases
            // it for display and for the comparison above.
            rows.add(i, new Header(song.getName().charAt(0)));
            rows.add(i + 1, song);
            notifyItemInserted(i + 1);
            notifyItemInserted(i + 2);
            notifyItemRangeChanged(i + 1, rows.size());
            charList.add(song.getName().toUpperCase().charAt(0));
          }
          return;
        }
      } else if (rows.get(i) instanceof Header) {
        if (song.getName().compareToIgnoreCase(((Header) rows.get(i)).getHeaderChar()) < 0) {
          if (charList.contains(song.getName().toUpperCase().charAt(0))) {
            rows.add(i, song);
            notifyItemInserted(i + 1);
            notifyItemRangeChanged(i + 1, rows.size());
            charList.add(song.getName().toUpperCase().charAt(0));
          } else {
            rows.add(i, new Header(song.getName().charAt(0)));
            rows.add(i + 1, song);
            notifyItemInserted(i + 1);
            notifyItemInserted(i + 2);
            notifyItemRangeChanged(i + 1, rows.size());
            charList.add(song.getName().toUpperCase().charAt(0));
          }
          return;
        }
      }
      i++;
    }
    // No later row was found, so the song goes at the end, under a new trailing header if its
    // letter has none.
    if (!charList.contains(song.getName().toUpperCase().charAt(0))) {
      charList.add(song.getName().toUpperCase().charAt(0));
      rows.add(new Header(song.getName().charAt(0)));
      rows.add(song);
      notifyItemInserted(rows.size() - 1);
      notifyItemInserted(rows.size());
      return;
    }
    // Here i equals rows.size(), so the song is appended to the last group.
    charList.add(song.getName().toUpperCase().charAt(0));
    rows.add(i, song);
    notifyItemInserted(rows.size());
  }

  /**
   * Returns the adapter's own list, so later checkbox changes show up in it.
   */
  public ArrayList<Song> getAddedSongs() {
    return addedSongs;
  }

  @Override public int getItemCount() {
    // Two extra items for the top and bottom separator rows.
    return rows.size() + 2;
  }

  @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * Group header row. As an inner class, each instance keeps a reference to the adapter.
   */
  public class Header {
    char headerChar;

    Header(char headerChar) {
      this.headerChar = headerChar;
    }

    public String getHeaderChar() {
      return String.valueOf(headerChar).toUpperCase();
    }
  }
}
