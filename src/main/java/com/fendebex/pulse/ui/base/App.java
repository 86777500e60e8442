/*
 * Sets up process-wide services when the application starts and tracks whether any activity is
 * visible. onCreate stores the application context for the static getters, installs the default
 * EventBus, registers the Parse model subclasses before initializing Parse, sets the default font,
 * and registers a job factory with android-job. A lifecycle callback counts started activities in
 * activityCount. When the count goes from zero to one, it sends the APP_VISIBLE action to
 * SBService. When the count drops to zero and is still zero 500 ms later, it sends
 * ACTION_TRACK_SESSIONS. hasForegroundActivities exposes the count, and BaseActivity uses it to
 * decide whether to show or dismiss dialogs.
 */
package com.fendebex.pulse.ui.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.ParseSection;
import com.fendebex.pulse.data.model.parseobjects.ParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.ParseSong;
import com.fendebex.pulse.data.model.parseobjects.Promotion;
import com.fendebex.pulse.data.model.parseobjects.PromotionCampaign;
import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPrompt;
import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPromptImpression;
import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPromptLocalizedData;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.utilities.BPMCallbackFromAbletonLinkJob;
import com.fendebex.pulse.utilities.OnboardingPowerOnSBPNotFoundHotFixJob;
import com.fendebex.pulse.utilities.background.BackgroundServicesUtils;
import com.obroro.fendebex.R;
import com.obroro.ss.discover.repository.model.DiscoverCard;
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader;
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader2;
import com.obroro.ss.discover.repository.model.DiscoverCardContentImage;
import com.obroro.ss.discover.repository.model.DiscoverCardContentImageLocalizedData;
import com.obroro.ss.discover.repository.model.DiscoverCardContentText;
import com.obroro.ss.discover.repository.model.DiscoverCardContentTextLocalizedData;
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideo;
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideoLocalizedData;
import com.obroro.ss.discover.repository.model.DiscoverCardContentWeb;
import com.obroro.ss.discover.repository.model.DiscoverCardImpression;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SbTimeUtils;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends MultiDexApplication {

    private String TAG = App.class.getSimpleName();


    private static App instance;
    /**
     * Application context set in onCreate; the static getters return null if called before
     * App.onCreate has run.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Must run before any EventBus.getDefault() call in the process, because
        // installDefaultEventBus throws if a default bus already exists; it also turns off the log
        // line printed for events nobody subscribes to.
        this.initializeEventbus();
        this.initializeParse();


        // Sets the default font for text views, while the R.attr.fontPath attribute lets a layout
        // choose another font per view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/reg")
                .setFontAttrId(R.attr.fontPath)
                .build());
        instance = this;

        // Registered in Application.onCreate, before any activity exists, so every onStart and
        // onStop is seen and activityCount stays paired.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // Jobs are only built through the creator registered here, so this must be in place before
        // android-job runs any scheduled job.
        initializeJobCreatorByEvernote();

        /* Enable vector drawable support on older devices */
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    }

    private void checkAndIncrementNumberOfDistinctDaysAppWasOpened() {

        boolean conditionsMet = SharedPreferencesUtils.getBoolean(getApplicationContext(),
            "analytics_conditions_met_for_tracking",
                false);

        if (!conditionsMet) {

            long lastAppOpenedTimeInMs = SharedPreferencesUtils.getLong(getApplicationContext(),
                "app_last_opened_time_in_ms",
                    0);

            if (lastAppOpenedTimeInMs > 0) {
                boolean openedEarlierToday = SbTimeUtils.INSTANCE.isSameDayAsToday(
                    new Date(lastAppOpenedTimeInMs));

                if (!openedEarlierToday) {
                    SharedPreferencesUtils.incrementValue(getApplicationContext(),
                        "number_of_distinct_days_app_opened");
                    SharedPreferencesUtils.setLong(getApplicationContext(),
                        "app_last_opened_time_in_ms",
                        System.currentTimeMillis());
                }
            } else {
                SharedPreferencesUtils.setLong(getApplicationContext(),
                    "app_last_opened_time_in_ms",
                    System.currentTimeMillis());
            }

        }

    }

    private void initializeEventbus() {
        EventBus.builder()
                .logNoSubscriberMessages(false)
                .installDefaultEventBus();
    }

    private void initializeParse() {

        // The local datastore and every subclass registration must come before Parse.initialize
        // below, so that queries return these typed classes instead of plain ParseObject.
        Parse.enableLocalDatastore(this);

        // With automatic users, ParseUser.getCurrentUser() returns an anonymous user instead of
        // null when nobody has logged in.
        ParseUser.enableAutomaticUser();

        ParseObject.registerSubclass(ParseSong.class);
        ParseObject.registerSubclass(ParseSection.class);
        ParseObject.registerSubclass(ParseSetlist.class);
        ParseObject.registerSubclass(Song.class);
        ParseObject.registerSubclass(SongSection.class);
        ParseObject.registerSubclass(Setlist.class);

        ParseObject.registerSubclass(LoadedParseSetlist.class);

        // The promotion and discover models, so their queries and the mock discover data build them.
        ParseObject.registerSubclass(Promotion.class);
        ParseObject.registerSubclass(PromotionCampaign.class);
        ParseObject.registerSubclass(PromotionOverlayPrompt.class);
        ParseObject.registerSubclass(PromotionOverlayPromptImpression.class);
        ParseObject.registerSubclass(PromotionOverlayPromptLocalizedData.class);
        ParseObject.registerSubclass(DiscoverCard.class);
        ParseObject.registerSubclass(DiscoverCardImpression.class);
        ParseObject.registerSubclass(DiscoverCardContentImage.class);
        ParseObject.registerSubclass(DiscoverCardContentHeader.class);
        ParseObject.registerSubclass(DiscoverCardContentHeader2.class);
        ParseObject.registerSubclass(DiscoverCardContentText.class);
        ParseObject.registerSubclass(DiscoverCardContentVideo.class);
        ParseObject.registerSubclass(DiscoverCardContentWeb.class);
        ParseObject.registerSubclass(DiscoverCardContentImageLocalizedData.class);
        ParseObject.registerSubclass(DiscoverCardContentTextLocalizedData.class);
        ParseObject.registerSubclass(DiscoverCardContentVideoLocalizedData.class);

        // Connects the SDK to the server, which is read from a system property with a fixed
        // default, and turns on the local store for pinned objects.
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                // The system property points the app at another server, e.g. a local one for tests.
                .server(System.getProperty("com.obroro.fendebex.parseServer", "https://parse.example"))
                .enableLocalDataStore()
                .build());
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Returns the same value as getAppContext.
     */
    public static Context getContext() {
        return context;
    }

    public static final int WALLET_ENVIRONMENT = 3;
    public static final String ANDROID_PAY_FLOW = "com.fendebex.pulse.shopify.androidpayflow";

    /**
     * Changed only by the lifecycle callbacks below, which run on the main thread.
     */
    int activityCount = 0;
    /**
     * True while at least one activity is started; for example, the count is 1 after a first
     * onStart and 0 again after its onStop.
     */
    public boolean hasForegroundActivities() {
        return activityCount > 0;
    }

    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

            // Incremented on start and decremented on stop, so zero means no activity is visible.
            boolean wasInBackground = (activityCount == 0);

            activityCount++;

            if(wasInBackground) {

                // startService delivers this intent to SBService's onStartCommand and starts the
                // service first if it is not running.
                Intent workAppVisibilityIntent =
                        new Intent(App.this, SBService.class);
                workAppVisibilityIntent.setAction("com.fendebex.pulse.APP_VISIBLE");
                App.this.startService(workAppVisibilityIntent);

                SbLog.log("Lifecycle", "App is now visible");
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

            // With two started activities, the first stop leaves the count at 1, and only the last
            // stop reaches 0 and schedules the check.
            activityCount--;
            if(activityCount == 0) {

                //Re-check after a short delay before reporting the app as backgrounded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(activityCount == 0) {
                            Intent workTrackUserSession = new Intent(App.this, SBService.class);
                            workTrackUserSession.setAction("com.fendebex.pulse.ACTION_TRACK_SESSIONS");
                            App.this.startService(workTrackUserSession);

                            SbLog.log("Lifecycle", "App is now in the background");
                        }

                    }
                }, 500);

            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    private void initializeJobCreatorByEvernote() {
        // android-job builds each scheduled job from its tag.
        JobManager.create(this).addJobCreator(new JobCreator() {
            @Override
            public Job create(String tag) {
                // Each tag scheduled elsewhere needs a case here, and each call returns a new job
                // object.
                switch (tag) {
                    case BackgroundServicesUtils.StartBackgroundServicesTimerJob.TAG:
                        return new BackgroundServicesUtils.StartBackgroundServicesTimerJob();
                    case BPMCallbackFromAbletonLinkJob.TAG:
                        return new BPMCallbackFromAbletonLinkJob();
                    case OnboardingPowerOnSBPNotFoundHotFixJob.TAG:
                        return new OnboardingPowerOnSBPNotFoundHotFixJob();
                    default:
                        // Returning null tells android-job that this creator does not handle the
                        // tag, so a job with an unlisted tag is not built here.
                        return null;
                }
            }
        });
    }
}
