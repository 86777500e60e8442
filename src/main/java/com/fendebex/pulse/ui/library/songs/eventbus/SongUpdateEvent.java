package com.fendebex.pulse.ui.library.songs.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Song;

/**
 * Event sent once an edited song was saved, with its position in the list.
 */
public class SongUpdateEvent {
  public final Song song;
  public final int position;

  public SongUpdateEvent(Song song, int position) {
    this.song = song;
    this.position = position;
  }
}
