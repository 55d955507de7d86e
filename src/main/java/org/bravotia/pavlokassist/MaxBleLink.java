/*
 * Scans for nearby BLE devices and reports each new address once to an Events listener. It can
 * also open a GATT connection that only discovers services and lists them with their
 * characteristics. Every listener call is posted to the main looper, so the Bluetooth stack's
 * callback threads never call the listener directly. scan() and connect() both stop any running
 * scan first, and connect() tears down the previous connection before opening a new one. A
 * generation counter, bumped by connect() and disconnect(), lets callbacks from an abandoned
 * connection recognise themselves and bail out, while closeIfCurrent clears the gatt field only if
 * it still holds the same object.
 */
package org.bravotia.pavlokassist;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Discovers and connects to ordinary Android-visible BLE devices without issuing
 * any characteristic writes or stimulus commands.
 *
 * <p>This class intentionally stops at a GATT connection and service inventory.</p>
 */
public final class MaxBleLink {
    /**
     * Receives scan hits, one-line status messages and the multi-line service inventory; each
     * method is invoked on the main thread through the handler.
     */
    public interface Events {
        void device(BluetoothDevice device, String label, boolean likelyWatch);
        void status(String message);
        void details(String message);
    }

    private final Activity activity;
    private final Events events;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the addresses reported in the current scan and is cleared at the start of each scan,
     * so a device appears once per scan. It also drives the 45-device reporting cap and the choice
     * of final scan message.
     */
    private final Set<String> seen = new HashSet<>();
    private BluetoothLeScanner scanner;
    private ScanCallback scanning;
    private BluetoothGatt gatt;
    private BluetoothDevice selected;
    private boolean connected = false;
    /**
     * Incremented by both connect() and disconnect(); a GATT callback compares the value it
     * captured with this one to tell whether its connection is still the current one. The callbacks
     * and disconnect() hold this object's lock, so a callback that passed the check finishes before
     * disconnect() bumps the value.
     */
    private int generation = 0;

    public MaxBleLink(Activity activity, Events events) {
        this.activity = activity;
        this.events = events;
    }

    /**
     * Posting keeps the listener on the main thread whichever thread the Bluetooth stack called
     * back on.
     */
    private void status(String s) { main.post(() -> events.status(s)); }
    private void details(String s) { main.post(() -> events.details(s)); }

