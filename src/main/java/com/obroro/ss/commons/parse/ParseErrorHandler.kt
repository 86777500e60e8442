package com.obroro.ss.commons.parse

import com.parse.ParseException
import com.parse.ParseUser
import com.obroro.ss.commons.util.SbLog

/**
 * Common handling of errors from Parse calls: every error is logged, and an invalid session token
 * logs the user out, since no later call with that session can succeed.
 */
object ParseErrorHandler {

    private const val TAG = "ParseErrorHandler"

    fun handleParseError(e: ParseException?) {
        if (e == null) return
        SbLog.log(TAG, "Parse error " + e.code + ": " + e.message)
        if (e.code == ParseException.INVALID_SESSION_TOKEN) {
            ParseUser.logOutInBackground()
        }
    }
}
