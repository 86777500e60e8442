/*
 * Calls a named Cloud Code function in the background and turns its outcome into one of two
 * listener calls.
 */
package com.obroro.ss.commons.parse

import com.parse.FunctionCallback
import com.parse.ParseCloud

/**
 * Runs Parse Cloud Code functions and reports only whether they succeeded.
 */
object ParseUtils {

    interface ParseCloudCodeResponseListener {
        fun onSuccess()
        fun onError()
    }

    fun executeCloudCodeFun(functionName: String, params: Map<String, String>, listener: ParseCloudCodeResponseListener) {
        // The function's result is ignored; logIfErrored logs under a tag carrying the function
        // name.
        ParseCloud.callFunctionInBackground(functionName, params, FunctionCallback<Any> { _, e ->
            if (logIfErrored(e, "ParseUtils:$functionName")) listener.onSuccess() else listener.onError()
        })
    }
}
