package com.cyvevex.digipass.sdk.utils.cddc.wam;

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
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi scanner, polls information about surrounding networks.
 *
 */
public class WifiScanner {
    // Wi-Fi BSSIDs from the scan results
    private final List<String> bssids = new ArrayList<>();
    /**
     * The manager is obtained once from the application context and reused for scans and scan
     * results.
     */
    private final WifiManager wifiManager;
    private final Context context;
    // Receiver of the scan results, registered from construction until release()
    private BroadcastReceiver wifiScanReceiver;

    /**
     * Constructor.
     *
     * @param context The application's context of the host application.
     */
    public WifiScanner(@NonNull final Context context) {
        this.context = context;
        // The WifiManager is requested from the application context, because taking it from a
        // shorter-lived context can keep that context alive.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Broadcast receiver which is executed when the scan result list is updated
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                // in case the list has already been generated, clear it
                bssids.clear();

                // Check if the ACCESS_WIFI_STATE permission is granted before calling getScanResults
                if (c.getPackageManager().checkPermission(
                        Manifest.permission.ACCESS_WIFI_STATE,
                        c.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // A failing read is swallowed, which leaves the list empty until the next
                        // broadcast or getBssids call.
                        addScanResults(wifiManager.getScanResults());
                    } catch (RuntimeException ignored) {
                        // Prevent wifi crash, nothing to do in this case
                    }
                }
            }
        };

        // Results arrive asynchronously through this receiver after startScan. The list is
        // refilled on every broadcast, until release().
        context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Unregisters the scan results receiver, so that the scanner and its context can be freed. A
     * second call does nothing.
     */
    public synchronized void release() {
        if (wifiScanReceiver != null) {
            context.unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }
    }

    private void addScanResults(final List<ScanResult> scanResults) {
        if (scanResults != null) {
            for (final ScanResult singleScanResult : scanResults) {
                // Duplicate BSSIDs are kept as they appear in the scan results.
                bssids.add(singleScanResult.BSSID);
            }
        }
    }

    /**
     * Returns whether a wifi network is connected on the device or not.
     *
     * @return {@code true} if a wifi network is connected, {@code false} otherwise.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private boolean isWifiConnected() {
        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworks is used from M on, and older releases query the Wi-Fi network by type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // before android M, the wifi network info is queried by its type
            return isWifiConnectedPreM(connManager);
        } else {
            // from android M, iterate over all networks to find a connected wifi network
            return isAnyWifiConnected(connManager);
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private boolean isWifiConnectedPreM(final ConnectivityManager connManager) {
        final NetworkInfo wifiInfo = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return wifiInfo != null && wifiInfo.isConnected();
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private boolean isAnyWifiConnected(final ConnectivityManager connManager) {
        final Network[] networks = (connManager != null) ? connManager.getAllNetworks() : null;
        if (networks != null) {
            // iterate over all the network interfaces until a connected wireless network is found
            for (Network currentNetwork : networks) {
                final NetworkInfo networkInfo = connManager.getNetworkInfo(currentNetwork);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Run the scan of network, needs
     * <uses-permission android:name="android.permission.CHANGE_WIFI_STATE" /> permission.
     */
    @RequiresPermission(Manifest.permission.CHANGE_WIFI_STATE)
    public void startScan() {
        // This only requests a scan. The BSSIDs arrive later through the receiver registered in
        // the constructor.
        wifiManager.startScan();
    }

    /**
     * Returns the current Bssids.
     *
     * @return the current Bssids.
     */
    @RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
    public List<String> getBssids() {
        // The fallback reads the last cached scan results when no broadcast has arrived yet.
        if (bssids.isEmpty()) {
            // Nothing received through the broadcast receiver yet, read the scan results directly
            try {
                addScanResults(wifiManager.getScanResults());
            } catch (RuntimeException ignored) {
                // Prevent wifi crash, nothing to do in this case
            }
        }

        // This is the internal list itself, so a later broadcast clears and refills what the
        // caller holds.
        return bssids;
    }

    /**
     * Returns the bssid of the connected access point.
     *
     * @return the bssid of the connected access point or null if not available.
     */
    @RequiresPermission(allOf = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE})
    public String getConnectedBssid() {
        if (isWifiConnected()) {
            try {
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Read only while a Wi-Fi network is connected. Otherwise null is returned.
                    return wifiInfo.getBSSID();
                }
            } catch (RuntimeException ignored) {
                // Prevent crash, nothing to do in this case
            }
        }
        return null;
    }

    public boolean isWifiEnabled() {
        // A fresh manager is looked up on every call, and a missing manager counts as disabled.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return (wifiManager != null && wifiManager.isWifiEnabled());
    }
}
