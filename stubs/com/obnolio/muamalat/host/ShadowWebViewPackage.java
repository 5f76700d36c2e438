/*
 * Stand-in for the installed WebView package (Chromium's, a renderer that is not rebuilt here):
 * Robolectric reports none, and Capacitor's Bridge.isMinimumWebViewInstalled reads its version.
 * This keeps Robolectric's WebView shadow and reports a version that meets Capacitor's minimum.
 */
package com.obnolio.muamalat.host;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewPackage extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }
}
