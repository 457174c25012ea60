/*
 * Login body: credentials, token and device name, plus three flags.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class AvatarLoginRequest {
    public String username, currentpassword, token, devicename;
    public boolean withanonymous, onlyactive, onlylastdeviceinfo;
}
