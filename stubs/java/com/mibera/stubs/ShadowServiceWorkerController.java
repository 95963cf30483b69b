/*
 * Stand-in for the WebView provider's service worker controller: under Robolectric WebViewFactory
 * has no provider, so ServiceWorkerController.getInstance() throws. This shadow's controller keeps
 * the client it is handed, so a run or test can ask it for the app's service worker requests.
 */
package com.mibera.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static final class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }

    private static final Controller CONTROLLER = new Controller();

    @Implementation
    public static ServiceWorkerController getInstance() { return CONTROLLER; }
}
