package com.fendebex.pulse.ui.library.setlists.eventbus;

import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;

/**
 * Event asking the player to rebuild its view of the loaded setlist; reset starts it over.
 */
public class ReloadSetlistEvent {
  public final LoadedParseSetlist setlist;
  public final boolean reset;

  public ReloadSetlistEvent(LoadedParseSetlist setlist, boolean reset) {
    this.setlist = setlist;
    this.reset = reset;
  }
}
