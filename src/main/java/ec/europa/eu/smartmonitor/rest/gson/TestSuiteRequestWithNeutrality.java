package ec.europa.eu.smartmonitor.rest.gson;

import java.util.List;

/**
 * Extends TestSuiteRequest with one more list, neutrality, holding NeutralityTestRequest entries.
 */
public class TestSuiteRequestWithNeutrality extends TestSuiteRequest {
    public List<NeutralityTestRequest> neutrality;
}
