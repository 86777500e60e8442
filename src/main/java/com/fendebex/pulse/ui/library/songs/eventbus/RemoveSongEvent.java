package com.fendebex.pulse.ui.library.songs.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Song;

/**
 * Event sent once a song was removed from a setlist, with its position there.
 */
public class RemoveSongEvent {
  public final Song song;
  public final int position;

  public RemoveSongEvent(Song song, int position) {
    this.song = song;
    this.position = position;
  }
}
