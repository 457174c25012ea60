/*
 * Configuration query carrying only a hash.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class ConfigurationInfoRequest {
    public String hash;
}
