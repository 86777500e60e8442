package com.fendebex.pulse.ui.settings.main

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Vertical list manager of the main settings. MainSettingsAdapter announces appended device rows
 * as changed ranges rather than insertions, so predictive item animations, which would replay
 * those notifications against the old positions, are turned off.
 */
class MainSettingsLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
