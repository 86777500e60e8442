/*
 * A Parse-backed setlist record holding a name, an ordered list of Song objects, a position, an
 * author and raw image bytes. The getters stand in "-" for a missing name and an empty list for
 * missing songs. The selected index lives only in memory, and getSelectedSong uses it to pick from
 * the song list.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;

@ParseClassName("Setlist")
public class Setlist extends ParseObject {

  public static final String NAME = "name";
  public static final String SONGS = "songs";
  public static final String POSITION = "position";
  public static final String AUTHOR = "author";
  public static final String IMAGE_DATA = "imageFile";

  /**
   * Kept as a plain field rather than through put, so it is never stored with the object and
   * starts at 0 on every instance.
   */
  private int selectedIndex = 0;

  public void setName (String name) {
    put(NAME, name);
  }

  public String getName () {
    String result = getString(NAME);
    return result != null ? result : "-";
  }

  public void setSongs(ArrayList<Song> songs) {
    put(SONGS, songs);
  }

  public ArrayList<Song> getSongs() {
    // Returns a fresh copy, so adding or removing songs on the result changes nothing stored until
    // it is passed back through setSongs.
    return getList(SONGS) != null ? new ArrayList<>(getList(SONGS)) : new ArrayList<>();
  }

  public void setPosition (int position) {
    put(POSITION, position);
  }

  public int getPosition () {
    return getInt(POSITION);
  }

  public void setAuthor (String author) {
    put(AUTHOR, author);
  }

  public String getAuthor () {
    return getString(AUTHOR);
  }

  public void setImageFile (byte[] data) {
    put(IMAGE_DATA, data);
  }

  public byte[] getImageFile () {
    return getBytes(IMAGE_DATA);
  }

  public void setSelectedIndex (int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public Song getSelectedSong () {
    if (getSongs().size() > 0) {
      // selectedIndex must be below the song count here; getSongs is called twice and builds a new
      // copy each time.
      return getSongs().get(selectedIndex);
    } else {
      return null;
    }
  }
}
