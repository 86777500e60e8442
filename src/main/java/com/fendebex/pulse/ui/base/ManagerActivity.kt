/*
 * Base activity that reacts to an app-update-required event by showing a dialog the user cannot
 * cancel. Accepting first tries an update through Google Play. If that call returns false, it asks
 * the update server to check, passing true as the second argument.
 */
package com.fendebex.pulse.ui.base

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.fendebex.pulse.utilities.AppUpdateUtils
import com.fendebex.pulse.utilities.updateAppThroughGooglePlay
import com.fendebex.pulse.utilities.sbpulse.eventbus.AppUpdateRequiredEvent
import com.obroro.fendebex.R

import org.greenrobot.eventbus.Subscribe

abstract class ManagerActivity : AppCompatActivity() {

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	@Suppress("UNUSED_PARAMETER")	// event used by EventBus
	@Subscribe
	fun onEvent(event: AppUpdateRequiredEvent) {
		// cancelable(false) stops back presses and outside taps from closing the dialog, so the
		// user must pick a button. The negative button has no callback attached.
		MaterialDialog.Builder(this)
				.cancelable(false)
				.title(R.string.DEVICE_ALERT_TITLE_APP_UPDATE_NECESSARY)
				.content(R.string.DEVICE_ALERT_MESSAGE_APP_UPDATE_NECESSARY)
				.positiveText(R.string.UPDATE_AVAILABLE_AGREE)
				.negativeText(R.string.DEVICE_ALERT_BUTTON_APP_UPDATE_NECESSARY_ACKNOWLEDGE)
				.onPositive { _, _ ->
					if (!this@ManagerActivity.updateAppThroughGooglePlay()) {
						AppUpdateUtils.getInstance().checkForUpdateOnSbServer(this@ManagerActivity, true)
					}
				}
				.show()
	}
}
