package com.obroro.ss.commons.util

import java.util.Locale

object LanguageUtils {

    // Chinese locales get a script suffix: zh-Hans (default) or zh-Hant (zh_TW)
    fun getDefaultLanguageCode(): String {
        // An empty language falls back to English. Any Chinese locale other than zh_TW gets the
        // -Hans suffix.
        val languageCode = Locale.getDefault().language
        return if (languageCode.isNullOrEmpty()) {
            Locale.US.language
        } else {
            if (languageCode == Locale("zh").language) {
                languageCode + when (Locale.getDefault().toString()) {
                    "zh_CN" -> "-Hans"
                    "zh_TW" -> "-Hant"
                    else -> "-Hans"
                }
            } else {
                languageCode
            }
        }
    }
}
