/*
 * Exercises the About, Settings and back/exit behaviour of the main activity through its drawer.
 * Each test starts the local server and the monitor service, builds the main activity and drains
 * the main looper. shown() and title() then read the fragment in the main scene and the toolbar
 * title. The settings test builds SettingsActivity from the intent the drawer started, changes
 * preferences through their list dialogs, and checks both the stored values and the configuration
 * read back through the moderator singleton.
 */
package ec.europa.eu.smartmonitor.UI;

import static ec.europa.eu.smartmonitor.common.SmartMonitorConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.UI.fragments.AboutFragment;
import ec.europa.eu.smartmonitor.UI.fragments.ConnectionDetailInfoMain;
import ec.europa.eu.smartmonitor.UI.fragments.MainStatusFragment;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.glib.UITableView;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;
import ec.europa.eu.smartmonitor.services.MonitorService;
import ec.europa.eu.smartmonitor.services.MonitoringServiceConfiguration;
import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;

/** Jobs 15 (About), 17 (Settings) and 19 (Back and exit), from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainUIActivityTest {
    private MainUIActivity main;

    @Before
    public void openMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer.start(app);
        MonitorService.start(app);
        main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
        idle();
    }

    /**
     * Runs all work queued on the main looper; it is called after every action that posts UI work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_scene);
    }

    private CharSequence title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void aboutShowsTheFactsOpensTheContactLinksAndSwitchesServerOnTheSeventhTap() {
        Drawer.pick(main, R.id.action_about);
        idle();
        View about = shown().getView();
        assertTrue(shown() instanceof AboutFragment);
        UITableView contact = about.findViewById(R.id.table_view_contact);
        UITableView info = about.findViewById(R.id.table_view_appinfo);
        // The contact table has five rows, and row 1 of the app-info table shows the device id
        // computed from the activity.
        assertEquals(5, contact.getChildCount());
        assertEquals(new DeviceAuthParameters(main).getDeviceId(),
                ((TextView) info.getChildAt(1).findViewById(R.id.uitableview_subtitle)).getText().toString());

        // Row 1 of the contact table opens the website string in a view intent, while the first
        // info row starts nothing.
        contact.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(main.getString(R.string.about_website_content), open.getDataString());
        info.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // The mode is read before the taps so the last check can expect it flipped.
        boolean test = ConfigurationHelper.isApplicationRunningInTest(main);
        View logo = about.findViewById(R.id.logo_image);
        // Six logo taps show no dialog; the seventh brings up the switch dialog, and its positive
        // button toggles the test mode.
        for (int i = 0; i < 6; i++) logo.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        logo.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(!test, ConfigurationHelper.isApplicationRunningInTest(main));
    }

    @Test
    public void settingsAreStoredWithTheirTypesAndApplied() {
        Drawer.pick(main, R.id.action_settings);
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // Entries are picked by index in each list dialog: contribution entry 2, upload-mode entry
        // 2 and battery entry 3, then one tap on the Wi-Fi switch.
        choose(settings, SP_KEY_ESMPARS_CONTRIBUTION_USER, 2);
        choose(settings, SP_KEY_ESMPARS_UPLOAD_MODE_USER, 2);
        choose(settings, SP_KEY_ESMPARS_MINIMUM_BATTERY_USER, 3);
        tap(settings, SP_KEY_ESMPARS_WIFI_ENABLED_USER);

        // getInt throws on a value stored as a string, so reading 60 here shows battery entry 3
        // was stored as the int 60.
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(main).getInt(SP_KEY_ESMPARS_MINIMUM_BATTERY_USER, 0));
        // The same choices, read back through the moderator, give contribution level 2, Wi-Fi off
        // and upload over any network ('ALL').
        ModeratorManagerSingleton moderator = ModeratorManagerSingleton.Instance(main, false, false);
        MonitoringServiceConfiguration monitoring = moderator.getMonitoringConfiguration();
        assertEquals(2, monitoring.getContributionLevel());
        assertFalse(monitoring.isWifiEnabled());
        assertEquals("ALL", moderator.getUploaderConfiguration().getNetworkRequired());
    }

    /**
     * Clicks every preference row with the given key, then drains the looper so the dialog the
     * click opens is up.
     */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) list.performItemClick(null, i, i);
        idle();
    }

    /**
     * Taps the preference, then clicks the entry at the given index in the latest list dialog,
     * which is the one just opened.
     */
    private static void choose(SettingsActivity settings, String key, int entry) {
        tap(settings, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    public void backReturnsToTheHomeScreenThenAsksAndYesCloses() {
        Drawer.pick(main, R.id.action_about);
        idle();
        main.onBackPressed();
        idle();
        assertTrue(shown() instanceof MainStatusFragment);
        assertEquals(main.getString(R.string.mb_test), title());

        // Back on the home screen does not close the activity at once; it shows an exit dialog and
        // the activity keeps running.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertFalse(main.isFinishing());
        // The answer that closes the activity is the dialog's negative button.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void connectionInfoOverHistoryBacksHomeAndACutShortPermissionAnswerIsARefusal() {
        // READ_PHONE_STATE is granted first, so the denial toast below can come only from the
        // empty answer.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Drawer.pick(main, R.id.action_history);
        idle();
        Drawer.pick(main, R.id.action_connection_info);
        idle();
        // Back from connection info opened over history goes straight home, not back to history.
        main.onBackPressed();
        assertTrue(shown() instanceof MainStatusFragment);
        assertEquals(main.getString(R.string.mb_test), title());
        Drawer.pick(main, R.id.action_connection_info);
        idle();
        assertTrue(shown() instanceof ConnectionDetailInfoMain);

        // a permission answer that the system cut short counts as a refusal
        for (int request : new int[] {32, 16}) {
            // For both request codes, empty permission and result arrays are handled as a refusal
            // and show the denied toast.
            main.onRequestPermissionsResult(request, new String[0], new int[0]);
            assertEquals(main.getString(R.string.permission_connection_info_denied), ShadowToast.getTextOfLatestToast());
        }
    }
}
