/*
 * Takes one barcode at a time and shows the server's answer for it. Input arrives from
 * AppSettings.scanner (armed in onResume, stopped in onPause), from the camera through
 * IntentIntegrator and onActivityResult, or as typed text sent with Enter. processBarcode writes
 * the code into the "barcode" entry of restParameters and starts BarcodeDetailTask, which posts
 * all the parameters to the caller's route, or to "order/itemselection" when there is none.
 * onPostExecute fills resultListView and re-arms the scanner, or leaves that to a result dialog.
 * onCreate must bind the views before the listeners and the GS1-128 hint use them.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.model.Item;
import app.orders.adapter.BarcodeResultAdapter;
import app.orders.adapter.ItemAdapter;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Takes one barcode at a time (hardware scanner, camera or typed text) and shows what the server
 * says about it. A detail screen passes its barcode check route with the parameters it posts
 * itself; the barcode goes into "barcode" and the per-barcode results are listed. Opened from the
 * menu with no route, it lists the items the barcode belongs to (order/itemselection).
 */
public class BarcodeDetailDialogActivity extends AppCompatActivity {
    private EditText barcodeEditText;
    private Button readModeButton;
    private Button backButton;
    private ListView resultListView;
    private String caption;
    private String prompt;
    private String barcode;
    private String route;
    private ArrayList<NameValue> restParameters;
    private int stficheRef;
    private String ficheNo;
    private int moduleRef;
    private boolean erpTransferParam;
    private boolean gs1128Enabled;
    private IntentIntegrator captureDialog;
    private Activity activity;
    private InputMethodManager inputMethodManager;
    private ProgressDialog progressDialog;

    /**
     * When the cached GS1128_MODE parameter is not 1, the mode stays off whatever enable is, so a
     * double tap only clears the hint. When it is 1, each call with !gs1128Enabled flips the mode
     * and shows or hides the gs1128 hint.
     */
    private void updateGs1128Mode(boolean enable)
    {
        // As in the multi barcode dialog: only when the parameter allows GS1-128 at all.
        gs1128Enabled = (ParameterCache.getParameter(ResultCodes.GS1128_MODE) == 1) && enable;
        barcodeEditText.setHint(gs1128Enabled ? getString(R.string.gs1128) : "");
    }

    private void processBarcode(String rawBarcode)
    {
        // Every input path ends here: the scanner listener, the camera result and the Enter key.
        // runOnUiThread keeps the view changes and the task start on the UI thread whichever path
        // called.
        runOnUiThread(() -> {
            String code = gs1128Enabled ? BarcodeParser.parse(rawBarcode).getCode() : rawBarcode;
            // The code stays in the field, selected, so the next scan or typed text replaces it.
            barcodeEditText.setInputType(InputType.TYPE_NULL);
            barcodeEditText.setText(code);
            barcodeEditText.selectAll();
            // The scanner stops itself after each delivered read, so an empty or unparsable code
            // must re-arm it here, or no further scan would arrive. No request is sent in this
            // case.
            if (code == null || code.isEmpty()) {
                AppSettings.scanner.start();
                return;
            }
            // Only the parameter named "barcode" changes; the others go as the caller built them.
            for (NameValue parameter : restParameters) {
                // The caller must put an entry named "barcode" in RestParameters for the code to
                // be sent; when no route is given, readIntentExtras adds one. If several entries
                // have that name, each one is set.
                if (parameter.getName().equals("barcode")) {
                    parameter.setValue(code);
                }
            }
            // Kept so that a code-0 answer can list the barcode that was read.
            barcode = code;
            // The dialog is indeterminate and cannot be cancelled, and onPostExecute dismisses it.
            // The screen is blocked until the server answers.
            progressDialog = ProgressDialog.show(activity, getString(R.string.loading), getString(R.string.please_wait), true, false);
            new BarcodeDetailTask().execute();
        });
    }

    private void setupListeners()
    {
        readModeButton.setOnClickListener(view -> {
            // The integrator is built once and reused; only the prompt is set again on each press.
            // The scan result comes back through onActivityResult.
            if (captureDialog == null) {
                captureDialog = new IntentIntegrator(activity);
                captureDialog.setCameraId(0);
                captureDialog.setOrientationLocked(true);
                captureDialog.setCaptureActivity(BarcodeCaptureActivity.class);
            }
            captureDialog.setPrompt(prompt != null ? prompt : "");
            captureDialog.initiateScan();
        });

        barcodeEditText.setOnKeyListener((view, keyCode, event) -> {
            // Only the key-down of Enter with a non-empty field sends. The key-up and other keys
            // return false and go to the field as usual.
            if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                processBarcode(barcodeEditText.getText().toString());
                return true;
            }
            return false;
        });

