/*
 * Starts the Capacitor bridge activity with the sign-in and billing plugins, registered before
 * super.onCreate builds the bridge.
 */
package com.nordetor.game;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.nordetor.game.billing.BillingPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(GoogleAuthCM.class);
        registerPlugin(BillingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
