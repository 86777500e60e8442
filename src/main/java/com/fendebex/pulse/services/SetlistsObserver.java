/*
 * Singleton lifecycle observer that casts each changed value to a raw List and passes it to
 * SBService.setlists_onChanged.
 */
package com.fendebex.pulse.services;

import androidx.lifecycle.Observer;

import java.util.List;

final public class SetlistsObserver implements Observer {
    public static final SetlistsObserver INSTANCE = new SetlistsObserver();

    private SetlistsObserver() {

    }

    @Override
    public final void onChanged(Object value) {
        SBService.setlists_onChanged((List) value);
    }
}
