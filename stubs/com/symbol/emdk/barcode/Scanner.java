// Stand-in for the Zebra device's EMDK SDK, which is not served: one scanner of the device. It sends its
// events from a thread of its own, as a device does, and logs what the device's light and beep would
// show. The barcodes in front of it come from the system property emdk.barcodes (comma-separated), in
// order, one per read; with none left a read waits until it is cancelled.
package com.symbol.emdk.barcode;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Scanner {
    public enum TriggerType { SOFT_ALWAYS }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    private static final String TAG = "EMDK";

    public TriggerType triggerType;

    private final ScannerInfo info;
    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<DataListener>();
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "EMDK scanner");
            thread.setDaemon(true);
            return thread;
        }
    });
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled = false;
    private boolean reading = false;

    Scanner(ScannerInfo info) {
        this.info = info;
    }

    public synchronized void enable() throws ScannerException {
        enabled = true;
        Log.i(TAG, info.getFriendlyName() + ": enabled");
        sendStatus(StatusData.ScannerStates.IDLE);
    }

    public synchronized void disable() throws ScannerException {
        enabled = false;
        reading = false;
        Log.i(TAG, info.getFriendlyName() + ": disabled");
        sendStatus(StatusData.ScannerStates.DISABLED);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void release() {
        if (events.isShutdown()) {
            return;
        }
        enabled = false;
        reading = false;
        events.shutdown();
        Log.i(TAG, info.getFriendlyName() + ": released");
    }

    public synchronized void read() throws ScannerException {
        if (!enabled) {
            throw new ScannerException(info.getFriendlyName() + " is not enabled");
        }
        if (reading) {
            return;
        }
        reading = true;
        Log.i(TAG, info.getFriendlyName() + ": read");
        sendStatus(StatusData.ScannerStates.WAITING);
        post(new Runnable() {
            public void run() {
                decode();
            }
        });
    }

    public synchronized void cancelRead() throws ScannerException {
        if (reading) {
            reading = false;
            Log.i(TAG, info.getFriendlyName() + ": cancelled");
            sendStatus(StatusData.ScannerStates.IDLE);
        }
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public synchronized ScannerConfig getConfig() throws ScannerException {
        return config.copy();
    }

    public synchronized void setConfig(ScannerConfig config) throws ScannerException {
        this.config = config.copy();
        ScannerConfig.ReaderParams.ReaderSpecific.ImagerSpecific imager = config.readerParams.readerSpecific.imagerSpecific;
        Log.i(TAG, info.getFriendlyName() + ": config set, illumination " + imager.illuminationMode
                + ", brightness " + imager.illuminationBrightness);
    }

    /** On the event thread: takes the next barcode in front of the scanner for the pending read. */
    private void decode() {
        String barcode;
        synchronized (this) {
            String[] barcodes = System.getProperty("emdk.barcodes", "").split(",", 2);
            barcode = barcodes[0].trim();
            // A decode is tried only once per read: if emdk.barcodes is empty when it runs, the
            // read stays pending and a barcode set later is not picked up until the read is
            // cancelled or disabled and issued again, whereas a real scanner decodes whatever
            // comes before it while a read is pending.
            if (!reading || barcode.isEmpty()) {
                return;
            }
            reading = false;
            System.setProperty("emdk.barcodes", barcodes.length > 1 ? barcodes[1] : "");
            Log.i(TAG, info.getFriendlyName() + ": decoded " + barcode);
            sendStatus(StatusData.ScannerStates.SCANNING);
            ArrayList<ScanDataCollection.ScanData> scanData = new ArrayList<ScanDataCollection.ScanData>();
            scanData.add(new ScanDataCollection.ScanData(barcode));
            final ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS, scanData);
            final List<DataListener> listeners = new ArrayList<DataListener>(dataListeners);
            post(new Runnable() {
                public void run() {
                    for (DataListener listener : listeners) {
                        listener.onData(collection);
                    }
                }
            });
            sendStatus(StatusData.ScannerStates.IDLE);
        }
    }

    /** Queues a status event for the listeners that are registered now. */
    private void sendStatus(StatusData.ScannerStates state) {
        final StatusData statusData = new StatusData(state, info.getFriendlyName());
        final List<StatusListener> listeners = new ArrayList<StatusListener>(statusListeners);
        post(new Runnable() {
            public void run() {
                for (StatusListener listener : listeners) {
                    listener.onStatus(statusData);
                }
            }
        });
    }

    private synchronized void post(Runnable event) {
        if (!events.isShutdown()) {
            events.execute(event);
        }
    }
}
