/*
 * Shows how many cell, Wi-Fi and speed-test records are stored on the device, and lets the user
 * export, delete or upload them. The three checkboxes pick the categories for both export and
 * delete. Export needs storage permission first; each checked category then runs its own
 * background task. That task builds a SimpleCsvExporter with fixed columns, adds one row per
 * stored record through a save*Measure method, writes the file to an "srm" folder and has the
 * media scanner index it. FillStatsInBackground copies the counters into this fragment's fields
 * and then shows them. The upload button reads those same fields to decide whether there is
 * anything to send.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasureSession;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.db.tables.ITable;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.measures.MeasureLocation;
import ec.europa.eu.smartmonitor.measures.StrenghTelephonyMeasure;
import ec.europa.eu.smartmonitor.measures.StrenghWiFiMeasure;
import ec.europa.eu.smartmonitor.measures.TelephonySource;
import ec.europa.eu.smartmonitor.measures.WifiSource;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;
import ec.europa.eu.smartmonitor.rest.gson.NeutralityTestRequest;
import ec.europa.eu.smartmonitor.rest.gson.TestResultNetRequest;
import ec.europa.eu.smartmonitor.rest.gson.TestSuiteRequestWithNeutrality;
import ec.europa.eu.smartmonitor.utils.DataUploader;
import ec.europa.eu.smartmonitor.utils.SimpleCsvExporter;
import ec.europa.eu.smartmonitor.utils.TestHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Implements ConfirmDeleteListener so the delete confirmation dialog can call back into
 * onDialogPositiveClick and onDialogNegativeClick.
 */
@SuppressLint("SimpleDateFormat")
public class DataManagementFragment extends Fragment implements ConfirmDeleteFragment.ConfirmDeleteListener {
    /**
     * Tag passed to SmartDebugUtils.logError when an export task fails.
     */
    private String LOG_TAG = "DataManagementFragment";
    /**
     * EAP, PSK and WEP are the substrings iOpened looks for in a capability string. Finding any of
     * them marks the network as not open.
     */
    private static final String EAP = "EAP";
    private static final String PSK = "PSK";
    private static final String WEP = "WEP";

    /**
     * Epoch milliseconds set by FillStatsInBackground from DataUploader. The value 0 is shown as
     * the "none" text.
     */
    long lastUploadTime;
    /**
     * These counters are written on a background thread by FillStatsInBackground and read on the
     * UI thread. They stay 0, the Java default, until the first run finishes.
     */
    long cellMeasures;
    /**
     * The upload button adds up the three *ToSend counters. A sum of 0 means there is nothing to
     * send, so a click before the first refresh finishes also reports nothing to send.
     */
    long cellMeasuresToSend;
    long wifiMeasures;
    long wifiMeasuresToSend;
    /**
     * Total number of test suites, counted with RowState.ALL. testsToSend is this total minus the
     * number already uploaded.
     */
    long tests;
    long testsToSend;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DataManagementFragment() {
    }

