package com.zebra.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZebraScannerTest {
    /** A callback that records each answer's text, as the app's JavaScript would get it. */
    static class Answers extends CallbackContext {
        /**
         * Answers arrive on the scanner's event thread or the main looper while the test thread
         * polls this list in runUntil conditions, so a copy-on-write list avoids concurrent
         * modification.
         */
        final List<String> messages = new CopyOnWriteArrayList<String>();

        Answers() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Only the text is kept, not the status or keep-callback flag, so tests compare
            // message text alone.
            messages.add(result.getStrMessage());
        }
    }

    private ZebraScanner plugin;

    @Before
    public void setUp() {
        // The device: two scanners, the default one listed second, and three barcodes in front of it.
        System.setProperty("emdk.scanners", "Camera,Imager");
        // Listing Imager second while marking it the default means the "Imager" answers below come
        // from the default flag, not list order.
        System.setProperty("emdk.default", "Imager");
        // Each successful decode removes the first entry, so successive reads get A1, then B2,
        // then C3.
        System.setProperty("emdk.barcodes", "A1,B2,C3");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        plugin = new ZebraScanner();
        // No web view is passed; the plugin only needs the activity as its Cordova interface here.
        plugin.privateInitialize("ZebraScanner", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
    }

    @After
    public void tearDown() {
        // As EMDK closing does: this test's scanners are released and read no further barcodes.
        plugin.onClosed();
    }

    private Answers execute(String action, String args) throws Exception {
        Answers answers = new Answers();
        // Answers may come later from other threads, so callers wait with clock or runUntil before
        // checking messages.
        plugin.execute(action, new JSONArray(args), answers);
        return answers;
    }

    private static void clock(long millis) {
        // idleFor runs the main-looper tasks due within millis; clock(0) runs only those already
        // due, such as the onOpened that opening EMDK posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Moves the main looper's clock by stepMillis while the other threads run 100 ms, until done or 8 s. */
    private static void runUntil(long stepMillis, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so a done condition returns at once; 80
        // passes of 100 ms sleep cap the wait near 8 s, and a timeout does not fail here but
        // leaves the following assertions to report it.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            clock(stepMillis);
            Thread.sleep(100);
        }
    }

    private static long logged(String message) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(message)).count();
    }

    private Object field(String name) {
        try {
            // getDeclaredField sees only fields declared on ZebraScanner itself, and a wrong name
            // fails the test through the AssertionError below.
            Field field = ZebraScanner.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(plugin);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the plugin's handler holds its retry of a deferred pause or resume. */
    private boolean queued(String handler, String runnable) {
        return ((Handler) field(handler)).hasCallbacks((Runnable) field(runnable));
    }

    /** Opens EMDK through "status" and sets the default scanner up through "scan_on". */
    private void setUpScanner() throws Exception {
        execute("status", "[]");
        // Delivers onOpened, so the barcode feature exists before scan_on sets the scanner up.
        clock(0);
        execute("scan_on", "[]");
    }

    @Test
    public void greetAnswersHello() throws Exception {
        assertEquals(List.of("Hello from ZebraScanner"), execute("greet", "[]").messages);
    }

    @Test
    public void unknownActionEchoesItsName() throws Exception {
        assertEquals(List.of("ACTION: beep"), execute("beep", "[]").messages);
    }

    @Test
    public void scanOpensEmdkAndAnswersTheNextBarcode() throws Exception {
        // The first scan also opens EMDK, so runUntil's looper steps are needed for onOpened
        // before any barcode can be read.
        Answers first = execute("scan", "[]");
        runUntil(100, () -> !first.messages.isEmpty());
        // B2 rather than A1 shows the first decode consumed its barcode.
        Answers second = execute("scan", "[]");
        runUntil(100, () -> !second.messages.isEmpty());

        assertEquals(List.of("A1"), first.messages);
        assertEquals(List.of("B2"), second.messages);
    }

    @Test
    public void scanningGoesOnAfterEachDecodeWhileTheScanIsAnsweredOnce() throws Exception {
        Answers scan = execute("scan", "[]");
        // Three DATA logs mean the plugin read again after each decode and all three barcodes were
        // decoded, while the scan callback still holds only A1.
        runUntil(100, () -> logged("ZebraScanner: DATA") == 3);

        assertEquals(3, logged("ZebraScanner: DATA"));
        assertEquals(List.of("A1"), scan.messages);
    }

    @Test
    public void statusAnswersTheNextStatusTextOnce() throws Exception {
        // Status is answered by the next status event: after clock(0) opens EMDK, the scan enables
        // Imager, and its IDLE gives this text; the later WAITING and SCANNING add nothing.
        Answers status = execute("status", "[]");
        clock(0);
        Answers scan = execute("scan", "[]");
        // The statuses before the barcode (IDLE, WAITING, SCANNING) reach the app before it does.
        runUntil(100, () -> !scan.messages.isEmpty());

        assertEquals(List.of("Imager is enabled and idle..."), status.messages);
    }

    @Test
    public void statusTextsFollowTheScannerState() throws Exception {
        String[][] cases = {
            {"WAITING", "Scanner is waiting for trigger press..."},
            {"SCANNING", "Scanning..."},
            {"DISABLED", "Imager is disabled."},
            {"ERROR", "An error has occurred."},
        };
        for (String[] each : cases) {
            Answers status = execute("status", "[]");
            // onStatus is called directly from the test thread, bypassing the scanner, so each
            // state's text can be checked without a device event.
            plugin.onStatus(new StatusData(StatusData.ScannerStates.valueOf(each[0]), "Imager"));
            runUntil(0, () -> !status.messages.isEmpty());
            assertEquals(List.of(each[1]), status.messages);
        }
    }

    @Test
    public void scanOnReadsAndScanOffCancelsTheRead() throws Exception {
        // With no barcodes, every read stays pending, which lets scan_off find a read to cancel.
        System.setProperty("emdk.barcodes", "");
        setUpScanner();
        runUntil(100, () -> logged("Imager: read") > 0);
        // Setting the scanner up issues two reads, one after its first IDLE and one after 1200 ms.
        clock(1300);
        Thread.sleep(1300);
        execute("scan_off", "[]");
        // Exactly one cancel, because only one read can be pending at a time.
        assertEquals(1, logged("Imager: cancelled"));
        long reads = logged("Imager: read");
        // D4 is put in front before waiting, so an unwanted re-armed read would have consumed it
        // and raised the read count.
        System.setProperty("emdk.barcodes", "D4");
        // The scanner goes IDLE after the cancel, and no read is re-armed until the next scan.
        Thread.sleep(1500);
        assertEquals(reads, logged("Imager: read"));

        // The new scan issues a fresh read, which is the first to find D4.
        Answers scan = execute("scan", "[]");
        runUntil(100, () -> !scan.messages.isEmpty());
        assertEquals(List.of("D4"), scan.messages);
    }

    @Test
    public void setupConfiguresTheScannerAndIlluminationActionsChangeIt() throws Exception {
        // Before the first scan there is no scanner, and the illumination actions leave it so.
        execute("illumination_brightness", "[5]");
        execute("illumination_on", "[]");
        execute("illumination_off", "[]");
        setUpScanner();
        Scanner scanner = (Scanner) field("scanner");
        ScannerConfig config = scanner.getConfig();
        assertTrue(config.decoderParams.upce0.convertToUpca);
        assertTrue(config.decoderParams.i2of5.enabled);
        ScannerConfig.ReaderParams.ReaderSpecific.ImagerSpecific imager = config.readerParams.readerSpecific.imagerSpecific;
        assertEquals(ScannerConfig.IlluminationMode.ON, imager.illuminationMode);
        assertEquals(0, imager.beamTimer);
        assertEquals(10, imager.illuminationBrightness);

        execute("illumination_brightness", "[5]");
        // getConfig hands back a copy, so each check reads the scanner's config again after the
        // action.
        assertEquals(5, scanner.getConfig().readerParams.readerSpecific.imagerSpecific.illuminationBrightness);
        execute("illumination_off", "[]");
        assertEquals(ScannerConfig.IlluminationMode.OFF, scanner.getConfig().readerParams.readerSpecific.imagerSpecific.illuminationMode);
        execute("illumination_on", "[]");
        assertEquals(ScannerConfig.IlluminationMode.ON, scanner.getConfig().readerParams.readerSpecific.imagerSpecific.illuminationMode);
    }

    @Test
    public void deviceNameIsAnsweredWhenTheScannersAreListedAndAtOnceAfterwards() throws Exception {
        Answers early = execute("device_name", "[]");
        // Before EMDK lists the scanners, device_name holds its callback instead of answering.
        assertTrue(early.messages.isEmpty());
        execute("status", "[]");
        clock(0);
        assertEquals(List.of("Imager"), early.messages);
        assertEquals(List.of("Imager"), execute("device_name", "[]").messages);
        plugin.onClosed();
        execute("status", "[]");
        clock(0);
        // After a close and reopen, the held callback is not answered a second time.
        assertEquals(List.of("Imager"), early.messages);
    }

    @Test
    public void closeReleasesTheScannerAndBarcodeFeatureOnlyAfterTheFirstSetup() throws Exception {
        execute("status", "[]");
        clock(0);
        execute("close", "[]");
        Thread.sleep(300);
        // Closing before any scan_on has set a scanner up logs no pause.
        assertEquals(0, logged("onPause"));

        execute("scan_on", "[]");
        execute("close", "[]");
        // Release happens on another thread, so the test waits for the barcode manager field to
        // clear.
        runUntil(0, () -> field("barcodeManager") == null);
        assertNull(field("barcodeManager"));
        assertNull(field("scanner"));
        // Two scanners are listed, but only the one taken by setup is released.
        assertEquals(1, logged("Imager: released"));
    }

    @Test
    public void resumeOpensEmdkAgainAndRestartsThePendingScan() throws Exception {
        System.setProperty("emdk.barcodes", "");
        Answers scan = execute("scan", "[]");
        clock(0);
        execute("close", "[]");
        runUntil(0, () -> field("barcodeManager") == null);
        // Moving the looper 2000 ms past the close keeps the resume below from falling inside the
        // deferral window.
        clock(2000);

        System.setProperty("emdk.barcodes", "R1");
        // Resume reopens EMDK, and the scan left pending before the close is answered with the
        // barcode now in front.
        execute("resume", "[]");
        runUntil(100, () -> !scan.messages.isEmpty());
        assertEquals(List.of("R1"), scan.messages);
    }

    @Test
    public void pauseAndResumeWithin2000msOfEachOtherAreDeferredAndRetried() throws Exception {
        setUpScanner();
        execute("resume", "[]");
        runUntil(0, () -> logged("initScanner 2") > 0);
        // This close comes within 2000 ms of the resume, so it is queued on handler_pause instead
        // of running.
        execute("close", "[]");
        runUntil(0, () -> queued("handler_pause", "pauseRunnable"));
        assertNotNull(field("scanner"));
        // The scanner survives the first 1000 ms and is gone once the full 2000 ms has passed,
        // when the retry runs.
        clock(1000);
        assertNotNull(field("scanner"));
        clock(1000);
        assertNull(field("scanner"));

        Object emdkManager = field("emdkManager");
        // A resume this soon after the deferred pause is queued the same way; the EMDK manager is
        // replaced only once the retry runs after 2000 ms.
        execute("resume", "[]");
        runUntil(0, () -> queued("handler_resume", "resumeRunnable"));
        clock(1000);
        assertSame(emdkManager, field("emdkManager"));
        clock(1000);
        assertNotSame(emdkManager, field("emdkManager"));
    }

    @Test
    public void connectionChangeOfTheFirstListedScannerRenewsOrReleasesTheScanner() throws Exception {
        setUpScanner();
        Scanner first = (Scanner) field("scanner");
        // A CONNECTED event for Imager, which is not first in the list, leaves the scanner as it
        // was.
        plugin.onConnectionChange(new ScannerInfo("Imager", true), BarcodeManager.ConnectionState.CONNECTED);
        assertSame(first, field("scanner"));

        // The lower-case "camera" still counts as the first listed scanner: the old scanner is
        // disabled and a new, enabled one replaces it.
        plugin.onConnectionChange(new ScannerInfo("camera", false), BarcodeManager.ConnectionState.CONNECTED);
        Scanner fresh = (Scanner) field("scanner");
        assertNotSame(first, fresh);
        assertFalse(first.isEnabled());
        assertTrue(fresh.isEnabled());

        // Disconnecting that scanner releases the plugin's scanner without a replacement.
        plugin.onConnectionChange(new ScannerInfo("Camera", false), BarcodeManager.ConnectionState.DISCONNECTED);
        assertNull(field("scanner"));
        assertFalse(fresh.isEnabled());
    }

    @Test
    public void emdkClosedReleasesTheBarcodeManagerAndEmdk() throws Exception {
        setUpScanner();
        plugin.onClosed();
        assertNull(field("barcodeManager"));
        assertNull(field("emdkManager"));
        assertEquals(1, logged("Imager: released"));
    }

    @Test
    public void onlySuccessfulDecodesAnswerTheScan() throws Exception {
        // No clock runs, so EMDK never opens and only the onData calls made directly below can
        // answer this scan.
        Answers scan = execute("scan", "[]");
        ArrayList<ScanDataCollection.ScanData> failed = new ArrayList<ScanDataCollection.ScanData>();
        failed.add(new ScanDataCollection.ScanData("F0"));
        // A FAILURE collection is ignored, so the F0 it carries never reaches the callback.
        plugin.onData(new ScanDataCollection(ScannerResults.FAILURE, failed));
        ArrayList<ScanDataCollection.ScanData> decoded = new ArrayList<ScanDataCollection.ScanData>();
        decoded.add(new ScanDataCollection.ScanData("S1"));
        plugin.onData(new ScanDataCollection(ScannerResults.SUCCESS, decoded));
        runUntil(0, () -> !scan.messages.isEmpty());
        assertEquals(List.of("S1"), scan.messages);
    }
}
