/*
 * Lists the Pulse devices found while connecting during onboarding. It shows one info row while
 * the list is empty and one device row per device otherwise. The host fragment must implement
 * AdapterListener; the constructor casts it and keeps it for callbacks. The fragment feeds scan
 * results through setDevicesFound and updateDevices, and changes states by address through the
 * setDevice methods. Each rebind maps the device's numeric state (0 offline, 1 searching, 2
 * connecting, 3 setting up, 4 connected) onto the row holder. Tapping an offline row marks it
 * connecting and asks the listener to connect. A device reaching state 4 in updateDevices is
 * reported to the listener 300 ms later.
 */
package com.fendebex.pulse.ui.onboarding;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.ui.common.views.SBPulseStatusView;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OnboardingConnectPulseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * noDeviceType is 1, which is also why getItemCount can return it as the single info row
     * count.
     */
    private static final int noDeviceType = 1;
    private static final int deviceType = 2;

    private ArrayList<PulseDevice> mDevices = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;
    private AdapterListener mListener;

    private int tintColor;

    public OnboardingConnectPulseAdapter(Fragment fragment) {
        // The cast throws ClassCastException if the fragment does not implement AdapterListener,
        // and the fragment must be attached so getContext() is non-null.
        mListener = (AdapterListener) fragment;
        context = fragment.getContext();
        inflater = LayoutInflater.from(context);
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.SBPrimaryColor});
        tintColor = a.getColor(0, Color.BLACK);
        a.recycle();
    }

    @Override
    public int getItemViewType(int position) {
        // With no devices, every position gets the info type, and since the count is then 1 there
        // is exactly one info row.
        return mDevices.size() == 0 ? noDeviceType : deviceType;
    }

    @Override
    public int getItemCount() {
        // Example: 0 devices gives 1 row (the info row), and 3 devices give 3 device rows with no
        // info row.
        if (mDevices.size() == 0) {
            return noDeviceType;
        } else {
            return mDevices.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case noDeviceType: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setup_text, parent, false);
                return new InfoViewHolder(view);
            }
            case deviceType: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setup_device, parent, false);
                return new DeviceViewHolder(view);
            }
            default:
                break;
        }

        // Only the two known view types are ever produced by getItemViewType, so this null is not
        // reached for them.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Info rows are not bound here; their text comes from the row layout as inflated.
        if (holder instanceof DeviceViewHolder) {
            final PulseDevice pulseDevice = mDevices.get(position);
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            deviceViewHolder.deviceNameView.setText(pulseDevice.getName());
            int deviceImageRes;
            // Color codes 1 to 6 select a tinted device icon, and any other code falls back to the
            // white icon.
            switch (pulseDevice.getFirstColorCode()) {
                case 1:
                    deviceImageRes = R.drawable.ic_cell_device_green;
                    break;
                case 2:
                    deviceImageRes = R.drawable.ic_cell_device_blue;
                    break;
                case 3:
                    deviceImageRes = R.drawable.ic_cell_device_pink;
                    break;
                case 4:
                    deviceImageRes = R.drawable.ic_cell_device_no_color;
                    break;
                case 5:
                    deviceImageRes = R.drawable.ic_cell_device_azure;
                    break;
                case 6:
                    deviceImageRes = R.drawable.ic_cell_device_orange;
                    break;
                default:
                    deviceImageRes = R.drawable.ic_cell_device_white;
                    break;
            }
            deviceViewHolder.deviceImageView.setImageResource(deviceImageRes);

            // A state outside 0 to 4 leaves the status views as they were, which on a recycled
            // holder shows the previous row's status.
            int state = pulseDevice.getState();
            if (state == 0) {
                deviceViewHolder.setConnected(false, 0);
            } else if (state == 4) {
                deviceViewHolder.setConnected(true, pulseDevice.getBatteryPercentage());
            } else if (state == 1) {
                deviceViewHolder.setSearching();
            } else if (state == 2) {
                deviceViewHolder.setConnecting();
            } else if (state == 3) {
                deviceViewHolder.setSettingUp();
            }

            // A new listener is set on each bind, capturing this device and position. Pressing
            // sets state 2, calls the host, and rebinds the row so it shows connecting.
            deviceViewHolder.setOnDeviceRowListener(new DeviceViewHolder.DeviceRowListener() {
                @Override
                public void onConnectPressed() {
                    pulseDevice.setState(2);
                    mListener.onDeviceConnect(pulseDevice);
                    notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Appends only devices not already in the list by equals, and leaves existing entries
     * untouched. Example: adding the first device replaces the info row, and adding a third
     * device notifies an insert at 2.
     */
    public void setDevicesFound(ArrayList<PulseDevice> newDevices) {
        for (int i = 0; i < newDevices.size(); i++) {
            PulseDevice pulseDevice = newDevices.get(i);
            if (!mDevices.contains(pulseDevice)) {
                mDevices.add(pulseDevice);
                if (mDevices.size() == 1) {
                    notifyItemChanged(0);
                } else {
                    notifyItemInserted(mDevices.size() - 1);
                }
            }
        }
    }

    /**
     * Clearing returns the adapter to its single info row.
     */
    public void clearDevices() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    public void setDeviceConnecting(String address) {
        // There is no break, so every device with a matching address is updated. Each device's
        // address must be non-null because equals is called on it.
        for (int i = 0; i < mDevices.size(); i++) {
            PulseDevice pulseDevice = mDevices.get(i);
            if (pulseDevice.getAddress().equals(address)) {
                pulseDevice.setState(2);
                notifyItemChanged(i);
            }
        }
    }

    public void setDeviceSettingUp(String address) {
        for (int i = 0; i < mDevices.size(); i++) {
            PulseDevice pulseDevice = mDevices.get(i);
            if (pulseDevice.getAddress().equals(address)) {
                pulseDevice.setState(3);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Returns the live list instance for the first matching address, or null when none matches.
     */
    public PulseDevice getDevice(String address) {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equals(address)) {
                return mDevices.get(i);
            }
        }
        return null;
    }

    /**
     * Besides marking state 4, the name is overwritten with the one reported on connection.
     */
    public void setDeviceConnected(String address, String name) {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equals(address)) {
                mDevices.get(i).setName(name);
                mDevices.get(i).setState(4);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Sets state 0, which makes the row tappable to connect again, and also applies the given
     * name.
     */
    public void setDeviceDisconnected(String address, String name) {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equals(address)) {
                mDevices.get(i).setName(name);
                mDevices.get(i).setState(0);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Reconciles the list against a map keyed by address. Devices missing from the map are marked
     * offline in place. Devices whose map entry is not equal are replaced by a copy of that entry.
     * Equal devices are left alone. Map entries with no matching list device are not added.
     */
    public void updateDevices(HashMap<String, PulseDevice> updatedDevices) {
        for (int i = 0; i < mDevices.size(); i++) {
            PulseDevice pulseDevice = mDevices.get(i);
            PulseDevice updatedDevice = updatedDevices.get(pulseDevice.getAddress());

            if (updatedDevice == null || !updatedDevice.equals(pulseDevice)) {
                if (updatedDevice != null) {
                    mDevices.set(i, new PulseDevice(updatedDevice));
                    notifyItemChanged(i);

                    if (updatedDevice.getState() == 4) {
                        // new Handler() binds to the calling thread's Looper, so this must run on
                        // a thread that has one. The delayed callback receives the map's instance,
                        // not the copy stored in the list.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onDeviceConnected(updatedDevice);
                            }
                        }, 300);
                    }
                } else {
                    pulseDevice.setState(0);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * onDeviceConnect fires when the user taps an offline row, and onDeviceConnected fires after
     * updateDevices sees state 4.
     */
    public interface AdapterListener {
        void onDeviceConnect(PulseDevice pulseDevice);

        void onDeviceConnected(PulseDevice pulseDevice);
    }

    class InfoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public InfoViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleView);
        }
    }

    /**
     * Keeps its own coarse state (OFFLINE, CONNECTED, CONNECTING) so that only offline rows react
     * to taps. Searching and setting up are both stored as CONNECTING, so taps on those rows are
     * ignored.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public static final int OFFLINE = 0;
        public static final int CONNECTED = 1;
        public static final int CONNECTING = 2;
        String connected;
        String connecting;
        String searching;
        String settingUp;
        String offline;
        boolean isOpen = false;
        int disabledColor;
        int enabledColor;
        TextView deviceNameView;
        ImageView deviceImageView;
        TextView connectionStateView;
        private int redColor;
        private int tealColor;
        private int blueColor;
        View rowView;
        SBPulseStatusView statusView;
        /**
         * Starts at 0, which equals OFFLINE, so a row is tappable until one of the set methods
         * changes it.
         */
        private int state;

        DeviceViewHolder(View itemView) {
            super(itemView);
            rowView = itemView.findViewById(R.id.SBSettingsRowView);
            deviceNameView = itemView.findViewById(R.id.titleTextView);
            deviceImageView = itemView.findViewById(R.id.deviceImageView);
            connectionStateView = itemView.findViewById(R.id.connectionTextView);
            statusView = itemView.findViewById(R.id.statusView);
            connected = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_CONNECTED);
            connecting = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_CONNECTING);
            searching = itemView.getContext().getResources().getString(R.string.DEVICE_SETUP_CONNECTION_NO_DEVICE_FOUND_YET);
            settingUp = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_SETTING_UP);
            offline = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_SELECT_TO_CONNECT);
            tealColor = ContextCompat.getColor(itemView.getContext(), R.color.SBTeal);
            blueColor = ContextCompat.getColor(itemView.getContext(), R.color.SBBlue);
            redColor = ContextCompat.getColor(itemView.getContext(), R.color.SBRed);
            // Missing theme attributes fall back to -1, the color int for opaque white.
            TypedArray a = itemView.getContext().obtainStyledAttributes(new int[]{R.attr.SBPrimaryColor, R.attr.SBInactiveColor});
            enabledColor = a.getColor(0, -1);
            disabledColor = a.getColor(1, -1);
            a.recycle();

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps reach the listener only in OFFLINE; mListener is the row listener
                    // installed by onBindViewHolder on each bind.
                    if (state == OFFLINE) {
                        mListener.onConnectPressed();
                    }
                }
            });
        }

        /**
         * This is the holder's own row listener, separate from the adapter's AdapterListener, and
         * it is replaced on every bind.
         */
        DeviceRowListener mListener;

        public void setOnDeviceRowListener(DeviceRowListener deviceRowListener) {
            mListener = deviceRowListener;
        }

        /**
         * A connected row shows its battery level in the status view; the offline branch resets it
         * with level 0 and shows the select-to-connect text.
         */
        public void setConnected(boolean connected, int batteryLevel) {
            if (connected) {
                state = CONNECTED;
                connectionStateView.setText(this.connected);
                connectionStateView.setTextColor(tealColor);
                statusView.setConnected(true, false, batteryLevel);
            } else {
                state = OFFLINE;
                connectionStateView.setText(offline);
                connectionStateView.setTextColor(tealColor);
                statusView.setConnected(false, false, 0);
            }
        }

        public void setConnecting() {
            state = CONNECTING;
            connectionStateView.setText(connecting);
            connectionStateView.setTextColor(blueColor);
            statusView.setConnecting();
        }

        /**
         * Searching shows the no-device-found text in red and a disconnected status view, while
         * still blocking taps through CONNECTING.
         */
        public void setSearching() {
            state = CONNECTING;
            connectionStateView.setText(searching);
            connectionStateView.setTextColor(redColor);
            statusView.setConnected(false, false, 0);
        }

        public void setSettingUp() {
            state = CONNECTING;
            connectionStateView.setText(settingUp);
            connectionStateView.setTextColor(blueColor);
            statusView.setConnecting();
        }

        public interface DeviceRowListener {
            void onConnectPressed();
        }
    }
}
