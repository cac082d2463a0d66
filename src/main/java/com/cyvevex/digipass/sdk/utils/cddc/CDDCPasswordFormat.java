/*
 * Names the two password formats that the password entropy computation tells apart.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

/**
 * Password formats used to compute the password entropy.
 */
public enum CDDCPasswordFormat {
    digits,
    digits_and_letters
}
