// Stand-in for the Zebra device's EMDK SDK, which is not served: a scanner call that failed.
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
    public ScannerException(String message) {
        super(message);
    }
}
