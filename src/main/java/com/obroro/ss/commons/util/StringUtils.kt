package com.obroro.ss.commons.util

import android.util.Patterns

/**
 * String checks and clean-ups for the account and feedback screens.
 */
object StringUtils {

    /**
     * True when the whole string is one e-mail address.
     */
    @JvmStatic
    fun checkEmail(email: String?): Boolean = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * An address as typed, made comparable: lower case, with every space removed.
     */
    @JvmStatic
    fun lowerCaseAndNoSpaces(text: String): String = text.lowercase().replace(" ", "")

    /**
     * The text with each occurrence of target replaced, or the text itself when target is absent.
     */
    @JvmStatic
    fun replaceIfContains(text: String, target: String, replacement: String): String =
        if (text.contains(target)) text.replace(target, replacement) else text
}
