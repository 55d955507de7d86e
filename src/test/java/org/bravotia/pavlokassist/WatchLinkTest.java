package org.bravotia.pavlokassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> screen;
    private Activity activity;

    @Before public void setUp() {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Started as the launcher starts the app.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.bravotia.pavlokassist");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = screen.get();
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BluetoothDevice found(String address, String name, byte[] record) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        for (int rssi : new int[]{-40, -60}) // the same device advertising twice
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(d, record == null ? null : ScanRecord.parseFromBytes(record), rssi, rssi));
        return d;
    }

    /** Connects to a device picked from the list; returns its GATT handle. */
    private BluetoothGatt connected(BluetoothDevice d) {
        Screen.tap(activity, "Find watch");
        Screen.tap(activity, d.getAddress());
        Screen.tap(activity, "Connect and inspect");
        return shadowOf(d).getBluetoothGatts().get(shadowOf(d).getBluetoothGatts().size() - 1);
    }

    @Test public void findWatchListsEachDeviceOnceWithItsNameAndEndsAfterTwelveSeconds() {
        grant();
        found("AA:00:00:00:00:01", "Pavlok 3", null);
        // No cached name: the advertised local name (AD type 0x09) stands in, and then the placeholder.
        found("AA:00:00:00:00:02", null, new byte[]{6, 0x09, 'S', 'h', 'o', 'c', 'k'});
        found("AA:00:00:00:00:03", null, null);
        Screen.tap(activity, "Find watch");

        assertEquals("Pavlok 3\nAA:00:00:00:00:01\nLikely the watch", Screen.find(activity, ":01").getText().toString());
        assertEquals("Shock\nAA:00:00:00:00:02\nLikely the watch", Screen.find(activity, ":02").getText().toString());
        assertEquals("Unnamed Bluetooth device\nAA:00:00:00:00:03", Screen.find(activity, ":03").getText().toString());
        assertEquals(3, ((ViewGroup) Screen.find(activity, ":01").getParent()).getChildCount());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(Screen.shows(activity, "Scan complete. Select the MAX"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test public void pairAsksAndroidToBondTheSelectedDevice() {
        grant();
        BluetoothDevice d = found("AA:00:00:00:00:04", "MAX", null);
        Screen.tap(activity, "Find watch");
        Screen.tap(activity, "AA:00:00:00:00:04");
        shadowOf(d).setCreatedBond(true);
        Screen.tap(activity, "Pair");
        assertTrue(Screen.shows(activity, "Android pairing requested."));
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        Screen.tap(activity, "Pair");
        assertTrue(Screen.shows(activity, "Already bonded in Android."));
    }

    @Test public void connectAndInspectListsTheServicesAndDisconnectClosesTheLink() {
        grant();
        BluetoothDevice d = found("AA:00:00:00:00:05", "MAX", null);
        BluetoothGatt gatt = connected(d);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Screen.idle();

        assertTrue(Screen.shows(activity, "Service 0000180f-0000-1000-8000-00805f9b34fb\n"
                + "  • 00002a19-0000-1000-8000-00805f9b34fb (properties: 2)"));
        assertTrue(Screen.shows(activity, "Bluetooth LINK CONNECTED; 1 services found."));
        Screen.tap(activity, "Disconnect");
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(Screen.shows(activity, "Disconnected."));
    }

    @Test public void disconnectWhileServicesAreListedOnABluetoothThreadStaysDisconnected() throws Exception {
        grant();
        BluetoothGatt gatt = connected(found("AA:00:00:00:00:08", "MAX", null));
        CountDownLatch listing = new CountDownLatch(1);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override public List<BluetoothGattCharacteristic> getCharacteristics() {
                listing.countDown();
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                return super.getCharacteristics();
            }
        });
        Thread discovery = new Thread(gatt::discoverServices); // delivers onServicesDiscovered on this thread
        discovery.start();
        listing.await();
        Screen.tap(activity, "Disconnect");
        discovery.join();
        Screen.idle();
        assertTrue(Screen.shows(activity, "Disconnected."));
    }

    @Test public void leavingTheScreenStopsTheScanAndClosesTheLink() {
        grant();
        BluetoothGatt gatt = connected(found("AA:00:00:00:00:06", "MAX", null));
        Screen.tap(activity, "Find watch");
        screen.pause().stop().destroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test public void scanSaysWhatIsMissingAndWhenNothingWasFound() {
        Screen.tap(activity, "Pair");
        assertTrue(Screen.shows(activity, "Select a device first."));
        Screen.tap(activity, "Find watch");
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Screen.shows(activity, "Give Bluetooth permission"));
        grant();
        shadowOf(adapter).setEnabled(false);
        Screen.tap(activity, "Find watch");
        assertTrue(Screen.shows(activity, "Turn on Bluetooth"));
        shadowOf(adapter).setEnabled(true);
        Screen.tap(activity, "Find watch");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(Screen.shows(activity, "No nearby BLE devices found."));
    }

    @Test public void failedAndAbandonedConnectionsAreHandled() {
        grant();
        BluetoothDevice d = found("AA:00:00:00:00:07", "MAX", null);
        BluetoothGatt first = connected(d);
        BluetoothGatt second = connected(d);
        // The first connection was abandoned: its late callback must not claim the link.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Screen.idle();
        assertFalse(Screen.shows(activity, "LINK CONNECTED"));
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED);
        Screen.idle();
        assertTrue(Screen.shows(activity, "Connection failed, Android GATT status 133."));
        assertTrue(shadowOf(second).isClosed());
    }
}
