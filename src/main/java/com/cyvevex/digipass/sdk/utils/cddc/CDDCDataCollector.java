/*
 * Validates the arguments, then hands the collection to a new DeviceDataCollector, which fills a
 * new CollectionRecord and reports to the listener. getCDDCData later wraps whatever that record
 * holds. Both fields are shared state: collect replaces both, cancel acts on the latest collector,
 * and getCDDCData reads the latest record. getCDDCData can therefore be called before or during a
 * collection and sees the record as it stands at that moment.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.cddc.support.ArgumentValidator;
import com.cyvevex.digipass.sdk.utils.cddc.support.CollectionRecord;
import com.cyvevex.digipass.sdk.utils.cddc.support.CollectorConfig;
import com.cyvevex.digipass.sdk.utils.cddc.wam.DeviceDataCollector;

/**
 * Entry point of the CDDC SDK: collects the device data into the record it holds, and builds
 * {@link CDDCData} records from it.
 */
public class CDDCDataCollector {

    /**
     * Starts as an empty record, so getCDDCData can build a record before any collection has run.
     */
    private CollectionRecord collectionRecord = new CollectionRecord();

    private DeviceDataCollector deviceDataCollector;

    /**
     * Starts the collection. The listener is told when it ends.
     *
     * @param context  The application's context.
     * @param config   Which radios to collect and the timeout.
     * @param listener The listener of the collection.
     * @throws CDDCSDKException If an argument is missing or a required permission is not declared.
     */
    public void collect(Context context, CollectorConfig config, CDDCDataCollectListener listener) throws CDDCSDKException {
        ArgumentValidator.requireValidCollector(context, listener);
        this.deviceDataCollector = new DeviceDataCollector();
        // A new record on every call keeps data from an earlier collection out of the next one; it
        // is replaced before the collection starts, even if that start then throws.
        this.collectionRecord = new CollectionRecord();
        this.deviceDataCollector.collect(context, this.collectionRecord, config, listener);
    }

    /**
     * Cancels the running collection.
     */
    public void cancel() {
        // Null until the first collect gets past argument validation, so cancelling earlier does
        // nothing.
        if (this.deviceDataCollector != null) {
            this.deviceDataCollector.cancel();
        }
    }

    /**
     * Builds a record from the collected data.
     *
     * @param eventName The event name.
     * @param deviceUrn The unique device identifier.
     * @return The record.
     * @throws CDDCSDKException If an argument is invalid.
     */
    public CDDCData getCDDCData(String eventName, String deviceUrn) throws CDDCSDKException {
        return new CDDCData(eventName, deviceUrn, this.collectionRecord);
    }
}
