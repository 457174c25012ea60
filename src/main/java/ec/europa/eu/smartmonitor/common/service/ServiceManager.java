package ec.europa.eu.smartmonitor.common.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Handles communication between the activities bound with the service and the service itself.
 * 
 */
public class ServiceManager {

    /**
     * Set only when the service replies with 10101 and cleared on 10102, so it stays false between
     * bindService and that reply.
     */
    private boolean mIsBound;
    private Context mActivity;
    private Messenger mService = null;
    /**
     * Passed as replyTo on outgoing control messages, so the service's replies arrive in
     * IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Class<? extends AbstractService> mServiceClass;
    private List<IServiceMessagesReceiver> msgReceivers = new ArrayList<ServiceManager.IServiceMessagesReceiver>(4);
    /**
     * Holds messages sent before the binding is confirmed; sendQueue drains them in arrival order
     * once 10101 arrives.
     */
    private Queue<Message> messageQueue = new LinkedBlockingQueue<Message>();
    private ServiceConnection mLazyConnection = null;

    /**
     * The service should register an handler, in order to forward correctly the messages. To do so, create a class
     * which implements the interface IServiceMessagesReceiver and then create an instance of it and call
     * "ServiceManager.addServiceMessagesReceiver()" method, passing it the instance. Please note that when you do so,
     * the BINDING IS MADE. (in order to call 'onMessageReceived', or to send data to the service, of course).
     * 
     */
    public interface IServiceMessagesReceiver {

        /**
         * Notifies the listener that a message was received.
         * 
         * @param msg received message from the service
         */
        void onMessageReceived(Message msg);
    }

    public ServiceManager(Context context, Class<? extends AbstractService> serviceClass) {
        mActivity = context;
        mServiceClass = serviceClass;
        // bindService with BIND_AUTO_CREATE would create the service, so the constructor binds
        // only when it is already running and never starts it itself.
        if (isRunning()) {
            /** bind only to already running service **/
            doBindService();
        }
    }
    
    /**
     * @return true if the service is binded, otherwise false.
     */
    public boolean isServiceBinded() {
        return mIsBound;
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that constructs the
     * ServiceManager.
     */
    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // 10101: service confirmed the binding, 10102: service confirmed the unbinding
            if (msg.what == 10101) {
                mIsBound = true;
                sendQueue();
            } else if (msg.what == 10102) {
                mIsBound = false;
                // Dropped so the next bind builds a fresh ServiceConnection.
                mLazyConnection = null;
            } else {
                // Every message other than the two confirmations goes to every registered
                // receiver, in registration order.
                for (IServiceMessagesReceiver mr : msgReceivers) {
                    mr.onMessageReceived(msg);
                }
            }
        }
    }

    private void sendBindMessage(IBinder service) {
        mService = new Messenger(service);
        // Sends 9991 with replyTo set; binding counts as done only once 10101 comes back.
        sendMessageToService(service, 9991);
    }

    private void sendUnBindMessage(IBinder service) {
        mService = null;
        sendMessageToService(service, 9992);
    }

    private void sendMessageToService(IBinder service, int eMsgType) {
        mService = new Messenger(service);
        Log.i("ServiceHandler", "Attached.");
        try {
            Message msg = Message.obtain(null, eMsgType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        }
        catch (RemoteException e) {
        }
    }

    private ServiceConnection getServiceConnection() {
        // The same instance is reused because unbindService must receive the very object that was
        // passed to bindService.
        if (mLazyConnection == null) {
            mLazyConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    sendBindMessage(service);
                }

                public void onServiceDisconnected(ComponentName className) {
                    // This is called when the connection with the service has
                    // been unexpectedly disconnected -- that is, its process
                    // crashed.
                    sendUnBindMessage(mService.getBinder());
                }
            };
        }
        return mLazyConnection;
    }

    /**
     * Starts, then bind the {@link AbstractService}.
     */
    public void start() {
        doStartService();
        doBindService();
    }

    /**
     * Unbinds and stops the {@link AbstractService}.
     */
    public void stop() {
        doUnbindService();
        doStopService();
    }

    /**
     * Unbinds the {@link AbstractService}.
     */
    public void unbind() {
        // Unbinding is attempted only while the service is running.
        if (isRunning()) {
            doUnbindService();
        }
    }

    /**
     * Binds the {@link AbstractService}.
     */
    public void bind() {
        doBindService();
    }

    /**
     * @return true if the service is running, otherwise false.
     */
    public boolean isRunning() {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service; the match is on the fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (mServiceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void sendQueue() {
        while (!messageQueue.isEmpty()) {
            try {
                // A message whose send throws is logged and dropped, and draining continues with
                // the rest.
                mService.send(messageQueue.poll());
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Send a message to the {@link AbstractService}.
     * 
     * @param msg The message which contains (also) the int to be used by the service in order to understand which are
     *            settings.
     */
    public void send(Message msg) throws RemoteException {
        // Before confirmation, messages are queued instead of sent, so callers may send right
        // after bind().
        if (mIsBound) {
            if (mService != null) {
                mService.send(msg);
            }
        } else {
            messageQueue.add(msg);
        }
    }

    private void doStartService() {
        mActivity.startService(new Intent(mActivity, mServiceClass));
    }

    private void doStopService() {
        mActivity.stopService(new Intent(mActivity, mServiceClass));
    }

    private void doBindService() {
        mActivity.bindService(new Intent(mActivity, mServiceClass), getServiceConnection(), Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (mIsBound) {
            if (mService != null) {
                // Does nothing unless the binding was confirmed. After unbinding, 9992 is sent so
                // that the 10102 reply clears mIsBound and the connection.
                mActivity.unbindService(getServiceConnection());
                try {
                    Message msg = Message.obtain(null, 9992);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Adds a message receiver that handles messages coming from the service.
     * 
     * @param newMsgReceiver receiver that should get messages from the service
     */
    public void addServiceMessagesReceiver(IServiceMessagesReceiver newMsgReceiver) {
        // mIsBound changes only asynchronously, so repeated calls before confirmation each call
        // bindService with the same connection.
        if (!mIsBound) {
            doBindService();
        }
        msgReceivers.add(newMsgReceiver);
    }

    /**
     * Removes a message receiver that handles messages coming from the service.
     * 
     * @param toRemoveMsgReceiver receiver that should be removed
     */
    public void removeServiceMessagesReceiver(IServiceMessagesReceiver toRemoveMsgReceiver) {
        msgReceivers.remove(toRemoveMsgReceiver);
    }
}
