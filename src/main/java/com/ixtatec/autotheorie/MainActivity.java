/*
 * Starts the Capacitor bridge activity with the in-app purchase and rate-app plugins available.
 */
package com.ixtatec.autotheorie;

import android.os.Bundle;

import ch.obdero.inapp.CapacitorInAppPurchase;
import ch.obdero.rateapp.CapacitorRateApp;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge it creates already includes
        // them.
        registerPlugin(CapacitorInAppPurchase.class);
        registerPlugin(CapacitorRateApp.class);

        super.onCreate(savedInstanceState);

    }
}
