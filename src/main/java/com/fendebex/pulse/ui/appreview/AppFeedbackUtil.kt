/*
 * Decides when to ask the user for an app review and shows the feedback dialogs that lead to it.
 * Usage counters and an install timestamp are kept in shared preferences.
 * resetAppReviewPromptTriggersAndEnableIt restarts them, and registerTriggerChangeListener
 * attaches a listener that checks the AppReviewConstants thresholds on each preference write and
 * posts a ShowAppReviewEvent on the default EventBus once all of them are met.
 * showHowDoYouFeelDialog offers a happy and an unhappy choice, and either one calls
 * showAppReviewPrompt, which closes that dialog and opens AppReviewDialog. The instance holds the
 * listener and the dialog, so unregistering must go through the instance that registered.
 */
package com.fendebex.pulse.ui.appreview

import android.content.Context
import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentManager
import com.afollestad.materialdialogs.MaterialDialog
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.fendebex.pulse.ui.appreview.eventbus.ShowAppReviewEvent
import com.obroro.fendebex.R
import java.util.Calendar
import java.util.Date
import org.greenrobot.eventbus.EventBus

class AppFeedbackUtil {

  /**
   * Built on the first showHowDoYouFeelDialog call and reused afterwards, so later calls keep the
   * first title.
   */
  private lateinit var dialogFeedback: MaterialDialog

  /**
   * Keeps the exact object that was registered so it can be removed later; null while none is
   * registered.
   */
  private var triggerChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

  /**
   * Adds numberOfDays to the stored install time and checks that the result is not in the future.
   * For example, an install at noon on the 1st with 7 days becomes true from noon on the 8th. With
   * no stored date the time is 0, so the result is true at once; a null context gives false.
   */
  fun isCurrentDatePastNDaysFromInstallDate(context: Context?, numberOfDays: Int): Boolean {
    if (context == null) return false

    val installDate =
      Date(SharedPreferencesUtils.getLong(context, "app_installed_date", 0L))
    val calendar = Calendar.getInstance()
    calendar.time = installDate
    calendar.add(Calendar.DAY_OF_MONTH, numberOfDays)

    return (calendar.timeInMillis <= System.currentTimeMillis())
  }

  /**
   * Sets the install time to now and zeroes every counter the listener reads, so the day and
   * interaction thresholds count afresh from this call.
   */
  fun resetAppReviewPromptTriggersAndEnableIt(context: Context?) {
    context?.run {
      SharedPreferencesUtils.setBoolean(this, "app_review_prompt_enabled", true)
      SharedPreferencesUtils.setLong(this, "app_installed_date", System.currentTimeMillis())
      SharedPreferencesUtils.setInt(this, "app_opened_count", 0)
      SharedPreferencesUtils.setInt(this, "metronome_stopped", 0)
      SharedPreferencesUtils.setInt(this, "song_successfully_created", 0)
      SharedPreferencesUtils.setInt(this, "song_successfully_edited", 0)
      SharedPreferencesUtils.setInt(this, "setlist_successfully_created", 0)
      SharedPreferencesUtils.setInt(this, "setlist_successfully_edited", 0)
    }
  }

  /**
   * Does nothing for a null context; the listener keeps this context for its install-date check.
   */
  fun registerTriggerChangeListener(context: Context?) {
    context?.let {
      val listener = getOnSharedPreferenceChangeListener(
        it
      )
      triggerChangeListener = listener
      SharedPreferencesUtils.registerOnSharedPreferenceChangeListener(
        it,
        listener
      )
    }
  }

  fun unregisterTriggerChangeListener(context: Context?) {
    // Returns early when nothing is registered; with a null context the reference is kept, so a
    // later call can still remove it.
    val listener = triggerChangeListener ?: return
    context?.let {
      SharedPreferencesUtils.unregisterOnSharedPreferenceChangeListener(
        it,
        listener
      )
      triggerChangeListener = null
    }
  }

