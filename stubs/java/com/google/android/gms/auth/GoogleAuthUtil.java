/* Stand-in for Google Play services sign-in: the sign-in service cannot run here. */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Hands out access tokens for the signed-in account, one per account and scope until cleared. */
public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getAccount().name.equals(accountName)) {
            throw new UserRecoverableAuthException("account not signed in: " + accountName);
        }
        return tokens.computeIfAbsent(accountName + " " + scope, k -> UUID.randomUUID().toString());
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
