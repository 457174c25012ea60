/*
 * Shows the mobile operator name, prefixed with the network type, and a signal bar scaled to the
 * bar's own maximum, both driven by messages arriving through ServiceConnectedFragment. On
 * initialization it sends a state request and a strength request. Incoming messages are dispatched
 * on msg.what to showStrenght or showState. Widgets are looked up lazily and cached. A tap
 * anywhere on the view is forwarded to the listener that MainStatusFragment sets.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.glib.PowerLevelBar;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

/**
 * Shows the operator name and a signal bar, both fed by the service's telephony strength and
 * state messages. A tap opens the cell info screen.
 */
public class MobileNetworkSignalAndNameFragment extends ServiceConnectedFragment implements View.OnClickListener {
    /**
     * Cached by getPowerLevelBar and getMobileNetworkName after the first successful lookup.
     */
    private PowerLevelBar signalLevelWdg;
    private TextView mobileNetworkNameWdg;
    /**
     * Set by the parent through setListener; while null, taps do nothing.
     */
    private MainStatusFragment.OnMainStatusFragmentInteractions listener;

    public MobileNetworkSignalAndNameFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mobile_signal_name, container, false);
        v.setOnClickListener(this);
        return v;
    }

    public void setListener(MainStatusFragment.OnMainStatusFragmentInteractions lsn) {
        listener = lsn;
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages can arrive while the fragment is detached. showStrenght needs the application
        // context and showState needs resources, so such messages are dropped.
        if (getActivity() == null || getActivity().getApplicationContext() == null)
            return;

        switch (msg.what) {
            case ISignalMonitoringMessages.MSG_TELEPHONY_STRENGTH: // signal strength changed
                showStrenght((SignalStrength) msg.obj);
                break;
            case ISignalMonitoringMessages.MSG_TELEPHONY_STATE: // service state changed
                // arg1 carries the network type code that TelephonyHelper turns into a technology
                // label.
                showState((ServiceState) msg.obj, msg.arg1);
                break;
            default:
                break;
        }

    }

    @Override
    protected void initializeFragmentContents(View parent, Activity activity) {
        // request initial updates
        sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_TELEPHONY_STATE, null));
        sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_TELEPHONY_STRENGTH, null));
    }

    @SuppressLint("NewApi")
    protected void showStrenght(SignalStrength strenght) {
        // compute an "absolute" signal strenght level (0 to MAX) from the internal relative levels (0 to 4)
        int level = 0;
        // Queried on every strength message, even one whose SignalStrength is null.
        CellSignalStrength newApiStr = TelephonyHelper.getNewApiSignalStrength(getActivity().getApplicationContext());
        if (strenght != null) {
            // On API 17 and above, a non-null CellSignalStrength from the helper takes precedence
            // over the SignalStrength in the message. Otherwise the level comes from the message
            // object.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1  && newApiStr != null) {
                level = newApiStr.getLevel();
            } else {
                level = TelephonyHelper.getLevel(strenght);
            }

            PowerLevelBar signalLevel = getPowerLevelBar();
            if (signalLevel != null) {
                int maxLevels = signalLevel.getMaxLevel();
                int multFactor = maxLevels;
                int divFactor = 4; // highest relative level
                // Integer division truncates. For example, with a bar maximum of 10, level 3 gives
                // 30 / 4 = 7, level 4 fills the bar and level 0 empties it.
                int currLevel = (level * multFactor) / divFactor;
                signalLevel.setLevel(currLevel);
            }
        }
    }

    protected void showState(ServiceState serviceState, int mobileNetworkType) {
        if (serviceState != null) {
            // Falls back from the long operator name to the short one, then to the unknown
            // operator string.
            String mobileOperator = serviceState.getOperatorAlphaLong();
            if (mobileOperator == null) {
                mobileOperator = serviceState.getOperatorAlphaShort();
                if (mobileOperator == null) {
                    mobileOperator = getResources().getString(R.string.unknown_operator);
                }
            }
            String mobileTechType = TelephonyHelper.getMobileNetworkClass(getActivity(), mobileNetworkType);
            // Any label other than "unknown" is put in front with a space, giving "<type>
            // <operator>"; otherwise the name stands alone.
            if (!mobileTechType.equals("unknown"))
                mobileOperator = mobileTechType + " " + mobileOperator;
            TextView mobNetName = getMobileNetworkName();
            if (mobNetName != null) {
                mobNetName.setText(mobileOperator);
            }
        }
    }

    /**
     * Returns null while there is no view; once found, the widget stays cached.
     */
    protected PowerLevelBar getPowerLevelBar()
    {
        if (signalLevelWdg == null && getView() != null)
        {
            signalLevelWdg = (PowerLevelBar)getView().findViewById(R.id.msn_signal_strength);
        }
        return signalLevelWdg;
    }

    protected TextView getMobileNetworkName()
    {
        if (mobileNetworkNameWdg == null && getView() != null)
        {
            mobileNetworkNameWdg = (TextView)getView().findViewById(R.id.msn_mobile_network_name);
        }
        return mobileNetworkNameWdg;
    }

    @Override
    protected String identifyThis() {
        // Identifies this fragment by its fully qualified class name.
        return getClass().getName();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.showCellInfo();
        }
    }

}
