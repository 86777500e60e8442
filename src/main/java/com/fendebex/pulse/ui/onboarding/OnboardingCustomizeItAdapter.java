/*
 * Backs the onboarding customise list: positions 0 to 2 are switch rows for sounds, lights and
 * interaction lock, and any further positions are separators. The label array passed in sets both
 * the row texts and the item count. Each switch forwards changes the user makes to the listener.
 * That listener must also be a Fragment, because row 0 reads its context to load the saved mute
 * setting.
 */
package com.fendebex.pulse.ui.onboarding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.fendebex.pulse.ui.common.views.TealSwitchCompat;
import com.obroro.fendebex.R;

public class OnboardingCustomizeItAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    /**
     * Tracks the lights switch in row 1; it starts true to match that switch's initial checked
     * state.
     */
    private Boolean lights = true;
    /**
     * Reloaded from preferences each time row 0 is bound.
     */
    private Boolean muteSounds = false;

    OnboardingCustomizeItAdapterListener mListener;


    private static final int textSwitchType = 0;
    private static final int separatorType = 1;

    private String labelText[];

    public OnboardingCustomizeItAdapter(OnboardingCustomizeItAdapterListener listener, String[] labelText) {
        mListener = listener;
        this.labelText = labelText;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        View view;
        if (viewType == textSwitchType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_settings_text_switch, parent, false);
            viewHolder = new TextSwitchViewHolder(view);
        } else if (viewType == separatorType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_separator, parent, false);
            viewHolder = new SeparatorViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // Casting the listener to Fragment gives the context for the "metronome_mute"
            // preference, which defaults to false.
            muteSounds = SharedPreferencesUtils.getBoolean(((Fragment) mListener).getContext(), "metronome_mute", false);
            TextSwitchViewHolder textSwitchHolder = (TextSwitchViewHolder) holder;
            textSwitchHolder.textView.setText(labelText[0]);
            // The switch shows sounds on, so it is the inverse of the muted flag.
            textSwitchHolder.theSwitch.setChecked(!muteSounds);
            textSwitchHolder.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed filters out changes that are not made by a touch, such as the
                    // setChecked calls on a recycled view.
                    if (buttonView.isPressed()) {
                        // For example, turning the switch off gives isChecked false, so muteSounds
                        // becomes true and onMute(true) is called.
                        muteSounds = !isChecked;
                        mListener.onMute(muteSounds);
                    }
                }
            });
        } else if (position == 1) {
            TextSwitchViewHolder textSwitchHolder = (TextSwitchViewHolder) holder;
            textSwitchHolder.textView.setText(labelText[1]);
            // Always bound as checked, whatever the lights field holds, so a rebound row shows
            // lights on again.
            textSwitchHolder.theSwitch.setChecked(true);
            textSwitchHolder.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        lights = isChecked;
                        // Sent inverted, so turning lights off calls onDiscreetMode(true).
                        mListener.onDiscreetMode(!lights);
                    }
                }
            });
        } else if (position == 2) {
            TextSwitchViewHolder textSwitchHolder = (TextSwitchViewHolder) holder;
            textSwitchHolder.textView.setText(labelText[2]);
            // Always bound unchecked, so the lock appears off whenever the row is rebound.
            textSwitchHolder.theSwitch.setChecked(false);
            textSwitchHolder.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        mListener.onInteractionLock(isChecked);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Row 2 only exists when the label array holds at least three entries, and any entries
        // past the third become separators.
        return labelText.length;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0||position==1||position==2) {
            return textSwitchType;
        } else {
            return separatorType;
        }
    }

    private class TextSwitchViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        SwitchCompat theSwitch;

        TextSwitchViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.textView);
            // The layout's switchView must be a TealSwitchCompat, or this cast fails.
            theSwitch = (TealSwitchCompat) itemView.findViewById(R.id.switchView);
        }
    }

    class SeparatorViewHolder extends RecyclerView.ViewHolder {
        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }


    public interface OnboardingCustomizeItAdapterListener {
        void onInteractionLock(Boolean enabled);
        void onMute(Boolean enabled);
        void onDiscreetMode(Boolean enabled);
    }

}
