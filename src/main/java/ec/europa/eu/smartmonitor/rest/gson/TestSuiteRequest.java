package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;
import java.util.List;

/**
 * Collects a run's start and end dates, locations, per-network entries, addresses and the ping,
 * download and upload results in public fields, all null until set.
 */
public class TestSuiteRequest {
    public Date starttime, endtime;
    public List<LocationStructure> locations;
    public List<TestResultNetRequest> nets;
    public String externalip, host;
    public PingTestResultRequest pingTestResult;
    public DownloadUploadTestResultRequest downloadTestResult, uploadTestResult;
}
