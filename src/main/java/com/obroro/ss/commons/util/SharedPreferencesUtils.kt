/*
 * Keeps typed values in one private preferences file named "MY_PREFS", opened fresh by
 * getSharedPreference for every call. Each method takes a nullable Context: with null, setters
 * write nothing and getters return their default. Writes go through an editor committed with
 * apply(), so they reach disk asynchronously. Accents are stored one per index under sixteen fixed
 * keys, and getAccents reads back as many as the stored time-signature numerator says, so
 * setAccent, setAccents, the numerator reset and getAccents all rely on the same key table.
 */
package com.obroro.ss.commons.util

import android.content.Context
import android.content.SharedPreferences

import kotlin.jvm.JvmStatic

object SharedPreferencesUtils {
    @JvmStatic fun setBoolean(context: Context?, key: String, value: Boolean) {
        context?.let {
            getSharedPreferencesEditor(it)?.apply {
                putBoolean(key, value)
                apply()
            }
        }
    }

    @JvmStatic fun getBoolean(context: Context?, key: String, defaultValue: Boolean): Boolean =
        getSharedPreference(context)?.getBoolean(key, defaultValue) ?: defaultValue

    @JvmStatic fun setString(context: Context?, key: String, value: String) {
        context?.let {
            getSharedPreferencesEditor(it)?.apply {
                putString(key, value)
                apply()
            }
        }
    }

    /**
     * A missing key or a null context both give an empty string.
     */
    @JvmStatic fun getString(context: Context?, key: String): String =
        getSharedPreference(context)?.getString(key, "") ?: ""

    // A null default always yields an empty string, whatever is stored
    @JvmStatic fun getString(context: Context?, key: String, defaultValue: String?): String =
        defaultValue?.let { getSharedPreference(context)?.getString(key, it) ?: it } ?: ""

    @JvmStatic fun setInt(context: Context?, key: String, value: Int) {
        context?.let {
            getSharedPreferencesEditor(it)?.apply {
                putInt(key, value)
                apply()
            }
        }
    }

    @JvmStatic fun getInt(context: Context?, key: String, defaultInt: Int): Int =
        getSharedPreference(context)?.getInt(key, defaultInt) ?: defaultInt

    @JvmStatic fun setLong(context: Context?, key: String, value: Long) {
        context?.let {
            getSharedPreferencesEditor(it)?.apply {
                putLong(key, value)
                apply()
            }
        }
    }

    @JvmStatic fun getLong(context: Context?, key: String, defaultValue: Long): Long =
        getSharedPreference(context)?.getLong(key, defaultValue) ?: defaultValue

    @JvmStatic fun setFloat(context: Context?, key: String, value: Float) {
        context?.let {
            getSharedPreferencesEditor(it)?.apply {
                putFloat(key, value)
                apply()
            }
        }
    }

    @JvmStatic fun getFloat(context: Context?, key: String, defaultValue: Float): Float =
        getSharedPreference(context)?.getFloat(key, defaultValue) ?: defaultValue

    /**
     * accentId is an index into the key table, so it must be 0 to 15; tactonType is stored as that
     * accent's value.
     */
    @JvmStatic
    fun setAccent(context: Context?, accentId: Int, tactonType: Int) {
        context?.let {
            getSharedPreferencesEditor(it)?.apply {
                putInt(getLastSetAccentsSharedPreferencesKeys()[accentId], tactonType)
                apply()
            }
        }
    }

    /**
     * Writes all entries in one editor and applies once, so listeners see a single batch;
     * accents[i] goes under key i.
     */
    @JvmStatic
    fun setAccents(context: Context?, accents: IntArray) {
        val lastSetAccentsSharedPreferencesKeys = getLastSetAccentsSharedPreferencesKeys()
        context?.let { getSharedPreferencesEditor(it) }?.apply {
            // Iterating the indices means the lambda's second argument is already the position, so
            // the discarded first one adds nothing.
            accents.indices.forEachIndexed { _, index ->
                putInt(
                    lastSetAccentsSharedPreferencesKeys[index], accents[index]
                )
            }
            apply()
        }
    }

