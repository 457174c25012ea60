/*
 * Avatar lookup body: username, password and token, plus two flags.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class AvatarGetRequest {
    public String username, currentpassword, token;
    public boolean onlyactive, onlylastdeviceinfo;
}
