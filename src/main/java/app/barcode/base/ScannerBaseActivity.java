/*
 * Base screen that ties a shared hardware scanner to the activity lifecycle and offers an optional
 * camera scan. onResume routes each barcode from AppSettings.scanner to onScanned and starts the
 * scanner, and onPause stops it, so only the resumed screen receives scans.
 */
package app.barcode.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;

public abstract class ScannerBaseActivity extends AppCompatActivity {
    protected int trCode;
    protected int resultCode;
    protected int pageNumber;
    protected InputMethodManager inputManager;
    protected String scanPrompt = null;
    protected Button scanButton = null;
    protected ProgressDialog progressDialog;
    /**
     * startScan sets this; until then launchScan does nothing.
     */
    protected boolean scanStarted = false;
    protected Activity activity;
    protected IntentIntegrator scanner;
    protected int scanMode = 0;

    public ScannerBaseActivity() {
        super();
    }

    protected abstract void initViews();

    /**
     * Builds the camera scanner only once. Later calls just set the flag and keep the first prompt
     * and settings.
     */
    protected void startScan() {
        scanStarted = true;
        if (scanner != null)
            return;
        scanner = new IntentIntegrator(activity);
        scanner.setPrompt(this.scanPrompt);
        scanner.setBeepEnabled(false);
        scanner.setCameraId(0);
        scanner.setOrientationLocked(true);
        scanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    protected void launchScan() {
        if (scanStarted)
            scanner.initiateScan();
    }

    protected void connectScanner() {
        AppSettings.scanner.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initViews so that subclasses can already use activity there.
        activity = this;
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
        AppSettings.scanner.setListener(barcode -> onScanned(barcode));
        this.connectScanner();
    }

    protected abstract void onScanned(String barcode);
}
