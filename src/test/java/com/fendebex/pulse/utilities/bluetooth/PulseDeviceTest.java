/*
 * Runs the player's Pulse features against a simulated Pulse built from Robolectric's Bluetooth
 * shadows. offerPulse registers a scan result and a GATT interceptor that, once the app connects,
 * offers a device-information service and the Pulse service and keeps the notify characteristic
 * for later packets. Tests connect either through SBService's BLE manager or through the toolbar
 * status icon, then wait on the manager's connected-devices map. They check what reached the
 * device through the latest bytes written to the first GATT, along with snackbars, toasts,
 * dialogs, preferences and the devices rows in the Parse local datastore. The last test checks
 * when SBService stops itself after the activity is stopped.
 */
package com.fendebex.pulse.utilities.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceColorFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceHapticsFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceSettingsFragment;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DeviceLowBatteryEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionEvent;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.fragment.AppSettingsFragment;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

/** The Pulse jobs the player reaches, with a Pulse that Robolectric's Bluetooth shadows play. */
public class PulseDeviceTest extends AppTestBase {

  /**
   * Used both as the Bluetooth address and as the uuid value of the stored devices row.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";
  private static final String PULSE_SERVICE = "ccb2986e-1b2d-4c29-9cf8-25cdf8fe44fc";
  private static final String TX = "fbaf40a5-ccd9-4e41-88f6-ef56c0ba299d";
  /**
   * Compared whole against the last write, and only expected at the end of the second background
   * round.
   */
  private static final byte[] POWER_OFF = {1, 0, 4, 1};

  private final AppHost host = new AppHost();
  /**
   * Both are set by offerPulse, and the notifier only once the app opens GATT; gatt() and
   * pulseNotifies need them in place.
   */
  private BluetoothDevice pulse;
  private BluetoothGattCharacteristic notifier;

  @Test
  public void aNewPulseConnectsThroughTheBleStackAndIsRemembered() throws Exception {
    MainActivity activity = startPlayer(false);
    offerPulse("1.0.12");

    // Connects straight through the BLE manager, so device_added false shows that a first
    // connection sets the flag.
    host.service(SBService.class).getBLEManager().startConnectingToDevice(ADDRESS, "Pulse", 1, false);
    waitUntilConnected();

    assertEquals("Pulse " + activity.getString(R.string.DEVICE_POPUP_DEVICE_CONNECTED), snackbarText(activity));
    assertTrue(SharedPreferencesUtils.getBoolean(activity, "device_added", false));
    assertEquals(ADDRESS, SharedPreferencesUtils.getString(activity, "last_device_connected", ""));
    // Exactly one devices row with this address, so the connection stored the Pulse once.
    assertEquals(1, ParseQuery.getQuery("devices").fromLocalDatastore().whereEqualTo("uuid", ADDRESS).count());
  }

  @Test
  public void withNoPulseStoredTheStatusIconLeadsToAppSettings() {
    // device_added is true, yet no devices row or last address exists, and the status click then
    // leads to app settings.
    MainActivity activity = startPlayer(true);

    View status = statusView(activity);
    assertEquals(View.VISIBLE, status.getVisibility());
    status.performClick();
    host.pass(500);

    assertTrue(container(activity) instanceof AppSettingsFragment);
  }

  @Test
  public void theStatusIconReconnectsTheLastPulseAndThenOpensItsSettingsPages() throws Exception {
    // A stored Pulse with vibrating true, plus last_device_connected, turns the first status click
    // into a reconnect to this address.
    ParseObject stored = new ParseObject("devices");
    stored.put("uuid", ADDRESS);
    stored.put("name", "Pulse");
    stored.put("vibrating", true);
    stored.pin();
    SharedPreferencesUtils.setString(host.app, "last_device_connected", ADDRESS);
    MainActivity activity = startPlayer(true);
    offerPulse("1.0.20");

    statusView(activity).performClick();
    waitUntilConnected();
    // The first click only reconnects; after the notified packet, the second click opens the
    // device's settings.
    pulseNotifies(new byte[] {1, 0, -17, 8, 3, 0, -1, 0, 0});
    statusView(activity).performClick();
    host.pass(500);
    assertTrue(container(activity) instanceof DeviceSettingsFragment);

    activity.onDeviceInteraction(29, host.service(SBService.class).getDevice(ADDRESS));
    host.pass(500);
    ((EditText) activity.findViewById(R.id.nameEdit)).setText("Stage");
    activity.findViewById(R.id.okButton).performClick();
    host.pass(500);
    byte[] written = shadowOf(gatt()).getLatestWrittenBytes();
    // The first three bytes of the write are skipped, and the rest must decode as UTF-8 "Stage",
    // so the name travels as raw text after a three-byte prefix.
    assertEquals("Stage", new String(Arrays.copyOfRange(written, 3, written.length), StandardCharsets.UTF_8));
    assertEquals(activity.getString(R.string.DEVICE_SETTINGS_DEVICE_NAME_POPUP_NAME_UPDATED), ShadowToast.getTextOfLatestToast());
    assertTrue(container(activity) instanceof DeviceSettingsFragment);

    activity.onDeviceInteraction(27, host.service(SBService.class).getDevice(ADDRESS));
    host.pass(300);
    assertTrue(container(activity) instanceof DeviceColorFragment);
    activity.onDeviceInteraction(28, host.service(SBService.class).getDevice(ADDRESS));
    host.pass(300);
    assertTrue(container(activity) instanceof DeviceHapticsFragment);

    // The stored device begins with vibrating true, so the first click turns vibration off and
    // sends modality 2, and the second turns it on again and sends 0.
    CompoundButton vibration = container(activity).getView().findViewById(R.id.switchView);
    vibration.performClick();
    host.pass(300);
    assertModalityReached(2, false);
    vibration.performClick();
    host.pass(300);
    assertModalityReached(0, true);
  }

