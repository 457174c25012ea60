package ec.europa.eu.smartmonitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.common.helpers.ServiceHelper;
import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.service.ServiceManager;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.imlib.db.ToolsDbUtils;
import ec.europa.eu.smartmonitor.services.MeasureUploaderService;
import ec.europa.eu.smartmonitor.services.SignalMonitorService;
import ec.europa.eu.smartmonitor.utils.ParameterPreferenceManager;
import ec.europa.eu.smartmonitor.utils.PlatformSpecificImplementationFactory;
import ec.europa.eu.smartmonitor.utils.base.SharedPreferenceSaver;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;

import pl.brightinventions.slf4android.LoggerConfiguration;

/**
 * Application class that activities cast to IApplicationBindedToService to start and reach the
 * background services. It also prepares preferences and the bundled databases each time the
 * process starts.
 */
public class SmartMonitorApplication extends Application implements IApplicationBindedToService {

    private static final String LOG_TAG = "SmartMonitorApplication";

    /**
     * This is null until initiateConnectionToService runs, and it is replaced by a new manager
     * whenever the current one is not running.
     */
    private ServiceManager signalMonitor;

    protected SharedPreferenceSaver sharedPreferenceSaver;
    protected SharedPreferences prefs;

    /**
     * Main initialization of the application: analytics, logging, default preferences
     *  and extraction of the bundled databases.
      */

    @SuppressLint({"NewApi", "CommitPrefEdits"})
    @Override
    public final void onCreate()
    {
        super.onCreate();
        SessionDataSource.init(this);

        // Analytics is set up before the other startup steps, so failures in them can be reported.
        Fabric.with(this, new Crashlytics(), new Answers());

        // WebView.setWebContentsDebuggingEnabled is on version 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo ai = getApplicationInfo();
            // FLAG_DEBUGGABLE is set only for debuggable builds, so WebView remote debugging stays
            // off otherwise.
            boolean debuggable = 0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE);
            if (debuggable) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Add a file log handler to the root logger
        try {
            // The empty logger name selects the root logger, so every logger writes to the file. A
            // failure here only loses file logging, and startup goes on.
            LoggerConfiguration.configuration().addHandlerToLogger(
                    "" , LoggerConfiguration.fileLogHandler(this));
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        // This creates the preferences that will be used during the application
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor collects both the version stamp and the run-once flag, so they are saved
        // together below.
        SharedPreferences.Editor prefsEditor = prefs.edit();

        sharedPreferenceSaver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(this);

        // Check the saved version of preferences. Important when you add more parameters later on
        int prefVer = prefs.getInt(SmartMonitorConstants.SP_KEY_PREFVER, 0);
        // On a first install the stored value is 0, which differs from SP_VAL_PREFVER, so the
        // defaults are written. After that they are rewritten only when SP_VAL_PREFVER changes.
        if (prefVer != SmartMonitorConstants.SP_VAL_PREFVER)
        {
            ParameterPreferenceManager.SaveDefaults(this);
            prefsEditor.putInt(SmartMonitorConstants.SP_KEY_PREFVER, SmartMonitorConstants.SP_VAL_PREFVER);
        }
        // This is written on every start, not just the first one.
        prefsEditor.putBoolean(SmartMonitorConstants.SP_KEY_RUN_ONCE, true);

        // Save the preference changes, each platform commits them appropriately
        sharedPreferenceSaver.savePreferences(prefsEditor, false);
        ////////////////////////////////
        // This code is to copy the answers.db from the raw folder to the desired directory
        ////////////////////////////////
        File defaultPathDB = getFileStreamPath("answers.db");

        //If the database doesn't exists
        if (!defaultPathDB.exists()) {
            // Each bundled database is copied only when its file is missing, so an existing file
            // is kept across restarts. An extraction failure is logged, and startup continues
            // without that file.
            try {
                //We extract the database from the raw folder to the default internal path
                ToolsDbUtils.extractDb(this, R.raw.answers, "answers.db");
            }
            catch (NullPointerException ex)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting answers.db", ex);
            }
            catch (IOException io)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting answers.db", io);
            }
        }

        ////////////////////////////////
        // This code is to copy the oui.db from the raw folder to the desired directory
        ////////////////////////////////
        defaultPathDB = getFileStreamPath("oui.db");

        //If the database doesn't exists
        if (!defaultPathDB.exists()) {
            // Same copy-only-when-missing rule as above.
            try {
                //We extract the database from the raw folder to the default internal path
                ToolsDbUtils.extractDb(this, R.raw.oui, "oui.db");
            }
            catch (NullPointerException ex)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting oui.db", ex);
            }
            catch (IOException io)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting answers.db", io);
            }
        }

        ////////////////////////////////
        // This code is to copy the savedtools.db from the raw folder to the desired directory
        ////////////////////////////////
        defaultPathDB = getFileStreamPath("savedtools.db");

        //If the database doesn't exists
        if (!defaultPathDB.exists()) {
            // Same copy-only-when-missing rule as above.
            try {
                //We extract the database from the raw folder to the default internal path
                ToolsDbUtils.extractDb(this, R.raw.savedtools, "savedtools.db");
            }
            catch (NullPointerException ex)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting savedtools.db", ex);
            }
            catch (IOException io)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting answers.db", io);
            }
        }

        ////////////////////////////////
        // This code is to copy the ports from the raw folder to the desired directory
        ////////////////////////////////
        defaultPathDB = getFileStreamPath("ports.db");

        //If the database doesn't exists
        if (!defaultPathDB.exists()) {
            try {
                //We extract the database from the raw folder to the default internal path
                ToolsDbUtils.extractDb(this, R.raw.ports, "ports.db");
            }
            catch (NullPointerException ex)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting ports.db", ex);
            }
            catch (IOException io)
            {
                SmartDebugUtils.logError(LOG_TAG, "Error extracting answers.db", io);
            }
        }
    }

    /**
     * Safe to call more than once. The monitor's manager is recreated only when it is absent or
     * not running, and the uploader is started only when it is not already running.
     */
    @Override
    public void initiateConnectionToService() {
        //Do a safe start or instantiate the SignalMonitor
        if ((signalMonitor == null)|| (!signalMonitor.isRunning())) {
            signalMonitor = new ServiceManager(getApplicationContext(), SignalMonitorService.class);
            signalMonitor.start();
        }

        if (!ServiceHelper.isMyServiceRunning(this, MeasureUploaderService.class)) {
            Intent uploadServiceIntent = new Intent(this, MeasureUploaderService
                    .class);
            startService(uploadServiceIntent);
        }
    }

    /**
     * initiateConnectionToService must have run first, because signalMonitor is null until then.
     */
    @Override
    public void disconnectFromService() {
        signalMonitor.unbind();

    }

    @Override
    public ServiceManager getServiceManager() {
        // Returns null if initiateConnectionToService has not been called yet.
        return signalMonitor;
    }

    /**
     * msg.obj is cast to String and shown in a cancelable warning dialog. Any exception, including
     * a failed cast, is swallowed, so callers never see an error.
     */
    public static void interpretErrorAndShowDialog(Context context, Message msg){
        try {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
            String message = (String)msg.obj;
            dlgAlert.setMessage(message);
            dlgAlert.setTitle("Warning...");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
            dlgAlert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
        }
        catch ( Exception e ){
        }

    }
}
