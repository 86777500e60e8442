/*
 * Holds an optional error title and message as one event.
 */
package com.fendebex.pulse.ui.fota

class FotaErrorEvent (val errorTitle: String?, val errorMessage: String?) {
}
