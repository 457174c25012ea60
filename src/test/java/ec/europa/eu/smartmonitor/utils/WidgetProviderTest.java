/*
 * Places a widget for WidgetProvider with no active network, then sets a Wi-Fi connection and
 * saves through the configure activity. It then checks the texts, level image and click target the
 * widget shows. The Host shadow sends provider-wide updates to every placed widget and applies
 * partial updates onto the views already shown. The last part rebuilds views on each update and
 * checks that a status-icon update and a full update each keep what the other set.
 */
package ec.europa.eu.smartmonitor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.UI.SplashActivity;
import ec.europa.eu.smartmonitor.UI.WidgetConfigureActivity;

/** Job 18: the home-screen widget, placed and configured, shows the connection and opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.Host.class)
public class WidgetProviderTest {

    /** The widget host's part: an update for the provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the provider's placed widget ids and hands the views to the ids-based
            // update, so every widget of that provider receives them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // Reapplies the views onto each widget's current view instead of replacing it. Only
            // what the partial update sets changes.
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void configuredWidgetShowsTheWifiWithItsLevelAndStatusIconAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when the widget is created, so its first view shows the
        // no-connection text.
        shadowOf(cm).setActiveNetworkInfo(null);
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        assertEquals(app.getString(R.string.connection_info_noconneciton), text(shadowOf(widgets).getViewFor(id), R.id.appwidget_info_one));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is given in quotes and is shown as home without them. The -25 RSSI and the 72
        // link speed are shown as "-25 dBm" and "72 Mb/s" with image level5.
        shadowOf(wifi).setSSID("\"home\"");
        shadowOf(wifi).setRssi(-25);
        shadowOf(wifi).setLinkSpeed(72);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The configure activity gets the placed widget's id through the standard extra, and setup
        // runs it through create, start and resume.
        Activity configure = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Saving finishes the configuration with RESULT_OK, and after that the widget shows the
        // Wi-Fi connection.
        configure.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("home", text(widget, R.id.appwidget_info_one));
        assertEquals("72 Mb/s", text(widget, R.id.appwidget_info_two));
        assertEquals("-25 dBm", text(widget, R.id.appwidget_power));
        assertEquals(R.drawable.level5, shadowOf(((ImageView) widget.findViewById(R.id.strength_image)).getDrawable()).getCreatedFromResId());
        // A click anywhere on the widget layout starts SplashActivity.
        widget.findViewById(R.id.widget_all_layout).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a status icon keeps the shown connection, and the next update keeps the icon
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);  // as a host rebuilt from the views last sent
        // Only the status icon is updated here, and the connection text is still "home"
        // afterwards.
        new WidgetHelper(app, null).updateWidgetStatusIcon(widgets, R.drawable.ic_ok);
        assertEquals("home", text(shadowOf(widgets).getViewFor(id), R.id.appwidget_info_one));
        // A full update of the same widget keeps the ic_ok icon set just before.
        WidgetProvider.updateAppWidget(app, widgets, id);
        assertEquals(R.drawable.ic_ok, shadowOf(((ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.icon_image)).getDrawable()).getCreatedFromResId());
    }
}
