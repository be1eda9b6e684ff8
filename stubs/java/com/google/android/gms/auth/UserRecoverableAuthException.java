/* Stand-in for Google Play services sign-in: the sign-in service cannot run here. */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
