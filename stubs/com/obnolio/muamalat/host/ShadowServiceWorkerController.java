/*
 * Stand-in for the WebView provider's service worker controller (Chromium's, a renderer that is
 * not rebuilt here): without a provider, ServiceWorkerController.getInstance() throws under
 * Robolectric, and Capacitor's bridge calls it as it loads. No service worker runs here.
 */
package com.obnolio.muamalat.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
