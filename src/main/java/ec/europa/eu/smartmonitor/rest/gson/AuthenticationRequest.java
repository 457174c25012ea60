/*
 * Authentication body: application, device and instance facts plus the secret, as public fields.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class AuthenticationRequest {
    public String appname, appversion, brand, board, codename, hardware, instanceid, secret, osname, manufacturer, model, osversion, product;
    public int sdk;
}
