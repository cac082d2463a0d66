/*
 * Holds the values gathered in one data collection cycle, using one field with a getter and setter
 * for each property. Five string setters cut their input to a fixed length before storing it, and
 * the rest store what they are given. The four device and network sets are created once and only
 * grow through their addAll methods, so duplicates are merged. Nothing is checked or rejected
 * here, and the Boolean fields stay null until a setter is called.
 */
package com.cyvevex.digipass.sdk.utils.cddc.support;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container used by the data collection process to hold all collected properties
 * during a single collection cycle. Some string values are truncated to a maximum length
 * when they are set.
 */
public class CollectionRecord {

    /**
     * Only some string fields have a length limit: applicationUniqueIdentifier 64,
     * applicationVersion 8, osVersion 8, deviceModel 32, deviceCode 250, osLanguage 5.
     * connectedWifiBssid, networkName, keyboardIdentifier, launcherIdentifier,
     * applicationLanguage, simCardIdentifier and timeZone are stored exactly as given.
     */
    private String applicationUniqueIdentifier;
    private String applicationVersion;
    private String osVersion;
    private String deviceModel;

    /**
     * The sets start empty and are never replaced. Repeated values collapse, so adding
     * ["a","a","b"] leaves two entries.
     */
    private final Set<String> wifiBssids = new HashSet<>();
    /**
     * The Boolean flags stay null until set, so null means "not set". The primitive
     * bluetoothCollectionEnabled and wifiCollectionEnabled fields start false, and
     * applicationInstallationDate starts at 0.
     */
    private Boolean wifiEnabled;

    /**
     * Bluetooth names go into a HashSet, so two devices that report the same name give one entry.
     * A null name is kept as a single null entry.
     */
    private final Set<String> bluetoothDevices = new HashSet<>();
    private Boolean bluetoothEnabled;

    private final Set<String> bondedBluetoothDevices = new HashSet<>();
    private Boolean dataEnabled;

    private final Set<String> connectedBluetoothDevices = new HashSet<>();
    /**
     * Unlike the set of scanned BSSIDs, this single value has no length cap and may be null.
     */
    private String connectedWifiBssid;
    private Boolean osEncryptionEnabled;

    private String deviceCode;
    private String networkName;
    private String keyboardIdentifier;
    private String launcherIdentifier;
    private Boolean passwordVisible;
    private Boolean nfcEnabled;
    private String osLanguage;
    private String applicationLanguage;

    private Boolean simCard;
    private Boolean multiSimCard;
    private String simCardIdentifier;
    private Boolean roamingEnabled;

    private String timeZone;
    /**
     * The date is a plain long with no range check, so any value, including a negative one, is
     * stored as given.
     */
    private long applicationInstallationDate;

    private boolean bluetoothCollectionEnabled;
    private boolean wifiCollectionEnabled;

    @NonNull
    private String truncate(String text, int length) {
        // Limits count UTF-16 chars, not code points. Example: truncate("abcdefghij", 8) gives
        // "abcdefgh", and truncate("abc", 8) gives "abc" unchanged.
        int truncatedLength = Math.min(text.length(), length);
        // substring(0, n) cannot throw here because n is never larger than the text length. A
        // limit that falls between the two chars of a surrogate pair keeps only the first of them.
        return text.substring(0, truncatedLength);
    }

    public String getApplicationUniqueIdentifier() {
        return this.applicationUniqueIdentifier;
    }

    public void setApplicationUniqueIdentifier(String applicationUniqueIdentifier) {
        // truncate needs a non-null string, so null is stored directly. The other limited setters
        // follow the same pattern.
        if (applicationUniqueIdentifier != null) {
            // For example, a 70-char identifier is stored as its first 64 chars, with no error.
            // Over-long values are cut here rather than rejected.
            this.applicationUniqueIdentifier = truncate(applicationUniqueIdentifier, 64);
        } else {
            this.applicationUniqueIdentifier = null;
        }
    }

