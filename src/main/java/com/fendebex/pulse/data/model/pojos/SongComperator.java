package com.fendebex.pulse.data.model.pojos;

import com.fendebex.pulse.data.model.parseobjects.Song;

import java.util.Comparator;

/**
 * Orders songs alphabetically by name, ignoring case, for the letter-grouped song lists. Songs
 * without a name come first.
 */
public class SongComperator implements Comparator<Song> {

  @Override
  public int compare(Song first, Song second) {
    String firstName = first.getName() == null ? "" : first.getName();
    String secondName = second.getName() == null ? "" : second.getName();
    return firstName.compareToIgnoreCase(secondName);
  }
}