    /**
     * Inflates the layout and wires the three buttons. Each button lookup is null-checked, so a
     * layout without one of them simply gets no handler for it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_data_management, container, false);

        Button buttonExport = ((Button) v.findViewById(R.id.data_management_btn_export));
        if (buttonExport != null) {
            buttonExport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request code must match the case in onRequestPermissionsResult. The
                    // request is asynchronous, so this click ends here and the export starts once
                    // the user grants it.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                SmartMonitorConstants.REQUEST_CODE_ASK_WRITE_STOTAGE_PERMISSION);
                        return;
                    }

                    // The clicked view is the button, because the parameter v shadows the inflated
                    // root. The checkboxes are therefore looked up from the fragment's root view.
                    View view = getView();
                    assert view != null;

                    /// Log the Export data event
                    DeviceAuthParameters devParams = new DeviceAuthParameters(getActivity());
                    // The analytics event is logged before the checkboxes are read, so it fires
                    // even when no category is ticked.
                    Answers.getInstance().logCustom(new CustomEvent("Export data")
                            .putCustomAttribute("InstanceId", devParams.getDeviceId()));

                    CheckBox chkBroadband = (CheckBox) view.findViewById(R.id.data_management_speedtest_check);
                    CheckBox chkGsm = (CheckBox) view.findViewById(R.id.data_management_cells_check);
                    CheckBox chkWifi = (CheckBox) view.findViewById(R.id.data_management_wifi_check);
                    // Each ticked box starts its own task with its own output file and progress
                    // widgets. None of the tasks waits for the others.
                    if (chkBroadband.isChecked()) {
                        new TaskExportBroadband(view).execute();
                    }
                    if (chkGsm.isChecked()) {
                        new TaskExportGsm(view).execute();
                    }
                    if (chkWifi.isChecked()) {
                        new TaskExportWifi(view).execute();
                    }
                }
            });
        }

        // Nothing is deleted here; deletion happens only once the dialog reports a positive click.
        Button buttonDelete = (Button) v.findViewById(R.id.data_management_btn_delete);
        if (buttonDelete != null) {
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDeleteFragment dialog = new ConfirmDeleteFragment();
                    // Registering this fragment as the listener is what routes the dialog's
                    // buttons to onDialogPositiveClick and onDialogNegativeClick.
                    dialog.setListener(DataManagementFragment.this);
                    dialog.show(DataManagementFragment.this.getActivity().getSupportFragmentManager(), "ConfirmDeleteFragment");
                }
            });
        }

        Button buttonUpload = (Button) v.findViewById(R.id.data_management_btn_upload);
        if (buttonUpload != null) {
            buttonUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /// Log the force upload event
                    DeviceAuthParameters devParams = new DeviceAuthParameters(getActivity());
                    Answers.getInstance().logCustom(new CustomEvent("Force Upload")
                            .putCustomAttribute("InstanceId", devParams.getDeviceId()));

                    // The checks run in this order: nothing pending, then an upload already
                    // running, then ask for confirmation. For example, counters of 0 cell, 0 Wi-Fi
                    // and 3 tests sum to 3, so the nothing-pending message is skipped.
                    if (cellMeasuresToSend + wifiMeasuresToSend + testsToSend == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.data_management_message_nothingtosend));
                        builder.show();
                        // The counters may be stale, so they are reloaded after the message is
                        // shown.
                        new FillStatsInBackground().execute(getView(), getActivity(), DataManagementFragment.this);
                    } else if (DataUploader.isRunning()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.data_management_message_alreadyrunning));
                        builder.show();
                        // The counters are reloaded here too, because a running upload may be
                        // changing the pending counts.
                        new FillStatsInBackground().execute(getView(), getActivity(), DataManagementFragment.this);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.data_management_message_sendconfiramtion));
                        builder.setPositiveButton(R.string.data_management_message_confim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uploading starts only on confirmation; uploadInBackground
                                // reloads the counters when it finishes.
                                new uploadInBackground().execute();
                            }
                        });
                        // A null listener makes the No button just close the dialog.
                        builder.setNegativeButton(R.string.exitDialogNo, null);
                        builder.show();
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // This is the storage request made by the export button. An empty result array means
            // the user cancelled.
            case SmartMonitorConstants.REQUEST_CODE_ASK_WRITE_STOTAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "External storage access denied! The application cannot export data", Toast.LENGTH_SHORT).show();
                } else if (getView() != null) {
                    // Granted: the export that asked for it runs now.
                    getView().findViewById(R.id.data_management_btn_export).performClick();
                }
                // Returns so the storage request code is not also passed on to the superclass.
                return;
            }
            default:
                // Any other request code is left to the default Fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        new FillStatsInBackground().execute(getView(), getActivity(), this);
    }


    // speedtest + neutrality
    private SimpleCsvExporter setupBroadband(String separator, String textQualifier) {
        // The order of the addField calls sets the CSV column order. The names must match the keys
        // used in saveBroadbandMeasure. The second argument is true on text columns such as host,
        // addresses, SSID and status; its effect is up to SimpleCsvExporter. The neutrality
        // columns carry the suffix _1, which matches the first neutrality entry in
        // saveBroadbandMeasure's numbering.
        SimpleCsvExporter ret = new SimpleCsvExporter(separator, textQualifier);
        ret.addField("starttime", false);
        ret.addField("endTime", false);
        ret.addField("loclat", false);
        ret.addField("loclng", false);
        ret.addField("localt", false);
        ret.addField("locbearing", false);
        ret.addField("locprovider", false);
        ret.addField("locaccuracy", false);
        ret.addField("locspeed", false);
        ret.addField("locvaccuracy", false);
        ret.addField("testhost", true);
        ret.addField("externalIP", true);
        ret.addField("deviceIP", true);
        ret.addField("gatewayIP", true);
        ret.addField("netType", true);
        ret.addField("gsm_netType", true);
        ret.addField("gsm_cid", false);
        ret.addField("gsm_lac", false);
        ret.addField("gsm_mcc", false);
        ret.addField("gsm_mnc", false);
        ret.addField("gsm_psc", false);
        ret.addField("gsm_cdmabsid", false);
        ret.addField("gsm_cdmalat", false);
        ret.addField("gsm_cdmalng", false);
        ret.addField("gsm_cdmanid", false);
        ret.addField("gsm_cdmasid", false);
        ret.addField("gsm_lteci", false);
        ret.addField("gsm_ltepci", false);
        ret.addField("gsm_ltetac", false);
        ret.addField("wifi_freq", false);
        ret.addField("wifi_lnkspeed", false);
        ret.addField("wifi_bssid", true);
        ret.addField("wifi_ssid", true);
        ret.addField("wifi_hiddenssid", false);
        ret.addField("wifi_capabilities", true);
        ret.addField("wifi_macaddres", true);
        ret.addField("wifi_networkid", false);

        ret.addField("wifi_opened", false);
        ret.addField("pingtest_type", false);
        ret.addField("pingtest_besttime", false);
        ret.addField("pingtest_avgtime", false);
        ret.addField("pingtest_numofpings", false);
        ret.addField("down_speed", false);
        ret.addField("down_nanosec", false);
        ret.addField("down_bytes", false);
        ret.addField("down_threads", false);
        ret.addField("down_rxtraffic", false);
        ret.addField("down_txtraffic", false);
        ret.addField("up_speed", false);
        ret.addField("up_nanosec", false);
        ret.addField("up_bytes", false);
        ret.addField("up_threads", false);
        ret.addField("up_rxtraffic", false);
        ret.addField("up_txtraffic", false);
        ret.addField("neutrality_testtype_code_1", false);
        ret.addField("neutrality_testtype_description_1", false);
        ret.addField("neutr_attempts_1", false);
        ret.addField("neutr_success_1", false);
        ret.addField("neutr_status_1", true);
        return ret;
    }

    // gsm
    private SimpleCsvExporter setupGsm(String separator, String textQualifier) {
        // Covers cell identity, then location, then signal strength. The names match the keys set
        // by saveGsmMeasure and saveLocation.
        SimpleCsvExporter ret = new SimpleCsvExporter(separator, textQualifier);
        ret.addField("datetime", false);
        ret.addField("netType", true);
        ret.addField("cid", false);
        ret.addField("lac", false);
        ret.addField("mcc", false);
        ret.addField("mnc", false);

        ret.addField("psc", false);
        ret.addField("cdmabsid", false);
        ret.addField("cdmalat", false);
        ret.addField("cdmalng", false);
        ret.addField("cdmanid", false);
        ret.addField("cdmasid", false);
        ret.addField("lteci", false);
        ret.addField("ltepci", false);
        ret.addField("ltetac", false);

        ret.addField("loclat", false);
        ret.addField("loclng", false);
        ret.addField("localt", false);
        ret.addField("locbearing", false);
        ret.addField("locprovider", true);
        ret.addField("locaccuracy", false);
        ret.addField("locspeed", false);
        ret.addField("locvaccuracy", false);

        ret.addField("asu", false);
        ret.addField("dbm", false);
        ret.addField("level", false);
        ret.addField("cdmadb", false);
        ret.addField("cdmaecio", false);
        ret.addField("evdodbm", false);
        ret.addField("evdoecio", false);
        ret.addField("evdosnr", false);
        ret.addField("ltetmadv", false);
        ret.addField("ltecqi", false);
        ret.addField("ltersrp", false);
        return ret;
    }

    private SimpleCsvExporter setupWifi(String separator, String textQualifier) {
        // Covers access point identity, then location, then radio values. The names match the keys
        // set by saveWifiMeasure and saveLocation.
        SimpleCsvExporter ret = new SimpleCsvExporter(separator, textQualifier);
        ret.addField("datetime", false);
        ret.addField("bssid", true);
        ret.addField("ssid", true);
        ret.addField("hiddenssid", false);
        ret.addField("capabilities", true);
        ret.addField("macaddress", true);
        ret.addField("networkId", false);
        ret.addField("opened", false);
        ret.addField("loclat", false);
        ret.addField("loclng", false);
        ret.addField("localt", false);
        ret.addField("locbearing", false);
        ret.addField("locprovider", true);
        ret.addField("locaccuracy", false);
        ret.addField("locspeed", false);
        ret.addField("locvaccuracy", false);
        ret.addField("freq", false);
        ret.addField("lnkspeed", false);
        ret.addField("rssi", false);
        ret.addField("level", false);
        return ret;
    }

    /**
     * Converts a stored TestSuite through TestHelper and writes at most one row for it. Only the
     * first network entry is used. The suite adds no row when that entry is missing or has neither
     * a Wi-Fi nor a cell source id.
     */
    private void saveBroadbandMeasure(SimpleCsvExporter exporter, TestSuite ts) {
        TestSuiteRequestWithNeutrality tsr = TestHelper.buildTestSuiteRequestWithNeutrality(getActivity(), ts);

        // Restarts at 0 for each suite, so its neutrality entries are numbered 1, 2, 3 and so on.
        // For example, two entries fill the _1 and _2 columns.
        int neutralityTestCounter = 0;
        if (tsr.nets != null && tsr.nets.size() > 0) {
            TestResultNetRequest net = tsr.nets.get(0);
            if ((net.wifiinfo != null && net.wifiinfo.signalsourceid.length() > 0)
                    || (net.cellinfo != null && net.cellinfo.signalsourceid.length() > 0)) {
                // The row is appended only after the check, so a skipped suite leaves no empty row
                // behind.
                exporter.appendRow();
                exporter.setFieldValue("testhost", tsr.host);
                exporter.setFieldValue("externalip", tsr.externalip);
                exporter.setFieldValue("starttime", getDateISOString(tsr.starttime));
                exporter.setFieldValue("endTime", getDateISOString(tsr.endtime));
                // Only the first location is written, and locspeed is always "0". The bearing and
                // vertical accuracy columns stay unset.
                if (tsr.locations != null && tsr.locations.size() > 0) {
                    exporter.setFieldValue("loclat", Double.valueOf(tsr.locations.get(0).loclat).toString());
                    exporter.setFieldValue("loclng", Double.valueOf(tsr.locations.get(0).loclng).toString());
                    exporter.setFieldValue("localt", Double.valueOf(tsr.locations.get(0).localt).toString());
                    exporter.setFieldValue("locprovider", tsr.locations.get(0).locprovider);
                    exporter.setFieldValue("locaccuracy", Float.valueOf(tsr.locations.get(0).locaccuracy).toString());
                    exporter.setFieldValue("locspeed", "0");
                }
                exporter.setFieldValue("deviceIP", net.ip);
                exporter.setFieldValue("gatewayIP", net.gwip);

                exporter.setFieldValue("gatewayIP", net.gwip);
                // When an entry has both source ids, the Wi-Fi branch wins and netType is "WIFI".
                // The cell columns are then left empty.
                if (net.wifiinfo != null && net.wifiinfo.signalsourceid.length() > 0) {
                    exporter.setFieldValue("netType", "WIFI");
                    exporter.setFieldValue("wifi_freq", String.valueOf(net.wififreq));
                    exporter.setFieldValue("wifi_lnkspeed", String.valueOf(net.lnkspeed));
                    exporter.setFieldValue("wifi_bssid", net.wifiinfo.bssid);
                    exporter.setFieldValue("wifi_ssid", net.wifiinfo.ssid);
                    exporter.setFieldValue("wifi_hiddenssid", net.wifiinfo.hiddenssid);
                    exporter.setFieldValue("wifi_capabilities", net.wifiinfo.capabilities);
                    exporter.setFieldValue("wifi_macaddres", net.wifiinfo.macaddress);
                    exporter.setFieldValue("wifi_networkid", net.wifiinfo.networkid);
                    // Whether the network is open is derived from the capability string, not read
                    // from a stored flag.
                    exporter.setFieldValue("wifi_opened", iOpened(net.wifiinfo.capabilities) ? "true" : "false");
                } else if (net.cellinfo != null && net.cellinfo.signalsourceid.length() > 0) {
                    exporter.setFieldValue("netType", "TEL");
                    // Converts the numeric cell network type into its text name through
                    // TelephonyHelper.
                    exporter.setFieldValue("gsm_netType", TelephonyHelper.getAlphaNetworkTypes(getActivity(), net.cellnetwork, false));
                    exporter.setFieldValue("gsm_cid", String.valueOf(net.cellinfo.cid));
                    exporter.setFieldValue("gsm_lac", String.valueOf(net.cellinfo.lac));
                    exporter.setFieldValue("gsm_mcc", String.valueOf(net.cellinfo.mcc));
                    exporter.setFieldValue("gsm_mnc", String.valueOf(net.cellinfo.mnc));
                    exporter.setFieldValue("gsm_psc", String.valueOf(net.cellinfo.psc));
                    exporter.setFieldValue("gsm_cdmabsid", String.valueOf(net.cellinfo.cdmabsid));
                    exporter.setFieldValue("gsm_cdmalat", String.valueOf(net.cellinfo.cdmalat));
                    exporter.setFieldValue("gsm_cdmalng", String.valueOf(net.cellinfo.cdmalng));
                    exporter.setFieldValue("gsm_cdmanid", String.valueOf(net.cellinfo.cdmanid));
                    exporter.setFieldValue("gsm_cdmasid", String.valueOf(net.cellinfo.cdmasid));
                    exporter.setFieldValue("gsm_lteci", String.valueOf(net.cellinfo.lteci));
                    exporter.setFieldValue("gsm_ltepci", String.valueOf(net.cellinfo.ltepci));
                    exporter.setFieldValue("gsm_ltetac", String.valueOf(net.cellinfo.ltetac));
                }
                // Each of the ping, download, upload and neutrality results is optional. A null
                // result leaves its columns unset for this row.
                if (tsr.pingTestResult != null) {
                    exporter.setFieldValue("pingtest_besttime", String.valueOf(tsr.pingTestResult.besttime));
                    exporter.setFieldValue("pingtest_avgtime", String.valueOf(tsr.pingTestResult.avgtime));
                    exporter.setFieldValue("pingtest_numofpings", String.valueOf(tsr.pingTestResult.numofpings));
                }
                if (tsr.downloadTestResult != null) {
                    exporter.setFieldValue("down_speed", String.valueOf(tsr.downloadTestResult.speed));
                    exporter.setFieldValue("down_nanosec", String.valueOf(tsr.downloadTestResult.nanosec));
                    exporter.setFieldValue("down_bytes", String.valueOf(tsr.downloadTestResult.bytes));
                    exporter.setFieldValue("down_threads", String.valueOf(tsr.downloadTestResult.threads));
                    exporter.setFieldValue("down_rxtraffic", String.valueOf(tsr.downloadTestResult.res_netuse_rx));
                    exporter.setFieldValue("down_txtraffic", String.valueOf(tsr.downloadTestResult.res_netuse_tx));
                }
                if (tsr.uploadTestResult != null) {
                    exporter.setFieldValue("up_speed", String.valueOf(tsr.uploadTestResult.speed));
                    exporter.setFieldValue("up_nanosec", String.valueOf(tsr.uploadTestResult.nanosec));
                    exporter.setFieldValue("up_bytes", String.valueOf(tsr.uploadTestResult.bytes));
                    exporter.setFieldValue("up_threads", String.valueOf(tsr.uploadTestResult.threads));
                    exporter.setFieldValue("up_rxtraffic", String.valueOf(tsr.uploadTestResult.res_netuse_rx));
                    exporter.setFieldValue("up_txtraffic", String.valueOf(tsr.uploadTestResult.res_netuse_tx));
                }
                if (tsr.neutrality != null) {
                    // A suite with two or more neutrality entries sets keys such as _2 that
                    // setupBroadband does not declare.
                    for (NeutralityTestRequest tn : tsr.neutrality) {
                        neutralityTestCounter++;
                        exporter.setFieldValue("neutrality_testtype_code_" + neutralityTestCounter, tn.code);
                        exporter.setFieldValue("neutrality_testtype_description_" + neutralityTestCounter, tn.typesummary);
                        exporter.setFieldValue("neutr_attempts_" + neutralityTestCounter, String.valueOf(tn.attempts));
                        exporter.setFieldValue("neutr_success_" + neutralityTestCounter, tn.success ? "true" : "false");
                        exporter.setFieldValue("neutr_status_" + neutralityTestCounter, tn.status);
                    }
                }
            }
        }
    }

