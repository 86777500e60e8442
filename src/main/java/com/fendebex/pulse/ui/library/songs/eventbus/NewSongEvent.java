package com.fendebex.pulse.ui.library.songs.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Song;

/**
 * Event sent once a new song was saved.
 */
public class NewSongEvent {
  public final Song song;

  public NewSongEvent(Song song) {
    this.song = song;
  }
}
