package com.cyvevex.digipass.sdk.utils.cddc;

/**
 * Callbacks of a device data collection. They may be called from a background thread.
 */
public interface CDDCDataCollectListener {

    /**
     * The collection has finished and its record is ready.
     */
    void onSuccess();

    /**
     * The collection has failed.
     *
     * @param errorCode The error code, for example -5533 when the collection timed out.
     * @param exception The cause, or null when there is none.
     */
    void onError(int errorCode, Exception exception);

    /**
     * Some data could not be collected; the collection goes on.
     *
     * @param warning The warning.
     */
    void onWarning(CDDCCollectWarning warning);

    /**
     * The collection has been cancelled.
     */
    void onInterrupt();
}
