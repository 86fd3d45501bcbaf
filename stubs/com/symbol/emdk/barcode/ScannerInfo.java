// Stand-in for the Zebra device's EMDK SDK, which is not served: one scanner of the device.
package com.symbol.emdk.barcode;

public class ScannerInfo {
    private final String friendlyName;
    private final boolean defaultScanner;

    public ScannerInfo(String friendlyName, boolean defaultScanner) {
        this.friendlyName = friendlyName;
        this.defaultScanner = defaultScanner;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isDefaultScanner() {
        return defaultScanner;
    }
}
