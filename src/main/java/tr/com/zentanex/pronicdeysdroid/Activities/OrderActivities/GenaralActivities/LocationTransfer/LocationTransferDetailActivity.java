/*
 * Drives a location-transfer screen where barcodes are scanned, sent to a server, and the returned
 * lines are shown in a list. Input comes from the shared AppSettings reader, the text field or the
 * camera scan activity, and all of it ends up in processBarcode. That method builds a
 * BarcodeRequest and picks one of four AsyncTasks based on prefix, barcode mode and cancel state.
 * Each task posts form fields to a locationtransfer endpoint, and its onPostExecute reads the
 * result code to refresh the list, open the amount, item-selection or error dialog, or switch to
 * serial/lot mode. Dialog answers come back through onActivityResult, which fills in the pending
 * request and sends it again. Most paths end by resuming the shared reader.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationTransfer;

import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.JsonDetailAdapter;

import app.orders.enums.BarcodeMode;
import app.orders.enums.CancelMode;
import app.orders.enums.KeyCodes;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;

import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.model.Invoice;
import app.model.Setting;
import app.orders.model.OrderLine;
import app.orders.model.UnitCodeInfo;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Tasks, listeners and dialog callbacks all read and write these fields on the UI thread. The
 * exception is doInBackground, which reads selectedItemref, selectedVariantref and
 * barcodeModeHolder from the worker thread.
 */
