/*
 * Parses revision strings of the form major.intermediate.minor into three ints and compares them.
 * A dash suffix on the last part is dropped. Two comparisons exist: compareTo(RevisionString)
 * gives an ordinary ordering, while compareTo(String) treats its argument as a candidate revision
 * and returns one of the status codes below for this one. Parcel writing and reading use the same
 * field order: major, intermediate, minor.
 */
package com.fendebex.pulse.data.model.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.obroro.ss.commons.util.SbLog;

public class RevisionString implements Comparable<RevisionString>, Parcelable  {

  /**
   * Field order differs from string order: for "2.1.5", major is 2, intermediate is 1 and minor is
   * 5.
   */
  public int major;
  public int minor;
  public int intermediate;

  /**
   * Status codes returned by compareTo(String).
   */
  public static final int undefined = -1;
  public static final int upToDate = 0;
  public static final int updateAvailable = 1;
  public static final int updateRecommended = 2;
  public static final int updateNecessary = 3;
  public static final int updateNotPossible = 4;

  public RevisionString (String revisionString) {
    // The dot is escaped because split takes a regex, where a bare "." matches any character.
    String[] devices = revisionString.split("\\.");
    if (devices.length == 3) {
      this.major = Integer.valueOf(devices[0]);
      this.intermediate = Integer.valueOf(devices[1]);
      String[] minorArray;
      boolean containsDash = devices[2].contains("-");
      if (containsDash) {
        // For "2.1.5-rc1", minor becomes 5 and the suffix is ignored.
        minorArray = devices[2].split("-");
        this.minor = Integer.valueOf(minorArray[0]);
      } else {
        this.minor = Integer.valueOf(devices[2]);
      }
    } else {
      // Any part count other than three leaves all fields at 0 and only logs; a non-numeric part
      // instead makes Integer.valueOf throw NumberFormatException.
      SbLog.log("Wrong Firmware Revision String format for " + revisionString + " array length is" + devices.length);
    }
  }

  /**
   *
   * @param compareTo firmware revision
   * @return upToDate
   * updateAvailable
   * updateRecommended
   * updateNecessary
   * updateNotPossible
   */
  public int compareTo (String compareTo) {
    // The argument is the candidate revision; this object is the one being checked against it.
    RevisionString mine = new RevisionString(compareTo);

    int mMajor = mine.major;
    int mIntermediate = mine.intermediate;
    int mMinor = mine.minor;

    int gMajor;
    int gIntermediate;
    int gMinor;

    // Revisions 1.0.x below 1.0.14 cannot be updated.
     if (this.major == 1 && this.intermediate == 0 && this.minor < 14) {
      return updateNotPossible;
    }

    gMajor = this.major;
    gIntermediate = this.intermediate;
    gMinor = this.minor;

    boolean minorUpdateAvailable;

      // With this at 2.1.3, a candidate of 3.0.0 gives updateNecessary, 2.2.0 gives
      // updateRecommended, 2.1.4 gives updateAvailable, and 2.1.3, 2.0.9 or 1.9.0 give upToDate.
      if (mMajor > gMajor) {
        return updateNecessary;
      }
      else if (mMajor == gMajor) {
        if (mIntermediate > gIntermediate) {
          return updateRecommended;
        }
        else {
          if (mIntermediate == gIntermediate) {
            minorUpdateAvailable = mMinor > gMinor;
            if (minorUpdateAvailable) {
              return updateAvailable;
            }
            else {
              return upToDate;
            }
          }
          else {
            return upToDate;
          }
        }
      }
      else {
        return upToDate;
      }
  }

  @Override
  public int compareTo(RevisionString another) {

    if (this.major > another.major) {
      return 1;
    } else if (this.major < another.major) {
      return -1;
    } else {
      if (this.intermediate > another.intermediate) {
        return 1;
      } else if (this.intermediate < another.intermediate) {
        return -1;
      } else {
        // Parts are compared in order, so 1.9.9 sorts below 2.0.0.
        return Integer.compare(this.minor, another.minor);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof RevisionString) {
      RevisionString other = (RevisionString) o;
      return this.major == other.major
              && this.minor == other.minor
              && this.intermediate == other.intermediate;
    } else {
      return false;
    }
  }

  public boolean isAMinorUpdateFrom (RevisionString lastOne) {
    return this.major == lastOne.major
            && this.intermediate == lastOne.intermediate
            && this.minor > lastOne.minor;
  }

  public boolean isRevisionTwoOrHigher () {
    // True for 2.0.0 and anything above it; 1.9.9 gives false.
    return this.compareTo(new RevisionString("2.0.0")) >= 0;
  }

  @Override
  public String toString() {
    return major + "." + intermediate + "." + minor;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.major);
    dest.writeInt(this.intermediate);
    dest.writeInt(this.minor);
  }

  /**
   * Rebuilds through the protected constructor, which must read ints in the order writeToParcel
   * writes them.
   */
  public static final Creator<RevisionString> CREATOR = new Creator<RevisionString>() {
    @Override
    public RevisionString createFromParcel(Parcel in) {
      return new RevisionString(in);
    }

    @Override
    public RevisionString[] newArray(int size) {
      return new RevisionString[size];
    }
  };

  protected RevisionString(Parcel in) {
    this.major = in.readInt();
    this.intermediate = in.readInt();
    this.minor = in.readInt();
  }
}
