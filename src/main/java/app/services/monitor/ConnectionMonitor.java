package app.services.monitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.constants.ScannerBrand;
import app.scan.config.ScanBroadcastKeys;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;

/**
 * Hands the barcodes read by the device's hardware scanner to the screen in front. The scanner
 * sends each read as a broadcast (ScanBroadcastKeys names its action and extra); the monitor
 * listens while a scanner brand is chosen in the settings. A screen sets its listener and calls
 * start when it is ready for a barcode; each delivered barcode stops the monitor until the screen
 * calls start again, so one read is handled at a time. A scan listener (setScanListener) instead
 * takes every read until it is cleared.
 */
public class ConnectionMonitor {

    public interface Listener {
        void onBarcode(String barcode);
    }

    private final Context context;
    private Listener listener;
    private boolean started;
    private boolean continuous;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String barcode = intent.getStringExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE);
            if (!(started || continuous) || listener == null || barcode == null)
                return;
            started = false;
            listener.onBarcode(barcode.trim());
        }
    };

    public ConnectionMonitor(Activity activity) {
        context = activity.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        continuous = false;
    }

    /** Hands on every read, without start, until clearScanListener or another listener is set. */
    public void setScanListener(Listener listener) {
        this.listener = listener;
        continuous = true;
    }

    public void clearScanListener() {
        listener = null;
        continuous = false;
    }

    /** Ready for the next barcode. */
    public void start() {
        started = true;
    }

    /** No barcode is handed on until start is called again. */
    public void stop() {
        started = false;
    }

    /** Listens for the scanner's broadcasts when a scanner brand is chosen. */
    public void checkConnection() {
        if (registered || AppSettings.scannerBrand == null || AppSettings.scannerBrand == ScannerBrand.None)
            return;
        context.registerReceiver(receiver, new IntentFilter(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT));
        registered = true;
    }

    /** Stops listening for the scanner, e.g. before the brand changes. */
    public void release() {
        if (!registered)
            return;
        context.unregisterReceiver(receiver);
        registered = false;
    }
}
