/*
 * An IntentService that makes one upload attempt per intent on its worker thread. onHandleIntent
 * loads the uploader configuration and checks timing, mode, connection and token. It then runs
 * DataUploader between UPLOADING_START and UPLOADING_END messages sent through the ServiceManager.
 * Bound clients can ask, through the Messenger, to be told when an upload ends; the handler and
 * the worker share serviceClients and needNotify under the list's lock. startingTime and
 * lastUploadTime are static, so the warmup and the minimum interval carry across service instances
 * in the same process.
 */
package ec.europa.eu.smartmonitor.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.service.ServiceManager;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.receivers.ConnectivityChangedReceiver;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.utils.DataUploader;
import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * ec.europa.eu.smartmonitor.services
 * Service that handles the periodical uploading of measurements on the specified destination
 *
 */
public class MeasureUploaderService extends IntentService {

    /**
     * Used both as the request a bound client sends and as the reply that client later receives.
     */
    public static final int MSG_NOTIFYME_WHEN_FINISHED = 3;
    private static final String LOG_TAG = MeasureUploaderService.class.getName();

    protected ConnectivityManager cm;
    protected Functional restUploader;
    private ServiceManager serviceManager;
    /**
     * Static, so they survive the service being destroyed and recreated between intents within one
     * process; initTimers sets them only once.
     */
    protected static long startingTime;
    protected static long lastUploadTime;

    /**
     * Set when a client asks while an upload is running; it is read and cleared only inside
     * synchronized(serviceClients).
     */
    private boolean needNotify = false;
    ArrayList<Messenger> serviceClients = new ArrayList<Messenger>();

    protected UploaderServiceConfiguration configuration;

    public MeasureUploaderService()
    {
        super(LOG_TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        SmartDebugUtils.printMessage(this, "Service uploader loaded!");
        cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        restUploader = Functional.Instance(this);
        isRunning = true;
        initTimers();
        // The application object must implement IApplicationBindedToService, otherwise this cast
        // throws ClassCastException and creation fails.
        serviceManager=((IApplicationBindedToService)getApplicationContext()).getServiceManager();
    }

    public static boolean isRunning()
    {
        return isRunning;
    }
    private static boolean isRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Binding hands out this messenger's binder, so client requests reach IncomingHandler rather
     * than the IntentService worker thread.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    private void notifyIFinished()
    {
        // Iterates backwards so that removing index i does not shift the entries still to be
        // visited; a client whose send throws RemoteException stays in the list and is tried again
        // at the next notification.
        for (int i=serviceClients.size()-1; i>=0; i--) {
            try {
                serviceClients.get(i).send(Message.obtain(null,
                        MSG_NOTIFYME_WHEN_FINISHED, 0, 0));
                //clean the list, the client will not receive notifications any longer
                try
                {
                    serviceClients.remove(i);
                }catch (Exception e){}

            } catch (RemoteException e) {
            }
        }
    }

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (MSG_NOTIFYME_WHEN_FINISHED):
                    // With no upload in progress the client is answered at once; otherwise it is
                    // answered after the current upload ends. The lock keeps the worker thread
                    // from ending an upload between the check and the flag.
                    synchronized (serviceClients)
                    {
                        serviceClients.add(msg.replyTo);
                        if(!DataUploader.isRunning())
                            notifyIFinished();
                        else
                            needNotify=true;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    protected void sendMessageToService(Message m)
    {

        try {
            // A null serviceManager shows up here as NullPointerException and is only logged, so
            // the START and END messages are dropped while the upload itself still goes ahead.
            serviceManager.send(m);
        } catch (NullPointerException e) {
            //not connected to the service /terminating
            Log.e(LOG_TAG, "Measure Uploader Service: not connected to service");
        } catch (RemoteException e) {
            //service manager is complaining...
            Log.e(LOG_TAG, "Measure Uploader Service: remote exception");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        ModeratorManagerSingleton moderator =  ModeratorManagerSingleton.Instance(this, false,false);
        // Must be assigned before timeIsOkForUpload runs, because that method reads the field as
        // well as its parameter.
        configuration = moderator.getUploaderConfiguration();
        try
        {
            // The checks short-circuit in order, and the token check comes last because it can
            // block; a TimeoutException from it skips the upload but still reaches the receiver
            // re-enabling below.
            if(timeIsOkForUpload(configuration) && !ModeratorManagerSingleton.Instance(this,false, false).isInContinuousMode() && Functional.Instance(this).checkTokenValidityAndRequestWithBlockANewOneIfNeeded())
            {
                try
                {
                    sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_UPLOADING_START,0,0 ));

                    ////////////////////////////
                    // Launch the uploader
                    DataUploader uploader = new DataUploader();
                    // lastUploadTime is updated only when Upload returns normally, so after a
                    // failure the minimum interval is still measured from the last success and the
                    // next intent may retry at once.
                    uploader.Upload(this.getApplicationContext());
                    ////////////////////////////

                    lastUploadTime=System.currentTimeMillis();
                }
                catch (Exception e)
                {
                    SmartDebugUtils.logError(LOG_TAG, "Error uploading data: " + e.getMessage(), e);
                }
                finally
                {
                    // A failed upload ends too: the service and the waiting clients are told.
                    sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_UPLOADING_END,0,0 ));
                    // Takes the same lock as the handler's check, so a client that asked during
                    // the upload is answered here, and one that asked after DataUploader stopped
                    // was already answered by the handler.
                    synchronized (serviceClients)
                    {
                        if(needNotify)
                        {
                            notifyIFinished();
                            needNotify=false;
                        }
                    }
                }
            }
        }catch(TimeoutException timeout){
            timeout.printStackTrace();
        }
        // Runs after every intent, whether or not an upload happened, and re-enables the
        // connectivity receiver component without killing the app.
        PackageManager pm  = this.getPackageManager();
        ComponentName cn = new ComponentName(this, ConnectivityChangedReceiver.class);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    protected void initTimers()
    {
        // The warmup starts with the first creation in the process; lastUploadTime 0 lets the
        // first minimum-interval check pass.
        if (startingTime == 0) {
            startingTime = System.currentTimeMillis();
            lastUploadTime = 0;
        }
    }

    /**
     * Passes only if the warmup has elapsed since startingTime, minTime has elapsed since
     * lastUploadTime, uploads are enabled, no test is running and the connection is permitted.
     * Example: with warmup 60000, minTime 300000, creation at t=0 and a last upload at t=100000,
     * the next upload may run from t=400000. The last three checks read the configuration field.
     */
    protected boolean timeIsOkForUpload(UploaderServiceConfiguration conf)
    {
        if(System.currentTimeMillis()-startingTime>=conf.getWarmupTime())
        {
            if(System.currentTimeMillis()-lastUploadTime>=conf.getMinTime())
            {
                if(configuration.isUploadEnabled())
                {
                    if(!Functional.Instance(this).isTestRunning())
                    {                   
	                    ConnectionPermissionHandler handler = new ConnectionPermissionHandler(this, this.configuration);
	                    if(handler.canSendData())
	                        return true;
                    }
                }
            }
        }
        return false;
    }
}
