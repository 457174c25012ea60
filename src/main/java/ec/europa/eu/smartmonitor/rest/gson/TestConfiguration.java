package ec.europa.eu.smartmonitor.rest.gson;

import java.util.List;

/**
 * Describes one entry by type, display name and a list of name-value params.
 */
public class TestConfiguration {
    public String type;
    public String displayName;
    public List<ParamsForTestConfiguration> params;
}
