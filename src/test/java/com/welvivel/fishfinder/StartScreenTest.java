package com.welvivel.fishfinder;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welvivel.fishfinder.dialog.*;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.NetItemInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.ui.MainActivity;
import com.welvivel.fishfinder.ui.OperHintActivity;
import com.welvivel.fishfinder.ui.ProductActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import device.Device;

import static com.welvivel.fishfinder.AppDriver.res;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen, from WelcomeActivity through ProductActivity, with the Wi-Fi
 * device played by stubs/device and the Bluetooth one by Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartScreenTest {
    /**
     * Service id shared by every fake remote; NTF is its notify characteristic and WR its write
     * characteristic, and remote() builds all three into each device.
     */
    private static final UUID SVC = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID NTF = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID WR = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * Every Device made through device(), kept so tearDown can stop it whether or not the test
     * started it.
     */
    private final List<Device> devices = new ArrayList<>();
    /**
     * Driver of the latest launch; start() replaces it, so after a second start() a test only sees
     * the new screen.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // The ConfigInfo fields are statics that keep the last test's values in the same JVM, so
        // each is set back before any launch reads it.
        AppDriver.reset();
        ConfigInfo.nDeviceType = EDevType.unknown;
        ConfigInfo.isMasterDevice = 0;
        ConfigInfo.nFDConnDevId = -1;
        // The loopback address sends every Wi-Fi attempt to this machine; the port comes from
        // start() or from the test itself.
        AppDriver.setPref(SharePreference.DEVICE_IP_KEY, "127.0.0.1");
    }

    @After
    public void tearDown() {
        // Exiting the singleton service keeps a connection or a pending attempt from running into
        // the next test.
        FishService.getOb().exit();
        for (Device d : devices) d.stop();
    }

    private Device device(String type) throws Exception {
        // Registered before it is started, so a test that fails early still hands it to tearDown.
        Device d = new Device(type, 0, 0);
        devices.add(d);
        return d;
    }

    /** Points the app at the device, starts it and opens the start screen. */
    private void start(Device d) throws Exception {
        // With null the port and video preferences stay as they are, so a test can point
        // DEVICE_PORT_KEY at its own socket first, or reuse the still-running device of an earlier
        // start().
        if (d != null) {
            // Started before its ports are read, and both ports are stored before launch so the
            // app reads them on start.
            d.start();
            AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, d.getPort());
            AppDriver.setPref(SharePreference.VIDEO_URL_KEY, "http://127.0.0.1:" + d.getVideoPort() + "/stream");
        }
        // Every test begins on ProductActivity, the start screen; a launch that ends elsewhere
        // fails here.
        app = AppDriver.launch();
        assertTrue(app.current instanceof ProductActivity);
    }

    /**
     * The SSID is set on the shadow WifiManager's connection info; the Wi-Fi connect stores it as
     * default_wifi and the network settings list shows it.
     */
    private void phoneOnWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private boolean onMain() {
        // Polls for at most 8000 ms and returns whether MainActivity became current; tests assert
        // the result.
        return app.until(8000, () -> app.current instanceof MainActivity);
    }

    private String str(int id) {
        // Strings resolve through the current activity, so they match what the shown screen
        // displays.
        return app.current.getString(id);
    }

    /** Disagree leaves connecting blocked; Agree stores auth_user and asks for location; a refusal shows the hint without cancel and no new prompt. */
    @Test
    public void agreementGatesConnecting() throws Exception {
        // No device is needed, since the agreement stops the flow before any connect.
        start(null);
        app.tap("devices_btn");
        assertTrue(app.dialog() instanceof AuthorizationDialog);
        app.tap("disagree_btn");
        assertNull(app.dialog());
        // Disagree stores nothing, so auth_user keeps the default 0 and the next tap asks again.
        assertEquals(0, SharePreference.getOb().getIntConfig("auth_user", 0));
        app.tap("devices_btn");
        assertTrue(app.dialog() instanceof AuthorizationDialog);
        // The hidden progress shows that no connect attempt started behind the dialog.
        assertEquals(View.INVISIBLE, app.find("conn_progress").getVisibility());

        app.tap("agree_btn");
        assertEquals(1, SharePreference.getOb().getIntConfig("auth_user", 0));
        String[] asked = shadowOf(app.current).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Answers the prompt with a denial for each of the first two requested permissions.
        app.current.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(app.dialog() instanceof ConfirmDialog);
        assertEquals(str(R.string.permisson_hint), app.text("dialog_text"));
        // With cancel gone the hint can only be confirmed.
        assertEquals(View.GONE, app.find("cancel_btn").getVisibility());
        app.tap("ok_btn");
        assertNull(app.dialog());
        // The last request is captured before the pause/resume, so assertSame proves resuming did
        // not start a new prompt.
        Object request = shadowOf(app.current).getLastRequestedPermission();
        app.controller.pause().resume();                  // the prompt paused and resumed the screen
        assertSame("not asked again", request, shadowOf(app.current).getLastRequestedPermission());
    }

    /** Wi-Fi connect for a TPOD (activity_sp) and a SHIP (activity_main); the connected SSID becomes default_wifi. */
    @Test
    public void wifiConnectOpensMainForDeviceType() throws Exception {
        // The phone's SSID must exist before the connect completes, since it is stored as
        // default_wifi then.
        phoneOnWifi("FISH-POD");
        start(device("TPOD"));
        app.agree();
        app.tap("devices_btn");
        // The progress shows right after the tap, before the device has answered.
        assertEquals(View.VISIBLE, app.find("conn_progress").getVisibility());
        assertTrue(onMain());
        assertEquals(EDevType.TPOD, ConfigInfo.nDeviceType);
        assertNotNull(app.find("voltages_txt"));
        // The TPOD layout has voltages_txt and lacks ship_speed_btn; the SHIP check below uses the
        // same button the other way round.
        assertNull(app.find("ship_speed_btn"));
        assertEquals(EConnState.connect, ConfigInfo.eConnState);
        assertEquals("FISH-POD", SharePreference.getOb().getStringConfig("default_wifi", ""));

        // second device type, same install (frist_use 2: past the SHIP operation hints)
        FishService.getOb().exit();
        AppDriver.setPref("frist_use", 2);
        start(device("SHIP"));
        app.tap("devices_btn");
        // The agreement stored by the first launch persists, so this tap connects without a
        // dialog.
        assertNull(app.dialog());
        assertTrue(onMain());
        assertEquals(EDevType.SHIP, ConfigInfo.nDeviceType);
        assertNotNull(app.find("ship_speed_btn"));
    }

    /** Nothing answers over Bluetooth: NetOpenDialog at the timeout of the FIRST tap; OK stores Wi-Fi and opens the Wi-Fi settings. */
    @Test
    public void nothingAnswersOffersWifiSettings() throws Exception {
        // Stored value 3 selects Bluetooth; no adapter or remote is prepared here, so nothing
        // answers.
        AppDriver.setPref("conn_type_key", 3);
        start(null);
        app.agree();
        // Ten seconds after the first tap no dialog has appeared.
        app.tap("devices_btn").idle(10000);
        assertNull(app.dialog());
        // 5300 ms after the second tap, 15.3 s after the first, the NetOpenDialog is up.
        app.tap("devices_btn").idle(5300);
        Dialog d = app.dialog();
        assertTrue("second tap restarted the attempt", d instanceof NetOpenDialog);
        assertTrue(app.text("dialog_text").startsWith(str(R.string.default_conn_bt)));
        assertEquals(View.GONE, app.find("conn_progress").getVisibility());
        app.find("ok_btn").performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app.current).getNextStartedActivity().getAction());
        // OK turns the stored connection type into 1, Wi-Fi, besides opening the system Wi-Fi
        // settings.
        assertEquals(1, SharePreference.getOb().getIntConfig("conn_type_key", 0));
        assertFalse(d.isShowing());
    }

    /** Cancel stores Bluetooth and opens the Bluetooth tab; close only stops, and a new tap tries again. */
    @Test
    public void nothingAnswersCancelAndClose() throws Exception {
        // A bound socket that never reads or replies gives the Wi-Fi attempt a real port with no
        // answer; try-with-resources closes it when the test ends.
        try (DatagramSocket silent = new DatagramSocket()) {
            AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, silent.getLocalPort());
            start(null);
            app.agree();
            // 5200 ms are enough for the failed attempt to show NetOpenDialog.
            app.tap("devices_btn").idle(5200);
            assertTrue(app.dialog() instanceof NetOpenDialog);
            app.tap("cancel_btn");
            // Cancel stores 3, Bluetooth, and the settings dialog then names Bluetooth as the
            // default.
            assertEquals(3, SharePreference.getOb().getIntConfig("conn_type_key", 0));
            assertTrue(app.dialog() instanceof NetSettingDialog);
            assertEquals(str(R.string.default_conn_bt), app.text("default_hint"));
            app.tap("close_btn");
            assertNull(app.dialog());

            // Set back to Wi-Fi so the next attempt fails against the silent socket again.
            AppDriver.setPref("conn_type_key", 1);
            app.tap("devices_btn").idle(5200);
            assertTrue(app.dialog() instanceof NetOpenDialog);
            app.tap("close_btn");
            assertNull(app.dialog());
            // Close leaves the stored type as it was, unlike OK and cancel.
            assertEquals(1, SharePreference.getOb().getIntConfig("conn_type_key", 0));
            // A further tap retries and fails the same way, so close did not block connecting.
            app.tap("devices_btn").idle(5200);
            assertTrue(app.dialog() instanceof NetOpenDialog);
        }
    }

    /** Answers the next HELLO with the given frames, then stays silent. */
    private void answer(DatagramSocket s, byte[]... frames) {
        // A separate thread because receive blocks; the test thread keeps driving the app
        // meanwhile.
        new Thread(() -> {
            try {
                // 256-byte buffer; longer datagrams are cut off, and only the third byte is
                // inspected.
                byte[] b = new byte[256];
                DatagramPacket p = new DatagramPacket(b, b.length);
                // Datagrams are read until one has 0x80 in its third byte, the one this helper
                // answers; earlier ones are dropped.
                do s.receive(p); while ((b[2] & 0xFF) != 0x80);
                // Each frame goes back to the address the datagram came from, the app's own
                // socket.
                for (byte[] f : frames) s.send(new DatagramPacket(f, f.length, p.getSocketAddress()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** conn_dev 2 on the start screen (silent after its HELLO answer): the network dialog, or the main screen once a status came. */
    @Test
    public void linkLostBeforeMainScreen() throws Exception {
        // Only this ack is sent back at first, so the app gets a reply to its HELLO but never a
        // status.
        byte[] ack = Device.frame(0x01, new byte[]{1, 0, 0, 1});
        // Port 0 lets the system pick a free loopback port, which is then stored as the device
        // port.
        try (DatagramSocket fake = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, fake.getLocalPort());
            start(null);
            app.agree();
            answer(fake, ack);
            app.tap("devices_btn");
            // The ack alone brings up MasterSettingDialog; with no status after it, NetOpenDialog
            // follows within 8 s.
            assertTrue(app.until(5000, () -> app.dialog() instanceof MasterSettingDialog));
            assertTrue(app.until(8000, () -> app.dialog() instanceof NetOpenDialog));
            app.tap("close_btn");
            // The extra Device is never started; it only builds a status frame to follow the ack.
            answer(fake, ack, new Device("TPOD", 0, 0).statusFrame());
            app.tap("devices_btn");
            // With a status after the ack the same start screen reaches the main screen.
            assertTrue(onMain());
        }
    }

    /** A shared device: wrong password shows an error and stays, right one connects as master; the master changes the password. */
    @Test
    public void masterPasswordAndChange() throws Exception {
        Device dev = device("TPOD");
        // Shared with password "abc", so connecting asks for master or slave first.
        dev.setShared(true, "abc");
        start(dev);
        app.agree();
        app.tap("devices_btn");
        assertTrue(app.until(8000, () -> app.dialog() instanceof MasterSettingDialog));
        MasterSettingDialog master = (MasterSettingDialog) app.dialog();
        ((EditText) app.find("password_edit")).setText("");
        app.tap("master_btn");
        assertEquals(str(R.string.pwd_empty), app.text("error_text"));
        ((EditText) app.find("password_edit")).setText("bad");
        app.tap("master_btn");
        // The wrong-password message waits on the device's reply, so it is polled.
        assertTrue(app.until(5000, () -> app.text("error_text").equals(str(R.string.pwd_wrong))));
        assertTrue(master.isShowing());
        assertTrue(app.current instanceof ProductActivity);
        ((EditText) app.find("password_edit")).setText("abc");
        app.tap("master_btn");
        // The right password connects, closes the dialog and sets isMasterDevice to 1.
        assertTrue(onMain());
        assertFalse(master.isShowing());
        assertEquals(1, ConfigInfo.isMasterDevice);

        // Advanced menu: change password (master only)
        app.tap("setting_btn").tap("advanced_tag").tap("update_pwd_txt");
        assertTrue(app.dialog() instanceof MasterSettingDialog);
        ((EditText) app.find("new_pwd_edit")).setText("xyz");
        ((EditText) app.find("confirm_pwd_edit")).setText("xy");
        app.tap("ok_btn");
        assertEquals(str(R.string.pwd_mismatch), app.text("error_text"));
        ((EditText) app.find("confirm_pwd_edit")).setText("xyz");
        app.tap("ok_btn");
        // The new password is polled on the device, then the dialog closes and the preference
        // holds it too.
        assertTrue(app.until(5000, () -> "xyz".equals(dev.getPassword())));
        assertTrue(app.until(3000, () -> app.dialog() == null));
        assertEquals("xyz", SharePreference.getOb().getStringConfig("password_key", ""));
    }

    /** Slave: the connection completes with isMasterDevice 0 and the password row is refused. */
    @Test
    public void slaveCannotChangePassword() throws Exception {
        Device dev = device("TPOD");
        dev.setShared(true, "abc");
        start(dev);
        app.agree();
        app.tap("devices_btn");
        assertTrue(app.until(8000, () -> app.dialog() instanceof MasterSettingDialog));
        // Slave needs no password; the device records the slave connection.
        app.tap("slave_btn");
        assertTrue(onMain());
        assertEquals(0, ConfigInfo.isMasterDevice);
        assertTrue(dev.isSlave());
        app.tap("setting_btn").tap("advanced_tag").tap("update_pwd_txt");
        // The row shows a toast instead of the dialog.
        assertFalse(app.dialog() instanceof MasterSettingDialog);
        assertEquals(str(R.string.not_the_master), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- Bluetooth

    private final List<BluetoothGatt> gatts = new ArrayList<>();

    /** A remote LE device with the iBridge service that answers writes through the Device stand-in. */
    private BluetoothDevice remote(BluetoothAdapter ad, String mac, String name, Device dev) {
        // The adapter hands out a device for the MAC; the shadow gives it the name the app filters
        // on.
        BluetoothDevice d = ad.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ntf = new BluetoothGattCharacteristic(NTF, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Writable descriptor on the notify characteristic.
        ntf.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(ntf);
        svc.addCharacteristic(new BluetoothGattCharacteristic(WR, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Runs when the app opens a GATT connection to this device: records it in gatts, offers
        // the service and allows notifications.
        shadowOf(d).setGattConnectionInterceptor(gatt -> {
            gatts.add(gatt);
            ShadowBluetoothGatt sg = shadowOf(gatt);
            sg.addDiscoverableService(svc);
            sg.allowCharacteristicNotification(ntf);
            final BluetoothGattCallback cb = sg.getGattCallback();
            // The app's callback is wrapped so writes can be answered; the other three events pass
            // through unchanged.
            sg.setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int s, int n) { cb.onConnectionStateChange(g, s, n); }
                public void onServicesDiscovered(BluetoothGatt g, int s) { cb.onServicesDiscovered(g, s); }
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor de, int s) { cb.onDescriptorWrite(g, de, s); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                    byte[] v = c.getValue();
                    cb.onCharacteristicWrite(g, c, s);
                    // Each written value goes to the Device, each frame it returns comes back as a
                    // notification, and a status frame follows every write.
                    for (byte[] out : dev.receive(v, v.length)) cb.onCharacteristicChanged(g, ntf, out);
                    cb.onCharacteristicChanged(g, ntf, dev.statusFrame());
                }
            });
        });
        // The scan result is registered up front, so the device shows up as soon as the app scans.
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, -50, 0));
        return d;
    }

    private BluetoothAdapter btAdapter() {
        BluetoothAdapter ad = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Marked on and enabled so the app treats Bluetooth as available and starts a scan.
        shadowOf(ad).setState(BluetoothAdapter.STATE_ON);
        shadowOf(ad).setEnabled(true);
        return ad;
    }

    private String gattMac(int i) {
        return gatts.get(i).getDevice().getAddress();
    }

    /** BT connect: BtMg skips foreign names, takes the first matching device, its data reaches the engine; the BT layout opens and its wifi_layout opens the network settings. */
    @Test
    public void bluetoothConnectOpensBtLayout() throws Exception {
        BluetoothAdapter ad = btAdapter();
        Device dev = device("BT");
        // A remote named "Phone" is registered before the matching one; the test expects it
        // skipped.
        remote(ad, "00:11:22:33:44:01", "Phone", dev);
        remote(ad, "00:11:22:33:44:55", "FISH-BT", dev);
        AppDriver.setPref("conn_type_key", 3);
        start(null);
        app.agree();
        app.tap("devices_btn");
        assertTrue(app.until(5000, () -> gatts.size() > 0));
        assertEquals("00:11:22:33:44:55", gattMac(0));
        // The MAC is stored when the connection opens, before notifyConnection below.
        assertEquals("00:11:22:33:44:55", SharePreference.getOb().getStringConfig("bt_mac_key", ""));
        // Completes the connection on the fake GATT; only after this does the main screen open.
        shadowOf(gatts.get(0)).notifyConnection("00:11:22:33:44:55");
        assertTrue(onMain());
        assertEquals(EDevType.BT, ConfigInfo.nDeviceType);
        assertNotNull(app.find("voltage_txt"));
        // Polls until data written through the fake GATT has come back to the engine.
        assertTrue(app.until(5000, () -> FishService.getOb().receiveShipInfo()));
        app.tap("wifi_layout");
        assertTrue(app.dialog() instanceof NetSettingDialog);
        // From the BT layout the settings dialog shows Wi-Fi as the default.
        assertEquals(str(R.string.default_conn_wifi), app.text("default_hint"));
    }

    /** A saved device that is not around: after BtMg's 10 s any matching device that advertises is taken, before the connect timeout; one found later does not replace it. */
    @Test
    public void bluetoothFallsBackWhenSavedDeviceAbsent() throws Exception {
        BluetoothAdapter ad = btAdapter();
        BluetoothDevice a = remote(ad, "00:11:22:33:44:55", "FISH-A", device("BT"));
        AppDriver.setPref("conn_type_key", 3);
        // A saved MAC that no remote has, so the first 10 s pass without a connect.
        AppDriver.setPref("bt_mac_key", "00:11:22:33:44:99");
        start(null);
        app.agree();
        app.tap("devices_btn");
        // Past BtMg's 10 s with no connection yet.
        app.idle(10200);
        assertEquals(0, gatts.size());
        // The advert of a is delivered again to each registered scan callback, now after the wait.
        for (android.bluetooth.le.ScanCallback cb : shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(a, null, -50, 0));
        assertTrue(app.until(3000, () -> gatts.size() > 0));
        // A second matching remote advertises once the first is taken.
        BluetoothDevice later = remote(ad, "00:11:22:33:44:77", "BLU-X", device("BT"));
        for (android.bluetooth.le.ScanCallback cb : shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(later, null, -50, 0));
        app.idle(300);
        // Still one connection to the first MAC, and the stored MAC is unchanged.
        assertEquals(1, gatts.size());
        assertEquals("00:11:22:33:44:55", gattMac(0));
        assertEquals("00:11:22:33:44:55", SharePreference.getOb().getStringConfig("bt_mac_key", ""));
    }

    /** Network settings: the Wi-Fi row opens the Wi-Fi settings; the BT tab lists matching devices, a pick stores bt_mac_key and
     *  wins over the other matching one at the next connect; the default toggles with its icon; close stops the scan and its thread. */
    @Test
    public void networkSettings() throws Exception {
        BluetoothAdapter ad = btAdapter();
        Device dev = device("BT");
        remote(ad, "00:11:22:33:44:01", "Phone", dev);
        remote(ad, "00:11:22:33:44:55", "FISH-A", dev);
        remote(ad, "00:11:22:33:44:66", "BLU-B", dev);
        phoneOnWifi("FISH-POD");
        start(null);
        app.tap("net_setting_btn");
        assertTrue(app.dialog() instanceof NetSettingDialog);
        ListView list = (ListView) app.find("list_view");
        // The Wi-Fi tab lists the phone's single network.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((NetItemInfo) list.getAdapter().getItem(0)).SSID.endsWith("FISH-POD"));
        ImageButton type = (ImageButton) app.find("conn_type_btn");
        // res() gives the drawable's resource id; taps toggle between 1 with default_on and 3 with
        // default_off.
        assertEquals(R.drawable.default_on, res(type.getDrawable()));
        app.tap("conn_type_btn");
        assertEquals(3, SharePreference.getOb().getIntConfig("conn_type_key", 0));
        assertEquals(R.drawable.default_off, res(type.getDrawable()));
        app.tap("conn_type_btn");
        assertEquals(1, SharePreference.getOb().getIntConfig("conn_type_key", 0));
        assertEquals(R.drawable.default_on, res(type.getDrawable()));
        // Picking the network opens the system Wi-Fi settings and closes the dialog.
        list.performItemClick(null, 0, 0);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app.current).getNextStartedActivity().getAction());
        assertNull(app.dialog());

        app.tap("net_setting_btn").tap("bt_tag");
        ListView btList = (ListView) app.find("list_view");
        // The name filter drops "Phone", so two entries remain once both adverts are in.
        assertTrue(app.until(5000, () -> btList.getAdapter().getCount() == 2));
        // The list order is not fixed, so the index of BLU-B is found first.
        int b = "BLU-B".equals(((NetItemInfo) btList.getAdapter().getItem(0)).sName) ? 0 : 1;
        assertEquals("FISH-A", ((NetItemInfo) btList.getAdapter().getItem(1 - b)).sName);
        btList.performItemClick(null, b, b);
        assertTrue(app.until(5000, () -> "00:11:22:33:44:66".equals(SharePreference.getOb().getStringConfig("bt_mac_key", ""))));
        // The picked entry shows state 2 once its MAC is stored.
        assertEquals(2, ((NetItemInfo) btList.getAdapter().getItem(b)).nConnState);
        // On the BT tab the button makes Bluetooth the default, and the icon turns on.
        app.tap("conn_type_btn");
        assertEquals(3, SharePreference.getOb().getIntConfig("conn_type_key", 0));
        assertEquals(R.drawable.default_on, res(type.getDrawable()));
        assertFalse(shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The dialog's scan thread is read before closing, to check that it ends.
        Thread scan = AppDriver.get(app.dialog(), "mHandlerThread");
        app.tap("close_btn");
        assertNull(app.dialog());
        // Close removes every scan callback.
        assertTrue(shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue("scan thread ends", app.until(2000, () -> !scan.isAlive()));
        // fish finding now connects the picked device over Bluetooth
        app.agree();
        app.tap("devices_btn");
        assertTrue(app.until(5000, () -> gatts.size() > 0));
        // The picked BLU-B is connected although FISH-A also matches.
        assertEquals("00:11:22:33:44:66", gattMac(0));
    }

    /** A TBOX with device id 0: the hint without cancel, no main screen; OK stops the service (BYE to the device). */
    @Test
    public void tboxWithoutDeviceId() throws Exception {
        Device dev = device("TBOX");
        // Device id 0 makes the TBOX connect end in the hint rather than the main screen.
        dev.setDevId(0);
        start(dev);
        app.agree();
        app.tap("devices_btn");
        assertTrue(app.until(8000, () -> app.dialog() instanceof ConfirmDialog));
        assertEquals(str(R.string.fd1000_conn_hint), app.text("dialog_text"));
        assertEquals(View.GONE, app.find("cancel_btn").getVisibility());
        app.tap("ok_btn");
        // The device's last command is polled until it is 0x8C after OK.
        assertTrue(app.until(3000, () -> dev.getLastCommand() == 0x8C));
        // After 4 s more the app is still on the start screen and disconnected.
        app.idle(4000);
        assertTrue(app.current instanceof ProductActivity);
        assertEquals(EConnState.disconnect, ConfigInfo.eConnState);
    }

    /** A SHIP on first use shows the operation hints before the main screen, twice, counting frist_use up. */
    @Test
    public void shipFirstUseShowsHints() throws Exception {
        // A fresh frist_use, so the four hint pages come first.
        start(device("SHIP"));
        app.agree();
        app.tap("devices_btn");
        assertTrue(app.until(8000, () -> app.current instanceof OperHintActivity));
        assertEquals("1/4", app.text("oper_page_text"));
        // Three next taps move 1/4 to 4/4; a fourth finishes and opens the main screen.
        app.tap("next_btn").tap("next_btn").tap("next_btn");
        assertEquals("4/4", app.text("oper_page_text"));
        app.tap("next_btn");
        assertTrue(app.current instanceof MainActivity);
        assertEquals(1, SharePreference.getOb().getIntConfig("frist_use", 0));

        FishService.getOb().exit();
        // The SHIP device is still running and its port is still stored, so start(null) reconnects
        // to it.
        start(null);
        app.tap("devices_btn");
        assertTrue(app.until(8000, () -> app.current instanceof OperHintActivity));
        // Skip also counts frist_use up, to 2.
        app.tap("skip_btn");
        assertTrue(app.current instanceof MainActivity);
        assertEquals(2, SharePreference.getOb().getIntConfig("frist_use", 0));

        FishService.getOb().exit();
        start(null);
        app.tap("devices_btn");
        // At 2 the hints are no longer shown and the count stays.
        assertTrue(onMain());
        assertEquals(2, SharePreference.getOb().getIntConfig("frist_use", 0));
    }

    /** Back on the start screen stops a pending connect, the phone positioning and finishes. */
    @Test
    public void backStopsServiceAndFinishes() throws Exception {
        start(device("TPOD"));
        app.agree();
        com.welvivel.fishfinder.map.MapManager.getOb().setLocationListener(null);
        android.location.LocationManager lm = (android.location.LocationManager) app.current.getSystemService(Context.LOCATION_SERVICE);
        // Agreeing started location updates, which Back must stop.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // performClick starts a connect that is still pending when Back comes.
        app.find("devices_btn").performClick();
        app.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.current.isFinishing());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Within 2 s neither the main screen nor a dialog comes from the stopped connect.
        assertFalse(app.until(2000, () -> app.current instanceof MainActivity || app.dialog() != null));
        // Six seconds more still bring no dialog; the finishing ProductActivity stays current.
        app.idle(6000);
        assertTrue(app.current instanceof ProductActivity);
        assertNull(app.dialog());
    }
}
