// Stand-in for the Zebra device's EMDK SDK, which is not served. The device's scanners come from the
// system properties emdk.scanners (friendly names, comma-separated) and emdk.default (the default one's
// name), read when EMDK opens.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScannerInfo;

import java.util.ArrayList;
import java.util.List;

public class EMDKManager {
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;

    /** Opens EMDK; the listener hears onOpened later, from the main looper. */
    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        final EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onOpened(manager);
            }
        });
        return new EMDKResults();
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (barcodeManager == null) {
            List<ScannerInfo> scanners = new ArrayList<ScannerInfo>();
            String defaultName = System.getProperty("emdk.default", "").trim();
            for (String name : System.getProperty("emdk.scanners", "").trim().split("\\s*,\\s*")) {
                if (!name.isEmpty()) {
                    scanners.add(new ScannerInfo(name, name.equals(defaultName)));
                }
            }
            barcodeManager = new BarcodeManager(scanners);
        }
        return barcodeManager;
    }

    public void release(FEATURE_TYPE type) {
        if (barcodeManager != null) {
            barcodeManager.release();
            barcodeManager = null;
        }
    }
}
