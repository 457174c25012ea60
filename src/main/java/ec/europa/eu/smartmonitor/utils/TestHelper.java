/*
 * Turns the test configuration fetched from the server into a test schedule, fills in each test's
 * target once the closest server is known, and converts a finished test suite into REST request
 * objects and a history summary bean. loadTestConfig builds the schedule with empty targets.
 * setupTestsTargets must run after it, because it writes into those target params. The request
 * builders read the suite's results, keyed by test type, together with the environment variables
 * attached to each result. OneShotTest chains these steps: it searches for the closest server,
 * sets the targets from that result, runs the measuring suite and stores it.
 */
package ec.europa.eu.smartmonitor.utils;

import android.content.Context;
import android.location.Location;
import android.os.Message;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.beans.TestHistorySummaryBean;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.imlib.TestRunner;
import ec.europa.eu.smartmonitor.imlib.config.ScheduleConfig;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.config.TestDescription;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.imlib.tests.Param;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.measures.WifiSource;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.CellInfoRequest;
import ec.europa.eu.smartmonitor.rest.gson.ConfigurationStructure;
import ec.europa.eu.smartmonitor.rest.gson.DownloadUploadTestResultRequest;
import ec.europa.eu.smartmonitor.rest.gson.GetNetworkInformationResponse;
import ec.europa.eu.smartmonitor.rest.gson.LocationStructure;
import ec.europa.eu.smartmonitor.rest.gson.NeutralityTestRequest;
import ec.europa.eu.smartmonitor.rest.gson.ParamsForTestConfiguration;
import ec.europa.eu.smartmonitor.rest.gson.PingTestResultRequest;
import ec.europa.eu.smartmonitor.rest.gson.ServerConfiguration;
import ec.europa.eu.smartmonitor.rest.gson.TestConfiguration;
import ec.europa.eu.smartmonitor.rest.gson.TestResultNetRequest;
import ec.europa.eu.smartmonitor.rest.gson.TestSuiteRequest;
import ec.europa.eu.smartmonitor.rest.gson.TestSuiteRequestWithNeutrality;
import ec.europa.eu.smartmonitor.rest.gson.WifiInfoRequest;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages.*;

/**
 * Holds only static helpers and one nested abstract class, and keeps no state of its own.
 */
public class TestHelper {

    /**
     * Public entry for the plain request; the private overload fills a caller-supplied instance so
     * that the neutrality variant can reuse the same filling.
     */
    public static TestSuiteRequest buildTestSuiteRequest(Context ctx, TestSuite ts) {
        return buildTestSuiteRequest(ctx, ts, new TestSuiteRequest());
    }

    /**
     * Finds the server whose type matches the tag and whose host equals targetHost, both compared
     * case-insensitively, and writes it into the target params of cfg in place. The same cfg is
     * returned. Throws if no such server exists or if fewer than three targets were filled.
     */
    public static ScheduleConfig setupTestsTargets(ConfigurationStructure cfgstr, ScheduleConfig cfg, String targetHost, String speedTestServerTag) throws Exception {
        ServerConfiguration selectedTarget=null;
        for(ServerConfiguration sc:cfgstr.servers){
            if(sc.type.equalsIgnoreCase(speedTestServerTag)){
                if(sc.getHost().equalsIgnoreCase(targetHost)){
                    selectedTarget=sc;
                    break;
                }
            }
        }
        // The host has to belong to a server of the speed-test type; a matching host under another
        // type still counts as not found.
        if(selectedTarget==null)throw new Exception("closest target not found in configuration");
        int targetsFound=0;
        // Tests of type "closesttargetping" are not matched here, so their per-server targets from
        // loadTestConfig stay as they are. A neutrality test is sent to the same host.
        for(TestDescription td:cfg.tests){
            for(Param par:td.params){
                if(par.isName("target")){
                    if(td.type.equalsIgnoreCase("ping")){
                        par.setValue(selectedTarget.getHost());
                        targetsFound++;
                    }else if(td.type.equalsIgnoreCase("downstreamthroughput") || td.type.equalsIgnoreCase("upstreamthroughput") ){
                        par.setValue(selectedTarget.buildURL(null));
                        targetsFound++;
                    }else if(td.type.equalsIgnoreCase("neutralitygeneral")){
                        par.setValue(selectedTarget.getHost());
                    }
                }
            }
        }
        // Only ping and the two throughput tests add to the count, once per target param. For
        // example, a config with ping and downstreamthroughput but no upstreamthroughput reaches 2
        // and throws, even though some targets were already written into cfg.
        if(targetsFound<3){
            throw new Exception("Some targed is missing in configuration");
        }
        return cfg;
    }

