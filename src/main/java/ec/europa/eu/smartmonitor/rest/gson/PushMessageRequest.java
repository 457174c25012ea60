package ec.europa.eu.smartmonitor.rest.gson;

/**
 * Carries an int count, which defaults to zero, and a string hash.
 */
public class PushMessageRequest {
    public int count;
    public String hash;
}
