package com.fendebex.pulse.ui.library.setlists.eventbus;

import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;

/**
 * Event asking the player to load a setlist; reset starts it over from its selected song.
 */
public class LoadSetlistEvent {
  public final LoadedParseSetlist setlist;
  public final boolean reset;

  public LoadSetlistEvent(LoadedParseSetlist setlist, boolean reset) {
    this.setlist = setlist;
    this.reset = reset;
  }
}
