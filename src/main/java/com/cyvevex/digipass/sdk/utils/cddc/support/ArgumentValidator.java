package com.cyvevex.digipass.sdk.utils.cddc.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCDataCollectListener;
import com.cyvevex.digipass.sdk.utils.cddc.CDDCPasswordFormat;
import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class responsible for validating input parameters.
 */
public class ArgumentValidator {
    /**
     * Checks whether the application requests every permission listed in a given array.
     *
     * @param context     The App Context.
     * @param permissions The array of permissions for which to check.
     * @return {@link Boolean} true if all permissions are requested by the app, or false.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // This checks permissions declared in the manifest, not whether they were granted;
            // hasPermission checks the granted state. An app that declares none has a null array.
            List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions != null
                    ? packageInfo.requestedPermissions : new String[0]);

            // Check that the app requested all permissions
            for (String permission : permissions) {
                if (!requestedPermissions.contains(permission)) {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, this counts as missing permissions rather than
            // throwing.
            return false;
        }

        return true;
    }

    /**
     * Checks if a given permission has been granted to the app.
     *
     * @param context    The App Context.
     * @param permission The permission string.
     * @return {@link Boolean} true if the permission has been granted, or false.
     */
    public static boolean hasPermission(Context context, String permission) {
        // This is the granted state at the time of the call, which can change while the app runs.
        int result = context.getPackageManager().checkPermission(permission, context.getPackageName());

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asserts that a reference is not null and throws a CDDCSDKException otherwise.
     *
     * @param ref   The reference.
     * @param error Error code corresponding to the error.
     * @throws CDDCSDKException If the reference is null.
     */
    public static void checkNotNull(Object ref, int error) throws CDDCSDKException {
        if (ref == null) {
            throw new CDDCSDKException(error);
        }
    }

    /**
     * Asserts that a key ID is valid and throws a CDDCSDKException otherwise.
     *
     * @param keyId The key ID.
     * @throws CDDCSDKException If the key ID is null or empty, contains invalid characters or is longer than 32 characters.
     */
    public static void requireValidIdentifier(String keyId) throws CDDCSDKException {
        // isNullOrEmpty runs first and short-circuits, so the later checks never see null. Every
        // failure uses -5507, so callers cannot tell the causes apart.
        if (HexEncoder.isNullOrEmpty(keyId) || !HexEncoder.isPrintable(keyId)) {
            throw new CDDCSDKException(-5507);
        }
        // The maximum is inclusive: a 32-char ID passes and a 33-char ID fails.
        if (keyId.length() > 32) {
            throw new CDDCSDKException(-5507);
        }
    }

    /**
     * Asserts that a label is not null or otherwise invalid, and throws a CDDCSDKException if it is.
     *
     * @param label The label.
     * @throws CDDCSDKException If the label is null or empty, contains invalid characters or is longer than 64 characters.
     */
    public static void requireValidLabel(String label) throws CDDCSDKException {
        // Same pattern as requireValidIdentifier, with a 64-char maximum and code -5508.
        if (HexEncoder.isNullOrEmpty(label) || !HexEncoder.isPrintable(label)) {
            throw new CDDCSDKException(-5508);
        }
        if (label.length() > 64) {
            throw new CDDCSDKException(-5508);
        }
    }

    /**
     * Asserts that a list request is valid and throws a CDDCSDKException otherwise.
     *
     * @param segments The list of values.
     * @param prefix   A 10-character code.
     * @param number   An index between 0 and 99.
     * @throws CDDCSDKException If the prefix, the number or the list is invalid.
     */
    public static void requireValidListRequest(List<String> segments, String prefix, int number) throws CDDCSDKException {
        // The order decides which error is reported: prefix (-5501), then index (-5502), then list
        // (-5506). Only the first failure is thrown.
        requireValidTenCharCode(prefix);
        requireValidTwoDigitIndex(number);
        requireNonEmptyList(segments);
    }

    /**
     * Asserts that a nested list request is valid and throws a CDDCSDKException otherwise.
     *
     * @param segments The nested list of values.
     * @param prefix   A 10-character code.
     * @param number   An index between 0 and 99.
     * @throws CDDCSDKException If the prefix, the number or the list is invalid.
     */
    public static void requireValidNestedListRequest(List<List<String>> segments, String prefix, int number) throws CDDCSDKException {
        // Same order as requireValidListRequest, but an empty or null outer list reports -5504.
        requireValidTenCharCode(prefix);
        requireValidTwoDigitIndex(number);
        requireNonEmptyNestedList(segments);
    }

    private static void requireNonEmptyList(List<String> segments) throws CDDCSDKException {
        if (segments == null) {
            throw new CDDCSDKException(-5506);
        }
        // Only emptiness is checked. Null or empty strings inside the list pass.
        if (segments.isEmpty()) {
            throw new CDDCSDKException(-5506);
        }
    }

    private static void requireNonEmptyNestedList(List<List<String>> segments) throws CDDCSDKException {
        if (segments == null) {
            throw new CDDCSDKException(-5504);
        }
        // Only the outer list is checked, so an inner empty list passes.
        if (segments.isEmpty()) {
            throw new CDDCSDKException(-5504);
        }
    }

    private static void requireValidTenCharCode(String prefix) throws CDDCSDKException {
        if (HexEncoder.isNullOrEmpty(prefix)) {
            throw new CDDCSDKException(-5501);
        }
        // The length must be exactly 10: "ABCDEFGHIJ" passes, while 9 or 11 chars fail.
        if (prefix.length() != 10 || !HexEncoder.isPrintable(prefix)) {
            throw new CDDCSDKException(-5501);
        }
    }

    private static void requireValidTwoDigitIndex(int number) throws CDDCSDKException {
        // Both ends are inclusive, so 0 and 99 pass and -1 and 100 fail.
        if (number < 0 || number > 99) {
            throw new CDDCSDKException(-5502);
        }
    }

    /**
     * Asserts that a value is not null or empty.
     *
     * @param value The value to check.
     * @param error Error code corresponding to the error.
     * @throws CDDCSDKException If the value is null or empty.
     */
    public static void requireNonEmptyText(String value, int error) throws CDDCSDKException {
        if (HexEncoder.isNullOrEmpty(value)) {
            throw new CDDCSDKException(error);
        }
    }

    /**
     * Asserts that a list is not null or empty.
     *
     * @param list  The list to check.
     * @param error Error code corresponding to the error.
     * @throws CDDCSDKException If the list is null or empty.
     */
    public static void requireNonEmptyListOrThrow(List<String> list, int error) throws CDDCSDKException {
        // Same checks as requireNonEmptyList, but the caller picks the error code.
        if ((list == null || list.isEmpty())) {
            throw new CDDCSDKException(error);
        }
    }

    /**
     * Asserts that the given value is a valid JSON object string.
     * Throws an exception with the specified error code if the JSON object is invalid.
     *
     * @param jsonObject The string to validate as a JSON object.
     * @param error      The error code to throw if validation fails.
     * @throws CDDCSDKException If the string is not a valid JSON object.
     */
    public static void requireValidJsonObject(String jsonObject, int error) throws CDDCSDKException {
        if (!isValidJsonObject(jsonObject)) {
            throw new CDDCSDKException(error);
        }
    }

    private static boolean isValidJsonObject(String text) {
        try {
            // Text that parses as a JSON array, such as "[1]", fails here. Callers that may pass
            // null check emptiness first, as requireValidText does.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Asserts that the given value can be parsed as a JSON array string.
     * Throws an exception with the specified error code if the JSON array is invalid.
     *
     * @param jsonArray The string to validate as a JSON array.
     * @param error     The error code to throw if validation fails.
     * @throws CDDCSDKException If the string is not a valid JSON array representation.
     */
    public static void requireValidJsonArray(String jsonArray, int error) throws CDDCSDKException {
        if (!isValidJsonArray(jsonArray)) {
            throw new CDDCSDKException(error);
        }
    }

    private static boolean isValidJsonArray(String text) {
        try {
            // Object text such as "{}" fails here.
            new JSONArray(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Validates that the given text represents valid hexadecimal data.
     *
     * @param text      String representing hex bytes of data.
     * @param errorCode The error code to throw if validation fails.
     * @throws CDDCSDKException If the text is not a valid hexadecimal string.
     */
    public static void requireValidFormat(String text, int errorCode) throws CDDCSDKException {
        if (!HexEncoder.isHexString(text)) {
            throw new CDDCSDKException(errorCode);
        }
    }

    /**
     * Validates that the given text has an even number of characters.
     *
     * @param text      String to check.
     * @param errorCode The error code to throw if validation fails.
     * @throws CDDCSDKException If the text has an odd number of characters.
     */
    public static void requireEvenLength(String text, int errorCode) throws CDDCSDKException {
        // The text must not be null. requireValidData runs requireNonEmptyText first to ensure
        // that.
        if (!(text.length() % 2 == 0)) {
            throw new CDDCSDKException(errorCode);
        }
    }

    /**
     * Validates that the length of the given text is less than or equal to the specified maximum length.
     *
     * @param text      String to check the length of.
     * @param maxLength The maximum allowed length of the text.
     * @param errorCode The error code to throw if validation fails.
     * @throws CDDCSDKException If the text is longer than the specified maximum length.
     */
    public static void requireMaxLength(String text, int maxLength, int errorCode) throws CDDCSDKException {
        // The maximum is inclusive: a length equal to maxLength passes.
        if (!(text.length() <= maxLength)) {
            throw new CDDCSDKException(errorCode);
        }
    }

    /**
     * Asserts that the provided text is a valid JSON object string.
     *
     * @param text The string to validate.
     * @throws CDDCSDKException If the text is null, empty, or not in valid JSON object format.
     */
    public static void requireValidText(String text) throws CDDCSDKException {
        requireNonEmptyText(text, -5505);
        requireValidJsonObject(text, -5505);
    }

    /**
     * Validates that the given text is valid hexadecimal-encoded data.
     *
     * @param text The hex-encoded data to validate.
     * @throws CDDCSDKException If the text is null, empty, not a valid hex encoding, does not have an
     *                          even length, or exceeds the maximum allowed length.
     */
    public static void requireValidData(String text) throws CDDCSDKException {
        // Emptiness is checked first so the later checks never receive null. All four failures
        // share -5503. At two hex chars per byte, the 1070-char cap is 535 bytes.
        requireNonEmptyText(text, -5503);
        requireValidFormat(text, -5503);
        requireEvenLength(text, -5503);
        requireMaxLength(text, 1070, -5503);
    }

    /**
     * Validates that the Context and CDDCDataCollectListener are not null.
     *
     * @param context  The android context.
     * @param listener CDDCDataCollectListener to validate.
     * @throws CDDCSDKException If the Context or CDDCDataCollectListener are null.
     */
    public static void requireValidCollector(Context context, CDDCDataCollectListener listener) throws CDDCSDKException {
        // The context is checked first, so if both are null the error is -5528.
        checkNotNull(context, -5528);
        checkNotNull(listener, -5526);
    }

    /**
     * Asserts that a key ID and a label are valid and throws a CDDCSDKException otherwise.
     *
     * @param keyId The key ID.
     * @param label The label.
     * @throws CDDCSDKException If the key ID or label is invalid.
     */
    public static void requireValidIdAndLabel(String keyId, String label) throws CDDCSDKException {
        // The key ID is checked first, so if both are invalid the error is -5507.
        requireValidIdentifier(keyId);
        requireValidLabel(label);
    }

    /**
     * Asserts that the geographical coordinates are valid and throws a CDDCSDKException otherwise.
     *
     * @param latitude  The latitude.
     * @param longitude The longitude.
     * @throws CDDCSDKException If the latitude is out of bounds or the longitude is out of bounds.
     */
    public static void requireValidCoordinates(double latitude, double longitude) throws CDDCSDKException {
        // Latitude is checked first, so if both are out of range the error is -5509.
        requireValidLatitude(latitude);
        requireValidLongitude(longitude);
    }

    private static void requireValidLongitude(double longitude) throws CDDCSDKException {
        // The bounds are inclusive: -180 and 180 pass.
        if (longitude < -180) {
            throw new CDDCSDKException(-5510);
        }
        if (longitude > 180) {
            throw new CDDCSDKException(-5510);
        }
    }

    private static void requireValidLatitude(double latitude) throws CDDCSDKException {
        // The bounds are inclusive: -90 and 90 pass.
        if (latitude < -90) {
            throw new CDDCSDKException(-5509);
        }
        if (latitude > 90) {
            throw new CDDCSDKException(-5509);
        }
    }

    /**
     * Asserts that a CDDCPasswordFormat is not null and that the given data length is positive.
     *
     * @param passwordFormat The CDDCPasswordFormat.
     * @param dataLength     The data length.
     * @throws CDDCSDKException If the CDDCPasswordFormat is null or the data length is not positive.
     */
    public static void requireValidPasswordFormat(CDDCPasswordFormat passwordFormat, int dataLength) throws CDDCSDKException {
        checkNotNull(passwordFormat, -5511);
        requirePositive(dataLength);
    }

    private static void requirePositive(int dataLength) throws CDDCSDKException {
        // Zero is rejected, not only negative values.
        if (dataLength <= 0) {
            throw new CDDCSDKException(-5512);
        }
    }

    /**
     * Asserts that a number is positive and throws a CDDCSDKException otherwise.
     *
     * @param value The number.
     * @throws CDDCSDKException If the number is zero or negative.
     */
    public static void requirePositiveLong(long value) throws CDDCSDKException {
        // Zero is rejected; 1 is the smallest accepted value.
        if (value <= 0) {
            throw new CDDCSDKException(-5513);
        }
    }

    /**
     * Asserts that a string is not null or otherwise invalid, and throws a CDDCSDKException if it is.
     *
     * @param string The string.
     * @throws CDDCSDKException If the string is null or empty or is longer than 8 characters.
     */
    public static void requireShortString(String string) throws CDDCSDKException {
        // Null or empty fails, and so does anything over 8 chars. "12345678" passes and
        // "123456789" fails.
        if (HexEncoder.isNullOrEmpty(string)) {
            throw new CDDCSDKException(-5514);
        }
        if (string.length() > 8) {
            throw new CDDCSDKException(-5514);
        }
    }

    /**
     * Asserts that the provided description is a valid JSON object string.
     *
     * @param text The string to validate.
     * @throws CDDCSDKException If the text is null, empty, or not in valid JSON object format.
     */
    public static void requireValidDescription(String text) throws CDDCSDKException {
        requireNonEmptyText(text, -5516);
        requireValidJsonObject(text, -5516);
    }

    /**
     * Asserts that the period is greater than zero.
     *
     * @param period The period.
     * @throws CDDCSDKException If the period is zero or negative.
     */
    public static void requirePositiveDuration(long period) throws CDDCSDKException {
        // Zero is rejected, the same as negative periods.
        if (period <= 0) {
            throw new CDDCSDKException(-5517);
        }
    }

    /**
     * Asserts that the value is within the [0, 1] range.
     *
     * @param value The value to validate.
     * @throws CDDCSDKException If the value is not within the [0, 1] range.
     */
    public static void requireFraction(double value) throws CDDCSDKException {
        // Both ends are inclusive, so 0 and 1 pass. Values above 1 are checked first.
        if (value > 1) {
            throw new CDDCSDKException(-5522);
        }
        if (value < 0) {
            throw new CDDCSDKException(-5522);
        }
    }

    /**
     * Asserts that the probability is within the [0, 1] range.
     *
     * @param probability The probability to validate.
     * @throws CDDCSDKException If the probability is not within the [0, 1] range.
     */
    public static void requireProbability(double probability) throws CDDCSDKException {
        // This matches requireFraction except for its own error code, -5521.
        if (probability > 1) {
            throw new CDDCSDKException(-5521);
        }
        if (probability < 0) {
            throw new CDDCSDKException(-5521);
        }
    }

    /**
     * Asserts that the distance is within the [-1, 1] range.
     *
     * @param distance The distance to validate.
     * @throws CDDCSDKException If the distance is not within the [-1, 1] range.
     */
    public static void requireSignedUnitRange(double distance) throws CDDCSDKException {
        // Both ends are inclusive, so -1 and 1 pass.
        if (distance > 1) {
            throw new CDDCSDKException(-5523);
        }
        if (distance < -1) {
            throw new CDDCSDKException(-5523);
        }
    }

    /**
     * Asserts that the value is within the [0, 100] range.
     *
     * @param percentage The value to validate.
     * @throws CDDCSDKException If the value is not within the [0, 100] range.
     */
    public static void requirePercentage(int percentage) throws CDDCSDKException {
        // Both ends are inclusive, so 0 and 100 pass.
        if (percentage > 100) {
            throw new CDDCSDKException(-5525);
        }
        if (percentage < 0) {
            throw new CDDCSDKException(-5525);
        }
    }

    /**
     * Checks whether the App is granted the permission that is needed to access the phone state
     *
     * @return boolean Permission Granted
     */
    public static boolean hasPhoneStatePermission(Context context) {
        // This checks the granted state, not just the manifest declaration.
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Asserts that a value is not negative and throws a CDDCSDKException otherwise.
     *
     * @param value The value to check.
     * @throws CDDCSDKException If the value is negative.
     */
    public static void requireNonNegative(int value) throws CDDCSDKException {
        // Zero is accepted, unlike the requirePositive checks.
        if (value < 0) {
            throw new CDDCSDKException(-5524);
        }
    }
}
