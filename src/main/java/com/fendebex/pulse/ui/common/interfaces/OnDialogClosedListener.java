/*
 * Receives the value picked when a dialog closes: instrument, instrument type, level or birthday.
 */
package com.fendebex.pulse.ui.common.interfaces;

import java.util.Date;

public interface OnDialogClosedListener {
    void onInstrumentSet(String instrument);
    void onInstrumentTypeSet(int instrumentType);
    void onLevelSet(String level);
    void onBirthdayset(Date birthday);
}
