/*
 * Connects Cordova JavaScript actions to an EMDK barcode scanner and sends scan results, status
 * text and the device name back through stored callbacks. The "scan" and "status" actions open the
 * EMDKManager asynchronously. Its onOpened callback gets the BarcodeManager, lists the devices to
 * find the default scanner, and starts a scan if a scan callback is waiting. initScanner enables
 * and configures the scanner. After that, each IDLE status re-arms a soft read until "scan_off" is
 * requested, so scanning repeats. Decoded data and status text go through AsyncTasks, which
 * complete the pending callback once and then clear it. onPause and onResume release and
 * re-acquire the scanner. They use flags that clear after delay_init, and retry through handlers
 * after delay_retry when the opposite transition is still in progress.
 */
package com.zebra.plugin;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Zebra Scanner Cordova Plugin Class
 * Handles scanner initialization/termination when the app is paused and resumed.
 */
public class ZebraScanner extends CordovaPlugin implements EMDKManager.EMDKListener, Scanner.DataListener, Scanner.StatusListener, BarcodeManager.ScannerConnectionListener
{
    /**
     * Used both as the log tag and as the prefix of every log message.
     */
    private static final String TAG = "ZebraScanner";

    /**
     * Counts initScanner calls, including calls that return early. While it is zero, "close" and
     * "resume" do nothing.
     */
    private int initCounter = 0;

    /**
     * Built by adding a suffix to the fully qualified class name.
     */
    public static final String NOTIFY_ERROR_MESSAGE =
            ZebraScanner.class.getName() + ".NotifyErrorMessage";

    public static final String EXTRA_ERROR_MESSAGE =
            ZebraScanner.class.getName() + ".ErrorMessage";

    private EMDKManager emdkManager = null;

    private BarcodeManager barcodeManager = null;

    private Scanner scanner = null;

    /**
     * Guards against registering the data and status listeners twice. deInitScanner resets it so
     * the next initScanner registers them again.
     */
    private boolean isListener = false;

    /**
     * Null means EMDK has not been requested yet. execute sets it to an empty list before
     * requesting, and enumerateScannerDevices replaces it with the real device list. onClosed and
     * onPause set it back to null so EMDK is requested again.
     */
    private List<ScannerInfo> deviceList = null;

    /**
     * Read only by onConnectionChange to pick the list entry compared with the reported scanner.
     * It is never assigned in this class, so it stays 0.
     */
    private int scannerIndex = 0;

    /**
     * Position in deviceList of the device flagged as default. It stays 0 if no device has that
     * flag.
     */
    private int defaultIndex = 0;

    private int triggerIndex = 0;

    private int dataLength = 0;

    /**
     * Latest text sent to the status callback. A failed read can also store an exception message
     * here.
     */
    private String statusString =  "";

    /**
     * Set true once startScan arms a soft read, and false on successful data or stopScan.
     */
    private boolean bContinuousMode = false;

    /**
     * Milliseconds to wait before arming a read, both in startScan and after each IDLE status.
     */
    private int delay = 1200;

    /**
     * Milliseconds that isPausing or isResuming stay set after a pause or resume begins.
     */
    private int delay_init = 2000;

    /**
     * Milliseconds before a pause or resume blocked by the opposite transition is tried again.
     */
    private int delay_retry = 1000;


    /**
     * Member variables
     */
    private CallbackContext callbackContext_scan = null;
    /**
     * Each context holds the pending callback of one action. Scan, status and device name
     * callbacks are completed once and then set to null. The scan_off context also works as a
     * flag: while it is non-null, IDLE does not re-arm reads, and startScan clears it.
     */
    private CallbackContext callbackContext_status = null;
    private CallbackContext callbackContext_scan_on = null;
    private CallbackContext callbackContext_scan_off = null;
    private CallbackContext callbackContext_illumination_brightness = null;
    private CallbackContext callbackContext_illumination_on = null;
    private CallbackContext callbackContext_illumination_off = null;
    private CallbackContext callbackContext_device_name = null;
    private CallbackContext callbackContext_battery = null;
    /**
     * Friendly name of the default scanner. It stays null until enumerateScannerDevices finds a
     * default device.
     */
    private String device_name;
    private boolean isPaused = false;
    /**
     * isPausing and isResuming are each set when a transition starts and cleared by a handler
     * after delay_init. The opposite transition reschedules itself while the flag is set.
     */
    private boolean isPausing = false;
    private boolean isResuming = false;
    /**
     * handler runs delayed reads and flag resets. handler_pause and handler_resume hold only retry
     * runnables, so each transition can clear the other's pending retry.
     */
    final Handler handler = new Handler();
    final Handler handler_resume = new Handler();
    final Handler handler_pause = new Handler();
    final Handler handler_idle = new Handler();