    /**
     * Appends one row for a single cell measure. The signal source is cast to TelephonySource and
     * the strength to StrenghTelephonyMeasure, so callers must pass telephony data only.
     * TaskExportGsm ensures this with its instanceof filter.
     */
    private void saveGsmMeasure(SimpleCsvExporter exporter, IMeasure measure, ISignalSource signalSource) {
        exporter.appendRow();
        exporter.setFieldValue("datetime", getDateISOString(measure.getTime()));

        TelephonySource ss = (TelephonySource) signalSource;
        exporter.setFieldValue("netType", TelephonyHelper.getAlphaNetworkTypes(getActivity(), ss.getNetworkType(), false));
        exporter.setFieldValue("cid", String.valueOf(ss.getCid()));
        exporter.setFieldValue("lac", String.valueOf(ss.getLac()));
        exporter.setFieldValue("mcc", String.valueOf(ss.getMcc()));
        exporter.setFieldValue("mnc", String.valueOf(ss.getMnc()));
        exporter.setFieldValue("psc", String.valueOf(ss.getPsc()));
        exporter.setFieldValue("cdmabsid", String.valueOf(ss.getCdmaBaseStationId()));
        exporter.setFieldValue("cdmalat", String.valueOf(ss.getCdmaBaseStationLatitude()));
        exporter.setFieldValue("cdmalng", String.valueOf(ss.getCdmaBaseStationLongitude()));
        exporter.setFieldValue("cdmanid", String.valueOf(ss.getCdmaNetworkId()));
        exporter.setFieldValue("cdmasid", String.valueOf(ss.getCdmaSystemId()));
        exporter.setFieldValue("lteci", String.valueOf(ss.getLteCi()));
        exporter.setFieldValue("ltepci", String.valueOf(ss.getLtePci()));
        exporter.setFieldValue("ltetac", String.valueOf(ss.getLteTac()));

        // Writes the location columns that setupGsm and setupWifi share.
        saveLocation(exporter, measure.getLocationInfo());

        // A failed cast here throws inside TaskExportGsm's try block and ends the whole export
        // there.
        StrenghTelephonyMeasure cmm = (StrenghTelephonyMeasure) measure.getStrengh();
        exporter.setFieldValue("asu", String.valueOf(cmm.getGsmSignalStrenght()));
        exporter.setFieldValue("dbm", String.valueOf(cmm.getStrenghtInDBm()));
        exporter.setFieldValue("level", String.valueOf(cmm.getStrenghtBarLevel()));
        exporter.setFieldValue("cdmadb", String.valueOf(cmm.getCdmaDbm()));
        exporter.setFieldValue("cdmaecio", String.valueOf(cmm.getCdmaEcIo()));
        exporter.setFieldValue("evdodbm", String.valueOf(cmm.getEvdoDbm()));
        exporter.setFieldValue("evdoecio", String.valueOf(cmm.getEvdoEcIo()));
        exporter.setFieldValue("evdosnr", String.valueOf(cmm.getEvdoSnr()));
        exporter.setFieldValue("ltetmadv", String.valueOf(cmm.getLtetmadv()));
        exporter.setFieldValue("ltecqi", String.valueOf(cmm.getLteCqi()));
        exporter.setFieldValue("ltersrp", String.valueOf(cmm.getLteRsrp()));
    }

