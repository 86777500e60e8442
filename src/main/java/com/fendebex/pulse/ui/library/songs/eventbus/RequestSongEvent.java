package com.fendebex.pulse.ui.library.songs.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Setlist;

/**
 * Event asking for a song to be picked for the setlist.
 */
public class RequestSongEvent {
  public final Setlist setlist;

  public RequestSongEvent(Setlist setlist) {
    this.setlist = setlist;
  }
}
