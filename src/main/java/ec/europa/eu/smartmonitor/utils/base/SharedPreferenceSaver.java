package ec.europa.eu.smartmonitor.utils.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves a preference editor in the way the platform allows.
 */
public abstract class SharedPreferenceSaver {
    protected Context context;

    protected SharedPreferenceSaver(Context context) {
        this.context = context;
    }

    public abstract void savePreferences(SharedPreferences.Editor editor, boolean commit);
}
