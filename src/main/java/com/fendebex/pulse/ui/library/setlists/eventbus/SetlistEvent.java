package com.fendebex.pulse.ui.library.setlists.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Setlist;

/**
 * Event carrying the setlist to show.
 */
public class SetlistEvent {
  public final Setlist setlist;

  public SetlistEvent(Setlist setlist) {
    this.setlist = setlist;
  }
}
