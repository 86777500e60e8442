/*
 * A Parse-backed record for one song section: tempo, time signature, length, position, and
 * per-beat accent and subdivision lists. Most getters fall back to defaults instead of failing:
 * 120 for a missing bpm, 4 for an absent or invalid numerator or denominator, and RhythmUtilities
 * patterns built from the numerator when the lists are absent. The numerator and denominator
 * setters log invalid input and store 4 in its place, so invalid input is never written. The bpm
 * setter passes the value through RhythmUtilities before storing it.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.fendebex.pulse.utilities.Constants;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.ss.commons.util.SbLog;

import java.util.ArrayList;

@ParseClassName("SongSection")
public class SongSection extends ParseObject {

  public final static String NUMERATOR = "numerator";
  public final static String DENOMINATOR = "denominator";
  public final static String BPM = "bpm";
  public final static String LENGTH = "length";
  public final static String POSITION = "position";

  public final static String ACCENTS = "accents";
  public final static String SUBDIVISIONS = "subdivisions";

  /**
   * getClassName gives the registered Parse class name, used here only as the log tag.
   */
  private final String TAG = getClassName();

  public void setBpm (float mBpm) {
    put(BPM, RhythmUtilities.getBpmWithOnlyOneDecimalPoint(mBpm));
  }

  public float getBpm () {
    try {
      // getNumber yields null for an absent field, so floatValue throws and the catch below
      // returns 120 after logging.
      return this.getNumber(BPM).floatValue();
    } catch (Exception e) {
      SbLog.logToCloud(e);
      return 120f;
    }
  }

  public void setNumerator (int mNumerator) {
    if (RhythmUtilities.isValidNumerator(mNumerator)) {
      put(NUMERATOR, mNumerator);
    } else {
      SbLog.loge(TAG, "Trying to set an invalid numerator: " + mNumerator);
      put(NUMERATOR, 4);
    }
  }

  public int getNumerator () {
    try {
      // getInt yields 0 for an absent field, so a missing numerator goes through the same validity
      // check as a bad one and can fall back to 4.
      int num = this.getInt(NUMERATOR);

      if (RhythmUtilities.isValidNumerator(num)) {
        return num;
      } else {
        return 4;
      }
    } catch (Exception e) {
      SbLog.logToCloud(e);
      return 4;
    }
  }

  public void setDenominator (int mDenominator) {
    if (RhythmUtilities.isValidDenominator(mDenominator)) {
      put(DENOMINATOR, mDenominator);
    } else {
      SbLog.loge(TAG, "Trying to set an invalid denominator: " + mDenominator);
      put(DENOMINATOR, 4);
    }
  }

  public int getDenominator () {
    try {
      int den = this.getInt(DENOMINATOR);

      if (RhythmUtilities.isValidDenominator(den)) {
        return den;
      } else {
        return 4;
      }
    } catch (Exception e) {
      SbLog.logToCloud(e);
      return 4;
    }
  }

  public void setLength (int length) {
    put(LENGTH, length);
  }

  public int getLength () {
    return this.getInt(LENGTH);
  }

  public void setPosition (int position) {
    put(POSITION, position);
  }

  public int getPosition () {
    return this.getInt(POSITION);
  }

  public void setAccents (ArrayList<Integer> accents) {
    put(ACCENTS, accents);
  }

  @SuppressWarnings("unchecked")
  public ArrayList<Integer> getAccents () {
    // Unlike the Song list getters, no copy is made here, and the default pattern is built from
    // the current numerator.
    ArrayList<Integer> accents = (ArrayList) getList(ACCENTS);

    if (accents != null) {
      return accents;
    } else {
      return RhythmUtilities.getDefaultAccents(getNumerator());
    }
  }

  public void setSubdivisions (ArrayList<Integer> subdivisions) {
    put(SUBDIVISIONS, subdivisions);
  }

  @SuppressWarnings("unchecked")
  public ArrayList<Integer> getSubdivisions () {
    ArrayList<Integer> subdivisions = (ArrayList) getList(SUBDIVISIONS);

    if (subdivisions != null) {
      return subdivisions;
    } else {
      return RhythmUtilities.getDefaultSubdivisions(getNumerator());
    }
  }

  @SuppressWarnings("unchecked")
  public int[] getAccentsArray () {
    ArrayList<Integer> accentsList = (ArrayList) getList(ACCENTS);

    if (accentsList == null) {
      // This fallback is the shared Constants.DEFAULT_ACCENTS array, not a numerator-based pattern
      // like getAccents uses, so writing into the returned array changes it for every caller.
      return Constants.DEFAULT_ACCENTS;
    } else {
      int[] accents = new int[accentsList.size()];
      for (int i = 0 ; i < accents.length ; i++) {
        // Each element is unboxed, so a null entry in the stored list would throw
        // NullPointerException.
        accents[i] = accentsList.get(i);
      }
      return accents;
    }
  }

  @SuppressWarnings("unchecked")
  public int[] getSubdivisionsArray () {
    ArrayList<Integer> subdivisionList = (ArrayList) getList(SUBDIVISIONS);

    if (subdivisionList == null) {
      return RhythmUtilities.getDefaultSubdivisionsArray(getNumerator());
    } else {
      int[] subdivisions = new int[subdivisionList.size()];
      for (int i = 0 ; i < subdivisions.length ; i++) {
        subdivisions[i] = subdivisionList.get(i);
      }
      return subdivisions;
    }
  }

}
