package ec.europa.eu.smartmonitor.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Service side of the ServiceManager protocol: 9991 registers the replyTo client (answer 10101), 9992
 * unregisters it (answer 10102); every other message goes to onReceiveMessage. The answers to 9991
 * and 9992 go to the sender; send() goes to all clients.
 */
public abstract class AbstractService extends Service {

    private final List<Messenger> clients = new ArrayList<Messenger>();

    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 9991 && msg.replyTo != null) {
                if (!clients.contains(msg.replyTo)) {
                    clients.add(msg.replyTo);
                }
                reply(msg.replyTo, 10101);
            } else if (msg.what == 9992 && msg.replyTo != null) {
                clients.remove(msg.replyTo);
                reply(msg.replyTo, 10102);
            } else {
                onReceiveMessage(msg);
            }
        }
    });

    private void reply(Messenger client, int what) {
        try {
            client.send(Message.obtain(null, what));
        } catch (RemoteException e) {
            clients.remove(client);
        }
    }

    public abstract void onStartService();

    public abstract void onStopService();

    public abstract void onReceiveMessage(Message msg);

    /** Sends a copy of msg to every bound client, dropping those that are gone. */
    protected void send(Message msg) {
        for (Messenger client : new ArrayList<Messenger>(clients)) {
            try {
                client.send(Message.obtain(msg));
            } catch (RemoteException e) {
                clients.remove(client);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onStartService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        onStopService();
        super.onDestroy();
    }
}
