/* Stand-in for Google Play services sign-in: the sign-in service cannot run here. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * A sign-in result that carries an account name signs that account in, and it stays the last
 * signed-in account for the process; any other result fails with ApiException.
 */
public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        GoogleSignInAccount account = null;
        if (name != null) {
            account = new GoogleSignInAccount(new Account(name, ACCOUNT_TYPE));
            synchronized (GoogleSignIn.class) {
                lastSignedIn = account;
            }
        }
        final GoogleSignInAccount result = account;
        return new Task<GoogleSignInAccount>() {
            @Override
            public <X extends Throwable> GoogleSignInAccount getResult(Class<X> exceptionType) throws X {
                if (result == null) throw exceptionType.cast(new ApiException("sign-in was not completed"));
                return result;
            }
        };
    }
}