    /**
     * Returns false only when getEMDKManager fails to start. Actions the code does not recognize
     * still succeed, echoing the action name.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        
        if (action.equals("greet")) {

            callbackContext.success("Hello from ZebraScanner");
            return true;
        }

        // The first "scan" only requests EMDK; the read starts later in onOpened because
        // callbackContext_scan is already set. Later calls see a non-null deviceList and call
        // startScan directly.
        if (action.equals("scan")){
            callbackContext_scan = callbackContext;
            if (deviceList == null) {
                deviceList = new ArrayList<ScannerInfo>();

                EMDKResults results = EMDKManager.getEMDKManager(cordova.getActivity().getApplicationContext(), this);
                if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                    return false;
                }
            } else {
                startScan();
            }
            return true;
        }

        // Only stores the callback, opening EMDK if needed. The next onStatus event completes it
        // with the current status text.
        if (action.equals("status")){
            callbackContext_status = callbackContext;
            if (deviceList == null) {
                deviceList = new ArrayList<ScannerInfo>();

                EMDKResults results = EMDKManager.getEMDKManager(cordova.getActivity().getApplicationContext(), this);
                if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                    return false;
                }
            }
            return true;
        }       

        if (action.equals("scan_on")){
            callbackContext_scan_on = callbackContext;
            startScan();
            return true;
        }    

        if (action.equals("scan_off")){
            callbackContext_scan_off = callbackContext;
            stopScan();
            return true;
        }

        if (action.equals("illumination_brightness")){
            callbackContext_illumination_brightness = callbackContext;
            // Throws JSONException if the first argument is missing or is not a number.
            int brightness = args.getInt(0);
            setIlluminationBrightness(brightness);
            return true;
        }

        if (action.equals("illumination_on")){
            callbackContext_illumination_on = callbackContext;
            setIlluminationOn();
            return true;
        }

        if (action.equals("illumination_off")){
            callbackContext_illumination_off = callbackContext;
            setIlluminationOff();
            return true;
        }

        // Answers at once when the name is known. Otherwise the callback is kept until
        // enumerateScannerDevices finds a default scanner.
        if (action.equals("device_name")){
            if (device_name != null) {
                callbackContext.success(device_name);
            } else {
                callbackContext_device_name = callbackContext;
            }
            return true;
        }

        if (action.equals("close")){
            if (initCounter == 0) {
                return true;
            }
            // Runs the pause sequence on the Cordova thread pool rather than the thread that
            // called execute.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    onPause();
                }
            });
            return true;
        }

        if (action.equals("resume")){
            if (initCounter == 0) {
                return true;
            }
            // Same as "close" but runs onResume. It is also skipped until initScanner has run at
            // least once.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    onResume();
                }
            });
            return true;
        }

        callbackContext.success("ACTION: " + action);
        return true;
    }
       
    /**
     * Replaces deviceList with the supported devices and records the default one. If several
     * devices are flagged as default, the last one wins. Example: with [A, B(default)],
     * defaultIndex becomes 1 and device_name becomes B's friendly name. A waiting device_name
     * callback is completed once.
     */
    private void enumerateScannerDevices () {
        if (barcodeManager != null) {

            int index = 0;

            deviceList = barcodeManager.getSupportedDevicesInfo();
            if ((deviceList != null) && (deviceList.size() != 0)) { 
                Iterator<ScannerInfo> it = deviceList.iterator();
                while (it.hasNext()) {
                    ScannerInfo scnInfo = it.next();
                    if (scnInfo.isDefaultScanner()) {
                        defaultIndex = index;
                        device_name = scnInfo.getFriendlyName();
                        
                        if (callbackContext_device_name != null) {
                            callbackContext_device_name.success(device_name);
                            callbackContext_device_name = null;
                        }
                    }
                    ++index;
                }
            }
        }
    }
   
