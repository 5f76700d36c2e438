/*
 * The start: Robolectric, the Android host here, launches MainActivity as the launcher would;
 * this prints what came up and destroys it. The plain test run leaves this class out; run it
 * with: mvn -q test -Dtest=Start
 */
package com.obnolio.muamalat.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obnolio.muamalat.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).create().start().resume();
        WebView webView = controller.get().getBridge().getWebView();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("MuamalatNative: "
                + shadowOf(webView).getJavascriptInterface("MuamalatNative").getClass().getName());
        controller.pause().stop().destroy();
    }
}
