package com.zebra.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does what a Cordova app does with the plugin, under Robolectric as Android. It creates
 * ZebraScanner, initializes it as Cordova does, then sends it the actions of -Dactions in order
 * (separated by ';', each with its JSON args after a space), as cordova.exec would, and prints each
 * answer when it comes. The scanner stand-in reads -Demdk.scanners, -Demdk.default and -Demdk.barcodes.
 */
@RunWith(RobolectricTestRunner.class)
public class ZebraScannerExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ZebraScanner plugin = new ZebraScanner();
        plugin.privateInitialize("ZebraScanner", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());

        for (String command : System.getProperty("actions", "greet").split(";")) {
            final String[] parts = command.trim().split(" ", 2);
            final AtomicBoolean answered = new AtomicBoolean();
            CallbackContext callback = new CallbackContext(parts[0], null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    answered.set(true);
                    System.out.println("< " + parts[0] + ": " + PluginResult.StatusMessages[result.getStatus()]
                            + " " + result.getStrMessage());
                }
            };
            System.out.println("> " + command.trim());
            plugin.execute(parts[0], new JSONArray(parts.length > 1 ? parts[1] : "[]"), callback);
            // The main looper's clock and the stand-in's threads move on together, for 3 s at most.
            for (int i = 0; i < 30 && !answered.get(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            if (!answered.get()) {
                System.out.println("< " + parts[0] + ": no answer yet");
            }
        }
    }
}
