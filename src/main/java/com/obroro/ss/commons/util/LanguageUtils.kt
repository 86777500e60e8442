package com.obroro.ss.commons.util

import java.util.Locale

object LanguageUtils {

    // Chinese locales get a script suffix: zh-Hans (default) or zh-Hant (zh_TW)
    fun getDefaultLanguageCode(): String {
        // An empty language falls back to English. A Chinese locale with the Hant script, or with
        // no script and region TW or HK, gets the -Hant suffix; any other gets -Hans.
        val languageCode = Locale.getDefault().language
        return if (languageCode.isNullOrEmpty()) {
            Locale.US.language
        } else {
            if (languageCode == Locale("zh").language) {
                languageCode + when {
                    Locale.getDefault().script == "Hant" -> "-Hant"
                    Locale.getDefault().script.isEmpty() &&
                        Locale.getDefault().country in listOf("TW", "HK") -> "-Hant"
                    else -> "-Hans"
                }
            } else {
                languageCode
            }
        }
    }
}
