/*
 * Drives SplashActivity under Robolectric until it starts MainUIActivity, then builds that screen
 * and checks its menu has entries. On a first start, permissions are denied, the explanation
 * dialog is accepted, and the request is answered as granted. The disclaimer from the server must
 * then be ticked before Next starts the main screen. A later start must reach the main screen
 * without showing the disclaimer, and so must a start whose upload server address points at a
 * closed port.
 */
package ec.europa.eu.smartmonitor.UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.services.MonitorService;
import server.StandInServer;

/** Job 1: the launcher's splash asks, loads the configuration and the disclaimer, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    /**
     * The HTML last loaded into the disclaimer view, captured by start(true) for comparison with
     * the server's text.
     */
    private String shownDisclaimer;

    @Before
    public void install() {
        app = RuntimeEnvironment.getApplication();
        MonitorService.start(app);
    }

    /** Launches the splash and opens the main screen it starts; a first start asks for permissions and the disclaimer. */
    private void start(boolean first) {
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        // Denied up front so the splash has to ask for both permissions.
        if (first) shadowOf(app).denyPermissions(asked);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (first) {
            LocalServer.until(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            assertArrayEquals(asked, request.requestedPermissions);
            // Consumes the system's permission screen intent, so the next started activity read
            // later is the main screen.
            shadowOf(splash).getNextStartedActivity(); // the system's permission screen, answered here
            shadowOf(app).grantPermissions(asked);
            // Answers the request as the system would, with both permissions granted.
            splash.onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        final View disclaimer = splash.findViewById(R.id.splash_disclaimerParent);
        // Either the disclaimer shows or the splash has already moved on; the assertion below
        // tells which was expected.
        LocalServer.until(() -> disclaimer.getVisibility() == View.VISIBLE || shadowOf(splash).peekNextStartedActivity() != null);
        if (first) {
            View next = splash.findViewById(R.id.splash_next);
            // Next stays disabled until the disclaimer box is ticked.
            assertFalse(next.isEnabled());
            shownDisclaimer = shadowOf((WebView) splash.findViewById(R.id.splash_disclaimerContent)).getLastLoadDataWithBaseURL().data;
            splash.findViewById(R.id.splash_disclaimerCheck).performClick();
            next.performClick();
            LocalServer.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        }
        // The disclaimer may be visible only on a first start.
        assertEquals(first, disclaimer.getVisibility() == View.VISIBLE);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainUIActivity.class.getName(), started.getComponent().getClassName());
        MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class, started).setup().get();
        assertTrue(((ListView) main.findViewById(R.id.top_menu)).getCount() > 0);
    }

    @Test
    public void firstStartShowsTheDisclaimerAndLaterStartsGoStraightOn() {
        StandInServer server = LocalServer.start(app);
        // The added %, # and é would change if the text were URL-decoded, so the shown disclaimer
        // must equal the server's text exactly.
        server.disclaimer = server.disclaimer.replace("</p>", " 100% kept, #1 in café</p>");  // shown as text, not URL-decoded
        start(true);
        assertEquals(server.disclaimer, shownDisclaimer);
        LocalServer.start(app); // a new process: the app ends its own on exit
        start(false);
    }

    @Test
    public void startWithTheServerUnreachableStillReachesTheMainScreen() throws IOException {
        LocalServer.start(app);
        // Port 0 picks a free port; closing it at once leaves nothing listening there, so
        // connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // commit() writes synchronously, so the setting is in place before the splash reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SmartMonitorConstants.SP_KEY_ESMPARS_UPLOAD_SERVER, "http://127.0.0.1:" + closed.getLocalPort()).commit();
        start(true);
    }
}
