/*
 * Drives one Google sign-in or account-link attempt across two threads. A shared background
 * executor fetches the server's client id and later posts the ID token, while the main executor
 * opens the system chooser and reports to the Listener. Each start() takes a new generation
 * number, and every callback checks it through current(). This drops results from an attempt that
 * was cancelled or replaced, or that arrives after the activity is finishing or destroyed. The
 * busy flag blocks overlapping starts, and only fail(), the success path or cancel() clear it and
 * pending.
 */
package com.mibera.app;

import android.os.CancellationSignal;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Runs Android's native Google chooser and exchanges the returned ID token with the server. */
final class NativeGoogleSignIn {
    /**
     * start() calls state with busy true and an empty message, then calls it once more with busy
     * false, carrying an empty message on success or the error text from fail(); signedIn follows
     * only after the server exchange succeeds.
     */
    interface Listener {
        void state(boolean busy, String message, boolean linking);

        void signedIn(boolean linking);
    }

    /**
     * Shared by every instance and never shut down; because it has one thread, the config fetches
     * and token posts of different attempts run one after another.
     */
    private static final Executor IO = Executors.newSingleThreadExecutor();
    private final AppCompatActivity activity;
    private final Executor main;
    private final CredentialManager credentials;
    private final Listener listener;
    private boolean busy;
    /**
     * Lets cancel() abort the chooser of the attempt in progress; it is set to null whenever that
     * attempt ends.
     */
    private CancellationSignal pending;
    /**
     * Bumped by each start() and by cancel(); an attempt keeps the value it was given and counts
     * as current only while the two still match. It is volatile because the background lambdas
     * read it through current().
     */
    private volatile int generation;

    NativeGoogleSignIn(AppCompatActivity activity, Listener listener) {
        this.activity = activity; this.listener = listener;
        main = ContextCompat.getMainExecutor(activity);
        credentials = CredentialManager.create(activity);
    }

    void start(boolean linking) {
        // A second start() while one is running is ignored rather than queued, and the listener
        // hears nothing about it.
        if (busy) return;
        busy = true; int attempt = ++generation;
        pending = new CancellationSignal();
        listener.state(true, "", linking);
        IO.execute(() -> {
            String clientId;
            try {
                // The config lookup runs on the background executor before the chooser opens; a
                // missing nativeGoogle object gives an empty clientId, which then fails the
                // pattern check.
                JSONObject config = SyncEngine.request("/api/account-config", "GET", null, null)
                        .optJSONObject("nativeGoogle");
                clientId = config == null ? "" : config.optString("clientId");
                // Accepts digits, a hyphen, a run of letters, digits, underscores or hyphens, then
                // .apps.googleusercontent.com; for example 123-abc_DEF.apps.googleusercontent.com
                // passes, but an empty string does not.
                if (!clientId.matches("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com"))
                    throw new IllegalStateException("Native Google sign-in is not configured here. You can still sign in with email.");
            } catch (Exception e) {
                // Any IllegalStateException, including the one thrown just above, shows its own
                // message; every other failure, such as a network or JSON error, becomes the
                // generic connection text.
                fail(attempt, linking, e instanceof IllegalStateException ? e.getMessage()
                        : "Could not reach CalTik. Check your connection and try again.");
                return;
            }
            main.execute(() -> {
                // Checked again on the main thread, because cancel() or a newer start() may have
                // run while the config was being fetched.
                if (!current(attempt)) return;
                try {
                    // Each request gets a fresh 32-byte random nonce, encoded as URL-safe Base64
                    // on one line, which is 44 characters including one padding '='.
                    byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
                    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
                            .setNonce(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP)).build();
                    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
                    // Passing pending lets cancel() close the chooser; the result and any error
                    // are delivered on the main executor.
                    credentials.getCredentialAsync(activity, request, pending, main,
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                public void onResult(GetCredentialResponse result) {
                                    if (!current(attempt)) return;
                                    try {
                                        Credential credential = result.getCredential();
                                        // Any credential that is not a Google ID token custom
                                        // credential is refused here; the exception is caught
                                        // below and shown as the generic read-account message.
                                        if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential
                                                .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType()))
                                            throw new IllegalStateException("Google did not return a sign-in credential. Please choose your account again.");
                                        String token = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData()).getIdToken();
                                        // The token exchange goes back to the background executor,
                                        // and the generation is checked once more so that a cancel
                                        // during the chooser skips the network call.
                                        IO.execute(() -> {
                                            if (!current(attempt)) return;
                                            try {
                                                // Linking posts to the link endpoint together with
                                                // SyncEngine.cookie(); plain sign-in posts with no
                                                // cookie. The response body is not read.
                                                SyncEngine.request(linking ? "/api/auth/link/google-native" : "/api/auth/sign-in/google-native",
                                                        "POST", new JSONObject().put("googleIdToken", token), linking ? SyncEngine.cookie() : null);
                                                main.execute(() -> {
                                                    // Success clears busy and pending, then reports the
                                                    // idle state before signedIn, so the listener sees
                                                    // the attempt end first.
                                                    if (!current(attempt)) return; busy = false; pending = null;
                                                    listener.state(false, "", linking); listener.signedIn(linking);
                                                });
                                            } catch (Exception e) { fail(attempt, linking, e.getMessage()); }
                                        });
                                    } catch (Exception e) { fail(attempt, linking, "Google could not read the selected account. Please try again."); }
                                }

                                // Every chooser error, cancellation included, goes through fail(),
                                // which ignores it when the attempt is no longer current. Unknown
                                // error types add their class name to the text.
                                public void onError(GetCredentialException error) {
                                    fail(attempt, linking, error instanceof GetCredentialCancellationException
                                            ? "Google sign-in was cancelled. You can try again."
                                            : error instanceof NoCredentialException
                                            ? "Add a Google account in Android Settings, then try again."
                                            : error instanceof GetCredentialProviderConfigurationException
                                            ? "Google sign-in needs up-to-date Google Play services on this phone. You can also sign in with email."
                                            : "Google could not open the account chooser. Please try again ("
                                            + error.getClass().getSimpleName() + ").");
                                }
                            });
                } catch (Exception e) { fail(attempt, linking, "Google sign-in could not start. Update Google Play services, then try again."); }
            });
        });
    }

    /**
     * True only if no start() or cancel() has bumped the generation since this attempt began and
     * the activity is neither finishing nor destroyed.
     */
    private boolean current(int attempt) { return attempt == generation && !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * Always moves to the main executor before touching busy and pending; a stale attempt leaves
     * both alone because a newer attempt may own them by then.
     */
    private void fail(int attempt, boolean linking, String message) {
        main.execute(() -> {
            if (!current(attempt)) return;
            busy = false; pending = null;
            listener.state(false, message == null ? "Google sign-in could not finish. Please try again." : message, linking);
        });
    }

    /**
     * Bumps the generation so every pending callback of the old attempt returns early, and closes
     * the chooser. The listener is not told, so the caller must reset its own UI.
     */
    void cancel() {
        generation++;
        CancellationSignal signal = pending;
        if (signal != null) signal.cancel();
        pending = null;
        busy = false;
    }
}