  @Test
  public void aLostPulseIsReconnectedAndALowBatteryIsShown() {
    MainActivity activity = startPlayer(true);
    enableBluetooth();

    // Posted straight to the bus with no Bluetooth change behind it; the state is read before any
    // host.pass, so it changes synchronously.
    EventBus.getDefault().post(new DisconnectionEvent("Pulse", ADDRESS, 1, false));
    assertEquals(1, host.service(SBService.class).getDevice(ADDRESS).getState());
    host.pass(300);
    assertEquals("Pulse " + activity.getString(R.string.DEVICE_POPUP_DEVICE_DISCONNECTED_INVOLUNTARILY) + " "
        + activity.getString(R.string.DEVICE_STATUS_RECONNECTING), snackbarText(activity));

    host.controller().windowFocusChanged(true);
    EventBus.getDefault().post(new DeviceLowBatteryEvent("Pulse"));
    // The latest dialog Robolectric recorded must be the MaterialDialog raised by the low-battery
    // event.
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Pulse " + activity.getString(R.string.PERIPHERAL_BATTERY_LOW_TITLE), dialog.getTitleView().getText().toString());
  }

  @Test
  public void inTheBackgroundTheServiceStopsAtOnceWhenIdleAndAfterFortyMinutesWhenPlaying() {
    MainActivity activity = startPlayer(false);
    SBService idle = host.service(SBService.class);
    host.controller().pause().resume(); // a prompt over the player pauses it without stopping it
    home();
    // With nothing playing and no Pulse connected, one Home is enough for the service to stop
    // itself.
    assertTrue(shadowOf(idle).isStoppedBySelf());

    host.controller().restart().resume();
    host.pass(500);
    offerPulse("1.0.12");
    host.service(SBService.class).getBLEManager().startConnectingToDevice(ADDRESS, "Pulse", 1, false);
    waitUntilConnected();
    activity.findViewById(R.id.playButton).performClick();
    // Asked for again, because idle is the instance that stopped.
    SBService service = host.service(SBService.class);
    home();
    host.passClockTime(Duration.ofMinutes(21)); // the 20-minute timer extends a busy service once
    assertTrue(service.isMetronomePlaying());

    // a look at the app between the rounds: the next Home starts a fresh 20 + 20 minutes
    host.controller().restart().resume();
    host.pass(500);
    home();
    host.passClockTime(Duration.ofMinutes(21));
    assertTrue(service.isMetronomePlaying());
    assertFalse(Arrays.equals(POWER_OFF, shadowOf(gatt()).getLatestWrittenBytes()));

    // Counting from the second Home: at 21 minutes the first 20 have passed and the timer extends
    // once, and at 42 minutes 20 + 20 have passed, so only now is POWER_OFF the last write.
    host.passClockTime(Duration.ofMinutes(21)); // and powers it off at the end of the second round
    assertArrayEquals(POWER_OFF, shadowOf(gatt()).getLatestWrittenBytes());
    host.pass(2500);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  /** The user presses Home: the activity stops, and App tells SBService half a second later. */
  private void home() {
    // pass(700) covers the half-second delay with 200 ms to spare.
    host.controller().pause().stop();
    host.pass(700);
  }

  private MainActivity startPlayer(boolean deviceAdded) {
    // device_added is written before start, so the player reads the chosen value as it comes up.
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    SharedPreferencesUtils.setBoolean(host.app, "device_added", deviceAdded);
    MainActivity activity = (MainActivity) host.start(new Intent(host.app, MainActivity.class));
    host.pass(500);
    return activity;
  }

  private void waitUntilConnected() {
    SBService service = host.service(SBService.class);
    // Polls in 100 ms host.pass steps, at most 100 of them, until the manager lists the address as
    // connected.
    for (int waited = 0; waited < 10000 && !service.getBLEManager().getConnectedDevices().containsKey(ADDRESS); waited += 100) {
      host.pass(100);
    }
    // Asserted even when the loop ran out, so a connection that never came fails here on the
    // device's state.
    assertEquals(4, service.getDevice(ADDRESS).getState());
    host.pass(300);
  }

  /** The modality packet (DF 6F) is the last the Pulse received, and the stored device took it. */
  private void assertModalityReached(int modality, boolean vibrating) throws Exception {
    assertArrayEquals(new byte[] {1, 0, -33, 111, (byte) modality}, shadowOf(gatt()).getLatestWrittenBytes());
    assertEquals(vibrating, ParseQuery.getQuery("devices").fromLocalDatastore().whereEqualTo("uuid", ADDRESS).getFirst().getBoolean("vibrating"));
  }

  /** A Pulse in range: it advertises its service and answers GATT as a Pulse with the given firmware does. */
  private void offerPulse(String firmware) {
    BluetoothAdapter adapter = enableBluetooth();
    pulse = adapter.getRemoteDevice(ADDRESS);
    UUID service = UUID.fromString(PULSE_SERVICE);
    // Eighteen bytes: a length byte of 17 covering the type byte 0x07 and 16 UUID bytes, then the
    // service UUID low half first, each half little-endian, so the whole 128-bit value sits in
    // little-endian order.
    byte[] advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
        .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
    // Registered with the shadow LE scanner at RSSI -50, so the app's scanning can report this
    // Pulse.
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(pulse, ScanRecord.parseFromBytes(advertisement), -50, 0));
    // Runs when the app opens a GATT connection to this device; the services are built only then,
    // so notifier stays null until the app connects.
    shadowOf(pulse).setGattConnectionInterceptor(gatt -> {
      BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0);
      // Pairs of a four-digit characteristic id and the text it reads back; the firmware argument
      // fills the 2a26 slot, and each id is widened to a full UUID with the fixed suffix.
      String[] values = {"2a29", "Fendebex", "2a24", "P01", "2a28", "1.0.0", "2a26", firmware, "2a27", "1.0.0"};
      for (int i = 0; i < values.length; i += 2) {
        add(info, "0000" + values[i] + "-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ).setValue(values[i + 1]);
      }
      BluetoothGattService pulseService = new BluetoothGattService(service, 0);
      notifier = add(pulseService, "15a08173-ac6b-4804-853a-7af4d795a8ad", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      add(pulseService, TX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
      shadowOf(gatt).addDiscoverableService(info);
      shadowOf(gatt).addDiscoverableService(pulseService);
      shadowOf(gatt).notifyConnection(ADDRESS);
    });
  }

  /** The Pulse notifies a packet, as it answers the app's read requests from firmware 1.0.13 on (a colour answer shows it connected). */
  private void pulseNotifies(byte[] packet) {
    // The value is set on the characteristic as well as passed to the callback, so either way of
    // reading it gets the packet.
    notifier.setValue(packet);
    shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), notifier, packet);
    host.pass(300);
  }

