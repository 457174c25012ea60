package ec.europa.eu.smartmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import ec.europa.eu.smartmonitor.UI.MainUIActivity;
import ec.europa.eu.smartmonitor.UI.SplashActivity;
import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.services.MonitorService;
import server.StandInServer;

/**
 * Starts the app as its host does (here Robolectric plays the phone) and prints what the main screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SmartMonitorConstants.SP_KEY_ESMPARS_UPLOAD_SERVER, server.url()).commit();
        // the phone's part: it binds the monitoring service, and the user grants what the splash asks for
        MonitorService.start(app);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final View disclaimer = splash.findViewById(R.id.splash_disclaimerParent);
        // Waits, running the main looper, for the splash to show its disclaimer before clicking
        // anything in it.
        LocalServer.until(() -> disclaimer.getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.splash_disclaimerCheck).performClick();
        splash.findViewById(R.id.splash_next).performClick();
        // Waits until the splash has queued the activity it starts, which the next line takes
        // over.
        LocalServer.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Built from the splash's started intent, so the main activity sees whatever extras the
        // splash put in.
        MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Two seconds of looper clock let delayed posts from setup run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        System.out.println("Server stand-in: " + server.url());
        System.out.println("Title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Drawer:");
        for (int id : new int[] {R.id.top_menu, R.id.bottom_menu}) {
            ListView list = main.findViewById(id);
            for (int i = 0; i < list.getCount(); i++) System.out.println("  " + ((MenuItem) list.getItemAtPosition(i)).getTitle());
        }
        System.out.println("Home screen tiles:");
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.main_scene);
        for (Fragment tile : home.getChildFragmentManager().getFragments())
            System.out.println("  " + tile.getClass().getSimpleName() + ":" + texts(tile.getView()));
        server.stop();
    }

    /**
     * A TextView, Buttons and other subclasses included, adds its text as " [text]" only when
     * shown and non-empty.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return v.isShown() && ((TextView) v).length() > 0 ? " [" + ((TextView) v).getText() + "]" : "";
        // Groups concatenate their children depth-first, and views of any other kind add nothing;
        // e.g. a visible "Wi-Fi" label and a hidden "4G" one give " [Wi-Fi]".
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}
