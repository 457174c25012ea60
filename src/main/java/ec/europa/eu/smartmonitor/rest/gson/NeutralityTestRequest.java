/*
 * One neutrality test outcome; boxed fields left null are omitted from JSON by a default Gson.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;

public class NeutralityTestRequest {
    public String type, host, status, code, typesummary;
    public Integer port, attempts;
    public Date starttime, endtime;
    public Boolean success;
}