    /**
     * Appends one row for a single Wi-Fi measure. It casts to WifiSource and StrenghWiFiMeasure,
     * and TaskExportWifi ensures this by passing only WifiSource entries.
     */
    private void saveWifiMeasure(SimpleCsvExporter exporter, IMeasure measure, ISignalSource signalSource) {
        exporter.appendRow();
        exporter.setFieldValue("datetime", getDateISOString(measure.getTime()));

        WifiSource ws = (WifiSource) signalSource;
        exporter.setFieldValue("bssid", ws.getBssid());
        exporter.setFieldValue("ssid", ws.getSsid());
        // hiddenssid is always written as "0" and is not read from the source.
        exporter.setFieldValue("hiddenssid", "0");
        exporter.setFieldValue("capabilities", ws.getCapabilities());
        exporter.setFieldValue("macaddress", ws.getMacAddress());
        exporter.setFieldValue("networkId", String.valueOf(ws.getNetworkId()));
        exporter.setFieldValue("opened", iOpened(ws.getCapabilities()) ? "true" : "false");

        saveLocation(exporter, measure.getLocationInfo());

        StrenghWiFiMeasure wm = (StrenghWiFiMeasure) measure.getStrengh();
        exporter.setFieldValue("freq", String.valueOf(wm.getFrequency()));
        exporter.setFieldValue("lnkspeed", String.valueOf(wm.getLinkSpeed()));
        // The rssi column takes its value from the strength in dBm.
        exporter.setFieldValue("rssi", String.valueOf(wm.getStrenghtInDBm()));
        exporter.setFieldValue("level", String.valueOf(wm.getStrenghtBarLevel()));
    }

