/*
 * Plain holder that groups a setlist, two Rhythm values and playing and preset flags so they can
 * be passed as one event object; the constructor only assigns its arguments, and all fields stay
 * public and mutable.
 */
package com.fendebex.pulse.ui.metronome.eventbus;

import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.pojos.Rhythm;

public class MetronomeDataEvent {

    public LoadedParseSetlist setlist;
    public Rhythm composeRhythm;
    public Rhythm loadRhythm;
    public boolean isPlaying;
    public boolean isOnPreset;

    public MetronomeDataEvent(LoadedParseSetlist setlist, Rhythm composeRhythm, Rhythm loadRhythm,
            boolean isPlaying, boolean isOnPreset) {
        this.setlist = setlist;
        this.composeRhythm = composeRhythm;
        this.loadRhythm = loadRhythm;
        this.isPlaying = isPlaying;
        this.isOnPreset = isOnPreset;
    }
}
