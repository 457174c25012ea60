package ec.europa.eu.smartmonitor.rest.gson;

import java.util.List;

/**
 * Servers, speed tests and disclaimer of the application. Server types: "srm" (REST API), "web" (portal)
 * and the speed-test tag (string speed_test_server_tag).
 */
public class ConfigurationStructure {
    public static final String SRM = "srm", WEB = "web", SPEED = "speedtest";

    public String hash;
    public String disclaimerUrl;
    public List<ServerConfiguration> servers;
    public List<TestConfiguration> tests;

    public ServerConfiguration getSRMServer() {
        return getServer(SRM);
    }

    public ServerConfiguration getSpeedServer() {
        return getServer(SPEED);
    }

    public ServerConfiguration getWebServer() {
        return getServer(WEB);
    }

    private ServerConfiguration getServer(String type) {
        if (servers != null)
            for (ServerConfiguration sc : servers)
                if (type.equalsIgnoreCase(sc.type)) return sc;
        return null;
    }
}
