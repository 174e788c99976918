/*
 * Links serial barcodes to lot numbers through server calls, driven by scans from a hardware
 * scanner, a camera scan or the Enter key. Every input goes through processBarcode, which reads
 * LinkModeController's mode. In Serial mode the value becomes the barcode and the server is asked
 * for its lot, unless a lot is locked, in which case that lot is written at once. In Lot mode the
 * value is written as the lot for the current barcode. The task callbacks update the views and
 * switch the mode. The fields barcode, lotNumber, lotLocked and lockedLotNumber are shared between
 * the click handlers and the tasks. When opened with FromOrder, a successful update closes the
 * screen.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Setting;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class SerialBarcodeLotNumberLinkDialogActivity extends AppCompatActivity {

    private Activity hostActivity;
    private InputMethodManager inputMethodManager;
    private IntentIntegrator barcodeScanner;
    /**
     * Set by the read and OK buttons before the camera scan starts; cleared when the camera
     * returns no data. launchBarcodeScan only starts a scan while it is true.
     */
    private boolean scanPending;

    /**
     * Built in initServices, which must run after findViews because the constructor writes
     * infoTextView.
     */
    private LinkModeController linkMode;
    /**
     * Copy of lotNumber taken when the lock box is ticked, reset to "" when it is unticked.
     */
    private String lockedLotNumber;
    private boolean lotLocked;
    private String barcode;
    private String lotNumber = null;
    private boolean fromOrder;

    protected ProgressDialog progressDialog;

    private Button okButton;
    private Button cancelButton;
    private Button backButton;
    private Button readModeButton;
    private Button emptyButton;

    private TextView infoTextView;
    private TextView barcodeTextView;
    private TextView lotNumberTextView;

    private CheckBox lockLotNumberCheckBox;

    private EditText barcodeEditText;


    /**
     * Keeps the current mode and the instruction text in infoTextView in step, so the mode is only
     * changed through setLotMode and setSerialMode.
     */
    protected class LinkModeController {

        private LinkType mode;

        public LinkModeController() {
            setSerialMode();
        }

        public LinkType getMode() {
            return mode;
        }

        public void setLotMode() {
            mode = LinkType.Lot;
            infoTextView.setText(R.string.message_29);
        }

        public void setSerialMode() {
            mode = LinkType.Serial;
            infoTextView.setText(R.string.message_28);
        }
    }


    private enum LinkType {
       Serial,
       Lot
    }

    /**
     * Example, unlocked: in Serial mode a scan "X" sets barcode X and fetches its lot. Success
     * switches to Lot mode, so the next scan "L1" writes (X, L1) and the update switches back to
     * Serial.
     */
    private void processBarcode(String scanString) {

        if (linkMode.getMode() == LinkType.Serial) {
            barcode = scanString;

            if (!lotLocked) {
                new LotNumberFetchTask().execute(barcode);
            }
            else {
                // Set before the update so its onPostExecute shows the locked lot next to the new
                // serial.
                lotNumber = lockedLotNumber;
                new LotNumberUpdateTask().execute(barcode, lockedLotNumber);
            }
        }
        else {
            // Pairs the lot with whichever barcode is current: the one from the intent or the last
            // serial fetched.
            lotNumber = scanString;
            new LotNumberUpdateTask().execute(barcode, lotNumber);
        }

        // Empties the input so the next scan starts from a blank field.
        barcodeEditText.setText(null);
    }

    //region LOGIC
    private void initServices() {

        linkMode = new LinkModeController();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void clearLotNumber () {

        // Empty is sent as a null lotnumber parameter by LotNumberUpdateTask; nothing is sent
        // until a barcode exists.
        lotNumber = "";
        if(barcode != null && barcode.length() > 0){
            new LotNumberUpdateTask().execute(barcode, lotNumber);
        }
    }

    private void restartReader() {
        // The shared scanner is restarted after each server round trip and on resume.
        AppSettings.scanner.start();
    }

    //endregion

    //region FIND VIEWS & LISTENERS
    private void setClickListeners() {
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the OK button: build the camera scanner if needed, then open the capture
                // screen.
                scanPending = true;
                startBarcodeScan();
                launchBarcodeScan();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                scanPending = true;
                startBarcodeScan();
                launchBarcodeScan();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Enter with text present submits the typed value and consumes the key; empty
                // input is ignored.
                if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0) {
                    processBarcode(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On a real tap: select all text, allow normal text input and force the soft
                // keyboard. focusBarcodeField undoes this after the next result.
                if (view.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);

                }
            }
        });

        lockLotNumberCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ticking freezes the current lotNumber and switches to Serial mode. Example: with
                // lot "L1" locked, each scanned serial X writes (X, L1) at once. Unticking drops
                // the lock but keeps the current mode.
                if (((CompoundButton)v).isChecked())
                {
                    hostActivity.setTitle(String.format("%1s - %2s", getString(R.string.lot_number_link), lotNumber));
                    lotLocked = true;
                    lockedLotNumber = lotNumber;
                    linkMode.setSerialMode();
                }
                else
                {
                    hostActivity.setTitle(getString(R.string.lot_number_link));
                    lotLocked = false;
                    lockedLotNumber = "";
                }
            }
        });

        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearLotNumber();
            }
        });
    }

    private void findViews() {

        barcodeEditText = findViewById(R.id.barcodeEditText);
        okButton = findViewById(R.id.okButton);
        cancelButton =  findViewById(R.id.cancelButton);
        readModeButton =  findViewById(R.id.readModeButton);
        infoTextView =  findViewById(R.id.infoTextView);
        barcodeTextView =  findViewById(R.id.barcodeTextView);
        lotNumberTextView =  findViewById(R.id.lotNumberTextView);
        lockLotNumberCheckBox =  findViewById(R.id.lockLotNumberCheckBox);
        backButton =  findViewById(R.id.backButton);
        emptyButton =  findViewById(R.id.emptyButton);
    }

    private void focusBarcodeField() {

        // TYPE_NULL with the keyboard hidden keeps the soft keyboard away so scanner input lands
        // straight in the field.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    //endregion

    //region LOAD DATA
    private void readIntentExtras() {

        Intent intent = getIntent();

        // May be absent; applyInitialState starts in Lot mode only when a non-empty barcode is
        // shown.
        barcode = intent.getStringExtra("Barcode");
        fromOrder = intent.getBooleanExtra("FromOrder", false);
    }
    //endregion

    //region BARCODE SCAN
    private void startBarcodeScan() {

        scanPending = true;

        // The integrator is built once and reused; scanPending is set even when it already exists.
        if (barcodeScanner != null)
            return;

        barcodeScanner = new IntentIntegrator(hostActivity);
        // No prompt, no beep, camera 0, locked orientation, and the app's own capture activity.
        barcodeScanner.setPrompt(null);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    private void launchBarcodeScan() {

        if (scanPending)
            barcodeScanner.initiateScan();
    }

    //endregion

    //region ACTIVITY LIFE CYCLE
    private void applyInitialState() {

        barcodeEditText.setInputType(InputType.TYPE_NULL);

        if (barcode != null && barcode.length() > 0) {
            barcodeTextView.setText(barcode);
        }

        // A preset barcode means the first scan is taken as its lot number.
        if (barcodeTextView.getText().length() > 0) {
            linkMode.setLotMode();
        }

        if (fromOrder) {
            // Lot locking is unavailable from an order; INVISIBLE still reserves the box's space.
            lockLotNumberCheckBox.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (data != null)
        {
            // Only a result with contents is processed; when no data comes back at all, the
            // pending flag is cleared.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result.getContents() != null)
                processBarcode(result.getContents());
        }
        else
        {
            scanPending = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_serial_barcode_lot_number_link_dialog);
        setTitle(getString(R.string.lot_number_link));

        hostActivity = this;

        findViews();
        readIntentExtras();

        initServices();

        applyInitialState();

        setClickListeners();

        barcodeEditText.setText(null);

        if (barcodeEditText != null) {

            // Leaves the field focused with the soft keyboard hidden, ready for scanner input.
            focusBarcodeField();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reinstalled on every resume: focus is reset before the value is processed, then the
        // scanner is started.
        AppSettings.scanner.setListener(value -> {

            focusBarcodeField();
            processBarcode(value);
        });

        restartReader();
    }

    private class LotNumberFetchTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(final Object... params) {

            // Reads the scanned serial, which processBarcode has already stored and onPostExecute then shows.
            String barcode = (String)params[0];

            Setting setting = new Setting();

            try {
                setting = ApiClient.postWithParams("order/getclientlotno",
                            new NameValuePair[]{
                                    new NameValuePair("barcode", barcode)});

            } catch (Exception e) {
                e.printStackTrace();
                setting.message = e.toString();
            }

            return setting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting returnSetting) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Ensures the reader restarts on every path: directly here, or through the message
            // dialog's action when a server message is shown.
            boolean sessionBroken = true;

            if (returnSetting.success) {

                // JSONObject.NULL reports itself equal to null, so a JSON null from the server
                // takes the else branch.
                if (!returnSetting.data.equals(null)) {

                    barcodeTextView.setText(barcode);

                    // While a lot is locked the fetched lot is not adopted and the mode is left as
                    // it is.
                    if (barcode != null && !lotLocked) {

                        lotNumber = returnSetting.data.toString();

                        lotNumberTextView.setText(lotNumber);
                        linkMode.setLotMode();
                    }
                }
                else {
                    // Unknown serial: the barcode is cleared, the lot is kept only if locked, and
                    // the mode returns to Serial.
                    DialogHelper.showMessage(hostActivity, R.string.warning, R.string.result_1);
                    barcode = "";
                    lotNumber = lotLocked ? lotNumber : "";

                    linkMode.setSerialMode();

                    lotNumberTextView.setText(lotNumber);
                    barcodeTextView.setText("");
                }

                barcodeEditText.setText(null);
                focusBarcodeField();
            }
            else {
                if (returnSetting.message != null) {
                    sessionBroken = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, returnSetting.message, () -> restartReader());
                }
            }

            if (sessionBroken) {
                restartReader();
            }
        }
    }

    private class LotNumberUpdateTask extends AsyncTask<Object, Void, Setting> {


        @Override
        protected Setting doInBackground(final Object... params) {

            String barcode = (String)params[0];
            String lotNumber = (String)params[1];

            Setting setting = new Setting();

            try {
                setting = ApiClient.postWithParams("order/clientlotnoupdate",
                            new NameValuePair[]{
                                    new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValuePair("barcode", barcode),
                                    new NameValuePair("lotnumber", lotNumber.isEmpty() ? null : lotNumber)});

            } catch (Exception e) {
                e.printStackTrace();
                setting.message = e.toString();
            }

            return setting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting returnSetting) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean sessionBroken = true;

            if (returnSetting.success) {

                if (!returnSetting.data.equals(null)) {

                    if (fromOrder) {
                        // finish does not stop this method, so the views below are still updated
                        // before the screen closes.
                        finish();
                    }

                    barcodeTextView.setText(barcode);
                    lotNumberTextView.setText(lotNumber);

                    // Serial mode (the locked-lot path) stays, ready for the next serial. After a
                    // lot was written in Lot mode, the mode returns to Serial for a new barcode.
                    if (linkMode.getMode() == LinkType.Serial && barcode != null) {
                        // serial mode stays as it is
                    }
                    else if (linkMode.getMode() == LinkType.Lot && barcode != null ) {

                        linkMode.setSerialMode();
                    }
                }
                else {
                    DialogHelper.showMessage(hostActivity, R.string.warning, R.string.result_1);
                    barcode = "";
                    // On failure the lot survives only when locked; the lot text view is left
                    // showing its previous value.
                    lotNumber = lotLocked ? lotNumber : "";
                    linkMode.setSerialMode();

                    barcodeTextView.setText("");
                }

                barcodeEditText.setText(null);
                focusBarcodeField();
            }
            else {
                if (returnSetting.message != null) {
                    sessionBroken = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, returnSetting.message, () -> restartReader());
                }
            }

            if (sessionBroken) {
                restartReader();
            }
        }
    }



}
