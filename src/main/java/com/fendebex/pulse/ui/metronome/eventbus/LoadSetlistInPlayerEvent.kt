/*
 * Event carrying a loaded setlist to the player; setlist may be null.
 */
package com.fendebex.pulse.ui.metronome.eventbus

import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist

class LoadSetlistInPlayerEvent(val setlist: LoadedParseSetlist?)
