/*
 * Feeds a RecyclerView with the app settings screen, a fixed list of rows whose kind and content
 * are chosen only by position number. The constructor captures the initial switch states from its
 * arguments, from SharedPreferences and from the current Parse user. getItemCount and
 * getItemViewType decide how many rows exist and which layout each one gets, onCreateViewHolder
 * inflates that layout, and onBindViewHolder fills it and wires its taps. User changes go back
 * through AppSettingsListener, whose implementation must also be the hosting Fragment, because the
 * adapter casts it to reach context, resources and preferences.
 */
package com.fendebex.pulse.ui.settings.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.fendebex.pulse.ui.common.views.TealSwitchCompat;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

/**
 * Holds every row's state in its own fields, so a rebind shows the field values rather than
 * whatever a recycled view last displayed.
 */
public class AppSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * View type codes returned by getItemViewType and matched in onCreateViewHolder; each must stay
   * distinct, or two layouts would collide.
   */
  private static final int textSwitchType = 0;
  private static final int textTextType = 1;
  private static final int descriptionType = 2;
  private static final int separatorType = 3;
  private static final int textStatusBadgeType = 4;

  /**
   * Each plain setting has a title row at an odd position and its description at the next even
   * position, from 1 to 18. Positions 19 to 24 hold the link, MIDI and latency rows with their
   * separators, and position 0 is the top separator.
   */
  private final int soundsSwitchPosition = 1;
  private final int soundsSwitchDescriptionPosition = 2;
  private final int soundsPosition = 3;
  private final int soundsDescriptionPosition = 4;
  private final int displayFlashPosition = 5;
  private final int displayFlashDescriptionPosition = 6;
  private final int countInPosition = 7;
  private final int countInDescriptionPosition = 8;
  private final int lightThemePosition = 9;
  private final int lightThemeDescriptionPosition = 10;
  private final int shakeToResetPosition = 11;
  private final int shakeToResetDescriptionPosition = 12;
  private final int screenAlwaysOnPosition = 13;
  private final int screenAlwaysOnDescriptionPosition = 14;
  private final int ledFlashPosition = 15;
  private final int ledFlashDescriptionPosition = 16;
  private final int fendebexWheelPosition = 17;
  private final int fendebexWheelDescriptionPosition = 18;
  private final int abletonLinkPosition = 19;
  private final int abletonLinkAndMidiSeparator = 20;
  private final int midiPosition = 21;
  /**
   * Declared before bigSeparatorPosition but placed after it: 22 is the big separator and 23 is
   * the latency row.
   */
  private final int audioLatencyPosition = 23;
  private final int bigSeparatorPosition = 22;
  private final int finalSeparatorPosition = 24;
  private final int initialSeparatorPosition = 0;

  /**
   * Title strings read by fixed index: 0 to 7 for the eight switch or value settings, 8 and 9 for
   * the two forms of the wheel row, and 10 and 11 for the link and MIDI rows. Index 9 is also
   * reused as the latency row title.
   */
  private String[] labelText;
  /**
   * Description strings read by fixed index, 0 to 9. Index 9 serves the non-device wheel
   * description and the big separator row.
   */
  private String[] descriptionText;
  private boolean muted;
  private boolean lightTheme;
  private boolean screenFlash;
  private boolean screenOn;
  private boolean shakeToReset;
  private boolean ledFlash;
  private boolean isAbletonLinkEnabled;
  private boolean isMidiEnabled;
  private Drawable abletonLinkBadge;
  private Drawable midiBadge;
  private SharedPreferences prefs;
  private int toneId;
  private String[] toneNames;
  /**
   * Fixed once in the constructor. It decides both the view type and the binding of the wheel row
   * and its description, so both methods always agree on the holder class they expect.
   */
  private boolean hasUserAddedADevice = false;
  private AppSettingsListener mListener;

  /**
   * Interface for communication with the fragment.
   */
  public interface AppSettingsListener {
    void onMetronomeMuteChange(boolean on);

    void onFlashLedChanged(CompoundButton compoundButton, boolean on);

    void onScreenFlashChanged(boolean visual);

    void onScreenAlwaysOn(boolean on);

    void onShakeToResetChange(boolean on);

    void onThemeChanged(boolean darkTheme);

    void onGoToMetronomeCountIn();

    void onGoToMetronomeTone();

    void onGoToAbletonLinkSettings();

    void onGoToMidiSettingsIfSupported();

    void onGoToAdvancedSettings();
  }

  /**
   * The listener must be a Fragment attached to an activity. The cast below throws
   * ClassCastException otherwise, and getActivity() returning null makes the preferences lookup
   * throw.
   */
  public AppSettingsAdapter(AppSettingsListener listener, String[] labelText, String[] descriptionText, boolean lightTheme,
                            boolean screenFlash, boolean screenAlwaysOn, boolean shakeToReset, Drawable abletonLinkBadge, Drawable midiLinkBadge) {
    for(int i = 0; i < labelText.length;i ++){
      Log.e("===========", "str:"+labelText[i]+i);
    }
	  mListener = listener;
    this.labelText = labelText;
    this.descriptionText = descriptionText;
    this.lightTheme = lightTheme;
    this.screenFlash = screenFlash;
    this.screenOn = screenAlwaysOn;
    this.shakeToReset = shakeToReset;

    Fragment fragment = (Fragment) mListener;
    // Link and MIDI status are read only here. Binding shows these cached values, so a change made
    // on their own screens appears only after a new adapter is built.
    isAbletonLinkEnabled = SharedPreferencesUtils.getBoolean(fragment.getContext(), "ableton_link_enabled", false);
    isMidiEnabled = SharedPreferencesUtils.getBoolean(fragment.getContext(), "midi_enabled", false);
    this.abletonLinkBadge = abletonLinkBadge;
    this.midiBadge = midiLinkBadge;

    // The same private "MY_PREFS" file is later read during binding and written by the mute and
    // wheel switches and by disableFlash.
    prefs = fragment.getActivity().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
    // The key is built as "metronome_accent_id_0". toneId is assigned only here, so the tone row
    // shows the value loaded at construction.
    toneId = prefs.getInt("metronome_accent_id_" + 0, 0);
    muted = prefs.getBoolean("metronome_mute", false);
    ledFlash = prefs.getBoolean("led_flash", false);
    toneNames = fragment.getResources().getStringArray(R.array.TONES);

    // A registered user whose userLevel is 2 or more counts as having added a device. Unregistered
    // users never do.
    if (ParseUtilities.INSTANCE.isRegistered()) {
      hasUserAddedADevice = ParseUtilities.INSTANCE.getCurrentUser().getInt("userLevel") >=2;
    }
    else {
      hasUserAddedADevice = false;
    }
  }


  /**
   * Turns the LED flash off from outside the list. It writes false to "led_flash" and rebinds only
   * that row, so the switch shows the new state without redrawing the rest.
   */
  public void disableFlash() {
    SharedPreferences sharedPreferences = ((Fragment) mListener).getActivity().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
    ledFlash = false;
    sharedPreferences.edit().putBoolean("led_flash", ledFlash).apply();
    notifyItemChanged(ledFlashPosition);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Maps each type code to its layout and holder class. onBindViewHolder later casts holders by
    // position, so the type chosen in getItemViewType must match the cast there.
    if (viewType == textSwitchType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_settings_text_switch, parent, false);
      return new TextSwitchViewHolder(view);
    } else if (viewType == textTextType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_settings_status_text, parent, false);
      return new TextTextViewHolder(view);
    } else if (viewType == descriptionType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_description, parent, false);
      return new DescriptionViewHolder(view);
    } else if (viewType == separatorType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_separator, parent, false);
      return new SeparatorViewHolder(view);
    } else if (viewType == textStatusBadgeType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_settings_text_status_badge, parent, false);
      return new TextStatusBadgeViewHolder(view);
    }
    return null;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // Holders are recycled. A view hidden for the LED rows would stay GONE if it were reused at
    // another position, so visibility is restored before each bind.
    holder.itemView.setVisibility(View.VISIBLE);
    if (holder instanceof TextSwitchViewHolder) {
      ((TextSwitchViewHolder) holder).textView.setVisibility(View.VISIBLE);
      ((TextSwitchViewHolder) holder).theSwitch.setVisibility(View.VISIBLE);
    }
    // Every case casts the holder to the class that getItemViewType assigned to the same position.
    // Changing one method without the other throws ClassCastException.
    switch (position) {
      case soundsSwitchPosition:
        TextSwitchViewHolder textSwitchViewHolder = (TextSwitchViewHolder) holder;
        textSwitchViewHolder.textView.setText(labelText[0]);
        // The switch shows sound on, which is the inverse of the stored mute flag. A stored mute
        // of false gives a checked switch, and tapping it off stores true.
        boolean on = !prefs.getBoolean("metronome_mute",false);
        textSwitchViewHolder.theSwitch.setChecked(on);
        // The listener is replaced on every bind, because a recycled switch still carries the
        // listener of its previous row. setChecked runs before the replacement, so the old
        // listener sees that programmatic change, and the pressed check keeps it from acting.
        textSwitchViewHolder.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // This should only register taps made by the user, this means when isPressed() is true
            if (compoundButton.isPressed()) {
              prefs.edit().putBoolean("metronome_mute", !b).apply();
              if (mListener != null) {
                mListener.onMetronomeMuteChange(!b);
              }
            }
          }
        });
        break;
      case soundsSwitchDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) holder;
        descriptionViewHolder.textView.setText(descriptionText[0]);
        break;
      case soundsPosition:
        TextTextViewHolder textTextViewHolder = (TextTextViewHolder) holder;
        textTextViewHolder.titleView.setText(labelText[1]);
        // Uses the cached toneId, turned into a localized name through the fragment's resources.
        textTextViewHolder.valueView.setText(RhythmUtilities.getLocalizedToneStringForId(toneId, ((Fragment) mListener).getResources()));
        textTextViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mListener.onGoToMetronomeTone();
          }
        });
        break;
      case soundsDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder1 = (DescriptionViewHolder) holder;
        descriptionViewHolder1.textView.setText(descriptionText[1]);
        break;
      case displayFlashPosition:
        TextSwitchViewHolder textSwitchViewHolder1 = (TextSwitchViewHolder) holder;
        textSwitchViewHolder1.textView.setText(labelText[2]);
        // Screen flash, theme, shake to reset and screen always on are kept only in fields and
        // passed to the listener. This adapter does not write them to preferences.
        textSwitchViewHolder1.theSwitch.setChecked(screenFlash);
        textSwitchViewHolder1.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // This should only register taps made by the user, this means when isPressed() is true
            if (compoundButton.isPressed()) {
              screenFlash = b;
              if (mListener != null) {
                mListener.onScreenFlashChanged(b);
              }
            }
          }
        });
        break;
      case displayFlashDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder2 = (DescriptionViewHolder) holder;
        descriptionViewHolder2.textView.setText(descriptionText[2]);
        break;
      case countInPosition:
        TextTextViewHolder textTextViewHolder2 = (TextTextViewHolder) holder;
        textTextViewHolder2.titleView.setText(labelText[3]);
        CharSequence countIn;
        if (mListener != null) {
          // Count-in status is read from preferences on each bind, so rebinding this row after
          // returning from its screen shows the current value. With a null listener the row keeps
          // only its title.
          boolean active = prefs.getBoolean("metronome_count_in_enabled", false);
          if (active) {
            countIn = ((Fragment) mListener).getText(R.string.DEVICE_SETTINGS_MENU_ITEM_DETAIL_ENABLED);
          } else {
            countIn = ((Fragment) mListener).getText(R.string.APP_SETTINGS_MENU_ITEM_DETAIL_DISABLED);
          }
          textTextViewHolder2.valueView.setText(countIn);
          textTextViewHolder2.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              mListener.onGoToMetronomeCountIn();
            }
          });
        }
        break;
      case countInDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder3 = (DescriptionViewHolder) holder;
        descriptionViewHolder3.textView.setText(descriptionText[3]);
        break;
      case lightThemePosition:
        TextSwitchViewHolder textSwitchViewHolder2 = (TextSwitchViewHolder) holder;
        textSwitchViewHolder2.textView.setText(labelText[4]);
        textSwitchViewHolder2.theSwitch.setChecked(lightTheme);
        textSwitchViewHolder2.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // This should only register taps made by the user, this means when isPressed() is true
            if (compoundButton.isPressed()) {
              // The listener method takes a parameter named darkTheme but receives the light-theme
              // switch state.
              lightTheme = b;
              if (mListener != null) {
                mListener.onThemeChanged(lightTheme);
              }
            }
          }
        });
        break;
      case lightThemeDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder4 = (DescriptionViewHolder) holder;
        descriptionViewHolder4.textView.setText(descriptionText[4]);
        break;
      case shakeToResetPosition:
        TextSwitchViewHolder textSwitchViewHolder3 = (TextSwitchViewHolder) holder;
        textSwitchViewHolder3.textView.setText(labelText[5]);
        textSwitchViewHolder3.theSwitch.setChecked(shakeToReset);
        textSwitchViewHolder3.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // This should only register taps made by the user, this means when isPressed() is true
            if (compoundButton.isPressed()) {
              shakeToReset = b;
              if (mListener != null) {
                mListener.onShakeToResetChange(shakeToReset);
              }
            }
          }
        });
        break;
      case shakeToResetDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder5 = (DescriptionViewHolder) holder;
        descriptionViewHolder5.textView.setText(descriptionText[5]);
        break;
      case screenAlwaysOnPosition:
        TextSwitchViewHolder textSwitchViewHolder4 = (TextSwitchViewHolder) holder;
        textSwitchViewHolder4.textView.setText(labelText[6]);
        textSwitchViewHolder4.theSwitch.setChecked(screenOn);
        textSwitchViewHolder4.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // This should only register taps made by the user, this means when isPressed() is true
            if (compoundButton.isPressed()) {
              screenOn = b;
              if (mListener != null) {
                mListener.onScreenAlwaysOn(screenOn);
              }
            }
          }
        });
        break;
      case screenAlwaysOnDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder6 = (DescriptionViewHolder) holder;
        descriptionViewHolder6.textView.setText(descriptionText[6]);
        break;
      case ledFlashPosition:
        TextSwitchViewHolder textSwitchViewHolder5 = (TextSwitchViewHolder) holder;
        // The LED row is bound fully but the whole row, its text and its switch are set GONE. The
        // row-wide reset at the top of this method restores visibility for any later reuse.
        textSwitchViewHolder5.itemView.setVisibility(View.GONE);
        textSwitchViewHolder5.textView.setText(labelText[7]);
        textSwitchViewHolder5.textView.setVisibility(View.GONE);
        textSwitchViewHolder5.theSwitch.setVisibility(View.GONE);
        // The switch is still kept in step with ledFlash, so disableFlash's rebind reflects the
        // stored value even though the row is hidden.
        textSwitchViewHolder5.theSwitch.setChecked(ledFlash);
        textSwitchViewHolder5.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // This should only register taps made by the user, this means when isPressed() is true
            if (compoundButton.isPressed()) {
              ledFlash = b;
              if (mListener != null) {
                mListener.onFlashLedChanged(compoundButton, ledFlash);
              }
            }
          }
        });
        break;
      case ledFlashDescriptionPosition:
        DescriptionViewHolder descriptionViewHolder7 = (DescriptionViewHolder) holder;
        descriptionViewHolder7.textView.setText(descriptionText[7]);
        descriptionViewHolder7.itemView.setVisibility(View.GONE);
        break;
      case fendebexWheelPosition:
        // With a device, the row is a switch that writes "fendebex_wheel" directly to preferences
        // without calling the listener. Without one, it is a text row that opens the advanced
        // settings.
        if (hasUserAddedADevice) {
          TextSwitchViewHolder wheelSwitch = (TextSwitchViewHolder) holder;
          wheelSwitch.textView.setText(labelText[8]);
          // The default is true, so the wheel switch shows on until the user turns it off.
          wheelSwitch.theSwitch.setChecked(prefs.getBoolean("fendebex_wheel", true));
          wheelSwitch.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
              // This should only register taps made by the user, this means when isPressed() is true
              if (compoundButton.isPressed()) {
                prefs.edit().putBoolean("fendebex_wheel", b).apply();

              }
            }
          });
        } else {
          TextTextViewHolder wheelText = (TextTextViewHolder) holder;
          wheelText.titleView.setText(labelText[9]);
          wheelText.valueView.setText("");
          wheelText.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (mListener != null) {
                mListener.onGoToAdvancedSettings();
              }
            }
          });
        }
        break;
      case fendebexWheelDescriptionPosition:
        // Picks description 8 or 9 to match the form the wheel row above has taken.
        if (hasUserAddedADevice) {
          DescriptionViewHolder wheelDescription = (DescriptionViewHolder) holder;
          wheelDescription.textView.setText(descriptionText[8]);
        } else {
          DescriptionViewHolder wheelDescription = (DescriptionViewHolder) holder;
          wheelDescription.textView.setText(descriptionText[9]);
        }
        break;
      case abletonLinkPosition:
        TextStatusBadgeViewHolder textAbletonLinkViewHolder = (TextStatusBadgeViewHolder) holder;
        textAbletonLinkViewHolder.titleTextView.setText(labelText[10]);
        textAbletonLinkViewHolder.badgeImageView.setImageDrawable(abletonLinkBadge);
        textAbletonLinkViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onGoToAbletonLinkSettings();
            }
          }
        });

        // Status text comes from the flag cached in the constructor, not from preferences at bind
        // time.
        if (isAbletonLinkEnabled) {
          textAbletonLinkViewHolder.statusTextView.setText(R.string.APP_SETTINGS_MENU_ITEM_DETAIL_ENABLED);
        } else {
          textAbletonLinkViewHolder.statusTextView.setText(R.string.APP_SETTINGS_MENU_ITEM_DETAIL_DISABLED);
        }
        break;
      case midiPosition:
        TextStatusBadgeViewHolder textMidiViewHolder = (TextStatusBadgeViewHolder) holder;
        textMidiViewHolder.titleTextView.setText(labelText[11]);
        textMidiViewHolder.badgeImageView.setImageDrawable(midiBadge);
        textMidiViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onGoToMidiSettingsIfSupported();
            }
          }
        });

        if (isMidiEnabled) {
          textMidiViewHolder.statusTextView.setText(R.string.APP_SETTINGS_MENU_ITEM_DETAIL_ENABLED);
        } else {
          textMidiViewHolder.statusTextView.setText(R.string.APP_SETTINGS_MENU_ITEM_DETAIL_DISABLED);
        }
        break;
      // Shares title 9 and the advanced-settings action with the non-device form of the wheel row.
      case audioLatencyPosition:
        TextTextViewHolder audioText = (TextTextViewHolder) holder;
        audioText.titleView.setText(labelText[9]);
        audioText.valueView.setText("");
        audioText.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onGoToAdvancedSettings();
            }
          }
        });
        break;
      case bigSeparatorPosition:
        DescriptionViewHolder bigDescription = (DescriptionViewHolder) holder;
        bigDescription.textView.setText(descriptionText[9]);
      // Separator rows have no data and need no binding beyond the visibility reset at the top.
      case initialSeparatorPosition:
      case abletonLinkAndMidiSeparator:
      case finalSeparatorPosition:
        break;
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Positions not listed here fall to default and become separators, so a count past 24 adds
    // only blank separator rows.
    switch (position) {
      case finalSeparatorPosition:
      case abletonLinkAndMidiSeparator:
      case initialSeparatorPosition:
        return separatorType;
      case soundsSwitchPosition:
      case displayFlashPosition:
      case lightThemePosition:
      case shakeToResetPosition:
      case screenAlwaysOnPosition:
      case ledFlashPosition:
        return textSwitchType;
      // The only position whose type depends on state. It must read the same flag that
      // onBindViewHolder uses for this row.
      case fendebexWheelPosition:
        if (hasUserAddedADevice) {
          return textSwitchType;
        }
        return textTextType;
      case fendebexWheelDescriptionPosition:
      case soundsDescriptionPosition:
      case displayFlashDescriptionPosition:
      case countInDescriptionPosition:
      case lightThemeDescriptionPosition:
      case shakeToResetDescriptionPosition:
      case screenAlwaysOnDescriptionPosition:
      case ledFlashDescriptionPosition:
      case soundsSwitchDescriptionPosition:
      case bigSeparatorPosition:
        return descriptionType;
      case soundsPosition:
      case countInPosition:
      case audioLatencyPosition:
        return textTextType;
      case abletonLinkPosition:
      case midiPosition:
        return textStatusBadgeType;
      default:
        return separatorType;
    }
  }

  @Override
  public int getItemCount() {

    // Recomputed on every call, unlike the constructor's device flag, so the row count follows the
    // current user's level.
    ParseUser parseUser = ParseUtilities.INSTANCE.getCurrentUser();

    Number userLevel = 0;

    // An unregistered user, or one with no stored level, keeps level 0.
    if (ParseUtilities.INSTANCE.isRegistered() && parseUser.getNumber("userLevel") != null) {
      userLevel = parseUser.getNumber("userLevel");
    }

    try {
      int count;

      // With 12 labels and 10 descriptions, level 2 or more gives 12 + 10 + 2 + 1 = 25 rows,
      // covering positions 0 to 24. A lower level gives 23 rows, ending at the big separator, so
      // the latency row and final separator are not shown.
      if (userLevel.intValue() >= 2) {
        count = labelText.length + descriptionText.length + 2;
      } else {
        count = labelText.length + descriptionText.length;
      }

      return count + 1;
    }catch(NullPointerException e){
      return 0;
    }
  }

  /**
   * Holder for a title with a switch. onBindViewHolder replaces its listener on each bind.
   */
  private class TextSwitchViewHolder extends RecyclerView.ViewHolder {
    TextView textView;
    SwitchCompat theSwitch;

    TextSwitchViewHolder(@NonNull View itemView) {
      super(itemView);
      textView = itemView.findViewById(R.id.textView);
      // The layout's switch must be a TealSwitchCompat, or this cast throws when the row is
      // created.
      theSwitch = (TealSwitchCompat) itemView.findViewById(R.id.switchView);
    }
  }

  /**
   * Holder for a title with a value text on the right, used for tone, count-in, the non-device
   * wheel row and the latency row.
   */
  private class TextTextViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;
    TextView valueView;

    TextTextViewHolder(@NonNull View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.textView);
      valueView = itemView.findViewById(R.id.valueTextView);
    }
  }

  /**
   * Holder for a single text line, used for descriptions and the big separator row.
   */
  private class DescriptionViewHolder extends RecyclerView.ViewHolder {
    TextView textView;

    DescriptionViewHolder(@NonNull View itemView) {
      super(itemView);
      textView = itemView.findViewById(R.id.textView);
    }
  }

  /**
   * Holder for a title, a status text and a badge image, used for the link and MIDI rows.
   */
  private class TextStatusBadgeViewHolder extends RecyclerView.ViewHolder {
    TextView titleTextView;
    TextView statusTextView;
    ImageView badgeImageView;

    TextStatusBadgeViewHolder(@NonNull View itemView) {
      super(itemView);
      titleTextView = itemView.findViewById(R.id.textView);
      statusTextView = itemView.findViewById(R.id.statusTextView);
      badgeImageView = itemView.findViewById(R.id.badgeImageView);
    }
  }

  /**
   * Holder with no views to bind; the row is only its inflated separator layout.
   */
  class SeparatorViewHolder extends RecyclerView.ViewHolder {
    public SeparatorViewHolder(@NonNull View itemView) {
      super(itemView);
    }
  }

}
