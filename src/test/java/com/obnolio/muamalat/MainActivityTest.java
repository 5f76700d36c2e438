/*
 * These Robolectric tests drive MainActivity through the JavaScript interface its bridge registers
 * on the WebView under the name "MuamalatNative". launch() gives each test a freshly set-up
 * activity. Tests call bridge methods from a worker thread, then run the main looper's queued
 * tasks before asserting. The assertions check the last JavaScript evaluated in the WebView, the
 * permission requests, the speech recognizer's intent and lifecycle, and the print job names the
 * print shadow records. The voice tests follow the path from startVoice through the permission
 * reply, the recognition results or errors, and the release of the recognizer.
 */
package com.obnolio.muamalat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;
import android.webkit.WebView;

import com.obnolio.muamalat.host.ShadowPrintService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the exact messages the tests expect in window.__voiceError calls, so any change to
     * the activity's wording must be made here as well.
     */
    private static final String MICROPHONE = "\u09ae\u09be\u0987\u0995\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf \u2014 \u09ac\u09be\u0995\u09cd\u09af\u099f\u09be \u09b2\u09bf\u0996\u09c7 \u09a6\u09bf\u09a8";
    private static final String NO_SERVICE = "\u098f\u0987 \u09ab\u09cb\u09a8\u09c7 \u09ad\u09af\u09bc\u09c7\u09b8 \u09b6\u09cb\u09a8\u09be\u09b0 \u09b8\u09c1\u09ac\u09bf\u09a7\u09be \u09a8\u09c7\u0987 \u2014 \u09ac\u09be\u0995\u09cd\u09af\u099f\u09be \u09b2\u09bf\u0996\u09c7 \u09a6\u09bf\u09a8";
    private static final String RETRY = "\u09b6\u09cb\u09a8\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf \u2014 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 \u09ac\u09be \u09b2\u09bf\u0996\u09c7 \u09a6\u09bf\u09a8";
    private static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.NativeBridge bridge;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the page is loaded and
        // the interface is registered before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // getJavascriptInterface returns the object registered under that name, and the launch
        // test asserts that it is not null.
        bridge = (MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("MuamalatNative");
    }

    /** Calls the bridge from another thread, as the WebView's JavaScript bridge does. */
    private void call(Runnable method) throws InterruptedException {
        // join() waits for the bridge method to finish on its own thread, and idle() then runs
        // whatever it queued on the main looper, such as a JavaScript evaluation, so the effects
        // are visible when the assertions run.
        Thread thread = new Thread(method);
        thread.start();
        thread.join();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The message goes between the quotes unescaped, which only matches because none of the
     * constants contains a quote or a backslash.
     */
    private void assertVoiceError(String message) {
        assertEquals("if(window.__voiceError)window.__voiceError(\"" + message + "\");",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    private void answerPermission(int... grantResults) {
        // The code 1201 is the request code the activity itself uses, as the permission test
        // checks. Grant results follow PackageManager, where -1 means denied and 0 means granted.
        activity.onRequestPermissionsResult(1201, RECORD_AUDIO, grantResults);
        idle();
    }

    private void grantMicrophoneAndAddRecognitionService() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registering a resolvable RecognitionService intent lets a recognizer start; without it,
        // a granted microphone still ends in NO_SERVICE.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
    }

    @Test
    public void launchLoadsTheAppEdgeToEdgeWithTheNativeBridge() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode); // edge-to-edge
    }

    @Test
    public void everyIdInRResolvesToItsOwnTypeAndName() throws IllegalAccessException {
        // Each nested class of R is checked field by field, and each id must resolve back to its
        // own type and entry name. Dots become underscores, so a resource named "Theme.App"
        // matches the field Theme_App.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), activity.getResources().getResourceTypeName(id));
                assertEquals(field.getName(),
                        activity.getResources().getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void printPageNamesTheJobOrFallsBackToMuamalat() throws InterruptedException {
        // An empty name falls back to "Muamalat". The static list is cleared by the shadow's
        // resetter between tests, so it holds only these two jobs, in order.
        call(() -> bridge.printPage(""));
        call(() -> bridge.printPage("Report"));
        assertEquals(List.of("Muamalat", "Report"), ShadowPrintService.jobNames);
    }

    @Test
    public void localeGivesTheDefaultLanguageTag() throws InterruptedException {
        Locale.setDefault(Locale.forLanguageTag("bn-BD"));
        // A one-element array lets the lambda hand the result out, since a lambda cannot assign a
        // local variable.
        String[] tag = new String[1];
        call(() -> tag[0] = bridge.locale());
        assertEquals("bn-BD", tag[0]);
    }

    @Test
    public void withoutTheMicrophoneVoiceAsksForItAndAnswersTheReply() throws InterruptedException {
        call(bridge::startVoice);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1201, request.requestCode);
        assertArrayEquals(RECORD_AUDIO, request.requestedPermissions);
        // Nothing is evaluated until the permission reply arrives.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // A denied reply gives MICROPHONE. A granted reply with no recognition service gives
        // NO_SERVICE and creates no recognizer. An empty result array is treated like a denial.
        answerPermission(-1);
        assertVoiceError(MICROPHONE);
        answerPermission(0);
        assertVoiceError(NO_SERVICE);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        answerPermission();
        assertVoiceError(MICROPHONE);
    }

    @Test
    public void listeningSendsTheFirstResultOrAsksToRetry() throws InterruptedException {
        grantMicrophoneAndAddRecognitionService();
        call(bridge::startVoice);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle extras = shadowOf(recognizer).getLastRecognizerIntent().getExtras();
        assertEquals("free_form", extras.getString("android.speech.extra.LANGUAGE_MODEL"));
        assertEquals("bn-BD", extras.getString("android.speech.extra.LANGUAGE"));
        assertEquals("bn-BD", extras.getString("android.speech.extra.LANGUAGE_PREFERENCE"));
        // The recognizer asks for a single result and prefers offline recognition.
        assertEquals(1, extras.getInt("android.speech.extra.MAX_RESULTS"));
        assertTrue(extras.getBoolean("android.speech.extra.PREFER_OFFLINE"));

        Bundle results = new Bundle();
        // An empty results list is answered with RETRY.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>());
        shadowOf(recognizer).triggerOnResults(results);
        idle();
        assertVoiceError(RETRY);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("He said \"hi\"", "He sad hi")));
        shadowOf(recognizer).triggerOnResults(results);
        idle();
        // Only the first result is sent, and its quotes are escaped inside the JavaScript string,
        // so He said "hi" becomes "He said \"hi\"".
        assertEquals("if(window.__voiceResult)window.__voiceResult(\"He said \\\"hi\\\"\");",
                shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertVoiceError(RETRY);

        // A later granted reply starts a fresh session with a new recognizer.
        answerPermission(0);
        assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void aNewSessionAndDestroyReleaseTheRecognizer() throws InterruptedException {
        grantMicrophoneAndAddRecognitionService();
        call(bridge::startVoice);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Starting a second session destroys the first recognizer, so only one stays live at a
        // time.
        call(bridge::startVoice);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(shadowOf(first).isDestroyed());
        assertFalse(shadowOf(second).isDestroyed());

        // Destroying the activity releases the recognizer that is still live.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isDestroyed());
    }
}
