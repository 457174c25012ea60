/*
 * Saves preferences with a synchronous commit whatever the commit flag says, and sends no backup
 * notification.
 */
package ec.europa.eu.smartmonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ec.europa.eu.smartmonitor.utils.base.SharedPreferenceSaver;

public class LegacySharedPreferenceSaver extends SharedPreferenceSaver {
    public LegacySharedPreferenceSaver(Context context){
        super(context);
    }

    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean commit) {
        editor.commit();
    }
}
