package com.fendebex.pulse.ui.library.setlists.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Song;

/**
 * Event carrying the song that is to be added to a setlist.
 */
public class AddToSetlistEvent {
  public final Song song;

  public AddToSetlistEvent(Song song) {
    this.song = song;
  }
}
