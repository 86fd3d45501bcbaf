// Stand-in for the Zebra device's EMDK SDK, which is not served: the outcome of a read.
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
