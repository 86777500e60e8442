/*
 * A mutable rhythm holder with tempo, time signature, and per-slot accent and subdivision arrays.
 * The no-arg constructor builds 120 bpm in 4/4 with 16 slots each, an accent only on the first
 * slot and a subdivision of 1 everywhere. The Parcel writer and the Parcel constructor must keep
 * the same field order.
 */
package com.fendebex.pulse.data.model.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.obroro.ss.commons.util.SbLog;

import java.util.Arrays;

public class Rhythm implements Parcelable {

  public float bpm;
  public int numerator;
  public int denominator;

  /**
   * These 16-slot arrays only last until the full constructor or setAccents/setSubdivisions
   * replace them with the caller's array by reference, which may have another length.
   */
  public int[] accents = new int[16];
  public int[] subdivisions = new int[16];

  public Rhythm (float bpm, int numerator, int denominator, int[] accents, int[] subdivisions) {
    this.bpm = bpm;
    this.numerator = numerator;
    this.denominator = denominator;
    this.accents = accents;
    this.subdivisions = subdivisions;
  }

  public Rhythm () {
    this.bpm = 120F;
    this.numerator = 4;
    this.denominator = 4;

    // Uses the accents length for both arrays, which holds because both start at 16.
    for (int i = 0 ; i < accents.length ; i++) {
      accents[i] = 0;
      subdivisions[i] = 1;
    }
    accents[0] = 1;
  }

  public void setAccent (int index, int accent) {
    // An index at or past the end is logged as a non-fatal issue and ignored; a negative index
    // still throws ArrayIndexOutOfBoundsException.
    if (index < accents.length) {
      accents[index] = accent;
    } else {
      SbLog.logToCloudNonFatalIssue("Rhythm.java", "accent out of bounds. Length=" + accents.length + "; index=" + index);
    }
  }

  public void setSubdivision (int subdivision) {
    // Every slot gets the same value, including slots past the numerator.
    for (int i = 0 ; i < subdivisions.length ; i++) {
      subdivisions[i] = subdivision;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(this.bpm);
    dest.writeInt(this.numerator);
    dest.writeInt(this.denominator);
    dest.writeIntArray(this.accents);
    dest.writeIntArray(this.subdivisions);
  }

  public static final Parcelable.Creator<Rhythm> CREATOR = new Parcelable.Creator<Rhythm>() {
    @Override
    public Rhythm createFromParcel(Parcel source) {
      return new Rhythm(source);
    }

    @Override
    public Rhythm[] newArray(int size) {
      return new Rhythm[size];
    }
  };

  protected Rhythm(Parcel in) {
    this.bpm = in.readFloat();
    this.numerator = in.readInt();
    this.denominator = in.readInt();
    // createIntArray reads back the length-prefixed arrays written by writeIntArray, so array
    // lengths survive the round trip.
    this.accents = in.createIntArray();
    this.subdivisions = in.createIntArray();
  }

  public float getBpm() {
    return bpm;
  }

  public void setBpm(float bpm) {
    this.bpm = bpm;
  }

  public int getNumerator() {
    return numerator;
  }

  public void setNumerator(int numerator) {
    this.numerator = numerator;

    // Reset accents beyond the numerator
    for (int i = numerator ; i < accents.length ; i++) {
      accents[i] = 0;
    }
  }

  public int getDenominator() {
    return denominator;
  }

  public void setDenominator(int denominator) {
    this.denominator = denominator;
  }

  public int[] getAccents() {
    // Returns the internal array, so writes through it change this Rhythm.
    return accents;
  }

  public void setAccents(int[] accents) {
    this.accents = accents;
  }

  public int[] getSubdivisions() {
    return subdivisions;
  }

  public void setSubdivisions(int[] subdivisions) {
    this.subdivisions = subdivisions;
  }

  @Override
  public String toString() {
    return "Rhythm{" +
        "bpm=" + bpm +
        ", numerator=" + numerator +
        ", denominator=" + denominator +
        ", accents=" + Arrays.toString(accents) +
        ", subdivisions=" + Arrays.toString(subdivisions) +
        '}';
  }
}
