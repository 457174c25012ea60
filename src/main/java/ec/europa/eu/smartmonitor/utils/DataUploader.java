/*
 * Uploads locally stored results to a server in three independent passes: pending speed-test
 * suites, then signal sources with their strength measurements, then message files kept in
 * external storage. Upload sets restUploader before the passes because the first two send through
 * it. Each pass is wrapped so that a failure is logged and the next pass still runs. Measurements
 * are batched into a StrengthMeasurementsRequest held in instance fields, with a parallel list of
 * the measures it carries, so they can be marked as sent once the server accepts the block. Two
 * static flags keep a pass from starting while the same pass is already running, and isRunning
 * reports either flag.
 */
package ec.europa.eu.smartmonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.utils.FileUtils;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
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
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.CellInfoRequest;
import ec.europa.eu.smartmonitor.rest.gson.CellularStrengthMeasureStructure;
import ec.europa.eu.smartmonitor.rest.gson.LocationStructure;
import ec.europa.eu.smartmonitor.rest.gson.MessageRequest;
import ec.europa.eu.smartmonitor.rest.gson.StrengthMeasurementsRequest;
import ec.europa.eu.smartmonitor.rest.gson.TestSuiteRequestWithNeutrality;
import ec.europa.eu.smartmonitor.rest.gson.WifiInfoRequest;
import ec.europa.eu.smartmonitor.rest.gson.WifiStrengthMeasureStructure;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class DataUploader {
    private static final String LOG_TAG = DataUploader.class.getName();
    /**
     * Request block being filled. initCurrentSendMeasurementsBlock creates it, and must run before
     * any measure is added because it also creates the cell and wifi lists.
     */
    private StrengthMeasurementsRequest measuresRestRequestStructure;
    /**
     * Number of measures added to the current block, including measures whose strength is neither
     * wifi nor telephony; it is reset to 0 with each new block.
     */
    private int measuresInRequestCount;
    /**
     * Measures behind the current block, kept so they can be marked as sent in the database after
     * a successful upload.
     */
    private List<IMeasure> measuresInTheRequest;
    /**
     * Static, so the guard is shared by every DataUploader instance; it is set while
     * uploadInternetMeasures runs.
     */
    private static boolean uploadTestIsRunning = false;
    private static boolean uploadMeasuresIsRunning = false;
    /**
     * True while either pass is in progress, in any instance.
     */
    public static boolean isRunning()
    {
        return uploadTestIsRunning || uploadMeasuresIsRunning;
    }

    /**
     * Assigned at the start of Upload; the upload passes call it, so they rely on Upload having
     * run first.
     */
    protected Functional restUploader;

    /**
     * Bit flags tested against whatToDelete with a bitwise AND. DELETE_SOURCES_AND_MEASURES is 3,
     * so 3 & DELETE_MEASURES is 1 and that flag also enables measure deletion.
     */
    private static final int DELETE_MEASURES = 1;
    private static final int DELETE_SOURCES_AND_MEASURES=3;
    private static final int DELETE_TEST_SPEED_DATA=4;

    /**
     * With the value 0 every bit test fails, so uploaded measures and test suites stay in the
     * database.
     */
    private int whatToDelete =0;

    /**
     * Runs the three passes in order. The TimeoutException in the signature is not raised from
     * here, since every pass is caught and logged.
     */
    public void Upload(Context context) throws TimeoutException{
        restUploader = Functional.Instance(context);
        try {
            uploadInternetMeasures(context);
        }
        catch (Exception e)
        {
            SmartDebugUtils.logError(LOG_TAG, "Error during speed test upload!: " + e.getMessage(), e);
        }
        try {
            uploadMeasurements();
            // uploadMeasurements catches its own errors, so the upload time is stored after every
            // run of this step, even when no block was accepted or the pass was skipped as already
            // running.
            setLastUploadTime(context);
        }
        catch (Exception e)
        {
            SmartDebugUtils.logError(LOG_TAG, "Error during measures upload!: " + e.getMessage(), e);
        }

        try {
            // Message files are read from the app's external SRM_Data directory. A null directory
            // or a null listing ends up in the catch below, and then no message is sent.
            File dir = new File(context.getExternalFilesDir("SRM_Data").getAbsolutePath());
            File[] msgFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("msgs-");
                }
            });
            // Each file is deleted only after SendMessages returns without throwing. An exception
            // stops the loop and leaves that file and the rest for the next upload.
            for (int i = 0; i < msgFiles.length; i++) {
                MessageRequest request = (MessageRequest)FileUtils.readMessageToSend(msgFiles[i].getAbsolutePath());
                Functional.Instance(context).SendMessages(request);
                msgFiles[i].delete();
            }
        }
        catch (Exception e)
        {
            SmartDebugUtils.logError(LOG_TAG, "Error during messages upload!: " + e.getMessage(), e);
        }

    }


    /**
     * Walks every source from getOptimizedSources, registers unsent sources with the server, then
     * queues each source's pending measures into blocks. The flag is cleared on both the normal
     * path and the error path, so a call made while a pass is in progress returns at once.
     */
    private void uploadMeasurements() throws Exception {
        if (!uploadMeasuresIsRunning) {
            uploadMeasuresIsRunning=true;
            try {
                initCurrentSendMeasurementsBlock();
                Map<String,ISignalSource> allSources = SessionDataSource.getInstance().getOptimizedSources();

                for (Map.Entry<String,ISignalSource> entry : allSources.entrySet()) {
                    ISignalSource signalSource = entry.getValue();
                    // A source that fails to send stays unsent and is retried on the next run; its
                    // measures are still queued below.
                    if (!signalSource.isSended()) {
                        if (sendSignalSource(signalSource))
                        {
                            signalSource.setSended(true);
                            // The server id stored is always 1 here, not a value returned by the
                            // server.
                            signalSource.setServerId(1);
                            SessionDataSource.getInstance().updateSource(signalSource);
                        }
                    }
                    List<IMeasure> measures = SessionDataSource.getInstance().getMeasuresToSend(entry.getValue().getSourceId());
                    for(IMeasure mes:measures)
                    {
                        addMeasureToSendList(mes,signalSource);
                        // send in blocks of measures
                        if (measuresInRequestCount> 10) {
                            // The test is > 10, so a block goes out when its eleventh measure is
                            // added; for example, 25 measures go out as 11, 11 and 3. The count
                            // carries across sources, so one block can mix measures from several
                            // sources.
                            senMeasuresAndUpdateSendStatusInDb();
                        }
                    }
                }
                // Sends whatever is left after the last source; an empty block is skipped inside
                // the method.
                senMeasuresAndUpdateSendStatusInDb();

                // Sent measures are deleted only when the DELETE_MEASURES bit is set in
                // whatToDelete.
                if ((whatToDelete & DELETE_MEASURES) > 0) {
                    SessionDataSource.getInstance().deleteAllSentMeasures();
                }
                uploadMeasuresIsRunning=false;

            } catch (Exception ex) {
                uploadMeasuresIsRunning=false;
                SmartDebugUtils.logError(LOG_TAG, "Unknow error sending measures:" + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Load all test suites from database and pass then to upload
     */
    private void uploadInternetMeasures(Context context) {
        // Guarded by uploadTestIsRunning, which the finally block clears in every case, so a later
        // call can run again.
        if (!uploadTestIsRunning) {
            uploadTestIsRunning=true;
            try {
                // Opens a test-result data source on the measurement database; the second
                // constructor argument comes from ConfigurationHelper.isApplicationRunningInTest.
                TestResultDataSource testDS = new TestResultDataSource(new MeasurementsSqlHelper(context, ConfigurationHelper.isApplicationRunningInTest(context)));

                // load only the test suites that are not yet uploaded
                long[] tsIds = testDS.getTestSuiteIdsWithState(ITable.RowState.NEW);

                // A null id array means nothing is uploaded or deleted.
                if (tsIds != null) {
                    for (long id : tsIds) {
                        // Each suite is read, converted and sent in its own try, so one bad suite
                        // is logged and the loop goes on to the next id.
                        try {
                            TestSuite ts = testDS.readTestSuite(id);
                            TestSuiteRequestWithNeutrality tsr = TestHelper.buildTestSuiteRequestWithNeutrality(context, ts);
                            // Only a suite the server accepts moves from NEW to UPLOADED; a false
                            // result leaves it NEW for the next run.
                            if (restUploader.sendTestSuiteAndBlockForResponse(tsr)) {
                                ts.state = ITable.RowState.UPLOADED;
                                testDS.updateTestSuiteState(ts);
                            }
                        } catch (Exception e) {
                            SmartDebugUtils.logError(LOG_TAG, "TestSuite with db id " + id + " failed to load." + e.getMessage(), e);
                        }

                    }

                    // Uploaded suites are removed only when the DELETE_TEST_SPEED_DATA bit (4) is
                    // set in whatToDelete.
                    if ((whatToDelete & DELETE_TEST_SPEED_DATA) != 0) {
                        testDS.deleteAllTestSuitesWithState(ITable.RowState.UPLOADED);
                    }
                }
            } catch (Exception ex) {
                SmartDebugUtils.logError("UPLOAD", "Error in uploadInternetMeasures:" + ex.getMessage(), ex);
            }
            finally
            {
                uploadTestIsRunning=false;
            }
        }
    }


    /**
     * Starts an empty block: a fresh request with empty cell and wifi lists, an empty list of
     * tracked measures and a zero count. It is called at the start of each measurement pass and
     * after every send attempt.
     */
    private void initCurrentSendMeasurementsBlock(){
        measuresRestRequestStructure= new StrengthMeasurementsRequest();
        measuresRestRequestStructure.cellMeasureStructures = new ArrayList<>();
        measuresRestRequestStructure.wifiMeasureStructures = new ArrayList<>();
        measuresInTheRequest = new ArrayList<>();
        measuresInRequestCount=0;
    }


    /**
     * Copies altitude, latitude, longitude, accuracy (narrowed to float), provider and time from
     * the measure location into the REST structure.
     */
    private LocationStructure generateRestLocationStructureFrom(MeasureLocation location){
        LocationStructure ls = new LocationStructure();
        ls.localt = location.getAltitude();
        ls.loclat = location.getLatitude();
        ls.loclng = location.getLongitude();
        ls.locaccuracy = (float)location.getAccuracy();
        ls.locprovider = location.getProvider();
        ls.time = getTimeRepresentation(location.getTime());
        return ls;
    }

    /**
     * Converts epoch milliseconds to a Date; for example, 0 gives the epoch instant.
     */
    private Date getTimeRepresentation(long time){
        return new Date(time);
    }

    /**
     * Converts one measure into a wifi or cellular REST structure, chosen by the runtime type of
     * its strength object, and appends it to the current block. Both kinds get the location
     * structure and the source's unique id. A measure whose strength is neither type adds no
     * structure, but it is still tracked and counted, so it is marked as sent along with the
     * block.
     */
    private void addMeasureToSendList(IMeasure measure, ISignalSource signalSource){
        MeasureLocation loc = measure.getLocationInfo();
        LocationStructure locRestStructure =generateRestLocationStructureFrom(loc);
        if (measure.getStrengh() instanceof StrenghWiFiMeasure) {
            StrenghWiFiMeasure wm = (StrenghWiFiMeasure) measure.getStrengh();
            WifiStrengthMeasureStructure restwm = new WifiStrengthMeasureStructure();
            restwm.location = locRestStructure;
            restwm.signalsourceid = signalSource.getUniqueId();
            restwm.time = getTimeRepresentation(measure.getTime());
            restwm.freq = wm.getFrequency();
            restwm.level = wm.getStrenghtBarLevel();
            restwm.lnkspeed = wm.getLinkSpeed();
            restwm.rssi = wm.getStrenghtInDBm();
            measuresRestRequestStructure.wifiMeasureStructures.add(restwm);
        }
        else
        {
            if (measure.getStrengh() instanceof StrenghTelephonyMeasure) {
                StrenghTelephonyMeasure cmm = (StrenghTelephonyMeasure) measure.getStrengh();
                CellularStrengthMeasureStructure restcmm = new CellularStrengthMeasureStructure();
                restcmm.location = locRestStructure;
                restcmm.signalsourceid = signalSource.getUniqueId();
                restcmm.time = getTimeRepresentation(measure.getTime());

                restcmm.cdmadb = cmm.getCdmaDbm();
                // Cdma Ec/Io and the EVDO values are cast to int, which drops any fractional part.
                restcmm.cdmaecio = (int)cmm.getCdmaEcIo();
                restcmm.evdodbm = (int)cmm.getEvdoDbm();
                restcmm.evdoecio = (int)cmm.getEvdoEcIo();
                restcmm.evdosnr = (int)cmm.getEvdoSnr();
                // asu takes the GSM signal strength value.
                restcmm.asu = cmm.getGsmSignalStrenght();
                restcmm.dbm = cmm.getStrenghtInDBm();
                restcmm.level = cmm.getStrenghtBarLevel();
                restcmm.ltetmadv = cmm.getLtetmadv();
                restcmm.network = cmm.getNetworkType();

                measuresRestRequestStructure.cellMeasureStructures.add(restcmm);
            }
        }
        measuresInTheRequest.add(measure);
        measuresInRequestCount++;
    }

    /**
     * Sends the current block only if it holds at least one cell or wifi structure, and blocks
     * until the server answers.
     */
    private void senMeasuresAndUpdateSendStatusInDb(){
        if (!measuresRestRequestStructure.cellMeasureStructures.isEmpty() || !measuresRestRequestStructure.wifiMeasureStructures.isEmpty()) {
            try {
                boolean itemWasUploaded= restUploader.sendMeasurementsAndBlockForResponse(measuresRestRequestStructure);
                // On success every tracked measure is marked sent with server record id 1 and
                // saved. A database error on one measure is logged and the rest are still saved.
                if (itemWasUploaded) {
                    for (IMeasure measure : measuresInTheRequest) {
                        measure.setIsSended(true);
                        measure.setServerRecordId(1);
                        try {
                            SessionDataSource.getInstance().setMeasureAsSended(measure);
                        } catch (Exception e) {
                            SmartDebugUtils.logError(LOG_TAG, "Error setting state to measure id " +measure.getId() + e.getMessage(), e);
                        }
                    }
                }
            } catch (TimeoutException e) {
                // measures stay unsent in the db
                SmartDebugUtils.logError(LOG_TAG, "TimeOut exception calling Web API: " + e.getMessage(), e);
            }

            // The block is reset after any attempt, so measures in a rejected or timed-out block
            // are not resent in this run and stay unsent in the database for a later upload. Other
            // exceptions from the send skip this reset and propagate to uploadMeasurements, which
            // ends the pass.
            initCurrentSendMeasurementsBlock();
        }
    }

    /**
     * Builds a cell or wifi description request from the concrete source type and sends it,
     * blocking for the answer. Any other source type is not sent, and the method returns false.
     */
    private boolean sendSignalSource(ISignalSource signalSource){
        boolean itemWasUploaded =false;
        if (signalSource instanceof TelephonySource){
            TelephonySource source =(TelephonySource)signalSource;

            CellInfoRequest cir = new CellInfoRequest();
            cir.cdmabsid = source.getCdmaBaseStationId();
            cir.cdmalat = source.getCdmaBaseStationLatitude();
            cir.cdmalng = source.getCdmaBaseStationLongitude();
            cir.cdmanid = source.getCdmaNetworkId();
            cir.cdmasid = source.getCdmaSystemId();
            cir.celltype = source.getAlphaNetworkType();
            cir.cid = source.getCid();
            cir.datetime = getTimeRepresentation(source.getTimeFound());
            cir.lac = source.getLac();
            cir.lteci = source.getLteCi();
            cir.ltepci = source.getLtePci();
            cir.ltetac = source.getLteTac();
            cir.mcc = source.getMcc();
            cir.mnc = source.getMnc();
            cir.psc = source.getPsc();
            cir.signalsourceid = source.getUniqueId();
            cir.networkoperatornumber = source.getOperatorNumber();
            cir.networkoperatorname = source.getOperatorAlphaLong();
            cir.simoperatornumber = source.getSimOperatorNumber();
            cir.simoperatorname = source.getSimOperatorName();
            cir.simcountryiso = source.getSimCountryIso();
            itemWasUploaded= restUploader.sendCellSourceAndBlockForResponse(cir);

        }
        else {
            if (signalSource instanceof WifiSource) {
                WifiSource source = (WifiSource) signalSource;

                WifiInfoRequest wir = new WifiInfoRequest();
                wir.bssid = source.getBssid();
                wir.capabilities = source.getCapabilities();
                wir.datetime = getTimeRepresentation(source.getTimeFound());
                // hiddenssid takes the same SSID value as ssid.
                wir.hiddenssid = source.getSsid();
                wir.macaddress = source.getMacAddress();
                // networkid is sent as text.
                wir.networkid = Integer.toString(source.getNetworkId());
                wir.signalsourceid=source.getUniqueId();
                wir.ssid = source.getSsid();
                // opened is derived from the capabilities string; see iOpened.
                wir.opened =  iOpened(wir.capabilities);
                itemWasUploaded= restUploader.sendWifiSourceAndBlockForResponse(wir);

            }
        }
        return itemWasUploaded;
    }

    private static final String WEP = "WEP";
    private static final String PSK = "PSK";
    private static final String EAP = "EAP";

    /**
     * Treats a network as open unless its capabilities mention WEP, PSK or EAP, and counts a null
     * string as open. For example, "[WPA2-PSK-CCMP][ESS]" contains PSK and gives false, while
     * "[ESS]" gives true. The reverse loop order does not change the result.
     */
    private static boolean iOpened(String cap) {
        if (cap != null) {
            final String[] securityModes = {WEP, PSK, EAP};
            for (int i = securityModes.length - 1; i >= 0; i--) {
                if (cap.contains(securityModes[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String SP_KEY_LASTUPLOAD = "device_last_upload";

    /**
     * Returns the time in milliseconds stored by setLastUploadTime, or 0 if no upload has been
     * recorded.
     */
    public static long getLastUploadTime(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SP_KEY_LASTUPLOAD, 0);
    }

    /**
     * Stores the current wall-clock time. apply writes asynchronously, so the value is visible in
     * memory at once but may reach disk later.
     */
    private void setLastUploadTime(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SP_KEY_LASTUPLOAD, System.currentTimeMillis()).apply();
    }
}
