/*
 * Commits the editor synchronously regardless of the commit flag, then calls
 * BackupManager.dataChanged so the platform schedules a backup; the manager is built once per
 * saver.
 */
package ec.europa.eu.smartmonitor.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import ec.europa.eu.smartmonitor.utils.base.SharedPreferenceSaver;

public class FroyoSharedPreferenceSaver extends SharedPreferenceSaver {
    protected BackupManager backupManager;

    public FroyoSharedPreferenceSaver(Context context) {
        super(context);
        backupManager = new BackupManager(context);
    }

    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean commit) {
        editor.commit();
        backupManager.dataChanged();
    }
}
