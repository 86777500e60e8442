/*
 * Event object that carries a single Setlist instance in a public final field.
 */
package com.fendebex.pulse.ui.library.setlists.eventbus;

import com.fendebex.pulse.data.model.parseobjects.Setlist;

public class NewSetlistEvent {
  public final Setlist setlist;

  public NewSetlistEvent(Setlist setlist) {
    this.setlist = setlist;
  }
}
