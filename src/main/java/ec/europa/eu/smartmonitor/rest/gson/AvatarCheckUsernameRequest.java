/*
 * Body for a username check; it carries only the name.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class AvatarCheckUsernameRequest {
    public String username;
}