    /**
     * Dereferences loc without a null check, so the measure must carry location info. locspeed is
     * always "0", and the bearing and vertical accuracy columns stay unset.
     */
    private void saveLocation(SimpleCsvExporter exporter, MeasureLocation loc) {
        exporter.setFieldValue("loclat", Double.valueOf(loc.getLatitude()).toString());
        exporter.setFieldValue("loclng", Double.valueOf(loc.getLongitude()).toString());
        exporter.setFieldValue("localt", Double.valueOf(loc.getAltitude()).toString());
        exporter.setFieldValue("locprovider", loc.getProvider());
        exporter.setFieldValue("locaccuracy", Double.valueOf(loc.getAccuracy()).toString());
        exporter.setFieldValue("locspeed", "0");
    }

    /**
     * Wraps epoch milliseconds in a Date and formats it with the overload below.
     */
    private String getDateISOString(long time) {
        return getDateISOString(new Date(time));
    }

    @SuppressLint("SimpleDateFormat")
    private String getDateISOString(Date dt) {
        // A new SimpleDateFormat is built on every call because that class is not thread-safe and
        // the export tasks call this from background threads. It uses the device's default time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(dt);
    }

    /**
     * Returns true (open) when cap is null or contains none of WEP, PSK and EAP. The match is
     * case-sensitive. For example, "[WPA2-PSK-CCMP][ESS]" contains PSK and gives false, while
     * "[ESS]" gives true. The loop order does not affect the result, because any match gives
     * false.
     */
    private static boolean iOpened(String cap) {
        boolean ret = true;
        if (cap != null) {
            String[] securityModes = {WEP, PSK, EAP};
            for (int i = securityModes.length - 1; i >= 0; i--) {
                if (cap.contains(securityModes[i])) {
                    ret = false;
                    break;
                }
            }
            return ret;

        }
        return ret;
    }

