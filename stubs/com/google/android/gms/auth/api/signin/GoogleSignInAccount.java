// Stand-in for Google Play services' GoogleSignInAccount (sign-in service, not reachable here):
// the account as the sign-in screen's answer gives it, in its extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/**
 * Each getter reads a plain string extra of the answer intent, and a missing extra gives null. The
 * Play services account is instead unparcelled from the sign-in result and also offers e-mail,
 * tokens and more, none of which is here.
 */
public final class GoogleSignInAccount {
    private final Intent answer;

    GoogleSignInAccount(Intent answer) {
        this.answer = answer;
    }

    public String getId() {
        return answer.getStringExtra("id");
    }

    public String getDisplayName() {
        return answer.getStringExtra("displayName");
    }

    public String getFamilyName() {
        return answer.getStringExtra("familyName");
    }

    public String getGivenName() {
        return answer.getStringExtra("givenName");
    }

    public Uri getPhotoUrl() {
        String url = answer.getStringExtra("photoUrl");
        return url == null ? null : Uri.parse(url);
    }
}
