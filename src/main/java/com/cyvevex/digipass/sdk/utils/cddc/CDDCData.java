package com.cyvevex.digipass.sdk.utils.cddc;

import com.cyvevex.digipass.sdk.utils.cddc.support.ArgumentValidator;
import com.cyvevex.digipass.sdk.utils.cddc.support.CollectionRecord;
import com.cyvevex.digipass.sdk.utils.cddc.support.HexEncoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything needed to build a CDDC Data record.
 * <p>
 * A CDDCData object contains the following required values : {@code eventTimestamp},
 * {@code eventIdentifier}, {@code deviceUrn}, {@code applicationUrn}, {@code deviceOs}, {@code applicationVersion}, {@code deviceModel}.
 * </p>
 * <p>
 * CDDCData can also includes the additional optional fields. Please note that values that need a specific format expect to validate certain ranges
 * as follows :
 * <ul>
 * <li>{@link #setDevicePosition(double, double)}<br>
 * Device latitude and longitude are truncated to 6 decimal places
 * </li>
 * <li>{@link #setPasswordProtected(boolean)}<br>
 * Password protection boolean expected to indicate the presence of a password on the device
 * </li>
 * <li>{@link #setBiometryProtected(boolean)}<br>
 * Biometry protection boolean expected to indicate the presence of a biometric secret on the device
 * </li>
 * <li>{@link #setDeviceRooted(boolean)}<br>
 * Device rooted boolean expected to indicate the device has been rooted
 * </li>
 * </ul>
 * </p>
 * After adding additional fields to the {@code CDDCData} object, you will be able to convert it in a JSON String by calling {@link #toJSONString()} method.
 */
public class CDDCData {


    /**
     * Sentinel for the numeric optional fields that have no separate set flag. addOptionalKeys
     * leaves out any such field still equal to it, so a real value of -101 would be dropped the
     * same way.
     */
    private static final int UNASSIGNED = -101;

    /**
     * Keys 0 to 7 are written on every record by addMandatoryKeys.
     */
    private static final String KEY_TIME_STAMP = "0";
    private static final String KEY_EVENT = "1";
    private static final String KEY_DEVICE_ID = "2";
    private static final String KEY_APPLICATION_UID = "3";
    private static final String KEY_APPLICATION_VERSION = "4";
    private static final String KEY_OS_TYPE = "5";
    private static final String KEY_OS_VERSION = "6";
    private static final String KEY_DEVICE_MODEL = "7";

    private static final String KEY_DEVICE_LATITUDE = "10";
    private static final String KEY_DEVICE_LONGITUDE = "11";
    private static final String KEY_PIN_STATUS = "12";
    private static final String KEY_PIN_ENTROPY = "13";
    private static final String KEY_BIOMETRIC_PROTECTION_STATUS = "14";
    private static final String KEY_ROOTING_STATUS = "15";
    private static final String KEY_WIFI_BSSID_LIST = "16";
    private static final String KEY_WIFI_CONNECTION_STATUS = "17";
    private static final String KEY_BLUETOOTH_DEVICE_LIST = "18";
    private static final String KEY_BLUETOOTH_CONNECTION_STATUS = "19";
    private static final String KEY_ACTION_IDENTIFIER = "20";
    private static final String KEY_RASP_PROTECTED = "21";
    private static final String KEY_ROOTING_PROBABILITY = "22";
    private static final String KEY_UNTRUSTED_KEYBOARD = "23";
    private static final String KEY_UNTRUSTED_SCREEN_READERS = "24";
    private static final String KEY_HOOKING_FRAMEWORKS = "25";
    /**
     * Deprecated keys are still written whenever their setters are called.
     */
    @Deprecated
    private static final String KEY_NATIVE_CODE_HOOKS = "26";
    @Deprecated
    private static final String KEY_APPLICATION_REPACKAGED = "27";
    @Deprecated
    private static final String KEY_DEBUGGER_ATTACHED = "28";
    private static final String KEY_SCREENSHOT_DETECTED = "29";
    private static final String KEY_LIBRARY_INJECTION_DETECTED = "30";
    private static final String KEY_FACE_RECOGNITION = "31";
    private static final String KEY_FACE_ENROLLED = "32";
    private static final String KEY_FACE_ENROLLED_ON_DEVICE = "33";
    private static final String KEY_FACE_VERIFICATION_SCORE = "34";
    private static final String KEY_FACE_SPOOFING_DETECTED = "35";
    private static final String KEY_FACE_SAMPLE_QUALITY = "36";
    private static final String KEY_FACE_SAMPLE_QUALITY_SIMILARITY = "37";
    private static final String KEY_USER_BEHAVIOR = "38";
    /**
     * Keys are numeric strings with gaps in the numbering. Each must stay distinct, because a
     * second put under the same key replaces the first value.
     */
    private static final String KEY_SECURE_ELEMENT = "42";
    private static final String KEY_PROTECTION_TYPE = "43";
    private static final String KEY_DATA_ENABLED = "44";
    private static final String KEY_CONNECTED_BLUETOOTH_DEVICE_LIST = "45";
    private static final String KEY_CONNECTED_WIFI_BSSID = "46";
    private static final String KEY_APPLICATION_RELEASE_DATE = "47";
    private static final String KEY_OS_ENCRYPTION_ENABLED = "48";
    private static final String KEY_DEVICE_CODE = "49";
    private static final String KEY_NETWORK_NAME = "50";
    private static final String KEY_KEYBOARD_IDENTIFIER = "51";
    private static final String KEY_LAUNCHER_IDENTIFIER = "52";
    private static final String KEY_PASSWORD_VISIBLE = "53";
    private static final String KEY_GEOLOCATION_ENABLED = "54";
    private static final String KEY_NFC_ENABLED = "55";
    private static final String KEY_OS_LANGUAGE = "56";
    private static final String KEY_APPLICATION_LANGUAGE = "57";
    private static final String KEY_SIM_CARD = "58";
    private static final String KEY_MULTI_SIM_CARD = "59";
    private static final String KEY_SIM_CARD_IDENTIFIER = "60";
    private static final String KEY_ROAMING_ENABLED = "61";
    private static final String KEY_TIME_ZONE = "62";
    private static final String KEY_APPLICATION_INSTALLATION_DATE = "63";
    private static final String KEY_APPLICATION_DATA = "64";
    private static final String KEY_PAIRED_BLUETOOTH_DEVICE_LIST = "67";
    private static final String KEY_BEHAVIO_SEC = "68";

    private final String eventName;
    private final String deviceUniqueIdentifier;
    private final String applicationUniqueIdentifier;
    private final String osVersion;
    private final String deviceModel;
    private final String applicationVersion;
    private final boolean isBluetoothCollectionEnabled;
    private final boolean isWifiCollectionEnabled;
    private long eventTimestamp;

    /**
     * Each primitive boolean is paired with a Set flag so that false can be told apart from never
     * set. The Boolean fields below use null for the same purpose.
     */
    private boolean devicePositionSet;
    private double deviceLatitude;
    private double deviceLongitude;
    private boolean passwordProtectionSet;
    private boolean passwordProtected;
    private boolean passwordEntropySet;
    private int passwordEntropy;
    private boolean biometryProtectionSet;
    private boolean biometryProtected;
    private boolean deviceRootedSet;
    private boolean deviceRooted;
    /**
     * Null means the value was not collected, and the key is then omitted.
     */
    private Boolean wifiEnabled;
    private List<String> wifiBSSIDList;
    private List<String> bluetoothDeviceList;
    private Boolean bluetoothEnabled;
    private boolean actionIdentifierSet;
    private String actionIdentifier;
    private boolean raspProtected;
    private boolean raspProtectedSet;
    private boolean untrustedKeyboard;
    private boolean untrustedKeyboardSet;
    private boolean screenReader;
    private boolean screenReaderSet;
    private boolean hookingFrameworks;
    private boolean hookingFrameworksSet;
    @Deprecated
    private boolean nativeCodeHooks;
    @Deprecated
    private boolean nativeCodeHooksSet;
    @Deprecated
    private boolean debuggerAttached;
    @Deprecated
    private boolean debuggerAttachedSet;
    @Deprecated
    private boolean applicationRepackaged;
    @Deprecated
    private boolean applicationRepackagedSet;
    private boolean screenshotDetected;
    private boolean screenshotDetectedSet;
    private boolean libraryInjectionDetected;
    private boolean libraryInjectionDetectedSet;
    private boolean faceEnrolled;
    private boolean faceEnrolledSet;
    private boolean faceEnrolledOnDevice;
    private boolean faceEnrolledOnDeviceSet;
    private boolean faceSpoofingDetected;
    private boolean faceSpoofingDetectedSet;
    private boolean secureElement;
    private boolean secureElementSet;
    private Boolean dataEnabled;
    private Boolean osEncryptionEnabled;
    private Boolean passwordVisible;
    private boolean geolocationEnabled;
    private boolean geolocationEnabledSet;
    private Boolean nfcEnabled;
    private Boolean simCard;
    private Boolean multiSimCard;
    private Boolean roamingEnabled;
    private String applicationData;
    private long applicationInstallationDate = UNASSIGNED;
    private String applicationLanguage;
    private long applicationReleaseDate = UNASSIGNED;
    private List<String> connectedBluetoothDeviceList;
    private List<String> bondedBluetoothDeviceList;
    private String connectedWifiBssid;
    private String deviceCode;
    private double faceSampleQualitySimilarity = UNASSIGNED;
    private String simCardIdentifier;
    private double faceSampleQuality = UNASSIGNED;
    private String keyboardIdentifier;
    private String networkName;
    private String osLanguage;
    private String launcherIdentifier;
    private String timeZone;
    private double faceVerificationScore = UNASSIGNED;
    private int rootingProbability = UNASSIGNED;
    private int faceRecognition = UNASSIGNED;
    private int protectionType = UNASSIGNED;
    private LandaLioData landaLioData;

    /**
     * Instantiates a new CDDCData object containing all the required information.
     *
     * @param identifier            Event name.
     * @param deviceUrn             Unique device identifier.
     * @param cddcCollectionRecord A CollectionRecord instance containing all the necessary information.
     * @throws CDDCSDKException when an error occurs.
     */
    protected CDDCData(String identifier, String deviceUrn, CollectionRecord cddcCollectionRecord)
            throws CDDCSDKException {

        try {
            ArgumentValidator.requireValidIdAndLabel(identifier, deviceUrn);
            this.eventName = identifier;
            this.deviceUniqueIdentifier = deviceUrn;
            this.applicationUniqueIdentifier = cddcCollectionRecord.getApplicationUniqueIdentifier();
            this.deviceModel = cddcCollectionRecord.getDeviceModel();
            this.applicationVersion = cddcCollectionRecord.getApplicationVersion();
            // Defaults to the construction time in milliseconds. setEventTimestamp can replace it
            // later.
            this.eventTimestamp = System.currentTimeMillis();
            this.osVersion = cddcCollectionRecord.getOsVersion();
            this.isBluetoothCollectionEnabled = cddcCollectionRecord.isBluetoothCollectionEnabled();
            this.isWifiCollectionEnabled = cddcCollectionRecord.isWifiCollectionEnabled();

            // Runs after the required fields are assigned and only stores values. The Wi-Fi and
            // Bluetooth flags above decide at serialization whether those values are written.
            initializeAutoCollectedOptionalData(cddcCollectionRecord);
        } catch (CDDCSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new CDDCSDKException(-5500, e);
        }
    }

    private static double truncatePosition(double value) {
        return getDoubleWithPrecision(value);
    }

    private static double getDoubleWithPrecision(double value) {
        // Truncates toward zero rather than rounding. 50.1234567 becomes 50123456.7, is cast to
        // 50123456 and gives 50.123456, while -4.9999999 gives -4.999999. The int cast holds
        // magnitudes up to about 2147, which covers ±180 degrees.
        return (int) (value * 1e6) / 1e6;
    }

    private String formattedJson(JSONObject jsonObject) {
        // String values keep their escaped quotes, so the text stays valid JSON. toHexStringList
        // encodes this same form.
        return jsonObject.toString();
    }

    private void addOptionalKeys(JSONObject json) throws JSONException {
        if (this.osEncryptionEnabled != null) {
            json.put(KEY_OS_ENCRYPTION_ENABLED, this.osEncryptionEnabled ? 1 : 0);
        }

        if (this.passwordVisible != null) {
            json.put(KEY_PASSWORD_VISIBLE, this.passwordVisible ? 1 : 0);
        }

        if (this.nfcEnabled != null) {
            json.put(KEY_NFC_ENABLED, this.nfcEnabled ? 1 : 0);
        }

        // Multi-SIM, roaming, network name and mobile data are written only when a SIM card is
        // reported present. When simCard is null or false they are left out, even if the record
        // supplied them.
        if (this.simCard != null) {
            json.put(KEY_SIM_CARD, this.simCard ? 1 : 0);

            if (this.simCard) {
                if (this.multiSimCard != null) {
                    json.put(KEY_MULTI_SIM_CARD, this.multiSimCard ? 1 : 0);
                }

                if (this.roamingEnabled != null) {
                    json.put(KEY_ROAMING_ENABLED, this.roamingEnabled ? 1 : 0);
                }

                if (this.networkName != null) {
                    json.put(KEY_NETWORK_NAME, this.networkName);
                }

                if (this.dataEnabled != null) {
                    json.put(KEY_DATA_ENABLED, this.dataEnabled ? 1 : 0);
                }
            }
        }

        if (this.devicePositionSet) {
            json.put(KEY_DEVICE_LATITUDE, this.deviceLatitude);
            json.put(KEY_DEVICE_LONGITUDE, this.deviceLongitude);
        }

        if (this.passwordProtectionSet) {
            json.put(KEY_PIN_STATUS, this.passwordProtected ? 1 : 0);
        }

        if (this.passwordEntropySet) {
            json.put(KEY_PIN_ENTROPY, this.passwordEntropy);
        }

        if (this.biometryProtectionSet) {
            json.put(KEY_BIOMETRIC_PROTECTION_STATUS, this.biometryProtected ? 1 : 0);
        }

        if (this.deviceRootedSet) {
            json.put(KEY_ROOTING_STATUS, this.deviceRooted ? 1 : 0);
        }

        // Wi-Fi keys depend on the record's isWifiCollectionEnabled flag, captured at construction.
        // When it is false, the collected Wi-Fi values stay in the object but are never serialized.
        if(this.isWifiCollectionEnabled){
            if (this.wifiEnabled != null) {
                json.put(KEY_WIFI_CONNECTION_STATUS, this.wifiEnabled ? 1 : 0);
            }

            if (this.wifiBSSIDList != null) {
                // A new JSONArray is built from the list on each call, so repeated serializations
                // give the same array.
                json.put(KEY_WIFI_BSSID_LIST, new JSONArray(this.wifiBSSIDList));
            }

            if(this.connectedWifiBssid != null) {
                json.put(KEY_CONNECTED_WIFI_BSSID, this.connectedWifiBssid);
            }
        }

        // Bluetooth keys depend on the record's isBluetoothCollectionEnabled flag in the same way,
        // and this covers all four Bluetooth entries.
        if(this.isBluetoothCollectionEnabled){
            if (this.bluetoothEnabled != null) {
                json.put(KEY_BLUETOOTH_CONNECTION_STATUS, this.bluetoothEnabled ? 1 : 0);
            }

            if (this.bluetoothDeviceList != null) {
                json.put(KEY_BLUETOOTH_DEVICE_LIST, new JSONArray(this.bluetoothDeviceList));
            }

            if (this.connectedBluetoothDeviceList != null) {
                json.put(KEY_CONNECTED_BLUETOOTH_DEVICE_LIST, new JSONArray(this.connectedBluetoothDeviceList));
            }

            if (this.bondedBluetoothDeviceList != null) {
                json.put(KEY_PAIRED_BLUETOOTH_DEVICE_LIST, new JSONArray(this.bondedBluetoothDeviceList));
            }
        }

        if (this.actionIdentifierSet) {
            json.put(KEY_ACTION_IDENTIFIER, this.actionIdentifier);
        }

        if (this.raspProtectedSet) {
            json.put(KEY_RASP_PROTECTED, this.raspProtected ? 1 : 0);
        }

        if (this.untrustedKeyboardSet) {
            json.put(KEY_UNTRUSTED_KEYBOARD, this.untrustedKeyboard ? 1 : 0);
        }

        if (this.screenReaderSet) {
            json.put(KEY_UNTRUSTED_SCREEN_READERS, this.screenReader ? 1 : 0);
        }

        if (this.hookingFrameworksSet) {
            json.put(KEY_HOOKING_FRAMEWORKS, this.hookingFrameworks ? 1 : 0);
        }

        if (this.nativeCodeHooksSet) {
            json.put(KEY_NATIVE_CODE_HOOKS, this.nativeCodeHooks ? 1 : 0);
        }

        if (this.debuggerAttachedSet) {
            json.put(KEY_DEBUGGER_ATTACHED, this.debuggerAttached ? 1 : 0);
        }

        if (this.applicationRepackagedSet) {
            json.put(KEY_APPLICATION_REPACKAGED, this.applicationRepackaged ? 1 : 0);
        }

        if (this.screenshotDetectedSet) {
            json.put(KEY_SCREENSHOT_DETECTED, this.screenshotDetected ? 1 : 0);
        }

        if (this.libraryInjectionDetectedSet) {
            json.put(KEY_LIBRARY_INJECTION_DETECTED, this.libraryInjectionDetected ? 1 : 0);
        }

        if (this.faceEnrolledSet) {
            json.put(KEY_FACE_ENROLLED, this.faceEnrolled ? 1 : 0);
        }

        if (this.faceEnrolledOnDeviceSet) {
            json.put(KEY_FACE_ENROLLED_ON_DEVICE, this.faceEnrolledOnDevice ? 1 : 0);
        }

        if (this.faceSpoofingDetectedSet) {
            json.put(KEY_FACE_SPOOFING_DETECTED, this.faceSpoofingDetected ? 1 : 0);
        }

        if (this.secureElementSet) {
            json.put(KEY_SECURE_ELEMENT, this.secureElement ? 1 : 0);
        }

        if (this.geolocationEnabledSet) {
            json.put(KEY_GEOLOCATION_ENABLED, this.geolocationEnabled ? 1 : 0);
        }

        if (this.applicationData != null) {
            // The stored string is parsed here on every serialization and nested as an object, not
            // a quoted string. If it is not a JSON object, the JSONException makes toJSONString
            // fail with -5500.
            json.put(KEY_APPLICATION_DATA, new JSONObject(this.applicationData));
        }

        if (this.applicationLanguage != null) {
            json.put(KEY_APPLICATION_LANGUAGE, this.applicationLanguage);
        }

        if (this.deviceCode != null) {
            json.put(KEY_DEVICE_CODE, this.deviceCode);
        }

        if (this.simCardIdentifier != null) {
            json.put(KEY_SIM_CARD_IDENTIFIER, this.simCardIdentifier);
        }

        if (this.keyboardIdentifier != null) {
            json.put(KEY_KEYBOARD_IDENTIFIER, this.keyboardIdentifier);
        }

        if (this.osLanguage != null) {
            json.put(KEY_OS_LANGUAGE, this.osLanguage);
        }

        if (this.launcherIdentifier != null) {
            json.put(KEY_LAUNCHER_IDENTIFIER, this.launcherIdentifier);
        }

        if (this.timeZone != null) {
            json.put(KEY_TIME_ZONE, this.timeZone);
        }

        // Fields without a set flag are compared against the sentinel. The double fields compare
        // against -101.0 after widening.
        if (this.faceRecognition != UNASSIGNED) {
            json.put(KEY_FACE_RECOGNITION, this.faceRecognition);
        }

        if (this.faceSampleQualitySimilarity != UNASSIGNED) {
            json.put(KEY_FACE_SAMPLE_QUALITY_SIMILARITY, this.faceSampleQualitySimilarity);
        }

        if (this.faceSampleQuality != UNASSIGNED) {
            json.put(KEY_FACE_SAMPLE_QUALITY, this.faceSampleQuality);
        }

        if (this.faceVerificationScore != UNASSIGNED) {
            json.put(KEY_FACE_VERIFICATION_SCORE, this.faceVerificationScore);
        }

        if (this.rootingProbability != UNASSIGNED) {
            json.put(KEY_ROOTING_PROBABILITY, this.rootingProbability);
        }

        if (this.applicationInstallationDate != UNASSIGNED) {
            json.put(KEY_APPLICATION_INSTALLATION_DATE, this.applicationInstallationDate);
        }

        if (this.applicationReleaseDate != UNASSIGNED) {
            json.put(KEY_APPLICATION_RELEASE_DATE, this.applicationReleaseDate);
        }

        if (this.protectionType != UNASSIGNED) {
            json.put(KEY_PROTECTION_TYPE, this.protectionType);
        }

        // The user-behavior key is always written. It holds client-server mode when LandaLio
        // data was attached and disabled otherwise. The LandaLio payload itself is added only in
        // the first case.
        int authenticationMode;
        if (this.landaLioData != null) {
            authenticationMode = CDDCAuthenticationMode.clientServer.getAuthenticationMode();
            json.put(KEY_BEHAVIO_SEC, this.landaLioData.toJsonObject());
        } else {
            authenticationMode = CDDCAuthenticationMode.disabled.getAuthenticationMode();
        }

        json.put(KEY_USER_BEHAVIOR, authenticationMode);

    }

    private void addMandatoryKeys(JSONObject json) throws JSONException {
        json.put(KEY_TIME_STAMP, this.eventTimestamp);
        json.put(KEY_EVENT, this.eventName);
        json.put(KEY_DEVICE_ID, this.deviceUniqueIdentifier);
        json.put(KEY_APPLICATION_UID, this.applicationUniqueIdentifier);
        json.put(KEY_APPLICATION_VERSION, this.applicationVersion);
        // The OS type is always the fixed string "and", and no setter changes it.
        json.put(KEY_OS_TYPE, "and");
        json.put(KEY_OS_VERSION, this.osVersion);
        json.put(KEY_DEVICE_MODEL, this.deviceModel);
    }

    private String toHexString() throws CDDCSDKException {
        try {
            // The charset is fixed to UTF-8, so a non-ASCII character in any value takes more than
            // one byte and more than two hex digits.
            return HexEncoder.encode(this.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A CDDCSDKException thrown by toJSONString is also caught here and wrapped again
            // under -5500.
            throw new CDDCSDKException(-5500, e);
        }
    }


    private void initializeAutoCollectedOptionalData(CollectionRecord cddcCollectionRecord) {
        setWifiEnabled(cddcCollectionRecord.getWifiEnabled());
        setWifiBSSIDList(cddcCollectionRecord.getWifiBssids());
        setBluetoothEnabled(cddcCollectionRecord.getBluetoothEnabled());
        setBluetoothDeviceList(cddcCollectionRecord.getBluetoothDevices());
        setBluetoothBondedDeviceList(cddcCollectionRecord.getBondedBluetoothDevices());
        setDataEnabled(cddcCollectionRecord.getDataEnabled());
        setOsEncryptionEnabled(cddcCollectionRecord.getOsEncryptionEnabled());
        setPasswordVisible(cddcCollectionRecord.getPasswordVisible());
        setNfcEnabled(cddcCollectionRecord.getNfcEnabled());
        setSimCard(cddcCollectionRecord.getSimCard());
        setMultiSimCard(cddcCollectionRecord.getMultiSimCard());
        setRoamingEnabled(cddcCollectionRecord.getRoamingEnabled());
        setApplicationLanguage(cddcCollectionRecord.getApplicationLanguage());
        setConnectedBluetoothDeviceList(cddcCollectionRecord.getConnectedBluetoothDevices());
        setConnectedWifiBSSID(cddcCollectionRecord.getConnectedWifiBssid());
        setDeviceCode(cddcCollectionRecord.getDeviceCode());
        setSimCardIdentifier(cddcCollectionRecord.getSimCardIdentifier());
        setKeyboardIdentifier(cddcCollectionRecord.getKeyboardIdentifier());
        setNetworkName(cddcCollectionRecord.getNetworkName());
        setOsLanguage(cddcCollectionRecord.getOsLanguage());
        setLauncherIdentifier(cddcCollectionRecord.getLauncherIdentifier());
        setTimeZone(cddcCollectionRecord.getTimeZone());
        setApplicationInstallationDate(cddcCollectionRecord.getApplicationInstallationDate());
    }

    private void setWifiEnabled(Boolean enabled) {
        this.wifiEnabled = enabled;
    }

    private void setWifiBSSIDList(Set<String> wifiBSSIDs) {
        // An empty set leaves the list null, so the key is omitted rather than written as an empty
        // array. The set is copied, and its iteration order becomes the array order.
        if (!wifiBSSIDs.isEmpty()) {
            this.wifiBSSIDList = new ArrayList<>(wifiBSSIDs);
        }
    }

    private void setBluetoothEnabled(Boolean enabled) {
        this.bluetoothEnabled = enabled;
    }

    private void setBluetoothDeviceList(Set<String> bluetoothDevices) {
        // Same rule as the Wi-Fi list: an empty set leaves the key out.
        if (!bluetoothDevices.isEmpty()) {
            this.bluetoothDeviceList = new ArrayList<>(bluetoothDevices);
        }
    }

    private void setBluetoothBondedDeviceList(Set<String> bluetoothDevices) {
        if (!bluetoothDevices.isEmpty()) {
            this.bondedBluetoothDeviceList = new ArrayList<>(bluetoothDevices);
        }
    }

    private void setDataEnabled(Boolean dataEnabled) {
        this.dataEnabled = dataEnabled;
    }

    private void setOsEncryptionEnabled(Boolean osEncryptionEnabled) {
        this.osEncryptionEnabled = osEncryptionEnabled;
    }

    private void setPasswordVisible(Boolean passwordVisible) {
        this.passwordVisible = passwordVisible;
    }

    private void setNfcEnabled(Boolean nfcEnabled) {
        this.nfcEnabled = nfcEnabled;
    }

    private void setSimCard(Boolean simCard) {
        this.simCard = simCard;
    }

    private void setMultiSimCard(Boolean multiSimCard) {
        this.multiSimCard = multiSimCard;
    }

    private void setRoamingEnabled(Boolean roamingEnabled) {
        this.roamingEnabled = roamingEnabled;
    }

    private void setApplicationLanguage(String applicationLanguage) {
        this.applicationLanguage = applicationLanguage;
    }

    private void setConnectedBluetoothDeviceList(Set<String> connectedBluetoothDeviceList) {
        if (!connectedBluetoothDeviceList.isEmpty()) {
            this.connectedBluetoothDeviceList = new ArrayList<>(connectedBluetoothDeviceList);
        }
    }

    private void setConnectedWifiBSSID(String wifiBSSID){
        this.connectedWifiBssid = wifiBSSID;
    }

    private void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    private void setSimCardIdentifier(String simCardIdentifier) {
        this.simCardIdentifier = simCardIdentifier;
    }

    private void setKeyboardIdentifier(String keyboardIdentifier) {
        this.keyboardIdentifier = keyboardIdentifier;
    }

    private void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    private void setOsLanguage(String osLanguage) {
        this.osLanguage = osLanguage;
    }

    private void setLauncherIdentifier(String launcherIdentifier) {
        this.launcherIdentifier = launcherIdentifier;
    }

    private void setTimeZone(String timezone) {
        this.timeZone = timezone;
    }

    /**
     * The Long is unboxed into a long field, so a null from the record throws
     * NullPointerException, which the constructor turns into -5500. A timestamp of -101 counts as
     * unassigned and is not written.
     */
    private void setApplicationInstallationDate(Long timestamp) {
        this.applicationInstallationDate = timestamp;
    }

    private int computePasswordEntropy(CDDCPasswordFormat format, int passwordLength) {
        // Entropy in bits is log2 of the alphabet size times the length, cut down to an int. Six
        // digits give 3.3219 × 6 = 19.93, stored as 19. Eight symbols from the 62-symbol alphabet
        // give 5.954 × 8 = 47.63, stored as 47.
        return (int) (Math.log(getAlphabetSize(format)) / Math.log(2) * passwordLength);
    }

    private int getAlphabetSize(CDDCPasswordFormat format) {
        switch (format) {
            case digits:
                return 10;
            case digits_and_letters:
                // Counts 26 + 26 + 10 = 62 symbols. Any other format, including one added to the
                // enum later, falls to the default of 95.
                return 26 + 26 + 10;
            default:
                return 95;
        }
    }

    /**
     * Adds device location to the CDDCData object.
     *
     * @param latitude  Latitude with 6 decimal places.
     * @param longitude Longitude with 6 decimal places.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setDevicePosition(double latitude, double longitude) throws CDDCSDKException {

        ArgumentValidator.requireValidCoordinates(latitude, longitude);

        // The flag is set only after the check passes, so a rejected call leaves any earlier
        // position untouched.
        this.devicePositionSet = true;
        // Values are stored already truncated, so the JSON carries at most six decimal places.
        this.deviceLatitude = truncatePosition(latitude);
        this.deviceLongitude = truncatePosition(longitude);
    }

    /**
     * Adds the fact that a password is protected to the CDDCData object.
     *
     * @param protectedByPassword {@code true} if access to the device requires a secret (PIN, PWD, MOTION...), {@code false} otherwise
     */
    public void setPasswordProtected(boolean protectedByPassword) {
        this.passwordProtectionSet = true;
        this.passwordProtected = protectedByPassword;
    }

    /**
     * Computes and adds the password's entropy to the CDDCData object.
     *
     * @param passwordFormat The password format.
     * @param length         The password length.
     * @throws CDDCSDKException when an error occurs.
     * @see CDDCPasswordFormat
     */
    public void setPasswordEntropy(CDDCPasswordFormat passwordFormat, int length) throws CDDCSDKException {
        ArgumentValidator.requireValidPasswordFormat(passwordFormat, length);

        // The entropy is computed once, here, so later changes to the format or length require
        // calling this method again.
        this.passwordEntropySet = true;
        this.passwordEntropy = computePasswordEntropy(passwordFormat, length);
    }

    /**
     * Adds the fact that a biometric secret is protected to the CDDCData object.
     *
     * @param protectedByBiometry {@code true} if access to the device requires a biometric secret (fingerprint, face, iris...), {@code false} otherwise
     */
    public void setBiometryProtected(boolean protectedByBiometry) {
        this.biometryProtectionSet = true;
        this.biometryProtected = protectedByBiometry;
    }

    /**
     * Adds the fact that a device was rooted to the CDDCData object.
     *
     * @param deviceRooted A boolean.
     */
    public void setDeviceRooted(boolean deviceRooted) {
        this.deviceRootedSet = true;
        this.deviceRooted = deviceRooted;
    }

    /**
     * Allows setting the event timestamp after the CDDCData object was built.
     *
     * @param eventTimestamp a long.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setEventTimestamp(long eventTimestamp) throws CDDCSDKException {
        // A rejected value throws before assignment, so the earlier timestamp stays in place.
        ArgumentValidator.requirePositiveLong(eventTimestamp);
        this.eventTimestamp = eventTimestamp;
    }

    /**
     * Adds the current action identifier to the CDDCData object.
     * <p>
     * The action identifier is usually set if a transaction is running, a transaction {@code challenge}, {@code otp}, {@code signature},
     * reference, or a {@code session}.
     * </p>
     *
     * @param key The identifier of the action being performed.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setActionIdentifier(String key) throws CDDCSDKException {

        ArgumentValidator.requireShortString(key);

        this.actionIdentifierSet = true;
        this.actionIdentifier = key;
    }

    /**
     * Adds the RASP protection status to the CDDCData object.
     *
     * @param status {@code true} if the application is being protected by RASP, {@code false} if RASP protection is not enabled
     */
    public void setRaspProtected(boolean status) {
        this.raspProtectedSet = true;
        this.raspProtected = status;
    }

    /**
     * Adds untrusted keyboard status to the CDDCData object.
     *
     * @param status {@code true} if untrusted keyboards are being enabled, {@code false} otherwise
     */
    public void setUntrustedKeyboard(boolean status) {
        this.untrustedKeyboardSet = true;
        this.untrustedKeyboard = status;
    }

    /**
     * Adds screen reader detection status to the CDDCData object.
     *
     * @param status {@code true} if screen reader detection is being enabled, {@code false} otherwise
     */
    public void setUntrustedScreenReaders(boolean status) {
        this.screenReaderSet = true;
        this.screenReader = status;
    }

    /**
     * Adds hooking framework detection status to the CDDCData object.
     *
     * @param status {@code true} if hooking framework detection is being enabled, {@code false} otherwise
     */
    public void setHookingFrameworks(boolean status) {
        this.hookingFrameworksSet = true;
        this.hookingFrameworks = status;
    }

    /**
     * Adds native code hooks detection status to the CDDCData object.
     *
     * @param status {@code true} if native code hooks detection is being enabled, {@code false} otherwise
     */
    @Deprecated
    public void setNativeCodeHooks(boolean status) {
        this.nativeCodeHooksSet = true;
        this.nativeCodeHooks = status;
    }

    /**
     * Adds debugger attachment detection status to the CDDCData object.
     *
     * @param status {@code true} if debugger attachment detection is being enabled, {@code false} otherwise
     */
    @Deprecated
    public void setDebuggerAttached(boolean status) {
        this.debuggerAttachedSet = true;
        this.debuggerAttached = status;
    }

    /**
     * Adds application repackaging detection status to the CDDCData object.
     *
     * @param status {@code true} if application repackaging detection is being enabled, {@code false} otherwise
     */
    @Deprecated
    public void setApplicationRepackaged(boolean status) {
        this.applicationRepackagedSet = true;
        this.applicationRepackaged = status;
    }

    /**
     * Adds screenshot detection status to the CDDCData object.
     *
     * @param status {@code true} if screenshot detection is being enabled, {@code false} otherwise
     */
    public void setScreenshotDetected(boolean status) {
        this.screenshotDetectedSet = true;
        this.screenshotDetected = status;
    }

    /**
     * Adds library injection detection status to the CDDCData object.
     *
     * @param status {@code true} if library injection detection is being enabled, {@code false} otherwise
     */
    public void setLibraryInjectionDetected(boolean status) {
        this.libraryInjectionDetectedSet = true;
        this.libraryInjectionDetected = status;
    }

    /**
     * Adds biometric face data status to the CDDCData object.
     *
     * @param status {@code true} if biometric face data is being enabled, {@code false} otherwise
     */
    public void setFaceEnrolled(boolean status) {
        this.faceEnrolledSet = true;
        this.faceEnrolled = status;
    }

    /**
     * Adds on-device biometric face data status to the CDDCData object.
     *
     * @param status {@code true} if on-device biometric face data is being enabled, {@code false} otherwise
     */
    public void setFaceEnrolledOnDevice(boolean status) {
        this.faceEnrolledOnDeviceSet = true;
        this.faceEnrolledOnDevice = status;
    }

    /**
     * Adds face spoofing detection status to the CDDCData object.
     *
     * @param status {@code true} if face spoofing detection is being enabled, {@code false} otherwise
     */
    public void setFaceSpoofingDetected(boolean status) {
        this.faceSpoofingDetectedSet = true;
        this.faceSpoofingDetected = status;
    }

    /**
     * Adds hardware secured element enabled status to the CDDCData object.
     *
     * @param status {@code true} if a hardware secure element is present, {@code false} otherwise
     */
    public void setSecureElement(boolean status) {
        this.secureElementSet = true;
        this.secureElement = status;
    }

    /**
     * Adds geolocation status to the CDDCData object.
     *
     * @param status A boolean.
     */
    public void setGeolocationEnabled(boolean status) {
        this.geolocationEnabledSet = true;
        this.geolocationEnabled = status;
    }

    /**
     * Adds application data to the CDDCData object.
     *
     * @param data application information expressed as a JSON String.
     * @throws CDDCSDKException when an error occurs.
     * @see JSONObject
     */
    public void setApplicationData(String data) throws CDDCSDKException {

        ArgumentValidator.requireValidDescription(data);

        // The string is kept unparsed, and any parse failure shows up only when toJSONString runs.
        this.applicationData = data;
    }

    /**
     * Allows adding the application's release date.
     *
     * @param releaseDate A long.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setApplicationReleaseDate(long releaseDate) throws CDDCSDKException {
        ArgumentValidator.requirePositiveDuration(releaseDate);
        // A rejected value throws before assignment, leaving the sentinel, so the key stays
        // absent.
        this.applicationReleaseDate = releaseDate;
    }

    /**
     * Add the liveness engine face sample quality similarity to the CDDCData collection record.
     *
     * @param similarity The face sample quality similarity.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setFaceSampleQualitySimilarity(double similarity) throws CDDCSDKException {
        ArgumentValidator.requireFraction(similarity);
        this.faceSampleQualitySimilarity = similarity;
    }

    /**
     * Add the liveness engine face sample quality to the CDDCData collection record.
     *
     * @param quality The face sample quality.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setFaceSampleQuality(double quality) throws CDDCSDKException {
        ArgumentValidator.requireProbability(quality);
        this.faceSampleQuality = quality;
    }

    /**
     * Add the liveness engine face verification score to the CDDCData collection record.
     *
     * @param score The face verification score.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setFaceVerificationScore(double score) throws CDDCSDKException {
        ArgumentValidator.requireSignedUnitRange(score);
        this.faceVerificationScore = score;
    }

    /**
     * Adds the probability that the device used for the operation is rooted to the CDDCData object.
     *
     * @param rootingProbability The rooting probability.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setRootingProbability(int rootingProbability) throws CDDCSDKException {
        ArgumentValidator.requirePercentage(rootingProbability);
        this.rootingProbability = rootingProbability;
    }

    /**
     * Allows setting the authentication mode to be used when authenticating with the user's face data.
     *
     * @param faceRecognition The authentication mode.
     * @throws CDDCSDKException when an error occurs.
     * @see CDDCAuthenticationMode
     */
    public void setFaceRecognition(CDDCAuthenticationMode faceRecognition) throws CDDCSDKException {
        ArgumentValidator.checkNotNull(faceRecognition, -5520);

        // Only the mode's integer code is kept, and it is written under the face-recognition key.
        this.faceRecognition = faceRecognition.getAuthenticationMode();
    }

    /**
     * Allows setting the protection type of the application's data.
     *
     * @param protectionType The protection type.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setProtectionType(int protectionType) throws CDDCSDKException {
        ArgumentValidator.requireNonNegative(protectionType);

        this.protectionType = protectionType;
    }

    /**
     * Attaches LandaLio data to the CDDCData object.
     *
     * @param landaLioData The landaLio data.
     * @throws CDDCSDKException when an error occurs.
     */
    public void setLandaLioData(LandaLioData landaLioData) throws CDDCSDKException {
        ArgumentValidator.checkNotNull(landaLioData, -5537);

        // Attaching data here also switches the user-behavior key to client-server mode.
        this.landaLioData = landaLioData;
    }

    /**
     * Returns the record as a JSON string.
     *
     * @return the JSON string representation of the record.
     * @throws CDDCSDKException when an error occurs.
     */
    public String toJSONString() throws CDDCSDKException {
        try {
            // Mandatory and optional keys use disjoint key sets, so neither step overwrites the
            // other.
            JSONObject obj = new JSONObject();
            addMandatoryKeys(obj);
            addOptionalKeys(obj);

            return formattedJson(obj);
        } catch (Exception e) {
            throw new CDDCSDKException(-5500, e);
        }
    }

    /**
     * Returns the record as hexadecimal strings of at most 1024 characters each.
     *
     * @return the record as a list of hexadecimal strings.
     * @throws CDDCSDKException when an error occurs.
     */
    public List<String> toHexStringList() throws CDDCSDKException {
        String hexString = toHexString();
        List<String> ret = new ArrayList<>();
        // Splits the hex text into 1024-character pieces, the last one shorter. For example, 2500
        // characters give pieces of 1024, 1024 and 452. At two hex digits per byte, each full
        // piece covers 512 bytes of the UTF-8 JSON. Mandatory keys are always present, so the list
        // is never empty.
        for (int i = 0; i < hexString.length(); i += 1024) {
            int end = Math.min(i + 1024, hexString.length());
            ret.add(hexString.substring(i, end));
        }
        return ret;
    }
}
