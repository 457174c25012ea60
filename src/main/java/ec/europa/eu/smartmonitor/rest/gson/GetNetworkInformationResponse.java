/*
 * Network answer: the IP the server reported and a user address.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class GetNetworkInformationResponse {
    public String reportedip, useraddress;
}
