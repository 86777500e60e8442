// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
// It scans with BluetoothLeScanner and hands out BleDevice objects that talk GATT through
// BluetoothGatt; only the members the app calls are here.
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;

import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One per process: BleManager.get returns the same manager and applies the latest config. */
public class BleManager {

    public interface DiscoveryListener {
        void onEvent(DiscoveryEvent e);

        enum LifeCycle { DISCOVERED, REDISCOVERED }

        final class DiscoveryEvent {
            private final BleDevice device;
            private final LifeCycle lifeCycle;

            DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
                this.device = device;
                this.lifeCycle = lifeCycle;
            }

            public BleDevice device() {
                return device;
            }

            public boolean was(LifeCycle lifeCycle) {
                return this.lifeCycle == lifeCycle;
            }
        }
    }

    public interface StateListener {
        void onEvent(StateEvent e);

        final class StateEvent {
            private final BleManagerState entered;

            StateEvent(BleManagerState entered) {
                this.entered = entered;
            }

            public boolean didEnter(BleManagerState state) {
                return entered == state;
            }

            @Override
            public String toString() {
                return entered.name();
            }
        }
    }

    public interface UhOhListener {
        void onEvent(UhOhEvent e);

        final class UhOhEvent {
            private final String uhOh;
            private final String remedy;

            UhOhEvent(String uhOh, String remedy) {
                this.uhOh = uhOh;
                this.remedy = remedy;
            }

            public String uhOh() {
                return uhOh;
            }

            public String remedy() {
                return remedy;
            }
        }
    }

    /** Android's (hidden) extra with the reason a bond attempt failed. */
    private static final String EXTRA_UNBOND_REASON = "android.bluetooth.device.extra.REASON";

    private static BleManager instance;
    private static Handler ownThreadHandler;

    final Context context;
    private final BluetoothAdapter adapter;
    private BleManagerConfig config = new BleManagerConfig();
    Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> devices = new ConcurrentHashMap<>();
    private final Set<String> seenThisScan = new HashSet<>();
    private DiscoveryListener discoveryListener;
    private ManagerStateListener stateListener;
    private BroadcastReceiver stateReceiver;
    private ScanCallback scanCallback;

    private BleManager(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        // A bond attempt that falls back to no bond leaves its reason on the device.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice nativeDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BleDevice device = nativeDevice != null ? devices.get(nativeDevice.getAddress()) : null;
                if (device != null && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == BluetoothDevice.BOND_NONE
                        && intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1) == BluetoothDevice.BOND_BONDING) {
                    device.bondFailReason = intent.getIntExtra(EXTRA_UNBOND_REASON, 0);
                }
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public static synchronized BleManager get(Context context, BleManagerConfig config) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != (app != null ? app : context)) {
            instance = new BleManager(context);
        }
        instance.config = config;
        if (config.runOnMainThread) {
            instance.handler = new Handler(Looper.getMainLooper());
        } else {
            if (ownThreadHandler == null) {
                HandlerThread thread = new HandlerThread("SweetBlue Update");
                thread.start();
                ownThreadHandler = new Handler(thread.getLooper());
            }
            instance.handler = ownThreadHandler;
        }
        return instance;
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    public BluetoothAdapter getNativeAdapter() {
        return adapter;
    }

    public boolean isBleSupported() {
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean is(BleManagerState state) {
        boolean on = adapter != null && adapter.isEnabled();
        return state == (on ? BleManagerState.ON : BleManagerState.OFF);
    }

    /** Below Android 6 scanning needs no location; from then on a location provider must be on. */
    public boolean isLocationEnabledForScanning() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** BleDevice.NULL for an address that no scan has reported. */
    public BleDevice getDevice(String macAddress) {
        BleDevice device = macAddress == null ? null : devices.get(macAddress);
        return device != null ? device : BleDevice.NULL;
    }

    public Iterator<BleDevice> getDevices(BleDeviceState state) {
        List<BleDevice> result = new ArrayList<>();
        for (BleDevice device : devices.values()) {
            if (device.is(state)) {
                result.add(device);
            }
        }
        return result.iterator();
    }

    public void setListener_Discovery(DiscoveryListener listener) {
        discoveryListener = listener;
    }

    /** The listener hears the adapter reaching ON or OFF. */
    public void setListener_State(ManagerStateListener listener) {
        stateListener = listener;
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    final BleManagerState entered = state == BluetoothAdapter.STATE_ON ? BleManagerState.ON
                            : state == BluetoothAdapter.STATE_OFF ? BleManagerState.OFF : null;
                    if (entered != null) {
                        post(() -> {
                            if (stateListener != null) {
                                stateListener.onEvent(new StateListener.StateEvent(entered));
                            }
                        });
                    }
                }
            };
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Scans for devices that advertise one of the filter's services. Within one scan a device is
     * reported once: DISCOVERED the first time it is ever seen, REDISCOVERED in later scans.
     */
    public void startScan(BleManagerConfig.DefaultScanFilter filter) {
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        stopScan();
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : filter.uuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        ScanSettings.Builder settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (config.scanReportDelay != Interval.DISABLED) {
            settings.setReportDelay(config.scanReportDelay.millis());
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                post(() -> onDiscovered(result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                post(() -> {
                    for (ScanResult result : results) {
                        onDiscovered(result);
                    }
                });
            }
        };
        post(seenThisScan::clear);
        scanner.startScan(filters, settings.build(), scanCallback);
    }

    private void onDiscovered(ScanResult result) {
        String mac = result.getDevice().getAddress();
        BleDevice device = devices.get(mac);
        DiscoveryListener.LifeCycle lifeCycle = DiscoveryListener.LifeCycle.REDISCOVERED;
        if (device == null) {
            device = new BleDevice(this, result.getDevice());
            devices.put(mac, device);
            lifeCycle = DiscoveryListener.LifeCycle.DISCOVERED;
        }
        device.onAdvertised(result.getScanRecord());
        if (seenThisScan.add(mac) && discoveryListener != null) {
            discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void stopAllScanning() {
        stopScan();
    }

    /** Stops scanning and drops every connection, as a restart of the BLE stack would. */
    public void reset() {
        // SweetBlue's reset also turns the Bluetooth adapter off and back on; this stub leaves the
        // adapter alone and only stops the scan and queues a disconnect for each device it has
        // seen.
        stopScan();
        for (BleDevice device : devices.values()) {
            device.disconnect();
        }
    }
}
