/*
 * Saves preferences with apply, asynchronously and regardless of the commit flag, then calls
 * dataChanged on the inherited backupManager.
 */
package ec.europa.eu.smartmonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GingerbreadSharedPreferenceSaver extends FroyoSharedPreferenceSaver {
    public GingerbreadSharedPreferenceSaver(Context context) {
        super(context);
    }
    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean commit) {
        editor.apply();
        backupManager.dataChanged();
    }
}
