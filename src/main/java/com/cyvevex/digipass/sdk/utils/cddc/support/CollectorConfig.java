package com.cyvevex.digipass.sdk.utils.cddc.support;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;

/**
 * <p>Utility class responsible for storing configuration parameters used during
 * CDDC data collection: a timeout duration and two flags.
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
     * Flag indicating whether secure mode is enabled.
     *
     * Default: false.
     */
    private boolean secureMode = Boolean.FALSE;

    /**
     * Flag indicating whether debug mode is enabled.
     *
     * Default: false.
     */
    private boolean debugMode = Boolean.FALSE;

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
     * Returns whether secure mode is enabled.
     *
     * @return true if secure mode is active.
     */
    public boolean isSecureMode() {
        return this.secureMode;
    }

    /**
     * Enables or disables secure mode.
     *
     * @param secureMode true to enable secure mode.
     */
    public void setSecureMode(boolean secureMode) {
        this.secureMode = secureMode;
    }

    /**
     * Returns whether debug mode is enabled.
     *
     * @return true if debug mode is active.
     */
    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * Enables or disables debug mode.
     *
     * @param debugMode true to enable debug mode.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
