package ec.europa.eu.smartmonitor.rest.gson;

/**
 * A server of the configuration. host is a bare host name when protocol is given (speed-test servers, which
 * are also pinged), else a base URL (REST and web servers).
 */
public class ServerConfiguration {
    public String type;
    public String host;
    public String protocol;
    public Integer port;

    public String getHost() {
        return host;
    }

    /** The base URL followed by path; path null gives the base URL alone. */
    public String buildURL(String path) {
        return (protocol != null ? protocol + "://" : "") + host + (port != null ? ":" + port : "") + (path != null ? path : "");
    }
}
