/*
 * Base activity that shows device and link status as snackbars and dialogs, and keeps the screen
 * active while it is visible. It is registered on the default EventBus only between onResume and
 * onPause. During that time its @Subscribe handlers turn connection, disconnection,
 * failed-reconnection, low-battery and link events into snackbars, dialogs, stored preferences and
 * link flags. The link flags are read from SharedPreferences in onCreate and afterwards change
 * only through the setters. When VersionUtils.isMarshmallow is true, a timer started in onStart
 * and cancelled in onStop injects an off-screen touch every second while the window has focus.
 */
package com.fendebex.pulse.ui.base;

import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPrompt;
import com.fendebex.pulse.data.model.pojos.PromotionOverlayPromptLoadedData;
import com.fendebex.pulse.data.model.pojos.PromotionType;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkBPMCallbackEvent;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkConnectedEvent;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkNumPeersConnectedEvent;
import com.fendebex.pulse.utilities.marketing.PromotionManager;
import com.fendebex.pulse.utilities.messages.SnackbarUtils;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ConnectionEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DeviceLowBatteryEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionPowerOffEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ReconnectionFailedEvent;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.commons.util.VersionUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends ManagerActivity implements PromotionManager.LoadPromotionListener {

    private static final String TAG = "BaseActivity";

    /**
     * Holds the latest low-battery dialog so onDestroy can dismiss it; a newer dialog replaces the
     * reference.
     */
    MaterialDialog dialog;
    /**
     * Only the second flag has an initializer, but onCreate overwrites both from
     * SharedPreferences, with defaults false and true.
     */
    private boolean isAbletonLinkEnabled, isAbletonInAppNotificationsEnabled = true;
    private boolean isAbletonLinkConnected = false;

    public SnackbarUtils snackbarUtils = new SnackbarUtils();

    /**
     * Anchor view for every snackbar shown here; this class never assigns it, so it holds whatever
     * a subclass or caller stores.
     */
    public ViewGroup parentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isAbletonLinkEnabled = SharedPreferencesUtils.getBoolean(this, "ableton_link_enabled",false);
        // Both preference values are read once per onCreate, so later preference changes reach the
        // activity only through the setters.
        isAbletonInAppNotificationsEnabled = SharedPreferencesUtils.getBoolean(this, "ableton_link_in_app_notifications_enabled",true);

        if (VersionUtils.INSTANCE.isNougatOrUp()) {
            setSustainedPerformanceModeEnabledIfSupported();
        }
    }

    @Override
    public void onStart() {
        if (VersionUtils.INSTANCE.isMarshmallow()) {
            // Called before super.onStart; initFakeTouchTimer replaces any running timer, so
            // repeated starts never leave two timers.
            this.initFakeTouchTimer(); //Keep screen 'awake'
        }

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events posted while the activity is paused or
        // stopped are not delivered to it; EventBus throws when a subscriber registers twice,
        // which this pairing avoids.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // onPause already runs on the UI thread, so runOnUiThread executes smartDismiss at once,
        // before super.onPause.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbarUtils.smartDismiss();
            }
        });
        super.onPause();
    }

    @Override
    public void onStop() {
        if (VersionUtils.INSTANCE.isMarshmallow()) {
            killFakeTouchTimer();
        }
        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar home button acts like back; the item is still passed to super, and
            // super's result is returned.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    public View.OnClickListener stopReconnectClickListener = null;

    @Subscribe
    public void onEvent(ConnectionEvent event) {
        snackbarUtils.deviceConnected(parentLayout, event.name, getResources());
    }

    @Subscribe
    public void onEvent(DisconnectionEvent event) {
        // event.intended tells the snackbar whether the disconnection was requested, while the
        // power-off handler below always passes true and no listener.
        snackbarUtils.deviceDisconnected(event.intended, parentLayout, event.name, getResources(), stopReconnectClickListener);
    }

    @Subscribe
    public void onEvent(DisconnectionPowerOffEvent event) {
        snackbarUtils.deviceDisconnected(true, parentLayout, event.getName(), getResources(), null);
    }

    public DialogInterface.OnClickListener reconnectionFailedDialogOkClickListener = null;

    @Subscribe
    public void onEvent(ReconnectionFailedEvent event) {
        snackbarUtils.smartDismiss();
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);

        builder.setTitle(event.name + getResources().getString(R.string.DEVICE_POPUP_DEVICE_DISCONNECTED_INVOLUNTARILY));
        builder.setMessage(getResources().getString(R.string.DEVICE_ALERT_MESSAGE_NOT_FOUND));
        builder.setPositiveButton(R.string.DEVICE_ALERT_NOT_FOUND_TO_RECONNECT_AFFIRMATIVE_ACTION, reconnectionFailedDialogOkClickListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Subscribe
    public void onEvent(AbletonLinkBPMCallbackEvent event) {
        // Stores the latest tempo under last_set_bpm; only tempos delivered while this activity is
        // resumed are stored.
        SharedPreferencesUtils.setFloat(this, "last_set_bpm", event.getBpm());
    }

    @Subscribe
    public void onEvent(DeviceLowBatteryEvent event) {

        SbLog.log(TAG, "DeviceLowBatteryEvent caught");

        // The dialog is shown only if this activity is alive, focused and the app has a started
        // activity; otherwise the event is dropped, not queued.
        if (!this.isDestroyed() && this.hasWindowFocus() &&
                ((App)this.getApplication()).hasForegroundActivities()) {
            this.dialog = new MaterialDialog.Builder(this)
                    .title(event.getDeviceName() + " " +
                            this.getResources().getString(R.string.PERIPHERAL_BATTERY_LOW_TITLE))
                    .content(this.getResources().getString(R.string.PERIPHERAL_BATTERY_LOW_MESSAGE))
                    .positiveText(R.string.GENERAL_ACKNOWLEDGE)
                    .onPositive((dialog1, which) -> dialog1.dismiss())
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public final void onShow(final DialogInterface dialog1) {
                            // The 30000 ms (30 s) auto-dismiss is counted from when the dialog
                            // appears, not from when the event arrived.
                            BaseActivity.this.dismissDialogAfterDelay(
                                30000,
                                dialog1
                            );
                        }
                    })
                    .show();
        }

    }

    /**
     * The Handler is created on the calling thread, which needs a Looper; when called from onShow
     * that is the main thread, so the dismiss check runs there after delayInMs.
     */
    public void dismissDialogAfterDelay(int delayInMs, final DialogInterface dialog) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                //Dismiss only while still sensible (we're still in the foreground.)
                BaseActivity.this.dismissDialogIfForeground(dialog);
            }
        }, delayInMs);
    }

    public void dismissDialogIfForeground(DialogInterface dialog) {
        // For example, if the user has left the app when the 30 s delay ends, the count is 0 and
        // nothing is dismissed here; the dialog kept in the field is still dismissed in onDestroy.
        if (dialog != null && !this.isFinishing() && ((App)this.getApplication()).hasForegroundActivities()) {
            dialog.dismiss();
        }
    }

    @Subscribe
    public void disableAppReviewPrompt(Context context) {
        SharedPreferencesUtils.setBoolean(
                getApplicationContext(),
                "app_review_prompt_enabled",
                false);
    }

    @Subscribe
    public void onEvent(AbletonLinkNumPeersConnectedEvent event) {
        // Both the enable flag and the notification flag must be true; if either is false, no
        // peer-count snackbar is shown.
        if(isAbletonLinkEnabled && isAbletonInAppNotificationsEnabled)
            snackbarUtils.abletonLinksConnected(parentLayout, event.getPeersConnected(), getResources());
    }

    @Subscribe
    public void onEvent(AbletonLinkConnectedEvent event) {
        setAbletonLinkConnected(event.getConnected());
    }

    public boolean isAbletonLinkConnected() {
        return isAbletonLinkConnected;
    }
    public boolean isAbletonLinkEnabled() {
        return isAbletonLinkEnabled;
    }
    public boolean isAbletonLinkInAppNotificationsEnabled() {
        return isAbletonInAppNotificationsEnabled;
    }
    /**
     * Disabling also clears the connected flag, while enabling leaves it unchanged until an
     * AbletonLinkConnectedEvent arrives; nothing is written back to SharedPreferences.
     */
    public void setAbletonLinkEnabled(boolean abletonLinkEnabled) {
        isAbletonLinkEnabled = abletonLinkEnabled;
        if(!isAbletonLinkEnabled)
            setAbletonLinkConnected(false);
    }
    public void setAbletonLinkConnected(boolean abletonLinkConnected) {
        isAbletonLinkConnected = abletonLinkConnected;
    }
    public void setAbletonLinkInAppNotificationsEnabled(boolean abletonLinkInAppNotificationsEnabled) {
        isAbletonInAppNotificationsEnabled = abletonLinkInAppNotificationsEnabled;
    }


    private void setSustainedPerformanceModeEnabledIfSupported() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Sustained performance mode exists from API 24, so it is requested only on Nougat and up,
        // only with a non-null service and window, and only where the device reports support.
        if(powerManager != null && this.getWindow() != null) {
            if(powerManager.isSustainedPerformanceModeSupported()) {
                this.getWindow().setSustainedPerformanceMode(true);
            }
        }
    }

    //Periodically injects an off-screen touch to keep the screen awake.
    private Timer fakeTouchTimer = null;
    private Instrumentation instrumentation = null;
    /**
     * Called while a timer is running, it cancels that timer and calls itself once; the second
     * call sees a null timer and builds a new one.
     */
    private void initFakeTouchTimer(){
        if (fakeTouchTimer != null) {
            if (instrumentation == null)
                instrumentation = new Instrumentation();
            killFakeTouchTimer();//reset timer.
            initFakeTouchTimer();
            return;
        }

        if (instrumentation == null)
            instrumentation = new Instrumentation();

        fakeTouchTimer = new Timer("fakeTouchTimer");

        TimerTask fakeTouchTimerTask = new TimerTask() {

            @Override
            public void run() {
                if (instrumentation == null || fakeTouchTimer == null || instrumentation == null) return;
                // Touches are sent only while this window has input focus, so they pause while,
                // for example, a dialog holds focus.
                if (BaseActivity.this.hasWindowFocus()) {
                    try {
                        long touchDown = SystemClock.uptimeMillis();
                        // A single ACTION_DOWN at x = -100, y = -100, outside the screen, stamped
                        // with the current uptime as both its down time and its event time.
                        MotionEvent motionEventDown = MotionEvent.obtain(touchDown, touchDown, MotionEvent.ACTION_DOWN, -100, -100, 0);
                        // sendPointerSync must not run on the main thread; the Timer's own thread
                        // satisfies that, and the call waits until the event has been handled.
                        instrumentation.sendPointerSync(motionEventDown);
                        motionEventDown.recycle();
                    } catch (Exception ex) {
                        // The exception is caught inside run, so the timer keeps firing at the
                        // next tick after the failure is logged.
                        SbLog.logToCloudException("BaseActivity", "executing fakeTouch FAILED");
                        SbLog.logToCloud(ex);
                    }
                }
            }
        };

        // Fixed-rate schedule starting now with a 1000 ms period, which gives about one touch per
        // second while the window is focused.
        fakeTouchTimer.scheduleAtFixedRate(fakeTouchTimerTask, new Date(), 1000);
    }

    /**
     * cancel stops future runs, purge drops the cancelled task from the queue, and clearing both
     * fields lets initFakeTouchTimer build fresh ones; the method does nothing when no timer
     * exists.
     */
    private void killFakeTouchTimer(){
        if (fakeTouchTimer != null) {
            fakeTouchTimer.cancel();
            fakeTouchTimer.purge();
            fakeTouchTimer = null;
            instrumentation = null;
        }
    }

    @Override
    public void onPromotionLoaded(final PromotionOverlayPromptLoadedData data) {
        if (data != null) {
            PromotionOverlayPrompt prompt = data.getPromotionOverlayPrompt();
            if (prompt != null) {
                // The dialog is shown only while an activity is started, but the campaign details
                // below are stored either way.
                if (((App)this.getApplication()).hasForegroundActivities()) {
                    showMarketingPromotionDialog(prompt);
                }

                //Store details of the loaded campaign.
                if (data.getPromotionType() == PromotionType.CAMPAIGN) {

                    // The id and the name are stored independently, each only when non-null;
                    // storing the name also records the current time in ms under
                    // active_campaign_time_date.
                    String campaignId = data.getPromotionCampaignId();

                    if (campaignId != null) {
                        SharedPreferencesUtils.setString(this.getApplicationContext(),
                            "lastShownPromotionCampaign",
                            campaignId);
                    }

                    String campaignName = data.getPromotionCampaignName();

                    if(campaignName != null) {
                        SharedPreferencesUtils.setString(this.getApplicationContext(),
                                "active_campaign_name",
                                campaignName);
                        SharedPreferencesUtils.setLong(this.getApplicationContext(),
                                "active_campaign_time_date",
                                new Date().getTime());

                        if (campaignName.equals("Pulse 40% Discount")) {
                            SharedPreferencesUtils.setInt(this.getApplicationContext(),
                                    "discover_section_dummy_data_version",
                                    0);
                        }

                    }

                }


            }
        }
    }

    private void showMarketingPromotionDialog(PromotionOverlayPrompt prompt) {
        SbLog.logBreadCrumb(
                TAG, "showMarketingPromotionDialog", null);

        prompt.getLocalizedData();
    }

    @Override
    public void onDestroy() {
        // Dismisses the kept low-battery dialog before the window goes away, then clears the
        // reference so the activity no longer holds it.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        super.onDestroy();
    }
}
