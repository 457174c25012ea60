/*
 * Hosts a cellular detail child fragment and feeds it live telephony updates while this fragment
 * is resumed. onCreateView places a ConnectionDetailInfoCellular into the placeholder through a
 * child transaction. onResume logs an analytics event, builds a PhoneStateListener once and
 * registers it for signal strength, service state and cell location changes. Each callback
 * forwards to the matching update method on infoCellular. onPause unregisters the listener, so
 * callbacks arrive only between resume and pause, and onPause relies on the telephonyManager and
 * listener fields set by the preceding onResume.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;

/**
 * Class that shows the Detail information pane fragment
 */
public class CellDetailInfoMain extends ServiceConnectedFragment {

    private final String TAG = "CellInfo";
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Created in onCreateView and written to by every listener callback, so it must exist before
     * onResume registers the listener.
     */
    private ConnectionDetailInfoCellular infoCellular;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_details, container, false);

        FragmentTransaction fragTransaction =
            getChildFragmentManager().beginTransaction();
        // If creating or placing the child fails, a toast and a log entry report it, and the
        // transaction is still committed in the finally block without the replace.
        try {
            infoCellular = new ConnectionDetailInfoCellular();
            fragTransaction.replace(R.id.dt_detail_placeholder, infoCellular);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "error loading detail! ", Toast.LENGTH_LONG).show();
            SmartDebugUtils.logError(TAG, "Error loading details " + ex.getLocalizedMessage(), ex);
        } finally {
            fragTransaction.commit();
        }
        return v;
    }

    @Override
    protected void initializeFragmentContents(View parent, Activity activity) {
        // nothing to do because onCreateView does the whole job!
    }

    @Override
    protected String identifyThis() {
        // No identifier is supplied for this fragment.
        return null;
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    @Override
    public void onResume() {
        super.onResume();

        DeviceAuthParameters devParams = new DeviceAuthParameters(getActivity());
        // add answers event to count connection detail views
        // and to identify runtime instances
        Answers.getInstance().logCustom(new CustomEvent("Connection details")
            .putCustomAttribute("InstanceId", devParams.getDeviceId()));

        telephonyManager = (TelephonyManager)
            getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // The listener is built on the first resume only and reused afterwards; passing the same
        // listener to listen again replaces its previous registration.
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    try {
                        if (signalStrength != null) {
                            // Entries 0, 1 and 2 of the returned array go to
                            // updateCellularStrength as power, ASU and level, in that order.
                            int[] sstrength =
                                TelephonyHelper.getStrenghtInfo(getActivity()
                                    .getApplicationContext(), signalStrength);
                            infoCellular.updateCellularStrength(getActivity(),
                                sstrength[0], sstrength[1], sstrength[2]);
                        }
                        super.onSignalStrengthsChanged(signalStrength);
                    } catch (Exception netwEx) { }
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    try {
                        // A service state change refreshes only the changing fields (technology,
                        // data state, data activity, roaming).
                        infoCellular.updateCellularInfo(getActivity()
                            .getApplicationContext());
                        super.onServiceStateChanged(serviceState);
                    } catch (Exception netwEx) { }
                }

                @Override
                public void onCellLocationChanged(CellLocation location) {
                    try {
                        Context ctx = getActivity().getApplicationContext();
                        // A cell change refreshes the fixed group first, which includes the LAC /
                        // cell id text, then the changing fields.
                        infoCellular.updateCellularFixedInfo(ctx);
                        infoCellular.updateCellularInfo(ctx);
                        super.onCellLocationChanged(location);
                    } catch (Exception netwEx) { }
                }
            };
        }

        // register the listener
        telephonyManager.listen(phoneStateListener,
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    @Override
    public void onPause() {
        // LISTEN_NONE stops all callbacks for this listener until the next onResume registers it
        // again.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onPause();
    }
}
