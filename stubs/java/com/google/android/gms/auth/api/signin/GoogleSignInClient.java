/* Stand-in for Google Play services sign-in: the sign-in service cannot run here. */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public final class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** Asks the user to choose an account; the chosen name comes back as KEY_ACCOUNT_NAME. */
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GoogleSignIn.ACCOUNT_TYPE},
                null, null, null, null);
    }
}
