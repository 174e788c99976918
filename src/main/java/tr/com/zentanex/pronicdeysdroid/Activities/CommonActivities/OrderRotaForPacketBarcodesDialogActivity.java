/*
 * An Android screen that shows the order rows of one fiche and lets the user pick a row by
 * scanning a location barcode, then submit item barcodes to a server route passed in through the
 * intent. onCreate reads the extras and wires the views, then FieldConfigLoadTask loads the field
 * layout, and only then does ItemsLoadTask fill the list. Barcodes arrive from
 * AppSettings.scanner, the text field's Enter key, or the camera scanner via onActivityResult,
 * and all of them reach processBarcode. ReadModeController decides whether a code is a location
 * lookup or an item submit. The background tasks share selectedPosition, progressDialog, readMode
 * and orderLocation with the activity.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.adapters.QueueNumberAdapter;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.model.Invoice;
import app.orders.model.LocationInfo;
import app.orders.model.ItemRow;
import app.orders.enums.ScanSource;
import app.orders.enums.RequestCodes;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.DateFormatter;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;

public class OrderRotaForPacketBarcodesDialogActivity extends AppCompatActivity {

    // UI
    private Button backButton;
    private Button readModeButton;
    private ListView itemListView;
    private SwipeRefreshLayout refreshLayout;
    private EditText barcodeEditText;
    private LinearLayout selectedItemParentLayout;
    private LinearLayout selectedItemLayout;
    private ToggleButton sortToggleButton;
    private Button barcodeCheckButton;
    private TextView readModeTextView;
    private Button lockPacketButton;

    private Activity ownerActivity;
    private InputMethodManager inputMethodManager;

    /**
     * Fiche reference from the "Stficheref" extra, 0 when absent; sent with every list, block and
     * unblock request.
     */
    private int ficheRef;
    private String ficheNo;
    /**
     * Key sent to DesignLoader.fetchDesign and to the list request; it must be set before loadFieldConfig
     * runs.
     */
    protected String listViewName;
    protected ArrayList<ItemRow> itemRows;
    /**
     * Switches between item-barcode and location-barcode scanning; created in initState because
     * its constructor writes to readModeTextView.
     */
    protected ReadModeController modeController;
    /**
     * Index into the current adapter; ItemsLoadTask clamps it to the row count, and it can become
     * -1 when the list is empty.
     */
    private int selectedPosition;
    private String routeName;
    /**
     * Result of the last location lookup; selectRowByBarcode matches rows against its queue number
     * or logical reference.
     */
    protected LocationInfo orderLocation;
    /**
     * Form parameters for the submit route; processBarcode overwrites the entry named "barcode" in
     * place before each submit.
     */
    private ArrayList<NameValue> restParameters;
    /**
     * True while the camera scan loop is active; after a successful submit it makes the camera
     * reopen, and a cancelled scan clears it.
     */
    private boolean readMode;
    /**
     * Built once by startBarcodeCapture and reused for every later camera scan.
     */
    private IntentIntegrator barcodeScanner;
    /**
     * Last item barcode that was submitted; used as the caption of the error list when code 80
     * comes back.
     */
    private String lastBarcode;
    /**
     * One dialog slot shared by all tasks: whichever task finishes next dismisses whatever dialog
     * is held here.
     */
    private ProgressDialog progressDialog;
    private int moduleRef;
    private boolean erpTransferExtension;
    /**
     * Barcode and location code of the selected row, kept so that ItemsLoadTask can find the same
     * row again after a reload.
     */
    private String selectedBarcode;
    private String selectedLocationCode;
    /**
     * Column definitions parsed from the field config; they drive both the detail panel and the
     * list adapter.
     */
    protected ArrayList<Invoice> selectedItemFields;

    /**
     * Writes the extras read by ErpTransferExtensionDialogActivity: the fiche, the line references
     * from the submit response, the module reference and the field type chosen by the caller.
     */
    private void putSelectionExtras(Intent intent, ArrayList<Integer> lineRefs, int fieldType) {
        intent.putExtra("Stficheref", ficheRef);
        intent.putExtra("Stlinerefs", lineRefs);
        intent.putExtra("TerminalModuleref", moduleRef);
        intent.putExtra("FieldType", fieldType);
        intent.putExtra("Ficheno", ficheNo);
    }

    /**
     * Walks a freshly built row view depth first and copies the text of each leaf into the view
     * with the same tag in selectedItemLayout. Every leaf is cast to TextView.
     */
    private void fillSelectedItemViews(ViewGroup parentView) {
        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = parentView.getChildAt(i);
            if (v instanceof ViewGroup) {
                fillSelectedItemViews((ViewGroup) v);
            } else {
                Object tag = v.getTag();
                // View.findViewWithTag returns null for a null tag, so untagged leaves and tags
                // with no matching detail view are skipped.
                TextView selectedTextView = (TextView) selectedItemLayout.findViewWithTag(tag);
                if (selectedTextView != null)
                    selectedTextView.setText(((TextView) v).getText());
            }
        }
    }

    /**
     * Called only when a submit returns line references; the result comes back through
     * onActivityResult with RequestCodes.ERP_TRANSFER.
     */
    private void openErpTransferDialog(ArrayList<Integer> lineRefs) {
        Intent intent = new Intent(ownerActivity, ErpTransferExtensionDialogActivity.class);
        putSelectionExtras(intent, lineRefs, 1);
        startActivityForResult(intent, RequestCodes.ERP_TRANSFER);
    }

    /**
     * Opens ErrorDialogActivity with the per-barcode results of a code-80 response, titled with
     * the barcode that caused them.
     */
    private void showBarcodeErrors(ArrayList<BarcodeResult> barcodeResults, String fiche) {
        Intent intent = new Intent(ownerActivity, ErrorDialogActivity.class);
        intent.putExtra("BarcodeResults", barcodeResults);
        intent.putExtra("Caption", fiche);
        startActivity(intent);
    }

    /**
     * Rebuilds the detail panel from the field list, using one row's JSON as the data. This
     * creates the tagged views that fillSelectedItemViews later fills by tag.
     */
    private void showSelectedItem(ArrayList<Invoice> fields, JSONObject jsonObject) {
        selectedItemLayout.removeAllViewsInLayout();
        FormBuilder.buildFields(ownerActivity, selectedItemLayout, fields, jsonObject, true);
    }

    /**
     * Recursively blanks every leaf of the detail panel; each leaf is assumed to be a TextView,
     * the same as in fillSelectedItemViews.
     */
    private void clearSelectedItemViews(ViewGroup parentView) {
        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = parentView.getChildAt(i);
            if (v instanceof ViewGroup) {
                clearSelectedItemViews((ViewGroup) v);
            } else {
                ((TextView) v).setText(null);
            }
        }
    }

    /**
     * Entry point for the hardware scanner that is registered in onResume. The keyboard is hidden
     * and the field refocused before the code is handled, so the next scan goes to the same field.
     */
    private void handleBarcodeInput(String barcode) {
        resetBarcodeInput();


        processBarcode(barcode);
    }

    /**
     * The barcode only has to be non-empty; the row is chosen from orderLocation. For example,
     * with orderLocation.queueNr 5 and row queue numbers 3, null, 5, 7, index 2 is chosen. The
     * first matching row wins.
     */
    private void selectRowByBarcode(String barcode) {
        boolean found = false;
        if (itemRows != null && !barcode.equals("")) {
            int i = -1;
            for (ItemRow itemRow : itemRows) {
                ++i;
                // When the location has a queue number, rows with no queue number or a lower one
                // are skipped. Otherwise the row's locationRef must equal the location's
                // logicalRef.
                if (orderLocation.queueNr != null) {
                    if (itemRow.queueNr == null ||
                            itemRow.queueNr < orderLocation.queueNr)
                        continue;
                } else {
                    if (itemRow.locationRef != orderLocation.logicalRef)
                        continue;
                }
                selectedPosition = i;
                itemListView.setSelection(selectedPosition);
                found = true;
                updateSelectedItem();
                // This is reached from a location lookup while in LocationBarcode mode, so the
                // toggle goes back to item-barcode mode for the next scan.
                modeController.toggleMode();
                break;
            }
        }
        // Also shown when itemRows is still null because the list has not loaded yet.
        if (!found) {
            DialogHelper.showMessage(ownerActivity, R.string.warning, R.string.message_35);
        }
    }

    private void lookupLocation(String barcode) {
        new LocationLookupTask().execute(barcode);
    }

    /**
     * Routes a scanned value by the current read mode: a location code is looked up on the server,
     * and anything else is submitted as an item barcode for the selected row.
     */
    private void processBarcode(String barcode) {
        if (modeController.getMode() == ScanSource.LocationBarcode) {
            barcodeEditText.setText("");
            lookupLocation(barcode);
        } else {
            // Runs on the UI thread because camera and scan-handler callbacks may call this, and
            // the body touches views and shows a dialog.
            runOnUiThread(() -> {
                barcodeEditText.setText("");

                lastBarcode = barcode;
                ItemRow itemRow = (ItemRow) itemListView.getItemAtPosition(selectedPosition);
                // Nothing is submitted without a route extra or a selected row. The scanner is
                // reset so the next scan is accepted. Only the row's existence is checked; none of
                // its fields are added to the parameters.
                if (routeName == null || itemRow == null) {
                    resetScanner();
                    return;
                }

                // Every entry named "barcode" takes the new value. Entries with other names are
                // sent as they came in the intent.
                for (NameValue nv : restParameters) {
                    if (nv.getName().equals("barcode")) {
                        nv.setValue(lastBarcode);
                    }
                }

                // BarcodeSubmitTask has no onPreExecute, so its progress dialog is shown here and
                // dismissed in its onPostExecute.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(ownerActivity, ownerActivity.getResources().getString(R.string.loading), ownerActivity.getResources().getString(R.string.please_wait), true, false);
                BarcodeSubmitTask barcodeSubmitTask = new BarcodeSubmitTask();
                barcodeSubmitTask.execute(routeName, restParameters);
            });
        }
    }

    /**
     * runOnUiThread only calls run() on the object it is given, so the Thread serves as a plain
     * Runnable and is never started.
     */
    private void showReadModeText(String text) {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                readModeTextView.setText(text);
            }
        }));
    }

    /**
     * Sends the selected row's locationRef to the block route. With no row selected, no request is
     * made.
     */
    private void blockSelectedLocation() {
        ItemRow itemRow = (ItemRow) itemListView.getItemAtPosition(selectedPosition);
        if (itemRow != null) {
            new RotaBlockTask().execute(Integer.toString(itemRow.locationRef));
        }
    }

    private void initInputMethodManager() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Re-arms the shared scan handler. Submit results call this after they are handled, or when an
     * error dialog is closed.
     */
    private void resetScanner() {

        AppSettings.scanner.start();
    }

    private void bindListeners() {

        readModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeController.toggleMode();
            }
        });
        // Sets readMode, builds the integrator if needed, then stopBarcodeCapture opens the camera
        // because readMode is now true.
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readMode = true;
                startBarcodeCapture();
                stopBarcodeCapture();
            }
        });
        // Handles manual entry. It acts only on the Enter ACTION_DOWN with non-empty text and
        // consumes that event. The key-up and other keys go on to the default handling.
        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (barcodeEditText.getText().length() > 0) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            // Calls processBarcode directly rather than handleBarcodeInput, so the
                            // keyboard stays open for the next manual entry.
                            processBarcode(barcodeEditText.getText().toString());
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPressed is true only for a real touch. A touch selects the whole text and
                // switches the field from TYPE_NULL to text input so the keyboard can be forced
                // open; resetBarcodeInput switches it back.
                if (view.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A tap moves the selection and copies that row's rendered values into the detail panel.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.setSelected(true);
                selectedPosition = position;
                updateSelectedItem();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadItems();
            }
        });
        // The checked state becomes the sort flag of the reload. The cached barcode and location
        // code are kept, so a row that still matches keeps its selection at its new index;
        // otherwise index 0 is used.
        sortToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                selectedPosition = 0;
                clearSelectedItemViews(selectedItemLayout);
                ItemsLoadTask itemsLoadTask = new ItemsLoadTask();
                itemsLoadTask.execute(b);
            }
        });
    }

    private void findViews() {
        backButton = (Button) findViewById(R.id.backButton);
        readModeButton = (Button) findViewById(R.id.readModeButton);
        itemListView = (ListView) findViewById(R.id.unitTotalListView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        selectedItemParentLayout = (LinearLayout) findViewById(R.id.selectedItemParentLayout);
        selectedItemLayout = (LinearLayout) findViewById(R.id.selectedItemLayout);
        sortToggleButton = (ToggleButton) findViewById(R.id.sortButton);
        barcodeCheckButton = (Button) findViewById(R.id.barcodeCheckButton);
        readModeTextView = (TextView) findViewById(R.id.readModeTextView);
        lockPacketButton = (Button) findViewById(R.id.lockPacketButton);
    }

    /**
     * Puts the field back into scanner mode: TYPE_NULL keeps the soft keyboard from opening on
     * focus. The full text is selected so the next scan replaces it.
     */
    private void resetBarcodeInput() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * The item list is loaded only after this finishes, because the adapter and the detail panel
     * need selectedItemFields.
     */
    private void loadFieldConfig() {
        new FieldConfigLoadTask().execute();
    }

    /**
     * Numbers default to 0 and the flag to false. Strings and the parameter list stay null when
     * absent, and a null route blocks every item submit.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        ficheRef = intent.getIntExtra("Stficheref", 0);
        ficheNo = intent.getStringExtra("Ficheno");
        routeName = intent.getStringExtra("Route");
        restParameters = intent.getParcelableArrayListExtra("RestParameters");
        moduleRef = intent.getIntExtra("Moduleref", 0);
        erpTransferExtension = intent.getBooleanExtra("ErpTransferExtensionValueEntryParam", false);
    }

    private void loadItems() {
        new ItemsLoadTask().execute(sortToggleButton.isChecked());
    }

    /**
     * The integrator is configured only the first time, because of the early return. Later calls
     * just set readMode again.
     */
    private void startBarcodeCapture() {
        readMode = true;
        if (barcodeScanner != null)
            return;
        barcodeScanner = new IntentIntegrator(ownerActivity);
        barcodeScanner.setPrompt(ficheNo);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    /**
     * Starts in item-barcode mode with the text field in scanner mode. The check and lock buttons
     * are hidden on this screen.
     */
    private void initState() {
        modeController = new ReadModeController();
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        barcodeCheckButton.setVisibility(View.GONE);
        lockPacketButton.setVisibility(View.GONE);
    }

    private void initListViewName() {
        listViewName = "OrderRotaForPacketBarcodesDialogActivity-ListView";
    }

    /**
     * Caches the selected row's barcode and location code for the next reload, then fills the
     * detail panel. It asks the adapter for a new view of that row, with no view to reuse and no
     * parent, so the panel shows exactly what the list row shows.
     */
    private void updateSelectedItem() {
        ItemRow itemRow = (ItemRow) itemListView.getItemAtPosition(selectedPosition);
        selectedBarcode = itemRow == null ? null : itemRow.barcode;
        selectedLocationCode = itemRow == null ? null : itemRow.locationCode;

        if (itemRow == null) {
            clearSelectedItemViews(selectedItemLayout);
        } else {
            QueueNumberAdapter adapter = (QueueNumberAdapter) itemListView.getAdapter();
            View v = adapter.getView(selectedPosition, null, null);
            ViewGroup viewGroup = (ViewGroup) v;
            fillSelectedItemViews(viewGroup);
        }
    }

    /**
     * Despite its name, this launches the camera scan whenever readMode is set; the scanned value
     * returns in onActivityResult.
     */
    private void stopBarcodeCapture() {
        if (readMode) {
            barcodeScanner.initiateScan();
        }
    }

    /**
     * Unblocks on the server by fiche and terminal; no row selection is involved.
     */
    private void unblockLocation() {
        new RotaUnblockTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A returned intent is parsed by IntentIntegrator, and non-null contents are handled like
        // any other scan. A result without data, such as a cancelled camera scan, clears readMode
        // and ends the camera loop.
        if (intent != null) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result.getContents() != null) {
                processBarcode(result.getContents());
            }
        } else {
            readMode = false;
        }
    }

    /**
     * Order matters: extras give ficheNo for the title, views must exist before initState writes
     * the mode label, and listViewName must be set before the field config load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_rota_dialog);

        this.ownerActivity = this;

        initInputMethodManager();
        initListViewName();
        readIntentExtras();
        findViews();
        initState();
        bindListeners();

        // Gives a title such as "<screen title> - F123"; trim removes only outer spaces.
        String format = "%1$s - %2$s";
        String title = getString(R.string.order_rota_for_packet_barcodes);
        setTitle(String.format(format, title, ficheNo).trim());

        resetBarcodeInput();
        loadFieldConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_rota, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.blockMenuItem) {
            blockSelectedLocation();
        } else if (id == R.id.unblockMenuItem) {
            unblockLocation();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scanner callbacks are paused while the screen is hidden and registered again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();


        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Registers handleBarcodeInput each time the screen comes back, then re-arms the handler
        // so it accepts the next scan.
        AppSettings.scanner.setListener(this::handleBarcodeInput);
        resetScanner();
    }

    /**
     * Two-state switch between item barcodes and location barcodes. Every change also updates the
     * label, which is tapped to toggle by hand.
     */
    private class ReadModeController {

        private ScanSource mode;

        public ReadModeController() {
            setBarcodeMode();
        }

        /**
         * Only Barcode and LocationBarcode alternate; any other ScanSource value is left
         * unchanged.
         */
        public void toggleMode() {
            if (mode == ScanSource.Barcode) {
                setLocationMode();
            } else if (mode == ScanSource.LocationBarcode) {
                setBarcodeMode();
            }
        }

        public ScanSource getMode() {
            return mode;
        }

        public void setBarcodeMode() {
            mode = ScanSource.Barcode;
            showReadModeText(getString(R.string.read_mode_general));
        }

        public void setLocationMode() {
            mode = ScanSource.LocationBarcode;
            showReadModeText(getString(R.string.read_mode_location_barcode));
        }
    }

    /**
     * Asks the server which location a barcode belongs to, stores it in orderLocation and selects
     * the matching row. The barcode is kept in a field because onPostExecute needs it.
     */
    private class LocationLookupTask extends AsyncTask<String, Void, ConfigEntry> {

        String barcode = null;

        @Override
        protected ConfigEntry doInBackground(String... strings) {
            barcode = strings[0];

            // If the request throws, this ConfigEntry carries the exception's text as its message
            // and is handled by the failure branch below.
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm("order/locationinfo", new NameValue[]{
                        new NameValue("barcode", barcode)
                });
            } catch (Exception e) {
                e.printStackTrace();
                entry.message = e.toString();
            }
            return entry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {
// A location scan is handled here, so the reader is ready for the next barcode.
AppSettings.scanner.start();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (entry.success) {
                orderLocation = null;
                if (entry.data != null) {
                    JSONArray jsonArray = (JSONArray) entry.data;
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {

                            // Each element replaces orderLocation, so with several elements the
                            // last one is kept; with none, it stays null.
                            orderLocation = new LocationInfo();

                            JSONObject json = jsonArray.getJSONObject(i);
                            if (!json.isNull("LOGICALREF"))
                                orderLocation.logicalRef = json.getInt("LOGICALREF");
                            if (!json.isNull("CODE"))
                                orderLocation.code = json.getString("CODE");
                            if (!json.isNull("BARCODE"))
                                orderLocation.barcode = json.getString("BARCODE");
                            if (!json.isNull("QUEUENR"))
                                orderLocation.queueNr = json.getInt("QUEUENR");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Null when this lookup returned no location; then a warning is shown and
                // no row is selected.
                if (orderLocation == null) {
                    DialogHelper.showMessage(ownerActivity, R.string.warning, R.string.message_34);
                } else {
                    selectRowByBarcode(barcode);
                }
                resetBarcodeInput();

            } else {
                if (entry.message != null) {
                    DialogHelper.showMessage(ownerActivity, R.string.warning, entry.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(ownerActivity, ownerActivity.getResources().getString(R.string.loading), ownerActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Unblocks the fiche for this terminal and reloads the list when the server returns data. This
     * task shows no dialog of its own but dismisses any dialog still held in progressDialog.
     */
    private class RotaUnblockTask extends AsyncTask<String, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(String... strings) {
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm("order/rotaunblock", new NameValue[]{
                        new NameValue("stficheref", Integer.toString(ficheRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                });
            } catch (Exception e) {
                e.printStackTrace();
                entry.message = e.toString();
            }
            return entry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (entry.success) {
                if (entry.data != null) {
                    loadItems();
                }
            } else {
                if (entry.message != null) {
                    DialogHelper.showMessage(ownerActivity, R.string.warning, entry.message);
                }
            }
        }
    }

    /**
     * Blocks the given location for this fiche and terminal, then reloads the list when the server
     * returns data.
     */
    private class RotaBlockTask extends AsyncTask<String, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(String... strings) {
            String locationRef = strings[0];
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm("order/rotablock", new NameValue[]{
                        new NameValue("stficheref", Integer.toString(ficheRef)),
                        new NameValue("locationref", locationRef),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                });
            } catch (Exception e) {
                e.printStackTrace();
                entry.message = e.toString();
            }
            return entry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (entry.success) {
                if (entry.data != null) {
                    loadItems();
                }
            } else {
                if (entry.message != null) {
                    DialogHelper.showMessage(ownerActivity, R.string.warning, entry.message);
                }
            }
        }
    }

    /**
     * Fetches the order rows, rebuilds the adapter and restores the selection. The only parameter
     * is the sort flag sent to the server.
     */
    private class ItemsLoadTask extends AsyncTask<Boolean, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Boolean... booleans) {
            boolean sort = booleans[0];

            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm("order/orderrotapacketbarcodesfill", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("stficheref", Integer.toString(ficheRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("sort", Boolean.toString(sort)),
                        new NameValue("listViewName", listViewName)
                });
            } catch (Exception e) {
                e.printStackTrace();
                entry.message = e.toString();
            }
            return entry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The old adapter is dropped before the result is checked, so after a failed request
            // the list is empty.
            itemListView.setAdapter(null);

            if (entry.success) {
                // A JSONException or ParseException ends the loop; rows added before it stay in
                // the list.
                itemRows = new ArrayList<>();

                if (entry.data != null) {
                    JSONArray jsonArray = (JSONArray) entry.data;
                    try {
                        boolean first = true;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ItemRow itemRow = new ItemRow();

                            JSONObject json = jsonArray.getJSONObject(i);

                            // Only the first row's JSON is used to rebuild the detail panel
                            // layout; its values are overwritten later by updateSelectedItem.
                            if (first) {
                                showSelectedItem(selectedItemFields, json);
                                first = false;
                            }

                            if (!json.isNull("LOCATIONREF"))
                                itemRow.locationRef = json.getInt("LOCATIONREF");
                            if (!json.isNull("ITEMREF"))
                                itemRow.itemRef = json.getInt("ITEMREF");
                            if (!json.isNull("VARIANTREF"))
                                itemRow.variantRef = json.getInt("VARIANTREF");
                            if (!json.isNull("LOCATIONCODE"))
                                itemRow.locationCode = json.getString("LOCATIONCODE");
                            if (!json.isNull("BARCODEREF"))
                                json.getInt("BARCODEREF");
                            if (!json.isNull("BARCODE"))
                                itemRow.barcode = json.getString("BARCODE");
                            if (!json.isNull("FEFOFIFODATE")) {
                                String work = json.getString("FEFOFIFODATE");
                                DateFormatter.parse(work);
                            }
                            if (!json.isNull("ITEMCODE"))
                                itemRow.itemCode = json.getString("ITEMCODE");
                            if (!json.isNull("ITEMNAME"))
                                json.getString("ITEMNAME");
                            if (!json.isNull("LOCAMOUNT"))
                                itemRow.locAmount = json.getDouble("LOCAMOUNT");
                            if (!json.isNull("AMOUNT"))
                                itemRow.amount = json.getDouble("AMOUNT");
                            if (!json.isNull("UNITCODE"))
                                json.getString("UNITCODE");
                            if (!json.isNull("QUEUENR"))
                                itemRow.queueNr = json.getInt("QUEUENR");
                            if (!json.isNull("UOMREF"))
                                itemRow.uomRef = json.getInt("UOMREF");
                            if (!json.isNull("CONVFACT1"))
                                itemRow.convFact1 = json.getDouble("CONVFACT1");
                            if (!json.isNull("CONVFACT2"))
                                itemRow.convFact2 = json.getDouble("CONVFACT2");

                            itemRow.json = json;
                            // rowIndex counts from 1, while the list position counts from 0.
                            itemRow.rowIndex = i + 1;

                            // Finds the previously selected row by location code and barcode. If
                            // several rows match, the last one wins.
                            if (Objects.equals(itemRow.locationCode, selectedLocationCode) && Objects.equals(itemRow.barcode, selectedBarcode)) {
                                selectedPosition = i;
                            }

                            itemRows.add(itemRow);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // The detail panel is hidden when there are no rows.
                selectedItemParentLayout.setVisibility(itemRows.size() > 0 ? View.VISIBLE : View.GONE);

                // Clamps the selection to the list. For example, with 3 rows a position of 5
                // becomes 2. An empty list gives -1, for which AdapterView.getItemAtPosition
                // returns null, so updateSelectedItem clears the panel.
                selectedPosition = (itemRows.size() > selectedPosition) ? selectedPosition : (itemRows.size() - 1);

                QueueNumberAdapter adapter = new QueueNumberAdapter(ownerActivity, R.layout.adapter_order_rota_listview, itemRows, selectedItemFields);
                itemListView.setAdapter(adapter);
                refreshLayout.setRefreshing(false);

                itemListView.setSelection(selectedPosition);
                updateSelectedItem();
            } else {
                refreshLayout.setRefreshing(false);
                if (entry.message != null) {
                    DialogHelper.showMessage(ownerActivity, R.string.warning, entry.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(ownerActivity, ownerActivity.getResources().getString(R.string.loading), ownerActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Posts a barcode to the route from the intent and acts on the numeric code in element 0 of
     * the response. Arguments are the route string and the parameter list, which is copied into an
     * array for postForm.
     */
    private class BarcodeSubmitTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... objects) {
            String route = (String) objects[0];
            ArrayList<NameValue> restParameters = (ArrayList<NameValue>) objects[1];
            NameValue[] params = new NameValue[restParameters.size()];
            restParameters.toArray(params);

            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm(route, params);
            } catch (Exception e) {
                e.printStackTrace();
                entry.message = e.toString();
            }
            return entry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Set to false wherever a dialog callback will reset the scanner instead, so the reset
            // does not happen twice.
            boolean resetScanner = true;

            if (entry.success) {
                ArrayList<BarcodeResult> errorBarcodes = new ArrayList<>();
                if (entry.data != null) {
                    JSONArray jsonArray = (JSONArray) entry.data;
                    try {
                        int returnCode = jsonArray.getInt(0);
                        switch (returnCode) {
                            case 0:
                                ArrayList<Integer> lineRefs = new ArrayList<>();
                                // With the transfer extension on, element 1 holds line references.
                                // Any of them open the transfer dialog, and readMode is cleared so
                                // the camera does not reopen over that dialog.
                                if (erpTransferExtension && jsonArray.length() > 1) {
                                    JSONArray jsonLineRefs = jsonArray.getJSONArray(1);
                                    for (int i = 0; i < jsonLineRefs.length(); i++) {
                                        lineRefs.add(jsonLineRefs.getInt(i));
                                    }
                                    if (lineRefs.size() > 0) {
                                        openErpTransferDialog(lineRefs);
                                    }
                                    readMode = false;
                                }

                                // In camera read mode the next scan starts right away without reloading the list
                                if (readMode) {
                                    stopBarcodeCapture();
                                    return;
                                }
                                break;

                            // Code 80 carries a per-barcode result list in element 1 and is acted
                            // on only when the array has exactly two elements.
                            case 80:
                                if (jsonArray.length() == 2) {
                                    JSONArray jsonErrorArray = jsonArray.getJSONArray(1);
                                    for (int i = 0; i < jsonErrorArray.length(); i++) {
                                        JSONObject jsonErrorRow = jsonErrorArray.getJSONObject(i);
                                        BarcodeResult barcodeResult = new BarcodeResult();
                                        barcodeResult.barcode = jsonErrorRow.getString("BARCODE");
                                        barcodeResult.result = jsonErrorRow.getInt("RESULT");
                                        errorBarcodes.add(barcodeResult);
                                    }
                                    showBarcodeErrors(errorBarcodes, lastBarcode);
                                }
                                break;

                            // Any other code goes to DialogHelper, which is given the
                            // scanner reset as its callback.
                            default:
                                resetScanner = false;
                                DialogHelper.showResultDialogThen(ownerActivity, returnCode, () -> resetScanner());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Reached after every successful response except the camera early return; the list
                // reloads with the sort toggle's setting.
                ItemsLoadTask itemsLoadTask = new ItemsLoadTask();
                itemsLoadTask.execute(sortToggleButton.isChecked());
            } else {
                // The scanner is reset when the warning is closed, and the field is cleared and
                // put back into scanner mode. Without an error message nothing is shown and the
                // scanner is reset right away.
                if (entry.message != null) {
                    DialogHelper.showMessageWithAction(ownerActivity, R.string.warning, entry.message, () -> resetScanner());
                    resetScanner = false;

                    barcodeEditText.setText(null);
                    resetBarcodeInput();
                }
            }

            if (resetScanner) {
                resetScanner();
            }
        }
    }

    /**
     * Loads the column layout for listViewName in the background and parses it on the UI thread.
     * This must finish before items can be shown.
     */
    private class FieldConfigLoadTask extends AsyncTask<String, Void, app.model.Setting> {

        @Override
        protected app.model.Setting doInBackground(String... strings) {
            app.model.Setting entry = DesignLoader.fetchDesign(listViewName);
            return entry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(app.model.Setting entry) {
            selectedItemFields = DesignLoader.parseColumns(ownerActivity, entry);

            // An empty field list means the item list is never loaded.
            if (selectedItemFields.size() > 0) {

                loadItems();
            }

        }
    }
}
