/*
 * Backs a picker list for adding songs to a setlist: a setlist summary header at the top, the
 * songs sorted and grouped under first-letter headers, and a trailing separator. The constructor
 * flattens the songs into rows with Header markers between the letter groups; adapter positions
 * run one ahead of row indices because of the top header. Checkbox clicks add songs to or remove
 * them from addedSongs and report the new count through AdapterListener, and the caller reads the
 * final selection with getAddedSongs. The listener must also be a Fragment, because header binding
 * casts it to reach string resources.
 */
package com.fendebex.pulse.ui.library.setlists;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.data.model.pojos.SongComperator;
import com.fendebex.pulse.ui.common.interfaces.ItemTouchHelperViewHolder;
import com.fendebex.pulse.utilities.CustomTypefaceSpan;
import com.fendebex.pulse.utilities.FontUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UnknownFormatConversionException;

public class AllSongsPickerForSetlistAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Holds Header and Song objects in display order; adapter position p maps to rows index p - 1.
   */
  private ArrayList<Object> rows = new ArrayList<>();
  /**
   * The ticked songs in the order they were ticked; each bound row restores its checkbox from this
   * list.
   */
  private ArrayList<Song> addedSongs = new ArrayList<>();
  private ArrayList<Character> charList = new ArrayList<>();
  private Setlist setlist;

  private Typeface accentTypeface, noteTypeface;
  /**
   * Decoded once in the constructor from the setlist's image bytes and reused on every header
   * bind; stays null when there is no image.
   */
  private Bitmap bitmap;

  /**
   * Constants returned by getItemViewType and dispatched on in onCreateViewHolder.
   */
  private static final int HEADER_TYPE = 0;
  private static final int ROW_TYPE = 1;
  private static final int SEPARATOR_TYPE = 2;
  private static final int SETLIST_HEADER_TYPE = 3;

  private AdapterListener mAdapterListener;

  public AllSongsPickerForSetlistAdapter(AdapterListener listener, Setlist setlist,
                                         ArrayList<Song> songs) {

    // Sorting happens in place, so the caller's list is reordered too. The loop below opens a new
    // header whenever the first letter changes, so songs that share a letter end up under one
    // header only if this order keeps them next to each other.
    if (songs != null) {
      Collections.sort(songs, new SongComperator());
    }
    this.mAdapterListener = listener;

    if (setlist != null) {
      this.setlist = setlist;

      byte[] decodedString = setlist.getImageFile();
      if (decodedString != null) {
        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
      }
    }

    // Letters are compared in upper case: the names Alpha, apex, Beat give rows [Header A, Alpha,
    // apex, Header B, Beat]. A null or empty list leaves rows empty, and the adapter then shows
    // only the setlist header and the separator.
    if (songs != null && songs.size() > 0) {
      char currentChar = songs.get(0).getName().toUpperCase().charAt(0);
      rows.add(new Header(currentChar));
      rows.add(songs.get(0));
      charList.add(currentChar);

      for (int i = 1; i < songs.size(); i++) {
        char tempChar = songs.get(i).getName().toUpperCase().charAt(0);
        if (tempChar != currentChar) {
          currentChar = tempChar;
          Header newHeader = new Header(currentChar);
          rows.add(newHeader);
        }

        rows.add(songs.get(i));
        charList.add(currentChar);
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

    // The typefaces are fetched whenever a holder is created and kept in fields for use by
    // onBindViewHolder.
    noteTypeface = FontUtils.INSTANCE.getNoteTypeface(parent.getContext());
    accentTypeface = FontUtils.INSTANCE.getAccentTypeface(parent.getContext());

    if (viewType == SETLIST_HEADER_TYPE) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_song_picker_for_setlist_header, parent, false);
      return new SetlistHeaderHolder(v, setlist != null ? setlist.getName() : null,
          setlist != null ? setlist.getSongs().size() : 0);
    } else if (viewType == ROW_TYPE) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_all_song, parent, false);
      return new SongViewHolder(v);
    } else if (viewType == HEADER_TYPE) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_letter_header, parent, false);
      return new LetterViewHolder(v);
    } else if (viewType == SEPARATOR_TYPE) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_separator, parent, false);
      return new SeparatorViewHolder(v);
    }

    return null;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

    if (holder instanceof SetlistHeaderHolder) {
      SetlistHeaderHolder vh = ((SetlistHeaderHolder) holder);

      if (bitmap != null) {
        vh.imageView.setImageBitmap(bitmap);
      }

      if (setlist != null) {
        vh.nameView.setText(setlist.getName());

        String setlistDetailsString = "";

        //setting number of rhythms
        int numberOfRhythms = setlist.getSongs().size();

        // The plural form is picked from the count, for example the singular form for 1 song and
        // the plural form for 3. If formatting throws UnknownFormatConversionException, the text
        // becomes the plain number followed by the unnumbered string, and a non-fatal issue is
        // logged.
        try {
          setlistDetailsString =
              ((Fragment) mAdapterListener).getResources()
                  .getQuantityString(R.plurals.LIBRARY_RHYTHMS,
                      numberOfRhythms,
                      numberOfRhythms);
        } catch (UnknownFormatConversionException e) {
          setlistDetailsString = String.valueOf(numberOfRhythms) + " " +
              ((Fragment) mAdapterListener).getResources()
                  .getString(R.string.LIBRARY_RHYTHMS_NO_NUMBER);
          SbLog.logToCloudNonFatalIssue("NumberFormatException on plurals");
        }

        ((SetlistHeaderHolder) holder).numberView.setText(setlistDetailsString);
      }
    } else if (holder instanceof SongViewHolder) {
      final SongViewHolder vh = ((SongViewHolder) holder);
      // Shifted by one because adapter position 0 is the setlist header.
      final Song song = (Song) rows.get(position - 1);

      try {
        vh.songNameView.setText(song.getName());

        // The details line describes only the first section: its bpm, time signature, first
        // subdivision symbol and accents.
        final SongSection songSection = song.getSections().get(0);
        final int songDenominator = songSection.getDenominator();
        final String songSubdivision =
            RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(
                songDenominator,
                songSection.getSubdivisions().get(0)
            );

        final String bpm = RhythmUtilities
            .getBpmAsPresentableString(songSection.getBpm());

        final String signature = songSection.getNumerator() + "/" + songDenominator;

        final String bpmSignature = bpm + " | " + signature + " | ";

        final StringBuilder accentsString = new StringBuilder();
        for (int i = 0; i < songSection.getAccents().size(); i++) {
          accentsString.append(String.valueOf(songSection.getAccents().get(i)))
              .append(" ");
        }
        // The span offsets follow the text layout: with bpm text 120 and signature 4/4,
        // bpmSignature is "120 | 4/4 | " (12 characters), so the note font covers the subdivision
        // from index 12, and the accent font starts 3 characters after the subdivision ends,
        // skipping the " | ".
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
            bpmSignature + songSubdivision + " | " + accentsString);
        spannableStringBuilder
            .setSpan(new CustomTypefaceSpan("", noteTypeface), bpmSignature.length(),
                bpmSignature.length() + songSubdivision.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", accentTypeface),
            bpmSignature.length() + songSubdivision.length() + 3,
            bpmSignature.length() + songSubdivision.length() + 3 + accentsString
                .length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        vh.detailsView.setText(spannableStringBuilder);
      } catch (Exception e) {
        // Any failure while building the details, such as a song without sections, blanks only
        // this line; the name set above stays.
        vh.detailsView.setText("");

      }
      //noinspection SuspiciousMethodCalls
      if (addedSongs.contains(rows.get(position - 1))) {
        vh.addCheckBox.setChecked(true);
      } else {
        vh.addCheckBox.setChecked(false);
      }

      // Adds or removes the song according to the checkbox's new state and reports the size of the
      // selection, e.g. ticking a third song reports 3.
      vh.addCheckBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (vh.addCheckBox.isChecked()) {
            addedSongs.add((Song) rows.get(position - 1));
          } else {
            addedSongs.remove(rows.get(position - 1));
          }

          mAdapterListener.onSelectionChanged(addedSongs.size());
        }
      });

      vh.item.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reports the rows index (position - 1), not the adapter position.
          mAdapterListener.onRowClicked(song, position - 1);
        }
      });
    } else if (holder instanceof LetterViewHolder) {
      ((LetterViewHolder) holder).letterView.setText(((Header) rows.get(position - 1)).getHeaderChar());
    }
  }

  @Override
  public int getItemViewType(int position) {
    // With 5 rows the count is 7: position 0 is the setlist header, 1 to 5 are rows, and 6 is the
    // separator.
    if (position == 0) {
      return SETLIST_HEADER_TYPE;
    } else if (position == rows.size() + 1) {
      return SEPARATOR_TYPE;
    } else if (rows.get(position - 1) instanceof Header) {
      return HEADER_TYPE;
    } else {
      return ROW_TYPE;
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  public ArrayList<Song> getAddedSongs() {
    return addedSongs;
  }

  @Override
  public int getItemCount() {
    // Adds one for the setlist header at position 0 and one for the separator at the end.
    return rows.size() + 2; //additional +1 is for the separator item at the end of the list
  }

  public interface AdapterListener {
    void onRowClicked(Object object, int position);

    void onSelectionChanged(int count);
  }

  /**
   * Marks the start of a letter group in rows; getItemViewType recognizes it by type to pick the
   * letter layout.
   */
  private class Header {

    private char headerChar;

    Header(char headerChar) {
      this.headerChar = headerChar;
    }

    public String getHeaderChar() {
      return String.valueOf(headerChar).toUpperCase();
    }
  }

  public static class SongViewHolder extends RecyclerView.ViewHolder implements
      ItemTouchHelperViewHolder {

    TextView songNameView;
    TextView detailsView;
    CheckBox addCheckBox;
    ImageView moreButton;
    View item;

    SongViewHolder(View v) {
      super(v);

      songNameView = (TextView) v.findViewById(R.id.songNameView);
      detailsView = (TextView) v.findViewById(R.id.detailsView);
      addCheckBox = (CheckBox) v.findViewById(R.id.addCheckBox);
      moreButton = (ImageView) v.findViewById(R.id.moreButton);

      // In this picker the row shows its checkbox, while the overflow button stays in the layout
      // but is hidden and disabled.
      addCheckBox.setVisibility(View.VISIBLE);
      moreButton.setVisibility(View.INVISIBLE);
      moreButton.setEnabled(false);
      this.item = v;
    }

    @Override
    public void onItemSelected() {
      // Opaque black while the item is selected; onItemClear sets the background back to
      // transparent (0).
      itemView.setBackgroundColor(0xFF000000);
    }

    @Override
    public void onItemClear() {
      itemView.setBackgroundColor(0);
    }
  }

  public static class LetterViewHolder extends RecyclerView.ViewHolder {

    TextView letterView;

    LetterViewHolder(View v) {
      super(v);
      letterView = (TextView) v.findViewById(R.id.letterView);
    }
  }

  public static class SeparatorViewHolder extends RecyclerView.ViewHolder {

    SeparatorViewHolder(View v) {
      super(v);
    }
  }

  public static class SetlistHeaderHolder
      extends RecyclerView.ViewHolder {

    TextView nameView;
    TextView numberView;
    CircleImageView imageView;

    SetlistHeaderHolder(View v, String setlist, int numberOfSongs) {
      super(v);

      nameView = (TextView) v.findViewById(R.id.nameView);
      numberView = (TextView) v.findViewById(R.id.numberView);
      imageView = (CircleImageView) v.findViewById(R.id.imageView);
    }
  }
}
