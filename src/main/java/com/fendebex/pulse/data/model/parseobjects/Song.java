/*
 * A Parse-backed song record with a name and an ordered list of SongSection objects; toString
 * returns the name, so a song with no stored name prints as "-".
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Song")
public class Song extends ParseObject {

  public static final String NAME = "name";
  public static final String SECTIONS = "sections";

  @Override
  public String toString() {
    return getName();
  }

  public void setName (String name) {
    put(NAME, name);
  }

  public String getName () {
    String name = getString(NAME);
    if (name != null) {
      return name;
    } else {
      return "-";
    }
  }

  public void setSections (ArrayList<SongSection> sections) {
    put(SECTIONS, sections);
  }

  public ArrayList<SongSection> getSections () {
    List<SongSection> sections = getList(SECTIONS);
    // A copy is returned, or an empty list when the field is absent, so callers never get null and
    // edits need setSections to be stored.
    return sections != null ? new ArrayList<>(sections) : new ArrayList<>();
  }
}
