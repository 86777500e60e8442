// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
// A scanned peripheral: connects through BluetoothGatt, discovers services, and runs reads,
// writes and notification subscriptions one at a time, as Android's GATT requires.
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.ParcelUuid;

import com.idevicesinc.sweetblue.utils.FutureData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleDevice extends BleNode {

    public interface ReadWriteListener {
        void onEvent(ReadWriteEvent e);

        enum Type { READ, WRITE, ENABLING_NOTIFICATION, NOTIFICATION }

        /** OPERATION_NOT_SUPPORTED: the device lacks the characteristic or its property. */
        enum Status { SUCCESS, NOT_CONNECTED, OPERATION_NOT_SUPPORTED, REMOTE_GATT_FAILURE, TIMED_OUT, CANCELLED_FROM_DISCONNECT }

        final class ReadWriteEvent {
            private final BleDevice device;
            private final Type type;
            private final Status status;
            private final byte[] data;

            ReadWriteEvent(BleDevice device, Type type, Status status, byte[] data) {
                this.device = device;
                this.type = type;
                this.status = status;
                this.data = data != null ? data : new byte[0];
            }

            public BleDevice device() {
                return device;
            }

            public Type type() {
                return type;
            }

            public Status status() {
                return status;
            }

            public boolean wasSuccess() {
                return status == Status.SUCCESS;
            }

            public byte[] data() {
                return data;
            }

            public String data_string() {
                return new String(data, StandardCharsets.UTF_8);
            }
        }
    }

    public interface StateListener {
        void onEvent(StateEvent e);

        final class StateEvent {
            private final BleDevice device;
            private final BleDeviceState entered;

            StateEvent(BleDevice device, BleDeviceState entered) {
                this.device = device;
                this.entered = entered;
            }

            public BleDevice device() {
                return device;
            }

            public String macAddress() {
                return device.getMacAddress();
            }

            public boolean didEnter(BleDeviceState state) {
                return entered == state;
            }
        }
    }

    public interface ConnectionFailListener extends BleNode.ConnectionFailListener {
        Please onEvent(ConnectionFailEvent e);

        enum Status { NATIVE_CONNECTION_FAILED, DISCOVERING_SERVICES_FAILED }

        final class ConnectionFailEvent {
            private final BleDevice device;
            private final Status status;
            final int failureCountSoFar;

            ConnectionFailEvent(BleDevice device, Status status, int failureCountSoFar) {
                this.device = device;
                this.status = status;
                this.failureCountSoFar = failureCountSoFar;
            }

            public BleDevice device() {
                return device;
            }

            public Status status() {
                return status;
            }

            public String macAddress() {
                return device.getMacAddress();
            }

            /** The reason of the device's last failed bond attempt (BluetoothDevice's UNBOND_REASON_*), or 0. */
            public int bondFailReason() {
                return device.bondFailReason;
            }
        }
    }

    /** Retries a failed connection twice, then gives up. */
    public static class DefaultConnectionFailListener implements ConnectionFailListener {
        @Override
        public Please onEvent(ConnectionFailEvent e) {
            return e.failureCountSoFar <= 2 ? Please.retry() : Please.doNotRetry();
        }
    }

    public static final BleDevice NULL = new BleDevice(null, null);

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long OPERATION_TIMEOUT_MS = 10000;

    private static final class Operation {
        final ReadWriteListener.Type type;
        final UUID service;
        final UUID characteristic;
        final ReadWriteListener listener;
        final FutureData data;

        Operation(ReadWriteListener.Type type, UUID service, UUID characteristic, ReadWriteListener listener, FutureData data) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.listener = listener;
            this.data = data;
        }
    }

    private final BleManager manager;
    private final BluetoothDevice nativeDevice;
    private volatile byte[] scanRecord = new byte[0];
    private volatile List<UUID> advertisedServices = new ArrayList<>();
    private BleDeviceConfig config = new BleDeviceConfig();
    private BleConnectionPriority priority;
    private volatile BleDeviceState state = BleDeviceState.DISCONNECTED;
    private BluetoothGatt gatt;
    private StateListener stateListener;
    private ConnectionFailListener failListener;
    private int failures;
    volatile int bondFailReason;
    private final Map<UUID, ReadWriteListener> notifyListeners = new HashMap<>();
    private final ArrayDeque<Operation> queue = new ArrayDeque<>();
    private Operation current;
    private final Runnable timeout = () -> finishCurrent(ReadWriteListener.Status.TIMED_OUT, null);

    BleDevice(BleManager manager, BluetoothDevice nativeDevice) {
        this.manager = manager;
        this.nativeDevice = nativeDevice;
    }

    void onAdvertised(ScanRecord record) {
        if (record != null && record.getBytes() != null) {
            scanRecord = record.getBytes();
            List<UUID> uuids = new ArrayList<>();
            if (record.getServiceUuids() != null) {
                for (ParcelUuid uuid : record.getServiceUuids()) {
                    uuids.add(uuid.getUuid());
                }
            }
            advertisedServices = uuids;
        }
    }

    private void run(Runnable runnable) {
        if (manager != null) {
            manager.post(runnable);
        }
    }

    public boolean isNull() {
        return nativeDevice == null;
    }

    public String getMacAddress() {
        return nativeDevice != null ? nativeDevice.getAddress() : "00:00:00:00:00:00";
    }

    public String getName_native() {
        return nativeDevice != null ? nativeDevice.getName() : null;
    }

    public String getName_debug() {
        String name = getName_native();
        return name != null ? name : getMacAddress();
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getNative() {
        return nativeDevice;
    }

    public List<UUID> getAdvertisedServices() {
        return advertisedServices;
    }

    public Iterator<BluetoothGattService> getNativeServices() {
        BluetoothGatt g = gatt;
        return g != null ? new ArrayList<>(g.getServices()).iterator() : Collections.<BluetoothGattService>emptyIterator();
    }

    public boolean is(BleDeviceState state) {
        if (state == BleDeviceState.BONDED || state == BleDeviceState.BONDING) {
            int bond = nativeDevice != null ? nativeDevice.getBondState() : BluetoothDevice.BOND_NONE;
            return bond == (state == BleDeviceState.BONDED ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_BONDING);
        }
        return this.state == state;
    }

    public void setConnectionPriority(BleConnectionPriority priority) {
        this.priority = priority;
    }

    public void setConfig(BleDeviceConfig config) {
        this.config = config != null ? config : new BleDeviceConfig();
    }

    /** Does nothing unless the device is disconnected. */
    public void connect(StateListener stateListener, ConnectionFailListener failListener) {
        run(() -> {
            if (state != BleDeviceState.DISCONNECTED) {
                return;
            }
            this.stateListener = stateListener;
            this.failListener = failListener;
            failures = 0;
            bondFailReason = 0;
            if (config.autoBondFixes && config.tryBondingWhileDisconnected
                    && nativeDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                nativeDevice.createBond();
            }
            openGatt();
        });
    }

    private void openGatt() {
        enter(BleDeviceState.CONNECTING);
        gatt = Build.VERSION.SDK_INT >= 23
                ? nativeDevice.connectGatt(manager.context, false, callback, BluetoothDevice.TRANSPORT_LE)
                : nativeDevice.connectGatt(manager.context, false, callback);
        if (gatt == null) {
            linkDown(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED);
        }
    }

    public void disconnect() {
        run(() -> {
            if (gatt == null && state == BleDeviceState.DISCONNECTED) {
                return;
            }
            closeGatt();
            enter(BleDeviceState.DISCONNECTED);
        });
    }

    /** Android keeps removeBond hidden, so it is reached by reflection. */
    public void unbond() {
        try {
            nativeDevice.getClass().getMethod("removeBond").invoke(nativeDevice);
        } catch (Exception e) {
            // the bond stays
        }
    }

    public void read(UUID service, UUID characteristic, ReadWriteListener listener) {
        enqueue(new Operation(ReadWriteListener.Type.READ, service, characteristic, listener, null));
    }

    public void write(UUID service, UUID characteristic, FutureData data) {
        enqueue(new Operation(ReadWriteListener.Type.WRITE, service, characteristic, null, data));
    }

    /** The listener hears the subscription, then every notification of the characteristic. */
    public void enableNotify(UUID service, UUID characteristic, ReadWriteListener listener) {
        enqueue(new Operation(ReadWriteListener.Type.ENABLING_NOTIFICATION, service, characteristic, listener, null));
    }

    private void enqueue(Operation operation) {
        run(() -> {
            if (state != BleDeviceState.INITIALIZED) {
                deliver(operation, ReadWriteListener.Status.NOT_CONNECTED, null);
                return;
            }
            queue.add(operation);
            next();
        });
    }

    private void next() {
        if (current != null || queue.isEmpty()) {
            return;
        }
        current = queue.poll();
        BluetoothGattService service = gatt.getService(current.service);
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(current.characteristic) : null;
        if (characteristic == null) {
            finishCurrent(ReadWriteListener.Status.OPERATION_NOT_SUPPORTED, null);
            return;
        }
        boolean started;
        int properties = characteristic.getProperties();
        if (current.type == ReadWriteListener.Type.READ) {
            started = gatt.readCharacteristic(characteristic);
        } else if (current.type == ReadWriteListener.Type.WRITE) {
            characteristic.setValue(current.data.getData());
            characteristic.setWriteType((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            started = gatt.writeCharacteristic(characteristic);
        } else {
            boolean notify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null || (!notify && (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)) {
                finishCurrent(ReadWriteListener.Status.OPERATION_NOT_SUPPORTED, null);
                return;
            }
            notifyListeners.put(current.characteristic, current.listener);
            gatt.setCharacteristicNotification(characteristic, true);
            descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            started = gatt.writeDescriptor(descriptor);
        }
        if (started) {
            manager.handler.postDelayed(timeout, OPERATION_TIMEOUT_MS);
        } else {
            finishCurrent(ReadWriteListener.Status.REMOTE_GATT_FAILURE, null);
        }
    }

    private void finishCurrent(ReadWriteListener.Status status, byte[] data) {
        manager.handler.removeCallbacks(timeout);
        Operation done = current;
        current = null;
        if (done != null) {
            deliver(done, status, data);
        }
        next();
    }

    private void deliver(Operation operation, ReadWriteListener.Status status, byte[] data) {
        if (operation.listener != null) {
            operation.listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, operation.type, status, data));
        }
    }

    private void enter(BleDeviceState state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.onEvent(new StateListener.StateEvent(this, state));
        }
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        Operation pending = current;
        current = null;
        if (manager != null) {
            manager.handler.removeCallbacks(timeout);
        }
        if (pending != null) {
            deliver(pending, ReadWriteListener.Status.CANCELLED_FROM_DISCONNECT, null);
        }
        while (!queue.isEmpty()) {
            deliver(queue.poll(), ReadWriteListener.Status.CANCELLED_FROM_DISCONNECT, null);
        }
        notifyListeners.clear();
    }

    /** A link that drops before INITIALIZED is a failed attempt, which the fail listener may retry. */
    private void linkDown(ConnectionFailListener.Status reason) {
        boolean wasInitialized = state == BleDeviceState.INITIALIZED;
        closeGatt();
        if (!wasInitialized && failListener != null) {
            failures++;
            if (failListener.onEvent(new ConnectionFailListener.ConnectionFailEvent(this, reason, failures)).isRetry()) {
                enter(BleDeviceState.RETRYING_BLE_CONNECTION);
                openGatt();
                return;
            }
        }
        // A link lost after INITIALIZED ends here in DISCONNECTED with no new attempt, and the
        // fail listener is not asked; SweetBlue itself tries to reconnect such a link
        // automatically before giving up.
        enter(BleDeviceState.DISCONNECTED);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            run(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (priority != null) {
                        g.requestConnectionPriority(priority.nativeMode);
                    }
                    if (!g.discoverServices()) {
                        linkDown(ConnectionFailListener.Status.DISCOVERING_SERVICES_FAILED);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    linkDown(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            run(() -> {
                if (g != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    failures = 0;
                    enter(BleDeviceState.INITIALIZED);
                } else {
                    linkDown(ConnectionFailListener.Status.DISCOVERING_SERVICES_FAILED);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() != null ? c.getValue().clone() : null;
            run(() -> finishIfCurrent(g, status, value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            run(() -> finishIfCurrent(g, status, null));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            run(() -> finishIfCurrent(g, status, null));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue() != null ? c.getValue().clone() : null;
            UUID uuid = c.getUuid();
            run(() -> {
                ReadWriteListener listener = g == gatt ? notifyListeners.get(uuid) : null;
                if (listener != null) {
                    listener.onEvent(new ReadWriteListener.ReadWriteEvent(BleDevice.this,
                            ReadWriteListener.Type.NOTIFICATION, ReadWriteListener.Status.SUCCESS, value));
                }
            });
        }
    };

    private void finishIfCurrent(BluetoothGatt g, int status, byte[] value) {
        if (g == gatt && current != null) {
            finishCurrent(status == BluetoothGatt.GATT_SUCCESS ? ReadWriteListener.Status.SUCCESS
                    : ReadWriteListener.Status.REMOTE_GATT_FAILURE, value);
        }
    }
}
