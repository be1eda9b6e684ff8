/* Stand-in for Google Play services sign-in: the sign-in service cannot run here. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
