package com.cyvevex.digipass.sdk.utils.cddc.support;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;

/**
 * <p>Utility class responsible for storing configuration parameters used during
 * CDDC data collection: a timeout duration and whether Bluetooth and Wi-Fi data are collected.
 *
 * <p>All setters that enforce constraints validate their inputs and throw CDDCSDKException
 * when invalid data is provided.
 */
public class CollectorConfig {
    /**
     * Timeout value in milliseconds.
     *
     * Default: 4000 ms.
     */
    private long timeoutMillis = 4000;

    /**
     * Flag indicating whether Bluetooth data is collected.
     *
     * Default: false.
     */
    private boolean bluetoothCollectionEnabled = false;

    /**
     * Flag indicating whether Wi-Fi data is collected.
     *
     * Default: false.
     */
    private boolean wifiCollectionEnabled = false;

    /**
     * Returns the collection timeout in milliseconds.
     *
     * @return Timeout value in milliseconds.
     */
    public long getTimeoutMillis() {
        // The default of 4000 ms (4 seconds) applies until setTimeoutMillis succeeds.
        return this.timeoutMillis;
    }

    /**
     * Sets the collection timeout value in milliseconds.
     * The timeout must be strictly positive; otherwise an exception is thrown.
     *
     * @param timeoutMillis Timeout in milliseconds (must be > 0).
     * @throws CDDCSDKException Thrown if a non-positive value is provided.
     */
    public void setTimeoutMillis(long timeoutMillis) throws CDDCSDKException {
        // Zero is rejected as well as negative values. On rejection the previous timeout stays in
        // place.
        if (timeoutMillis <= 0) {
            throw new CDDCSDKException(-5532);
        }

        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Returns whether Bluetooth data is collected.
     *
     * @return true if Bluetooth data is collected.
     */
    public boolean isBluetoothCollectionEnabled() {
        return this.bluetoothCollectionEnabled;
    }

    /**
     * Enables or disables the collection of Bluetooth data.
     *
     * @param bluetoothCollectionEnabled true to collect Bluetooth data.
     */
    public void setBluetoothCollectionEnabled(boolean bluetoothCollectionEnabled) {
        this.bluetoothCollectionEnabled = bluetoothCollectionEnabled;
    }

    /**
     * Returns whether Wi-Fi data is collected.
     *
     * @return true if Wi-Fi data is collected.
     */
    public boolean isWifiCollectionEnabled() {
        return this.wifiCollectionEnabled;
    }

    /**
     * Enables or disables the collection of Wi-Fi data.
     *
     * @param wifiCollectionEnabled true to collect Wi-Fi data.
     */
    public void setWifiCollectionEnabled(boolean wifiCollectionEnabled) {
        this.wifiCollectionEnabled = wifiCollectionEnabled;
    }
}