public class LocationTransferDetailActivity extends AppCompatActivity {
    private Activity activity;
    /**
     * True only when the Gs1128 setting equals 1 and GS1 parsing has been requested; setGs1Mode is
     * the only place that writes it.
     */
    private boolean gs1Enabled;
    /**
     * While its state is anything other than None, scans go to the delete tasks instead of the
     * check tasks.
     */
    private ScanStateHolder scanState;
    private Button backButton;
    private SwipeRefreshLayout refreshLayout;
    private Button outButton;
    private Button readModeButton;
    private ListView listView;
    private String listTag;
    private InputMethodManager inputMethodManager;
    private EditText barcodeEditText;
    private CheckBox checkBox;
    private IntentIntegrator barcodeScanner;
    /**
     * Set by the read-mode button and by startReadMode, and cleared when onActivityResult receives
     * no data. While it is true, a successful check returns right after stopReadMode and does not
     * rebuild the list.
     */
    private boolean readMode;
    private TextView messageTextView;
    /**
     * Null until a check or delete task gets result 0; after that it holds the server's BARCODE
     * value. It is sent as locationCode with every later scan and is shown in the title.
     */
    private String locationCode;
    private BarcodeModeHolder barcodeModeHolder;
    private TextView barcodeModeTextView;
    /**
     * Fallback refs written by showBarcodeInfo. The check and delete tasks send them when the
     * current request carries no refs of its own.
     */
    private Integer selectedItemref;
    private Integer selectedVariantref;
    /**
     * Set true on result 0 and false on error results or server messages; nothing in this class
     * reads it.
     */
    private boolean dataLoaded;
    /**
     * The most recently built request. Amount and item-selection results change this same object
     * and send it again, so a scan made while a dialog is open replaces what the dialog result
     * will fill in.
     */
    private BarcodeRequest request;
    /**
     * Column configuration parsed by ItemLoadTask and handed to every JsonDetailAdapter the tasks
     * create.
     */
    private ArrayList<Invoice> itemTypes;
    private ArrayList<OrderLine> items;
    /**
     * Shared by both packet tasks: onPreExecute shows it and onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Must run after bindViews. The BarcodeModeHolder constructor calls showBarcodeInfo, which
     * runs straight away on the UI thread and writes barcodeModeTextView, and
     * ScanStateHolder.setState later paints outButton.
     */
    private void initState() {
        scanState = new ScanStateHolder();
        barcodeModeHolder = new BarcodeModeHolder();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void setListeners() {
        // Switches between General and Packet mode only. In SerialLot mode a tap leaves the mode
        // unchanged.
        barcodeModeTextView.setOnClickListener(view -> {
            barcodeModeHolder.toggleMode();
        });

        readModeButton.setOnClickListener(view -> {
            readMode = true;
            startReadMode();
            stopReadMode();
        });

        // Each tap moves to the next cancel state, None to Cancel to ContinuousCancel and back to
        // None. A toast is shown on the first two steps only. For example, two taps make every
        // scan a delete until the button is tapped a third time.
        outButton.setOnClickListener(view -> {
            if (scanState.getState() == CancelMode.None) {
                scanState.setState(CancelMode.Cancel);
                Toast.makeText(activity, R.string.out_mode, Toast.LENGTH_SHORT).show();
            } else if (scanState.getState() == CancelMode.Cancel) {
                scanState.setState(CancelMode.ContinuousCancel);
                Toast.makeText(activity, R.string.out_continuous_mode, Toast.LENGTH_SHORT).show();
            } else {
                scanState.setState(CancelMode.None);
            }
        });

        backButton.setOnClickListener(view -> {
            finish();
        });

        // Sends the current location code as the barcode, with a null location, so a result of 0
        // reloads the list for that location. Before any location is known, pulling to refresh
        // only stops the spinner; otherwise BarcodeCheckTask stops it when the reply arrives.
        refreshLayout.setOnRefreshListener(() -> {
            if (locationCode != null) {
                request = new BarcodeRequest(locationCode, null);
                new BarcodeCheckTask().execute(request);
            } else {
                refreshLayout.setRefreshing(false);
            }
        });

        // Only Enter with a non-empty field is consumed; every other key, and Enter on an empty
        // field, falls through to normal handling.
        barcodeEditText.setOnKeyListener((View view, int keyCode, KeyEvent keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0) {
                processBarcode(barcodeEditText.getText().toString());
                return true;
            }
            return false;
        });

        // A real press switches the field to text input and forces the soft keyboard open for
        // manual typing. focusBarcodeField switches it back to TYPE_NULL after the next scan or
        // load.
        barcodeEditText.setOnClickListener(view -> {
            if (view.isPressed()) {
                barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
            }
        });

        // A double tap flips the requested GS1 state. setGs1Mode still checks the Gs1128 setting,
        // so when that setting is not 1 the flag stays false whichever way it is flipped.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setGs1Mode(!gs1Enabled);
                return false;
            }
        });

        // Passes every touch on the barcode field to the gesture detector so that double taps can
        // be recognised.
        barcodeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.detailListView);
        outButton = (Button) findViewById(R.id.outButton);
        backButton = (Button) findViewById(R.id.backButton);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        readModeButton = (Button) findViewById(R.id.readModeButton);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        checkBox = (CheckBox) findViewById(R.id.checkedTextView);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        barcodeModeTextView = (TextView) findViewById(R.id.barcodeModeTextView);
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening for scanner input. Selecting all the text
     * makes the next scan or keystroke replace what is there instead of being appended.
     */
    private void focusBarcodeField() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * Loads the list column configuration in the background; the barcode field stays disabled
     * until it finishes.
     */
    private void loadItemList() {
        new ItemLoadTask().execute();
    }

    /**
     * Creates and configures the IntentIntegrator instance on the first call only; later calls just set
     * readMode. stopReadMode relies on this instance existing whenever readMode is true.
     */
    private void startReadMode() {
        readMode = true;
        if (barcodeScanner != null) {
            return;
        }
        barcodeScanner = new IntentIntegrator(activity);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    /**
     * Calls initiateScan on the scanner only while readMode is true. That flag is only set together with
     * startReadMode, so the instance is not null here.
     */
    private void stopReadMode() {
        if (readMode) {
            barcodeScanner.initiateScan();
        }
    }

    /**
     * Starts with GS1 parsing requested; setGs1Mode turns it on only if the setting allows it.
     */
    private void initBarcodeField() {
        barcodeEditText.setInputType(android.text.InputType.TYPE_NULL);
        setGs1Mode(true);
    }

    /**
     * Evaluates to "LocationTransferDetailActivity-ListView", the key DesignLoader.fetchDesign uses to
     * fetch this list's columns.
     */
    private void initListTag() {
        listTag = LocationTransferDetailActivity.class.getSimpleName() + "-ListView";
    }

    /**
     * In "%1s - %2s" the numbers are minimum field widths, not argument positions, so the
     * arguments are used in order. For example, code L01 gives "<title> - L01", while a
     * one-character code such as A is padded to " A".
     */
    private void updateTitle() {
        activity.setTitle(locationCode != null ? String.format("%1s - %2s", getString(R.string.location_transfer), locationCode) : String.format("%1s", getString(R.string.location_transfer)));
    }

    /**
     * Posts its work through runOnUiThread, so it can be called from any thread; when called on
     * the UI thread it runs immediately. Besides the label it stores the fallback refs, and nulls
     * clear them.
     */
    public void showBarcodeInfo(final String text, final Integer itemref, final Integer variantref) {
        activity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                barcodeModeTextView.setText(text);
                selectedItemref = itemref;
                selectedVariantref = variantref;
            }
        }));
    }

    /**
     * The order of the checks matters. Amount and item-selection results are handled only when
     * they are OK and a request is pending. Any other result that carries data is passed to parseActivityResult,
     * and a non-null string from it is processed as a scan. A result with no data clears readMode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.amountDialog && resultCode == ResultCodes.ok && request != null) {
            applyAmountResult(data);
        } else if (requestCode == RequestCodes.itemSelection && resultCode == ResultCodes.ok && request != null) {
            applyItemResult(data);
        } else if (data != null) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null && scanResult.getContents() != null) {
                processBarcode(scanResult.getContents());
            }
        } else {
            readMode = false;
        }
    }

    @Override
    protected void onResume() {
        // The listener is registered while the activity is in the foreground and removed in
        // onPause, so hardware scans made while paused never reach scanBarcode.
        super.onResume();
        // Register a callback so that we can receive the barcode result
        AppSettings.scanner.setListener(barcode -> scanBarcode(barcode));

        resumeScanner();
    }

    @Override
    protected void onPause() {
        // Must pair with the setListener call in onResume.
        super.onPause();
        // unregister the callback so that we stop receiving barcode scans
        AppSettings.scanner.stop();
    }

    /**
     * Called after almost every task outcome and from the callback when a dialog is dismissed, so
     * the shared reader is resumed once each scan has been handled.
     */
    private void resumeScanner() {
        AppSettings.scanner.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views are bound first, then the holders that write to them are created,
        // then the listeners that use both are attached.
        setContentView(R.layout.activity_location_order_detail);
        activity = this;

        bindViews();
        initState();
        initListTag();
        initBarcodeField();
        setListeners();
        // The field stays empty and disabled until ItemLoadTask parses at least one column and
        // enables it.
        barcodeEditText.setText(null);
        barcodeEditText.setEnabled(false);
        checkBox.setVisibility(View.GONE);
        updateTitle();

        // Loads the list configuration asynchronously; itemTypes is set only when the load
        // finishes.
        loadItemList();
    }

    /**
     * Path for hardware scans: resets the field to scanner input before processing the code.
     */
    private void scanBarcode(String barcode) {
        focusBarcodeField();
        processBarcode(barcode);
    }

    /**
     * The dialog's sentinel values, -1 for the unit ref and NaN for the amounts, become null, and
     * everything else is converted to a string. For example, Amount 2.5 becomes "2.5" and a
     * missing Convfact2 becomes null.
     */
    private void applyAmountResult(Intent data) {
        Integer Uomref = data.getIntExtra("Uomref", -1);
        Double Amount = data.getDoubleExtra("Amount", Double.NaN);
        Double Convfact1 = data.getDoubleExtra("Convfact1", Double.NaN);
        Double Convfact2 = data.getDoubleExtra("Convfact2", Double.NaN);
        request.partialUomref = Uomref == -1 ? null : Integer.toString(Uomref);
        request.partialAmount = Double.isNaN(Amount) ? null : Double.toString((Amount));
        request.partialConvfact1 = Double.isNaN(Convfact1) ? null : Double.toString((Convfact1));
        request.partialConvfact2 = Double.isNaN(Convfact2) ? null : Double.toString((Convfact2));

        // The request is sent again only when all four values are present. Otherwise nothing is
        // sent and the partially filled request stays pending.
        if (request.partialUomref != null && request.partialAmount != null && request.partialConvfact1 != null && request.partialConvfact2 != null) {
            // Uses the cancel state at the moment the dialog returns, which may differ from the
            // state at scan time if the out button was tapped in between.
            if (scanState.getState() == CancelMode.None) {
                new BarcodeCheckTask().execute(request);
            } else {
                new BarcodeDeleteTask().execute(request);
            }
        }
    }

    private void processBarcode(String barcodeString) {
        // With GS1 on, only the barcode element parsed from the raw string is sent. If parsing
        // yields no barcode, the field is cleared and no request is built, so request keeps its
        // previous value.
        if (gs1Enabled) {
            String barcode = BarcodeParser.parse(barcodeString).getCode();
            if (barcode == null) {
                barcodeEditText.setText(null);
                resumeScanner();
                return;
            }
            request = new BarcodeRequest(barcode, locationCode);
        } else {
            request = new BarcodeRequest(barcodeString, locationCode);
        }
        // Two independent choices: the cancel state decides between check and delete, and the
        // prefix or mode decides between item and packet. For example, "PK123" in General mode
        // with no cancel goes to PacketCheckTask.
        if (scanState.getState() == CancelMode.None) {
            if (request.barcode.startsWith("PK") || request.barcode.startsWith("PL") || barcodeModeHolder.getMode() == BarcodeMode.Packet) {
                new PacketCheckTask().execute(request);
            } else {
                new BarcodeCheckTask().execute(request);
            }

        } else {
            if (request.barcode.startsWith("PK") || request.barcode.startsWith("PL") || barcodeModeHolder.getMode() == BarcodeMode.Packet) {
                new PacketDeleteTask().execute(request);
            } else {
                new BarcodeDeleteTask().execute(request);
            }
        }

        // The field is cleared right after the task starts; the task works from the request object
        // passed to it, not from the field's text.
        barcodeEditText.setText(null);
    }

    /**
     * The defaults 0 and -1 are not turned into null, so a result without these extras still sends
     * "0" and "-1". Because they are set on the request, these refs take priority over the
     * activity's fallback refs.
     */
    private void applyItemResult(Intent data) {
        Integer Itemref = data.getIntExtra("Itemref", 0);
        Integer Variantref = data.getIntExtra("Variantref", -1);
        request.selectedItemref = Itemref;
        request.selectedVariantref = Variantref;

        if (scanState.getState() == CancelMode.None) {
            new BarcodeCheckTask().execute(request);
        } else {
            new BarcodeDeleteTask().execute(request);
        }
    }

    /**
     * Example: with the Gs1128 setting at 0, both true and false give gs1Enabled false and an
     * empty hint.
     */
    private void setGs1Mode(Boolean checked) {
        gs1Enabled = ParameterCache.getParameter(KeyCodes.Gs1128) == 1 && checked;
        if (gs1Enabled) {
            barcodeEditText.setHint(R.string.gs1128);
        } else {
            barcodeEditText.setHint("");
        }
    }

    /**
     * The dialog's answer returns under RequestCodes.amountDialog and is handled by
     * applyAmountResult, which reads Uomref, Amount, Convfact1 and Convfact2.
     */
    private void showAmountDialog(double maxAmount, ArrayList<UnitCodeInfo> unitCodeInfos) {
        Intent intent = new Intent(activity, AmountDialogActivity.class);
        intent.putExtra("CheckAmount", true);
        intent.putExtra("MaxAmount", maxAmount);
        intent.putExtra("UnitCodeInfos", unitCodeInfos);
        intent.putExtra("IsEan", true);
        startActivityForResult(intent, RequestCodes.amountDialog);
    }

    /**
     * Started without a request code, so closing the error list sends no result back to
     * onActivityResult.
     */
    private void showBarcodeErrors(ArrayList<BarcodeResult> errorList, String barcode) {
        Intent intent = new Intent(activity, ErrorDialogActivity.class);
        intent.putExtra("BarcodeResults", errorList);
        intent.putExtra("Caption", barcode);
        startActivity(intent);
    }

    /**
     * The chosen Itemref and Variantref return under RequestCodes.itemSelection and are applied by
     * applyItemResult.
     */
    private void showItemSelection(String barcode) {
        Intent intent = new Intent(activity, ItemSelectionWithBarcodeDialogActivity.class);
        intent.putExtra("Barcode", barcode);
        startActivityForResult(intent, RequestCodes.itemSelection);
    }

    /**
     * State changes must go through setState so that the out button's colour always matches the
     * state.
     */
    private class ScanStateHolder {
        private CancelMode state;

        public ScanStateHolder() {
            state = CancelMode.None;
        }

        public CancelMode getState() {
            return state;
        }

        public void setState(CancelMode state) {
            this.state = state;
            // White only in None; both cancel states share the selected colour, so the two are
            // told apart only by the toast.
            outButton.setBackground(activity.getDrawable(state == CancelMode.None ? R.color.colorWhite : R.color.colorSelected));
        }
    }

    /**
     * The current mode is used both when routing a scan to the packet tasks and inside the packet
     * tasks' own checks.
     */
    private class BarcodeModeHolder {
        private BarcodeMode mode;

        public BarcodeModeHolder() {
            setGeneralMode(null, null);
        }

        /**
         * SerialLot is neither of the two compared values, so toggling from it has no effect.
         */
        public void toggleMode() {
            if (mode == BarcodeMode.General) {
                setPacketMode(null, null);
            } else if (mode == BarcodeMode.Packet) {
                setGeneralMode(null, null);
            }
        }

        /**
         * Called with nulls from the constructor and from toggleMode, which clears any fallback
         * refs left by serial/lot mode.
         */
        public void setGeneralMode(Integer itemref, Integer variantref) {
            mode = BarcodeMode.General;
            showBarcodeInfo(getString(R.string.barcode_mode_general), itemref, variantref);
        }

        public void setPacketMode(Integer itemref, Integer variantref) {
            mode = BarcodeMode.Packet;
            showBarcodeInfo(getString(R.string.barcode_mode_packet), itemref, variantref);
        }

        /**
         * Reached only from result 92, with that response's item and variant refs stored as
         * fallbacks for later requests.
         */
        public void setSerialLotMode(Integer itemref, Integer variantref) {
            mode = BarcodeMode.SerialLot;
            showBarcodeInfo(getString(R.string.barcode_mode_serial_lot), itemref, variantref);
        }

        public BarcodeMode getMode() {
            return mode;
        }
    }

    /**
     * The partial fields are strings because they are sent as form values; null means the value
     * has not been supplied yet.
     */
    private class BarcodeRequest {
        public String barcode;
        public String locationCode;
        public String partialAmount;
        public String partialUomref;
        public String partialConvfact1;
        public String partialConvfact2;
        public Integer selectedItemref;
        public Integer selectedVariantref;

        /**
         * Every optional field starts as null so that a new scan never carries over amounts or
         * refs from an earlier request.
         */
        public BarcodeRequest(String b, String l) {
            this.barcode = b;
            this.locationCode = l;
            this.partialAmount = null;
            this.partialUomref = null;
            this.partialConvfact1 = null;
            this.partialConvfact2 = null;
            this.selectedItemref = null;
            this.selectedVariantref = null;
        }
    }

    /**
     * Fetches the column configuration stored under listTag in the background and parses it on the
     * UI thread.
     */
    private class ItemLoadTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... values) {
            return DesignLoader.fetchDesign(listTag);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            itemTypes = DesignLoader.parseColumns(activity, result);

            // If no columns were parsed, the field stays disabled and only hardware scans can
            // start a request.
            if (itemTypes.size() > 0) {
                barcodeEditText.setEnabled(true);

                focusBarcodeField();
            }
        }
    }

    /**
     * Posts an item barcode, with optional partial amount and selected refs, to the barcodecheck
     * endpoint and acts on the first response element's RESULT.
     */
    private class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... values) {
            // Only the first argument is used, and it must be a BarcodeRequest.
            BarcodeRequest req = (BarcodeRequest) values[0];
            ConfigEntry result = new ConfigEntry();

            try {
                // For each ref, the request's own value is used first, then the activity's
                // fallback, then the literal string "null". For example, after serial/lot mode
                // sets item 7 and a plain scan follows, selectedItemref is sent as "7".
                result = ApiClient.postForm("locationtransfer/barcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("barcode", req.barcode),
                        new NameValue("locationCode", req.locationCode),
                        new NameValue("partialAmount", req.partialAmount),
                        new NameValue("partialUomref", req.partialUomref),
                        new NameValue("partialConvfact1", req.partialConvfact1),
                        new NameValue("partialConvfact2", req.partialConvfact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref", req.selectedItemref == null ? ((selectedItemref == null) ? "null" : Integer.toString(selectedItemref)) : Integer.toString(req.selectedItemref)),
                        new NameValue("selectedVariantref", req.selectedVariantref == null ? ((selectedVariantref == null) ? "null" : Integer.toString(selectedVariantref)) : Integer.toString(req.selectedVariantref))
                });
            } catch (Exception ex) {
                // The exception is printed, and the ConfigEntry created before the call is
                // returned in its place with the exception's text as its message.
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // Stops the pull-to-refresh spinner after every check, success or not.
            refreshLayout.setRefreshing(false);
            // Any successful response replaces items with an empty list, even when the list view
            // is not rebuilt afterwards.
            if (result.success == true) {
                items = new ArrayList<OrderLine>();

                if (result.data != null) {
                    JSONArray resultArray = (JSONArray) result.data;
                    try {
                        // Element 0 is an object with RESULT, BARCODE and MAXAMOUNT; what element
                        // 1 holds depends on RESULT.
                        if (resultArray.length() >= 1) {
                            JSONObject object = resultArray.getJSONObject(0);
                            BarcodeResult br = new BarcodeResult();
                            // If RESULT is missing or null, the code is treated as 0 and handled
                            // as success.
                            int returnValue = 0;

                            if (!object.isNull("RESULT")) {
                                br.result = object.getInt("RESULT");
                                returnValue = br.result;
                            }
                            if (!object.isNull("BARCODE")) {
                                br.barcode = object.getString("BARCODE");
                            }
                            if (!object.isNull("MAXAMOUNT")) {
                                br.maxAmount = object.getDouble("MAXAMOUNT");
                            }

                            if (returnValue == 0) {
                                // The location is taken from the server's BARCODE; if BARCODE is
                                // absent, locationCode becomes null and the title drops the code.
                                locationCode = br.barcode;
                                updateTitle();
                                messageTextView.setVisibility(View.GONE);
                                dataLoaded = true;

                                // This return skips the resumeScanner call at the end of the
                                // method.
                                if (readMode && request != null) {
                                    stopReadMode();
                                    return;
                                }

                                // Rows are rebuilt only when the response has exactly two
                                // elements; a one-element success changes the title and state but
                                // leaves the list as it was.
                                if (resultArray.length() == 2) {
                                    resultArray = resultArray.getJSONArray(1);
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject row = resultArray.getJSONObject(i);
                                        OrderLine line = new OrderLine();

                                        if (!row.isNull("CODE")) {
                                            line.code = row.getString("CODE");
                                        }

                                        // The whole row is kept so that the adapter can show
                                        // whatever columns itemTypes names.
                                        line.json = row;
                                        items.add(line);
                                    }

                                    JsonDetailAdapter listViewAdapter = new JsonDetailAdapter(activity, R.layout.adapter_order_listview, items, itemTypes);
                                    listView.setAdapter(listViewAdapter);
                                    focusBarcodeField();
                                }
                            }
                            else if (returnValue == 11) { // Ask for amount and unit
                                // Element 1 lists the units the item can be counted in. Each field
                                // is copied only when it is not null, so missing values keep
                                // UnitCodeInfo's defaults.
                                if (resultArray.length() == 2) {
                                    JSONArray unitArray = resultArray.getJSONArray(1);
                                    ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<UnitCodeInfo>();

                                    for (int i = 0; i < unitArray.length(); i++) {
                                        JSONObject unit = unitArray.getJSONObject(i);
                                        UnitCodeInfo unitCodeInfo = new UnitCodeInfo();

                                        if (!unit.isNull("LOGICALREF")) {
                                            unitCodeInfo.logicalRef = unit.getInt("LOGICALREF");
                                        }
                                        if (!unit.isNull("CODE")) {
                                            unitCodeInfo.code = unit.getString("CODE");
                                        }
                                        if (!unit.isNull("MAINUNIT")) {
                                            unitCodeInfo.mainUnit = (short) unit.getInt("MAINUNIT");
                                        }
                                        if (!unit.isNull("CONVFACT1")) {
                                            unitCodeInfo.convFact1 = unit.getDouble("CONVFACT1");
                                        }
                                        if (!unit.isNull("CONVFACT2")) {
                                            unitCodeInfo.convFact2 = unit.getDouble("CONVFACT2");
                                        }
                                        if (!unit.isNull("DEFAULTUNIT")) {
                                            unitCodeInfo.defaultUnit = unit.getInt("DEFAULTUNIT");
                                        }

                                        Parcel parcel = Parcel.obtain();
                                        unitCodeInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        unitCodeInfos.add(unitCodeInfo);
                                    }

                                    // The dialog's answer goes back through applyAmountResult,
                                    // which sends this same request again with the amount and unit
                                    // filled in.
                                    showAmountDialog(br.maxAmount, unitCodeInfos);
                                }
                            } else if (returnValue == 5) {
                                // The chosen item comes back through applyItemResult, which sends
                                // the request again with explicit refs.
                                showItemSelection(request.barcode);
                            } else if (returnValue == 92) { // Serial/Lot number barcode
                                // Element 1 here is an object, not an array. A missing ITEMREF or
                                // VARIANTREF throws JSONException, which the catch below prints.
                                JSONObject serialLotObject = resultArray.getJSONObject(1);
                                barcodeModeHolder.setSerialLotMode(serialLotObject.getInt("ITEMREF"), serialLotObject.getInt("VARIANTREF"));
                            }
                            else {
                                // Resuming the reader is left to the dialog's dismiss callback,
                                // which is why this branch returns early.
                                dataLoaded = false;
                                DialogHelper.showResultDialogThen(activity, br.result, () -> {
                                    resumeScanner();
                                });
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        // After a parse error the method falls through to resumeScanner.
                        e.printStackTrace();
                    }
                }
            } else {
                // A failure without a message shows nothing and falls through to resumeScanner.
                if (result.message != null) {
                    dataLoaded = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                        resumeScanner();
                    });
                    return;
                }
            }

            // Reached after result 0 with no read-mode return, results 11, 5 and 92, parse errors,
            // and silent failures.
            resumeScanner();
        }
    }

    /**
     * Mirrors BarcodeCheckTask against the barcodedelete endpoint with the same form fields. On
     * result 0 it also ends a single cancel, but it leaves messageTextView as it is.
     */
    private class BarcodeDeleteTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... values) {
            BarcodeRequest req = (BarcodeRequest) values[0];
            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("locationtransfer/barcodedelete", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("barcode", req.barcode),
                        new NameValue("locationCode", req.locationCode),
                        new NameValue("partialAmount", req.partialAmount),
                        new NameValue("partialUomref", req.partialUomref),
                        new NameValue("partialConvfact1", req.partialConvfact1),
                        new NameValue("partialConvfact2", req.partialConvfact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref", req.selectedItemref == null ? ((selectedItemref == null) ? "null" : Integer.toString(selectedItemref)) : Integer.toString(req.selectedItemref)),
                        new NameValue("selectedVariantref", req.selectedVariantref == null ? ((selectedVariantref == null) ? "null" : Integer.toString(selectedVariantref)) : Integer.toString(req.selectedVariantref))
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            if (result.success == true) {
                items = new ArrayList<OrderLine>();

                if (result.data != null) {
                    JSONArray resultArray = (JSONArray) result.data;
                    try {
                        if (resultArray.length() >= 1) {
                            JSONObject object = resultArray.getJSONObject(0);
                            BarcodeResult br = new BarcodeResult();
                            int returnValue = 0;

                            if (!object.isNull("RESULT")) {
                                br.result = object.getInt("RESULT");
                                returnValue = br.result;
                            }
                            if (!object.isNull("BARCODE")) {
                                br.barcode = object.getString("BARCODE");
                            }
                            if (!object.isNull("MAXAMOUNT")) {
                                br.maxAmount = object.getDouble("MAXAMOUNT");
                            }

                            if (returnValue == 0) {
                                locationCode = br.barcode;
                                
                                // Produces the same text as updateTitle.
                                activity.setTitle(
                                        locationCode != null 
                                                ? String.format("%1s - %2s", getString(R.string.location_transfer), locationCode)
                                                : String.format("%1s", getString(R.string.location_transfer)));
                                
                                dataLoaded = true;

                                // A single Cancel applies to one successful delete and then
                                // returns to None, while ContinuousCancel stays on. For example,
                                // tapping out once and scanning two items deletes the first and
                                // checks the second.
                                if (scanState.getState() == CancelMode.Cancel) {
                                    scanState.setState(CancelMode.None);
                                } else if (scanState.getState() == CancelMode.ContinuousCancel && readMode && request != null) {
                                    stopReadMode();
                                    return;
                                }

                                if (resultArray.length() == 2) {
                                    resultArray = resultArray.getJSONArray(1);
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject row = resultArray.getJSONObject(i);
                                        OrderLine line = new OrderLine();

                                        if (!row.isNull("CODE")) {
                                            line.code = row.getString("CODE");
                                        }

                                        line.json = row;
                                        items.add(line);
                                    }

                                    JsonDetailAdapter listViewAdapter = new JsonDetailAdapter(activity, R.layout.adapter_order_listview, items, itemTypes);
                                    listView.setAdapter(listViewAdapter);
                                    refreshLayout.setRefreshing(false);
                                    focusBarcodeField();
                                }
                            }
                            else if (returnValue == 11) { // Ask for amount and unit
                                if (resultArray.length() == 2) {
                                    JSONArray unitArray = resultArray.getJSONArray(1);
                                    ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<UnitCodeInfo>();

                                    for (int i = 0; i < unitArray.length(); i++) {
                                        JSONObject unit = unitArray.getJSONObject(i);
                                        UnitCodeInfo unitCodeInfo = new UnitCodeInfo();

                                        if (!unit.isNull("LOGICALREF")) {
                                            unitCodeInfo.logicalRef = unit.getInt("LOGICALREF");
                                        }
                                        if (!unit.isNull("CODE")) {
                                            unitCodeInfo.code = unit.getString("CODE");
                                        }
                                        if (!unit.isNull("MAINUNIT")) {
                                            unitCodeInfo.mainUnit = (short) unit.getInt("MAINUNIT");
                                        }
                                        if (!unit.isNull("CONVFACT1")) {
                                            unitCodeInfo.convFact1 = unit.getDouble("CONVFACT1");
                                        }
                                        if (!unit.isNull("CONVFACT2")) {
                                            unitCodeInfo.convFact2 = unit.getDouble("CONVFACT2");
                                        }
                                        if (!unit.isNull("DEFAULTUNIT")) {
                                            unitCodeInfo.defaultUnit = unit.getInt("DEFAULTUNIT");
                                        }

                                        Parcel parcel = Parcel.obtain();
                                        unitCodeInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        unitCodeInfos.add(unitCodeInfo);
                                    }

                                    showAmountDialog(br.maxAmount, unitCodeInfos);
                                }
                            } else if (returnValue == 5) {
                                showItemSelection(request.barcode);
                            } else if (returnValue == 92) { // Serial/Lot number barcode
                                JSONObject serialLotObject = resultArray.getJSONObject(1);
                                barcodeModeHolder.setSerialLotMode(serialLotObject.getInt("ITEMREF"), serialLotObject.getInt("VARIANTREF"));
                            } else {
                                dataLoaded = false;
                                DialogHelper.showResultDialogThen(activity, br.result, ()->{
                                    resumeScanner();
                                });
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // This message branch returns early, leaving the reader to resume when the dialog
                // is dismissed.
                if (result.message != null) {
                    dataLoaded = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                        resumeScanner();
                    });
                    return;
                }
            }

            resumeScanner();
        }
    }

    /**
     * Checks a packet barcode at the packetbarcodecheck endpoint, with a blocking progress dialog
     * shown for the duration of the call.
     */
    private class PacketCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... values) {
            BarcodeRequest req = (BarcodeRequest) values[0];
            ConfigEntry result = new ConfigEntry();

            try {
                // Repeats the routing test from processBarcode. If it fails, no call is made and
                // the empty ConfigEntry is returned.
                if (req.barcode.startsWith("PK") || req.barcode.startsWith("PL") || barcodeModeHolder.getMode() == BarcodeMode.Packet) {
                    result = ApiClient.postForm("locationtransfer/packetbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("barcode", req.barcode),
                            new NameValue("locationCode", req.locationCode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // Dismissed before anything else so that every outcome, including early returns,
            // closes the dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success == true) {
                items = new ArrayList<OrderLine>();

                if (result.data != null) {
                    JSONArray resultArray = (JSONArray) result.data;
                    ArrayList<BarcodeResult> errorList = new ArrayList<BarcodeResult>();
                    try {
                        if (resultArray.length() >= 1) {
                            // Unlike the item tasks, element 0 here is a bare integer code rather
                            // than an object.
                            int returnValue = resultArray.getInt(0);

                            if (returnValue == 0) {
                                messageTextView.setVisibility(View.GONE);
                                dataLoaded = true;

                                // This success path neither sets locationCode nor updates the
                                // title.
                                if (readMode && request != null) {
                                    stopReadMode();
                                    return;
                                }

                                if (resultArray.length() == 2) {
                                    resultArray = resultArray.getJSONArray(1);
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject row = resultArray.getJSONObject(i);
                                        OrderLine line = new OrderLine();

                                        if (!row.isNull("CODE")) {
                                            line.code = row.getString("CODE");
                                        }

                                        line.json = row;
                                        items.add(line);
                                    }

                                    JsonDetailAdapter listViewAdapter = new JsonDetailAdapter(activity, R.layout.adapter_order_listview, items, itemTypes);
                                    listView.setAdapter(listViewAdapter);
                                    refreshLayout.setRefreshing(false);
                                    focusBarcodeField();
                                }
                            } else if (returnValue == 80) { // Per-barcode results of the packet
                                // Element 1 holds one BARCODE and RESULT pair for each barcode in
                                // the packet. A missing key throws JSONException and drops the
                                // whole list.
                                if (resultArray.length() == 2) {
                                    JSONArray errorArray = resultArray.getJSONArray(1);

                                    for (int i = 0; i < errorArray.length(); i++) {
                                        JSONObject errResult = errorArray.getJSONObject(i);
                                        BarcodeResult br = new BarcodeResult();

                                        br.barcode = errResult.getString("BARCODE");
                                        br.result = errResult.getInt("RESULT");

                                        errorList.add(br);
                                    }

                                    // The packet barcode that was scanned is used as the dialog's
                                    // caption.
                                    showBarcodeErrors(errorList, request.barcode);
                                }
                            } else {
                                // The numeric code goes straight to DialogHelper, and the reader
                                // resumes when the dialog is dismissed.
                                DialogHelper.showResultDialogThen(activity, returnValue, () -> {
                                    resumeScanner();
                                });
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A failure without a message falls through to resumeScanner.
                if (result.message != null) {
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                        resumeScanner();
                    });
                    return;
                }
            }

            resumeScanner();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot dismiss it until onPostExecute
            // runs.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Same flow as PacketCheckTask against the packetbarcodedelete endpoint. It never resets
     * scanState, so a single Cancel stays on after a packet delete.
     */
    private class PacketDeleteTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... values) {
            BarcodeRequest req = (BarcodeRequest) values[0];
            ConfigEntry result = new ConfigEntry();

            try {
                // If neither prefix nor Packet mode applies, nothing is posted and the empty
                // result is returned.
                if (req.barcode.startsWith("PK") || req.barcode.startsWith("PL") || barcodeModeHolder.getMode() == BarcodeMode.Packet) {
                    result = ApiClient.postForm("locationtransfer/packetbarcodedelete", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("barcode", req.barcode),
                            new NameValue("locationCode", req.locationCode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // Closed first so that the early returns below never leave the dialog open.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success == true) {
                items = new ArrayList<OrderLine>();

                if (result.data != null) {
                    JSONArray resultArray = (JSONArray) result.data;
                    ArrayList<BarcodeResult> errorList = new ArrayList<BarcodeResult>();
                    try {
                        if (resultArray.length() >= 1) {
                            // Element 0 is the bare integer code, read the same way as in
                            // PacketCheckTask.
                            int returnValue = resultArray.getInt(0);

                            if (returnValue == 0) {
                                messageTextView.setVisibility(View.GONE);
                                dataLoaded = true;

                                // Only readMode is checked here; the cancel state is not
                                // consulted.
                                if (readMode && request != null) {
                                    stopReadMode();
                                    return;
                                }

                                if (resultArray.length() == 2) {
                                    resultArray = resultArray.getJSONArray(1);
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject row = resultArray.getJSONObject(i);
                                        OrderLine line = new OrderLine();

                                        if (!row.isNull("CODE")) {
                                            line.code = row.getString("CODE");
                                        }

                                        line.json = row;
                                        items.add(line);
                                    }

                                    JsonDetailAdapter listViewAdapter = new JsonDetailAdapter(activity, R.layout.adapter_order_listview, items, itemTypes);
                                    listView.setAdapter(listViewAdapter);
                                    refreshLayout.setRefreshing(false);
                                    focusBarcodeField();
                                }
                            } else if (returnValue == 80) { // Per-barcode results of the packet
                                // Element 1 holds the per-barcode results for the packet, each
                                // with a BARCODE and a RESULT.
                                if (resultArray.length() == 2) {
                                    JSONArray errorArray = resultArray.getJSONArray(1);

                                    for (int i = 0; i < errorArray.length(); i++) {
                                        JSONObject errResult = errorArray.getJSONObject(i);
                                        BarcodeResult br = new BarcodeResult();

                                        br.barcode = errResult.getString("BARCODE");
                                        br.result = errResult.getInt("RESULT");

                                        errorList.add(br);
                                    }

                                    // The list is shown with the scanned packet barcode as its
                                    // caption; nothing comes back from the dialog.
                                    showBarcodeErrors(errorList, request.barcode);
                                }
                            } else {
                                // Returns early, leaving the reader to resume when the error
                                // dialog is dismissed.
                                DialogHelper.showResultDialogThen(activity, returnValue, () -> {
                                    resumeScanner();
                                });
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A failure without a message falls through to the final resumeScanner.
                if (result.message != null) {
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                        resumeScanner();
                    });
                    return;
                }
            }

            resumeScanner();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces any previous dialog reference, so only the dialog from the most recent
            // packet task is dismissed later.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
