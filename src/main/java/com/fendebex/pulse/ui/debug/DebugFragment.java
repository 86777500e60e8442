/*
 * Shows a fixed five-row debug list for one PulseDevice, from which the user can start motor or
 * capacitive-touch recalibration. The device arrives as a parcelable argument from newInstance and
 * is read in onCreate, and onCreateView builds the RecyclerView around the inner DebugAdapter.
 * Tapping a row opens a MaterialDialog whose positive button passes the device address to the
 * hosting activity, which must implement DebugInteractionListener and is captured in onAttach.
 * Touch recalibration is offered only when the device firmware compares at or above 1.0.19;
 * otherwise that row is grayed and a notice below it explains why. Any dialog still open is
 * dismissed in onDestroy.
 */
package com.fendebex.pulse.ui.debug;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

public class DebugFragment extends Fragment {
    /**
     * Hosting activity, set in onAttach and cleared in onDetach; both dialog callbacks call
     * through it, so they rely on the fragment still being attached when the user confirms.
     */
    private DebugInteractionListener mListener;
    /**
     * Device whose address is handed to the listener and whose firmware revision decides how rows
     * 3 and 4 are shown.
     */
    PulseDevice device;
    RecyclerView recyclerView;
    /**
     * Both dialogs are kept in fields so that onDestroy can dismiss whichever one is still
     * showing.
     */
    MaterialDialog motorCalibDialog;
    MaterialDialog touchCalibDialog;