  private BluetoothAdapter enableBluetooth() {
    // Marks the device as supporting BLE and the adapter as on; no Pulse is offered here, so the
    // lost-Pulse test runs without a GATT.
    shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  private static BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
    // Every characteristic gets the same descriptor, whatever its properties.
    characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
    service.addCharacteristic(characteristic);
    return characteristic;
  }

  private BluetoothGatt gatt() {
    // The first GATT opened on the Pulse; the lookup fails if the app has not opened one yet.
    return shadowOf(pulse).getBluetoothGatts().get(0);
  }

  private static View statusView(MainActivity activity) {
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    // The status view lives inside the toolbar menu item's action view, not directly in the
    // activity layout.
    return toolbar.getMenu().findItem(R.id.menu_status).getActionView().findViewById(R.id.statusView);
  }

  private static Fragment container(MainActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
  }

  private static String snackbarText(MainActivity activity) {
    TextView text = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    // Null when no snackbar text view exists, so an equality check against it then fails.
    return text == null ? null : text.getText().toString();
  }

  private static TextView find(View view, int id) {
    if (view.getId() == id) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      // Depth-first, children from last index to first, so later siblings are searched before
      // earlier ones; a match that is not a TextView throws ClassCastException.
      for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
        TextView found = find(((ViewGroup) view).getChildAt(i), id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