    /**
     * Builds "srm_<type>_<yyyyMMddHHmmss>". With mounted external storage this becomes an absolute
     * path ending in ".csv" inside an "srm" folder. Otherwise it is the bare name, with no folder
     * and no extension.
     */
    private String getFileName(String type) {
        String filePart, fileName;

        filePart = "srm_" + type + "_" + getDateTimeFilePart();

        // SD card available, save to the srm folder on the SD card
        File sdcard = Environment.getExternalStorageDirectory();
        // All three checks must pass: the root is a directory, it exists, and the storage state
        // equals MEDIA_MOUNTED.
        if (sdcard.isDirectory() && sdcard.exists() && Environment.getExternalStorageState().compareTo(android.os.Environment.MEDIA_MOUNTED) == 0) {
            // The result of mkdirs is ignored. It returns false when the folder already exists,
            // which is the normal case after the first export.
            new File(sdcard, "srm").mkdirs();
            fileName = sdcard.getAbsolutePath() + File.separator + "srm" + File.separator + filePart + ".csv";
        } else // SD card not available, use the bare file part
        {
            fileName = filePart;
        }
        return fileName;
    }

    /**
     * Local time accurate to the second. Two exports of the same type within one second get the
     * same name, but the broadband, cell and wifi types never collide with each other.
     */
    private String getDateTimeFilePart() { // file Part
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(now);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        View view = getView();
        assert view != null;

        CheckBox chkBroadband = (CheckBox) view.findViewById(R.id.data_management_speedtest_check);
        CheckBox chkGsm = (CheckBox) view.findViewById(R.id.data_management_cells_check);
        CheckBox chkWifi = (CheckBox) view.findViewById(R.id.data_management_wifi_check);

        if (chkBroadband.isChecked()) {
            // The condition "1=1" is true for every row, so this removes all test suites.
            new TestResultDataSource(new MeasurementsSqlHelper(getActivity(), ConfigurationHelper.isApplicationRunningInTest(getActivity()))).deleteAllTestSuitesWithCondition("1=1");
        }
        if (chkGsm.isChecked()) {
            SessionDataSource.getInstance().deleteAllCellMeasures();
        }
        if (chkWifi.isChecked()) {
            SessionDataSource.getInstance().deleteAllWifiMeasures();
        }
        // The toast appears even when no box was ticked. The counters on screen are not reloaded
        // here; they change on the next FillStatsInBackground run.
        Toast.makeText(getActivity(), getResources().getText(R.string.data_management_data_deleted), Toast.LENGTH_LONG).show();
    }

    /**
     * Declining does nothing; the dialog closes by itself.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }


    /**
     * An inner, non-static class, so it can call the fragment's getFileName, setupWifi and
     * saveWifiMeasure. It returns either the saved file path or the no-records text, and
     * onPostExecute shows that string.
     */
    class TaskExportWifi extends AsyncTask<Object, String, String> {
        private TextView txtWifi;
        private ProgressBar prgWifi;

        /**
         * Looks up the progress widgets in the constructor, which runs on the UI thread when the
         * click handler creates the task.
         */
        public TaskExportWifi(View view) {
            txtWifi = (TextView) view.findViewById(R.id.data_management_wifi_progress_text);
            prgWifi = (ProgressBar) view.findViewById(R.id.data_management_wifi_progress_bar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the progress bar is made visible here; the text view's visibility is left
            // unchanged.
            prgWifi.setVisibility(View.VISIBLE);
            prgWifi.setVisibility(View.VISIBLE);
            txtWifi.setText(DataManagementFragment.this.getResources().getText(R.string.data_management_text_loading));
        }

        @Override
        protected String doInBackground(Object... params) {
            // The name is computed before any records are read, so its timestamp is the start of
            // the export.
            String fileName = getFileName("wifi");
            SimpleCsvExporter exporter = setupWifi(",", "\"");
            try {
                int cnt = 0;
                // The full Wi-Fi list is loaded only to get its size, which is the divisor for the
                // percentage.
                List<IMeasure> measurescnt = SessionDataSource.getInstance().getAllWifiMeasures();
                int records = measurescnt.size();
                List<IMeasureSession> sessions = SessionDataSource.getInstance().getAllSession();
                // Walks sessions, then each session's sources, then each Wi-Fi source's measures.
                // Sources of any other type are skipped.
                for (IMeasureSession checkSession : sessions) {
                    Map<String, ISignalSource> allSources = SessionDataSource.getInstance().getSources(checkSession.getSessionId(), 0L);
                    for (Map.Entry<String, ISignalSource> entry : allSources.entrySet()) {
                        ISignalSource signalSource = entry.getValue();
                        if (signalSource instanceof WifiSource) {
                            List<IMeasure> measures = SessionDataSource.getInstance().getMeasures(entry.getValue().getSourceId());
                            for (IMeasure mes : measures) {
                                saveWifiMeasure(exporter, mes, signalSource);
                                cnt++;
                                // Integer percentage. For example, 3 of 8 records gives 300 / 8 =
                                // 37.
                                int progress = cnt * 100 / records;
                                publishProgress(DataManagementFragment.this.getResources().getText(R.string.data_management_text_loading) + String.valueOf(progress) + "%");
                            }
                        }
                    }
                }
                // The file is written only if at least one row was added; otherwise the result
                // becomes the no-records text.
                if (cnt > 0) {
                    exporter.save(fileName, true);
                    // Asks the media scanner to index the new file so other apps and USB browsing
                    // can see it.
                    MediaScannerConnection.scanFile(getActivity(), new String[]{fileName}, null, null);
                } else {
                    // no records to save
                    fileName = (String) DataManagementFragment.this.getResources().getText(R.string.data_management_text_norecords);
                }
            } catch (Exception ex) {
                // Any exception is logged. The name computed at the start is still returned, so
                // the screen shows that path even if saving did not finish.
                SmartDebugUtils.logError(LOG_TAG, "Unknow error saving measures:" + ex.getMessage(), ex);
            }
            return fileName;
        }

        @Override
        protected void onProgressUpdate(String... update) {
            // Only the first string of each progress update is shown.
            if (update.length > 0) {
                txtWifi.setText(update[0]);
            }
        }

        @Override
        protected void onPostExecute(String fileName) {
            super.onPostExecute(fileName);

            // The bar is hidden but not removed from the layout.
            prgWifi.setVisibility(View.INVISIBLE);
            txtWifi.setText(fileName);
        }
    }

