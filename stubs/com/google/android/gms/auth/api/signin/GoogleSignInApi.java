// Stand-in for Google Play services' GoogleSignInApi (sign-in service, not reachable here).
// The sign-in screen is whatever answers GOOGLE_SIGN_IN: its answer carries the account in the
// extras id, displayName, familyName, givenName and photoUrl. The last successful answer is kept
// in the app's preferences, as the service keeps its account, until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.net.URISyntaxException;

public final class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private Context signingIn;

    private static SharedPreferences accounts(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        signingIn = client.getContext();
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Any answer with a non-empty id extra counts as success here and is saved for silentSignIn,
     * while Play services reads the status the sign-in screen returns.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent answer) {
        if (answer == null || TextUtils.isEmpty(answer.getStringExtra("id"))) {
            return new GoogleSignInResult(null);
        }
        if (signingIn != null) accounts(signingIn).edit().putString("account", answer.toUri(0)).apply();
        return new GoogleSignInResult(new GoogleSignInAccount(answer));
    }

    /**
     * With nothing saved, this result never completes, while Play services ends with a failed
     * result.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String account = accounts(client.getContext()).getString("account", null);
        try {
            return new OptionalPendingResult<>(account == null ? null
                    : new GoogleSignInResult(new GoogleSignInAccount(Intent.parseUri(account, 0))));
        } catch (URISyntaxException e) {
            return new OptionalPendingResult<>(null);
        }
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        accounts(client.getContext()).edit().remove("account").apply();
        return new PendingResult<>(new Status());
    }
}
