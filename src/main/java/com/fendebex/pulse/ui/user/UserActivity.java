/*
 * Hosts the user account screens, showing one fragment in the userFragmentHolder container. The
 * fragment is chosen by the launching intent's action. To move to another screen,
 * OnFragmentInteraction starts a new instance of this activity with a different action, passes the
 * firstTime extra along, and finishes the current instance with a slide animation. After login or
 * sign-up, a first-time run goes on to OnboardingActivity and any other run just finishes. While
 * resumed, the activity listens for a local app-exit broadcast that closes the whole task.
 */
package com.fendebex.pulse.ui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.ui.about.HtmlFragment;
import com.fendebex.pulse.ui.appreview.AppFeedbackUtil;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.OnUserInteractionListener;
import com.fendebex.pulse.ui.firststeps.FirstTimeFragment;
import com.fendebex.pulse.ui.firststeps.WhatFendebexFragment;
import com.fendebex.pulse.ui.firststeps.WhyAFendebexFragment;
import com.fendebex.pulse.ui.onboarding.OnboardingActivity;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ReconnectionFailedEvent;
import com.obroro.fendebex.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UserActivity extends BaseActivity implements OnUserInteractionListener, OnFragmentInteractionListener {

    private AppFeedbackUtil appFeedbackUtil = new AppFeedbackUtil();
    /**
     * Stays null until a fragment hands its toolbar to setUpToolBar, and getToolbar returns
     * whatever was stored last.
     */
    private Toolbar toolbar;
    /**
     * Copied into every fragment this activity creates and into every intent it starts, so the
     * whole screen chain agrees on whether this is the first run.
     */
    private boolean firstTime = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Set to true on every creation, including a recreation after a configuration change.
        SharedPreferencesUtils.setBoolean(getApplicationContext(), "another_activity_opened", true);

        if(intent.getAction() != null) {
            SharedPreferencesUtils.getBoolean(getApplicationContext(), "screen_on", false);

            // Every action's screen is added to the holder in this layout.
            setContentView(R.layout.activity_user);
        } else {
            setContentView(R.layout.activity_user);
        }



        // firstTime is read from the intent on every creation, so it also holds after recreation.
        firstTime = intent.getBooleanExtra("com.fendebex.pulse.FIRST_TIME", false);

        // Fragments are added only on a fresh start. On recreation the fragment manager restores
        // the holder's fragment itself, and adding another would stack a duplicate on top of it.
        if (savedInstanceState == null) {

            if(intent.getAction() != null) {
                // This check is separate from the switch below. The first-time action has no case
                // there, so it still ends up with exactly one fragment. A non-null action that
                // matches neither this check nor any case adds nothing and leaves the holder
                // empty.
                if(intent.getAction().equals("com.fendebex.pulse.ACTION_USER_FIRST_TIME")) {
                    addFragment(FirstTimeFragment.newInstance());
                }

                // Several actions map to the same screen. Both ACTION_USER_SIGNUP and
                // ACTION_USER_NOT_CONNECTED add UserNotConnectedFragment.
                switch (intent.getAction()) {
                    case "com.fendebex.pulse.ACTION_USER_SIGNUP_START":
                        addFragment(UserParentFragment.Companion.newInstance(false, firstTime));
                        break;
                    case "com.fendebex.pulse.ACTION_USER_SIGNUP":
                        addFragment(UserNotConnectedFragment.newInstance(firstTime));
                        break;
                    // This string has to stay identical to the one set for interaction id 8 in
                    // OnFragmentInteraction, or a login request would match no case and leave the
                    // holder empty.
                    case "com.fendebex.p4ulse.ACTION_USER_LOGIN":
                        addFragment(UserLoginFragment.newInstance(firstTime));
                        break;
                    case "com.fendebex.pulse.ACTION_USER_FORGOT_PASSWORD":
                        addFragment(UserForgotPasswordFragment.newInstance(firstTime));
                        break;
                    case "com.fendebex.pulse.ACTION_USER_WHAT_FENDEBEX":
                        addFragment(WhatFendebexFragment.newInstance(firstTime));
                        break;
                    case "com.fendebex.pulse.ACTION_WHY_A_FENDEBEX_PULSE":
                        addFragment(WhyAFendebexFragment.newInstance(firstTime));
                        break;
                    case "com.fendebex.pulse.ACTION_USER_LETS_GO":
                        addFragment(UserLetsGoFragment.newInstance(firstTime));
                        break;
                    case "com.fendebex.pulse.ACTION_USER_NOT_CONNECTED":
                        addFragment(UserNotConnectedFragment.newInstance(firstTime));
                }
            } else {
                // An intent with no action gets the not-connected screen as its default.
                addFragment(UserNotConnectedFragment.newInstance(firstTime));
            }
        }
    }

    /**
     * Uses add rather than replace, so it relies on being called once per fresh creation. commit
     * only schedules the transaction, so the fragment is not in the holder yet when this returns.
     */
    private void addFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.userFragmentHolder, fragment)
                .commit();
    }

    public void setUpToolBar(Toolbar toolbar) {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);

        // setSupportActionBar should make this non-null. The check only guards the title and
        // up-button setup that follow.
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        //for during app exit sequence
        ActivityUtils.registerToLocalReceiver(this, mReceiver, makeIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();

        ActivityUtils.unregisterFromLocalReceiver(this, mReceiver);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped so Calligraphy can apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 0 goes on to a UserParentFragment in the holder.
        // Code 1, which OnFragmentInteraction uses, stops after super.
        if (resultCode == RESULT_OK){
            if (requestCode == 0) {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.userFragmentHolder);
                if (currentFragment instanceof UserParentFragment)
                    currentFragment.onActivityResult(requestCode,resultCode,data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first so it does not stay open over the screen shown next.
        hideKeyboard();

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.userFragmentHolder);

        if (currentFragment instanceof HtmlFragment) {
            finish();

        } else if (currentFragment instanceof FirstTimeFragment) {
            // Leaving the first-time screen with back stores the first_time preference as true
            // before the activity closes.
            SharedPreferencesUtils.setBoolean(getApplicationContext(), "first_time", true);

            finish();
        }



        // Whatever fragment is in the holder is treated as an OnKeyBackListener. If it reports
        // that it did not handle the key, the default back behaviour runs. If the holder is empty,
        // currentFragment is null and back does nothing.
        OnKeyBackListener backListener = ((OnKeyBackListener) currentFragment);

        if(backListener != null) {
            if(!backListener.onBackPressed()) {
                super.onBackPressed();
            }
        }

    }



    @Override
    public void OnFragmentInteraction(int eventActionId) {

        Intent intent = new Intent(this, UserActivity.class);

        switch (eventActionId) {
            case 12:
                intent.setAction("com.fendebex.pulse.ACTION_USER_SIGNUP_START");
                // setFlags replaces any existing flags, and addFlags then ORs in CLEAR_TOP. The
                // same pair is used in every case.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
                startActivityForResultWithAnimation(intent, 1);
                break;

            case 8: //Login
                intent.setAction("com.fendebex.p4ulse.ACTION_USER_LOGIN");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
                startActivityForResultWithAnimation(intent, 1);
                break;

            case 10: //SB
                intent.setAction("com.fendebex.pulse.ACTION_USER_WHAT_FENDEBEX");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
                startActivityWithAnimation(intent);
                break;

            case 11: //SBPulse
                intent.setAction("com.fendebex.pulse.ACTION_WHY_A_FENDEBEX_PULSE");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
                startActivityWithAnimation(intent);
                break;
            case 7:
                intent.setAction("com.fendebex.pulse.ACTION_USER_SIGNUP");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
                startActivityForResultWithAnimation(intent, 1);
                break;
            case 25: //Forgot password
                intent.setAction("com.fendebex.pulse.ACTION_USER_FORGOT_PASSWORD");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
                startActivityWithAnimation(intent);
                break;
            case 9: //LetsGO
                intent.setAction("com.fendebex.pulse.ACTION_USER_LETS_GO");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
                startActivityWithAnimation(intent);
                break;
        }
    }

    private void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        // The keyboard can only be hidden through a focused view's window token, so nothing
        // happens when no view has focus.
        if (currentFocus != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onLogin() {


        // The event is posted as sticky, so a subscriber that registers after this activity has
        // finished still receives the latest login event.
        EventBus.getDefault().postSticky(new UserEvent("login", true));


        // startActivityWithAnimation also finishes this activity, so it closes on both branches.
        if(firstTime) {
            Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
            startActivityWithAnimation(onboardingIntent);
        } else {
            finish();
        }
    }

    /**
     * Follows the same route as onLogin but posts no event.
     */
    public void onSignUp() {
        if(firstTime) {
            Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
            startActivityWithAnimation(onboardingIntent);
        } else {
            finish();
        }
    }

    //**** ANIMATIONS ****


    private void startActivityForResultWithAnimation(Intent intent, int requestCode) {
        // This activity finishes right after starting the other one, through
        // animateAndFinishActivity.
        startActivityForResult(intent, requestCode);
        animateAndFinishActivity();
    }

    private void startActivityWithAnimation(Intent intent) {
        startActivity(intent);

        animateAndFinishActivity();

    }

    private void animateAndFinishActivity() {
        // The transition has to be set straight after the startActivity call so it applies to that
        // launch. The new screen slides in from the right and this one slides out to the left.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        //Finish current activity
        finish();
    }

    //**** END OF ANIMATIONS ****

    //**** APP EXIT SEQUENCE ****

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // finishAffinity closes this activity and every activity below it in the task that
            // shares its affinity.
            if("com.fendebex.pulse.APP_EXITED".equals(action)){
                finishAffinity();
            }
        }
    };

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendebex.pulse.APP_EXITED");

        return intentFilter;
    }

    //**** END OF APP EXIT SEQUENCE ****



    @Override
    public void onFragmentInteraction(int interactionId) {
        //Do nothing
    }

    /**
     * This override and every callback after it, through onEvent, has an empty body, so those
     * events have no effect in this activity.
     */
    @Override
    public void onDeviceInteraction(int interactionId, PulseDevice device) {

    }

    @Override
    public void onWaveformSet(String connectionState, int[] waveform, int length) {

    }

    @Override
    public void onNameSet(String connectionState, String deviceName) {

    }

    @Override
    public void onModalitySet(String connectionState, int modality) {

    }

    @Override
    public void onRetainPulseMetronomeSettings(boolean retain) {

    }

    @Override
    public void onRGBSent(String connectionState, int color, int brightness, RevisionString revisionString) {

    }

    @Override
    public void onDiscreetModeSet(String connectionState, boolean enabled) {

    }

    @Override
    public void onLatencyTest(boolean enabled) {

    }

    @Override
    public void onLatencyAdjustment(int latency) {

    }

    @Override
    public void onPreListenRhythm(boolean staccato, float tempo, int timeSignatureTop, int nodeValue, ArrayList<Integer> beatPattern, ArrayList<Integer> metronomeAccents, boolean muteMetronome) {

    }

    @Override
    public void onMetronomeMute(boolean mute) {

    }

    @Override
    public void onMetronomeCountInEnabled(boolean enabled) {
    }

    @Override
    public void onMetronomeCountInBarsChanged(int countInBars) {

    }

    @Override
    public void onFlashLedChanged(boolean enabled) {

    }

    @Override
    public void onFullScreenOptionChanged(boolean enabled) {

    }

    @Override
    public void onScreenAlwaysOn(boolean enabled) {

    }

    @Override
    public void onDeviceConnect(String address, String name, int progress) {

    }

    @Override
    public void onDeviceDisconnect(String address) {

    }

    @Override
    public void onAbletonLinkEnabled(boolean enabled) {

    }

    @Override
    public void onAbletonLinkInAppNotificationsEnabled(boolean enabled) {

    }

    @Override
    public void onLogout(boolean purgeData) {

    }

    @Override
    public void onInteractionLock(String id, boolean lock, boolean goPro) {

    }

    @Override
    public void onMetronomeCountInVoiceEnabled(boolean enabled) {

    }

    @Override
    public void onMetronomeToneSet(boolean enabled, int maxAccents, int beatsPerMeasure) {

    }

    /**
     * This method receives ReconnectionFailedEvent only if this object has been registered with
     * the default EventBus.
     */
    @Override
    @Subscribe
    public void onEvent(ReconnectionFailedEvent event) {

    }
}
