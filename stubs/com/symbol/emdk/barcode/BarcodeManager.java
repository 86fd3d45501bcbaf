// Stand-in for the Zebra device's EMDK SDK, which is not served: the barcode feature, which lists the
// device's scanners and hands them out.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {
    public enum ConnectionState { CONNECTED, DISCONNECTED }

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    private final List<ScannerInfo> scanners;
    private final List<Scanner> devices = new ArrayList<Scanner>();
    private final List<ScannerConnectionListener> connectionListeners = new ArrayList<ScannerConnectionListener>();

    public BarcodeManager(List<ScannerInfo> scanners) {
        this.scanners = scanners;
    }

    public List<ScannerInfo> getSupportedDevicesInfo() {
        return new ArrayList<ScannerInfo>(scanners);
    }

    public Scanner getDevice(ScannerInfo scannerInfo) {
        Scanner device = new Scanner(scannerInfo);
        devices.add(device);
        return device;
    }

    public void addConnectionListener(ScannerConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ScannerConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Called when EMDK releases the barcode feature: its scanners go with it. */
    public void release() {
        for (Scanner device : devices) {
            device.release();
        }
        devices.clear();
        connectionListeners.clear();
    }
}
