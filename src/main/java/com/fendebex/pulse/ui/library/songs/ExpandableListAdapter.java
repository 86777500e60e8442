/*
 * Backs an expandable list of six fixed groups that edit the first section of one song: a
 * separator, the title, the BPM, the time signature, the accents and the subdivision. getGroupView
 * builds the headers and getRealChildView builds the content panes. Each of these views is
 * inflated on first request and kept in a field, so later calls return the same instance until
 * resetSong clears it. User edits update the cached numerator, denominator, bpm, accents and
 * subdivision fields and are reported to SongDetailsListener. getSong writes the cached values
 * back into the Song.
 */
package com.fendebex.pulse.ui.library.songs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.ui.common.views.AccentItemsGroup;
import com.fendebex.pulse.ui.common.views.AccentsTextView;
import com.fendebex.pulse.utilities.Constants;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;

import java.util.ArrayList;

/**
 * This is the list adapter that is used in the ExpandableListView of the song details fragment
 */

public class ExpandableListAdapter extends
      AnimatedExpandableListView.AnimatedExpandableListAdapter {

  /** The SongDetailsListener implementer */
  private SongDetailsListener songDetailsListener;
  /** The Song object to work with */
  private Song song;
  /** The parent activity */
  private Activity context;

  /** All the inflated views */
  private View separatorView;
  /**
   * Cached header views, one per group position. resetSong nulls the BPM, time signature, accent
   * and subdivision headers so they are rebuilt with new values. The separator and title headers
   * are kept, so the typed title survives a reset.
   */
  private View titleHeaderView;
  private View bpmHeaderView;
  private View timeSignatureHeaderView;
  private View accentHeaderView;
  private View subDivisionHeaderView;

  /**
   * Cached content panes for groups 3 to 5. getRealChildView returns them directly and ignores
   * convertView.
   */
  private View timeSignatureContentView;
  private View accentContentView;
  private View subDivisionContentView;

  /** Different views which needs to be accessed dynamically */
  private EditText titleEdit;
  /**
   * Each of these is null until the view that holds it has been inflated. The listeners therefore
   * check several of them before use.
   */
  private EditText bpmEditTextView;
  private AccentsTextView accentsTextView;
  private AccentItemsGroup accentsGroup;
  private MaterialNumberPicker subdivisionPicker;
  private TextView timeSignatureTextView;
  private TextView subDivisionDisplayView;

  /** Typeface for views where note graphics is seen */
  private Typeface noteTypeface;
  private Typeface accentTypeface;

  /** List of strings for subdivisions. These will be set to the NumberPicker to choose a
   * subdivision */
  private String[] subdivisionStringsArray;

  /** Local variables to cache the changes from the user */
  private ArrayList<Integer> accents = new ArrayList<Integer>();
  /**
   * Defaults for a new song (120 BPM, 4/4, identifier 1). The constructor overwrites them from the
   * first section when one exists.
   */
  private float bpm = 120.0f;
  private int denominator = 4;
  private int numerator = 4;
  private int subdivision = 1;
  /**
   * One subdivision identifier per beat. setSubdivision overwrites every entry with the single
   * chosen identifier.
   */
  private ArrayList<Integer> subdivisions = new ArrayList<Integer>();

  /**
   * The constructor for the ExpandableListInflater
   *
   * @param fragment The parent fragment
   * @param song The song object which needs to edited / created
   * @param noteTypeface The note typeface
   * @param accentTypeface The accent note typeface
   */
  ExpandableListAdapter(SongDetailsListener fragment, Song song, Typeface noteTypeface,
        Typeface accentTypeface) {
    // The listener must also be a Fragment, or this cast throws ClassCastException. The activity
    // it returns supplies the inflaters used later.
    context = ((Fragment) fragment).getActivity();
    songDetailsListener = fragment;
    this.noteTypeface = noteTypeface;
    this.accentTypeface = accentTypeface;
    if (song != null) {
      this.song = song;
    } else {
      // A new song gets an empty name and one section at 120 BPM in 4/4. Its accents are [1,0,0,0]
      // and its subdivisions are [1,1,1,1].
      this.song = new Song();
      this.song.setName("");
      SongSection songSection = new SongSection();
      songSection.setBpm(bpm);
      songSection.setNumerator(numerator);
      songSection.setDenominator(denominator);

      ArrayList<Integer> tmpAccents = new ArrayList<Integer>();
      ArrayList<Integer> tmpSubdivisions = new ArrayList<Integer>();
      for (int i = 0; i < 4; i++) {
        tmpAccents.add(0);
        tmpSubdivisions.add(1);
      }
      // Only the first beat starts accented.
      tmpAccents.set(0, 1);

      songSection.setAccents(tmpAccents);
      songSection.setSubdivisions(tmpSubdivisions);

      ArrayList<SongSection> songSections = new ArrayList<SongSection>();
      songSections.add(songSection);

      this.song.setSections(songSections);
    }

    // Only section 0 is read. Any later sections are ignored here and are left untouched by
    // getSong.
    if (this.song.getSections().size() > 0) {
      SongSection ss = this.song.getSections().get(0);
      if (ss != null) {
        // The fields hold the lists the section returns. Edits made through accentsGroup,
        // onAccentChange and setSubdivision act on those same list objects.
        accents = ss.getAccents();
        subdivisions = ss.getSubdivisions();
        bpm = ss.getBpm();
        numerator = ss.getNumerator();
        denominator = ss.getDenominator();
        if (ss.getSubdivisions() != null && ss.getSubdivisions().size() > 0) {
          subdivision = ss.getSubdivisions().get(0); // Only first subdivision is considered
        }

        // Getting the strings for Subdivision
        subdivisionStringsArray =
              RhythmUtilities.getSubdivisionsStringArrayForDenominator(denominator);
      }
    }

    // Passing the initial data to the listener
    songDetailsListener.onDetailsChanged(numerator, denominator, bpm, accents,
          RhythmUtilities
                .getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision));
    // The listener learns the starting name and BPM right away, before any group view is built.
    songDetailsListener.onNameChanged(this.song.getName());
    songDetailsListener.onBPMChanged(bpm);
  }

  /**
   * Method to refresh the Listview with the given values.
   *
   * @param numerator The numerator
   * @param denominator The denominator
   * @param bpm The bpm value at the current state
   * @param accents The accents at the current state
   * @param subdivisions The subdivision at the current state
   */
  public void resetSong(int numerator, int denominator, float bpm, ArrayList<Integer> accents,
        ArrayList<Integer> subdivisions) {
    // The lists are kept by reference. Later accent and subdivision edits mutate the caller's
    // lists.
    this.numerator = numerator;
    this.denominator = denominator;
    this.bpm = bpm;
    this.accents = accents;
    this.subdivisions = subdivisions;
    // The subdivision follows the first entry of the passed subdivisions list, or identifier 1.
    subdivision = (subdivisions != null && subdivisions.size() > 0) ? subdivisions.get(0) : 1;
    subdivisionStringsArray = RhythmUtilities.getSubdivisionsStringArrayForDenominator(denominator);

    // Nulling these cached views makes the next notifyDataSetChanged re-inflate them with the new
    // values. The pickers and text views they contained are replaced once the rebuilt views are
    // inflated.
    bpmHeaderView = null;
    bpmEditTextView = null;
    timeSignatureContentView = null;
    timeSignatureHeaderView = null;
    accentContentView = null;
    accentHeaderView = null;
    subDivisionContentView = null;
    subDivisionHeaderView = null;

    notifyDataSetChanged();
    songDetailsListener.onDetailsChanged(numerator, denominator, bpm, accents,
          RhythmUtilities
                .getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision));
  }

  @Override
  public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {

    LayoutInflater vi = context.getLayoutInflater();
    // Group 0 has an empty child, inflated fresh on every call.
    if (groupPosition == 0) {
      convertView = vi.inflate(R.layout.view_empty, null);
    } else if (groupPosition == 3) {
      if (timeSignatureContentView == null) {
        timeSignatureContentView = vi.inflate(R.layout.view_time_signature_content, null);

        MaterialNumberPicker numeratorPicker =
              (MaterialNumberPicker) timeSignatureContentView.findViewById(R.id.numeratorPicker);
        numeratorPicker.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // The numerator ranges from 1 to 16 beats per bar.
        numeratorPicker.setMaxValue(16);
        numeratorPicker.setMinValue(1);
        // The starting value comes from the numerator field.
        numeratorPicker.setValue(numerator);
        numeratorPicker.setWrapSelectorWheel(false);
        numeratorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange(NumberPicker numberPicker, int i, int i2) {
            // i2 is the new value. The accent views are told the new beat count, but the accents
            // list itself is padded or trimmed only in getAccents, when getSong runs.
            numerator = i2;
            timeSignatureTextView.setText(numerator + "/" + denominator);
            if (accentsGroup != null) {
              accentsGroup.setMaxCount(numerator);
            }
            if (accentsTextView != null) {
              accentsTextView.setNumerator(numerator);
            }

            songDetailsListener.onDetailsChanged(numerator, denominator, bpm, accents,
                  RhythmUtilities
                        .getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision));

            // Besides the combined details update, the listener gets a dedicated time-signature
            // callback.
            songDetailsListener.onTimeSignatureChanged(numerator, denominator);
          }
        });

        NumberPicker denominatorPicker =
              (NumberPicker) timeSignatureContentView.findViewById(R.id.denominatorPicker);
        denominatorPicker.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Picker indices 0 to 3 display the labels in Constants.denominatorValues. The denominator
        // is parsed back from the label at the selected index.
        denominatorPicker.setMinValue(0);
        denominatorPicker.setMaxValue(3);
        denominatorPicker.setDisplayedValues(Constants.denominatorValues);
        // The starting index is denominator - 1 (for example 2 gives index 1), and a denominator
        // of 4 is mapped to index 2 instead of 3.
        denominatorPicker.setValue(denominator - 1);
        if (denominator == 4) {
          denominatorPicker.setValue(2);
        }

        denominatorPicker.setWrapSelectorWheel(false);
        denominatorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange(NumberPicker numberPicker, int i, int i2) {
            denominator = Integer.valueOf(Constants.denominatorValues[i2]);
            timeSignatureTextView.setText(numerator + "/" + denominator);
            songDetailsListener.onDetailsChanged(numerator, denominator, bpm, accents,
                  RhythmUtilities
                        .getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision));

            // The strings array must be refreshed for the new denominator before setSubdivision
            // and the picker update run, because both read it. The current subdivision identifier
            // is then reapplied against the new strings.
            subdivisionStringsArray =
                  RhythmUtilities.getSubdivisionsStringArrayForDenominator(denominator);

            setSubdivision(subdivision);
            if (subdivisionPicker != null) {
              setSubdivisionPickerCurrentValueAndStringsArray(denominator, subdivision);
            }
          }
        });
      }
      return timeSignatureContentView;
    } else if (groupPosition == 4) {
      if (accentContentView == null) {
        accentContentView = vi.inflate(R.layout.view_accents_content, null);

        // The accent grid shares the accents list and shows as many beats as the numerator.
        accentsGroup = (AccentItemsGroup) accentContentView.findViewById(R.id.accentsView);
        accentsGroup.setAccents(accents);
        accentsGroup.setMaxCount(numerator);
        accentsGroup.setAccentGroupListener(new AccentItemsGroup.AccentGroupListener() {
          @Override
          public void onAccentChange(int pos, int accent) {
            // Accent taps are processed only once the accents header exists, so its display and
            // the list stay in step.
            if (accentsTextView != null) {
              // A beat added by raising the numerator grows the accents list before it is stored.
              while (accents.size() <= pos && pos < numerator) {
                accents.add(0);
              }
              accentsTextView.changeAccentOnBeat(pos, accent);
              // A position past both the list end and the numerator is shown in the header but not
              // stored or reported.
              if (accents.size() > pos) {
                accents.set(pos, accent);

                songDetailsListener.onDetailsChanged(numerator, denominator, bpm, accents,
                      RhythmUtilities
                            .getStringForDenominatorAndSubdivisionIdentifier(denominator,
                                  subdivision));

                songDetailsListener.onAccentChange(pos, accent);
              }
            }
          }
        });
      }
      return accentContentView;
    } else if (groupPosition == 5) {
      if (subDivisionContentView == null) {
        subDivisionContentView = vi.inflate(R.layout.view_subdivisions_content, null);

        subdivisionPicker =
              (MaterialNumberPicker) subDivisionContentView.findViewById(R.id.subdivisionPicker);
        subdivisionPicker.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Picker values run from 1 to 15. Value v displays subdivisionStringsArray[v - 1].
        subdivisionPicker.setMinValue(1);
        subdivisionPicker.setMaxValue(15);

        // An initial selection is made only when the first section has at least one subdivision
        // entry.
        if (this.song != null && this.song.getSections().size() > 0) {
          SongSection ss = this.song.getSections().get(0);
          if (ss.getSubdivisions().size() > 0) {
            setSubdivisionPickerCurrentValueAndStringsArray(denominator, subdivision);
          }
        }

        subdivisionPicker.setWrapSelectorWheel(false);
        subdivisionPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange(NumberPicker numberPicker, int i, int i2) {
            // The picker value is 1-based, so i2 - 1 is the array index. The chosen string is
            // mapped back to an identifier.
            subdivision = RhythmUtilities.getSubdivisionIdentifierForString
                  (subdivisionStringsArray[i2 - 1]);
            setSubdivision(subdivision);

            songDetailsListener.onDetailsChanged(numerator, denominator, bpm, accents,
                  RhythmUtilities
                        .getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision));

            songDetailsListener.onSubdivisionChange(numerator, denominator, subdivision);
          }
        });
      }
      return subDivisionContentView;
    }
    return convertView;
  }

  /**
   * Finds the 1-based position of the string for (de, subdi) and selects it. If no entry matches,
   * subCounter stays 0.
   */
  private void setSubdivisionPickerCurrentValueAndStringsArray(int de, int subdi) {
    subdivisionPicker.setDisplayedValues(subdivisionStringsArray);

    int subCounter = 0;
    for (int i = 0; i < subdivisionStringsArray.length; i++) {
      if (subdivisionStringsArray[i].equals(RhythmUtilities
            .getStringForDenominatorAndSubdivisionIdentifier(de, subdi))) {
        subCounter = i + 1;
        break;
      }
    }

    subdivisionPicker.setValue(subCounter);
  }

  @Override
  public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
    // Positions outside 0 to 5 fall back to the given convertView.
    View v = convertView;
    LayoutInflater vi =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (groupPosition == 0) {
      if (separatorView == null) {
        separatorView = vi.inflate(R.layout.row_separator_for_new_song, null);
      }
      v = separatorView;
    } else if (groupPosition == 1) {
      if (titleHeaderView == null) {
        titleHeaderView = vi.inflate(R.layout.view_song_title_header, null);

        titleEdit = (EditText) titleHeaderView.findViewById(R.id.titleEditView);
        // The title field is filled from the song once. Every keystroke after that reports the
        // whole text as the new name.
        titleEdit.setText(song.getName());
        titleEdit.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
          }

          @Override
          public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            songDetailsListener.onNameChanged(charSequence.toString());
          }

          @Override
          public void afterTextChanged(Editable editable) {
          }
        });
      }

      v = titleHeaderView;
    } else if (groupPosition == 2) {
      if (bpmHeaderView == null) {
        bpmHeaderView = vi.inflate(R.layout.view_bpm_header, null);

        bpmEditTextView = (EditText) bpmHeaderView.findViewById(R.id.bpmEditView);
        bpmEditTextView.setText(RhythmUtilities.getBpmAsPresentableString(bpm));
        bpmEditTextView.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

          }

          @Override
          public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            if (charSequence != null) {
              try {
                // An empty or non-numeric text throws NumberFormatException and leaves bpm
                // unchanged.
                float currentBPM = Float.parseFloat(charSequence.toString());
                float correctSetting = RhythmUtilities.getBpmWithOnlyOneDecimalPoint(currentBPM);

                // Setting the rounded text triggers onTextChanged again with the corrected string.
                // The return stops the unrounded value from being stored in between.
                if (currentBPM != correctSetting) {
                  bpmEditTextView.setText(String.valueOf(correctSetting));
                  return;
                }

                // The clamp to 20 to 400 applies only to the stored bpm. Typing 5 stores 20 while
                // the field still shows 5.
                if (currentBPM < 20.0f) {
                  currentBPM = 20.0f;
                }

                if (currentBPM > 400.0f) {
                  currentBPM = 400.0f;
                }

                bpm = currentBPM;
                songDetailsListener.onBPMChanged(bpm);
                songDetailsListener.onDetailsChanged(numerator, denominator, bpm,
                      accents,
                      RhythmUtilities
                            .getStringForDenominatorAndSubdivisionIdentifier(denominator,
                                  subdivision));
              } catch (NumberFormatException exception) {
                // Not handled. If user entered something funny
              }
            }
          }

          @Override
          public void afterTextChanged(Editable editable) {

          }
        });
      }
      v = bpmHeaderView;
    } else if (groupPosition == 3) {
      if (timeSignatureHeaderView == null) {
        timeSignatureHeaderView = vi.inflate(R.layout.view_time_signature_header, null);

        timeSignatureTextView =
              (TextView) timeSignatureHeaderView.findViewById(R.id.timeSignatureView);
        // The time signature text is written once here and then kept current by the numerator and
        // denominator picker listeners.
        timeSignatureTextView.setText(numerator + "/" + denominator);
      }
      v = timeSignatureHeaderView;
    } else if (groupPosition == 4) {
      if (accentHeaderView == null) {
        accentHeaderView = vi.inflate(R.layout.view_accents_header, null);
        accentsTextView = (AccentsTextView) accentHeaderView.findViewById(R.id.accentsTextView);
        // The accents header shares the same accents list as the accent grid.
        accentsTextView.setAccents(accents);
        accentsTextView.setTypeface(accentTypeface);
      }
      v = accentHeaderView;
    } else if (groupPosition == 5) {
      if (subDivisionHeaderView == null) {
        subDivisionHeaderView = vi.inflate(R.layout.view_subdivisions_header, null);

        subDivisionDisplayView =
              (TextView) subDivisionHeaderView.findViewById(R.id.subdivisionView);
        subDivisionDisplayView.setTypeface(noteTypeface);
        // The header shows the notation string for the current denominator and identifier, in the
        // note typeface.
        subDivisionDisplayView.setText(RhythmUtilities
              .getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision));
      }
      v = subDivisionHeaderView;
    }

    return v;
  }

  /**
   * Maps an identifier to an index in subdivisionStringsArray. Identifiers below 8 use sub - 1 (3
   * gives index 2), identifiers 8 to 14 use sub itself (9 gives index 9), and 15 uses index 7.
   */
  private void setSubdivision(int sub) {
    if (subDivisionDisplayView != null) {
      String subdivisionText = "";
      if (sub < 8) {
        if (sub - 1 >= 0 && sub - 1 < subdivisionStringsArray.length) {
          subdivisionText = subdivisionStringsArray[sub - 1];
        }
      } else if (sub >= 8 && sub != 15) {
        subdivisionText = subdivisionStringsArray[sub];
      } else if (sub == 15) {
        subdivisionText = subdivisionStringsArray[7];
      }

      subDivisionDisplayView.setText(subdivisionText);
    }

    //Setting all the subdivisions to this value
    for (int i = 0; i < subdivisions.size(); i++) {
      subdivisions.set(i, sub);
    }
  }

  /**
   * Pads with 0 or trims so the list length equals the numerator, mutating the shared list. For
   * example, numerator 3 with [1,0,0,0] gives [1,0,0].
   */
  private ArrayList<Integer> getAccents() {
    if (numerator > accents.size()) {
      for (int i = accents.size(); i < numerator; i++) {
        accents.add(i, 0); // Default for new beats
      }
    } else if (numerator < accents.size()) {
      for (int i = accents.size() - 1; i > numerator - 1; i--) {
        accents.remove(i);
      }
    }

    return accents;
  }

  /**
   * Works like getAccents, but new beats get 0 rather than the current subdivision. For example,
   * numerator 6 with [1,1,1,1] gives [1,1,1,1,0,0].
   */
  private ArrayList<Integer> getSubdivisions() {
    if (numerator > subdivisions.size()) {
      for (int i = subdivisions.size(); i < numerator; i++) {
        subdivisions.add(i, 0); // Default for new beats
      }
    } else if (numerator < subdivisions.size()) {
      for (int i = subdivisions.size() - 1; i > numerator - 1; i--) {
        subdivisions.remove(i);
      }
    }

    return subdivisions;
  }

  /**
   * The name is taken, trimmed, from the field only if the title header was inflated. Otherwise
   * the song keeps its existing name.
   */
  public Song getSong() {
    if (titleEdit != null) {
      song.setName(titleEdit.getText().toString().trim());
    }

    SongSection ss;
    if (song.getSections().size() > 0) {
      ss = song.getSections().get(0);
    } else {
      ss = new SongSection();
    }
    // The cached values are written into section 0, or into a new section when the song has none.
    // The accent and subdivision lists are resized to the numerator first.
    ss.setBpm(bpm);
    ss.setAccents(getAccents());
    ss.setNumerator(numerator);
    ss.setDenominator(denominator);
    ss.setSubdivisions(getSubdivisions());

    // A new section becomes the only section. An existing first section is written back at index
    // 0.
    if (song.getSections().size() == 0) {
      ArrayList<SongSection> songSections = new ArrayList<>();
      songSections.add(ss);
      song.setSections(songSections);
    } else {
      song.getSections().set(0, ss);
    }

    return song;
  }

  @Override
  public Object getChild(final int i, final int i1) {
    return null;
  }

  @Override
  public long getChildId(final int i, final int i1) {
    return i1;
  }

  @Override
  public Object getGroup(final int i) {
    return null;
  }

  @Override
  public int getGroupCount() {
    // The six fixed group positions match the branches in getGroupView and getRealChildView.
    return 6;
  }

  @Override
  public long getGroupId(final int i) {
    return i;
  }

  @Override
  public int getRealChildrenCount(final int groupPosition) {
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(final int i, final int i1) {
    return true;
  }

  /** The listener to be implemented by the fragment */
  public interface SongDetailsListener {

    /**
     * Notify the interested parties about changed we received from the list adapter
     *
     * @param numerator The numerator
     * @param denominator The denominator
     * @param bpm The song's bpm
     * @param accents The song's accents
     * @param subdivisionNotationIdentifierName The Subdivision String
     */
    void onDetailsChanged(int numerator, int denominator, float bpm,
          ArrayList<Integer> accents,
          String subdivisionNotationIdentifierName);

    /** Notify when user changes the song title */
    void onNameChanged(String name);

    /** Notify about the user has changed bpm */
    void onBPMChanged(float bpm);

    /** Notify about the user has changed the accent. */
    void onAccentChange(int beatIndex, int accent);

    /** Notify when the user has changed the time signature */
    void onTimeSignatureChanged(int numerator, int denominator);

    /** Notify when the subdivision has changed to the fragment */
    void onSubdivisionChange(int numerator, int denominator, int subdivision);
  }
}
