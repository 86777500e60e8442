package com.fendebex.pulse.ui.library.setlists.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import java.util.ArrayList;

/**
 * Event sent once songs were added to a setlist.
 */
public class AddedToSetlistEvent {
  public final Setlist setlist;
  public final ArrayList<Song> songs;

  public AddedToSetlistEvent(Setlist setlist, ArrayList<Song> songs) {
    this.setlist = setlist;
    this.songs = songs;
  }
}
