/*
 * Holds string constants only, grouped by the feature they relate to, and there is no logic in
 * this file. Each value is distinct from every other, so no two names share a key, and any new
 * constant must keep that true.
 */
package com.obroro.ss.commons.util

/**
 * Each const val is inlined into Kotlin and Java call sites at compile time, so changing a value
 * needs those callers recompiled. Data keyed by these constants is matched on the string value,
 * not on the constant name. Renaming a constant is therefore harmless, but changing its string
 * cuts off anything saved under the old one.
 */
object SharedPrefConstants {
    /**
     * Uppercase, unlike the lowercase snake_case entries, which are only this and
     * DEVICE_FIRST_CONNECTION.
     */
    const val PREFERENCES = "MY_PREFS"

    const val FIRST_TIME = "first_time"

    // DEVICES RELATED
    const val DEVICE_ADDED = "device_added"
    const val LAST_DEVICE_CONNECTED = "last_device_connected"
    const val DEVICE_ADDRESSES = "device_addresses"

    /**
     * The value omits the word "default" that appears in the constant name.
     */
    const val DEFAULT_RHYTHMS_CREATED = "rhythms_created"

    // SETTINGS SPECIFIC
    const val LED_FLASH = "led_flash"
    const val SCREEN_FLASH = "screen_flash"
    const val SCREEN_ON = "screen_on"
    const val LIGHT_THEME = "light_theme"
    /**
     * The value drops the "has" that appears in the name.
     */
    const val ANOTHER_ACTIVITY_HAS_OPENED = "another_activity_opened"

    const val APP_REVIEW_PROMPT_ENABLED = "app_review_prompt_enabled"
    const val NEVER_IGNORE_BATTERY_OPTIMIZATIONS = "never_ignore_battery_optimizations"

    /**
     * Three indexed series covering 0 to 2 share a prefix but never collide. For example,
     * "metronome_accent_0" and "metronome_accent_id_0" are separate keys.
     */
    const val METRONOME_ACCENT_0 = "metronome_accent_0"
    const val METRONOME_ACCENT_1 = "metronome_accent_1"
    const val METRONOME_ACCENT_2 = "metronome_accent_2"

    const val METRONOME_VIBRATION_ACCENT_0 = "metronome_vibration_accent_0"
    const val METRONOME_VIBRATION_ACCENT_1 = "metronome_vibration_accent_1"
    const val METRONOME_VIBRATION_ACCENT_2 = "metronome_vibration_accent_2"
    const val METRONOME_LIGHT_ACCENT_0 = "metronome_light_accent_0"
    const val METRONOME_LIGHT_ACCENT_1 = "metronome_light_accent_1"
    const val METRONOME_LIGHT_ACCENT_2 = "metronome_light_accent_2"


    const val METRONOME_ACCENT_ID_0 = "metronome_accent_id_0"
    const val METRONOME_ACCENT_ID_1 = "metronome_accent_id_1"
    const val METRONOME_ACCENT_ID_2 = "metronome_accent_id_2"



    const val LAST_SET_TIME_SIGNATURE_NUMERATOR = "last_set_time_signature_numerator"
    const val LAST_SET_TIME_SIGNATURE_DENOMINATOR = "last_set_time_signature_denominator"
    const val LAST_SET_SUBDIVISION = "last_set_subdivision"
    const val LAST_SET_BPM = "last_set_bpm"
    const val LAST_SET_BPM_PRESET = "last_set_bpm_preset"

    /**
     * There are sixteen keys, indexed 0 through 15. Because each is a separate constant, code must
     * map an index to a name, and no key exists for index 16 or above.
     */
    const val LAST_SET_ACCENT_0 = "last_set_accent_0"
    const val LAST_SET_ACCENT_1 = "last_set_accent_1"
    const val LAST_SET_ACCENT_2 = "last_set_accent_2"
    const val LAST_SET_ACCENT_3 = "last_set_accent_3"
    const val LAST_SET_ACCENT_4 = "last_set_accent_4"
    const val LAST_SET_ACCENT_5 = "last_set_accent_5"
    const val LAST_SET_ACCENT_6 = "last_set_accent_6"
    const val LAST_SET_ACCENT_7 = "last_set_accent_7"
    const val LAST_SET_ACCENT_8 = "last_set_accent_8"
    const val LAST_SET_ACCENT_9 = "last_set_accent_9"
    const val LAST_SET_ACCENT_10 = "last_set_accent_10"
    const val LAST_SET_ACCENT_11 = "last_set_accent_11"
    const val LAST_SET_ACCENT_12 = "last_set_accent_12"
    const val LAST_SET_ACCENT_13 = "last_set_accent_13"
    const val LAST_SET_ACCENT_14 = "last_set_accent_14"
    const val LAST_SET_ACCENT_15 = "last_set_accent_15"

