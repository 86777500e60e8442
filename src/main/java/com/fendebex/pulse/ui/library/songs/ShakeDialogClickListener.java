package com.fendebex.pulse.ui.library.songs;

import android.content.DialogInterface;

/**
 * Stateless singleton; each click is passed unchanged to NewSongFragment._lambda$handleShaking$4
 * with the same dialog and button index.
 */
public final class ShakeDialogClickListener implements DialogInterface.OnClickListener {

    public static final ShakeDialogClickListener INSTANCE = new ShakeDialogClickListener();

    private ShakeDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NewSongFragment._lambda$handleShaking$4(dialog, which);
    }
}