  private fun getOnSharedPreferenceChangeListener(context: Context?): SharedPreferences.OnSharedPreferenceChangeListener {
    // Runs after any preference write, including the counter increments themselves, so the check
    // happens as soon as the last threshold is reached.
    return SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
      // app review dialog conditions 1: current date is at least 7 days past installation date
      val numberOfTimesAppOpened = preferences.getInt("app_opened_count", 0)
      val numberOfTimesMetronomeStopped = preferences.getInt("metronome_stopped", 0)
      val numberOfSongsSuccessfullyCreated = preferences.getInt("song_successfully_created", 0)
      val numberOfSongsSuccessfullyEdited = preferences.getInt("song_successfully_edited", 0)
      val numberOfSetlistsSuccessfullyCreated =
        preferences.getInt("setlist_successfully_created", 0)
      val numberOfSetlistsSuccessfullyEdited = preferences.getInt("setlist_successfully_edited", 0)

      val currentDatePastSevenDaysFromInstallDate =
        isCurrentDatePastNDaysFromInstallDate(context, AppReviewConstants.numberOfDaysInstalledBeforeTrigger)
      // app review dialog conditions 2: app review dialog should be enabled at this point in time
      val isAppReviewPromptEnabled = preferences.getBoolean("app_review_prompt_enabled", false)

      // For example, 3 opens, 7 days since install, the prompt enabled, and 2 metronome stops plus
      // 1 created song plus 1 edited setlist summing to 4 meet every threshold. Nothing here
      // disables the prompt, so each later write that still meets them posts again.
      if (numberOfTimesAppOpened >= AppReviewConstants.numberOfTimesAppOpenedBeforeTrigger &&
        currentDatePastSevenDaysFromInstallDate &&
        isAppReviewPromptEnabled &&
        numberOfTimesMetronomeStopped + numberOfSongsSuccessfullyCreated + numberOfSongsSuccessfullyEdited + numberOfSetlistsSuccessfullyEdited + numberOfSetlistsSuccessfullyCreated >= AppReviewConstants.numberOfUserInteractionsBeforeTrigger
      ) {
        // The second flag is true only when the write that triggered the check was to
        // "metronome_stopped".
        EventBus.getDefault()
          .post(ShowAppReviewEvent(true, key == "metronome_stopped"))
      }
    }
  }

  fun showHowDoYouFeelDialog(
    context: Context?,
    supportFragmentManager: FragmentManager,
    dialogTitle: String
  ) {
    // Both code points are above 0xFFFF, so toChars returns a surrogate pair that String joins
    // into one character.
    val emojiHappy = String(Character.toChars(0x1F603))
    val emojiUnhappy = String(Character.toChars(0x1F614))

    context?.run {
      if (!this@AppFeedbackUtil::dialogFeedback.isInitialized) {
        // Build the dialog initially, make sure, it's only created once
        dialogFeedback = MaterialDialog.Builder(this)
          .title(dialogTitle)
          .customView(R.layout.dialog_feedback_emotion, true)
          .negativeText(R.string.cancel)
          .onNegative { dialog, _ -> dialog.dismiss() }
          .build()
      }

      // set emoticons
      dialogFeedback.customView?.run {

        // Text and click listeners are set again on every call, replacing the earlier ones, so the
        // latest fragment manager is used.
        val emojiHappyTextView: EmojiAppCompatTextView? = findViewById(R.id.appFeedbackHappyEmojiTextView)
        emojiHappyTextView?.text = emojiHappy

        val emojiUnhappyTextView: EmojiAppCompatTextView? = findViewById(R.id.appFeedbackUnhappyEmojiTextView)
        emojiUnhappyTextView?.text = emojiUnhappy

        val emojiHappyClickableLayout: LinearLayout? = findViewById(R.id.appFeedbackHappyLinearLayout)
        emojiHappyClickableLayout?.setOnClickListener {
          showAppReviewPrompt(supportFragmentManager, true)
        }
        val emojiUnhappyClickableLayout: LinearLayout? = findViewById(R.id.appFeedbackUnhappyLinearLayout)
        emojiUnhappyClickableLayout?.setOnClickListener {
          showAppReviewPrompt(supportFragmentManager, false)
        }
      }

      // The isShowing check avoids calling show on a dialog that is already on screen.
      if (!dialogFeedback.isShowing) {
        dialogFeedback.show()
      }
    }
  }

  fun showAppReviewPrompt(supportFragmentManager: FragmentManager, isHappy: Boolean) {
    // The isInitialized guard lets this run before any feedback dialog was built, where reading
    // the lateinit field would throw.
    if (this::dialogFeedback.isInitialized) {
      dialogFeedback.dismiss()
    }
    // The "appReviewDialog" tag identifies the shown fragment within the given manager.
    AppReviewDialog.newInstance(isHappy).show(supportFragmentManager, "appReviewDialog")
  }
}
