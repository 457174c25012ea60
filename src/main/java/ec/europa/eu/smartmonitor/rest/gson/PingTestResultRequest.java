package ec.europa.eu.smartmonitor.rest.gson;

/**
 * Holds three Integer values; boxing lets each one stay null when unset.
 */
public class PingTestResultRequest {
    public Integer avgtime, besttime, numofpings;
}
