/*
 * Adds native printing, speech-to-text and locale lookup to a Capacitor WebView by registering a
 * JavaScript interface object under the name MuamalatNative. Interface methods are called on a
 * background thread, so every WebView, print or recognizer action is posted with runOnUiThread.
 * Voice input goes from startVoice to a microphone permission check, then to startListening either
 * directly or after onRequestPermissionsResult. The recognizer listener returns its outcome
 * through jsCallback into page functions. The single speechRecognizer field is shared state: it is
 * replaced on each session and released in onDestroy.
 */
package com.obnolio.muamalat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * ============================================================
 *  মুয়ামালাত — MainActivity (Capacitor)
 *  তিনটি native ক্ষমতা যোগ করা হয়েছে:
 *   1) WebView পেজ প্রিন্ট (WebView print adapter)
 *   2) বাংলা ভয়েস-টু-টেক্সট (Android SpeechRecognizer, offline-preferred)
 *   3) ডিভাইসের লোকেল -> JS
 *  Bridge:  JS  ->  Java : window.MuamalatNative.*
 *           Java ->  JS  : window.__voiceResult / window.__voiceError
 * ============================================================
 */
public class MainActivity extends BridgeActivity {

    /**
     * Request code that onRequestPermissionsResult compares against, so only the microphone
     * request started by startVoice resumes listening.
     */
    private static final int REQ_RECORD_AUDIO = 1201;
    /**
     * Holds at most one live recognizer. It is created on the UI thread in startListening and
     * destroyed before being replaced and in onDestroy.
     */
    private SpeechRecognizer speechRecognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first because the base activity's setup produces the bridge that getBridge() reads
        // on the next lines.
        super.onCreate(savedInstanceState);
        // edge-to-edge চালু করি
        EdgeToEdge.enable(this);
        // WebView-এ native bridge object যুক্ত করি
        getBridge().getWebView().addJavascriptInterface(new NativeBridge(), "MuamalatNative");
    }

    /* ============ WebView JS bridge ============ */
    public class NativeBridge {

        /** প্রিন্ট/পিডিএফ-সেভ ডায়ালগ খোলে (PrintManager) */
        @JavascriptInterface
        public void printPage(final String jobName) {
            // Printing from the WebView must happen on the UI thread, but this method is called
            // from the JavaScript bridge thread.
            runOnUiThread(() -> {
                WebView wv = getBridge().getWebView();
                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // A null or empty job name falls back to a fixed name, so printPage("") prints a
                // job named "Muamalat".
                String name = (jobName == null || jobName.isEmpty()) ? "Muamalat" : jobName;
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(name);
                pm.print(name, adapter, new PrintAttributes.Builder().build());
            });
        }

        /** ভয়েস-টু-টেক্সট শুরু — ফলাফল JS-এ __voiceResult(text) হয়ে যায় */
        @JavascriptInterface
        public void startVoice() {
            // When the permission is missing, it is requested and the method returns. Listening
            // then resumes only from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
                return;
            }
            startListening();
        }

        /** ডিভাইসের ডিফল্ট লোকেল (language tag) */
        @JavascriptInterface
        public String locale() {
            // Returns a BCP 47 tag, for example "en-US".
            return Locale.getDefault().toLanguageTag();
        }
    }

    /** JS ফাংশন কল করি (string-escaped) */
    private void jsCallback(final String fn, final String payload) {
        // JSONObject.quote turns the payload into a double-quoted string literal with quotes and
        // backslashes escaped, so recognized text such as He said "hi" becomes "He said \"hi\"".
        // The if guard turns the call into a no-op when the page has not defined the function.
        final String js = "if(window." + fn + ")window." + fn + "(" + JSONObject.quote(payload) + ");";
        // Also called from the permission callback and the recognizer listener, so evaluation is
        // always posted to the UI thread.
        runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    /* ============ Bangla voice recognition ============ */
    private void startListening() {
        runOnUiThread(() -> {
            // Without a recognition service on the device, a fixed error message is sent and no
            // recognizer is created.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                jsCallback("__voiceError", "\u098f\u0987 \u09ab\u09cb\u09a8\u09c7 \u09ad\u09af\u09bc\u09c7\u09b8 \u09b6\u09cb\u09a8\u09be\u09b0 \u09b8\u09c1\u09ac\u09bf\u09a7\u09be \u09a8\u09c7\u0987 \u2014 \u09ac\u09be\u0995\u09cd\u09af\u099f\u09be \u09b2\u09bf\u0996\u09c7 \u09a6\u09bf\u09a8");
                return;
            }
            // Destroys the previous recognizer first, so repeated startVoice calls do not leave
            // earlier sessions alive.
            if (speechRecognizer != null) speechRecognizer.destroy();
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onResults(Bundle results) {
                    // Only the first alternative is used, which matches EXTRA_MAX_RESULTS of 1. A
                    // null or empty list is reported like an error.
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) jsCallback("__voiceResult", matches.get(0));
                    else jsCallback("__voiceError", "\u09b6\u09cb\u09a8\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf \u2014 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 \u09ac\u09be \u09b2\u09bf\u0996\u09c7 \u09a6\u09bf\u09a8");
                }
                @Override public void onError(int error) {
                    // Every error code gets the same message, and the code itself is not passed to
                    // JavaScript.
                    jsCallback("__voiceError", "\u09b6\u09cb\u09a8\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf \u2014 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 \u09ac\u09be \u09b2\u09bf\u0996\u09c7 \u09a6\u09bf\u09a8");
                }
                // The remaining callbacks are left empty, so no partial text or audio level
                // reaches the page.
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
                @Override public void onReadyForSpeech(Bundle params) {}
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Asks for Bangla (Bangladesh) recognition regardless of the device locale.
            // EXTRA_PREFER_OFFLINE below is only a preference for on-device recognition.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bn-BD");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "bn-BD");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            // The listener is set before this call, so no result or error is missed.
            speechRecognizer.startListening(intent);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles permission results for requests it made itself. This method
        // reacts only to REQ_RECORD_AUDIO.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD_AUDIO) {
            // An empty grantResults array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening();
            } else {
                jsCallback("__voiceError", "\u09ae\u09be\u0987\u0995\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf \u2014 \u09ac\u09be\u0995\u09cd\u09af\u099f\u09be \u09b2\u09bf\u0996\u09c7 \u09a6\u09bf\u09a8");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the recognizer and clears the field before the activity is torn down.
        if (speechRecognizer != null) { speechRecognizer.destroy(); speechRecognizer = null; }
        super.onDestroy();
    }
}
