/*
 * Sends barcode scans to subclasses. onResume registers a listener on the shared
 * AppSettings.scanner that passes each barcode to onBarcodeScanned, then starts the session, and
 * onPause stops it. startBarcodeScan builds and configures one IntentIntegrator instance against
 * BarcodeCaptureActivity, and launchBarcodeScan depends on the flag it sets.
 */
package app.order.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;

public abstract class BaseScanActivity
        extends AppCompatActivity {

    protected Activity hostActivity;
    protected boolean scanRunning;

    protected String scanTitle;
    protected int scanTimeout;
    protected int scanMode;
    protected int barcodeRequestCode;
    protected int barcodeResultCode;

    protected IntentIntegrator scanHelper;
    protected InputMethodManager inputMethodManager;
    protected ProgressDialog progressDialog;
    protected Button scanButton;

    protected abstract void initViews();

    protected abstract void onBarcodeScanned(String data);

    protected void startScanListener() {
        AppSettings.scanner.start();
    }

    protected void startBarcodeScan() {
        // The flag is set before the null check, so a repeated call only marks the scan as running
        // again; the IntentIntegrator instance is built and configured only on the first call per
        // activity instance.
        scanRunning = true;
        if (scanHelper != null) {
            return;
        }
        scanHelper = new IntentIntegrator(hostActivity);
        scanHelper.setPrompt(scanTitle);
        scanHelper.setBeepEnabled(false);
        scanHelper.setCameraId(0);
        scanHelper.setOrientationLocked(true);
        scanHelper.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    protected void launchBarcodeScan() {
        // Only the flag is checked, so this relies on startBarcodeScan having already created
        // scanHelper.
        if (scanRunning) {
            scanHelper.initiateScan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hostActivity is assigned before initViews so subclass view setup can use it as a
        // context.
        hostActivity = this;
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every resume before the session starts, so scans that
        // arrive after start reach onBarcodeScanned.
        AppSettings.scanner.setListener((String barcode) -> {
            onBarcodeScanned(barcode);
        });
        startScanListener();
    }
}
