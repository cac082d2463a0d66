/*
 * Maps each authentication mode to the integer code it is written as, so callers read that code
 * through getAuthenticationMode rather than relying on the enum's ordinal.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

/**
 * Authentication modes, written as their integer code.
 */
public enum CDDCAuthenticationMode {
    disabled(0),
    clientServer(1);

    private final int authenticationMode;

    CDDCAuthenticationMode(int authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    /**
     * Returns the code of the mode.
     *
     * @return 0 for disabled, 1 for clientServer.
     */
    public int getAuthenticationMode() {
        return this.authenticationMode;
    }
}
