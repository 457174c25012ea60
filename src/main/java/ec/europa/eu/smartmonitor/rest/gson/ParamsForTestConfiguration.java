/*
 * Holds one name and value pair as two public strings, with no behavior.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class ParamsForTestConfiguration {
    public String name;
    public String value;
}