    /**
     * Same flow as TaskExportWifi, but for TelephonySource entries and a "cell" file. The MIME
     * type "application/excel" is passed to the media scanner.
     */
    class TaskExportGsm extends AsyncTask<Object, String, String> {
        private TextView txtGsm;
        private ProgressBar prgGsm;

        public TaskExportGsm(View view) {
            txtGsm = (TextView) view.findViewById(R.id.data_management_cell_progress_text);
            prgGsm = (ProgressBar) view.findViewById(R.id.data_management_cell_progress_bar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the Wi-Fi task, this one also makes the text view visible.
            txtGsm.setVisibility(View.VISIBLE);
            prgGsm.setVisibility(View.VISIBLE);
            txtGsm.setText(DataManagementFragment.this.getResources().getText(R.string.data_management_text_loading));
        }

        @Override
        protected String doInBackground(Object... params) {
            String fileName = getFileName("cell");
            SimpleCsvExporter exporter = setupGsm(",", "\"");
            try {
                int cnt = 0;
                // Only the size of this list is used, as the percentage divisor.
                List<IMeasure> measurescnt = SessionDataSource.getInstance().getAllGsmMeasures();
                int records = measurescnt.size();
                List<IMeasureSession> sessions = SessionDataSource.getInstance().getAllSession();
                for (IMeasureSession checkSession : sessions) {
                    Map<String, ISignalSource> allSources = SessionDataSource.getInstance().getSources(checkSession.getSessionId(), 0L);
                    for (Map.Entry<String, ISignalSource> entry : allSources.entrySet()) {
                        ISignalSource signalSource = entry.getValue();
                        // Only telephony sources are exported, which saveGsmMeasure's casts rely
                        // on.
                        if (signalSource instanceof TelephonySource) {
                            List<IMeasure> measures = SessionDataSource.getInstance().getMeasures(entry.getValue().getSourceId());
                            for (IMeasure mes : measures) {
                                saveGsmMeasure(exporter, mes, signalSource);
                                cnt++;
                                // Integer percentage. For example, 5 of 20 records gives 500 / 20
                                // = 25.
                                int progress = cnt * 100 / records;
                                publishProgress(DataManagementFragment.this.getResources().getText(R.string.data_management_text_loading) + String.valueOf(progress) + "%");
                            }
                        }
                    }
                }
                // An empty result gives the no-records text instead of a file.
                if (cnt > 0) {
                    exporter.save(fileName, true);
                    MediaScannerConnection.scanFile(getActivity(), new String[]{fileName}, new String[]{"application/excel"}, null);
                } else {
                    // no records to save
                    fileName = (String) DataManagementFragment.this.getResources().getText(R.string.data_management_text_norecords);
                }
            } catch (Exception ex) {
                // The path computed at the start is still returned after a logged failure.
                SmartDebugUtils.logError(LOG_TAG, "Unknow error saving measures:" + ex.getMessage(), ex);
            }
            return fileName;
        }

        @Override
        protected void onProgressUpdate(String... update) {
            if (update.length > 0) {
                txtGsm.setText(update[0]);
            }
        }

        @Override
        protected void onPostExecute(String fileName) {
            super.onPostExecute(fileName);

            prgGsm.setVisibility(View.INVISIBLE);
            txtGsm.setText(fileName);
        }
    }

    /**
     * Exports stored test suites, reading each one by id from the test-results database. A suite
     * that fails to load is logged and skipped, and the loop goes on with the next id.
     */
    class TaskExportBroadband extends AsyncTask<Object, String, String> {
        private TextView txtBroadband;
        private ProgressBar prgBroadband;


        public TaskExportBroadband(View view) {
            txtBroadband = (TextView) view.findViewById(R.id.data_management_speedtest_progress_text);
            prgBroadband = (ProgressBar) view.findViewById(R.id.data_management_speedtest_progress_bar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtBroadband.setVisibility(View.VISIBLE);
            prgBroadband.setVisibility(View.VISIBLE);
            txtBroadband.setText(DataManagementFragment.this.getResources().getText(R.string.data_management_text_loading));
        }

        @Override
        protected String doInBackground(Object... params) {
            SimpleCsvExporter exporter = setupBroadband(",", "\"");

            // The database helper takes the same test-mode flag as elsewhere, so the export reads
            // the database the app is currently using.
            TestResultDataSource internetDS = new TestResultDataSource(new MeasurementsSqlHelper(getActivity(), ConfigurationHelper.isApplicationRunningInTest(getActivity())));
            long[] tsIds = internetDS.getTestSuiteIdsHistory();
            int cnt = 0;
            String fileName = getFileName("broadband");
            // The file is saved whenever there is at least one id, even if every suite failed or
            // added no row.
            if (tsIds != null && tsIds.length > 0) {
                for (long id : tsIds) {
                    try {
                        TestSuite ts = internetDS.readTestSuite(id);
                        saveBroadbandMeasure(exporter, ts);
                        // cnt counts only suites that loaded, while the divisor is every id. For
                        // example, the 2nd success out of 5 ids shows 40.
                        cnt++;
                        int progress = cnt * 100 / tsIds.length;
                        publishProgress(DataManagementFragment.this.getResources().getText(R.string.data_management_text_loading) + String.valueOf(progress) + "%");

                    } catch (Exception e) {
                        SmartDebugUtils.logError(LOG_TAG, "failed to load TestSuite with db id: " + id + "." + e.getMessage(), e);
                    }
                }
                exporter.save(fileName, true);
                MediaScannerConnection.scanFile(getActivity(), new String[]{fileName}, new String[]{"application/excel"}, null);
            } else {
                // no records to save
                fileName = (String) DataManagementFragment.this.getResources().getText(R.string.data_management_text_norecords);
            }
            return fileName;
        }

        @Override
        protected void onProgressUpdate(String... update) {
            if (update.length > 0) {
                txtBroadband.setText(update[0]);
            }
        }

        @Override
        protected void onPostExecute(String fileName) {
            super.onPostExecute(fileName);

            prgBroadband.setVisibility(View.INVISIBLE);
            txtBroadband.setText(fileName);
        }
    }

