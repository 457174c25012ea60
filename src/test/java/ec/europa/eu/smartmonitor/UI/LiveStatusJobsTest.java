/*
 * Checks the home screen's live radio tiles and the panes they open, with Robolectric shadows
 * supplying the telephony, Wi-Fi, connectivity and Bluetooth state. The @Before method fills these
 * shadows, starts the monitor service and builds the main activity. Each test then changes a
 * shadow, sends the matching broadcast or signal update, drains the main looper and reads the view
 * tree. texts() flattens a view's text so assertions can search it, tile() reaches the home
 * screen's child fragments, and drawn() counts text drawn on a canvas to check graph labels. JUnit
 * builds a fresh test object per method, so the fields start anew for each test.
 */
package ec.europa.eu.smartmonitor.UI;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.UI.fragments.CellDetailInfoMain;
import ec.europa.eu.smartmonitor.UI.fragments.ConnectionDetailInfoMain;
import ec.europa.eu.smartmonitor.UI.fragments.ConnectionDetailInfoNoConnection;
import ec.europa.eu.smartmonitor.UI.fragments.ConnectionDetailInfoWifi;
import ec.europa.eu.smartmonitor.UI.fragments.MainStatusFragment;
import ec.europa.eu.smartmonitor.UI.fragments.WifiGraphFragment;
import ec.europa.eu.smartmonitor.glib.PowerLevelBar;
import ec.europa.eu.smartmonitor.services.MonitorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 8 and 9: the home screen's live radio status from the monitor service, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class LiveStatusJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainUIActivity main;
    /**
     * Shadow of the telephony manager, kept so tests can change the signal strength and serving
     * cell after setup.
     */
    private ShadowTelephonyManager phone;
    /**
     * A single GSM strength with RSSI -89 is used both in the cell info and in every
     * signalChanges() update, so both report the same level.
     */
    private final CellSignalStrengthGsm gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build();

    @Before
    public void phoneAndHomeScreen() {
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The EDGE network type and operator code 22201 agree with the cell identity below: MCC
        // 222, MNC 01, cid 4242 and lac 17.
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        phone.setNetworkOperator("22201");
        phone.setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder().setCellSignalStrength(gsm)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(4242).setLac(17).setMcc("222").setMnc("01").build())
                .build()));
        phone.setServiceState(ServiceStateBuilder.newBuilder().setOperatorName("Tel Net", "TN", "22201").build());
        // The serving-cell location repeats lac 17 and cid 4242, so the location and the cell info
        // describe the same cell.
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(17, 4242);
        phone.setCellLocation(location);
        // Two scan results on different bands: 2437 MHz is channel 6 in 2.4 GHz and 5180 MHz lies
        // in 5 GHz, and the home screen splits them into separate tiles.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Lab", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
                ShadowScanResult.newInstance("Roof5", "00:11:22:33:44:66", "[ESS]", -70, 5180)));
        // The Bluetooth permission is granted before the adapter is touched; the two bonded
        // devices give the count of 2 checked on the home tile.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setState(BluetoothAdapter.STATE_ON);
        shadowOf(bt).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01"), ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02"))));
        // The service starts only after every shadow is filled, so its first readings already see
        // them; the final idle runs whatever the activity posted during setup.
        MonitorService.start(app);
        main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone reports a new signal strength while the screen is shown. */
    private void signalChanges() {
        // Pushes a fresh SignalStrength holding the same GSM entry; the idle lets the listeners on
        // the main looper handle it.
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(gsm)).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone joins the Wi-Fi network "Lab"; the service reports it. */
    private void wifiConnects() {
        // Sets the connection info to SSID Lab and makes Wi-Fi the active connected network, then
        // broadcasts a network-state change and idles so the registered receivers react.
        WifiInfo lab = ShadowWifiInfo.newInstance();
        shadowOf(lab).setSSID("Lab");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(lab);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up a tile by id among the child fragments of the fragment in the main scene, so it
     * finds tiles only while the home screen is shown.
     */
    private Fragment tile(int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_scene).getChildFragmentManager().findFragmentById(id);
    }

    /**
     * Depth-first concatenation of every TextView's text, each followed by '|'. A TextView is not
     * searched further and other non-group views add nothing, so two labels 'Tel Net' and 'EDGE'
     * give 'Tel Net|EDGE|'.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void homeShowsOperatorSignalWifiBandsAndBluetooth() {
        signalChanges();
        View mobile = tile(R.id.ss_mobileNetwork).getView();
        assertTrue(texts(mobile), texts(mobile).contains("Tel Net"));
        PowerLevelBar bar = (PowerLevelBar) mobile.findViewById(R.id.msn_signal_strength);
        assertEquals(bar.getMaxLevel(), bar.getLevel());  // -89 dBm GSM: the top level
        // band24 is read from the 2.4 GHz tile and band5 from the 5 GHz tile; each must list only
        // the network on its own band.
        String band24 = texts(tile(R.id.ss_wifi_Graph_2).getView()), band5 = texts(tile(R.id.ss_wifi_Graph).getView());
        assertTrue(band24, band24.contains("Lab") && !band24.contains("Roof5"));
        assertTrue(band5, band5.contains("Roof5") && !band5.contains("Lab"));
        assertEquals("2", ((TextView) tile(R.id.ss_bluetooth).getView().findViewById(R.id.bti_status_text)).getText().toString());
    }

    @Test
    public void tappingABandOpensItFullScreenAndTappingANetworkPicksIt() {
        // Clicking the graph of the 2.4 GHz tile replaces the home screen with a full-screen
        // WifiGraphFragment.
        tile(R.id.ss_wifi_Graph_2).getView().findViewById(R.id.wg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment full = main.getSupportFragmentManager().findFragmentById(R.id.main_scene);
        assertTrue(full instanceof WifiGraphFragment);
        ViewGroup graph = (ViewGroup) full.getView().findViewById(R.id.wg);
        // Finds the graph child whose text mentions Lab; if none does, lab stays null and the
        // centre computation below fails.
        View lab = null;
        for (int i = 0; i < graph.getChildCount(); i++)
            if (texts(graph.getChildAt(i)).contains("Lab")) lab = graph.getChildAt(i);
        // Centre of Lab's child within the graph, which is where the touches are dispatched.
        float x = (lab.getLeft() + lab.getRight()) / 2f, y = (lab.getTop() + lab.getBottom()) / 2f;
        // One tap is a down and an up at the same point 50 ms apart, then an idle so the graph's
        // handler runs; the same tap is reused for every case below.
        Runnable tapLab = () -> {
            long now = SystemClock.uptimeMillis();
            graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        };
        tapLab.run();
        // With no saved networks, the tap falls back to the system network picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(main).getNextStartedActivity().getAction());

        // a saved network is connected to, the one of that very name
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Lab2 is saved before Lab and labId keeps the last id returned, which is Lab's; that id
        // being the one enabled shows the match is on the whole name, not on the prefix.
        int labId = -1;
        for (String saved : new String[]{"Lab2", "Lab"}) {
            WifiConfiguration c = new WifiConfiguration();
            // Saved SSIDs are written in double quotes, the form WifiConfiguration uses for named
            // networks.
            c.SSID = "\"" + saved + "\"";
            labId = wifi.addNetwork(c);
        }
        tapLab.run();
        assertEquals(labId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        shadowOf(main).getNextStartedActivity();  // the picker, as the stand-in's disconnect() fails

        // a tap on the network the phone is connected to leaves the connection as it is
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Lab");
        shadowOf(wifi).setConnectionInfo(connected);
        tapLab.run();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Lab (channel 6) scanned again, then gone: its channel number leaves the axis
        assertEquals(1, drawn(graph, "6"));
        // Two scan broadcasts: the first with Lab still present, the second after the results are
        // emptied. The channel label must be gone only after the second.
        for (boolean gone : new boolean[]{false, true}) {
            if (gone) shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, drawn(graph, "6"));
    }

    /**
     * Draws the view once onto a new canvas, whose legacy shadow records each text draw, and
     * counts the draws whose text equals the given string exactly.
     */
    private static int drawn(View v, String text) {
        Canvas canvas = new Canvas();
        v.draw(canvas);
        ShadowLegacyCanvas drawing = Shadow.extract(canvas);
        int n = 0;
        for (int i = 0; i < drawing.getTextHistoryCount(); i++)
            if (text.equals(drawing.getDrawnTextEvent(i).text)) n++;
        return n;
    }

    @Test
    public void homeScreenListensForWifiChangesOnlyWhileShown() {
        // The home screen is left for history and reached again with back, so over its life it
        // registers its receiver a second time.
        Drawer.pick(main, R.id.action_history);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts receivers whose class is nested in MainStatusFragment; exactly one after the
        // round trip shows the first registration did not outlive the screen that made it.
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getEnclosingClass() == MainStatusFragment.class) receivers++;
        assertEquals(1, receivers);
    }

    @Test
    public void connectionDetailsShowTheWifiConnectionAndTheExternalAddressFromTheServer() {
        LocalServer.start(app);
        // Wi-Fi is made the active network before the pane opens, so the detail slot should get
        // the Wi-Fi pane.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ListView menu = (ListView) main.findViewById(R.id.top_menu);
        // Clicks the connection-info item of the top menu without stopping at the first match.
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.action_connection_info) menu.performItemClick(null, i, i);
        LocalServer.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_scene) instanceof ConnectionDetailInfoMain);
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.main_scene);
        LocalServer.until(() -> ((TextView) details.getView().findViewById(R.id.txt_network_externapip_value)).getText().toString()
                .equals("127.0.0.1"));
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.dt_detail_placeholder) instanceof ConnectionDetailInfoWifi);
    }

    @Test
    public void tappingTheMobileTileShowsTheServingCell() {
        // A click on the whole mobile tile opens the serving-cell pane in the main scene.
        tile(R.id.ss_mobileNetwork).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment cell = main.getSupportFragmentManager().findFragmentById(R.id.main_scene);
        assertTrue(cell instanceof CellDetailInfoMain);
        signalChanges();
        String shown = texts(cell.getView());
        // The cid 4242, the lac 17 and the RSSI -89 from setup must all appear in the pane's text.
        assertTrue(shown, shown.contains("4242") && shown.contains("17") && shown.contains("-89"));

        // the phone moves to another serving cell while the pane is shown
        GsmCellLocation next = new GsmCellLocation();
        // The pane shows the new location as lac then cid, so lac 18 and cid 5151 read '18 /
        // 5151'.
        next.setLacAndCid(18, 5151);
        phone.setCellLocation(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(cell.getView()), texts(cell.getView()).contains("18 / 5151"));
    }

    @Test
    public void connectionLineOfTheHomeScreenFollowsTheServiceAfterComingBack() {
        // Opening the cell pane and coming back with back rebuilds the home screen's tiles before
        // the Wi-Fi change arrives.
        tile(R.id.ss_mobileNetwork).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The connection line must follow a change made after the return, which shows its listener
        // is active again.
        wifiConnects();
        assertEquals("Lab", ((TextView) tile(R.id.ss_actualconnection).getView().findViewById(R.id.txt_connection_info)).getText().toString());
    }

    @Test
    public void connectionDetailsOpenedWithoutANetworkFollowOneThatConnects() {
        // With no active network, the detail slot holds the no-connection pane.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Drawer.pick(main, R.id.action_connection_info);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.main_scene);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.dt_detail_placeholder) instanceof ConnectionDetailInfoNoConnection);
        // After the Wi-Fi broadcast, the same details fragment swaps in the Wi-Fi pane and fills
        // its network slot without being reopened.
        wifiConnects();
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.dt_detail_placeholder) instanceof ConnectionDetailInfoWifi);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.dt_network_placeholder) != null);
    }
}