    /**
     * Sets every accent from index numerator up to 15 back to 0 and leaves lower indices as they
     * are; for example, numerator 3 clears keys 3 to 15.
     */
    @JvmStatic
    fun resetAccentsToStandardTactoneOnNumeratorChange(context: Context?, numerator: Int) {
        val lastSetAccentsSharedPreferencesKeys = getLastSetAccentsSharedPreferencesKeys()
        context?.let { getSharedPreferencesEditor(it) }?.apply {
            (numerator until lastSetAccentsSharedPreferencesKeys.size).forEach { index ->
                putInt(lastSetAccentsSharedPreferencesKeys[index], 0)
            }
            apply()
        }
    }

    @JvmStatic
    fun getAccents(context: Context?): IntArray {
        // Returned only when context is null: sixteen entries, the first accented.
        val defaultAccents = intArrayOf(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        if (context == null) { return defaultAccents }
        // The array length follows the stored numerator, defaulting to 4, not the size of the key
        // table.
        val numOfAccents = getSharedPreference(context)!!.getInt("last_set_time_signature_numerator", 4)
        return IntArray(numOfAccents).apply {
            val lastSetAccentsSharedPreferencesKeys = getLastSetAccentsSharedPreferencesKeys()
            // The first accent defaults to 1, all following ones to 0
            var defaultAccentValue = 1
            // With nothing stored and the default numerator, this loop yields [1, 0, 0, 0].
            for (index in 0 until numOfAccents) {
                this[index] = getSharedPreference(context)!!.getInt(
                            lastSetAccentsSharedPreferencesKeys[index], defaultAccentValue
                        )
                defaultAccentValue = 0
            }
        }
    }

    /**
     * Index i maps to "last_set_accent_i"; a new array is built on every call.
     */
    private fun getLastSetAccentsSharedPreferencesKeys(): Array<String> {
        return arrayOf(
            "last_set_accent_0", "last_set_accent_1", "last_set_accent_2", "last_set_accent_3",
            "last_set_accent_4", "last_set_accent_5", "last_set_accent_6", "last_set_accent_7",
            "last_set_accent_8", "last_set_accent_9", "last_set_accent_10", "last_set_accent_11",
            "last_set_accent_12", "last_set_accent_13", "last_set_accent_14", "last_set_accent_15"
        )
    }

    @JvmStatic
    fun remove(context: Context?, key: String) {
        getSharedPreferencesEditor(context)?.apply {
            remove(key)
            apply()
        }
    }

    private fun getSharedPreferencesEditor(context: Context?) =
        getSharedPreference(context)?.edit()

    private fun getSharedPreference(context: Context?) =
        context?.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)

    /**
     * Does nothing with a null context. The framework holds these listeners weakly, so the caller
     * must keep its own reference for callbacks to keep arriving.
     */
    @JvmStatic
    fun registerOnSharedPreferenceChangeListener(
        context: Context?,
        sharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        getSharedPreference(context)
            ?.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)
    }

    /**
     * Takes effect only when passed the same listener instance that was registered.
     */
    @JvmStatic
    fun unregisterOnSharedPreferenceChangeListener(
        context: Context?,
        sharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        getSharedPreference(context)
            ?.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)
    }

    /**
     * A missing key reads as 0, so the first call stores 1.
     */
    @JvmStatic
    fun incrementValue(context: Context?, key: String) {
        setInt(context, key, getInt(context, key, 0) + 1)
    }

    /**
     * A missing "app_review_prompt_enabled" flag counts as false, so nothing is counted until it
     * is set.
     */
    @JvmStatic
    fun incrementValueOnlyIfAppReviewPromptIsEnabled(context: Context?, key: String) {
        if (getBoolean(context, "app_review_prompt_enabled", false)) {
            incrementValue(context, key)
        }
    }
}
