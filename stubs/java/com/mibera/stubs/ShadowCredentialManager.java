/*
 * Stand-in for the Google account chooser (a sign-in service, not rebuilt). On sdk 35
 * androidx.credentials hands the request to the framework CredentialManager, which never answers
 * under Robolectric. This shadow answers at once: with a Google ID token credential for the account
 * a run or test sets, or with the no-credential error when none is set. The token is
 * header.payload.signature with the account in the payload's email claim, the part the calendar
 * service stand-in reads.
 */
package com.mibera.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /** The account the chooser returns; null when the phone has no Google account. */
    public static String account;
    /** How many times the chooser was opened. */
    public static int opened;

    public static String idToken(String email) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = new JSONObject(java.util.Map.of("email", email, "sub", Integer.toHexString(email.hashCode()))).toString();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".stand-in";
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        opened++;
        String chosen = account;
        if (chosen == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this phone.")));
            return;
        }
        Bundle data = new Bundle();
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", chosen);
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken(chosen));
        Credential credential = new Credential("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }
}