    /**
     * On API 31 and above both runtime Bluetooth permissions are required; older versions gate BLE
     * scanning on fine location instead.
     */
    public boolean allowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void scan() {
        if (!allowed()) {
            status("Give Bluetooth permission, then try Find watch again.");
            return;
        }
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) { status("Turn on Bluetooth in Android settings."); return; }
        // Stopping first also clears scanning, so a timeout posted by an earlier scan sees a
        // different token and does nothing.
        stopScan();
        scanner = a.getBluetoothLeScanner();
        if (scanner == null) { status("Bluetooth scanner unavailable."); return; }
        seen.clear();
        status("Scanning nearby Bluetooth devices for 12 seconds. Wake your MAX.");
        scanning = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult result) {
                if (result == null || result.getDevice() == null) return;
                BluetoothDevice d = result.getDevice();
                String addr;
                try { addr = d.getAddress(); } catch (SecurityException e) { return; }
                // seen.add returns false for an address already reported, so repeated
                // advertisements from one device are dropped.
                if (addr == null || !seen.add(addr)) return;
                String name = "";
                try { name = d.getName(); } catch (SecurityException ignored) {}
                // Falls back to the advertised name in the scan record when the cached device name
                // is missing or blank, then to a fixed placeholder.
                if ((name == null || name.trim().isEmpty()) && result.getScanRecord() != null)
                    name = result.getScanRecord().getDeviceName();
                if (name == null || name.trim().isEmpty()) name = "Unnamed Bluetooth device";
                String guess = name.toLowerCase(Locale.ROOT);
                // Case-insensitive substring check on the chosen name; it only sets a hint flag
                // and filters nothing. For example, the placeholder "Unnamed Bluetooth device"
                // contains none of the substrings, so it is reported with likelyWatch false.
                boolean likely = guess.contains("pav") || guess.contains("shock")
                        || guess.contains("clock") || guess.contains("scm");
                // The address is recorded even past the cap, so the 46th and later distinct
                // devices are counted in seen but never passed to the listener.
                if (seen.size() <= 45) {
                    // name is reassigned above, so it is copied into an effectively final local
                    // for the lambda.
                    String shownName = name;
                    main.post(() -> events.device(d, shownName, likely));
                }
            }
            @Override public void onScanFailed(int code) {
                status("Bluetooth scan failed (Android code " + code + ").");
            }
        };
        try {
            scanner.startScan(scanning);
            // The timeout acts only if the callback it was created for is still the active scan; a
            // later stopScan or a new scan nulls or replaces scanning, and the check then fails.
            ScanCallback stopToken = scanning;
            main.postDelayed(() -> {
                if (scanning != stopToken) return;
                stopScan();
                status(seen.isEmpty()
                        ? "No nearby BLE devices found. Wake MAX, enable Bluetooth, and retry."
                        : "Scan complete. Select the MAX or an unnamed device to connect.");
            }, 12000);
        } catch (SecurityException | IllegalStateException e) {
            // Clears the callback so a later stopScan does not try to stop a scan that never
            // started.
            scanning = null;
            status("Bluetooth scanning failed: " + e.getClass().getSimpleName());
        }
    }

    public void stopScan() {
        // The platform stop call is skipped without permission, but scanning is always cleared, so
        // any pending timeout check fails afterwards.
        if (scanner != null && scanning != null && allowed()) {
            try { scanner.stopScan(scanning); } catch (RuntimeException ignored) {}
        }
        scanning = null;
    }

    /**
     * Requests OS bonding only, returning early with a message for a device that is already bonded
     * or bonding. A false result from createBond is reported but not treated as fatal, since
     * connect does not require a bond.
     */
    public void pair(BluetoothDevice d) {
        if (!allowed()) { status("Bluetooth permission missing."); return; }
        stopScan();
        selected = d;
        try {
            int state = d.getBondState();
            if (state == BluetoothDevice.BOND_BONDED) {
                status("Already bonded in Android. Now press Connect and inspect.");
                return;
            }
            if (state == BluetoothDevice.BOND_BONDING) {
                status("Pairing is already in progress. Check Android pairing prompts.");
                return;
            }
            status(d.createBond()
                    ? "Android pairing requested. Accept any pairing prompt, then press Connect."
                    : "Android did not start pairing. Try Connect; BLE GATT may not require bonding.");
        } catch (RuntimeException e) {
            status("Pair request failed: " + e.getClass().getSimpleName());
        }
    }

    public void connect(BluetoothDevice d) {
        if (!allowed()) { status("Bluetooth permission missing."); return; }
        stopScan();
        // disconnect() bumps generation once and myGeneration takes the next increment: generation
        // 4 becomes 5, then 6. Callbacks of the old connection, which captured 4 or less, are then
        // stale. It also emits its "Disconnected" status before the connecting message.
        disconnect();
        selected = d;
        connected = false;
        int myGeneration = ++generation;
        status("Connecting over Bluetooth (no shock commands)...");
        try {
            // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces the
            // LE transport on dual-mode devices.
            gatt = d.connectGatt(activity, false, new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int gattStatus, int newState) {
                    synchronized (MaxBleLink.this) {
                        // A stale callback closes its own handle itself, because the gatt field no
                        // longer refers to it.
                        if (myGeneration != generation) { try { g.close(); } catch (Exception ignored) {} return; }
                        // Any non-success status counts as a failure whatever newState says, and the
                        // handle is released.
                        if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                            connected = false;
                            status("Connection failed, Android GATT status " + gattStatus
                                    + ". Try closing the manufacturer's app and retry.");
                            closeIfCurrent(g);
                            return;
                        }
                        // Service discovery starts only after the link reports connected; its result
                        // arrives in onServicesDiscovered.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            connected = true;
                            status("Bluetooth LINK CONNECTED. Inspecting services. MAX control protocol is not yet verified.");
                            try {
                                if (!g.discoverServices()) status("Connected but service discovery did not start.");
                            } catch (SecurityException e) { status("Connected but Bluetooth permission was revoked."); }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            connected = false;
                            status("Bluetooth disconnected. Select watch and connect again.");
                            closeIfCurrent(g);
                        }
                    }
                }

                @Override public void onServicesDiscovered(BluetoothGatt g, int gattStatus) {
                    synchronized (MaxBleLink.this) {
                        if (myGeneration != generation) return;
                        if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                            status("Connected, but service discovery failed: " + gattStatus);
                            return;
                        }
                        // Lists each service UUID, then its characteristics' UUIDs with their property
                        // bitmasks as raw integers; nothing is read or written.
                        StringBuilder sb = new StringBuilder("Read-only GATT service inventory (kept connected):\n");
                        List<BluetoothGattService> services = g.getServices();
                        for (BluetoothGattService s : services) {
                            sb.append("Service ").append(s.getUuid()).append("\n");
                            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                                sb.append("  • ").append(c.getUuid())
                                  .append(" (properties: ").append(c.getProperties()).append(")\n");
                        }
                        details(sb.toString());
                        status("Bluetooth LINK CONNECTED; " + services.size()
                                + " services found. No stimulus writes have been sent.");
                    }
                }
            }, BluetoothDevice.TRANSPORT_LE);
            // A null return leaves gatt null and is only reported; selected and connected stay as
            // set above.
            if (gatt == null) status("Android returned no Bluetooth connection.");
        } catch (RuntimeException e) {
            status("Cannot connect: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Runs on the main thread and closes g only while it is still the current gatt, so a late
     * callback from an older connection cannot null out a newer one.
     */
    private void closeIfCurrent(BluetoothGatt g) {
        main.post(() -> { if (gatt == g) { try { g.close(); } catch (RuntimeException ignored) {} gatt = null; } });
    }

    public synchronized void disconnect() {
        // Incremented before the old handle is disconnected, so any callbacks that the disconnect
        // triggers are ignored as stale.
        generation++;
        BluetoothGatt current = gatt;
        // The field is cleared before closing, so a posted closeIfCurrent, which compares against
        // it, will not close this handle a second time.
        gatt = null;
        connected = false;
        if (current != null) {
            try { current.disconnect(); } catch (RuntimeException ignored) {}
            try { current.close(); } catch (RuntimeException ignored) {}
        }
        // Emitted unconditionally, including when nothing was connected and when called from
        // connect().
        status("Disconnected. Watch stimulus control remains unavailable.");
    }

    /**
     * Set by the current connection's callback and reset to false by connect() and disconnect().
     */
    public boolean isConnected() { return connected; }
    public void close() { stopScan(); disconnect(); }
}
