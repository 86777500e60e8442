package com.obroro.ss.commons.parse

import com.parse.ParseException
import com.obroro.ss.commons.util.SbLog

/**
 * Logs the error of a Parse callback under the given tag. Returns true when there was none, so
 * that callers go on with the result only then.
 */
fun logIfErrored(e: ParseException?, tag: String): Boolean {
    if (e != null) {
        SbLog.log(tag, "Parse error " + e.code + ": " + e.message)
        return false
    }
    return true
}
