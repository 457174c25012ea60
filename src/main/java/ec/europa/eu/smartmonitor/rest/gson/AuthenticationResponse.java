package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;

public class AuthenticationResponse {
    public String tokenString;
    /** Lifetime of the token in milliseconds. */
    public long expiresIn;
    /** Set by the device when the token arrives. */
    public Date computedDateExpiration;

    public boolean isValid() {
        return tokenString != null && computedDateExpiration != null && new Date().before(computedDateExpiration);
    }
}
