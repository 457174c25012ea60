/*
 * Configuration answer: a reload flag and the configuration itself.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class ConfigurationInfoResponse {
    public boolean hasToReload;
    public ConfigurationStructure configuration;
}
