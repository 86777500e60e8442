package com.fendebex.pulse.ui.library.songs.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Song;

/**
 * Event sent once a song was deleted, with its position in the list.
 */
public class DeleteSongEvent {
  public final Song song;
  public final int position;

  public DeleteSongEvent(Song song, int position) {
    this.song = song;
    this.position = position;
  }
}
