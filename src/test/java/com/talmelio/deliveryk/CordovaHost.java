package com.talmelio.deliveryk;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: does a Cordova host's part for one cordova.exec(service, action, args) on Robolectric,
 * with the plugins that res/xml/config.xml registers, and prints what Cordova sends back.
 * Run it with: mvn -q test-compile exec:exec -Dservice=Exit -Daction=exit -Dargs='[]'
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
    public AppCompatActivity activity;
    private CordovaWebViewImpl webView;
    /** The results Cordova sent back for the last exec's callback id. */
    public final List<PluginResult> results = new ArrayList<>();
    private String callbackId;

    /**
     * Arguments must come in the order service, action, args. Fewer than three throws.
     */
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the request travels as properties.
        System.setProperty("host.service", args[0]);
        System.setProperty("host.action", args[1]);
        System.setProperty("host.args", args[2]);
        // Only run() is executed, through JUnit, so the Robolectric runner sets up the Android
        // environment first.
        Result result = new JUnitCore().run(Request.method(CordovaHost.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends the Android log to standard output, so plugin logs are printed.
        ShadowLog.stream = System.out;
        CordovaHost host = start().exec(System.getProperty("host.service"), System.getProperty("host.action"),
                System.getProperty("host.args"));
        for (PluginResult result : host.results) {
            // Status is stored as an ordinal and mapped back to its enum name.
            System.out.println(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        }
        Intent intent;
        // Drains every activity the call started.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("Started activity: " + intent.toUri(0));
        }
    }

    public static CordovaHost start() {
        CordovaHost host = new CordovaHost();
        // The activity is only built. No lifecycle methods are called on it.
        host.activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(host.activity);
        CordovaPreferences preferences = parser.getPreferences();
        // Robolectric's WebView has no ServiceWorkerController.
        preferences.set("ResolveServiceWorkerRequests", false);
        host.webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(host.activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Results for any other callback id, such as those from earlier calls, are
                // dropped.
                if (callbackId.equals(host.callbackId)) host.results.add(result);
            }
        };
        host.webView.init(new CordovaInterfaceImpl(host.activity), parser.getPluginEntries(), preferences);
        return host;
    }

    /** Hands one call to Cordova's PluginManager, as the JS bridge does. */
    public CordovaHost exec(String service, String action, String args) {
        // Clearing first keeps results limited to this call.
        results.clear();
        // A new id for each call, so late answers to an earlier call are not collected.
        callbackId = service + System.nanoTime();
        webView.getPluginManager().exec(service, action, callbackId, args);
        return this;
    }
}
