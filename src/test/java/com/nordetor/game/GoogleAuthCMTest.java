/*
 * Checks the Google sign-in plugin through the bridge, with the Credential Manager provider
 * answering from accounts the test puts on the device. A signed-in user's idToken is an unsigned
 * JWT, so tokenPayload decodes it to read the audience the plugin requested. The tests cover the
 * returned user fields, how initialize's client ids choose that audience, the failure code when no
 * account exists, and signOut.
 */
package com.nordetor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthCMTest {
    private static JSONObject tokenPayload(JSONObject user) throws Exception {
        String idToken = user.getJSONObject("authentication").getString("idToken");
        // A JWT is header.payload.signature in base64url, so splitting on dots and decoding
        // element 1 gives the payload.
        return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE)));
    }

    @Test
    public void signInGivesTheAccountWithATokenForTheInitializedClientId() throws Exception {
        WebSide.addGoogleAccount("ada@example.com", "Ada Lovelace", "Ada", "Lovelace", "https://example.com/ada.png");
        WebSide web = new WebSide();
        JSONObject init = web.call("GoogleAuthCM", "initialize", "{\"clientId\":\"web-id\",\"serverClientId\":\"other-id\"}");
        assertTrue(init.getJSONObject("data").getBoolean("initialized"));

        JSONObject user = web.call("GoogleAuthCM", "signIn", "{}").getJSONObject("data");
        assertEquals("ada@example.com", user.getString("id"));
        assertEquals("ada@example.com", user.getString("email"));
        assertEquals("Ada Lovelace", user.getString("name"));
        assertEquals("Ada Lovelace", user.getString("displayName"));
        assertEquals("Ada", user.getString("givenName"));
        assertEquals("Lovelace", user.getString("familyName"));
        assertEquals("https://example.com/ada.png", user.getString("imageUrl"));
        assertEquals("web-id", tokenPayload(user).getString("aud"));
    }

    @Test
    public void theAudienceIsTheDefaultThenServerClientIdAndStaysWhenBothAreEmpty() throws Exception {
        WebSide.addGoogleAccount("bob@example.com", null, null, null, null);
        WebSide web = new WebSide();
        JSONObject user = web.call("GoogleAuthCM", "signIn", "{}").getJSONObject("data");
        // With no initialize call the plugin requests the placeholder server client id, and an
        // account without a picture yields no imageUrl key.
        assertEquals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", tokenPayload(user).getString("aud"));
        assertFalse(user.has("imageUrl"));

        web.call("GoogleAuthCM", "initialize", "{\"serverClientId\":\"server-id\"}");
        // Order matters here: the serverClientId set first becomes the audience, and a later empty
        // clientId leaves it in place rather than blanking it.
        JSONObject init = web.call("GoogleAuthCM", "initialize", "{\"clientId\":\"\"}");
        assertTrue(init.getJSONObject("data").getBoolean("initialized"));
        user = web.call("GoogleAuthCM", "signIn", "{}").getJSONObject("data");
        assertEquals("server-id", tokenPayload(user).getString("aud"));
    }

    @Test
    public void signInWithNoGoogleAccountIsRejectedWithTheExceptionType() throws Exception {
        JSONObject reply = new WebSide().call("GoogleAuthCM", "signIn", "{}");
        assertFalse(reply.getBoolean("success"));
        // WebSide turns off the framework credential service, and with no Google account the
        // provider answers NoCredentialException; the reply's code is that exception's type
        // string.
        assertEquals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL",
                reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void signOutResolvesEmpty() throws Exception {
        JSONObject reply = new WebSide().call("GoogleAuthCM", "signOut", "{}");
        assertTrue(reply.getBoolean("success"));
        // A successful signOut resolves with an empty data object, and this checks that it has
        // zero keys.
        assertEquals(0, reply.getJSONObject("data").length());
    }
}
