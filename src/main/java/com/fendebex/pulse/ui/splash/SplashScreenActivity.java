/*
 * Shows the splash layout, runs one-time local data migrations and Parse user updates, then after
 * about two seconds opens the next screen. onCreate reads the ad flag in the background and starts
 * the preparing service below Android O. Each migration runs only while its SharedPreferences
 * done-flag is unset. Stored SongSections come back asynchronously through this activity's own
 * loader callbacks, which rewrite unsupported time-signature denominators and pin the changed
 * sections. A second worker thread sleeps 2000 ms and then calls quitAndGoToMainActivity, which
 * picks the permission screen, the ad splash or the metronome screen from stored flags.
 */
package com.fendebex.pulse.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.fendebex.commons.util.ContextUtils;
import com.fendebex.commons.util.SbLog;
import com.fendebex.commons.util.SharedPreferencesUtils;
import com.fendebex.pulse.PermissionActivity;
import com.fendebex.csjads.SpUtil;
import com.fendebex.pulse.SplashActivity;
import com.fendebex.pulse.TTAdManagerHolder;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.library.songs.SongSectionsLoader;
import com.fendebex.pulse.ui.metronome.MainActivity;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreenActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<SongSection>> {
    private final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Loader id used both by restartLoader and by the callbacks below; this activity runs only
     * this one loader.
     */
    private static final int THE_LOADER = 1;

    /**
     * The activity itself, held as the callback object handed to restartLoader.
     */
    final LoaderManager.LoaderCallbacks<List<SongSection>> songSectionsLoaderCallback = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Runs SpUtil.getAdFlag off the main thread; its return value is discarded here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SpUtil.getAdFlag(SplashScreenActivity.this);
            }
        }).start();

        Intent intent = new Intent(SplashScreenActivity.this, SBService.class);
        intent.setAction("com.fendebex.pulse.ACTION_PREPARE");
        // The service is started here only on devices below Android 8.0 (API 26); on newer devices
        // this activity does not start it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        }

        //Save in prefs that another activity was opened
        getSharedPreferences("MY_PREFS", MODE_PRIVATE).edit().putBoolean("another_activity_opened", true).apply();

        //convert unsupported denominators (3, 5, 7 and above 8) in stored SongSections and the metronome config
        if (!SharedPreferencesUtils.getBoolean(this,
                "songsection_denominators_updated", false)) {
            // The done-flag is written only after a successful pin in the loader path, so the
            // whole conversion, metronome config included, repeats on each launch until that save
            // succeeds.
            checkAndConvertDenominatorsIfNeeded();

        }

        //metronome tones stored as strings are converted to ids
        if (!SharedPreferencesUtils.getBoolean(this, "metronome_tones_updated", false)) {
            // Unlike the denominator flag, this flag is set unconditionally at the end of the
            // conversion, so it runs once even when no old strings exist.
            checkAndConvertMetronomeTonesStoredAsString();
        }

        //if version is newer than before, Parse Preferences should be updated
        boolean updatedVersion = ContextUtils.wasAppUpdatedSinceLastUse(SplashScreenActivity.this, Utils.Companion.getAppVersionName());
        // Within the updated-or-new case, updatedVersion tells them apart: true means an update,
        // false means the first run of a fresh install.
        if (ContextUtils.wasAppUpdatedOrIsANewInstallation(SplashScreenActivity.this, Utils.Companion.getAppVersionName())) {
            if (updatedVersion) { // App has been updated
                ParseUtilities.INSTANCE.updateParseUserInformation(this);
            } else { // New Installation
                ParseUtilities.INSTANCE.addTargetingPropertiesToInstallation();
            }
        }

        // Fixed 2000 ms delay before leaving; an interrupted sleep is only printed and navigation
        // still happens, so quitAndGoToMainActivity runs on this worker thread rather than the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                quitAndGoToMainActivity();
            }
        }).start();
    }

    /**
     * Routes by two stored flags. "fb" in the "data" prefs defaults to false, so until it is set
     * the user is sent to PermissionActivity. Once it is set, SpUtil.getAd chooses between
     * SplashActivity, with the TT ad SDK initialised first, and MainActivity. Every branch calls
     * finish, so back navigation does not return to this splash.
     */
    private void quitAndGoToMainActivity() {
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        Boolean firstSp = sp.getBoolean("fb", false);
        Log.e("=========","firstSp:"+firstSp);
        if (!firstSp) {
            Intent it = new Intent(this, PermissionActivity.class);
            startActivity(it);
            finish();
            return;
        }

        boolean ad = SpUtil.getAd(this);
        if (ad) {
            //init TT SDK
            TTAdManagerHolder.init(this);

            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context for Calligraphy so font attributes in the inflated layout take
        // effect.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The SongSection part finishes later in onLoadFinished, while the metronome config part runs
     * synchronously right after the load has been started.
     */
    private void checkAndConvertDenominatorsIfNeeded() {
        getAllSongSectionsStoredOnParseAndConvertIfNeeded();
        convertCurrentDenominatorInMetronomeConfigIfNeeded();
    }

    private void getAllSongSectionsStoredOnParseAndConvertIfNeeded() {
        // restartLoader replaces any earlier loader with this id, and forceLoad starts the query
        // at once; results arrive in onLoadFinished.
        getSupportLoaderManager().restartLoader(THE_LOADER, null, songSectionsLoaderCallback).forceLoad();
    }

    /**
     * Clamps denominators to supported values: anything above 8 becomes 8, and 3, 5 or 7 become 4,
     * while 1, 2, 4, 6 and 8 pass through. For example sections with 16, 7 and 4 end up with 8, 4
     * and 4, and only the first two are collected for saving.
     */
    private void convertDenominatorForStoredSongSectionsIfNeeded(List<SongSection> songSections) {
        final ArrayList<SongSection> sectionsToBeConverted = new ArrayList<>();
        for (SongSection songSection : songSections) {
            if (songSection.getDenominator() > 8) {
                songSection.setDenominator(8);
                sectionsToBeConverted.add(songSection);
            } else if (songSection.getDenominator() == 3 || songSection.getDenominator() == 5 || songSection.getDenominator() == 7) {
                songSection.setDenominator(4);
                sectionsToBeConverted.add(songSection);
            }
        }

        // Pins only the changed sections in the background; the done-flag is written only when no
        // ParseException comes back, so a failure is logged to the cloud and the conversion is
        // retried on the next launch.
        SongSection.pinAllInBackground(sectionsToBeConverted, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    SharedPreferencesUtils.setBoolean(getApplicationContext(), "songsection_denominators_updated", true);
                    SbLog.log("convertDenominators", sectionsToBeConverted.size() + " SongSection denominators were saved");
                } else {
                    SbLog.logToCloudNonFatalIssue("convert denominator ParseException: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Applies the same mapping to the saved metronome denominator, which defaults to 4 when
     * absent, so nothing is written then; for example 12 becomes 8 and 5 becomes 4.
     */
    private void convertCurrentDenominatorInMetronomeConfigIfNeeded() {
        int denominator = SharedPreferencesUtils.getInt(SplashScreenActivity.this, "last_set_time_signature_denominator", 4);
        if (denominator > 8) {
            SharedPreferencesUtils.setInt(SplashScreenActivity.this, "last_set_time_signature_denominator", 8);
            SbLog.log("convertDenominator", "SongSection denominator (16+) in MetronomeCompose saved");
        } else if (denominator == 3 || denominator == 5 || denominator == 7) {
            SharedPreferencesUtils.setInt(SplashScreenActivity.this, "last_set_time_signature_denominator", 4);
            SbLog.log("convertDenominator", "SongSection denominator (16+) in MetronomeCompose saved");
        }
    }

    @Override
    public Loader<List<SongSection>> onCreateLoader(int id, Bundle args) {
        // Uses the application context so the loader holds no reference to this activity.
        return new SongSectionsLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<List<SongSection>> loader, List<SongSection> songSections) {
        //pass to function for checking and saving
        convertDenominatorForStoredSongSectionsIfNeeded(songSections);
    }

    /**
     * Nothing is cached from the list, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<List<SongSection>> loader) {
        //not needed
    }

    /**
     * Handles accent slots 0, 1 and 2 the same way: a non-empty string value is mapped to a tone
     * id through RhythmUtilities and stored under the matching metronome_accent_id_ key, then the
     * string key is removed so it cannot be converted again.
     */
    private void checkAndConvertMetronomeTonesStoredAsString() {
        //get strings and convert them to id
        if (SharedPreferencesUtils.getString(SplashScreenActivity.this, "metronome_accent_0").length() > 0) {
            SharedPreferencesUtils.setInt(SplashScreenActivity.this, "metronome_accent_id_0", RhythmUtilities.getToneIdForString(SharedPreferencesUtils.getString(this, "metronome_accent_0")));
            SharedPreferencesUtils.remove(this, "metronome_accent_0");
        }
        if (SharedPreferencesUtils.getString(SplashScreenActivity.this, "metronome_accent_1").length() > 0) {
            SharedPreferencesUtils.setInt(SplashScreenActivity.this, "metronome_accent_id_1", RhythmUtilities.getToneIdForString(SharedPreferencesUtils.getString(this, "metronome_accent_1")));
            SharedPreferencesUtils.remove(this, "metronome_accent_1");
        }
        if (SharedPreferencesUtils.getString(SplashScreenActivity.this, "metronome_accent_2").length() > 0) {
            SharedPreferencesUtils.setInt(SplashScreenActivity.this, "metronome_accent_id_2", RhythmUtilities.getToneIdForString(SharedPreferencesUtils.getString(this, "metronome_accent_2")));
            SharedPreferencesUtils.remove(this, "metronome_accent_2");
        }
        SharedPreferencesUtils.setBoolean(SplashScreenActivity.this, "metronome_tones_updated", true);
    }
}