    /**
     * Stores the device under the "device" key. The bundle is filled after setArguments, which
     * still works because the fragment keeps a reference to that same Bundle object.
     */
    public static DebugFragment newInstance(PulseDevice device) {
        DebugFragment fragment = new DebugFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putParcelable("device", device);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the device stored by newInstance. A fragment created without those arguments has
        // no bundle here and fails.
        device = getArguments().getParcelable("device");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);
        String motorCalibrationDialogTitle = getResources().getString(R.string.DEVICE_SETTINGS_ALERT_TITLE_MOTOR_RECALIBRATION);
        String touchCalibrationDialogTitle = getResources().getString(R.string.DEVICE_SETTINGS_TROUBLESHOOTING_MENU_ITEM_TITLE_CAPACITIVE_TOUCH_RECALIBRATION);
        String debugTitle = getResources().getString(R.string.DEBUG);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.DEBUG);

        // The adapter receives this fragment so it can resolve string resources through it.
        DebugAdapter adapter = new DebugAdapter(this);

        recyclerView = view.findViewById(R.id.recyclerView);
        // A fixed size fits here because the list never changes from its five rows.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Maps five fixed positions to rows. Position 0 is a separator, 1 opens the motor dialog, and
     * 2 describes motor calibration and opens the same dialog. Position 3 is the
     * touch-recalibration entry, and 4 shows either its description or an unsupported notice.
     * getItemViewType, getItemCount and onBindViewHolder all hard-code these positions, so adding
     * a row means changing all three together.
     */
    class DebugAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Fragment fragment;

        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
         */
        public static final int SEPARATOR_TYPE = 0;
        public static final int ROW_TYPE = 1;
        public static final int INFO_TYPE = 2;

        public DebugAdapter(Fragment fragment){
            super();
            this.fragment = fragment;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // ROW_TYPE and INFO_TYPE both produce a RowViewHolder and differ only in layout, which
            // is why onBindViewHolder can cast either one to RowViewHolder.
            switch (type) {
                case SEPARATOR_TYPE:
                    return new SeparatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_separator, parent, false));
                case ROW_TYPE:
                    return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_settings_status_text, parent, false));
                case INFO_TYPE:
                    return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_description, parent, false));

                default:
                    // Not reached for the types that getItemViewType returns.
                    return null;
            }
        }

        /**
         * Builds and shows the motor recalibration confirmation. Only the positive button reports
         * to the listener with the device address; the decline button just closes the dialog. The
         * dialog is kept in motorCalibDialog for onDestroy.
         */
        public void onMotorCalibDial() {
            motorCalibDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.DEVICE_SETTINGS_ALERT_TITLE_MOTOR_RECALIBRATION)
                    .content(R.string.DEVICE_SETTINGS_ALERT_MESSAGE_MOTOR_RECALIBRATION)
                    .positiveText(R.string.DEVICE_SETTINGS_ALERT_MOTOR_CALIBRATION_AFFIRMATIVE)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mListener.onMotorRecalibrated(device.getAddress());
                        }
                    })
                    .negativeText(R.string.GENERAL_DECLINE)
                    .show();
        }

        /**
         * Follows the same flow as onMotorCalibDial, but confirming reports a capacitive-touch
         * recalibration. It reuses the motor dialog's affirmative label.
         */
        public void onTouchCalibDialog() {
            touchCalibDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.DEVICE_SETTINGS_TROUBLESHOOTING_MENU_ITEM_TITLE_CAPACITIVE_TOUCH_RECALIBRATION)
                    .content(R.string.CAPACITIVE_TOUCH_DESCRIPTION)
                    .positiveText(R.string.DEVICE_SETTINGS_ALERT_MOTOR_CALIBRATION_AFFIRMATIVE)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mListener.onCapSenseRecalibrated(device.getAddress());

                        }
                    })
                    .negativeText(R.string.GENERAL_DECLINE)
                    .show();
        }

        /**
         * Position 0 is a separator with nothing to bind, so it has no branch here.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 1) {// Motor recalibration through a confirmation dialog
                final RowViewHolder viewHolder = (RowViewHolder) holder;
                viewHolder.textView.setText(R.string.DEVICE_SETTINGS_ALERT_TITLE_MOTOR_RECALIBRATION);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMotorCalibDial();
                    }
                });
            } else if (position == 2) { // Motor calibration description
                final RowViewHolder viewHolder = (RowViewHolder) holder;
                viewHolder.textView.setText(R.string.MOTOR_CALIBRATION_DESCRIPTION);
                viewHolder.textView.setGravity(Gravity.CENTER_HORIZONTAL);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMotorCalibDial();
                    }
                });
            } else if (position == 3) { // Capacitive touch recalibration
                // Only supported for v1.0.19 and above
                if (device.getFirmwareString().compareTo(new RevisionString("1.0.19")) >= 0) {
                    // The row's title is resolved through the adapter's fragment. The click
                    // listener opens the touch confirmation dialog.
                    final RowViewHolder viewHolder = (RowViewHolder) holder;
                    viewHolder.textView.setText(fragment.getResources().getString(R.string.DEVICE_SETTINGS_TROUBLESHOOTING_MENU_ITEM_TITLE_CAPACITIVE_TOUCH_RECALIBRATION));
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onTouchCalibDialog();
                        }
                    });
                } else {
                    // Gray out recalibration item
                    RowViewHolder viewHolder = (RowViewHolder) holder;
                    // This branch sets no click listener, so on older firmware the row only shows
                    // its title in dark gray.
                    viewHolder.textView.setText(R.string.DEVICE_SETTINGS_TROUBLESHOOTING_MENU_ITEM_TITLE_CAPACITIVE_TOUCH_RECALIBRATION);
                    viewHolder.textView.setTextColor(Color.DKGRAY);
                }
            } else if (position == 4) {// Capacitive touch recalibration description, or a notice for older firmware
                // Uses the same 1.0.19 comparison as position 3, so the text under the row matches
                // that row's state. A firmware equal to 1.0.19 compares as 0 and takes the else
                // branch, which shows the touch description; only a lower revision gets the
                // unsupported subtitle.
                if (device.getFirmwareString().compareTo(new RevisionString("1.0.19")) < 0) {
                    final RowViewHolder viewHolder = (RowViewHolder) holder;
                    viewHolder.textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    viewHolder.textView.setText(getResources().getString(R.string.DEVICE_SETTINGS_TROUBLESHOOTING_MENU_ITEM_SUBTITLE_UNSUPPORTED_DEVICE));
                } else {
                    final RowViewHolder viewHolder = (RowViewHolder) holder;
                    viewHolder.textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    viewHolder.textView.setText(R.string.CAPACITIVE_TOUCH_DESCRIPTION);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Starts at SEPARATOR_TYPE, so position 0, and any position outside 1 to 4, falls
            // through the switch as a separator.
            int res = SEPARATOR_TYPE;

            switch (position) {
                case 0:
                    break;
                case 1:
                    res =  ROW_TYPE;
                    break;
                case 2:
                    res = INFO_TYPE;
                    break;
                case 3:
                    res = INFO_TYPE;
                    break;
                case 4:
                    res = INFO_TYPE;
                    break;
            }
            return res;
        }

        @Override
        public int getItemCount() {
            // This count must match the positions handled in getItemViewType and onBindViewHolder.
            return 5;
        }

        /**
         * Holds the separator layout, which has nothing to bind.
         */
        public class SeparatorViewHolder extends RecyclerView.ViewHolder {

            SeparatorViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Used for both the ROW_TYPE and INFO_TYPE layouts, so each of those layouts needs a view
         * with the id textView.
         */
        public class RowViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            RowViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView);
            }
        }
    }

    /**
     * Takes the listener from getActivity() rather than from the context argument. A host that
     * does not implement DebugInteractionListener is reported through
     * Utils.throwClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (DebugInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(),"must implement DebugInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    @Override
    public void onDestroy() {

        // Dismisses each dialog still tied to this fragment before it is destroyed, so that no
        // dialog outlives the fragment whose fields and listener its callbacks use.
        if(motorCalibDialog != null)
        {
            motorCalibDialog.dismiss();
            motorCalibDialog = null;
        }

        if(touchCalibDialog != null)
        {
            touchCalibDialog.dismiss();
            touchCalibDialog = null;
        }
        super.onDestroy();

    }

    /**
     * Implemented by the host activity. Each method receives the value of PulseDevice.getAddress()
     * after the user confirms the matching dialog.
     */
    public interface DebugInteractionListener {
        void onMotorRecalibrated(String macAddress);

        void onCapSenseRecalibrated(String macAddress);
    }
}
