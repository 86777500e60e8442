/*
 * Shows one library screen, chosen by the launching intent's action, in a single fragment
 * container, and styles the window from stored preferences before the layout is inflated.
 * Fragments reach the bound ParseService and SBService through the getters and the
 * playSong/stopSong helpers; these return null or do nothing until onServiceConnected has run.
 * Binding follows onStart/onStop. The exit receiver and shake listening follow onResume/onPause,
 * so both are active only while the screen is in the foreground. Connection events from the event
 * bus get reconnect and stop handlers built from each event's device before being passed to the
 * base class.
 */
package com.fendebex.pulse.ui.library;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendebex.pulse.services.ParseService;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.library.setlists.AllSongsPickerForSetlistFragment;
import com.fendebex.pulse.ui.library.setlists.NewSetlistFragment;
import com.fendebex.pulse.ui.library.setlists.SetlistPickerFragment;
import com.fendebex.pulse.ui.library.songs.NewSongFragment;
import com.fendebex.pulse.ui.library.songs.SongPickerFragment;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ConnectionEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ReconnectionFailedEvent;
import com.fendebex.pulse.utilities.sensors.ShakeDetector;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.commons.util.VersionUtils;
import com.obroro.ss.fragment.AllSongsFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SetlistOrSongActivity extends BaseActivity implements
    SensorEventListener {

  /**
   * Set in mDatabaseConnection.onServiceConnected and null before the first connection, so callers
   * of getParseService must handle null.
   */
  ParseService parseService;
  SBService mSBService;

  /**
   * Each flag starts from the result of bindService in onStart and is read by onStop, so only a
   * connection that was actually bound gets unbound.
   */
  boolean mDataBaseBound = false;
  boolean mPulseBound = false;

  private SensorManager mSensorManager;
  private Sensor mAccelerometer;
  /**
   * Receives accelerometer readings while resumed and reports shakes to handleShaking; the
   * activity itself is never registered, so its own SensorEventListener methods stay empty.
   */
  private ShakeDetector mShakeDetector;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferencesUtils.setBoolean(this, "another_activity_opened", true);

    boolean isLightOn = SharedPreferencesUtils.getBoolean(this, "light_theme", false);
    boolean isScreenOn = SharedPreferencesUtils.getBoolean(this, "screen_on", false);
    final int toolBarAttribute[] = new int[]{R.attr.toolBarBackgroundColor};

    // The theme must be set before setContentView so the inflated views pick up its attributes;
    // with the light theme on Marshmallow and later, the status bar is also asked for dark icons,
    // because it gets the light toolbar color below.
    if (isLightOn) {
      setTheme(R.style.LightTheme);
      if (VersionUtils.INSTANCE.isMarshmallowOrUp()) {
          getWindow().getDecorView().setSystemUiVisibility(
                  getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
    } else {
      setTheme(R.style.DarkTheme);
    }

    // The flag is set or cleared on every creation, so the window always matches the current
    // preference rather than an earlier state.
    if (isScreenOn) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    TypedValue color = new TypedValue();
    TypedArray a = obtainStyledAttributes(color.data, toolBarAttribute);
    // Reads the toolbar background color from the applied theme, falling back to black when the
    // attribute has no value.
    final int toolBarColor = a.getColor(0, Color.BLACK);

    // On Lollipop and later the status bar takes the toolbar color so the two blend; the system
    // only paints that color when the window draws its own bar backgrounds, hence the flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      // let the window draw the system bar backgrounds:
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

      // finally change the color
      window.setStatusBarColor(toolBarColor);
    }

    // The TypedArray is recycled only after its color has been read into toolBarColor.
    a.recycle();
    setContentView(R.layout.activity_new_setlist_or_song);

    setUpToolBar();
    parentLayout = findViewById(R.id.topMainLayout);

    // pick the initial fragment from the intent action
    Fragment newFragment = null;
    Intent recIntent = getIntent();

    // Each known action maps to exactly one starting fragment, and the boolean given to a picker
    // factory selects its variant: ACTION_ADD_SONG_TO_NEW_SETLIST gives newInstance(true),
    // ACTION_ADD_SONG gives newInstance(false). A missing or unknown action leaves the container
    // empty.
    if (recIntent != null && recIntent.getAction() != null) {
      switch (recIntent.getAction()) {
        case "com.fendebex.pulse.ACTION_NEW_SETLIST":
          newFragment = NewSetlistFragment.newInstance();
          break;
        case "com.fendebex.pulse.ACTION_NEW_SONG":
          newFragment = NewSongFragment.newInstance();
          break;
        case "com.fendebex.pulse.ACTION_ADD_SONG":
          newFragment = AllSongsPickerForSetlistFragment.newInstance(false);
          break;
        case "com.fendebex.pulse.ACTION_ADD_SONG_TO_NEW_SETLIST":
          newFragment = AllSongsPickerForSetlistFragment.newInstance(true);
          break;
        case "com.fendebex.pulse.ACTION_ADD_TO_SETLIST":
          newFragment = SetlistPickerFragment.newInstance(false);
          break;
        case "com.fendebex.pulse.ACTION_LOAD_SETLIST":
          newFragment = SetlistPickerFragment.newInstance(true);
          break;
        case "com.fendebex.pulse.ACTION_LOAD_RHYTHM":
          newFragment = SongPickerFragment.newInstance(true);
          break;
      }
    }

    // After recreation the fragment manager restores the previous fragment by itself, so adding
    // only when there is no saved state avoids stacking a second copy on top.
    if (savedInstanceState == null && newFragment != null) {
      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.fragmentContainer, newFragment)
          .commit();
    }

    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mShakeDetector = new ShakeDetector();
    // The shake count is ignored; every reported shake is forwarded the same way.
    mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
      @Override
      public void onShake(int count) {
        handleShaking();
      }
    });
  }

  private void setUpToolBar() {
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Paired with the unregistering in onPause, so the exit broadcast and shakes are handled only
    // while the activity is resumed.
    ActivityUtils.registerToLocalReceiver(this, mReceiver, makeIntentFilter());
    mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Bind to the services
    Intent dbIntent = new Intent(this, ParseService.class);
    // Each bind is paired with an unbind in onStop. That unbind is guarded by a flag that is set
    // from the result of bindService.
    mDataBaseBound = bindService(dbIntent, mDatabaseConnection, Context.BIND_AUTO_CREATE);

    // The two bindings are independent: either can fail without affecting the other, and each flag
    // records only its own result.
    Intent pulseIntent = new Intent(this, SBService.class);
    mPulseBound = bindService(pulseIntent, mPulseConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onPause() {
    ActivityUtils.unregisterFromLocalReceiver(this, mReceiver);
    mSensorManager.unregisterListener(mShakeDetector);
    super.onPause();
  }

  @Override
  public void onStop() {
    // Unbinding both services here pairs with the binds in onStart, so a screen coming back from
    // the background binds again and receives fresh onServiceConnected calls.
    super.onStop();

    // Unbind from the service
    if (mDataBaseBound) {
      unbindService(mDatabaseConnection);
      mDataBaseBound = false;
    }

    // Unbind from the service
    if (mPulseBound) {
      unbindService(mPulseConnection);
      mPulseBound = false;
    }
  }

  @Override
  public void attachBaseContext(Context newBase) {
    // Wraps the base context so Calligraphy can apply its custom fonts to views inflated by this
    // activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  /**
   * An ID other than 33, 34 or 35 keeps the blank Fragment created below, so the container is
   * emptied instead of left unchanged. The replace transaction is not added to the back stack.
   */
  public void onFragmentNavigation(int fragmentID, int direction) {

    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = new Fragment();

    switch (fragmentID) {
      case 33: // new setlist
        fragment = NewSetlistFragment.newInstance();
        break;
      case 34: // new song
        fragment = NewSongFragment.newInstance();
        break;
      case 35: // all songs
        fragment = AllSongsFragment.newInstance(true);
        break;
    }

    // -1 marks "no animation"; only directions 0 and 2 overwrite it with real resources, so the
    // check below skips setCustomAnimations for every other direction.
    int enter = -1;
    int exit = -1;

    // 0 slides forward, 2 slides backward, anything else has no animation
    if (direction == 0) {
      enter = R.anim.slide_in_right;
      exit = R.anim.slide_out_left;
    } else if (direction == 2) {
      enter = R.anim.slide_in_left;
      exit = R.anim.slide_out_right;
    }

    FragmentTransaction ft = fragmentManager.beginTransaction();
    if (enter != -1) {
      ft.setCustomAnimations(enter, exit);
    }
    ft.replace(R.id.fragmentContainer, fragment)
        .commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow finishes the activity instead of navigating to a parent; the item is still
      // passed on to super afterwards.
      case android.R.id.home:
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }


  private ServiceConnection mDatabaseConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // We've bound to ParseService, cast the IBinder and get the ParseService instance
      ParseService.LocalBinder binder = (ParseService.LocalBinder) service;
      parseService = binder.getService();
      mDataBaseBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // The binding stays registered, so the flag is kept for the unbind in onStop; parseService
      // keeps the instance it last received.
    }
  };

  public ParseService getParseService() {
    return parseService;
  }

  private ServiceConnection mPulseConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // We've bound to SBService, cast the IBinder and get the SBService instance
      SBService.LocalBinder binder = (SBService.LocalBinder) service;
      mSBService = binder.getService();
      mPulseBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // The binding stays registered, so the flag is kept for the unbind in onStop.
    }
  };

  public SBService getSBService() {
    return mSBService;
  }

  /**
   * Previews the rhythm through SBService; calls made before the service connects are dropped
   * silently rather than queued.
   */
  public void playSong(float bpm, int numerator, int denominator, ArrayList<Integer> accents,
                       ArrayList<Integer> subdivisions, boolean replace) {
    if (mSBService != null) {
      mSBService.preListenRhythm(bpm, numerator, denominator, accents, subdivisions, replace);
    }
  }

  public void stopSong() {
    if (mSBService != null) {
      mSBService.stopPreListen();
    }
  }

  // Finishes the activity when the app exits.
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // finishAffinity closes this activity together with the activities below it in the same
      // task.
      if ("com.fendebex.pulse.APP_EXITED".equals(action)) {
        finishAffinity();
      }
    }
  };

  // Intent filter for mReceiver
  private static IntentFilter makeIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();

    intentFilter.addAction("com.fendebex.pulse.APP_EXITED");

    return intentFilter;
  }

  @Override
  @Subscribe
  public void onEvent(ConnectionEvent event) {
    super.onEvent(event);
  }

  @Override
  @Subscribe
  public void onEvent(final ReconnectionFailedEvent reconnectionFailedEvent) {
    // The handler is rebuilt for each event so it reconnects to the device named in that event; it
    // is assigned before super.onEvent runs, so the field already holds it while the base class
    // handles the event.
    reconnectionFailedDialogOkClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mSBService.reconnectToDevice(reconnectionFailedEvent.address, reconnectionFailedEvent.name, reconnectionFailedEvent.colorCode);
      }
    };
    super.onEvent(reconnectionFailedEvent);
  }

  @Override
  @Subscribe
  public void onEvent(final DisconnectionEvent disconnectionEvent) {
    // Only a disconnection that was not intended starts an automatic reconnect, and only once
    // SBService is connected.
    if (!disconnectionEvent.intended && mSBService != null) {
      mSBService.reconnectToDevice(disconnectionEvent.address, disconnectionEvent.name, disconnectionEvent.colorCode);
    }

    // The stop handler disconnects the address carried by this event, and like the reconnect call
    // it does nothing while mSBService is null.
    stopReconnectClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mSBService != null) {
          mSBService.disconnectDevice(disconnectionEvent.address);
        }
      }
    };
    super.onEvent(disconnectionEvent);
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int i) {
  }

  /**
   * Shakes reach a fragment only when the one currently in the container is a NewSongFragment; on
   * every other screen they are ignored.
   */
  private void handleShaking() { // forwards shakes to the new song screen
    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (frag instanceof NewSongFragment) {
      ((NewSongFragment) frag).handleShaking();
    }
  }
}