    public String getApplicationVersion() {
        return this.applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        if (applicationVersion != null) {
            // For example, "1.2.3-beta" has 10 chars, so it is stored as "1.2.3-be".
            this.applicationVersion = truncate(applicationVersion, 8);
        } else {
            this.applicationVersion = null;
        }
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public void setOsVersion(String osVersion) {
        if (osVersion != null) {
            // Same 8-char cap as applicationVersion, so an OS version of up to 8 chars is kept
            // whole.
            this.osVersion = truncate(osVersion, 8);
        } else {
            this.osVersion = null;
        }
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        if (deviceModel != null) {
            // A model string of 32 chars or fewer is stored unchanged, and a longer one keeps its
            // first 32 chars.
            this.deviceModel = truncate(deviceModel, 32);
        } else {
            this.deviceModel = null;
        }
    }

    /**
     * Returns the live set. Callers see later additions and can change it directly.
     */
    public Set<String> getWifiBssids() {
        return this.wifiBssids;
    }

    /**
     * A null list throws NullPointerException from addAll. Contents are merged into the existing
     * set, never replacing it.
     */
    public void addAllWifiBssids(List<String> list) {
        this.wifiBssids.addAll(list);
    }

    public Boolean getWifiEnabled() {
        return this.wifiEnabled;
    }

    public void setWifiEnabled(Boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public Set<String> getBluetoothDevices() {
        return this.bluetoothDevices;
    }

    public void addAllBluetoothDevices(@NonNull List<String> list) {
        // @NonNull is only an annotation and is not enforced at run time, so a null list still
        // throws NullPointerException from addAll. Names already in the set are kept.
        this.bluetoothDevices.addAll(list);
    }

    public Boolean getBluetoothEnabled() {
        return this.bluetoothEnabled;
    }

    public void setBluetoothEnabled(Boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }

    public Set<String> getBondedBluetoothDevices() {
        return this.bondedBluetoothDevices;
    }

    public void addAllBondedBluetoothDevices(@NonNull List<String> list) {
        // Only names are stored, so two bonded devices that share a name count once, and the set
        // size can be smaller than the number of bonded devices.
        this.bondedBluetoothDevices.addAll(list);
    }

    public Boolean getDataEnabled() {
        return this.dataEnabled;
    }

    public void setDataEnabled(Boolean dataEnabled) {
        this.dataEnabled = dataEnabled;
    }

    public Set<String> getConnectedBluetoothDevices() {
        return this.connectedBluetoothDevices;
    }

    public void addAllConnectedBluetoothDevices(@NonNull List<String> list) {
        // A list that names a device twice, as one built from the GATT and GATT_SERVER profiles
        // can, leaves a single entry here.
        this.connectedBluetoothDevices.addAll(list);
    }

    public String getConnectedWifiBssid() {
        return this.connectedWifiBssid;
    }

    public void setConnectedWifiBssid(String connectedWifiBssid) {
        this.connectedWifiBssid = connectedWifiBssid;
    }

    public Boolean getOsEncryptionEnabled() {
        return this.osEncryptionEnabled;
    }

    public void setOsEncryptionEnabled(Boolean osEncryptionEnabled) {
        this.osEncryptionEnabled = osEncryptionEnabled;
    }

    public String getDeviceCode() {
        return this.deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        if (deviceCode != null) {
            // The largest cap in the record: a 300-char code keeps its first 250 chars.
            this.deviceCode = truncate(deviceCode, 250);
        } else {
            this.deviceCode = null;
        }
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getKeyboardIdentifier() {
        return this.keyboardIdentifier;
    }

    public void setKeyboardIdentifier(String keyboardIdentifier) {
        this.keyboardIdentifier = keyboardIdentifier;
    }

    public String getLauncherIdentifier() {
        return this.launcherIdentifier;
    }

    public void setLauncherIdentifier(String launcherIdentifier) {
        this.launcherIdentifier = launcherIdentifier;
    }

    public Boolean getPasswordVisible() {
        return this.passwordVisible;
    }

    public void setPasswordVisible(Boolean passwordVisible) {
        this.passwordVisible = passwordVisible;
    }

    public Boolean getNfcEnabled() {
        return this.nfcEnabled;
    }

    public void setNfcEnabled(Boolean nfcEnabled) {
        this.nfcEnabled = nfcEnabled;
    }

    public String getOsLanguage() {
        return this.osLanguage;
    }

    public void setOsLanguage(String osLanguage) {
        if (osLanguage != null) {
            // With a cap of 5, "en-US" is kept whole and a 7-char value such as "zh-Hans" is
            // stored as "zh-Ha".
            this.osLanguage = truncate(osLanguage, 5);
        } else {
            this.osLanguage = null;
        }
    }

    public String getApplicationLanguage() {
        return this.applicationLanguage;
    }

    public void setApplicationLanguage(String applicationLanguage) {
        // Unlike osLanguage, the application language is stored with no length cap.
        this.applicationLanguage = applicationLanguage;
    }

    public Boolean getSimCard() {
        return this.simCard;
    }

    public void setSimCard(Boolean simCard) {
        this.simCard = simCard;
    }

    public Boolean getMultiSimCard() {
        return this.multiSimCard;
    }

    public void setMultiSimCard(Boolean multiSimCard) {
        this.multiSimCard = multiSimCard;
    }

    public String getSimCardIdentifier() {
        return this.simCardIdentifier;
    }

    public void setSimCardIdentifier(String simCardIdentifier) {
        // This identifier is stored at full length, and null is accepted.
        this.simCardIdentifier = simCardIdentifier;
    }

    public Boolean getRoamingEnabled() {
        return this.roamingEnabled;
    }

    public void setRoamingEnabled(Boolean roamingEnabled) {
        this.roamingEnabled = roamingEnabled;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public long getApplicationInstallationDate() {
        return this.applicationInstallationDate;
    }

    public void setApplicationInstallationDate(long applicationInstallationDate) {
        this.applicationInstallationDate = applicationInstallationDate;
    }

    public boolean isBluetoothCollectionEnabled() {
        return this.bluetoothCollectionEnabled;
    }

    public void setBluetoothCollectionEnabled(boolean bluetoothCollectionEnabled) {
        // These primitive flags are separate from the nullable bluetoothEnabled and wifiEnabled
        // values. Setting one does not change the other, and any value is accepted.
        this.bluetoothCollectionEnabled = bluetoothCollectionEnabled;
    }

    public boolean isWifiCollectionEnabled() {
        return this.wifiCollectionEnabled;
    }

    public void setWifiCollectionEnabled(boolean wifiCollectionEnabled) {
        this.wifiCollectionEnabled = wifiCollectionEnabled;
    }
}
