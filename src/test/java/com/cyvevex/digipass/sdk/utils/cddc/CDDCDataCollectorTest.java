/*
 * Runs CDDCDataCollector under Robolectric against a simulated device. setUp installs a home
 * launcher and a default keyboard, and the helpers declare and grant permissions and fake Wi-Fi or
 * Bluetooth state. Each test collects through the Result listener, waits on its latch, then checks
 * the record's numbered JSON keys. Collections with a radio on succeed only at the timeout, so the
 * timeouts are kept short. Result's static reporter lets a test inspect the thread that reported
 * success.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.cyvevex.digipass.sdk.utils.cddc.support.BluetoothCollector;
import com.cyvevex.digipass.sdk.utils.cddc.support.CollectorConfig;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CDDCDataCollectorTest {

    /**
     * The Robolectric application, fresh for each test, whose shadows the helpers configure.
     */
    private Application context;

    /** Records how a collection ended. */
    private static class Result implements CDDCDataCollectListener {
        /** The thread that reported the last success. */
        static volatile Thread reporter;
        /**
         * Counted down by whichever callback ends the collection, so await returns at the first
         * end.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the callbacks may run on a collection thread while the test thread
         * reads them.
         */
        volatile String end;
        volatile int errorCode;

        /**
         * Stores the calling thread before counting down, so a test that has awaited can then join
         * that thread.
         */
        @Override public void onSuccess() { reporter = Thread.currentThread(); end = "success"; done.countDown(); }
        @Override public void onError(int code, Exception e) { end = "error"; errorCode = code; done.countDown(); }
        /**
         * Warnings do not end a collection, so they are ignored here.
         */
        @Override public void onWarning(CDDCCollectWarning warning) { }
        @Override public void onInterrupt() { end = "interrupt"; done.countDown(); }

        String await() throws InterruptedException {
            // Fails the test after ten seconds with no end, instead of hanging.
            assertTrue("collection did not end", done.await(10, TimeUnit.SECONDS));
            return end;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // As on any phone: a home launcher and a default keyboard.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        // Registering the launcher under the HOME intent lets the record report its package under
        // key 52; the keyboard setting shows up under key 51.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.keyboard/.Ime");
    }

    private void declareAndGrant(String... permissions) {
        // Sets both the manifest-declared permission list and the runtime grants; a later call
        // replaces the declared list rather than adding to it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = permissions;
        shadowOf(context).grantPermissions(permissions);
    }

    private static CollectorConfig config(boolean bluetooth, boolean wifi, long timeout) throws CDDCSDKException {
        CollectorConfig config = new CollectorConfig();
        config.setBluetoothCollectionEnabled(bluetooth);
        config.setWifiCollectionEnabled(wifi);
        config.setTimeoutMillis(timeout);
        return config;
    }

    /** Collects with a radio on: success comes at the timeout, once the device data is read. */
    private JSONObject collect(CollectorConfig config) throws Exception {
        return collect(new CDDCDataCollector(), config);
    }

    /**
     * The collector is passed in so one instance can be reused across collections; the record is
     * read only after success.
     */
    private JSONObject collect(CDDCDataCollector collector, CollectorConfig config) throws Exception {
        Result result = new Result();
        collector.collect(context, config, result);
        assertEquals("success", result.await());
        // Exports with the fixed event name and device identifier and parses the text back into
        // JSON for the key checks.
        return new JSONObject(collector.getCDDCData("login", "urn:dev:1").toJSONString());
    }

    @Test
    public void collectionWithRadiosOffGivesTheDeviceRecord() throws Exception {
        CDDCDataCollector collector = new CDDCDataCollector();
        Result result = new Result();
        // With both radios off, no scan runs; the test only needs success before the ten-second
        // wait ends.
        collector.collect(context, config(false, false, 4000), result);
        assertEquals("success", result.await());

        CDDCData data = collector.getCDDCData("login", "urn:dev:1");
        String text = data.toJSONString();
        JSONObject json = new JSONObject(text);
        // Keys 0 to 7 must all be present: 1 and 2 echo the arguments, and 3 to 7 come from the
        // app and the platform.
        for (int key = 0; key <= 7; key++) {
            assertTrue("key " + key, json.has(String.valueOf(key)));
        }
        assertEquals("login", json.getString("1"));
        assertEquals("urn:dev:1", json.getString("2"));
        assertEquals("com.landalio.bankdroid", json.getString("3"));
        assertEquals("1.0", json.getString("4"));
        assertEquals("and", json.getString("5"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), json.getString("6"));
        assertEquals(Build.MODEL, json.getString("7"));
        assertEquals(Build.MANUFACTURER + Build.DEVICE, json.getString("49"));
        assertEquals("com.example.keyboard/.Ime", json.getString("51"));
        assertEquals("com.example.launcher", json.getString("52"));
        assertTrue(json.has("62"));
        assertTrue(json.has("63"));
        // Key 38 is 0 here; it becomes 1 once typing data is attached, as
        // landaLioDataIsAttachedUnderItsKey checks.
        assertEquals(0, json.getInt("38"));
        // No radio keys while their collection is off.
        assertFalse(json.has("16") || json.has("17") || json.has("19"));

        // Builds a note of 600 x characters wrapped in quotes: long enough to push the export past
        // one hex piece, and with quotes that JSON must escape.
        String notes = "say \"" + new String(new char[600]).replace('\0', 'x') + "\"";
        data.setApplicationData(new JSONObject().put("notes", notes).toString());
        text = data.toJSONString();
        // The application data comes back under key 64 as a nested object, with its text
        // unchanged.
        assertEquals(notes, new JSONObject(text).getJSONObject("64").getString("notes"));
        List<String> hex = data.toHexStringList();
        StringBuilder joined = new StringBuilder();
        for (String piece : hex) {
            // Each hex piece is at most 1024 characters, which is 512 bytes of UTF-8 text.
            assertTrue(piece.length() <= 1024);
            joined.append(piece);
        }
        assertTrue(hex.size() > 1);
        // Decoding pairs of hex digits back to bytes and reading them as UTF-8 must give exactly
        // the JSON text, which proves the pieces are in order and nothing is lost at their edges.
        byte[] bytes = new byte[joined.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(joined.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals(text, new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void collectReturnsWhenTheRadiosOffCollectionEndsFirst() throws Exception {
        final Result result = new Result();
        // The timeout is read only once the collection task has reported and shut the executor down.
        CollectorConfig config = new CollectorConfig() {
            @Override
            public long getTimeoutMillis() {
                try {
                    result.await();
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return 1000;
            }
        };
        new CDDCDataCollector().collect(context, config, result);
        // Read without awaiting: collect has already returned, and because the timeout getter
        // waited for the report, end must already be success.
        assertEquals("success", result.end);
    }

    /** Wi-Fi on, with one access point scanned and one connected. */
    private void wifiWithAccessPoints() {
        declareAndGrant(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        ScanResult scanResult = new ScanResult();
        // One scanned BSSID and a different connected BSSID let the test tell the scan list apart
        // from the connection.
        scanResult.BSSID = "00:11:22:33:44:55";
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scanResult));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID("66:77:88:99:aa:bb");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers an active, connected Wi-Fi network, so the device appears connected over
        // Wi-Fi.
        shadowOf(connectivityManager).addNetwork(connectivityManager.getActiveNetwork(), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiCollectionRecordsScannedAndConnectedAccessPoints() throws Exception {
        wifiWithAccessPoints();
        JSONObject json = collect(config(false, true, 2000));

        // Key 16 lists the scanned BSSIDs, key 17 counts them, and key 46 holds the connected
        // BSSID.
        assertEquals("00:11:22:33:44:55", json.getJSONArray("16").getString(0));
        assertEquals(1, json.getInt("17"));
        assertEquals("66:77:88:99:aa:bb", json.getString("46"));

        // The collection's threads and its scan results receiver end with it.
        Result.reporter.join(2000);
        // Joining with a timeout bounds the wait; isAlive then shows whether the reporting thread
        // actually ended.
        assertFalse(Result.reporter.isAlive());
        assertFalse(shadowOf(context).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void aSecondCollectionHoldsOnlyWhatItSaw() throws Exception {
        wifiWithAccessPoints();
        CDDCDataCollector collector = new CDDCDataCollector();
        // The first collection sees the access point, so key 16 is present.
        assertTrue(collect(collector, config(false, true, 2000)).has("16"));

        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Same collector, with Wi-Fi now off: a count of 0 and no BSSID keys show the record was
        // replaced, not merged with the first one.
        JSONObject json = collect(collector, config(false, true, 2000));
        assertEquals(0, json.getInt("17"));
        assertFalse(json.has("16") || json.has("46"));
    }

    @Test
    public void bluetoothCollectionRecordsBondedDevices() throws Exception {
        declareAndGrant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("Headset");
        // One bonded device named Headset; its name, not its address, is expected under key 67.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        JSONObject json = collect(config(true, false, 2000));

        // Key 19 counts the bonded devices.
        assertEquals(1, json.getInt("19"));
        assertEquals("Headset", json.getJSONArray("67").getString(0));
    }

    @Test
    public void aRestartedBluetoothScanStillFindsDevices() throws Exception {
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Drives BluetoothCollector directly, not through CDDCDataCollector, to check that
        // stopping and then starting again leaves a working discovery receiver.
        BluetoothCollector bluetooth = new BluetoothCollector(context);
        bluetooth.startScanning();
        bluetooth.stopScanning();
        bluetooth.startScanning();

        // The broadcast is sent after the restart, so only a receiver registered by the second
        // startScanning can record it.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")));
        // Broadcast receivers run on the main looper, so the looper is idled to deliver the intent
        // before scanning stops.
        shadowOf(Looper.getMainLooper()).idle();
        bluetooth.stopScanning();

        // getFoundAddresses holds the address of each found device, here just the one sent.
        assertEquals("[AA:BB:CC:DD:EE:FF]", bluetooth.getFoundAddresses().toString());
    }

    @Test
    public void wifiCollectionWithoutDeclaredPermissionsFails() throws Exception {
        try {
            // No permissions are declared in this test, so collect itself refuses a Wi-Fi
            // collection with -5535, before any listener call.
            new CDDCDataCollector().collect(context, config(false, true, 300), new Result());
            fail();
        } catch (CDDCSDKException e) {
            assertEquals(-5535, e.getErrorCode());
        }
    }

    @Test
    public void cancelInterruptsTheCollection() throws Exception {
        declareAndGrant(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        CDDCDataCollector collector = new CDDCDataCollector();
        Result result = new Result();
        // A 60-second timeout means success cannot arrive first, so a cancel right after collect
        // must end the collection with interrupt.
        collector.collect(context, config(false, true, 60000), result);
        collector.cancel();
        assertEquals("interrupt", result.await());
    }

    @Test
    public void collectRefusesMissingArguments() throws Exception {
        try {
            new CDDCDataCollector().collect(context, config(false, false, 300), null);
            fail();
        } catch (CDDCSDKException e) {
            assertEquals(-5526, e.getErrorCode());
        }
        try {
            // getCDDCData checks its own arguments without any collection having run; an empty
            // event name gives -5507.
            new CDDCDataCollector().getCDDCData("", "urn:dev:1");
            fail();
        } catch (CDDCSDKException e) {
            assertEquals(-5507, e.getErrorCode());
        }
    }

    @Test
    public void settersRefuseValuesOutOfRange() throws Exception {
        CDDCData data = new CDDCDataCollector().getCDDCData("login", "urn:dev:1");
        // A slot stays 0 if its setter does not throw, so a missing exception shows as 0 in the
        // compared text.
        int[] codes = new int[5];
        // A latitude of 91 and a longitude of -181 lie outside the ranges of latitude and
        // longitude; the other three calls pass a probability of 101, a count of 0 and a
        // nine-character identifier.
        try { data.setDevicePosition(91, 0); } catch (CDDCSDKException e) { codes[0] = e.getErrorCode(); }
        try { data.setDevicePosition(0, -181); } catch (CDDCSDKException e) { codes[1] = e.getErrorCode(); }
        try { data.setRootingProbability(101); } catch (CDDCSDKException e) { codes[2] = e.getErrorCode(); }
        try { data.setPasswordEntropy(CDDCPasswordFormat.digits, 0); } catch (CDDCSDKException e) { codes[3] = e.getErrorCode(); }
        try { data.setActionIdentifier("123456789"); } catch (CDDCSDKException e) { codes[4] = e.getErrorCode(); }
        assertEquals("[-5509, -5510, -5525, -5512, -5514]", java.util.Arrays.toString(codes));

        // Seven decimals come back cut to six, toward zero rather than rounded: 50.1234567 gives
        // 50.123456, and -4.9999999 gives -4.999999, not -5.
        data.setDevicePosition(50.1234567, -4.9999999);
        data.setPasswordEntropy(CDDCPasswordFormat.digits, 6);
        JSONObject json = new JSONObject(data.toJSONString());
        assertEquals(50.123456, json.getDouble("10"), 0);
        assertEquals(-4.999999, json.getDouble("11"), 0);
        // Six in the digits format gives key 13 the value 19.
        assertEquals(19, json.getInt("13"));
    }

    @Test
    public void landaLioDataIsAttachedUnderItsKey() throws Exception {
        CDDCData data = new CDDCDataCollector().getCDDCData("login", "urn:dev:1");
        // Attaching a one-row array switches key 38 to 1, and key 68 holds the data as wrapped by
        // LandaLioData.toJsonObject.
        data.setLandaLioData(new LandaLioData("[[\"bi\",\"android\"]]"));
        JSONObject json = new JSONObject(data.toJSONString());
        assertEquals(1, json.getInt("38"));
        assertEquals("bi", json.getJSONObject("68").getJSONArray("data").getJSONArray(0).getString(0));

        // Null, empty text and a JSON object instead of an array all give the same code, -5536.
        for (String bad : new String[]{null, "", "{}"}) {
            try {
                new LandaLioData(bad);
                fail(bad);
            } catch (CDDCSDKException e) {
                assertEquals(-5536, e.getErrorCode());
            }
        }
    }
}
