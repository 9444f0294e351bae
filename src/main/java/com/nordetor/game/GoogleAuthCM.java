package com.nordetor.game;

import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "GoogleAuthCM")
public class GoogleAuthCM extends Plugin {
    private static final String TAG = "NordeTorGoogleAuthCM";
    private static final String DEFAULT_SERVER_CLIENT_ID =
        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * A single worker thread runs every Credential Manager callback, so results for overlapping
     * calls are delivered one at a time and off the main thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private CredentialManager credentialManager;
    private String serverClientId;

    @Override
    public void load() {
        super.load();
        credentialManager = CredentialManager.create(getContext());
        serverClientId = getConfig().getString("serverClientId", DEFAULT_SERVER_CLIENT_ID);
        // A config entry holding an empty string would otherwise override the default, so the
        // default is restored here.
        if (TextUtils.isEmpty(serverClientId)) {
            serverClientId = DEFAULT_SERVER_CLIENT_ID;
        }
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        // clientId wins over serverClientId. If both are empty the current ID is kept, yet the
        // call still reports initialized.
        String incoming = call.getString("clientId");
        if (TextUtils.isEmpty(incoming)) {
            incoming = call.getString("serverClientId");
        }
        if (!TextUtils.isEmpty(incoming)) {
            serverClientId = incoming;
        }
        call.resolve(new JSObject().put("initialized", true));
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        if (TextUtils.isEmpty(serverClientId)) {
            call.reject("Missing serverClientId for Google sign-in.");
            return;
        }

        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("No active Activity for Google sign-in.");
            return;
        }

        try {
            GetSignInWithGoogleOption option =
                new GetSignInWithGoogleOption.Builder(serverClientId).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();

            credentialManager.getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        // Any throw while reading the result is turned into a PARSE_ERROR
                        // rejection, so the call is always settled and never left pending on the
                        // JavaScript side.
                        try {
                            handleSignInResult(result, call);
                        } catch (Throwable t) {
                            call.reject("Sign-in parse error: " + t.getMessage(), "PARSE_ERROR");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        String msg = e.getMessage();
                        // The exception type is passed as the error code. The class name stands in
                        // when the exception has no message.
                        call.reject(msg != null ? msg : e.getClass().getSimpleName(), e.getType());
                    }
                }
            );
        } catch (Throwable t) {
            // This catches failures while building or starting the request, before any callback
            // exists.
            call.reject("Failed to start Google sign-in: " + t.getMessage(), "START_FAILED");
        }
    }

    private void handleSignInResult(GetCredentialResponse result, PluginCall call) {
        Credential credential = result.getCredential();
        // Only a Google ID token wrapped in a CustomCredential is accepted. Any other credential
        // is rejected with its type, or "null" when there is none.
        if (credential instanceof CustomCredential
            && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            try {
                GoogleIdTokenCredential googleIdToken =
                    GoogleIdTokenCredential.createFrom(credential.getData());

                JSObject authentication = new JSObject();
                authentication.put("idToken", googleIdToken.getIdToken());

                JSObject user = new JSObject();
                user.put("id", googleIdToken.getId());
                user.put("email", googleIdToken.getId());
                user.put("name", googleIdToken.getDisplayName());
                user.put("displayName", googleIdToken.getDisplayName());
                user.put("givenName", googleIdToken.getGivenName());
                user.put("familyName", googleIdToken.getFamilyName());
                Uri image = googleIdToken.getProfilePictureUri();
                // imageUrl is null when the account has no profile picture.
                user.put("imageUrl", image != null ? image.toString() : null);
                user.put("authentication", authentication);

                call.resolve(user);
            } catch (Throwable t) {
                call.reject("Invalid Google ID token: " + t.getMessage(), "INVALID_ID_TOKEN");
            }
            // Returning here keeps a resolved or rejected call from being rejected a second time
            // below.
            return;
        }

        call.reject(
            "Unexpected credential type: " + (credential != null ? credential.getType() : "null"),
            "UNEXPECTED_CREDENTIAL"
        );
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        // When load has not run there is no manager, and sign-out still succeeds with an empty
        // result.
        if (credentialManager == null) {
            call.resolve(new JSObject());
            return;
        }

        credentialManager.clearCredentialStateAsync(
            new ClearCredentialStateRequest(),
            new CancellationSignal(),
            executor,
            new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override
                public void onResult(Void result) {
                    call.resolve(new JSObject());
                }

                @Override
                public void onError(ClearCredentialException e) {
                    // Sign-out is best-effort; errors still resolve the call.
                    call.resolve(new JSObject());
                }
            }
        );
    }
}
