package com.cyvevex.digipass.sdk.utils.cddc.support;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;

import java.util.List;

/**
 * Wrapper utility class responsible for managing WiFi scanning operations and
 * exposing related information required by the data collection process.
 */
public class WifiCollector extends DataCollectorBase {
    // Dependencies
    private final WifiScanner wifiScanner;

    /**
     * Constructs a new WifiCollector instance using the given Android Context.
     *
     * @param context The Android Context.
     * @throws CDDCSDKException If the context is null.
     */
    public WifiCollector(@NonNull Context context) throws CDDCSDKException {
        super(context);
        // WifiScanner registers its broadcast receiver in its own constructor, so every
        // WifiCollector built adds one registered receiver, until release().
        this.wifiScanner = new WifiScanner(context);
    }

    /**
     * Starts a WiFi scan operation if Wi-Fi is currently enabled.
     *
     * @param wifiCollector WifiCollector instance used to check whether Wi-Fi is enabled.
     * @throws CDDCSDKException If Wi-Fi is enabled and no listener is set.
     * @see #isWifiEnabled()
     * @see WifiScanner#startScan()
     */
    public void triggerScanFrom(WifiCollector wifiCollector) throws CDDCSDKException {
        // The Wi-Fi state is read from the argument, not from this instance. When Wi-Fi is off,
        // this returns without scanning and without checking the listener.
        if (wifiCollector.isWifiEnabled()) {
            // A listener must be set before a scan starts, even though it is not passed to the
            // scanner. If it is missing, -5526 is thrown and no scan starts.
            ArgumentValidator.checkNotNull(this.listener, -5526);
            this.wifiScanner.startScan();
        }
    }

    /**
     * Retrieves the list of BSSIDs (Basic Service Set Identifiers) discovered from
     * WiFi scans.
     *
     * @return A List of BSSID strings, possibly empty.
     * @throws CDDCSDKException If no listener is set.
     * @see WifiScanner#getBssids()
     */
    public List<String> getScanResults() throws CDDCSDKException {
        // The listener check runs before any results are read, so results cannot be read without a
        // listener.
        ArgumentValidator.checkNotNull(this.listener, -5526);
        // Returns the scanner's live list, not a copy.
        return this.wifiScanner.getBssids();
    }

    /**
     * Provides the current Wi-Fi state.
     *
     * @return {@link Boolean} false if the WifiManager is not available, or
     * the result of {@code WifiManager.isWifiEnabled()}.
     */
    public boolean isWifiEnabled() {
        return this.wifiScanner.isWifiEnabled();
    }

    /**
     * Unregisters the scanner's broadcast receiver once the collection is done with it.
     *
     * @see WifiScanner#release()
     */
    public void release() {
        this.wifiScanner.release();
    }

    /**
     * Fetches the BSSID of the currently connected Wi-Fi network if available.
     *
     * @return A String containing the BSSID, or null if not connected or retrieval fails.
     * @see WifiScanner#getConnectedBssid()
     */
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
    })
    public String getConnectedBssid() {
        return this.wifiScanner.getConnectedBssid();
    }
}
