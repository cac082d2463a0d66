package com.cyvevex.digipass.sdk.utils.cddc.support;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class responsible for managing WiFi scanning operations and
 * accessing related information used for data collection.
 */
public class WifiScanner {
    /**
     * Application context used to initialize and interact with system services.
     */
    private final Context context;

    /**
     * Android WifiManager instance used to control WiFi state and execute scan operations.
     */
    private final WifiManager wifiManager;

    /**
     * List containing BSSIDs discovered during WiFi scans.
     */
    private final List<String> bssids;

    /**
     * Receiver of the scan results, registered from construction until {@link #release()}.
     */
    private BroadcastReceiver wifiScanReceiver;

    /**
     * Constructs a new WifiScanner instance.
     * Initializes the underlying WifiManager, sets up a BroadcastReceiver to handle
     * scan result updates, and prepares internal collections.
     *
     * @param context The application context.
     */
    public WifiScanner(@NonNull Context context) {
        this.bssids = new ArrayList<>();
        this.context = context;
        // Fetched through the application context, so the WifiManager does not hold the caller's
        // Activity.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        this.wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is cleared before the permission check. Without ACCESS_WIFI_STATE, or
                // when reading fails, the list ends up empty instead of keeping older results.
                WifiScanner.this.bssids.clear();
                if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    // Failures while reading scan results are ignored
                    try {
                        List<ScanResult> results = WifiScanner.this.wifiManager.getScanResults();
                        collectBssids(results);
                    } catch (RuntimeException ignored) { }
                }

            }
        };
        // Stays registered until release(). Results from startScan arrive through this receiver.
        context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Unregisters the scan results receiver, so that the scanner and its context can be freed. A
     * second call does nothing.
     */
    public synchronized void release() {
        if (this.wifiScanReceiver != null) {
            this.context.unregisterReceiver(this.wifiScanReceiver);
            this.wifiScanReceiver = null;
        }
    }

    private void collectBssids(List<ScanResult> results) {
        // A null result list leaves bssids as it was.
        if (results != null) {
            for (ScanResult scanResult : results) {
                // BSSIDs are appended without de-duplication.
                this.bssids.add(scanResult.BSSID);
            }
        }
    }

    /**
     * Checks if the application currently has an active WiFi connection.
     *
     * @return {@link Boolean} true if the device is connected to a WiFi network, or false.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private boolean isWifiConnected() {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return hasConnectedWifiNetwork(cManager);
    }

    /**
     * Checks whether at least one network of type Wi-Fi is connected using the ConnectivityManager and the
     * underlying system networks.
     *
     * @param manager The ConnectivityManager.
     * @return boolean Connected.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private boolean hasConnectedWifiNetwork(ConnectivityManager manager) {
        // Get all networks available
        Network[] allNetworks;
        // A null manager means no networks, so the method returns false.
        if (manager != null) {
            allNetworks = manager.getAllNetworks();
        } else {
            allNetworks = null;
        }

        if (allNetworks != null) {
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = manager.getNetworkInfo(network);

                // A connected Wi-Fi network was found
                if (networkInfo != null
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    // The first connected Wi-Fi network found is enough to return true.
                    return true;
                }
            }
        }

        // No Wi-Fi network connected
        return false;
    }

    /**
     * Triggers an asynchronous WiFi scan using the system WifiManager.
     * Results will be notified through the registered BroadcastReceiver.
     */
    @RequiresPermission(Manifest.permission.CHANGE_WIFI_STATE)
    public void startScan() {
        // The boolean returned by startScan is ignored. Results only arrive through the broadcast
        // receiver.
        this.wifiManager.startScan();
    }

    /**
     * Returns the WiFi access point BSSIDs.
     *
     * @return List of BSSIDs, or empty depending on the availability of WiFi informations.
     */
    @RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
    public List<String> getBssids() {
        // If the bssids list is empty we might not have had time to get the broadcast
        if (this.bssids.isEmpty()) {
            // Failures while reading scan results are ignored
            try {
                // Read the latest scan results directly
                collectBssids(this.wifiManager.getScanResults());
            } catch (RuntimeException ignored) { }
        }

        // Returns the live list. A later broadcast clears and refills it in place.
        return this.bssids;
    }

    /**
     * Returns the BSSID of the Wi-Fi network the device is currently connected to.
     * If the device is not currently connected or the BSSID cannot be read,
     * this method returns null.
     *
     * @return BSSID of the active Wi-Fi connection, or null if unavailable.
     */
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
    })
    public String getConnectedBssid() {
        String connectedBssid = null;

        // The WifiManager is only queried when a connected Wi-Fi network was found; otherwise the
        // result is null.
        boolean wifiConnected = isWifiConnected();
        if (wifiConnected) {
            try {
                if (this.wifiManager != null) {
                    WifiInfo info = this.wifiManager.getConnectionInfo();
                    // Any RuntimeException here, including one from a null info, leaves the result
                    // null.
                    connectedBssid = info.getBSSID();
                }
            } catch (RuntimeException ignored) { }
        }

        return connectedBssid;
    }

    public boolean isWifiEnabled() {
        // This looks up the manager again on each call instead of using the field. A null manager
        // gives false.
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = false;

        if (wifiManager != null) {
            wifiEnabled = wifiManager.isWifiEnabled();
        }

        return wifiEnabled;
    }
}
