/*
 * Runs the app's server-facing screens under Robolectric against a local HTTP server that each
 * test starts afresh. Test data goes in through the app's own upload calls on a worker thread, or
 * through direct HTTP posts. The screens are then opened from the drawer and checked: the nearest
 * Wi-Fi map markers, the account create, update, logout and login flow, avatar pictures, push
 * messages turned into notifications, and the contributors web page. Server answers come back off
 * the main thread, so each check polls with LocalServer.until instead of asserting at once. Names
 * and message texts carry a per-run tag so that checks match only this run's items.
 */
package ec.europa.eu.smartmonitor.UI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.IntFunction;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentBase;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentDetail;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentMain;
import ec.europa.eu.smartmonitor.UI.fragments.AvatarFragmentTabs;
import ec.europa.eu.smartmonitor.UI.fragments.ContributorsFragment;
import ec.europa.eu.smartmonitor.UI.fragments.NearestWifiFragment;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.AvatarInfoResponse;
import ec.europa.eu.smartmonitor.rest.gson.LocationStructure;
import ec.europa.eu.smartmonitor.rest.gson.StrengthMeasurementsRequest;
import ec.europa.eu.smartmonitor.rest.gson.WifiInfoRequest;
import ec.europa.eu.smartmonitor.rest.gson.WifiStrengthMeasureStructure;
import ec.europa.eu.smartmonitor.services.MonitorService;
import ec.europa.eu.smartmonitor.utils.Avatar;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 13, 14 and 16: the screens that talk to the server, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The Robolectric application, used both as a plain Context and, cast to Application, for its
     * shadow.
     */
    private Context ctx;
    /**
     * Handle returned by LocalServer.start; its url() is the base for direct posts and for the
     * page the contributors screen is expected to load.
     */
    private StandInServer server;
    /**
     * The last six decimal digits of the nano clock, e.g. 123456789012 % 1000000 gives "789012".
     * It is appended to SSIDs, user names and push texts, and notifications() keeps only texts
     * that end with it.
     */
    private final String tag = Long.toString(System.nanoTime() % 1000000);

    @Before
    public void setUp() {
        // Each test gets a fresh local server, started before the monitor service.
        ctx = RuntimeEnvironment.getApplication();
        server = LocalServer.start(ctx);
        MonitorService.start((Application) ctx);
    }

    /** Uploads a Wi-Fi network with one measure at lat/lon, through the app's upload calls (on a worker thread). */
    private void upload(String ssid, boolean open, double lat, double lon) {
        // done[0] marks that the worker has finished, whatever the outcome; done[1] holds whether
        // both uploads were accepted. Arrays are used because the lambda can only capture
        // effectively final locals.
        final boolean[] done = {false, false};
        new Thread(() -> {
            Functional f = Functional.Instance(ctx);
            WifiInfoRequest w = new WifiInfoRequest();
            // Derived from the SSID's hash, so the same SSID always gives the same BSSID and
            // source id; a negative hash gives eight hex digits, e.g. -1 becomes "ffffffff".
            w.bssid = Integer.toHexString(ssid.hashCode());
            w.ssid = ssid;
            w.signalsourceid = "WIFI-" + w.bssid;
            w.opened = open;
            w.datetime = new Date();
            WifiStrengthMeasureStructure m = new WifiStrengthMeasureStructure();
            m.signalsourceid = w.signalsourceid;
            m.time = new Date();
            m.level = -60;
            m.location = new LocationStructure();
            m.location.loclat = lat;
            m.location.loclng = lon;
            StrengthMeasurementsRequest r = new StrengthMeasurementsRequest();
            r.cellMeasureStructures = new ArrayList<>();
            r.wifiMeasureStructures = Collections.singletonList(m);
            try {
                // With && the measurement is sent only if the source was accepted; an exception
                // leaves done[1] false.
                done[1] = f.sendWifiSourceAndBlockForResponse(w) && f.sendMeasurementsAndBlockForResponse(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set outside the try so the wait below ends even after an exception, and the
            // assertion then fails instead of hanging.
            done[0] = true;
        }).start();
        LocalServer.until(() -> done[0]);
        assertTrue(done[1]);
    }

    /**
     * Returns "" when no dialog has been shown yet, so polling callers can compare with equals and
     * need no null check.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Three uploads: an open network near the fallback centre, a closed one next to it, and an
     * open one far away at 46.5, 9.5. Only the first may become a marker.
     */
    @Test
    public void nearestWifiMapShowsUploadedOpenNetworksInView() {
        // the map opens at the code's fallback centre when no location is known
        upload("Cafe-" + tag, true, 45.8090, 8.6300);
        upload("Closed-" + tag, false, 45.8085, 8.6310);
        upload("Far-" + tag, true, 46.5, 9.5);
        MainUIActivity a = Drawer.open(R.id.action_nearest_wifi, NearestWifiFragment.class);
        // Holds the map handed over asynchronously by getMapAsync, which a local variable could
        // not receive from the lambda.
        GoogleMap[] map = {null};
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_scene).getChildFragmentManager()
                .findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        // Markers appear only after the screen has queried the server, so the test waits for at
        // least one before reading titles.
        LocalServer.until(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        List<String> titles = new ArrayList<>();
        for (Marker m : map[0].getMarkers()) titles.add(m.getTitle());
        assertTrue(titles.toString(), titles.contains("Cafe-" + tag));
        // The closed network must be filtered out for not being open, and the far one for lying
        // outside the first view.
        assertTrue(titles.toString(), !titles.contains("Closed-" + tag) && !titles.contains("Far-" + tag));
    }

    @Test
    public void leavingNearestWifiEndsItsLocationUpdatesAndMap() {
        // With fine location granted and the network provider enabled, the nearest Wi-Fi screen is
        // expected to register itself as a location listener.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainUIActivity a = Drawer.open(R.id.action_nearest_wifi, NearestWifiFragment.class);
        Fragment screen = a.getSupportFragmentManager().findFragmentById(R.id.main_scene);
        assertTrue(shadowOf(location).getLocationUpdateListeners().contains(screen));
        Drawer.pick(a, R.id.action_history);
        // Runs the fragment change that picking another drawer entry posts to the main looper, so
        // the old screen is really gone before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!shadowOf(location).getLocationUpdateListeners().contains(screen));
        for (Fragment f : a.getSupportFragmentManager().getFragments()) assertTrue(!(f instanceof SupportMapFragment));
    }

    @Test
    public void accountIsCreatedShowsDevicesAndStatsChangesPasswordAndLogsOut() {
        String name = "user" + tag;
        upload("Home-" + tag, true, 45.0, 8.0);
        MainUIActivity a = Drawer.open(R.id.action_avatar, AvatarFragmentMain.class);
        Fragment main = a.getSupportFragmentManager().findFragmentById(R.id.main_scene);
        // Holds whatever fragment currently fills the avatar header. It is re-read on each use
        // because login, update and logout replace that fragment.
        Fragment[] tab = {null};
        Runnable showTab = () -> {
            tab[0] = main.getChildFragmentManager().findFragmentById(R.id.avatar_header);
            LocalServer.until(() -> tab[0].getView() != null);
        };
        // Switches the header's TabHost to tab i, where 0 is login and 1 is create. It then waits
        // for the child fragment tagged with that tab's title, advances the clock past the delayed
        // listener hand-over, and returns the form's view.
        IntFunction<View> form = i -> {
            showTab.run();
            ((TabHost) tab[0].getView()).setCurrentTab(i);
            String t = ctx.getString(i == 0 ? R.string.fragment_avatar_tab_login : R.string.fragment_avatar_tab_create);
            LocalServer.until(() -> tab[0].getChildFragmentManager().findFragmentByTag(t) != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));  // listener handed over after 0.5 s
            return tab[0].getChildFragmentManager().findFragmentByTag(t).getView();
        };

        View create = form.apply(1);
        type(create, R.id.fragment_avatar_username, name);
        type(create, R.id.fragment_avatar_password, "first123");
        ((CheckBox) create.findViewById(R.id.fragment_avatar_associate)).setChecked(true);
        click(create, R.id.fragment_avatar_button_create);
        // Creating the account makes server calls; both the stats and device lists must have
        // adapters before their rows can be read.
        LocalServer.until(() -> a.findViewById(R.id.stat_listview) != null && ((ListView) a.findViewById(R.id.stat_listview)).getAdapter() != null
                && a.findViewById(R.id.device_listview) != null && ((ListView) a.findViewById(R.id.device_listview)).getAdapter() != null);
        assertEquals(1, ((ListView) a.findViewById(R.id.device_listview)).getAdapter().getCount());
        View device = ((ListView) a.findViewById(R.id.device_listview)).getAdapter().getView(0, null, null);
        String linked = ((TextView) device.findViewById(android.R.id.text2)).getText().toString();
        // An empty end date after the dash means the link to this device is still open.
        assertTrue(linked, linked.endsWith("(" + DateFormat.getDateInstance().format(new Date()) + " - )"));  // linked today
        ListAdapter stats = ((ListView) a.findViewById(R.id.stat_listview)).getAdapter();
        // Row 1 counts the single measure that upload() sent at the start of this test.
        assertEquals("1 measure, 0 test, 1pts", ((TextView) stats.getView(1, null, null).findViewById(R.id.stat_value)).getText().toString());
        assertEquals(name, ((TextView) a.findViewById(R.id.fragment_avatar_name)).getText().toString());  // the drawer header follows

        // a password of exactly 8 characters is the new password
        showTab.run();
        // After a successful create, the header holds the detail fragment, which carries the
        // password update and logout buttons.
        assertTrue(tab[0] instanceof AvatarFragmentDetail);
        type(tab[0].getView(), R.id.fragment_avatar_password, "second12");
        click(tab[0].getView(), R.id.fragment_avatar_button_update);
        LocalServer.until(() -> "second12".equals(Avatar.getInstance(ctx).avatarPassword));
        // A new detail fragment instance, different from the one just used, shows that the header
        // was rebuilt after the update.
        LocalServer.until(() -> main.getChildFragmentManager().findFragmentById(R.id.avatar_header) instanceof AvatarFragmentDetail
                && main.getChildFragmentManager().findFragmentById(R.id.avatar_header) != tab[0]);
        showTab.run();
        click(tab[0].getView(), R.id.fragment_avatar_button_logout);
        LocalServer.until(() -> main.getChildFragmentManager().findFragmentById(R.id.avatar_header) instanceof AvatarFragmentTabs);
        assertTrue(!Avatar.getInstance(ctx).isLoggedIn);

        // Creating the same user name again must be refused with the already-used message.
        create = form.apply(1);
        type(create, R.id.fragment_avatar_username, name);
        type(create, R.id.fragment_avatar_password, "other123");
        click(create, R.id.fragment_avatar_button_create);
        LocalServer.until(() -> dialogMessage().equals(ctx.getString(R.string.fragment_avatar_message_user_already_used)));

        // The first login uses the password replaced earlier and must fail; the second uses the
        // new one. Only then may isLoggedIn become true.
        for (String password : new String[]{"first123", "second12"}) {
            View login = form.apply(0);
            type(login, R.id.fragment_avatar_username, name);
            type(login, R.id.fragment_avatar_password, password);
            click(login, R.id.fragment_avatar_button_login);
            if (password.startsWith("first"))  // the old password is refused
                LocalServer.until(() -> dialogMessage().equals(ctx.getString(R.string.fragment_avatar_message_login_ko)));
        }
        LocalServer.until(() -> Avatar.getInstance(ctx).isLoggedIn);
    }

    @Test
    public void aLoadedAccountSurvivesARestartAndADeletedOneDoesNot() {
        // Simulates a loaded account: the login flag is cleared first, so a true value after
        // reload must come from what loadAvatarInfo stored.
        Avatar av = Avatar.getInstance(ctx);
        AvatarInfoResponse info = new AvatarInfoResponse();
        info.username = "user" + tag;
        av.isLoggedIn = false;
        av.avatarPassword = "first123";
        av.loadAvatarInfo(info);
        av.reload();  // as on the next start
        assertTrue(av.isLoggedIn);
        // After delete, a reload must find neither a login nor a user name.
        av.delete();
        av.reload();
        assertTrue(!av.isLoggedIn && av.avatarUserName.isEmpty());
    }

    @Test
    public void cameraPhotoBecomesASquareAvatarAndAGalleryPhotoComesUpright() throws Exception {
        MainUIActivity a = Drawer.open(R.id.action_avatar, AvatarFragmentMain.class);
        // A 160x80 picture, wider than tall, so both the square crop and the later rotation show
        // in the sizes.
        Bitmap photo = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        // Feeds the activity the camera's result directly, with the picture in the "data" extra
        // where the camera puts its thumbnail.
        a.onActivityResult(AvatarFragmentBase.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Bitmap icon = Avatar.getInstance(ctx).getAvatarIcon(true);
        // The 160x80 picture has to come out as a 72x72 square icon.
        assertEquals("72x72", icon.getWidth() + "x" + icon.getHeight());

        // the same photo in the gallery, stored sideways with EXIF "rotate 90"
        File file = new File(ctx.getCacheDir(), "sideways.jpg");
        try (OutputStream o = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri picked = Uri.parse("content://gallery/photos/7");
        // Any query on the picked URI gets a cursor whose every column is index 0 and returns the
        // JPEG's path, so the app resolves the gallery item to that file.
        shadowOf(ctx.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return file.getPath(); }
            @Override public void close() { }
        });
        Bitmap upright = AvatarFragmentMain.getBitmapFromCameraData(new Intent().setData(picked), a);
        // The EXIF rotation swaps the sides: 160x80 stored sideways comes back as 80x160.
        assertEquals("80x160", upright.getWidth() + "x" + upright.getHeight());
    }

    @Test
    public void pushMessageBecomesNotificationThatOpensMessageActivity() throws Exception {
        // The text before the first colon becomes the title, so "Maintenance:Down at 10:30 …"
        // gives the title "Maintenance", and the colon in "10:30" stays in the text.
        post("/admin/pushmessage", "{\"text\":\"Maintenance:Down at 10:30 " + tag + "\"}");
        ActivityController<MainUIActivity> c = Robolectric.buildActivity(MainUIActivity.class).setup();
        LocalServer.until(() -> notifications().size() == 1);
        tap("Maintenance", "Down at 10:30 " + tag);

        // the next resume brings only what came after the last message seen, and its tap shows it
        post("/admin/pushmessage", "{\"text\":\"Back at " + tag + "\"}");
        // The resume fetches again and should add only the newer message, making two
        // notifications.
        c.pause().resume();
        LocalServer.until(() -> notifications().size() == 2);
        // A further resume with nothing new on the server must leave the count at two; a second of
        // clock time is let run before the count is checked.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, notifications().size());
        // This message has no colon, so its title is expected to be the default one.
        tap("Smart Radio Monitor Message", "Back at " + tag);
    }

    /**
     * Fires the content intent of each notification whose text matches. It then builds the
     * activity that intent started and checks its title and text fields.
     */
    private void tap(String title, String text) throws Exception {
        for (Notification n : notifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) n.contentIntent.send();
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class, shadowOf((Application) ctx).getNextStartedActivity()).setup().get();
        assertEquals(title, ((TextView) m.findViewById(R.id.message_title)).getText().toString());
        assertEquals(text, ((TextView) m.findViewById(R.id.message_text)).getText().toString());
    }

    /**
     * Reads every notification from the shadow manager and keeps those whose text ends with this
     * run's tag.
     */
    private List<Notification> notifications() {
        List<Notification> mine = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(tag)) mine.add(n);
        return mine;
    }

    @Test
    public void contributorsPageIsTheServersPageWithTheToken() throws Exception {
        boolean[] updated = {false};
        // The configuration is loaded first because the contributors screen builds its URL from
        // it.
        Functional.Instance(ctx).updateConfiguration(ok -> updated[0] = ok);  // as the start does
        LocalServer.until(() -> updated[0]);
        MainUIActivity a = Drawer.open(R.id.action_contributors, ContributorsFragment.class);
        WebView web = (WebView) a.findViewById(R.id.Webview);
        LocalServer.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(server.url() + "/Contributors/mobile", shadowOf(web).getLastLoadedUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Replays the extra headers the WebView was given, which include the token, on a direct
        // request, so the server's answer to that exact request can be checked.
        for (Map.Entry<String, String> h : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) page.setRequestProperty(h.getKey(), h.getValue());
        assertEquals(200, page.getResponseCode());
        // The "\\A" delimiter makes next() return the whole body in one token.
        assertTrue(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("Contributors"));
    }

    /**
     * Posts JSON to a server path; setDoOutput turns the request into a POST, and any answer other
     * than 200 fails the test.
     */
    private void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
