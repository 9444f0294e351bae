/*
 * Stand-in for Google's sign-in provider behind Credential Manager (credentials-play-services-auth,
 * which needs Google Play services). Signs in the device's first Google account and answers a
 * Google ID token credential whose token is an unsigned JWT for the requested server client id.
 */
package androidx.credentials.playservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        AccountManager accounts = AccountManager.get(this.context);
        Account[] google = accounts.getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            // Takes the first Google account with no chooser and ignores the cancellation signal,
            // where the real provider shows its own sign-in UI.
            if (option instanceof GetSignInWithGoogleOption && google.length > 0) {
                GoogleIdTokenCredential credential =
                        signIn(accounts, google[0], (GetSignInWithGoogleOption) option);
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device.")));
    }

    private static GoogleIdTokenCredential signIn(AccountManager accounts, Account account,
                                                  GetSignInWithGoogleOption option) {
        String name = accounts.getUserData(account, "name");
        String givenName = accounts.getUserData(account, "given_name");
        String familyName = accounts.getUserData(account, "family_name");
        String picture = accounts.getUserData(account, "picture");
        JSONObject payload = new JSONObject();
        try {
            payload.put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                    .put("sub", Long.toUnsignedString(UUID.nameUUIDFromBytes(
                            account.name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits()))
                    .put("email", account.name)
                    .putOpt("name", name)
                    .putOpt("given_name", givenName)
                    .putOpt("family_name", familyName)
                    .putOpt("picture", picture)
                    .putOpt("nonce", option.getNonce());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String idToken = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + ".";
        return new GoogleIdTokenCredential.Builder()
                .setId(account.name)
                .setIdToken(idToken)
                .setDisplayName(name)
                .setGivenName(givenName)
                .setFamilyName(familyName)
                .setProfilePictureUri(picture != null ? Uri.parse(picture) : null)
                .build();
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), BASE64URL);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
                                   CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Every create request fails here, while the real provider can create password and passkey
        // credentials.
        executor.execute(() -> callback.onError(new CreateCredentialNoCreateOptionException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
