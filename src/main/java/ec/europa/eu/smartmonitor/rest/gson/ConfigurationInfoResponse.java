package ec.europa.eu.smartmonitor.rest.gson;

public class ConfigurationInfoResponse {
    public boolean hasToReload;
    public ConfigurationStructure configuration;

    @Override
    public String toString() {
        return "hasToReload=" + hasToReload + (configuration != null ? " hash=" + configuration.hash : "");
    }
}
