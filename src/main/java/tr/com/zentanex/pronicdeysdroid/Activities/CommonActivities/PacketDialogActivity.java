/*
 * A dialog activity that returns one packet barcode, with the lock checkbox state, under
 * PACKET_OK. A barcode can arrive from the shared hardware reader through the AppSettings listener,
 * from typing in the field and pressing Enter, from a camera scan result in onActivityResult, or
 * as the barcode of a tapped list row when OK is pressed. The first three paths go through
 * onBarcodeRead, and all paths set the result through returnPacketResult before finishing. The
 * hardware reader is enabled and given this activity's listener in onResume and disabled in
 * onPause.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.orders.enums.ResultCodes;
import app.orders.model.LocationInfo;

import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.R;

public class PacketDialogActivity extends AppCompatActivity {
    /**
     * Result extra keys read by the caller.
     */
    private static final String h_PacketBarcode = "PacketBarcode";
    private static final String h_IsLocked = "IsLocked";

    /**
     * Set when a camera scan is started and cleared when onActivityResult receives no data.
     */
    private boolean readMode;
    private Activity activity;
    private InputMethodManager inputMethodManager;

    private ListView packetListView;
    private EditText barcodeEditText;
    private Button okButton;
    private Button cancelButton;
    private CheckBox lockPacketCheckBox;

    private Button readModeButton;
    /**
     * Starts at 0, so OK returns the first row when the user has not tapped any row.
     */
    private int selectedPosition = 0;
    private IntentIntegrator barcodeScanner;

    /**
     * An empty or null read does not close the dialog: it clears the field, switches it back to
     * scanner input and waits for the next barcode.
     */
    private void onBarcodeRead(String barcode) {
        if (barcode == null || barcode.isEmpty()) {
            barcodeEditText.setText(null);
            prepareBarcodeInput();
            return;
        }

        returnPacketResult(barcode);
        finish();
    }

    private void returnPacketResult(String barcode) {
        Intent result = new Intent();
        result.putExtra(h_PacketBarcode, barcode);
        // The checkbox is read at the moment of returning, so it reflects its state when the
        // barcode arrives.
        result.putExtra(h_IsLocked, lockPacketCheckBox.isChecked());
        setResult(ResultCodes.PACKET_OK, result);
    }

    private void initInputMethodManager() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void initGlobalState() {
        AppSettings.scanner.start();
    }

    private void bindListeners() {
        packetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                selectedPosition = position;
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // With an empty field the Enter key is not consumed and goes on to default
                // handling; only non-empty text is submitted.
                if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0) {
                    onBarcodeRead(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A real press switches the field to manual typing: all text is selected so typing
                // replaces it, and the soft keyboard is forced open. prepareBarcodeInput switches
                // it back after an empty read.
                if (view.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readMode = true;
                startBarcodeScan();
                launchBarcodeScan();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelectedPacket();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void findViews() {
        packetListView = (ListView) findViewById(R.id.packetListView);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        readModeButton = (Button) findViewById(R.id.readModeButton);
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        lockPacketCheckBox = (CheckBox) findViewById(R.id.lockPacketCheckBox);
    }

    // Keeps the soft keyboard hidden so the field can receive scanner input
    private void prepareBarcodeInput() {
        // Selecting the whole text means the next characters entered replace the previous barcode
        // instead of being appended.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    private void readIntentData() {
        getIntent();
    }

    private void emptyHook() {
    }

    private void startBarcodeScan() {
        readMode = true;

        // The integrator is built only on the first call and reused afterwards, with
        // BarcodeCaptureActivity as its capture screen.
        if (barcodeScanner != null) {
            return;
        }

        barcodeScanner = new IntentIntegrator(activity);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    private void hideOkButton() {
        okButton.setVisibility(View.GONE);
    }

    private void returnSelectedPacket() {
        // Rows are expected to be LocationRecord items, and their barcode field is what gets
        // returned. If the list gives back null, the dialog stays open.
        if (selectedPosition >= 0) {
            LocationInfo item = (LocationInfo) packetListView.getItemAtPosition(selectedPosition);
            if (item != null) {
                returnPacketResult(item.barcode);
                finish();
            }
        }
    }

    private void launchBarcodeScan() {
        if (readMode) {
            barcodeScanner.initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without data, the scan is treated as cancelled and only readMode is cleared. Otherwise
        // the parsed value is passed on when it is not null.
        if (data != null) {
            IntentResult barcodeScanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (barcodeScanResult.getContents() != null) {
                onBarcodeRead(barcodeScanResult.getContents());
            }
        } else {
            readMode = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_packet_dialog);
        activity = this;

        readIntentData();
        initInputMethodManager();
        findViews();
        bindListeners();
        emptyHook();

        hideOkButton();

        // prepareBarcodeInput is skipped when the layout has no barcode field.
        if (barcodeEditText != null) {
            prepareBarcodeInput();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disabling the reader while paused keeps scans from reaching this dialog when it is not
        // in front.
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered before the reader is enabled, so the first read after
        // resuming already goes to onBarcodeRead.
        AppSettings.scanner.setListener(barcode -> onBarcodeRead(barcode));
        initGlobalState();
    }
}
