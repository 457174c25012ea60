/*
 * Logout body carrying only the username.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class AvatarLogoutRequest {
    public String username;
}
