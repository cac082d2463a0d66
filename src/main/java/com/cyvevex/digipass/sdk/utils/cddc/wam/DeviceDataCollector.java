package com.cyvevex.digipass.sdk.utils.cddc.wam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.cyvevex.digipass.sdk.utils.cddc.CDDCCollectWarning;
import com.cyvevex.digipass.sdk.utils.cddc.CDDCDataCollectListener;
import com.cyvevex.digipass.sdk.utils.cddc.CDDCSDKException;
import com.cyvevex.digipass.sdk.utils.cddc.support.ArgumentValidator;
import com.cyvevex.digipass.sdk.utils.cddc.support.BluetoothCollector;
import com.cyvevex.digipass.sdk.utils.cddc.support.CollectionRecord;
import com.cyvevex.digipass.sdk.utils.cddc.support.CollectorConfig;
import com.cyvevex.digipass.sdk.utils.cddc.support.WifiCollector;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A collector for various device-related data.
 * This class collects Bluetooth, Wi-Fi and general device information into a {@link CollectionRecord}.
 * Once all data has been collected or the time ran out, the listener {@link CDDCDataCollectListener#onSuccess()} is notified.
 * <p>
 * Every collected data is stored in the encapsulated {@link CollectionRecord} to be ready for use.
 *
 */
public class DeviceDataCollector {
    /**
     * Two threads let the collection task and the timeout task run at the same time. The
     * executor is shut down when a collection ends, so this instance is single-use: a later
     * collect call is rejected by the executor.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private CDDCDataCollectListener listener;
    private boolean wifiEnabled;
    private boolean bluetoothEnabled;
    private WifiCollector wifiCollector;
    private BluetoothCollector bluetoothCollector;
    /**
     * Reset at the start of collectDeviceInfo and set only after every device field is stored. The
     * timeout task reports success only when this is true, and error -5533 otherwise.
     */
    private boolean finished = false;

    /**
     * Returns the locale of the device.
     *
     * @return the locale of the device.
     */
    private static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Returns whether the Bluetooth or Wi-Fi collection is enabled or not.
     *
     * @return {@code true} if either Bluetooth or Wi-Fi collection is enabled, {@code false} else.
     */
    private boolean isAnyRadioEnabled() {
        return wifiEnabled || bluetoothEnabled;
    }

    /**
     * Collects the radio related data after radio scans.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Collected device information.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(allOf = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH_CONNECT})
    private void collectRadioData(@NonNull final Context context, final CollectionRecord deviceInfoRecord) throws CDDCSDKException {
        // Bluetooth data is read before Wi-Fi. If reading Bluetooth data throws, the Wi-Fi data is
        // never added to the record.
        if (bluetoothEnabled) {
            collectBluetoothInfo(context, deviceInfoRecord);
        }

        if (wifiEnabled) {
            collectWifiInfo(context, deviceInfoRecord);
        }
    }

    /**
     * Adds the collected data to the given {@link CollectionRecord}.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Collected device information.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private void collectBluetoothInfo(@NonNull final Context context, final CollectionRecord deviceInfoRecord) throws CDDCSDKException {
        // The collector is null when createBluetoothCollector threw on missing permissions.
        // Nothing is recorded then, and nothing is recorded while the adapter reports disabled.
        if (bluetoothCollector != null && bluetoothCollector.isBluetoothEnabled()) {
            deviceInfoRecord.addAllBluetoothDevices(bluetoothCollector.getFoundAddresses());
            deviceInfoRecord.addAllBondedBluetoothDevices(bluetoothCollector.getBondedDeviceNames(context));
            deviceInfoRecord.addAllConnectedBluetoothDevices(bluetoothCollector.getConnectedDeviceNames(context));
        }
    }

    /**
     * Adds the collected data to the given {@link CollectionRecord}.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Collected device information.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    @RequiresPermission(allOf = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE})
    private void collectWifiInfo(@NonNull final Context context, final CollectionRecord deviceInfoRecord) throws CDDCSDKException {
        if (wifiCollector != null && wifiCollector.isWifiEnabled()) {
            // Scanned BSSIDs are stored without the permission checks below. Only the connected
            // access point is gated.
            deviceInfoRecord.addAllWifiBssids(wifiCollector.getScanResults());

            // The listener is needed for the warning below. A null listener fails here with -5526
            // rather than later with a NullPointerException.
            ArgumentValidator.checkNotNull(listener, -5526);

            // the connected access point is only read when both Wi-Fi and network state permissions are granted
            if (ArgumentValidator.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                // A missing ACCESS_NETWORK_STATE silently leaves the connected BSSID unset. Only a
                // missing ACCESS_WIFI_STATE raises a warning.
                if (ArgumentValidator.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                    deviceInfoRecord.setConnectedWifiBssid(wifiCollector.getConnectedBssid());
                }
            } else {
                listener.onWarning(CDDCCollectWarning.WIFI_PERMISSION_NOT_GRANTED);
            }
        }
    }

    /**
     * Starts the radio scans and will prepare the given {@link CollectionRecord} with them.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Object to be filled with collected information. It cannot be null.
     * @param options The data collection options indicating which data should be collected.
     * @param listener The listener for the data collection.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    private void startRadioCollection(@NonNull final Context context, final CollectionRecord deviceInfoRecord, final CollectorConfig options,
                                      final CDDCDataCollectListener listener) throws CDDCSDKException {
        // The requested options go into the record before any scan starts, so they are recorded
        // even when a scan setup below throws.
        deviceInfoRecord.setBluetoothCollectionEnabled(options.isBluetoothCollectionEnabled());
        deviceInfoRecord.setWifiCollectionEnabled(options.isWifiCollectionEnabled());

        // Bluetooth
        if (bluetoothEnabled) {
            // A Bluetooth permission failure throws here and skips the Wi-Fi setup entirely.
            initBluetoothScan(context, deviceInfoRecord, listener);
        }

        // Wifi
        if (wifiEnabled) {
            initWifiScan(context, deviceInfoRecord, listener);
        }
    }

    /**
     * Starts the Bluetooth scans.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Object to be filled with collected information. It cannot be null.
     * @param listener The listener for the data collection.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_SCAN)
    private void initBluetoothScan(@NonNull final Context context, final CollectionRecord deviceInfoRecord, final CDDCDataCollectListener listener)
            throws CDDCSDKException {
        // The collector must exist before the scan starts. Even when the scan is skipped with a
        // warning, the collector stays set, so paired and connected devices are still read at
        // timeout.
        createBluetoothCollector(context, deviceInfoRecord, listener);
        startBluetoothScan(context);
    }

    /**
     * Starts the Bluetooth scan.
     *
     * @param context The application's context of the host application.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_SCAN)
    private void startBluetoothScan(@NonNull final Context context) throws CDDCSDKException {
        // From Android S the scan is gated by BLUETOOTH_SCAN, on M to R by ACCESS_FINE_LOCATION,
        // and below M no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A failed check aborts the whole collection with -5534. A permission that is merely
            // not granted below only warns and skips the scan.
            if (isBluetoothScanDenied(context)) {
                throw new CDDCSDKException(-5534);
            }

            if (!hasBluetoothScanPermission(context)) {
                listener.onWarning(CDDCCollectWarning.ACCESS_LOCATION_PERMISSION_NOT_GRANTED_FOR_BLUETOOTH_SCAN);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isFineLocationDenied(context)) {
                throw new CDDCSDKException(-5534);
            }

            if (!hasFineLocationPermission(context)) {
                listener.onWarning(CDDCCollectWarning.ACCESS_LOCATION_PERMISSION_NOT_GRANTED_FOR_BLUETOOTH_SCAN);
                return;
            }
        }

        // Starts the LE scan and the classic discovery.
        bluetoothCollector.startScanning();
    }

    /**
     * Checks the Bluetooth scan permission.
     *
     * @param context The application's context of the host application.
     */
    @SuppressLint("InlinedApi")
    private boolean isBluetoothScanDenied(@NonNull final Context context) {
        return !ArgumentValidator.hasAllPermissions(context, new String[]{Manifest.permission.BLUETOOTH_SCAN});
    }

    /**
     * Checks if the Bluetooth scan permission has been granted.
     *
     * @param context The application's context of the host application.
     */
    @SuppressLint("InlinedApi")
    private boolean hasBluetoothScanPermission(@NonNull final Context context) {
        return ArgumentValidator.hasPermission(context, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Checks the Fine Location scan permission.
     *
     * @param context The application's context of the host application.
     */
    private boolean isFineLocationDenied(@NonNull final Context context) {
        return !ArgumentValidator.hasAllPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Checks if the ACCESS_FINE_LOCATION permission has been granted.
     *
     * @param context The application's context of the host application.
     */
    private boolean hasFineLocationPermission(@NonNull final Context context) {
        return ArgumentValidator.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Starts the Wifi scan.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Object to be filled with collected information. It cannot be null.
     * @param listener The listener for the data collection.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    private void initWifiScan(@NonNull final Context context, final CollectionRecord deviceInfoRecord, final CDDCDataCollectListener listener)
            throws CDDCSDKException {
        createWifiCollector(context, deviceInfoRecord, listener);
        startWifiScan(context);
    }

    /**
     * Starts the Wifi scan.
     *
     * @param context The application's context of the host application.
     * @throws CDDCSDKException will be thrown if an error occured.
     */
    private void startWifiScan(@NonNull final Context context) throws CDDCSDKException {
        // Unlike Bluetooth, the Wi-Fi scan needs ACCESS_FINE_LOCATION on every API level. A failed
        // check aborts with -5535, while a permission that is not granted only warns and skips the
        // scan.
        if (!isFineLocationDenied(context)) {
            if (hasFineLocationPermission(context)) {
                wifiCollector.triggerScanFrom(wifiCollector);
            } else {
                listener.onWarning(CDDCCollectWarning.ACCESS_LOCATION_PERMISSION_NOT_GRANTED_FOR_WIFI_SCAN);
            }
        } else {
            throw new CDDCSDKException(-5535);
        }
    }

    /**
     * Creates an instance of the Wifi collector, will also update the given {@link CollectionRecord} with the used check states.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Object to be filled with collected information. It cannot be null.
     * @param listener The listener for the data collection.
     * @throws CDDCSDKException will be thrown if an error occured due to the missing permissions.
     */
    private void createWifiCollector(@NonNull final Context context, final CollectionRecord deviceInfoRecord, final CDDCDataCollectListener listener)
            throws CDDCSDKException {

        // Both Wi-Fi permissions are required. Without them the field stays null, and
        // collectWifiInfo later records nothing.
        if (ArgumentValidator.hasAllPermissions(context,
                new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE})) {
            wifiCollector = new WifiCollector(context);
            wifiCollector.setListener(listener);
            // Records whether the Wi-Fi radio itself is on, separate from the collection option.
            deviceInfoRecord.setWifiEnabled(wifiCollector.isWifiEnabled());
        } else {
            throw new CDDCSDKException(-5535);
        }
    }


    /**
     * Creates an instance of the Bluetooth collector, will also update the given {@link CollectionRecord} with the used check states.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Object to be filled with collected information. It cannot be null.
     * @param listener The listener for the data collection.
     * @throws CDDCSDKException will be thrown if an error occurred due to the missing permissions.
     */
    private void createBluetoothCollector(@NonNull final Context context, final CollectionRecord deviceInfoRecord, final CDDCDataCollectListener listener)
            throws CDDCSDKException {
        // Android S replaced the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions with
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!ArgumentValidator.hasAllPermissions(context,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})) {
                throw new CDDCSDKException(-5534);
            }
        } else {
            if (!ArgumentValidator.hasAllPermissions(context,
                    new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})) {
                throw new CDDCSDKException(-5534);
            }
        }

        bluetoothCollector = new BluetoothCollector(context);
        bluetoothCollector.setListener(listener);
        deviceInfoRecord.setBluetoothEnabled(bluetoothCollector.isBluetoothEnabled());
    }

    /**
     * Initiates a device data collection , and will update the given {@link CollectionRecord}.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord Object to be filled with collected information. It cannot be null.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private void collectDeviceInfo(@NonNull final Context context, final CollectionRecord deviceInfoRecord) {
        // Cleared first so that a run still in progress at timeout is reported as error -5533, not
        // as success.
        finished = false;

        deviceInfoRecord.setApplicationInstallationDate(getInstallTime(context));
        deviceInfoRecord.setOsLanguage(getConfiguredLocale(context));

        // SIM-bound fields are read only when a SIM state other than absent is reported. Null
        // means there is no telephony service, and those fields are then left unset.
        if (isSimReady(context) != null && isSimReady(context)) {
            deviceInfoRecord.setDataEnabled(isMobileDataConnected(context));
            deviceInfoRecord.setSimCardIdentifier(getSimSerialNumber(context));
            deviceInfoRecord.setNetworkName(getSimOperatorName(context));
        }

        deviceInfoRecord.setDeviceModel(getDeviceModel());
        deviceInfoRecord.setKeyboardIdentifier(getDefaultInputMethod(context));
        deviceInfoRecord.setLauncherIdentifier(getHomeLauncherPackage(context));
        deviceInfoRecord.setSimCard(isSimPresent(context));
        deviceInfoRecord.setMultiSimCard(hasDualSim(context));
        deviceInfoRecord.setApplicationUniqueIdentifier(getAppPackageName(context));
        deviceInfoRecord.setApplicationVersion(getAppVersionName(context));
        deviceInfoRecord.setOsVersion(getSdkVersion());
        deviceInfoRecord.setDeviceCode(getManufacturerAndDevice());
        deviceInfoRecord.setOsEncryptionEnabled(isStorageEncrypted(context));
        deviceInfoRecord.setPasswordVisible(isPasswordVisible(context));
        deviceInfoRecord.setNfcEnabled(isNfcEnabled(context));
        deviceInfoRecord.setApplicationLanguage(getLocale());
        deviceInfoRecord.setRoamingEnabled(isNetworkRoaming(context));
        deviceInfoRecord.setTimeZone(getTimeZoneName());

        // Set only when every call above has returned without throwing.
        finished = true;
    }

    /**
     * Returns the app install time.
     *
     * @param context The application's context of the host application.
     *
     * @return App installation time.
     */
    private long getInstallTime(@NonNull final Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            listener.onWarning(CDDCCollectWarning.APPLICATION_INSTALLATION_DATE_NOT_FOUND);
            // -101 marks an unknown install time in the record and is paired with a warning.
            return -101L;
        }
    }

    /**
     * Returns the device configured locale.
     *
     * @param context The application's context of the host application.
     *
     * @return device configured locale.
     */
    private String getConfiguredLocale(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N the configuration holds a locale list, and only its first entry is used.
            return context.getResources().getConfiguration().getLocales().get(0).toString();
        }
        return context.getResources().getConfiguration().locale.toString();
    }

    /**
     * Returns whether the mobile data is connected or not.
     *
     * @param context The application's context of the host application.
     *
     * @return {@code true} if mobile data is connected, {@code false} else.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private Boolean isMobileDataConnected(@NonNull final Context context) {
        if (ArgumentValidator.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null) {
                // This is false when the active network is of another type, such as Wi-Fi. Null
                // means there is no active network.
                return netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
            return null;
        }
        // A missing permission yields null plus a warning, never false.
        listener.onWarning(CDDCCollectWarning.ACCESS_NETWORK_STATE_NOT_GRANTED);
        return null;
    }

    /**
     * Returns the device model.
     *
     * @return device's model name.
     */
    private String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the current default input method of the device.
     *
     * @param context The application's context of the host application.
     *
     * @return default input method package id.
     */
    private String getDefaultInputMethod(@NonNull final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    /**
     * Returns the launcher package.
     *
     * @param context The application's context of the host application.
     *
     * @return launcher package
     */
    private String getHomeLauncherPackage(@NonNull final Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }

    /**
     * Check if device support dual sim.
     *
     * @param context The application's context of the host application.
     *
     * @return {@code true} if device support dual sim, {@code false} else.
     */
    private Boolean hasDualSim(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getPhoneCount exists only from M, so older devices report null, meaning unknown.
            return telephonyManager.getPhoneCount() > 1;
        }
        return null;
    }

    /**
     * Returns the SIM operator name.
     *
     * @param context The application's context of the host application.
     *
     * @return SIM operator name.
     */
    private String getSimOperatorName(@NonNull final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getSimOperatorName();
        }
        return null;
    }

    /**
     * Returns if NFC is enabled or not.
     *
     * @param context The application's context of the host application.
     *
     * @return {@code true} if nfc is enabled, {@code false} else.
     */
    private Boolean isNfcEnabled(@NonNull final Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);

        NfcAdapter adapter = null;

        if (manager != null) {
            adapter = manager.getDefaultAdapter();
        }

        if (adapter == null) {
            // Null means the device has no NFC manager or adapter, which is distinct from NFC
            // being off.
            return null;
        } else {
            return adapter.isEnabled();
        }
    }

    /**
     * Returns the storage encryption status.
     *
     * @param context The application's context of the host application.
     *
     * @return encryption status
     */
    private Boolean isStorageEncrypted(@NonNull final Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            // Only the ACTIVE status counts as encrypted. Every other status, such as inactive or
            // unsupported, yields false.
            return dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
        }

        return null;
    }

    /**
     * Returns the password visibility settings.
     *
     * @param context The application's context of the host application.
     *
     * @return {@code true} if password is visible, {@code false} else.
     */
    private Boolean isPasswordVisible(@NonNull final Context context) {
        try {
            // Only the value 1 counts as visible. An absent setting yields null.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the network roaming state.
     *
     * @param context The application's context of the host application.
     *
     * @return {@code true} if the device is roaming, {@code false} else.
     */
    private Boolean isNetworkRoaming(@NonNull final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.isNetworkRoaming();
        }
        return null;
    }

    /**
     * Returns whether the SIM state is other than absent.
     *
     * @param context The application's context of the host application.
     *
     * @return {@code true} if the SIM is not absent, {@code false} else.
     */
    private Boolean isSimReady(@NonNull final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Any state other than ABSENT counts, including UNKNOWN.
            return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        }
        return null;
    }

    /**
     * Returns the SIM serial number.
     *
     * @param context The application's context of the host application.
     *
     * @return SIM serial number.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getSimSerialNumber(@NonNull final Context context) {
        // From Q the serial number is never read, and null is returned without a warning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ArgumentValidator.hasPhoneStatePermission(context)) {
                final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    return telephonyManager.getSimSerialNumber();
                }
            } else {
                listener.onWarning(CDDCCollectWarning.READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            }
        }

        return null;
    }

    /**
     * Returns the device time zone name.
     *
     * @return device time zone.
     */
    private String getTimeZoneName() {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Uses the short name for the current daylight state, so the same zone gives "CET" in
        // winter and "CEST" in summer.
        return tz.getDisplayName(tz.inDaylightTime(new Date(System.currentTimeMillis())), TimeZone.SHORT);
    }

    /**
     * Returns whether the SIM state is known or not.
     *
     * @param context The application's context of the host application.
     *
     * @return {@code true} if the SIM state is known, {@code false} else.
     */
    @SuppressLint("WrongConstant")
    private Boolean isSimPresent(@NonNull final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // True for any state other than UNKNOWN, including ABSENT.
            return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
        }
        return null;
    }

    /**
     * Returns the app package name.
     *
     * @param context The application's context of the host application.
     *
     * @return app package name.
     */
    private String getAppPackageName(@NonNull final Context context) {
        return context.getPackageName();
    }

    /**
     * Returns the app version name.
     *
     * @param context The application's context of the host application.
     *
     * @return app version name.
     */
    private String getAppVersionName(@NonNull final Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Shutting down drops the scheduled timeout task, so it cannot later report a result
            // after this error.
            executor.shutdownNow();
            listener.onError(-5500, e);
        }
        return pInfo == null ? null : pInfo.versionName;
    }

    /**
     * Returns the Android SDK.
     *
     * @return Android SDK version.
     */
    private String getSdkVersion() {
        // The API level as a decimal string, for example 33 gives "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Returns the device manufacturer and the device name.
     *
     * @return manufacturer and device name.
     */
    private String getManufacturerAndDevice() {
        // The two values are joined with no separator, so "acme" and "x1" give "acmex1".
        return Build.MANUFACTURER + Build.DEVICE;
    }

    /**
     * Starts the device data collection and its radio sources.
     *
     * @param context The application's context of the host application.
     * @param deviceInfoRecord The exchanged object that will contain the collected information. It cannot be null.
     * @param options The data collection options indicating which data should be collected.
     * @param listener The listener invoked on data collected completion, error and warnings.
     * @throws CDDCSDKException will be thrown if an error occurs.
     */
    @SuppressLint({"InlinedApi", "MissingPermission"})
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_SCAN)
    public void collect(@NonNull final Context context, final CollectionRecord deviceInfoRecord, final CollectorConfig options,
                        final CDDCDataCollectListener listener) throws CDDCSDKException {

        // Listener and radio flags are set before any check, so warnings raised while scans start
        // reach this listener.
        this.listener = listener;
        bluetoothEnabled = options.isBluetoothCollectionEnabled();
        wifiEnabled = options.isWifiCollectionEnabled();

        ArgumentValidator.checkNotNull(context, -5528);

        // Registers the Bluetooth, Wi-Fi scan and initiates the listeners
        startRadioCollection(context, deviceInfoRecord, options, listener);

        final Future future = executor.submit(() -> {
            try {
                // Collects all the data and adds it to the given CollectionRecord object
                collectDeviceInfo(context, deviceInfoRecord);

                // With a radio enabled, success is reported only by the timeout task, after the
                // scans have had the full timeout to run.
                if (!isAnyRadioEnabled()) {
                    // both Wi-Fi and Bluetooth are disabled, don't wait for nothing to be completed
                    this.listener.onSuccess();
                    // This also drops the pending timeout task, or makes collect skip it, so
                    // onSuccess is not delivered a second time.
                    executor.shutdownNow();
                }
            } catch (final Exception e) {
                // Shutting down first drops the timeout task, or makes collect skip it, so the
                // error is the only result reported; the Wi-Fi receiver is released here instead.
                executor.shutdownNow();
                if (wifiCollector != null) {
                    wifiCollector.release();
                }
                this.listener.onError(-5500, e);
            }
        });

        // stop data collection and return the result
        try {
            executor.schedule(() -> {
                // Interrupts the collection task if it is still running when the timeout fires.
                future.cancel(true);
                try {
                    if (bluetoothCollector != null) {
                        // The scan is stopped before its results are read, so the lists no longer
                        // change while they are copied into the record.
                        bluetoothCollector.stopScanning();
                    }

                    // A permission failure while reading radio data is ignored. Whether the result is
                    // success still depends only on the device fields.
                    collectRadioData(context, deviceInfoRecord);
                } catch (CDDCSDKException ignored) {
                    // ignore radio data fetch in case of permission is not granted
                }
                if (wifiCollector != null) {
                    wifiCollector.release();
                }
                // This is the last task: the executor's threads end with it.
                executor.shutdown();
                if (finished) {
                    this.listener.onSuccess();
                } else {
                    this.listener.onError(-5533, null);
                }
            }, options.getTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (final RejectedExecutionException ignored) {
            // With no radio enabled, or on error, the collection task may have reported its result and
            // shut the executor down already: there is no timeout task to run then.
        }
    }

    /**
     * Cancels data collection.
     */
    public void cancel() {
        // Interrupts a running collection and drops the pending timeout task, so neither onSuccess
        // nor onError follows.
        executor.shutdownNow();
        if (wifiCollector != null) {
            wifiCollector.release();
        }
        // The listener is null when collect was never called, and then nothing is notified.
        if (listener != null) {
            listener.onInterrupt();
        }
    }
}
