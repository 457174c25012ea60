package ec.europa.eu.smartmonitor.UI;

import android.view.MenuItem;
import android.widget.ListView;

import org.robolectric.Robolectric;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;

/** The user's way to a screen: a tap on an item of the main screen's drawer. */
final class Drawer {

    /** Taps the drawer item itemId of the main screen. */
    static void pick(MainUIActivity a, int itemId) {
        for (int id : new int[] {R.id.top_menu, R.id.bottom_menu}) {
            ListView list = (ListView) a.findViewById(id);
            for (int i = 0; i < list.getCount(); i++)
                if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                    list.performItemClick(null, i, i);
                    return;
                }
        }
        throw new AssertionError("no drawer item " + itemId);
    }

    /** Starts the main screen and opens screen through its drawer item itemId. */
    static MainUIActivity open(int itemId, Class<?> screen) {
        MainUIActivity a = Robolectric.buildActivity(MainUIActivity.class).setup().get();
        pick(a, itemId);
        LocalServer.until(() -> screen.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.main_scene))
                && a.getSupportFragmentManager().findFragmentById(R.id.main_scene).getView() != null);
        return a;
    }
}
