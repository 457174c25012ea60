/*
 * Answer to a username check: a validity flag and a message.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class AvatarCheckUsernameResponse {
    public boolean usernamevalid;
    public String message;

    public boolean isUsernameValid() {
        return usernamevalid;
    }
}