    /**
     * The order matters: initScanner, reached through startScan, needs both barcodeManager and the
     * enumerated deviceList.
     */
    @Override
    public void onOpened(EMDKManager emdkManager) {
        this.emdkManager = emdkManager;
        barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        if(barcodeManager != null){
            barcodeManager.addConnectionListener(this);
        }

        enumerateScannerDevices();

        if (callbackContext_scan != null) {
            startScan();
        }     
        
    }

    @Override
    public void onClosed() {
        Log.v(TAG, TAG + ": onClosed");
        // Setting deviceList to null makes the next "scan" or "status" request EMDK again.
        if (barcodeManager != null) {
            barcodeManager.removeConnectionListener(this);
            barcodeManager = null;
            deviceList = null;
        }

        if (emdkManager != null) {
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
            emdkManager = null;
            Log.v(TAG, TAG + ": emdkManager released");
        }
    }

    /**
     * Releases the scanner and the barcode feature. Unlike onClosed, it keeps the emdkManager
     * reference.
     */
    public void onPause() {
        isPaused = true;

        Log.v(TAG, TAG + ": onPause");

        // remove pending
        handler_pause.removeCallbacksAndMessages(null);
        handler_resume.removeCallbacksAndMessages(null);

        // delay pause if resuming
        if (isResuming) {
            // A resume began less than delay_init ago, so the pause is retried after delay_retry
            // and nothing is released yet.
            handler_pause.postDelayed(pauseRunnable, delay_retry);
            return;
        } else {                
            handler.postDelayed(new Runnable() {
                public void run() {
                    isPausing = false;
                }
            }, delay_init);
            isPausing = true;
        }

        // deinit scanner
        deInitScanner();

        // Setting deviceList to null makes a later "scan" or onResume go through getEMDKManager
        // and onOpened again.
        if (barcodeManager != null) {
            barcodeManager.removeConnectionListener(this);
            barcodeManager = null;
            deviceList = null;
        }

        if (emdkManager != null) {
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    private final Runnable pauseRunnable = new Runnable() {
        public void run() {
            onPause();
        }
    };

    /**
     * Re-requests EMDK. The scanner itself is normally rebuilt when onOpened enumerates devices
     * and calls startScan.
     */
    public void onResume() {
        isPaused = false;

        Log.v(TAG, TAG + ": onResume");

        // clear pending
        handler_resume.removeCallbacksAndMessages(null);
        handler_pause.removeCallbacksAndMessages(null);

        // delay resume if pausing
        if (isPausing) {
            // A pause began less than delay_init ago, so the resume is retried after delay_retry.
            handler_resume.postDelayed(resumeRunnable, delay_retry);
            return;
        } else {
            handler.postDelayed(new Runnable() {
                public void run() {
                    isResuming = false;
                }
            }, delay_init);
            isResuming = true;
        }

        /*
         * Open EMDKManager object; the result is delivered to
         * EMDKListener.onOpened() on success and EMDKListener.onClosed() on failure.
         */
        EMDKResults results = EMDKManager.getEMDKManager(cordova.getActivity().getApplicationContext(), this);        
    
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            return;
        }
        
        // Right after a pause, deviceList is null, so this call only increments initCounter and
        // returns. It creates a scanner only when a device list is already present.
        initScanner();
  
        if (deviceList == null) {
            // A non-null list marks EMDK as requested, so a later "scan" action calls startScan
            // instead of opening EMDK again.
            deviceList = new ArrayList<ScannerInfo>();
        } else {
            if (callbackContext_scan != null) {
                startScan();
            }
        }
    }
 
    private final Runnable resumeRunnable = new Runnable() {
        public void run() {
            onResume();
        }
    };       

    /**
     * AsyncTask that passes scanned data through a background thread and delivers it to the scan callback on the UI thread.
     */   
    private class AsyncDataUpdate extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null){
                
