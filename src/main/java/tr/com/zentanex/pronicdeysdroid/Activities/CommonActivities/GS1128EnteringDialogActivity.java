/*
 * Runs a dialog-style screen that takes a GS1-128 code from the intent, from typed text ended by
 * Enter, or from the camera scanner, and parses it into a Product. It checks the code's GTIN with
 * the server and returns item references, the entered amount, the dimensions and the dates to the
 * caller. The GTIN check fills itemInfo and the views. Until it succeeds, each new code replaces
 * barcode; after it succeeds, codes with the same GTIN are merged into barcode. OK copies the
 * inputs back into barcode and, when a serial or lot is present, registers it on the server first,
 * passing back the barcodeKind that call yields. Both server calls run as AsyncTasks that share
 * progressDialog, and their results are handled on the main thread.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.constants.ResultCodes2;
import app.constants.TrackingType;
import app.model.Price;
import app.model.Product;
import app.model.Setting;

import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DateFormatUtil;
import tr.com.zentanex.pronicdeysdroid.Common.DateUtils;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class GS1128EnteringDialogActivity extends AppCompatActivity {

    private EditText barcodeEdit;
    private TextView barcodeTypeView;
    private TextView barcodeView;
    private TextView itemCodeView;
    private TextView itemNameView;
    private TextView unitCodeView;
    private EditText amountEdit;
    /**
     * Holds date text written either by the picker listeners or by DateFormatUtil.format, and
     * submitEntry reads it back with DateFormatUtil.parse, so both writers must produce text that
     * parse accepts.
     */
    private TextView productionDateEdit;
    private TextView expirationDateEdit;
    /**
     * The six dimension inputs pair with Product fields as width/netWeight, length/grossWeight,
     * height/tareWeight, area/volume, volume/height and weight/depth; populateFields, submitEntry
     * and GtinInsertTask all use this same pairing, so a change must be made in all three.
     */
    private EditText widthEdit;
    private EditText lengthEdit;
    private EditText heightEdit;
    private EditText areaEdit;
    private EditText volumeEdit;
    private EditText weightEdit;
    private Button okButton;
    private Button cancelButton;
    private Button readModeButton;

    private DatePickerDialog.OnDateSetListener productionDateListener;
    private DatePickerDialog.OnDateSetListener expirationDateListener;

    /**
     * Shared by both tasks: each show overwrites it, and each onPostExecute dismisses whichever
     * dialog is stored at that moment.
     */
    private ProgressDialog progressDialog;
    private String prompt;
    /**
     * The parsed code being edited: it comes from the intent at start, processBarcode replaces or
     * merges into it, and submitEntry overwrites it from the inputs.
     */
    private Product barcode;
    private Activity activity;
    private InputMethodManager inputMethodManager;
    /**
     * Null until a GTIN check returns RESULT 0. Its Price fields carry the item references as
     * mapped in GtinCheckTask, and whether it is null decides if processBarcode replaces or
     * merges.
     */
    private Price itemInfo;
    /**
     * Set by the read mode button and cleared when the scanner returns no intent; while it is
     * true, each successful GTIN check launches the scanner again.
     */
    private boolean scanRequested;
    /**
     * Built lazily and only once by startBarcodeScanner, then reused for every later scan.
     */
    private IntentIntegrator scanner;
    /**
     * Set only from the data of a successful insert, so it stays null when returnResult is reached
     * without GtinInsertTask.
     */
    private Integer barcodeKind;

    private void initInputMethodManager() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void setListeners() {
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startBarcodeScanner sets this flag too; launchBarcodeScanner needs it to be
                // true, so the first scan starts at once.
                scanRequested = true;
                startBarcodeScanner();
                launchBarcodeScanner();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEntry();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        barcodeEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter with text present is handled; because the text is
                // cleared, the matching ACTION_UP sees an empty field and falls through to false.
                if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEdit.getText().length() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        processBarcode(barcodeEdit.getText().toString());
                        // Clearing the field lets the next code typed or sent as keys start from
                        // empty.
                        barcodeEdit.setText(null);
                        return true;
                    }
                }
                return false;
            }
        });

        barcodeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A real tap switches the field from the TYPE_NULL set by disableFieldInputs to
                // plain text, selects what is there and opens the soft keyboard, so a code can be
                // typed by hand.
                if (v.isPressed()) {
                    barcodeEdit.setSelection(0, barcodeEdit.getText().length());
                    barcodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEdit, 0x2);
                }
            }
        });

        productionDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when the barcode did not supply this date and the code is
                // a lot or serial number; otherwise the tap is ignored. The picker starts at the
                // current day.
                if (barcode.productionDate == null && (barcode.getType() == TrackingType.LotNumber || barcode.getType() == TrackingType.SerialNumber)) {
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                            productionDateListener, mYear, mMonth, mDay);
                    datePickerDialog.show();
                }
            }
        });

        expirationDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the same rule as the production date: only a missing expiry date on a
                // lot or serial code can be picked.
                if (barcode.expiryDate == null && (barcode.getType() == TrackingType.LotNumber || barcode.getType() == TrackingType.SerialNumber)) {
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                            expirationDateListener, mYear, mMonth, mDay);
                    datePickerDialog.show();
                }
            }
        });

        // The listeners are created after the click handlers that use them, which works because
        // the handlers read these fields only when tapped.
        productionDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, hence the +1. For example, day 5, month 2 and
                // year Y give "05.03.Y".
                productionDateEdit.setText(String.format("%02d.%02d.%3$d",
                        day, month + 1, year));
            }
        };
        expirationDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                expirationDateEdit.setText(String.format("%02d.%02d.%3$d",
                        day, month + 1, year));
            }
        };
    }

    private void bindViews() {
        barcodeEdit = findViewById(R.id.barcodeEditText);
        barcodeTypeView = findViewById(R.id.barcodeTypeTextView);
        barcodeView = findViewById(R.id.barcodeTextView);
        itemCodeView = findViewById(R.id.codeTextView);
        itemNameView = findViewById(R.id.nameTextView);
        unitCodeView = findViewById(R.id.unitCodeTextView);
        amountEdit = findViewById(R.id.amountEditText);
        productionDateEdit = findViewById(R.id.productionDateEditText);
        expirationDateEdit = findViewById(R.id.expirationDateEditText);
        widthEdit = findViewById(R.id.widthEditText);
        lengthEdit = findViewById(R.id.lengthEditText);
        heightEdit = findViewById(R.id.heightEditText);
        areaEdit = findViewById(R.id.areaEditText);
        volumeEdit = findViewById(R.id.volumeEditText);
        weightEdit = findViewById(R.id.weightEditText);
        readModeButton = findViewById(R.id.readModeButton);
        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);
    }

    /**
     * TYPE_NULL keeps the soft keyboard away, so the date fields change only through the pickers
     * and the barcode field only by key events or after a tap.
     */
    private void disableFieldInputs() {
        barcodeEdit.setInputType(InputType.TYPE_NULL);
        productionDateEdit.setInputType(InputType.TYPE_NULL);
        expirationDateEdit.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Hides the keyboard and selects the current text so the next input replaces it, then focuses
     * the field so Enter key events reach its key listener.
     */
    private void focusBarcodeInput() {
        barcodeEdit.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEdit.getWindowToken(), 0x3);
        barcodeEdit.setSelection(0, barcodeEdit.getText().length());
        barcodeEdit.requestFocus();
    }

    /**
     * The "Barcode" extra is used without a null check, so callers must supply it. A code that
     * carries an ean starts the GTIN check behind a progress dialog that cannot be cancelled.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        prompt = intent.getStringExtra("Prompt");
        barcode = intent.getParcelableExtra("Barcode");
        if (barcode.ean != null && barcode.ean != "") {
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
            new GS1128EnteringDialogActivity.GtinCheckTask().execute();
        }
    }

    /**
     * Called after each successful GTIN check and after each merge. Every value that came from the
     * barcode is shown and set to TYPE_NULL, so typing cannot overwrite it.
     */
    private void populateFields() {
        if (barcode != null) {
            TrackingType type = barcode.getType();
            switch (type) {
                case SerialNumber:
                    barcodeTypeView.setText(getString(R.string.serialNumber));
                    break;
                case EAN:
                    barcodeTypeView.setText(getString(R.string.ean));
                    // An EAN code locks all dimension inputs, and Unknown also locks the amount,
                    // so for these types only values present in the barcode appear.
                    widthEdit.setInputType(InputType.TYPE_NULL);
                    lengthEdit.setInputType(InputType.TYPE_NULL);
                    heightEdit.setInputType(InputType.TYPE_NULL);
                    areaEdit.setInputType(InputType.TYPE_NULL);
                    volumeEdit.setInputType(InputType.TYPE_NULL);
                    weightEdit.setInputType(InputType.TYPE_NULL);
                    break;
                case LotNumber:
                    barcodeTypeView.setText(getString(R.string.lotNumber));
                    break;
                case Unknown:
                    barcodeTypeView.setText(getString(R.string.unknown));
                    amountEdit.setInputType(InputType.TYPE_NULL);
                    widthEdit.setInputType(InputType.TYPE_NULL);
                    lengthEdit.setInputType(InputType.TYPE_NULL);
                    heightEdit.setInputType(InputType.TYPE_NULL);
                    areaEdit.setInputType(InputType.TYPE_NULL);
                    volumeEdit.setInputType(InputType.TYPE_NULL);
                    weightEdit.setInputType(InputType.TYPE_NULL);
                    break;
            }
            barcodeView.setText(barcode.getCode());

            if (barcode.amount != null) {
                amountEdit.setInputType(InputType.TYPE_NULL);
                amountEdit.setText(barcode.amount.toString());
            }

            if (barcode.productionDate != null) {
                productionDateEdit.setText(DateFormatUtil.format(barcode.productionDate));
            }

            if (barcode.expiryDate != null) {
                expirationDateEdit.setText(DateFormatUtil.format(barcode.expiryDate));
            }

            // The display pairing here must match submitEntry and GtinInsertTask, as described at
            // the dimension fields.
            if (barcode.netWeight != null) {
                widthEdit.setText(barcode.netWeight.toString());
                widthEdit.setInputType(InputType.TYPE_NULL);
            }
            if (barcode.grossWeight != null) {
                lengthEdit.setText(barcode.grossWeight.toString());
                lengthEdit.setInputType(InputType.TYPE_NULL);
            }
            if (barcode.tareWeight != null) {
                heightEdit.setText(barcode.tareWeight.toString());
                heightEdit.setInputType(InputType.TYPE_NULL);
            }
            if (barcode.volume != null) {
                areaEdit.setText(barcode.volume.toString());
                areaEdit.setInputType(InputType.TYPE_NULL);
            }
            if (barcode.height != null) {
                volumeEdit.setText(barcode.height.toString());
                volumeEdit.setInputType(InputType.TYPE_NULL);
            }
            if (barcode.depth != null) {
                weightEdit.setText(barcode.depth.toString());
                weightEdit.setInputType(InputType.TYPE_NULL);
            }
        }

        // GtinCheckTask stores the item code in currency, the item name in description and the
        // unit code in category, so these views show them.
        if (itemInfo != null) {
            itemCodeView.setText(itemInfo.currency);
            itemNameView.setText(itemInfo.description);
            unitCodeView.setText(itemInfo.category);
        }
    }

    /**
     * The integrator is configured only on the first call, with the screen's prompt, no beep,
     * camera id 0, locked orientation and BarcodeCaptureActivity as the capture screen.
     */
    private void startBarcodeScanner() {
        scanRequested = true;
        if (scanner != null) return;
        scanner = new IntentIntegrator(activity);
        scanner.setPrompt(prompt);
        scanner.setBeepEnabled(false);
        scanner.setCameraId(0);
        scanner.setOrientationLocked(true);
        scanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    private void launchBarcodeScanner() {
        // scanner is non-null here, because every path that sets scanRequested to true also runs
        // startBarcodeScanner.
        if (scanRequested) {
            scanner.initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A null intent clears scanRequested and ends the chain of relaunches; an intent with null
        // contents is ignored and leaves the flag as it is.
        if (intent != null) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result.getContents() != null) {
                processBarcode(result.getContents());
            }
        } else {
            scanRequested = false;
        }
    }

    private void processBarcode(String barcodeValue) {
        // BarcodeParser turns the raw text into a Product that carries whichever GS1 values it
        // found.
        Product _barcode = BarcodeParser.parse(barcodeValue);
        // With no item resolved yet, the new code fully replaces barcode. If it has an ean, the
        // GTIN check runs, and on success it fills the fields and may relaunch the scanner.
        if (itemInfo == null) {
            barcode = _barcode;
            if (barcode.ean != null && barcode.ean != "") {
                progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true, false);
                new GS1128EnteringDialogActivity.GtinCheckTask().execute();
            }
        } else {
            // Once an item is known, a code with a different GTIN only raises a warning. A code
            // with the same or no GTIN has its non-empty values merged. For example, a first label
            // with ean and lot followed by a label with only an expiry date leaves barcode holding
            // all three.
            if (_barcode.ean != null && _barcode.ean != "" && !_barcode.ean.equals(barcode.ean)) {
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_18);
            } else {
                if (_barcode.serial != null && _barcode.serial != "") {
                    barcode.serial = _barcode.serial;
                }
                if (_barcode.lot != null && _barcode.lot != "") {
                    barcode.lot = _barcode.lot;
                }
                if (_barcode.expiryDate != null) {
                    barcode.expiryDate = _barcode.expiryDate;
                }
                if (_barcode.productionDate != null) {
                    barcode.productionDate = _barcode.productionDate;
                }
                if (_barcode.amount != null) {
                    barcode.amount = _barcode.amount;
                }
                if (_barcode.netWeight != null) {
                    barcode.netWeight = _barcode.netWeight;
                }
                if (_barcode.grossWeight != null) {
                    barcode.grossWeight = _barcode.grossWeight;
                }
                if (_barcode.tareWeight != null) {
                    barcode.tareWeight = _barcode.tareWeight;
                }
                if (_barcode.volume != null) {
                    barcode.volume = _barcode.volume;
                }
                if (_barcode.height != null) {
                    barcode.height = _barcode.height;
                }
                if (_barcode.depth != null) {
                    barcode.depth = _barcode.depth;
                }
                // This path refreshes the views but does not relaunch the scanner.
                populateFields();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gs1128_entering_dialog);
        // activity must be set before readIntentExtras, which uses it for the progress dialog.
        // bindViews comes later, which is fine because the check's onPostExecute runs on the main
        // thread only after onCreate returns.
        this.activity = this;

        initInputMethodManager();
        readIntentExtras();
        bindViews();
        disableFieldInputs();
        setListeners();
        setTitle(getString(R.string.gs1128_entering) + " - " + prompt);
        focusBarcodeInput();
    }

    /**
     * Needs barcode and itemInfo to be non-null. It maps Itemref to id, Variantref to quantity,
     * Uomref to maximum, Convfact1 to unitPrice and Convfact2 to taxRate, and BarcodeKind is null
     * unless an insert has succeeded.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("BarcodeKind", barcodeKind);
        intent.putExtra("Type", barcode.getType().getCode());
        intent.putExtra("Itemref", itemInfo.id);
        intent.putExtra("Variantref", itemInfo.quantity);
        intent.putExtra("Barcode", barcode.getCode());
        intent.putExtra("Amount", barcode.amount);
        intent.putExtra("Uomref", itemInfo.maximum);
        intent.putExtra("Convfact1", itemInfo.unitPrice);
        intent.putExtra("Convfact2", itemInfo.taxRate);
        setResult(ResultCodes2.SUCCESS, intent);
        finish();
    }

    private void close() {
        finish();
    }

    private void submitEntry() {
        // Does nothing until both the code and its item are known, which means OK is ignored
        // before a GTIN check succeeds.
        if (barcode != null && itemInfo != null) {
            try {
                if (amountEdit.length() > 0) {
                    barcode.amount = Double.parseDouble(amountEdit.getText().toString());
                }
                if (widthEdit.length() > 0) {
                    barcode.netWeight = Double.parseDouble(widthEdit.getText().toString());
                }
                if (lengthEdit.length() > 0) {
                    barcode.grossWeight = Double.parseDouble(lengthEdit.getText().toString());
                }
                if (heightEdit.length() > 0) {
                    barcode.tareWeight = Double.parseDouble(heightEdit.getText().toString());
                }
                if (areaEdit.length() > 0) {
                    barcode.volume = Double.parseDouble(areaEdit.getText().toString());
                }
                if (volumeEdit.length() > 0) {
                    barcode.height = Double.parseDouble(volumeEdit.getText().toString());
                }
                if (weightEdit.length() > 0) {
                    barcode.depth = Double.parseDouble(weightEdit.getText().toString());
                }
            } catch (NumberFormatException ex) {
                // Values parsed before the failing one are already written to barcode. For
                // example, amount "3" with width "x" leaves amount at 3.0, and nothing is sent or
                // returned.
                return;
            }
            // Dates are applied only after all numeric inputs have parsed, and empty date fields
            // keep the barcode's existing dates.
            if (productionDateEdit.length() > 0) {
                barcode.productionDate = DateFormatUtil.parse(productionDateEdit.getText().toString());
            }
            if (expirationDateEdit.length() > 0) {
                barcode.expiryDate = DateFormatUtil.parse(expirationDateEdit.getText().toString());
            }
            // A serial or lot means the code is registered on the server, and the result is
            // returned from the insert's onPostExecute. Otherwise the result is returned at once
            // with the current barcodeKind.
            if (barcode.serial != null || barcode.lot != null) {
                progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true, false);
                new GS1128EnteringDialogActivity.GtinInsertTask().execute();
            } else {
                returnResult();
            }
        }
    }

    /**
     * Registers the serial or lot code with its item references and dimensions through
     * order/gtininsert, then hands back the server's kind value.
     */
    @SuppressLint("ResourceAsColor")
    private class GtinInsertTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected Setting doInBackground(Integer... params) {
            Setting setting = new Setting();
            try {
                // lgsetref is taken from AppSettings.lgSetRef. Missing dimensions are sent
                // as "0" and missing dates as the literal text "null". barcode.amount and the
                // itemInfo fields must be non-null here, since they are converted with toString.
                setting = ApiClient.postWithParams("order/gtininsert", new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("serialnumber", barcode.serial),
                        new NameValuePair("lotnumber", barcode.lot),
                        new NameValuePair("itemref", itemInfo.id.toString()),
                        new NameValuePair("variantref", itemInfo.quantity.toString()),
                        new NameValuePair("amount", barcode.amount.toString()),
                        new NameValuePair("usref", itemInfo.minimum.toString()),
                        new NameValuePair("uomref", itemInfo.maximum.toString()),
                        new NameValuePair("convfact1", itemInfo.unitPrice.toString()),
                        new NameValuePair("convfact2", itemInfo.taxRate.toString()),
                        new NameValuePair("width", barcode.netWeight != null ? barcode.netWeight.toString() : "0"),
                        new NameValuePair("length", barcode.grossWeight != null ? barcode.grossWeight.toString() : "0"),
                        new NameValuePair("height", barcode.tareWeight != null ? barcode.tareWeight.toString() : "0"),
                        new NameValuePair("area", barcode.volume != null ? barcode.volume.toString() : "0"),
                        new NameValuePair("volume", barcode.height != null ? barcode.height.toString() : "0"),
                        new NameValuePair("weight", barcode.depth != null ? barcode.depth.toString() : "0"),
                        new NameValuePair("expirationdate", barcode.expiryDate != null ? DateUtils.formatDate(barcode.expiryDate) : "null"),
                        new NameValuePair("productiondate", barcode.productionDate != null ? DateUtils.formatDate(barcode.productionDate) : "null"),});
            } catch (Exception ex) {
                // On any exception the freshly constructed Setting is returned with the
                // exception's text as its message, which onPostExecute shows.
                ex.printStackTrace();
                setting.message = ex.toString();
            }

            return setting;
        }

        @Override
        protected void onPostExecute(Setting setting) {
            // The dialog is dismissed before the outcome is checked, so it closes on every path.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Success with data closes the screen with a result, and success without data leaves
            // it open with no message. A failure shows the server or exception message when there
            // is one.
            if (setting.success) {
                if (setting.data != null) {
                    // The data of a successful insert must be an Integer, because it is cast
                    // directly.
                    barcodeKind = (Integer) setting.data;
                    returnResult();
                }
            } else {
                if (setting.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, setting.message);
                }
            }
        }
    }

    /**
     * Sends the code's ean as the GTIN through order/gtincheck, together with
     * AppSettings.lgSetRef.
     */
    @SuppressLint("ResourceAsColor")
    private class GtinCheckTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(Object... params) {
            Setting setting = new Setting();
            try {
                setting = ApiClient.postWithParams("order/gtincheck",
                        new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("gtin", barcode.ean),
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                // As in the insert task, any exception becomes the message of the freshly built
                // Setting, which onPostExecute shows as a warning.
                setting.message = ex.toString();
            }

            return setting;
        }

        @Override
        protected void onPostExecute(Setting setting) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (setting.success) {
                if (setting.data != null) {
                    // The data is expected to be a JSONArray whose first object carries a RESULT
                    // code, and 0 means the item was found.
                    JSONArray json = (JSONArray) setting.data;
                    try {
                        JSONObject item = json.getJSONObject(0);
                        int resultCode = item.getInt("RESULT");
                        if (resultCode == 0) {
                            // The Price fields are reused to hold item references and texts: id
                            // for ITEMREF, quantity for VARIANTREF, minimum for USREF, maximum for
                            // UOMREF, unitPrice and taxRate for the two conversion factors, and
                            // currency, description and category for code, name and unit.
                            itemInfo = new Price();
                            itemInfo.id = item.getInt("ITEMREF");
                            itemInfo.quantity = item.getInt("VARIANTREF");
                            itemInfo.minimum = item.getInt("USREF");
                            itemInfo.maximum = item.getInt("UOMREF");
                            itemInfo.unitPrice = item.getDouble("CONVFACT1");
                            itemInfo.taxRate = item.getDouble("CONVFACT2");
                            itemInfo.currency = item.getString("ITEMCODE");
                            itemInfo.description = item.getString("ITEMNAME");
                            itemInfo.category = item.getString("UNITCODE");
                            populateFields();
                            // This check is what keeps camera scanning going: after each resolved
                            // item the scanner opens again until it returns without an intent.
                            if (scanRequested) {
                                launchBarcodeScanner();
                            }
                        } else {
                            // A nonzero RESULT goes to DialogHelper.showResultDialog, and itemInfo
                            // keeps its previous value.
                            DialogHelper.showResultDialog(activity, resultCode);
                        }
                    } catch (JSONException e) {
                        // JSON errors are only logged. A key missing after itemInfo was created
                        // leaves it partly filled and non-null, which switches processBarcode to
                        // merging.
                        e.printStackTrace();
                    }
                }
            } else {
                if (setting.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, setting.message);
                }
            }
        }
    }
}
