package com.zebra.plugin;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZebraScannerTest {
    /** A callback that records each answer's text, as the app's JavaScript would get it. */
    static class Answers extends CallbackContext {
        final List<String> messages = new CopyOnWriteArrayList<String>();

        Answers() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            messages.add(result.getStrMessage());
        }
    }

    private ZebraScanner plugin;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        plugin = new ZebraScanner();
        plugin.privateInitialize("ZebraScanner", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
    }

    private Answers execute(String action, String args) throws Exception {
        Answers answers = new Answers();
        plugin.execute(action, new JSONArray(args), answers);
        return answers;
    }

    @Test
    public void greetAnswersHello() throws Exception {
        assertEquals(List.of("Hello from ZebraScanner"), execute("greet", "[]").messages);
    }
}
