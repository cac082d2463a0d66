package com.cyvevex.digipass.sdk.utils.cddc.support;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCDataCollectListener;
import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;

/**
 * <p>
 * Base component responsible for receiving the Context from the SDK and storing it for later use
 * by other collectors.
 */
public abstract class DataCollectorBase {
    /**
     * Context injected during construction.
     */
    protected Context context;

    /**
     * Listener set through {@link #setListener(CDDCDataCollectListener)}.
     */
    protected CDDCDataCollectListener listener;

    /**
     * Creates the base collector.
     * Requires a non-null Context so all derived collectors can access Android services and utilities.
     *
     * @param context Application or Activity context provided by the SDK.
     * @throws CDDCSDKException If the context is null.
     */
    public DataCollectorBase(Context context) throws CDDCSDKException {
        // Validation runs before the assignment, so a collector is never built without a context;
        // a null context fails with -5528.
        ArgumentValidator.checkNotNull(context, -5528);
        this.context = context;
    }

    /**
     * Sets the listener used by the data collection.
     *
     * @param listener Callback listener implementing CDDCDataCollectListener.
     */
    public void setListener(CDDCDataCollectListener listener) {
        // No null check here, so a null listener is accepted. Subclasses that need one check it
        // later, as WifiCollector does with -5526.
        this.listener = listener;
    }
}
