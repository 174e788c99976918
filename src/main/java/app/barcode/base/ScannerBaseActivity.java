package app.barcode.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import b.a.b.v.a.a_2;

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
    protected boolean scanStarted = false;
    protected Activity activity;
    protected a_2 scanner;
    protected int scanMode = 0;

    public ScannerBaseActivity() {
        super();
    }

    protected abstract void initViews();

    protected void startScan() {
        // Set on every call. The scanner below is built and configured only the first time, and
        // later calls reuse it.
        scanStarted = true;
        if (scanner != null)
            return;
        scanner = new a_2(activity);
        scanner.a(this.scanPrompt);
        scanner.b(false);
        scanner.a(0);
        scanner.a(true);
        scanner.a(BarcodeCaptureActivity.class);
    }

    protected void stopScan() {
        // Does nothing until startScan has run at least once.
        if (scanStarted)
            scanner.d();
    }

    protected void connectScanner() {
        AppSettings.responseListener.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before initViews so subclass view setup can use activity.
        activity = this;
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, pairing with the listener added on each resume.
        AppSettings.responseListener.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before connecting, so scans delivered right after connect reach onScanned.
        AppSettings.responseListener.addListener(barcode -> onScanned(barcode));
        this.connectScanner();
    }

    protected abstract void onScanned(String barcode);
}