    /**
     * Static, so it holds no hidden reference to a fragment. It gets the view, context and
     * fragment as positional Object arguments, in that order. It fills the fragment's counter
     * fields in the background and copies them into the TextViews on the UI thread.
     */
    private static class FillStatsInBackground extends AsyncTask<Object, Integer, Boolean> {
        DataManagementFragment frag;
        View view;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Always returns true. If a query throws, the counters assigned before it keep their
            // new values, the rest keep their old ones, and the stack trace is printed.
            Boolean ret = true;
            try {
                view = (View) params[0];
                Context ctx = (Context) params[1];
                frag = (DataManagementFragment) params[2];
                // Stored in milliseconds; onPostExecute turns 0 into the "none" text.
                frag.lastUploadTime = DataUploader.getLastUploadTime(ctx);

                frag.cellMeasures = SessionDataSource.getInstance().getCounterLocalCell();
                frag.cellMeasuresToSend = SessionDataSource.getInstance().getCounterLocalCellToSend();

                frag.wifiMeasures = SessionDataSource.getInstance().getCounterLocalWifi();
                frag.wifiMeasuresToSend = SessionDataSource.getInstance().getCounterLocalWifiToSend();

                TestResultDataSource internetDS = new TestResultDataSource(new MeasurementsSqlHelper(ctx, ConfigurationHelper.isApplicationRunningInTest(ctx)));
                frag.tests = internetDS.getTestSuiteCounter(ITable.RowState.ALL);
                // Pending tests are all suites minus the uploaded ones. For example, 10 in total
                // with 7 uploaded gives 3.
                frag.testsToSend = frag.tests - internetDS.getTestSuiteCounter(ITable.RowState.UPLOADED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Each TextView is null-checked, so a layout without one of the counters just skips
            // it.
            TextView txtCellMeasures = (TextView) view.findViewById(R.id.txt_counter_localcell_value);
            if (txtCellMeasures != null)
                txtCellMeasures.setText(String.valueOf(frag.cellMeasures));

            TextView txtCellMeasuresToSend = (TextView) view.findViewById(R.id.txt_counter_localcell_tosend_value);
            if (txtCellMeasuresToSend != null)
                txtCellMeasuresToSend.setText(String.valueOf(frag.cellMeasuresToSend));

            TextView txtWifiMeasures = (TextView) view.findViewById(R.id.txt_counter_localwifi_value);
            if (txtWifiMeasures != null)
                txtWifiMeasures.setText(String.valueOf(frag.wifiMeasures));

            TextView txtWifiMeasuresToSend = (TextView) view.findViewById(R.id.txt_counter_localwifi_tosend_value);
            if (txtWifiMeasuresToSend != null)
                txtWifiMeasuresToSend.setText(String.valueOf(frag.wifiMeasuresToSend));

            // This view shows the total test count, not the pending count.
            TextView txtTestMeasuresToSend = (TextView) view.findViewById(R.id.txt_counter_localspeed_value);
            if (txtTestMeasuresToSend != null)
                txtTestMeasuresToSend.setText(String.valueOf(frag.tests));

            TextView txtTestToSendMeasuresToSend = (TextView) view.findViewById(R.id.txt_counter_localspeed_tosend_value);
            if (txtTestToSendMeasuresToSend != null)
                txtTestToSendMeasuresToSend.setText(String.valueOf(frag.testsToSend));

            TextView txtLastUploadTime = (TextView) view.findViewById(R.id.txt_counter_lastupload_value);
            if (txtLastUploadTime != null) {
                // 0 means no upload has been recorded yet.
                if (frag.lastUploadTime == 0)
                    txtLastUploadTime.setText(frag.getString(R.string.data_management_lastupload_none));
                else {
                    final String format = "yyyy-MM-dd HH:mm:ss";
                    // Locale.UK fixes the digits and format whatever the device locale is; the
                    // time zone is still the device default. DateFormat.format accepts a Number
                    // and treats it as epoch milliseconds.
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);
                    txtLastUploadTime.setText(sdf.format(frag.lastUploadTime));
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog, runs DataUploader, reports success or failure in a toast,
     * then reloads the counters.
     */
    private class uploadInBackground extends AsyncTask<String, Void, Boolean> {
        /**
         * The dialog is created when the task is constructed, which happens on the UI thread in
         * the confirm button's handler.
         */
        private ProgressDialog wait = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            wait.setMessage("Please wait");
            wait.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            DataUploader uploader = new DataUploader();
            Boolean b;
            try {
                // Only a TimeoutException turns into the error toast.
                uploader.Upload(getActivity());
                b = true;
            } catch (TimeoutException e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Any exception here is swallowed, for example getString throwing once the fragment is
            // detached. The toast and refresh are then skipped.
            try {
                if ((wait != null) && wait.isShowing())
                    wait.dismiss();
                if (success) {
                    Toast.makeText(getActivity(), getString(R.string.data_management_message_ok), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.data_management_message_error), Toast.LENGTH_LONG).show();
                }
                // Reloads the counters so the pending counts reflect what was just uploaded.
                new FillStatsInBackground().execute(getView(), getActivity(), DataManagementFragment.this);
            } catch (Exception e) {
            }
        }
    }

}