                if (callbackContext_scan != null) {
                    callbackContext_scan.success(result);
                    callbackContext_scan = null;
                }
            }
        }
    }

    /**
     * AsyncTask that passes status text through a background thread and delivers it to the status callback on the UI thread.
     */   
    private class AsyncDataUpdateStatus extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null){
                if (callbackContext_status != null) {
                    callbackContext_status.success(result);
                    callbackContext_status = null;
                }
            }
        }
    }

    /**
     * Only a collection whose result is SUCCESS is used. Each decoded item is delivered through
     * its own AsyncDataUpdate.
     */
    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            bContinuousMode = false;
            Log.v(TAG, TAG + ": DATA");
            ArrayList <ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                if (scanData != null) {
                    for(ScanDataCollection.ScanData data : scanData) {
                        new AsyncDataUpdate().execute(data.getData());
                    }
                } else {
                    Log.v(TAG, TAG + ": received empty onData");
                }
        }
    }

    @Override
    public void onStatus(StatusData statusData) {
        // Every case sets statusString, except the default case, which keeps the previous text. In
        // every case, that text is then sent to the status callback.
        StatusData.ScannerStates state = statusData.getState();
        switch(state) {
            case IDLE:
                statusString = statusData.getFriendlyName()+" is enabled and idle...";
                Log.v(TAG, TAG + ": IDLE");
                // After each decode the scanner returns to IDLE; waiting `delay` ms (1200) and
                // re-arming a SOFT_ALWAYS read keeps scanning continuous until "scan_off", but this
                // sleep blocks the thread that delivered the status event.
                try {
                    try{
                        Thread.sleep (delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A non-null scan_off context stops the re-arm, so a "scan_off" ends the read
                    // loop until startScan clears it.
                    if (scanner != null && callbackContext_scan_off == null) {
                        scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
                        scanner.read();
                    }
                } catch (ScannerException e) {
                    statusString = e.getMessage();  
                    Log.v(TAG, TAG + " (IDLE read exception: " + statusString);
                }
                break;

            case WAITING:
                statusString = "Scanner is waiting for trigger press...";
                Log.v(TAG, TAG + ": WAITING");
                break;

            case SCANNING:
                statusString = "Scanning...";
                Log.v(TAG, TAG + ": SCANNING");
                break;

            case DISABLED:
                statusString = statusData.getFriendlyName()+" is disabled.";
                Log.v(TAG, TAG + ": DISABLED");
                break;

            case ERROR:
                statusString = "An error has occurred.";
                Log.v(TAG, TAG + ": ERROR");
                break;
                
            default:
                break;
        }

        new AsyncDataUpdateStatus().execute(statusString);
    }

    /**
     * Makes sure a scanner exists, then arms a soft read after delay milliseconds. Nothing is
     * scheduled if the scanner is missing or not enabled.
     */
    private void startScan() {
        // A new scan ends a "scan_off", so reads are re-armed again.
        callbackContext_scan_off = null;
        if (scanner == null) {
            initScanner();
        }
        
        if (scanner != null && scanner.isEnabled()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The scanner may be torn down during the wait. startScan then tries
                    // initScanner again, which returns early when there are no devices, ending the
                    // retry.
                    if (scanner == null) {
                        startScan();
                        return;
                    }
                    try {
                        scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
                        scanner.read();
                        bContinuousMode = true;
                    } catch (ScannerException e) {
                        statusString = e.getMessage();  
                    }
                }
            }, delay);
        }
    }

    /**
     * Cancels the current read. A ScannerException from cancelRead is ignored. The scan_off
     * callback set by execute is what stops IDLE from starting a new read.
     */
    private void stopScan() {
        if (scanner != null) {
            try {
                bContinuousMode = false;
                Log.v(TAG, TAG + ": STOP SCAN");
                scanner.cancelRead();
            } catch (ScannerException e) {
      
            }
        }
    }

    /**
     * Gets the default device from barcodeManager if needed, then registers listeners, enables the
     * scanner and applies setConfig once per scanner. It returns without a scanner when deviceList
     * is null or empty.
     */
    private void initScanner() {
        initCounter++;
        Log.v(TAG, TAG + ": initScanner " + initCounter);
        if (scanner == null) {
            if ((deviceList != null) && (deviceList.size() != 0)) { 
                if(barcodeManager == null){
                    // give the barcodeManager a moment to become available
                    Log.v(TAG, TAG + ": initScanner waiting for barcodeManager");
                    try {
                        Thread.sleep (100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }            
                // Uses defaultIndex found by enumerateScannerDevices to choose among the supported
                // devices.
                scanner = barcodeManager.getDevice(deviceList.get(defaultIndex));                
            } else {
                return;
            } 
        }

        if (scanner != null) {            
            if (!isListener) {
                isListener = true;
                scanner.addDataListener(this);
                scanner.addStatusListener(this);
                scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
                try {
                    // A failure to enable is only logged, and setConfig is still applied.
                    scanner.enable();
                 } catch (ScannerException e) {
                    Log.v(TAG, TAG + ": initScanner " + e.getMessage());
                 }
                setConfig();
            }
        } 
    }
    
    /**
     * Reads the current configuration, changes these decoder, illumination and trigger values, and
     * writes it back. A ScannerException from getConfig or setConfig is only logged.
     */
    private void setConfig() {
        ScannerConfig config;
        try {
            config = scanner.getConfig();
            // upca
            config.decoderParams.upce0.convertToUpca = true; 
            // linear
            config.decoderParams.i2of5.enabled = true; 
            

            config.readerParams.readerSpecific.imagerSpecific.illuminationMode = ScannerConfig.IlluminationMode.ON;
            
            config.readerParams.readerSpecific.imagerSpecific.beamTimer = 0;
            config.readerParams.readerSpecific.imagerSpecific.illuminationBrightness = 10;
        
            scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
    
            // Set the new configuration
            scanner.setConfig(config);
        } catch (ScannerException e) {            
            Log.v(TAG, TAG + ": setConfig " + e.getMessage());            
        }
    }

    /**
     * Passes brightness on without a range check. Any error from getConfig or setConfig is only
     * logged. It does nothing when no scanner exists.
     */
    private void setIlluminationBrightness(int brightness) {
        if (scanner == null) {
            return;
        }
        ScannerConfig config;
        try {
            config = scanner.getConfig();
            config.readerParams.readerSpecific.imagerSpecific.illuminationBrightness = brightness;
            scanner.setConfig(config);
        } catch (ScannerException e) {            
            Log.v(TAG, TAG + ": setConfig " + e.getMessage());            
        }
    }

    /**
     * Same read-modify-write pattern as setIlluminationBrightness, switching illumination mode to
     * ON.
     */
    private void setIlluminationOn() {
        if (scanner == null) {
            return;
        }
        ScannerConfig config;
        try {
            config = scanner.getConfig();
            config.readerParams.readerSpecific.imagerSpecific.illuminationMode = ScannerConfig.IlluminationMode.ON;
            scanner.setConfig(config);
        } catch (ScannerException e) {            
            Log.v(TAG, TAG + ": setConfig " + e.getMessage());            
        }
    }

    /**
     * Same pattern, switching illumination mode to OFF.
     */
    private void setIlluminationOff() {
        if (scanner == null) {
            return;
        }
        ScannerConfig config;
        try {
            config = scanner.getConfig();
            config.readerParams.readerSpecific.imagerSpecific.illuminationMode = ScannerConfig.IlluminationMode.OFF;
            scanner.setConfig(config);
        } catch (ScannerException e) {            
            Log.v(TAG, TAG + ": setConfig " + e.getMessage());            
        }
    }

    /**
     * Each stage has its own try block, so a failure in cancelRead or disable does not stop
     * listener removal or release. The scanner is set to null in all cases.
     */
    private void deInitScanner() {
        Log.v(TAG, TAG + ": deInitScanner");
        if (scanner != null) {
            try {
                scanner.cancelRead();
                scanner.disable();
            } catch (Exception e) {
                Log.v(TAG, TAG + ": deInitScanner " + e.getMessage());
            }

            try {
                // Reset before removing the listeners, so the next initScanner registers them
                // again even if removal throws.
                isListener = false;
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
            } catch (Exception e) {
                Log.v(TAG, TAG + ": deInitScanner " + e.getMessage());
            }

            try{
                scanner.release();
            } catch (Exception e) {
                Log.v(TAG, TAG + ": deInitScanner " + e.getMessage());
            }

            scanner = null;
        }
    }

    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {
        String scannerName = "";
        String statusString = connectionState.toString();
        String scannerNameInList = scannerInfo.getFriendlyName();

        if (deviceList.size() != 0) {
            scannerName = deviceList.get(scannerIndex).getFriendlyName();
        }

        if(scannerName.equalsIgnoreCase(scannerNameInList)){
            switch (connectionState) {
                case CONNECTED:
                    // A reconnect rebuilds the scanner from scratch: release, then get the device,
                    // enable it and configure it again.
                    deInitScanner();
                    initScanner();
                    break;
                case DISCONNECTED:
                    deInitScanner();
                    break;
                default:
                    break;
            }
        }
    }
}
