package com.fendebex.pulse.ui.library.setlists.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Setlist;

/**
 * Event sent once a setlist was deleted, with its position in the list.
 */
public class DeleteSetlistEvent {
  public final Setlist setlist;
  public final int position;

  public DeleteSetlistEvent(Setlist setlist, int position) {
    this.setlist = setlist;
    this.position = position;
  }
}
