package com.fendebex.pulse.ui.library.songs.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Song;

/**
 * Event carrying the song to edit and its position in the list.
 */
public class EditSongEvent {
  public final Song song;
  public final int position;

  public EditSongEvent(Song song, int position) {
    this.song = song;
    this.position = position;
  }
}
