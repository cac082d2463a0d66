package com.cyvevex.digipass.sdk.utils.cddc.support;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utility class responsible for managing Bluetooth device discovery and collecting information
 * about connected, bonded, and discovered Bluetooth endpoints.
 * This collector supports both classic Bluetooth (BR/EDR) discovery and Bluetooth Low Energy (LE) scanning.
 *
 * <p>All Bluetooth operations require appropriate runtime permissions and must be used with
 * meticulous lifecycle management (start/stop scanning, register/unregister receivers).
 */
public class BluetoothCollector extends DataCollectorBase {

    /**
     * Default Bluetooth adapter representing the device's Bluetooth hardware.
     * May be null if the device does not support Bluetooth.
     */
    private final BluetoothAdapter adapter;

    /**
     * List of Bluetooth addresses discovered during classic or LE scanning.
     */
    private final List<String> foundAddresses = new ArrayList<>();

    /**
     * BroadcastReceiver used to listen for classic Bluetooth discovery events
     * (ACTION_FOUND). This receiver is registered on startScanning() and
     * unregistered on stopScanning().
     */
    private final BroadcastReceiver receiver;

    /**
     * ScanCallback implementation used when retrieving Bluetooth LE devices.
     */
    private final ScanCallback scanCallback;

    /**
     * Internal flag indicating whether a scanning operation is currently active.
     */
    private boolean scanning = false;

    /**
     * Creates a new BluetoothCollector. Initializes both classic Bluetooth discovery receivers and
     * BLE scan callbacks. Requires a non-null Context.
     *
     * @param context Application or Activity context provided by the SDK.
     * @throws CDDCSDKException If the context is null.
     */
    public BluetoothCollector(@NonNull Context context) throws CDDCSDKException {
        super(context);
        // The receiver is built here and registered only while a scan runs.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The filter registered below only matches ACTION_FOUND, so this check only
                // matters if other actions are ever added to it.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // When discovery finds a device
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Classic discovery hits go through addDevice, so they share one de-duplicated
                    // address list with the LE results.
                    addDevice(device);
                }
            }
        };

        // The adapter may be null. Only isBluetoothEnabled() checks for that, so callers should
        // check it before calling the scan or bonded-device methods.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // The LE callback feeds the same foundAddresses list as classic discovery.
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                addDevice(result.getDevice());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                // A batch may repeat a device already seen; addDevice skips repeated addresses.
                for (ScanResult res : results) {
                    addDevice(res.getDevice());
                }
            }
        };
    }

    /**
     * Collects currently connected Bluetooth devices for a given profile.
     *
     * @param manager The BluetoothManager.
     * @param profile BluetoothProfile constant (GATT or GATT_SERVER).
     * @return A list of device names.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private List<String> collectConnectedDevices(BluetoothManager manager, int profile) {
        // A new mutable list is built on each call, because getConnectedDeviceNames appends the
        // second profile's names to it.
        List<String> deviceNames = new ArrayList<>();

        List<BluetoothDevice> devices = manager.getConnectedDevices(profile);

        for (BluetoothDevice device : devices) {
            // Names are added as reported, with no de-duplication.
            deviceNames.add(device.getName());
        }

        return deviceNames;
    }

    /**
     * Adds a discovered Bluetooth device to the currently discovered list.
     * If a device with the same hardware address already exists, it is not added again.
     *
     * @param device The discovered Bluetooth device.
     */
    private void addDevice(BluetoothDevice device) {
        // The hardware address is the de-duplication key. List.contains is a linear search, so
        // each add costs time proportional to the number of addresses already found.
        String address = device.getAddress();

        if (!this.foundAddresses.contains(address)) {
            this.foundAddresses.add(address);
        }
    }

    /**
     * Starts scanning for discoverable classic and Bluetooth LE devices.
     * For BR/EDR devices (ACTION_FOUND) operations are done asynchronously and callbacks are
     * handled by the registered BroadcastReceiver.
     * BLE scan results are delivered through the ScanCallback.
     *
     * This method must be called only when required permissions are granted and when Bluetooth is enabled.
     *
     * If a scan is already in progress, it is stopped before the new scan is started.
     * @see #stopScanning()
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    public void startScanning() {
        // Restarting stops the running LE scan and discovery first, so the same ScanCallback is
        // not started twice.
        if (this.scanning) {
            stopScanning();
        }

        // stopScanning only acts while this flag is true.
        this.scanning = true;

        // Register for broadcasts when a device is discovered, on every start, as stopScanning
        // unregisters the receiver.
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Start scanning
        BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();

        // The LE scan and classic discovery run at the same time. foundAddresses is not cleared,
        // so addresses from earlier scans are kept.
        scanner.startScan(this.scanCallback);
        this.adapter.startDiscovery();
    }

    /**
     * Terminates an in-progress scan for both classic and BLE devices and unregisters the
     * discovery receiver.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    public void stopScanning() {
        // This guard makes repeat calls no-ops. Calling unregisterReceiver a second time for the
        // same receiver would throw IllegalArgumentException.
        if (!this.scanning) {
            return;
        }

        this.scanning = false;

        // Stop scanning
        BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
        scanner.stopScan(this.scanCallback);
        // foundAddresses keeps its contents after stopping.
        this.adapter.cancelDiscovery();

        // Unregister Receiver
        context.unregisterReceiver(this.receiver);
    }

    /**
     * Returns the list of currently connected Bluetooth device names.
     * This includes both GATT and GATT server connections.
     *
     * @param context The Application Context.
     * @return List of device names, or empty.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public List<String> getConnectedDeviceNames(Context context) {
        // Connected Bluetooth devices : need to iterate through both GATT profile and GATT server profile
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // GATT names come first, then GATT_SERVER names are appended. A device connected under
        // both profiles appears twice.
        List<String> res = collectConnectedDevices(manager, BluetoothProfile.GATT);
        res.addAll(collectConnectedDevices(manager, BluetoothProfile.GATT_SERVER));
        return res;
    }

    /**
     * Returns the names of Bluetooth devices that are already bonded (paired).
     *
     * @param context The Application Context.
     * @return List of bonded Bluetooth device names.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public List<String> getBondedDeviceNames(Context context) {
        // An empty bonded set gives an empty list.
        List<String> devices = new ArrayList<>();

        // Paired Bluetooth devices
        @SuppressLint("MissingPermission")
        Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            devices.add(device.getName());
        }

        return devices;
    }

    /**
     * Checks whether Bluetooth is currently enabled on the device.
     *
     * @return true if Bluetooth is enabled, false otherwise.
     */
    public boolean isBluetoothEnabled() {
        // This is the only method here that handles a null adapter.
        return this.adapter != null && this.adapter.isEnabled();
    }

    /**
     * Returns the list of Bluetooth addresses discovered during scanning.
     *
     * @return Collected device hardware addresses.
     */
    public List<String> getFoundAddresses() {
        // Returns the live list, not a copy. Later scan results show up in it, and changes made by
        // the caller change the collector's list.
        return this.foundAddresses;
    }
}