    /**
     * Builds a fresh schedule in which each server test gets a TestDescription, numbered from 0 in
     * configuration order, all in condition group "2". The target param always comes first and is
     * left empty, except for closesttargetping. setupTestsTargets fills it later.
     */
    public static ScheduleConfig loadTestConfig(ConfigurationStructure cfgstr, String speedTestServerTag){
        ScheduleConfig cfg = new ScheduleConfig();
        cfg.version="1.0";
        cfg.hosts = new HashMap<>();
        cfg.tests = new ArrayList<>();
        cfg.initTestTypes = new ArrayList<>();
        //setup hosts:
        for(ServerConfiguration sc:cfgstr.servers){
            if(sc.type.equalsIgnoreCase(speedTestServerTag)){
                // Each speed-test host is stored as both key and value, so a host listed twice
                // yields one entry.
                cfg.hosts.put(sc.host, sc.host);
            }
        }
        int id=0;
        //setup tests:
        for(TestConfiguration tc: cfgstr.tests){
            TestDescription td = new TestDescription();
            td.type= tc.type;
            td.conditionGroupId="2";
            td.displayName=tc.displayName;
            td.id=id;
            td.failoverParams = new ArrayList<>();
            td.isPrimary=true;
            td.maxUsageBytes=0L;
            td.outParamsDescription = new ArrayList<>();
            td.params = new ArrayList<>();
            // The search test receives one target param per speed-test server, in configuration
            // order, so it can try them all. For example, three matching servers give three target
            // params, followed by the configured params.
            if(tc.type.equalsIgnoreCase("closesttargetping")){
                //one target per speed test server:
                for(ServerConfiguration sc:cfgstr.servers){
                    if(sc.type.equalsIgnoreCase(speedTestServerTag)){
                        td.params.add(new Param("target",sc.getHost()));
                    }
                }
            }else{
                td.params.add(new Param("target",""));
            }

            // Configured params are appended after the target, so a configured param named
            // "target" sits alongside the generated one instead of replacing it.
            for(ParamsForTestConfiguration p:tc.params){
                td.params.add(new Param(p.name,p.value));
            }
            cfg.tests.add(td);
            id++;
        }
        return cfg;
    }

