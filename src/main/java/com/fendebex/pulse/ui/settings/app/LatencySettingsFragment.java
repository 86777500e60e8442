/*
 * Lets the user set an audio latency offset with a slider whose midpoint means zero, saving it
 * under "audio_latency_adjustment" and reporting each change to the host activity's listener.
 * While the fragment is started, local tick broadcasts flash a row of accent cells, and the sticky
 * MetronomeDataEvent supplies that row's rhythm. Creating the view unmutes the metronome and reads
 * "metronome_mute", so onDestroyView can mute it again. The host activity is the listener: it is
 * set in onAttach and cleared in onDetach, and nearly every callback here calls it without a null
 * check.
 */
package com.fendebex.pulse.ui.settings.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.views.SingleAccentViewLayout;
import com.fendebex.pulse.ui.common.views.TwoWaySeekBar;
import com.fendebex.pulse.ui.metronome.eventbus.MetronomeDataEvent;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LatencySettingsFragment extends Fragment {

  /**
   * Slider range of 0..600; with 300 as zero, the stored offset runs from -300 to +300 ms.
   */
  private final int MAXIMUM_TOTAL_SLIDER_VALUE = 600;

  OnFragmentInteractionListener mListener;

  /**
   * Four-beat pattern with only the first beat accented, drawn until a MetronomeDataEvent replaces
   * it.
   */
  int[] accents = {1, 0, 0, 0};

  TwoWaySeekBar seekBar;
  TextView textView;
  TextView valueView;
  Button resetButton;

  SingleAccentViewLayout accentsView;

  public LatencySettingsFragment() {
  }

  public static LatencySettingsFragment newInstance() {
    LatencySettingsFragment fragment = new LatencySettingsFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Casts the host to BaseActivity, so any other host activity makes this line throw.
    ActionBar actionbar = ((BaseActivity)getActivity()).getSupportActionBar();
    if(actionbar != null){
      actionbar.setDisplayHomeAsUpEnabled(true);
      actionbar.setTitle(getResources().getString(R.string.APP_SETTINGS_AUDIO_LATENCY_OFFSET));
    }
  }

  /**
   * Signed offset in ms, kept equal across the slider position, the saved preference and the value
   * label.
   */
  int audioLatency;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_latency_settings, container, false);

    // Theme tick colour, falling back to black; the receiver uses it when a broadcast carries the
    // colour -1000.
    TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.tickColor});
    tickColor = a.getColor(0, Color.BLACK);
    a.recycle();

    final SharedPreferences myPrefs = getActivity().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
    audioLatency = myPrefs.getInt("audio_latency_adjustment", 0);

    seekBar = (TwoWaySeekBar) rootView.findViewById(R.id.seekBar);
    textView = (TextView) rootView.findViewById(R.id.textView);
    valueView = (TextView) rootView.findViewById(R.id.valueView);
    valueView.setText(audioLatency + " ms");
    resetButton = (Button) rootView.findViewById(R.id.resetButton);

    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        audioLatency = 0;
        // Half of max (300) is the slider position for a 0 ms offset.
        seekBar.setProgress(seekBar.getMax()/2);
        mListener.onLatencyAdjustment(audioLatency);
        myPrefs.edit().putInt("audio_latency_adjustment", audioLatency).apply();
        valueView.setText("0 ms");
      }
    });

    accentsView = (SingleAccentViewLayout) rootView.findViewById(R.id.accentsView);
    // Shows the default pattern; the sticky event delivered after onResume redraws it with the
    // real rhythm.
    accentsView.init(4, accents);

    // Max is set before progress so the offset maps onto the 600-step range; a saved offset of -40
    // puts the bar at 260.
    seekBar.setMax(MAXIMUM_TOTAL_SLIDER_VALUE);
    // The slider's midpoint stands for zero latency
    seekBar.setProgress(audioLatency + seekBar.getMax()/2);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are handled, so the setProgress calls made here and on reset do
        // not re-save the value.
        if(fromUser) {
          // For example, progress 350 gives 350 - 300 = +50 ms.
          audioLatency = progress - seekBar.getMax() / 2;
          mListener.onLatencyAdjustment(audioLatency);
          myPrefs.edit().putInt("audio_latency_adjustment", audioLatency).apply();
          valueView.setText(audioLatency + " ms");
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the slider turns latency testing on; onDestroyView turns it off.
        mListener.onLatencyTest(true);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // Unmutes while this screen is shown, then records the saved mute choice so it can be restored
    // on exit.
    mListener.onMetronomeMute(false);
    SharedPreferences myPrefs2 = getActivity().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
    shouldMuteOnExit = myPrefs2.getBoolean("metronome_mute", false);

    return rootView;
  }

  /**
   * When true, onDestroyView mutes the metronome again.
   */
  boolean shouldMuteOnExit = false;

  /**
   * Needs a created view, since accentsView is only assigned in onCreateView.
   */
  public void setAccents(int[] accents){
    accentsView.setAccents(accents);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering here makes EventBus deliver the latest sticky MetronomeDataEvent to onEvent
    // straight away.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    ActivityUtils.registerToLocalReceiver(getActivity(), bReceiver, makeIntentFilter());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregisters only a subscriber that is currently registered.
    if (EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().unregister(this);
  }

  @Override
  public void onStop() {
    // Pairs with the registration in onStart, so ticks reach the accent row only while the
    // fragment is started.
    ActivityUtils.unregisterFromLocalReceiver(getActivity(), bReceiver);
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    mListener.onLatencyTest(false);

    if(shouldMuteOnExit)
      mListener.onMetronomeMute(true);

    super.onDestroyView();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // Takes the host activity, not the context argument; a host that lacks the interface is
      // reported through Utils.throwClassCastException.
      mListener = (OnFragmentInteractionListener) getActivity();
    } catch (ClassCastException e) {
      Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  /**
   * Uses the preset rhythm when isOnPreset is set, otherwise the composed one, and redraws the row
   * from its numerator and accents.
   */
  @Subscribe(sticky = true)
  public void onEvent(MetronomeDataEvent mde) {
    if(mde.isOnPreset){
      accentsView.init(mde.loadRhythm.numerator, mde.loadRhythm.getAccents());
    } else {
      accentsView.init(mde.composeRhythm.numerator, mde.composeRhythm.getAccents());
    }
  }

  /**
   * Filled in onCreateView from the theme; it is 0 until then.
   */
  int tickColor = 0;

  /**
   * Registers only the tick action for the local receiver.
   */
  private static IntentFilter makeIntentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.fendebex.pulse.TICK");
    return intentFilter;
  }

  private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.fendebex.pulse.TICK")) {
        // Missing extras default to measure 1 and duration 1; colour defaults to 3.
        int duration = intent.getIntExtra("com.fendebex.pulse.DURATION", 1);
        int measure = intent.getIntExtra("com.fendebex.pulse.MEASURE", 1);
        int color = intent.getIntExtra("com.fendebex.pulse.COLOR", 3);
        int accent = intent.getIntExtra("com.fendebex.pulse.ACCENT", 0);
        int defaultColor = intent.getIntExtra("com.fendebex.pulse.DEFAULT_COLOR", 3);

        // -1000 means "use the theme's tick color"
        if (color == -1000) {
          accentsView.tick(measure, duration, tickColor);
        } else {
          accentsView.tick(measure, duration, color);
        }

      } else if ("com.fendebex.pulse.ACTION_METRONOME_ON_OFF".equals(intent.getAction())) {
        intent.getBooleanExtra("com.fendebex.pulse.METRONOME_ON_OFF", false);
      }
    }
  };
}
