/*
 * Base for fragments that talk to the background service. Once the host activity exists, it
 * connects through ServiceHelper and registers itself to receive the service's replies. It then
 * passes the inflated view to the subclass's initializeFragmentContents. Subclasses send requests
 * through sendMessageToService and get replies in onMessageReceived until onDestroyView ends the
 * connection.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import ec.europa.eu.smartmonitor.UI.MainUIActivity;
import ec.europa.eu.smartmonitor.common.helpers.ServiceHelper;
import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.service.ServiceManager;

public abstract class ServiceConnectedFragment extends Fragment implements ServiceManager.IServiceMessagesReceiver {

    protected static final String LOG_TAG = "Main_SCF";
    /**
     * Null before onActivityCreated and after onDestroyView; isConnectedtoService and the send
     * path both rely on that.
     */
    private ServiceManager serviceManager;


    protected abstract void initializeFragmentContents(View parent, final Activity activity);

    protected abstract String identifyThis();

    protected void sendMessageToService(Message m) {
        try {
            // A null manager shows up here as NullPointerException, so a send outside the
            // connected window is logged and the message is dropped.
            serviceManager.send(m);
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, identifyThis() + ": not connected to service");
        } catch (RemoteException e) {
            Log.e(LOG_TAG,identifyThis() + ": remote exception");
        }
    }

    protected boolean isConnectedtoService() {
        return serviceManager != null;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context must implement IApplicationBindedToService or this cast throws
        // ClassCastException.
        serviceManager = ServiceHelper.connectToService(
                (IApplicationBindedToService) getActivity().getApplicationContext(),
                this, MainUIActivity.class.getName());

        initializeFragmentContents(getView(), getActivity());
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        if (isConnectedtoService()) {
            // Unregistering first stops replies reaching a fragment whose views are gone.
            serviceManager.removeServiceMessagesReceiver(this);
            serviceManager = null;
        }
        super.onDestroyView();
    }

}