        // A real tap allows typing; a scan switches the field back to scanner input.
        barcodeEditText.setOnClickListener(view -> {
            // isPressed is true only for a real tap. Switching from TYPE_NULL to TYPE_CLASS_TEXT
            // and forcing the soft keyboard lets the user type, and the field starts fully
            // selected so the typing replaces the old code.
            if (view.isPressed()) {
                barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
            }
        });

        backButton.setOnClickListener(view -> finish());

        // A double tap on the field toggles GS1-128 reading.
        final GestureDetector gd = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                updateGs1128Mode(!gs1128Enabled);
                return false;
            }
        });
        // Every touch goes through the detector first, and its result decides whether the field
        // still gets the touch. onDoubleTap returns false, so a double tap is not reported as
        // handled.
        barcodeEditText.setOnTouchListener((view, motionEvent) -> gd.onTouchEvent(motionEvent));
    }

    private void bindViews()
    {
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        resultListView = (ListView) findViewById(R.id.resultListView);
        readModeButton = (Button) findViewById(R.id.readModeButton);
        backButton = (Button) findViewById(R.id.backButton);
    }

    /**
     * Missing int extras read as 0, and missing strings stay null. The route decides both the
     * endpoint and how the answer is read in onPostExecute.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();
        // Callers pass their title, a CharSequence.
        CharSequence title = intent.getCharSequenceExtra("Caption");
        caption = title != null ? title.toString() : null;
        prompt = intent.getStringExtra("Prompt");
        barcode = intent.getStringExtra("Barcode");
        route = intent.getStringExtra("Route");
        stficheRef = intent.getIntExtra("Stficheref", 0);
        ficheNo = intent.getStringExtra("FicheNo");
        moduleRef = intent.getIntExtra("moduleref", 0);
        erpTransferParam = intent.getBooleanExtra("ErpTransferExtensionValueEntryParam", false);
        // Most detail screens pass NameValue, the packing screen NameValuePair.
        restParameters = new ArrayList<>();
        ArrayList<Parcelable> parameters = intent.getParcelableArrayListExtra("RestParameters");
        if (parameters != null) {
            for (Parcelable parameter : parameters) {
                // A NameValuePair is copied into a new NameValue. Any other element is cast to
                // NameValue and used as it is, so processBarcode changes the caller's object.
                restParameters.add(parameter instanceof NameValuePair ? new NameValue(((NameValuePair) parameter).name,
                        ((NameValuePair) parameter).value) : (NameValue) parameter);
            }
        }
        // With no route this is the menu's item lookup. The barcode value starts as null and
        // processBarcode fills it before the first request.
        if (route == null) {
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            restParameters.add(new NameValue("barcode", null));
        }
    }

    protected void openErpTransferDialog(ArrayList<Integer> lineRefs)
    {
        // FieldType is passed as 1. The dialog's result is not handled here: parseActivityResult
        // returns null for any request code other than the integrator's own.
        Intent intent = new Intent(activity, ErpTransferExtensionDialogActivity.class);
        intent.putExtra("Stficheref", stficheRef);
        intent.putExtra("Stlinerefs", lineRefs);
        intent.putExtra("TerminalModuleref", moduleRef);
        intent.putExtra("FieldType", 1);
        intent.putExtra("Ficheno", ficheNo);
        startActivityForResult(intent, RequestCodes.ERP_TRANSFER_EXTENSION_DIALOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // getContents is null when the camera scan is cancelled, so nothing is sent.
        if (result != null && result.getContents() != null) {
            processBarcode(result.getContents());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_detail_dialog);
        activity = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        bindViews();
        readIntentExtras();
        setupListeners();
        // TYPE_NULL keeps the soft keyboard closed, so the field takes scanner reads until a real
        // tap switches it to text input.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        updateGs1128Mode(true);
        // The caller's last barcode is offered, not sent: Enter sends it.
        barcodeEditText.setText(barcode);
        setTitle(caption != null && !caption.isEmpty() ? caption : getString(R.string.dialogs_barcode_detail));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stopping here means a read made while another screen is in front, such as the ERP
        // transfer dialog, is not handed to this one.
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The monitor is shared between screens, so the listener is set again on every resume.
        // setListener also switches off the monitor's continuous mode.
        AppSettings.scanner.setListener(code -> processBarcode(code));
        AppSettings.scanner.start();
    }

    private class BarcodeDetailTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Starting with a fresh entry means a failed post still returns an object that carries
            // the exception's message.
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm(route != null ? route : "order/itemselection",
                        restParameters.toArray(new NameValue[restParameters.size()]));
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A result dialog re-arms the scanner when it is closed.
            boolean rearm = true;
            if (result.success && result.data != null) {
                JSONArray array = (JSONArray) result.data;
                try {
                    // The menu lookup rows become Items. A null STLAMOUNT stays null rather than
                    // becoming 0, and an empty array shows the result_1 warning.
                    if (route == null) {
                        // [{ITEMREF, VARIANTREF, ITEMCODE, ITEMNAME, UNITCODE, STLAMOUNT}]
                        ArrayList<Item> items = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            Item item = new Item();
                            item.itemCode = o.optString("ITEMCODE");
                            item.itemName = o.optString("ITEMNAME");
                            item.unitCode = o.optString("UNITCODE");
                            item.amount = o.isNull("STLAMOUNT") ? null : o.getDouble("STLAMOUNT");
                            items.add(item);
                        }
                        resultListView.setAdapter(new ItemAdapter(activity, R.layout.adapter_item, items));
                        if (items.isEmpty())
                            DialogHelper.showMessage(activity, R.string.warning, R.string.result_1);
                    } else {
                        // [code, ...]: 0 may carry the line refs for the ERP transfer form; a
                        // code with [{BARCODE, RESULT}] rows lists them; any other code is shown.
                        int code = array.getInt(0);
                        ArrayList<BarcodeResult> rows = new ArrayList<>();
                        // The read was booked, so the list shows this one barcode with the
                        // barcode_booked text. Only with the ERP transfer parameter set is the
                        // second element read, as a list of int line refs. The transfer dialog
                        // opens only if that list has at least one ref.
                        if (code == 0) {
                            // The read is booked: it is listed with that answer.
                            HashMap<String, String> read = new HashMap<>();
                            read.put("BARCODE", barcode);
                            read.put("RESULT", getString(R.string.barcode_booked));
                            resultListView.setAdapter(new SimpleAdapter(activity, Collections.singletonList(read), R.layout.adapter_barcode_result,
                                    new String[]{"BARCODE", "RESULT"}, new int[]{R.id.barcodeTextView, R.id.resultTextView}));
                            ArrayList<Integer> lineRefs = new ArrayList<>();
                            if (erpTransferParam && array.length() > 1) {
                                JSONArray refs = array.getJSONArray(1);
                                for (int i = 0; i < refs.length(); i++) {
                                    lineRefs.add(refs.getInt(i));
                                }
                                if (lineRefs.size() > 0) {
                                    openErpTransferDialog(lineRefs);
                                }
                            }
                        } else if (array.length() == 2 && array.get(1) instanceof JSONArray) {
                            JSONArray resultArray = array.getJSONArray(1);
                            for (int i = 0; i < resultArray.length(); i++) {
                                BarcodeResult row = new BarcodeResult();
                                row.barcode = resultArray.getJSONObject(i).getString("BARCODE");
                                row.result = resultArray.getJSONObject(i).getInt("RESULT");
                                rows.add(row);
                            }
                        } else {
                            // The scanner is re-armed only when the result dialog closes, so no
                            // read arrives while it is open.
                            rearm = false;
                            DialogHelper.showResultDialogThen(activity, code, () -> AppSettings.scanner.start());
                        }
                        // For every non-zero code the list is replaced. In the dialog case rows is
                        // empty, so the earlier results are cleared.
                        if (code != 0)
                            resultListView.setAdapter(new BarcodeResultAdapter(activity, R.layout.adapter_barcode_result, rows));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (result.message != null) {
                // The message is either the server's or the one set from the exception in
                // doInBackground. A success without data shows nothing, but the scanner is still
                // re-armed.
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
            if (rearm) {
                // If the ERP transfer dialog was just opened, the onPause that follows stops the
                // scanner again.
                AppSettings.scanner.start();
            }
        }
    }
}
