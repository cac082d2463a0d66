/*
 * Carries a numeric error code alongside the usual message and optional cause; the message is
 * built from the code, so the two always agree.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

/**
 * Exception thrown by the CDDC SDK. It carries the error code that describes the failure, for
 * example -5509 for a latitude out of range.
 */
public class CDDCSDKException extends Exception {

    /**
     * A fixed serial version, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * Creates an exception from an error code.
     *
     * @param errorCode The error code.
     */
    public CDDCSDKException(int errorCode) {
        // For example, code -5509 gives the message "CDDC SDK error -5509".
        super("CDDC SDK error " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * Creates an exception from an error code and the exception that caused it.
     *
     * @param errorCode The error code.
     * @param cause     The cause.
     */
    public CDDCSDKException(int errorCode, Throwable cause) {
        super("CDDC SDK error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code.
     *
     * @return The error code.
     */
    public int getErrorCode() {
        return this.errorCode;
    }
}
