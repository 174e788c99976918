/*
 * Collects a pair of barcodes from a hardware scanner listener, the Enter key in an edit text, or
 * a camera scan, and once both are present posts them to a route given by the launching intent.
 * Every input goes through processBarcode, which can reduce a GS1-128 string to its code, fills
 * the first empty of two text views, and starts BarcodeLookupTask when both are filled. The task
 * writes the two values into the intent's parameter list and posts them in the background.
 * onPostExecute then lists per-barcode results, opens the ERP transfer dialog, shows a result
 * dialog, or finishes. The shared scanner is stopped in onPause and restarted once each input is
 * handled; on the lookup path that restart waits for onPostExecute.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import app.orders.model.BarcodeResult;
import app.model.Setting;
import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.orders.adapter.BarcodeResultAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class MultiBarcodeDialogActivity extends AppCompatActivity {
    private EditText barcodeEditText;
    private TextView barcode1TextView;
    private TextView barcode2TextView;
    private Button readModeButton;
    private Button clearButton;
    private Button backButton;
    private ListView resultListView;
    private String caption;
    private String prompt;
    /**
     * A null route means the pair is only shown and no lookup is sent.
     */
    private String route;
    /**
     * When true, a status-0 lookup response that carries line references opens the ERP transfer
     * dialog.
     */
    private boolean erpTransferParam;
    private int stficheRef;
    private ArrayList<NameValuePair> restParameters;
    /**
     * True only while the cached GS1-128 parameter equals 1 and the mode was last switched on; a
     * double tap on the edit text toggles it.
     */
    private boolean gs1128Enabled;
    /**
     * Created lazily on the first camera scan and reused for later ones.
     */
    private IntentIntegrator captureDialog;
    private Activity activity;
    private InputMethodManager inputMethodManager;
    /**
     * Shown once both barcodes are read; closed in onPostExecute, or at once when there is no
     * route.
     */
    private ProgressDialog progressDialog;

    /**
     * Adds the extras the ERP transfer dialog reads: the fiche reference from the intent, a fixed
     * module reference, the caller's field type, and the prompt sent as the fiche number.
     */
    private void putCaptureExtras(Intent intent, int fieldType)
    {
        intent.putExtra("Stficheref", this.stficheRef);
        intent.putExtra("TerminalModuleref", 101);
        intent.putExtra("FieldType", fieldType);
        intent.putExtra("Ficheno", this.prompt);
    }

    private void updateGs1128Mode(Boolean enable)
    {
        // Example: with the cached parameter at 1, enable true turns the mode on and shows the
        // GS1-128 hint, and enable false clears it; with the parameter at 0 the mode stays off
        // whatever is passed.
        this.gs1128Enabled = (ParameterCache.getParameter(ResultCodes.GS1128_MODE) == 1) && enable;
        if (this.gs1128Enabled) {
            this.barcodeEditText.setHint(R.string.gs1128);
        } else {
            this.barcodeEditText.setHint("");
        }
    }

    private void handleBarcode(String barcode)
    {
        // Puts the edit text back into scanner mode (no soft keyboard, all text selected, focused)
        // before the value is processed.
        this.prepareEditText();
        this.processBarcode(barcode);
    }

    private void processBarcode(String barcode)
    {
        // Posted to the UI thread because it touches views. When the caller is already on the UI
        // thread, as the key listener and onActivityResult are, it runs at once, so callers can
        // read the text views right after it returns.
        runOnUiThread(() ->{
            String rawBarcode = barcode;

            if (this.gs1128Enabled) {
                // A null code discards the input, leaving both slots as they were, and the scanner
                // is restarted.
                rawBarcode = BarcodeParser.parse(rawBarcode).getCode();
                if (rawBarcode == null) {
                    this.barcodeEditText.setText(null);
                    this.resetScanner();
                    return;
                }
            }

            // update ui
            if (barcode1TextView.getText().length() == 0) {
                barcode1TextView.setText(rawBarcode);
            } else if (barcode2TextView.getText().length() == 0) {
                barcode2TextView.setText(rawBarcode);
            } else {
                // A third barcode starts a new pair. With A and B shown, scanning C leaves C in
                // the first slot and the second slot empty, so no lookup runs until another
                // barcode arrives.
                barcode1TextView.setText(rawBarcode); // restart
                barcode2TextView.setText(null);
            }

            // both barcodes read
            if (barcode1TextView.getText().length() > 0 && barcode2TextView.getText().length() > 0) {
                // show progress
                progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);

                // send lookup request
                if (route != null) {
                    // update parameter
                    for (NameValuePair parameter : restParameters) {
                        // Only parameters named barcode1 and barcode2 are overwritten, in place in
                        // the list from the intent; any other parameters are sent unchanged.
                        String n = parameter.getName();
                        if (n.equals("barcode1")) {
                            parameter.setValue(barcode1TextView.getText().toString());
                        } else if (n.equals("barcode2")) {
                            parameter.setValue(barcode2TextView.getText().toString());
                        }
                    }

                    // On this path the scanner restart is left to onPostExecute or to the result
                    // dialog it opens.
                    new BarcodeLookupTask().execute(route, restParameters);
                } else {
                    // Without a route the pair is only displayed, so the progress dialog is closed
                    // and the scanner restarted at once.
                    progressDialog.dismiss();
                    this.resetScanner();
                }
            } else {
                // Only one barcode so far, so the scanner is restarted to wait for the second.
                this.resetScanner();
            }
        });
    }

    // initiate input method manager
    private void initInputMethodManager()
    {
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void resetScanner()
    {
        // Called after each input is handled; onPause stops the same scanner and onResume starts
        // it again.
        AppSettings.scanner.start();
    }

    private void setupListeners()
    {
        // read mode button click
        this.readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The integrator is built on first use only, then the camera scan opens with a
                // prompt naming the slot to fill.
                MultiBarcodeDialogActivity.this.createCaptureDialog();
                MultiBarcodeDialogActivity.this.showCaptureDialog();
            }
        });

        // barcode edit text key listener
        this.barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts only on key down, so a single press is not processed twice, and ignores
                // Enter on empty text; returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && MultiBarcodeDialogActivity.this.barcodeEditText.getText().length() > 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // process
                    MultiBarcodeDialogActivity.this.processBarcode(MultiBarcodeDialogActivity.this.barcodeEditText.getText().toString());
                    // Clears the input after processBarcode has already read it and updated the
                    // slots.
                    MultiBarcodeDialogActivity.this.barcodeEditText.setText(null);
                    return true;
                }
                return false;
            }
        });

        // add on click listener for soft input
        this.barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to text input with all text selected lets the user type or replace a
                // barcode on the soft keyboard; prepareEditText switches it back.
                if (view.isPressed()) {
                    MultiBarcodeDialogActivity.this.barcodeEditText.setSelection(0, MultiBarcodeDialogActivity.this.barcodeEditText.getText().length());
                    MultiBarcodeDialogActivity.this.barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    MultiBarcodeDialogActivity.this.inputMethodManager.showSoftInput(MultiBarcodeDialogActivity.this.barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        // clear button click
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the two slots; the result list stays until the next lookup replaces
                // it.
                MultiBarcodeDialogActivity.this.barcode1TextView.setText(null);
                MultiBarcodeDialogActivity.this.barcode2TextView.setText(null);
            }
        });

        // back button click
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiBarcodeDialogActivity.this.finish();
            }
        });

        final GestureDetector gd;

        gd = new GestureDetector(this.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles GS1-128 mode, which stays off whenever the cached parameter is not 1.
                MultiBarcodeDialogActivity.this.updateGs1128Mode(!MultiBarcodeDialogActivity.this.gs1128Enabled);
                // Returning false does not mark the double tap as consumed.
                return false;
            }
        });

        this.barcodeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gd.onTouchEvent(motionEvent);
            }
        });
    }

    private void bindViews()
    {
        this.barcodeEditText = (EditText)this.findViewById(R.id.barcodeEditText);
        this.barcode1TextView = (TextView)this.findViewById(R.id.barcode1TextView);
        this.barcode2TextView = (TextView)this.findViewById(R.id.barcode2TextView);
        this.resultListView = (ListView)this.findViewById(R.id.resultListView);
        this.readModeButton = (Button)this.findViewById(R.id.readModeButton);
        this.clearButton = (Button)this.findViewById(R.id.clearButton);
        this.backButton = (Button)this.findViewById(R.id.backButton);
    }

    private void prepareEditText()
    {
        // TYPE_NULL keeps the soft keyboard from opening when the field takes focus.
        this.barcodeEditText.setInputType(InputType.TYPE_NULL);
        this.inputMethodManager.hideSoftInputFromWindow(this.barcodeEditText.getWindowToken(), 0);
        this.barcodeEditText.setSelection(0, this.barcodeEditText.getText().length());
        this.barcodeEditText.requestFocus();
    }

    private void readIntentExtras()
    {
        // read extras from intent
        Intent intent = this.getIntent();
        this.caption = intent.getStringExtra("Caption");
        this.prompt = intent.getStringExtra("Prompt");
        this.route = intent.getStringExtra("Route");
        this.restParameters = intent.getParcelableArrayListExtra("RestParameters");
        // Defaults to 0 when the caller passes no reference.
        this.stficheRef = intent.getIntExtra("Stficheref", 0);
        // Defaults to false, which skips the ERP transfer dialog entirely.
        this.erpTransferParam = intent.getBooleanExtra("ErpTransferExtensionValueEntryParam", false);
    }

    private void createCaptureDialog()
    {
        // check created
        if (this.captureDialog != null) {
            return;
        }
        // Built once; later calls return early and reuse these settings.
        this.captureDialog = new IntentIntegrator(this.activity);

        // scanner settings
        this.captureDialog.setCameraId(0);
        this.captureDialog.setOrientationLocked(true);
        this.captureDialog.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    private void setupInitialState()
    {
        this.barcodeEditText.setInputType(InputType.TYPE_NULL);

        this.updateGs1128Mode(true);
    }

    private void showCaptureDialog()
    {
        // Asks for the first barcode while the first slot is empty, otherwise for the second.
        String barcodesheet = this.getString((barcode1TextView.getText().length() == 0) ? R.string.barcode1 : R.string.barcode2);

        this.captureDialog.setPrompt(String.format("%1s \n\r %2s", barcodesheet, this.prompt));
        // Requires createCaptureDialog to have run first; the read mode button calls both in that
        // order.
        this.captureDialog.initiateScan();
    }

    // erp transfer dialog
    protected void openErpTransferDialog(ArrayList<Integer> lineRefs)
    {
        Intent intent;

        intent = new Intent(this.activity, ErpTransferExtensionDialogActivity.class);
        // Sends field type 1 with the shared extras and the line references from the lookup
        // response.
        this.putCaptureExtras(intent, 1);
        intent.putExtra("Stlinerefs", lineRefs);
        this.startActivityForResult(intent, RequestCodes.ERP_TRANSFER_EXTENSION_DIALOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns early when no result intent came back.
        if (data == null) {
            return;
        }

        // Turns the camera result into its text; null text means nothing was read.
        String barcode = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();

        if (barcode != null) {
            this.processBarcode(barcode);

            // processBarcode has already run here, so an empty second slot means only the first
            // barcode is in and the camera reopens for the second. After the second scan the
            // lookup has started and no further scan is opened.
            if (barcode2TextView.getText().length() == 0) {
                this.showCaptureDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_multi_barcode_dialog);

        // Must be set before setupListeners, which builds the gesture detector from it.
        activity = this;

        // initiate 'input method manager' instance
        this.initInputMethodManager();

        // bind views
        this.bindViews();

        // attach init states to views
        this.setupInitialState();

        // setup listeners
        this.setupListeners();

        // read extras from intent
        this.readIntentExtras();

        // set dynamic title
        if (this.caption != null && !this.caption.isEmpty()) {
            this.setTitle(this.caption);
        } else {
            this.setTitle(this.getString(R.string.multi_barcode_entering));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // unregister barcode listener
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // register barcode listener
        AppSettings.scanner.setListener(barcode -> {
            // The scanner callback goes through handleBarcode, which also resets the edit text
            // before processing.
            handleBarcode(barcode);
        });

        // reset scanner
        this.resetScanner();
    }

    // barcode lookup async task
    private class BarcodeLookupTask extends AsyncTask<Object, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            // hide progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // the result dialog resets the scanner itself when dismissed
            boolean dismissScanner = true;

            // If the request threw, doInBackground returns a Setting with the exception's text as
            // its message. The progress dialog is still dismissed and the scanner re-armed.
            if (result.success) {
                // Starts empty. Only a positive status with a two-element response fills it, so
                // every other successful response clears the previous rows below.
                ArrayList<BarcodeResult> quantities = new ArrayList<BarcodeResult>();

                // insert quantities to list
                if (result.data != null) {
                    JSONArray array = (JSONArray)result.data;
                    JSONArray resultArray;

                    try {
                        // The first element is a status code. 0 may carry line references for the
                        // ERP transfer, a value above 0 carries per-barcode results, and a value
                        // below 0 is shown in a result dialog.
                        int code = array.getInt(0);

                        if (code == 0) {
                            ArrayList<Integer> stlinerefs = new ArrayList<Integer>();

                            // Line references are read only when the intent enabled ERP transfer
                            // and the response has a second element; an empty reference array
                            // opens no dialog.
                            if (erpTransferParam && array.length() > 1) {
                                JSONArray stlinerefsJSONArray = array.getJSONArray(1);

                                for (int i = 0; i < stlinerefsJSONArray.length(); ++i) {
                                    stlinerefs.add(stlinerefsJSONArray.getInt(i));
                                }
                                if (stlinerefs.size() > 0) {
                                    openErpTransferDialog(stlinerefs);
                                }
                            }
                        } else if (code > 0) {
                            // A positive status must come with exactly two elements; any other
                            // length closes this activity.
                            if (array.length() == 2) {
                                resultArray = array.getJSONArray(1);

                                for (int i = 0; i < resultArray.length(); ++i) {
                                    BarcodeResult quantity;
                                    JSONObject o = resultArray.getJSONObject(i);

                                    quantity = new BarcodeResult();

                                    // Each entry needs BARCODE and RESULT keys; a missing key
                                    // throws and leaves only the rows parsed before it.
                                    quantity.barcode = o.getString("BARCODE");
                                    quantity.result = o.getInt("RESULT");

                                    quantities.add(quantity);
                                }
                            } else {
                                MultiBarcodeDialogActivity.this.finish();
                            }
                        } else {
                            // The result dialog restarts the scanner when it closes, so the
                            // restart below is skipped.
                            dismissScanner = false;

                            DialogHelper.showResultDialogThen(activity, code, new Runnable() {
                                @Override
                                public void run() {
                                    MultiBarcodeDialogActivity.this.resetScanner();
                                }
                            });
                        }
                    } catch(JSONException e) {
                        // A malformed response is only logged; the list set below holds whatever
                        // was parsed before the error.
                        e.printStackTrace();
                    }
                }

                // Runs for every successful response, so each lookup replaces the rows of the one
                // before.
                BarcodeResultAdapter adapter = new BarcodeResultAdapter(activity, R.layout.adapter_barcode_result, quantities);
                resultListView.setAdapter(adapter);
            } else if (result.message != null) {
                // A failed request with a message shows it as a warning; the scanner is still
                // restarted below.
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }

            // reset scanner
            if (dismissScanner) {
                MultiBarcodeDialogActivity.this.resetScanner();
            }
        }

        @Override
        protected Setting doInBackground(Object... params) {
            // params hold the route and then the parameter list, in the order processBarcode
            // passes them to execute.
            String route = (String)params[0];
            ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>)params[1];
            NameValuePair[] namesValues = new NameValuePair[nameValuePairs.size()];

            // The list is copied into an array because postWithParams takes NameValuePair[].
            nameValuePairs.toArray(namesValues);

            Setting result = new Setting();

            try {
                // Runs on AsyncTask's background thread; onPostExecute gets the result back on the
                // UI thread.
                result = ApiClient.postWithParams(route, namesValues);
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }
    }
}