    /**
     * Fills testSuiteRequest in this order: suite times, one location, network info from the
     * environment variables, then ping, download and upload results. Returns the same instance it
     * was given, which is what lets the neutrality builder cast the result back.
     */
    private static TestSuiteRequest buildTestSuiteRequest(Context ctx, TestSuite ts, TestSuiteRequest testSuiteRequest) {
        testSuiteRequest.starttime=ts.startTime;
        testSuiteRequest.endtime=ts.endTime;
        testSuiteRequest.locations = new ArrayList<>();

        testSuiteRequest.nets=new ArrayList<>();
        boolean hasFoundCellInfo = false;
        boolean hasFoundWifiInfo = false;
        // Exactly one net entry is sent. Its cell and wifi parts start as empty objects and are
        // set to null at the end if no field was found for them.
        TestResultNetRequest testResultNetRequest = new TestResultNetRequest();
        testSuiteRequest.nets.add(testResultNetRequest);
        testResultNetRequest.cellinfo= new CellInfoRequest();
        testResultNetRequest.wifiinfo=new WifiInfoRequest();
        Date mesurementtDate=null;

        // "First" below means first in the iteration order of collectedResults.
        for(TestResult tr: ts.collectedResults.values()){
            LocationStructure ls = new LocationStructure();
            Location loc = tr.location;
            // Only the first result that carries a location is used, so the list ends with either
            // zero entries or one.
            if(loc!=null && testSuiteRequest.locations.isEmpty()){
                ls.locaccuracy=loc.getAccuracy();
                ls.localt=loc.getAltitude();
                ls.locbearing=loc.getBearing();
                ls.loclat=loc.getLatitude();
                ls.loclng=loc.getLongitude();
                ls.locprovider=loc.getProvider();
                ls.time=new Date(loc.getTime());
                testSuiteRequest.locations.add(ls);
            }
            if(tr.environment!=null && !tr.environment.isEmpty()){
                // The guard is checked once per result before its variables are read. The first
                // result that yields any cell or wifi field is read in full, and the environments
                // of all later results are skipped. linkspeed, wififreq, gateway and externalip do
                // not set either flag.
                if(!hasFoundCellInfo && !hasFoundWifiInfo)for(EnvironmentVariable ev: tr.environment){
                    // Overwritten for every variable read, so the date of the last variable
                    // scanned becomes the datetime of both the cell and the wifi info.
                    mesurementtDate=ev.getMeasurementDate();
                    switch(ev.getName()){
                        case "lac":
                            // A value that does not parse leaves the field at its default, but the
                            // cell flag is still set, so the cell block is sent anyway.
                            try{testResultNetRequest.cellinfo.lac=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "cid":
                            try{testResultNetRequest.cellinfo.cid=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "mnc":
                            try{testResultNetRequest.cellinfo.mnc=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "mcc":
                            try{testResultNetRequest.cellinfo.mcc=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "celltype":
                            // The same raw number is stored twice: as a network-type name in
                            // cellinfo, and as a number in cellnetwork. If parsing fails, both
                            // keep their defaults.
                            try{testResultNetRequest.cellinfo.celltype= TelephonyHelper.getAlphaNetworkTypes(ctx, Integer.parseInt(ev.getValue().toString()), false);
                                testResultNetRequest.cellnetwork = Integer.parseInt(ev.getValue().toString());
                            }catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "mobile_op_name":
                            testResultNetRequest.cellinfo.networkoperatorname=ev.getValue().toString();
                            hasFoundCellInfo=true;
                            break;
                        case "mobile_op_code":
                            testResultNetRequest.cellinfo.networkoperatornumber=ev.getValue().toString();
                            hasFoundCellInfo=true;
                            break;
                        case "mobile_sim_name":
                            testResultNetRequest.cellinfo.simoperatorname=ev.getValue().toString();
                            hasFoundCellInfo=true;
                            break;
                        case "mobile_sim_code":
                            testResultNetRequest.cellinfo.simoperatornumber=ev.getValue().toString();
                            hasFoundCellInfo=true;
                            break;
                        case "mobile_sim_country_iso":
                            testResultNetRequest.cellinfo.simcountryiso=ev.getValue().toString();
                            hasFoundCellInfo=true;
                            break;
                        case "psc":
                            try{testResultNetRequest.cellinfo.psc=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "cdmanid":
                            try{testResultNetRequest.cellinfo.cdmanid=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "cdmasid":
                            try{testResultNetRequest.cellinfo.cdmasid=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "cdmalat":
                            try{testResultNetRequest.cellinfo.cdmalat=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "cdmalng":
                            try{testResultNetRequest.cellinfo.cdmalng=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "cdmabsid":
                            try{testResultNetRequest.cellinfo.cdmabsid=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "lteci":
                            try{testResultNetRequest.cellinfo.lteci=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                        case "ltepci":
                            try{testResultNetRequest.cellinfo.ltepci=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;

                        case "ltetac":
                            try{testResultNetRequest.cellinfo.ltetac=Integer.parseInt(ev.getValue().toString());}catch (Exception ex){}
                            hasFoundCellInfo=true;
                            break;
                    }
                    //WIFI
                    switch(ev.getName()){
                        case "bssid":
                            testResultNetRequest.wifiinfo.bssid=ev.getValue().toString();
                            hasFoundWifiInfo=true;
                            break;
                        case "mac":
                            testResultNetRequest.wifiinfo.macaddress=ev.getValue().toString();
                            hasFoundWifiInfo=true;
                            break;
                        case "networkid":
                            testResultNetRequest.wifiinfo.networkid=ev.getValue().toString();
                            hasFoundWifiInfo=true;
                            break;
                        case "ssid":
                            testResultNetRequest.wifiinfo.ssid=ev.getValue().toString();
                            hasFoundWifiInfo=true;
                            break;
                        case "openwifi":
                            // This cast and the casts below are not inside a try, so a value of
                            // another type throws ClassCastException out of this method.
                            testResultNetRequest.wifiinfo.opened=(Boolean)ev.getValue();
                            hasFoundWifiInfo=true;
                            break;
                        case "wificap":
                            testResultNetRequest.wifiinfo.capabilities=ev.getValue().toString();
                            hasFoundWifiInfo=true;
                            break;
                        case "hidenssid":
                            testResultNetRequest.wifiinfo.hiddenssid=ev.getValue().toString();
                            hasFoundWifiInfo=true;
                            break;
                        case "linkspeed":
                            testResultNetRequest.lnkspeed=(Integer)ev.getValue();
                            break;
                        case "wififreq":
                            testResultNetRequest.wififreq=(Integer)ev.getValue();
                            break;
                        case "gateway":
                            testResultNetRequest.gwip=(String)ev.getValue();
                            break;
                        case "externalip":
                            // Can be replaced further down by the downstream result's
                            // external_ipaddress, which therefore wins whenever that result
                            // exists.
                            testSuiteRequest.externalip=(String)ev.getValue();
                            break;

                    }
                }
                // Set for every result with a non-empty environment, even after the scan stops, so
                // the last such result decides the value.
                testResultNetRequest.ip = (String)tr.results.get("device_ipaddress");
            }
        }
        // The cell source id joins the type name plus ":" with cid, lac and psc. Any of these
        // fields that failed to parse stays at its default and still goes into the id.
        if(hasFoundCellInfo) {
            testResultNetRequest.cellinfo.datetime=mesurementtDate;
            testResultNetRequest.cellinfo.signalsourceid= TelephonyHelper.generateUniqueId(testResultNetRequest.cellinfo.celltype + ":",
                    testResultNetRequest.cellinfo.cid,
                    testResultNetRequest.cellinfo.lac,
                    testResultNetRequest.cellinfo.psc);
        }else testResultNetRequest.cellinfo=null;
        // The wifi source id is derived from the bssid alone, so wifi info with no bssid variable
        // still produces an id from a null bssid.
        if(hasFoundWifiInfo) {
            testResultNetRequest.wifiinfo.datetime=mesurementtDate;
            testResultNetRequest.wifiinfo.signalsourceid= WifiSource.generateUniqueId(testResultNetRequest.wifiinfo.bssid);
        }
        else testResultNetRequest.wifiinfo=null;

        //set ping results:
        TestResult tr = ts.collectedResults.get("ping");
        if (tr != null) {
            try {
                // pingTestResult is assigned only after all three casts succeed, so a failing cast
                // leaves it unset rather than half filled.
                PingTestResultRequest ptrr = new PingTestResultRequest();
                ptrr.avgtime=(Integer)tr.results.get("ping_avg_ms");
                ptrr.besttime=(Integer)tr.results.get("ping_best_ms");
                ptrr.numofpings=(Integer)tr.results.get("ping_count");
                testSuiteRequest.pingTestResult=ptrr;
            }catch (Exception ex){}
        }

        //set download test results ...
        TestResult downstreamResult = ts.collectedResults.get("downstreamthroughput");
        if(downstreamResult!=null){
            try{
                DownloadUploadTestResultRequest dtrr = new DownloadUploadTestResultRequest();
                // host and externalip are assigned before the transfer fields, so they remain set
                // even if a later cast fails and the download result itself is dropped.
                testSuiteRequest.host = (String)downstreamResult.results.get("http_test_host");
                testSuiteRequest.externalip = (String)downstreamResult.results.get("external_ipaddress");
                dtrr.bytes = (Integer)downstreamResult.results.get( HttpTest.buildResultMapKey("transfer_bytes", true));
                // Bytes per second times 8 gives bits per second. For example, 125000 bytes/s is
                // sent as a speed of 1000000.
                dtrr.speed = (Integer)downstreamResult.results.get( HttpTest.buildResultMapKey("bytes_sec", true)) * 8;
                dtrr.nanosec = (Long)downstreamResult.results.get( HttpTest.buildResultMapKey("transfer_time", true));
                // Kept in its own try so that a missing or mistyped thread count drops only that
                // field, not the whole download result.
                try{
                    dtrr.threads=(Integer)downstreamResult.results.get("number_of_threads");
                }catch(Exception ex){}
                // Resource figures are read variable by variable, each under its own try. A wrong
                // type skips only that variable, while a null environment ends the outer try and
                // the download result is not set.
                for(EnvironmentVariable ev: downstreamResult.environment){
                    try {
                        switch(ev.getName()){
                            case "res_memory_available":
                                dtrr.res_memory_available=(Long)ev.getValue();
                                break;
                            case "res_memory_total":
                                dtrr.res_memory_total=(Long)ev.getValue();
                                break;
                            case "res_netuse_rx":
                                dtrr.res_netuse_rx=(Long)ev.getValue();
                                break;
                            case "res_netuse_tx":
                                dtrr.res_netuse_tx=(Long)ev.getValue();
                                break;
                        }
                    }catch(Exception ex){}
                }
                // Attached only once every mandatory field has been read, so a failure earlier in
                // the block leaves downloadTestResult unset.
                testSuiteRequest.downloadTestResult=dtrr;
            }catch(Exception ex){}
        }
        //set upload test results ...
        TestResult upstreamResult = ts.collectedResults.get("upstreamthroughput");
        if(upstreamResult!=null){
            try{
                DownloadUploadTestResultRequest utrr = new DownloadUploadTestResultRequest();
                // The false flag selects the upload keys, where the download block passes true.
                // The fields are otherwise filled the same way.
                utrr.bytes = (Integer)upstreamResult.results.get( HttpTest.buildResultMapKey("transfer_bytes", false));
                utrr.speed = (Integer)upstreamResult.results.get( HttpTest.buildResultMapKey("bytes_sec", false))* 8;
                utrr.nanosec = (Long)upstreamResult.results.get( HttpTest.buildResultMapKey("transfer_time", false));
                try{
                    utrr.threads=(Integer)upstreamResult.results.get("number_of_threads");
                }catch(Exception ex){}
                for(EnvironmentVariable ev: upstreamResult.environment){
                    try {
                        switch(ev.getName()){
                            case "res_memory_available":
                                utrr.res_memory_available=(Long)ev.getValue();
                                break;
                            case "res_memory_total":
                                utrr.res_memory_total=(Long)ev.getValue();
                                break;
                            case "res_netuse_rx":
                                utrr.res_netuse_rx=(Long)ev.getValue();
                                break;
                            case "res_netuse_tx":
                                utrr.res_netuse_tx=(Long)ev.getValue();
                                break;
                        }
                    }catch(Exception ex){}
                }
                testSuiteRequest.uploadTestResult=utrr;
            }catch(Exception ex){}
        }

        return testSuiteRequest;
    }

    public static TestSuiteRequestWithNeutrality buildTestSuiteRequestWithNeutrality(Context ctx, TestSuite ts) {
        TestSuiteRequestWithNeutrality testSuiteRequest = new TestSuiteRequestWithNeutrality();
        // The cast holds because the helper returns the very instance it was handed, which here is
        // the subclass.
        testSuiteRequest= (TestSuiteRequestWithNeutrality) buildTestSuiteRequest(ctx, ts,testSuiteRequest);

        TestResult tr = ts.collectedResults.get("neutralitygeneral");
        if (tr != null) {
            try {
                // The neutrality section is always a list of one entry, built from the single
                // neutralitygeneral result. Any failing cast leaves the field unset.
                List<NeutralityTestRequest> requests= new ArrayList<>();
                NeutralityTestRequest neutralityReq = new NeutralityTestRequest();
                neutralityReq.type=(String)tr.results.get("neutrality_description");
                neutralityReq.host=(String)tr.results.get("neutrality_host");
                neutralityReq.port=(Integer)tr.results.get("neutrality_port");
                neutralityReq.attempts=(Integer)tr.results.get("neutrality_attempts");
                neutralityReq.starttime=tr.timeTestBegan;
                neutralityReq.endtime=tr.timeTestEnded;
                neutralityReq.success=(Boolean)tr.results.get("neutrality_success");
                neutralityReq.status=(String)tr.results.get("neutrality_status");
                neutralityReq.code=(String)tr.results.get("neutrality_code");
                neutralityReq.typesummary=(String)tr.results.get("neutrality_description_summary");
                requests.add(neutralityReq);
                testSuiteRequest.neutrality=requests;
            }catch (Exception ex){}
        }

        return testSuiteRequest;
    }

    /**
     * Builds the history row from the suite start time, the network environment, ping, and the two
     * speeds in Mbps. Each part is filled only when its data is present, and a parse or cast
     * failure in ping or speed leaves just that part empty.
     */
    public static TestHistorySummaryBean buildTestHistorySummaryBean(long id, TestSuite ts, Context ctx){
        TestHistorySummaryBean hs = new TestHistorySummaryBean();

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);

        hs.setTestId((int)id);
        // Date and time use the device's locale formats and are joined by one space.
        hs.setDate(dateFormat.format(ts.startTime)+" "+timeFormat.format(ts.startTime));

        String operator="";
        String technology="";
        String celltype="";
        for(TestResult tr: ts.collectedResults.values()){
            if(!tr.environment.isEmpty()){
                // Every match overwrites the earlier one, so across all results the last matching
                // variable in iteration order wins. An ssid seen after mobile_network_type turns
                // the technology into WiFi, and the reverse order turns it back.
                for(EnvironmentVariable ev: tr.environment){
                    if(ev.getName().equals("mobile_network_type")){
                        hs.setTechnology(ev.getValue().toString());
                    }else if(ev.getName().equals("mobile_op_name")){
                        operator=ev.getValue().toString();
                    }else if(ev.getName().equals("celltype")){
                        // The value is unboxed directly, so it must be an Integer here; a value of
                        // another type throws out of the method.
                        int ntype =(int)ev.getValue();
                        celltype= TelephonyHelper.getAlphaNetworkTypes(ctx, ntype,true);
                    }else if(ev.getName().equals("ssid")){
                        hs.setInfo((String)ev.getValue());
                        hs.setTechnology("WiFi");
                    }
                }
            }
        }
        TestResult tr = ts.collectedResults.get("ping");
        if (tr != null) {
            try {
                // For example, an average of 23 is shown as "23 ms".
                hs.setPing(tr.results.get("ping_avg_ms").toString()+" ms");
            }catch (Exception ex){}
        }
        TestResult downstreamResult = ts.collectedResults.get("downstreamthroughput");
        if(downstreamResult!=null){
            try{
                Integer speed = (Integer)downstreamResult.results.get( HttpTest.buildResultMapKey("bytes_sec", true)) ;
                // Bytes per second to megabits per second. For example, 1250000 bytes/s times 8,
                // divided by 1000000, gives 10.00 after formatting.
                double speedInMbps = ((double)speed * 8d)/1000000d;
                // String.format uses the default locale, so the decimal separator follows the
                // device language.
                hs.setDownstream(String.format("%.2f", speedInMbps));
            }catch(Exception ex){}
        }
        TestResult upstreamResult = ts.collectedResults.get("upstreamthroughput");
        if(upstreamResult!=null){
            try{
                Integer speed = (Integer)upstreamResult.results.get( HttpTest.buildResultMapKey("bytes_sec", false));
                double speedInMbps = ((double)speed * 8d)/1000000d;
                hs.setUpstream(String.format("%.2f", speedInMbps));
            }catch(Exception ex){}
        }
        // For mobile networks the info text is rebuilt from the operator, the technology and
        // celltype variables, each separated by a space. It replaces nothing set for WiFi, since
        // WiFi rows keep the ssid.
        if(hs.getTechnology()!=null && !hs.getTechnology().equals("WiFi")){
            hs.setInfo(operator+" " +technology+" "+celltype);
        }
        return hs;
    }

    /**
     * The one-shot suite of the service: 105 starts it, 110 stops it, 115 asks its status and 100
     * its last progress. It finds the closest server (125 with that result), runs ping, download,
     * upload and neutrality against it and stores the suite. Pushes 115 with the suite status in
     * arg1, 101 (test started) or 102 (test done) in arg2 and the test type, 100 with the progress
     * and partial results, 110 with each test's results and 120 when the suite cannot run.
     */
    public abstract static class OneShotTest implements TestSuite.TestSuiteEvents {
        /**
         * Used for configuration, strings, the database and the shared Functional instance.
         */
        private final Context ctx;
        /**
         * The suite currently in charge. It is replaced when the measuring suite starts, which is
         * how onTestSuiteEnded tells the search suite from the measuring one.
         */
        private TestSuite suite;
        /**
         * Built in start and completed in place by setupTestsTargets once the closest server is
         * known.
         */
        private ScheduleConfig cfg;
        /**
         * Looked up after the server search and added as a result to each measuring test when it
         * starts.
         */
        private String externalIp;
        private volatile int status = IT_TESTSUITE_STATUS_STOPPED;
        private volatile String testType;
        /**
         * Kept so that a progress request gets the latest progress without waiting for the next
         * update.
         */
        private volatile Message lastProgress;
        /**
         * Collects partial and final results from every test of the run, until start clears it.
         */
        private final Map<String, Object> suiteResults = new HashMap<>();

        public OneShotTest(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Implementations deliver each outgoing message. Everything this class reports goes
         * through here.
         */
        protected abstract void send(Message msg);

        /**
         * Returns false for unknown message codes so that the caller can handle them. A start
         * request is ignored while a run is active, and a stop request is ignored when nothing is
         * running.
         */
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INTERNET_START_TESTSUITE:
                    if (status == IT_TESTSUITE_STATUS_STOPPED || status == IT_TESTSUITE_STATUS_FINISHED) start();
                    break;
                case MSG_INTERNET_STOP_TESTSUITE:
                    if (status == IT_TESTSUITE_STATUS_STARTED || status == IT_TESTSUITE_STATUS_STARTING) {
                        // The stopping status and the cancel code go out before the suite is told
                        // to stop.
                        status(IT_TESTSUITE_STATUS_STOPPING, IT_TEST_STATUS_CANCELED);
                        suite.stop();
                    }
                    break;
                case MSG_INTERNET_GET_TESTSUITE_STATUS:
                    // Re-sends the current status without changing it, which also refreshes the
                    // running flag.
                    status(status, 0);
                    break;
                case MSG_INTERNET_GET_PROGRESS:
                    if (lastProgress != null) send(lastProgress);
                    break;
                default:
                    return false;
            }
            return true;
        }

        private void status(int suiteStatus, int testStatus) {
            // Only codes below 100 are stored as the suite status and toggle the running flag.
            // Higher codes are just forwarded with the test status and current test type.
            if (suiteStatus < 100) {
                status = suiteStatus;
                // Held from the start until the suite ends, stops or fails, so that no upload runs meanwhile.
                Functional.Instance(ctx).setTestRunning(status != IT_TESTSUITE_STATUS_STOPPED && status != IT_TESTSUITE_STATUS_FINISHED);
            }
            send(Message.obtain(null, MSG_INTERNET_GET_TESTSUITE_STATUS, suiteStatus, testStatus, testType));
        }

        /**
         * Reports the failure text first, then the stopped status, which also clears the running
         * flag.
         */
        private void fail(String message) {
            send(Message.obtain(null, MSG_INTERNET_TESTSUITE_START_FAILED, message));
            status(IT_TESTSUITE_STATUS_STOPPED, 0);
        }

        /**
         * Clears all state from the previous run, then runs a suite containing only the
         * closest-server search. onTestCompleted takes over once that search ends. Any exception
         * while loading the configuration or starting the suite is reported through fail.
         */
        private void start() {
            testType = null;
            lastProgress = null;
            suiteResults.clear();
            status(IT_TESTSUITE_STATUS_STARTING, 0);
            try {
                cfg = loadTestConfig(Functional.Instance(ctx).getConfiguration(), ctx.getString(R.string.speed_test_server_tag));
                suite = new TestSuite(Collections.singletonList("closesttargetping"), cfg, ctx, this);
                suite.start();
            } catch (Exception e) {
                fail(e.toString());
            }
        }

        @Override
        public void onTestStarted(TestRunner test) {
            // The search test is not announced. Only measuring tests set testType and send the
            // started status.
            if (!test.getTestType().equals("closesttargetping")) {
                test.AddResult("external_ipaddress", externalIp);
                testType = test.getTestType();
                status(IT_TESTSUITE_STATUS_STARTED, IT_TEST_STATUS_STARTED);
            }
        }

        @Override
        public void onTestCompleted(TestRunner test, TestResult result) {
            // For measuring tests, a final progress of 100 with the full results is sent first,
            // then the results message, then the completed status.
            if (!test.getTestType().equals("closesttargetping")) {
                onProgressChangedForCurrentTest(test, 100, result.results);
                send(Message.obtain(null, 110, result.results));
                status(IT_TEST_STATUS_COMPLETED, IT_TEST_STATUS_COMPLETED);
                return;
            }
            try {
                // A result without closest_target throws here and lands in the catch. An unknown
                // host or missing targets throw from setupTestsTargets in the same way.
                setupTestsTargets(Functional.Instance(ctx).getConfiguration(), cfg, result.results.get("closest_target").toString(), ctx.getString(R.string.speed_test_server_tag));
                GetNetworkInformationResponse netinfo = Functional.Instance(ctx).GetNetworkInformation();
                externalIp = netinfo == null ? "0.0.0.0" : netinfo.reportedip != null && netinfo.reportedip.length() > 0 ? netinfo.reportedip : netinfo.useraddress;
                // Replacing suite before starting it means the search suite's end no longer
                // matches, so only this suite is stored.
                suite = new TestSuite(Arrays.asList("ping", "downstreamthroughput", "upstreamthroughput", "neutralitygeneral"), cfg, ctx, this);
                // A test status of -1 accompanies the switch to the measuring phase.
                status(IT_TESTSUITE_STATUS_STARTED, -1);
                // After the status message above, which resets the results list, so that the network rows stay.
                send(Message.obtain(null, MSG_INTERNET_TARGET_FOUND, result));
                suite.start();
            } catch (Exception e) {
                // No closest server: the search's suite, which ends next, is not stored.
                suite = null;
                fail(ctx.getString(R.string.extreme_lasttest_closest_err));
            }
        }

        @Override
        public void onProgressChangedForCurrentTest(TestRunner test, int progress, Map<String, Object> partialResults) {
            // The suite's results so far go along, so a screen opened later shows them all.
            suiteResults.putAll(partialResults);
            lastProgress = Message.obtain(null, MSG_INTERNET_GET_PROGRESS, progress, 0, new HashMap<>(suiteResults));
            send(lastProgress);
        }

        @Override
        public void onTestSuiteEnded(TestSuite ended) {
            // Ends that do not belong to the current suite are ignored. This covers the search
            // suite once it has been replaced or cleared.
            if (ended != suite) return;
            // Saves the finished suite before reporting it finished, using the test database when
            // the application runs in test mode.
            new TestResultDataSource(new MeasurementsSqlHelper(ctx, ConfigurationHelper.isApplicationRunningInTest(ctx))).insertNewTestSuite(ended);
            status(IT_TESTSUITE_STATUS_FINISHED, 0);
        }

        @Override
        public void onTestSuiteStopped(TestRunner lastTestRun, TestResult resultTest) {
            // Sends suite status 1 with no test status. Being below 100, it is stored and updates
            // the running flag.
            status(1, 0);
        }

        @Override
        public void onTestUnableToStart(TestRunner test) {
            // Reported like any other start failure, which leaves the one-shot test stopped.
            fail("Test unable to start");
        }
    }
}
