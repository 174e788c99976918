/*
 * Looks up item prices for a barcode and lists them. A barcode can arrive from the shared hardware
 * scanner listener registered in onResume, from a camera scan launched by the read mode button and
 * returned in onActivityResult, or from text confirmed with Enter; all three end in lookupBarcode.
 * In GS1-128 mode only the item code parsed from the barcode is sent. PriceInfoTask posts the
 * query to order/itempriceinformation, fills the list from the reply, and hands the shared scanner
 * back through resetScanner, either directly or once a dialog closes. The barcode mode is fixed
 * once, at creation, from a cached parameter.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.PriceInformation;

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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.orders.adapter.PriceItemAdapter;
import app.orders.enums.BarcodeMode;
import app.constants.ResultCodes;
import app.orders.model.PriceItem;
import app.model.Setting;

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

public class PriceInformationActivity extends AppCompatActivity {

    private Button backButton;
    private TextView barcodeModeTextView;
    private BarcodeModeHolder barcodeMode;
    private BarcodeQuery query;
    private EditText barcodeEditText;
    private TextView priceListTextView;
    private ProgressDialog progressDialog;
    private Button readModeButton;
    private ListView priceListView;
    private IntentIntegrator scanner;
    /**
     * awaitingBarcode is true while the camera scan loop should keep relaunching; listLoaded is
     * set once a non-empty price list has arrived.
     */
    private boolean awaitingBarcode, listLoaded;
    private String prompt;
    private Activity activity;
    private InputMethodManager inputMethodManager;


    /**
     * Called by the hardware scanner listener; the field is readied (keyboard hidden, text
     * selected and focused) before the lookup runs.
     */
    private void handleScan(String barcode){
        prepareInputField();
        lookupBarcode(barcode);
    }

    private void lookupBarcode(String barcode) {
        // If the parser yields no code, no task is started, so the scanner has to be handed back
        // here, because only a finished PriceInfoTask would otherwise restart it.
        if (barcodeMode.getMode() == BarcodeMode.GS1128) {
            String code = BarcodeParser.parse(barcode).getCode();
            if (code != null) {
                // PriceInfoTask reads its argument, so each task uses the query it was given.
                query = new BarcodeQuery(code);
                new PriceInfoTask().execute(query);
            } else {
                resetScanner();
            }
        } else {
            query = new BarcodeQuery(barcode);
            new PriceInfoTask().execute(query);
        }
        // Runs on both branches, including a discarded GS1 barcode, so the field is empty for the
        // next entry.
        barcodeEditText.setText(null);
    }

    private void initBarcodeMode(){
        // The holder's constructor writes to barcodeModeTextView, so this must run after
        // bindViews, as onCreate does.
        barcodeMode = new BarcodeModeHolder();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Makes the shared response listener ready for the next barcode.
     */
    private void resetScanner() {
        AppSettings.scanner.start();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startBarcodeCapture builds the integrator on first use, which restartCapture
                // needs because it calls scanner without a null check.
                awaitingBarcode = true;
                startBarcodeCapture();
                restartCapture();
            }
        });
        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only Enter with text in the field starts a lookup; other keys return false so
                // typing goes on normally. The key action is not checked, so Enter fires on both
                // down and up, but the first lookup clears the field and the second event sees
                // length 0.
                if (keyCode != KeyEvent.KEYCODE_ENTER || barcodeEditText.getText().length() <= 0) {
                    return false;
                }
                lookupBarcode(barcodeEditText.getText().toString());
                return true;
            }
        });
        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPressed limits this to a real touch; the whole text is selected so typing
                // replaces it, and the input type goes back to text so the forced soft keyboard
                // can edit the field.
                if (view.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }

    private void bindViews() {
        readModeButton = (Button) findViewById(R.id.readModeButton);
        priceListView = (ListView) findViewById(R.id.itemPriceInformationListView);
        backButton = (Button) findViewById(R.id.backButton);
        barcodeModeTextView = (TextView) findViewById(R.id.barcodeModeTextView);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        priceListTextView = (TextView) findViewById(R.id.pricelistTextView);
    }

    private void prepareInputField(){
        // TYPE_NULL keeps the soft keyboard from editing the field while scanned input is shown;
        // selecting the text lets a later typed entry replace it.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }


    private void startBarcodeCapture() {
        awaitingBarcode = true;
        // The integrator is built once and reused, so later calls only set awaitingBarcode; camera
        // 0, no beep, locked orientation and the app's own capture activity are fixed at that
        // point.
        if (scanner != null) {
            return;
        }
        scanner = new IntentIntegrator(activity);
        scanner.setPrompt(prompt);
        scanner.setBeepEnabled(false);
        scanner.setCameraId(0);
        scanner.setOrientationLocked(true);
        scanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    private void hideListTitle(){
        priceListTextView.setVisibility(View.INVISIBLE);
    }

    private void restartCapture() {
        if (awaitingBarcode) {
            scanner.initiateScan();
        }
    }

    public void showModeText(final String str) {
        // The Thread is used only as a Runnable: runOnUiThread calls its run on the UI thread and
        // never starts a new thread, so the label can be set from any thread.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                barcodeModeTextView.setText(str);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A null intent clears awaitingBarcode and ends the camera loop; a returned intent with
        // null contents is ignored and the flag stays as it was.
        if (intent != null) {
            IntentResult parseResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (parseResult.getContents() != null) {
                lookupBarcode(parseResult.getContents());
            }
        } else {
            awaitingBarcode = false;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_price_information);
        activity = PriceInformationActivity.this;
        bindViews();
        bindListeners();
        hideListTitle();
        initBarcodeMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppSettings.scanner is static and shared, so this screen registers its own listener
        // again on every resume before starting it.
        AppSettings.scanner.setListener(barcode -> handleScan(barcode));
        resetScanner();
    }

    /**
     * itemRef and variantRef start null, and PriceInfoTask then sends them as the text null.
     */
    private class BarcodeQuery {
        public String barcode;
        public Integer itemRef;
        public Integer variantRef;

        public BarcodeQuery(String str) {
            barcode = str;
            itemRef = null;
            variantRef = null;
        }
    }

    protected class BarcodeModeHolder {
        private BarcodeMode mode;
        /**
         * Field initializers run before the constructor body, so gs1Enabled is already set when
         * the constructor picks a mode: a cached value of 1 selects GS1-128, and any other value
         * selects General.
         */
        private Boolean gs1Enabled = ParameterCache.getParameter(ResultCodes.gs1Parameter) == 1;

        public BarcodeModeHolder() {
            if (gs1Enabled)
                useGs1Mode();
            else
                useGeneralMode();
        }

        public BarcodeMode getMode() {
            return mode;
        }

        public void useGs1Mode() {
            mode = BarcodeMode.GS1128;
            showModeText(getString(R.string.barcode_mode_gs1128));
        }

        public void useGeneralMode() {
            mode = BarcodeMode.General;
            showModeText(getString(R.string.barcode_mode_general));
        }
    }

    /**
     * Posts one BarcodeQuery and shows the reply. Element 0 of the returned array is a result
     * code; any value other than 0 is shown by DialogHelper, and the scanner restarts when that
     * dialog closes.
     */
    private class PriceInfoTask extends AsyncTask<Object, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting serviceResponse) {
            boolean start = true;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (serviceResponse.success) {
                if (serviceResponse.data != null) {
                    ArrayList<PriceItem> arrayList = new ArrayList<>();
                    JSONArray jSONArray = (JSONArray) serviceResponse.data;
                    try {
                        int result = jSONArray.getInt(0);
                        if (result == 0) {
                            try {
                                // Element 1 holds the price rows. NAME, DEFINITION, PRICE,
                                // CURCODE, CURTYPE and PRICEREF fill PriceItem fields, and null
                                // fields keep their defaults.
                                JSONArray jSONArray2 = jSONArray.getJSONArray(1);
                                // With an empty row array the title visibility stays unchanged and
                                // an empty adapter replaces the previous list.
                                if (jSONArray2.length() > 0) {
                                    for (int i = 0; i < jSONArray2.length(); i++) {
                                        PriceItem coupon = new PriceItem();
                                        JSONObject jSONObject = jSONArray2.getJSONObject(i);
                                        if (!jSONObject.isNull("NAME")) {
                                            coupon.name = jSONObject.getString("NAME");
                                        }
                                        if (!jSONObject.isNull("DEFINITION")) {
                                            coupon.definition = jSONObject.getString("DEFINITION");
                                        }
                                        if (!jSONObject.isNull("PRICE")) {
                                            coupon.price = jSONObject.getDouble("PRICE");
                                        }
                                        if (!jSONObject.isNull("CURCODE")) {
                                            coupon.curCode = jSONObject.getString("CURCODE");
                                        }
                                        if (!jSONObject.isNull("CURTYPE")) {
                                            coupon.curType = jSONObject.getInt("CURTYPE");
                                        }
                                        if (!jSONObject.isNull("PRICEREF")) {
                                            coupon.priceRef = jSONObject.getInt("PRICEREF");
                                        }
                                        // Every row clears awaitingBarcode, so once prices arrive
                                        // the camera loop ends and the check below always finds it
                                        // false.
                                        awaitingBarcode = false;
                                        arrayList.add(coupon);
                                    }
                                    priceListTextView.setVisibility(View.VISIBLE);
                                    listLoaded = true;
                                    if (awaitingBarcode) {
                                        restartCapture();
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Also reached after a JSON error inside the rows, in which case the
                            // rows parsed before the error are still shown.
                            PriceItemAdapter arrayAdapter = new PriceItemAdapter(activity, R.layout.adapter_price_information, arrayList);
                            priceListView.setAdapter(arrayAdapter);
                        } else {
                            start = false;
                            DialogHelper.showResultDialogThen(activity, result, PriceInformationActivity.this::resetScanner);
                        }
                    } catch (JSONException e2) {
                        // A missing or non-numeric result code is only logged: the list is left as
                        // it was and the scanner restarts below.
                        e2.printStackTrace();
                    }
                }
            } else if (serviceResponse.message != null) {
                // A failed call with no message shows nothing, and start stays true so the scanner
                // restarts below.
                DialogHelper.showMessageWithAction(activity, R.string.warning, serviceResponse.message, PriceInformationActivity.this::resetScanner);
                start = false;
            }
            if (start) {
                resetScanner();
            }
        }

        @Override
        protected Setting doInBackground(Object... objArr) {
            Setting setting = new Setting();
            try {
                BarcodeQuery q = (BarcodeQuery) objArr[0];
                // Parameter names here are upper case, unlike the missing-label check, and an
                // unset itemRef or variantRef is sent as the text null rather than left out.
                return ApiClient.postWithParams("order/itempriceinformation", new NameValuePair[]{
                        new NameValuePair("LGSETREF", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("BARCODE", q.barcode),
                        new NameValuePair("SELECTEDITEMREF", q.itemRef == null ? "null" : Integer.toString(q.itemRef)),
                        new NameValuePair("SELECTEDVARIANTREF", q.variantRef == null ? "null" : Integer.toString(q.variantRef))});
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception yields a fresh Setting with the exception's text as its message, which
                // onPostExecute shows.
                setting.message = e.toString();
                return setting;
            }
        }
    }
}