    const val SETLISTS_UPDATED = "setlists_updated"
    const val SONGSECTION_DENOMINATORS_UPDATED = "songsection_denominators_updated"
    const val METRONOME_TONES_UPDATED = "metronome_tones_updated"
    const val METRONOME_STOPPED = "metronome_stopped"

    const val SONG_SUCCESSFULLY_CREATED = "song_successfully_created"
    const val SONG_SUCCESSFULLY_EDITED = "song_successfully_edited"
    const val SETLIST_SUCCESSFULLY_CREATED = "setlist_successfully_created"
    const val SETLIST_SUCCESSFULLY_EDITED = "setlist_successfully_edited"

    // FEATURE FLAG
    const val AUDIO_LATENCY_ADJUSTMENT = "audio_latency_adjustment"
    const val SHAKE_TO_RESET = "shake_to_reset"
    const val FENDEBEX_WHEEL = "fendebex_wheel"
    const val MIDI_ENABLED = "midi_enabled"
    const val MIDI_CHANNEL = "midi_channel"
    const val MIDI_CLOCK_INPUT_SYNC_ENABLED = "midi_clock_input_sync_enabled"
    const val MIDI_CLOCK_OUTPUT_SYNC_ENABLED = "midi_clock_output_sync_enabled"
    const val METRONOME_COUNT_IN_ENABLED = "metronome_count_in_enabled"
    const val METRONOME_COUNT_IN_NUM_BARS = "metronome_count_in_num_bars"
    const val METRONOME_COUNT_IN_VOICE_ENABLED = "metronome_count_in_voice_enabled"

    const val METRONOME_MUTE = "metronome_mute"

    const val APP_OPENED_COUNT = "app_opened_count"

    const val ACTIVE_CAMPAIGN_NAME = "active_campaign_name"
    const val ACTIVE_CAMPAIGN_TIME_DATE = "active_campaign_time_date"

    const val ANALYTICS_OPT_OUT = "analytics_opt_out"

    const val USE_AUTO_BOND_FIXES_FOR_METRONOME_DEVICE = "use_auto_bond_fixes_for_metronome_device"

    // ANALYTICS RELATED
    const val ANALYTICS_CONDITIONS_MET_FOR_TRACKING = "analytics_conditions_met_for_tracking"
    /**
     * Here and in the next four keys, the values drop the ANALYTICS_ prefix and are worded
     * differently from the names, so search by value when tracing stored data.
     */
    const val ANALYTICS_APP_OPEN_ON_DISTINCT_DAYS_COUNT = "number_of_app_opens_on_distinct_days"
    const val ANALYTICS_NUMBER_OF_DISTINCT_DAYS_APP_OPENED = "number_of_distinct_days_app_opened"
    /**
     * The value is singular "session" although the name says sessions count.
     */
    const val ANALYTICS_METRONOME_VALID_SESSIONS_COUNT = "metronome_valid_session"
    /**
     * The value describes a time in ms while the name says date, so name and value differ.
     */
    const val ANALYTICS_LAST_APP_OPENED_DATE = "app_last_opened_time_in_ms"
    const val ANALYTICS_LAST_METRONOME_SESSION_DAY = "last_metronome_session_day"
    const val ANALYTICS_LAST_METRONOME_SESSION_DAY_WITH_DEVICE = "last_metronome_session_day_with_device"


    const val LAST_APP_VERSION_NAME = "last_app_version_name"
    const val TIMES_SINCE_UPDATE_NOTICE = "times_since_update_notice"

    const val DISCOVER_SECTION_VIEWED = "discover_section_viewed"
    const val DISCOVER_SECTION_DUMMY_DATA_VERSION = "discover_section_dummy_data_version"

    const val ABLETON_LINK_ENABLED = "ableton_link_enabled"
    const val ABLETON_LINK_CONNECTED = "ableton_link_connected"
    const val ABLETON_LINK_IN_APP_NOTIFICATIONS_ENABLED = "ableton_link_in_app_notifications_enabled"

    const val DATE_FIRST_USE = "date_first_use"
    const val APP_INSTALLED_DATE = "app_installed_date"

    const val DISCOVER_SECTION_DUMMY_DATA_SAVED = "discover_section_dummy_data_saved"




    /**
     * The value's wording differs entirely from the constant name.
     */
    const val PRODUCT_CAMPAIGN_STATE = "kickstarter_campaign_state"


    const val ONBOARDING_FIRMWARE_UPDATE_AVAILABLE_DEVICE_CONNECTED = "onboarding_firmware_update_available_device_connected"

    const val USER_CHOSEN_LANGUAGE = "user_chosen_language"

    // Analytics related
    const val DEVICE_FIRST_CONNECTION = "Device First Connection"
}
