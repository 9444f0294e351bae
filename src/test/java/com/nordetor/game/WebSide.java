package com.nordetor.game;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The host's part and the web side's part: starts MainActivity and talks to its bridge as the web game does. */
class WebSide {
    /** Every reply and event that came back from the native side, oldest first. */
    final List<JSONObject> received = new ArrayList<>();
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    final MainActivity activity;
    private final ShadowWebView webView;
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private int nextCallbackId;
    private String lastScript;

    WebSide() {
        this(true);
    }

    /** The device: a current WebView and no framework credential service; started, or only created. */
    WebSide(boolean started) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = (started ? controller.setup() : controller.create()).get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Puts a Google account on the device; a null name is left unset. */
    static void addGoogleAccount(String email, String name, String givenName, String familyName, String picture) {
        String[] keys = {"name", name, "given_name", givenName, "family_name", familyName, "picture", picture};
        Bundle userData = new Bundle();
        for (int i = 0; i < keys.length; i += 2) {
            if (keys[i + 1] != null) userData.putString(keys[i], keys[i + 1]);
        }
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account(email, "com.google"), null, userData);
    }

    /** Posts a call into the bridge exactly as the web side does and returns its callback id. */
    String post(String plugin, String method, String options) throws JSONException {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options));
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Waits until the plugins' thread has handled every call posted so far, without running the main looper. */
    void awaitPluginThread() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        activity.getBridge().execute(handled::countDown);
        handled.await();
    }

    /** Runs the main looper until the reply to callbackId has come, for at most five seconds; null if none came. */
    JSONObject reply(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            String script = webView.getLastEvaluatedJavascript();
            if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                received.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
            lastScript = script;
            for (int i = received.size() - 1; i >= 0; i--) {
                if (callbackId.equals(received.get(i).optString("callbackId"))) return received.get(i);
            }
            if (mainLooper.isIdle()) {
                Thread.sleep(5);
            } else {
                mainLooper.runOneTask();
            }
        }
        return null;
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }
}
