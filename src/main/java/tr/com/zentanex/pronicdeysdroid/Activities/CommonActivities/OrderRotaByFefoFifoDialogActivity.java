/*
 * Shows the lines of one order fiche, or of one bulk-sales group, in the picking order the server
 * returns, and lets the operator confirm each line by scanning. onCreate reads the intent, derives
 * the picking flags from settings and loads the column configuration; ListColumnsTask then starts
 * ItemsFetchTask, which fills the list and restores the selection. Every scan, whether from the
 * session barcode listener, the camera scanner, the Enter key or the check button, goes through
 * processBarcode, and what it does depends on the mode held by ReadModeController. A scan can
 * select a row by location, check the selected row's location or item, or be posted to the route
 * with restParameters by RotaSubmitTask, which may open the amount or ERP transfer dialog and then
 * reloads the list. The AsyncTasks share progressDialog, barcodeLookup and the selection fields,
 * and they touch them only in their UI-thread callbacks.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.orders.enums.KeyCodes;
import app.orders.enums.PickingMode;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;
import app.orders.enums.ScanSource;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeType;
import app.orders.model.ConfigEntry;
import app.orders.model.ItemRow;
import app.model.Invoice;
import app.orders.model.LocationInfo;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;
import app.adapters.QueueNumberAdapter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.ParseException;
import java.util.ArrayList;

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
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Dialog-style activity. It is started with the fiche or group context in its intent extras, and
 * it starts AmountDialogActivity and ErpTransferExtensionDialogActivity for results.
 */
public class OrderRotaByFefoFifoDialogActivity extends AppCompatActivity {

    /**
     * Called by BarcodeFindTask only when the lookup answers with RESULT 0, after the
     * barcodeLookup fields have been filled from that answer.
     */
    public interface FefoFifoRotaCallback {
        void onSuccess();
    }

    /**
     * Set to this in onCreate. It is used as the Context for dialogs, intents and adapters,
     * including from the inner tasks.
     */
    Activity activity;

    private Button backButton;
    private ListView itemListView;
    private EditText barcodeEditText;
    private TextView readModeTextView;
    private LinearLayout selectedItemParentLayout;
    private LinearLayout selectedItemLayout;
    private ToggleButton sortButton;
    private Button lockPacketButton;
    private Button barcodeCheckButton;

    /**
     * Context values copied from the intent in readIntentExtras. groupCode, branch and sourceIndex
     * are sent only by the bulk-sales fill request (moduleRef 125); stFicheRef and ficheNo are
     * used for the other modules.
     */
    private int stFicheRef;
    private String groupCode;
    private int branch;
    private int sourceIndex;
    private String ficheNo;
    private int moduleRef;
    /**
     * Endpoint and parameter list used for every rota submission. The list object is edited in
     * place before each send, so any parameter that is not rewritten keeps the value from the
     * previous submission.
     */
    String route;
    ArrayList<NameValue> restParameters;
    private short itemMode;
    private boolean quickCheck;
    private boolean erpTransferExtensionValueEntry;
    /**
     * Read from settings in initModes. It decides whether a plain scan is looked up first
     * (BARCODE_LOOKUP) and whether the location and EAN checks can apply (LOCATION_CHECK).
     */
    private int pickingMode;
    private ArrayList<Invoice> listColumns;
    private ArrayList<ItemRow> itemRows;

    /**
     * Position of the selected row in itemListView. After a reload it is clamped to the new size,
     * so it is -1 when the list is empty, and getItemAtPosition then returns null.
     */
    private int selectedIndex;
    /**
     * Snapshot of the selected row, taken in updateSelection. ItemsFetchTask uses it to find the
     * same row again after a reload, and the location control check compares scans against
     * selectedLocationCode.
     */
    private String selectedItemCode;
    private String selectedLocationCode;
    private String selectedBarcode;

    private SwipeRefreshLayout refreshLayout;

    private Button readModeButton;
    private ProgressDialog progressDialog;
    /**
     * True once a camera scan has been asked for. While it stays true, a successful submission
     * resumes the scanner instead of reloading the list. A camera result without data, or opening
     * the ERP transfer dialog, sets it back to false.
     */
    private boolean scanRequested;
    /**
     * Created on the first camera request in startBarcodeScan and reused after that.
     */
    private IntentIntegrator barcodeScanner;
    private boolean gs1Enabled;
    private boolean eanControlEnabled;
    private boolean locationControlEnabled;
    private boolean partialEnabled;

    private int orderLineRef;
    private String listViewName;
    /**
     * Location from the latest LocationInfoTask answer. When the answer has several rows, the last
     * one wins. The field is cleared when a new successful answer arrives.
     */
    private LocationInfo locationInfo;
    String currentBarcode;
    private SerialLotListener serialLotListener;
    private ReadModeController readModeController;
    private InputMethodManager inputMethodManager;

    /**
     * Replaced with a fresh instance before each BarcodeFindTask. The task fills it from the
     * response before it calls its callback, so the callbacks read the values for their own scan.
     */
    BarcodeLookupResult barcodeLookup;

    /**
     * Holds the columns of a barcode lookup answer. Any field whose column is missing or null in
     * the answer stays null.
     */
    class BarcodeLookupResult {
        public Integer barcodeKind = null;
        public Integer barcodeType;
        public Integer barcodeRef;
        public Integer slRef;
        public Integer unitBarcodeRef;
        public Integer itemRef = null;
        public Integer variantRef = null;

        public BarcodeLookupResult(String barcode) {}
    }

    /**
     * Writes the fiche context that the started dialogs receive. The module reference goes out
     * under "TerminalModuleref", and fieldType is passed on unchanged (openErpTransferDialog sends
     * 1).
     */
    private void putRotaExtras(Intent dialog, ArrayList<Integer> stLineRefs, int fieldType) {
        dialog.putExtra("Stficheref", stFicheRef);
        dialog.putExtra("Stlinerefs", stLineRefs);
        dialog.putExtra("TerminalModuleref", moduleRef);
        dialog.putExtra("FieldType", fieldType);
        dialog.putExtra("Ficheno", ficheNo);
    }

    /**
     * Walks the row view built by the adapter, including nested groups, and copies each leaf's
     * text into the view in selectedItemLayout that has the same tag. Every leaf must be a
     * TextView. A leaf whose tag has no counterpart in selectedItemLayout is skipped.
     */
    private void fillSelectedItemViews(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                fillSelectedItemViews((ViewGroup) child);
            } else {
                Object tag = child.getTag();
                TextView view = (TextView) selectedItemLayout.findViewWithTag(tag);
                if (view != null) {
                    view.setText(((TextView) child).getText());
                }
            }
        }
    }

    /**
     * GS1-128 parsing is on only when the setting equals 1 and the argument is true. For example,
     * with the setting at 0 a double tap passes true but still leaves gs1Enabled false. The hint
     * shows which parsing is active.
     */
    private void setGs1Mode(Boolean setHint) {
        gs1Enabled = ParameterCache.getParameter(KeyCodes.GS1_128_ENABLED) == 1 && setHint;
        if (gs1Enabled) {
            barcodeEditText.setHint(R.string.gs1128);
        } else {
            barcodeEditText.setHint("");
        }
    }

    /**
     * runOnUiThread only calls run() on the given Runnable, so the Thread wrapper is never
     * started. The hint change always happens on the UI thread.
     */
    private void setSerialLotHint(final String hint, final Integer itemRef, final Integer variantRef) {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                barcodeEditText.setHint(hint);
            }
        }));
    }

    /**
     * Sends one scan for the given row. If the scanned code differs from the row's barcode while
     * the row's location stock (locAmount) is above the amount to pick, it warns with message_30
     * and sends nothing. For example, row barcode A with locAmount 10 and amount 4 rejects a scan
     * of B but accepts A.
     */
    void submitBarcode(String url, ArrayList<NameValue> restParameters, ItemRow itemRow, String currentBarcode) {
        if (itemRow.barcode != null && !itemRow.barcode.equals(currentBarcode)) {
            if (itemRow.locAmount > itemRow.amount && itemRow.barcode != null) {
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_30);
                return;
            }
        }

        // Without a route nothing is sent; the listener session is reset so that the next scan can
        // be received.
        if (url != null && itemRow != null) {
            for(NameValue parameter : restParameters) {
                String parameterName = parameter.getName();
                if (parameterName.equals("barcode")) {
                    // The submitted barcode is the scanned value after optional GS1 parsing, not
                    // the row's stored barcode. The location is always the selected row's.
                    parameter.setValue(currentBarcode);
                } else if (parameterName.equals("locationcode")) {
                    parameter.setValue(itemRow.locationCode);
                } else if (parameterName.equals("eanSpecode")) {
                    parameter.setValue(null);
                }
                // The value stays null unless the partial case applies, so that the else branch
                // below clears any partial values left over from an earlier submission.
                String value = null;
                // A partial pick is declared only when partial picking is enabled and the row
                // holds more stock than it needs. For example, locAmount 10 and amount 4 sends
                // partialAmount "4.0" with the row's unit and conversion factors; locAmount 4 and
                // amount 4 clears all four values.
                if (partialEnabled && itemRow.locAmount > itemRow.amount && itemRow.barcode != null) {
                    if (parameterName.equals("partialUomref")) {
                        value = Integer.toString(itemRow.uomRef);
                        parameter.setValue(value);
                    } else if (parameterName.equals("partialAmount")) {
                        value = Double.toString(itemRow.amount);
                        parameter.setValue(value);
                    } else if (parameterName.equals("partialConvfact1")) {
                        value = Double.toString(itemRow.convFact1);
                        parameter.setValue(value);
                    } else if (parameterName.equals("partialConvfact2")) {
                        value = Double.toString(itemRow.convFact2);
                        parameter.setValue(value);
                    }
                } else if (parameterName.equals("partialUomref") ||
                        parameterName.equals("partialAmount") ||
                        parameterName.equals("partialConvfact1") ||
                        parameterName.equals("partialConvfact2")) {
                    parameter.setValue(value);
                }
                // The selected row's item and variant references are always sent, so the server
                // can match the scan to this line.
                if (parameterName.equals("selectedItemref")) {
                    parameter.setValue(Integer.toString(itemRow.itemRef));
                } else if (parameterName.equals("selectedVariantref")) {
                    parameter.setValue(Integer.toString(itemRow.variantRef));
                }
            }
            // The task receives the same list object that was edited above, not a copy.
            RotaSubmitTask task = new RotaSubmitTask();
            task.execute(url, restParameters);
        } else {
            resetSession();
        }
    }

    /**
     * Opened after a successful submission that returned line references, when ERP transfer
     * extension value entry is on.
     */
    private void openErpTransferDialog(ArrayList<Integer> lineRefs) {
        Intent intent = new Intent(activity, ErpTransferExtensionDialogActivity.class);
        putRotaExtras(intent, lineRefs, 1);
        startActivityForResult(intent, RequestCodes.ERP_TRANSFER);
    }

    /**
     * Rebuilds the detail area from the column configuration, using the first fetched row as
     * sample data. ItemsFetchTask calls it once per fetch.
     */
    private void showListColumns(ArrayList<Invoice> listColumns, JSONObject jsonObject) {
        selectedItemLayout.removeAllViewsInLayout();
        FormBuilder.buildFields(activity, selectedItemLayout, listColumns, jsonObject, true);
    }

    /**
     * Starts AmountDialogActivity with the product data parsed by RotaSubmitTask. The currently
     * selected row, if any, gives the default location. The answer comes back in onActivityResult
     * under RequestCodes.AMOUNT.
     */
    private void openAmountDialog(boolean checkAmount, double maxAmount, int barcodeKind, int barcodeType, boolean amountIsOne, int orderUomRef, boolean useSpecode, int checkType, boolean locationOut, ArrayList<UnitCodeInfo> unitCodeInfos, ArrayList<LocationInfo> locationInfos, String barcode, String itemCode, String itemName) {
        ItemRow itemRow = (ItemRow)itemListView.getItemAtPosition(selectedIndex);
        Intent intent = new Intent(activity, AmountDialogActivity.class);
        intent.putExtra("CheckAmount", checkAmount);
        intent.putExtra("MaxAmount", maxAmount);
        intent.putExtra("BarcodeKind", barcodeKind);
        intent.putExtra("BarcodeType", barcodeType);
        intent.putExtra("AmountIsOne", amountIsOne);
        intent.putExtra("OrderUomref", orderUomRef);
        intent.putExtra("UseSpecode", useSpecode);
        intent.putExtra("CheckType", checkType);
        intent.putExtra("LocationOut", locationOut);
        intent.putExtra("UnitCodeInfos", unitCodeInfos);
        intent.putExtra("LocationInfos", locationInfos);
        if (itemRow != null) {
            intent.putExtra("DefaultLocation", itemRow.locationCode);
        }
        intent.putExtra("Barcode", barcode);
        intent.putExtra("ItemCode", itemCode);
        intent.putExtra("ItemName", itemName);
        startActivityForResult(intent, RequestCodes.AMOUNT);
    }

    /**
     * Empties the detail texts when no row is selected. Direct leaves must be TextViews; their
     * text is set to null.
     */
    private void clearSelectedItemViews(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                clearSelectedItemViews((ViewGroup) child);
            } else {
                TextView childTextView = (TextView) child;
                childTextView.setText(null);
            }
        }
    }

    /**
     * Entry point for scans from the session barcode listener. Resetting the input first hides the
     * soft keyboard and puts focus back on the barcode field before the scan is handled.
     */
    private void onScanResult(String barcode) {
        resetBarcodeInput();
        processBarcode(barcode);
    }

    /**
     * Selects the first row that matches the looked-up location. If the location has a queue
     * number, the first row with a queue number at or above it wins; for example, location queue 5
     * with row queues 3, null and 8 selects the third row. Otherwise the row's locationRef must
     * equal the location's logicalRef.
     */
    private void selectItemByLocation(String barcode) {
        boolean selected = false;
        if (itemRows != null && !barcode.equals("")) {
            int index = -1;
            for (ItemRow itemRow : itemRows) {
                index++;
                if (locationInfo.queueNr != null) {
                    if (itemRow.queueNr == null
                            || itemRow.queueNr < locationInfo.queueNr) {
                        continue;
                    }
                } else {
                    if (itemRow.locationRef != locationInfo.logicalRef) {
                        continue;
                    }
                }
                selectedIndex = index;
                itemListView.setSelection(selectedIndex);
                updateSelection();
                // Moves the read mode on from location reading, so the next scan is handled for
                // the newly selected row.
                readModeController.refresh(false);
                selected = true;
                break;
            }
        }
        // Also reached when the list is not loaded or the scanned text is empty. The selection
        // then stays as it was.
        if (!selected) {
            DialogHelper.showMessage(activity, R.string.warning, R.string.message_35);
        }
    }

    /**
     * Runs the location lookup off the UI thread. The result returns to selectItemByLocation
     * through LocationInfoTask.onPostExecute.
     */
    private void runLocationLookup(String barcode) {
        LocationInfoTask task = new LocationInfoTask();
        task.execute(new String[] { barcode });
    }

    /**
     * Dispatches a scan by the current read mode. In LocationBarcode mode the scan is treated as a
     * location to look up. In LocationControl mode it must equal the selected row's location code.
     * In EAN control mode it is looked up and must resolve to the selected row's item and variant.
     * In Barcode mode it is submitted, first through a lookup when pickingMode is BARCODE_LOOKUP.
     */
    private void processBarcode(final String barcode) {
        if (readModeController.getReadMode() == ScanSource.LocationBarcode) {
            barcodeEditText.setText("");
            runLocationLookup(barcode);
        } else if (readModeController.getReadMode() == ScanSource.LocationControl) {
            barcodeEditText.setText("");
            // No row is selected, so there is no location to compare against and the scan is
            // dropped without a message.
            if (selectedLocationCode == null) {
                return;
            }
            if (!selectedLocationCode.equals(barcode)) {
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_51);
                return;
            }
            // The location check passed. Enabling the check button and advancing the mode lets the
            // operator go on to the EAN check or to normal scanning.
            barcodeCheckButton.setEnabled(true);
            readModeController.refresh(false);
        } else if (readModeController.getReadMode() == ScanSource.ButtonBarcodeReadingMethodEANControlMode) {
            barcodeEditText.setText("");
            if (gs1Enabled) {
                // When GS1 parsing is on, only the value BarcodeParser extracts is used. If it
                // yields null, the scan is dropped.
                currentBarcode = BarcodeParser.parse(barcode).getCode();
                if (currentBarcode == null) {
                    barcodeEditText.setText(null);
                    resetSession();
                    return;
                }
            } else {
                currentBarcode = barcode;
            }

            // A selectedIndex of -1, or one past the end of the list, gives null here, and the
            // scan is ignored.
            final ItemRow item = (ItemRow)itemListView.getItemAtPosition(selectedIndex);
            if (item == null) {
                return;
            }
            barcodeLookup = new BarcodeLookupResult(currentBarcode);
            FefoFifoRotaCallback onBarcodeFoundCallBack = new OrderRotaByFefoFifoDialogActivity.FefoFifoRotaCallback() {
                @Override
                public void onSuccess() {
                    // Only an ITEM barcode whose item and variant references equal the selected
                    // row's passes the check. Any other kind gives result_77, and another item
                    // gives message_59.
                    if (barcodeLookup.barcodeKind == BarcodeKind.ITEM) {
                        if (barcodeLookup.itemRef == item.itemRef &&
                                barcodeLookup.variantRef == item.variantRef) {
                            barcodeCheckButton.setEnabled(true);
                            readModeController.refresh(false);
                        } else {
                            DialogHelper.showMessage(activity, R.string.warning, R.string.message_59);
                        }
                    } else {
                        DialogHelper.showMessage(activity, R.string.warning, R.string.result_77);
                    }
                }
            };
            BarcodeFindTask task = new BarcodeFindTask(onBarcodeFoundCallBack);
            task.execute(currentBarcode, item);
        } else {
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise, so the view updates and the task start always happen on the UI thread.
            runOnUiThread(
                    () -> {
                            barcodeEditText.setText("");
                            if (gs1Enabled) {
                                currentBarcode = BarcodeParser.parse(barcode).getCode();
                                if (currentBarcode == null) {
                                    barcodeEditText.setText(null);
                                    resetSession();
                                    return;
                                }
                            } else {
                                currentBarcode = barcode;
                            }

                            final ItemRow item = (ItemRow) itemListView.getItemAtPosition(selectedIndex);
                            if(item == null) {
                                return;
                            }
                            // In lookup mode the barcode is resolved first and the listener gets
                            // the selected row. Otherwise the scan goes straight to submitBarcode
                            // with the activity's route and parameters.
                            if (pickingMode == PickingMode.BARCODE_LOOKUP) {
                                barcodeLookup = new BarcodeLookupResult(currentBarcode);
                                final String barcodeS = currentBarcode;
                                BarcodeFindTask task = new BarcodeFindTask(new FefoFifoRotaListener(this, item));
                                task.execute(barcodeS, item);
                            } else {
                                submitBarcode(route, restParameters, item, currentBarcode);
                            }
                        }
                    );
        }
    }

    /**
     * Shows the current read mode label. The update always runs on the UI thread, like
     * setSerialLotHint.
     */
    private void setReadModeText(final String readModeText) {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                readModeTextView.setText(readModeText);
            }
        }));
    }

    /**
     * Must run before resetBarcodeInput, which needs inputMethodManager, and before RotaSubmitTask
     * can receive result code 92.
     */
    private void initServices() {
        serialLotListener = new SerialLotListener();
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Resets the shared session barcode listener. It is called once a request has finished, or
     * when its error dialog is closed, and on every resume.
     */
    private void resetSession() {
        AppSettings.scanner.start();
    }

    private void setListeners() {
        readModeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the mode label moves the read mode on manually. The forced flag makes
                // the control modes go back to location reading instead of plain barcode reading.
                readModeController.refresh(true);
            }
        });

        readModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the scan as camera-driven, so a successful submission resumes the scanner
                // instead of reloading the list.
                scanRequested = true;
                startBarcodeScan();
                resumeScanner();
            }
        });

        barcodeEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hardware or soft Enter submits the typed text, only on ACTION_DOWN and only when
                // the field is not empty. The matching ACTION_UP returns false.
                if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        processBarcode(barcodeEditText.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        barcodeEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a real tap, where the view is pressed, opens the keyboard. It switches the
                // field to text input and selects all text; resetBarcodeInput later sets it back
                // to TYPE_NULL.
                if (v.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        itemListView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // Tapping a row makes it the selection. updateSelection also puts the read mode
                // back into the location or EAN control mode when that check is enabled, so the
                // check must be done again for the new row.
                selectedIndex = position;
                updateSelection();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads the rows; the current selection is kept when the same
                // row comes back.
                refreshItems();
            }
        });

        // Double tap to switch gs1 barcode mode
        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap flips GS1 parsing. It cannot turn parsing on when the GS1 setting
                // is not 1, because setGs1Mode also requires the setting.
                setGs1Mode(gs1Enabled != true);
                return false;
            }
        });

        barcodeEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch events on the barcode field go to the gesture detector, which is how the
                // double tap is seen.
                return detector.onTouchEvent(event);
            }
        });

        barcodeCheckButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits the selected row's own barcode through the same path as a scan. The
                // control modes disable this button until their check passes.
                ItemRow item = (ItemRow)itemListView.getItemAtPosition(selectedIndex);
                if (item == null) {
                    return;
                }
                processBarcode(item.barcode);
            }
        });


    }

    /**
     * Needs setContentView to have run first. initViewState and setListeners rely on these fields
     * being set.
     */
    private void bindViews() {
        backButton = (Button)findViewById(R.id.backButton);
        readModeButton = (Button)findViewById(R.id.readModeButton);
        itemListView = (ListView)findViewById(R.id.unitTotalListView);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);
        barcodeEditText = (EditText)findViewById(R.id.barcodeEditText);
        selectedItemParentLayout = (LinearLayout)findViewById(R.id.selectedItemParentLayout);
        selectedItemLayout = (LinearLayout)findViewById(R.id.selectedItemLayout);
        sortButton = (ToggleButton)findViewById(R.id.sortButton);
        barcodeCheckButton = (Button)findViewById(R.id.barcodeCheckButton);
        readModeTextView = (TextView)findViewById(R.id.readModeTextView);
        lockPacketButton = (Button)findViewById(R.id.lockPacketButton);
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening on focus, so scanner input lands in the
     * field. Selecting all text means the next input replaces whatever was there.
     */
    private void resetBarcodeInput() {
        barcodeEditText.setInputType(android.text.InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * Starts the load chain: ListColumnsTask fetches the column configuration, then starts
     * ItemsFetchTask when at least one column exists.
     */
    private void loadListColumns() {
        ListColumnsTask task = new ListColumnsTask();
        task.execute(new String[] { });
    }

    /**
     * Missing extras default to 0, false or null, except Branch and Sourceindex, which default to
     * -1. RestParameters is the parcelable list that later submissions edit in place.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        stFicheRef = intent.getIntExtra("Stficheref", 0);
        groupCode = intent.getStringExtra("GroupCode");
        branch = intent.getIntExtra("Branch", -1);
        sourceIndex = intent.getIntExtra("Sourceindex", -1);
        ficheNo = intent.getStringExtra("Ficheno");
        moduleRef = intent.getIntExtra("Moduleref", 0);
        route = intent.getStringExtra("Route");
        restParameters = intent.getParcelableArrayListExtra("RestParameters");
        quickCheck = intent.getBooleanExtra("QuickCheck", false);
        erpTransferExtensionValueEntry = intent.getBooleanExtra("ErpTransferExtensionValueEntryParam", false);
        itemMode = (short)intent.getIntExtra("ItemMode", 0);
        orderLineRef = intent.getIntExtra("Orderlineref", 0);
    }

    /**
     * Shows the progress dialog and reloads all rows from the server.
     */
    private void refreshItems() {
        ItemsFetchTask task = new ItemsFetchTask();
        task.execute(new Boolean[] { true });
    }

    /**
     * Modules 116 and 125 read the ALT setting keys and make partial picking depend on a setting;
     * all other modules always allow partial picking. Location and EAN control apply only when
     * pickingMode is LOCATION_CHECK and OrderSelectionState.pickingType is 1. For example, FEFO_MODE
     * equal to LOCATION_CHECK, LOCATION_CONTROL equal to 1 and pickingType 1 enable location
     * control.
     */
    private void initModes() {
        if (moduleRef == 116 || moduleRef == 125) {
            pickingMode = ParameterCache.getParameter(KeyCodes.FEFO_MODE_ALT);
            locationControlEnabled = ParameterCache.getParameter(KeyCodes.LOCATION_CONTROL_ALT) == 1 && pickingMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1;
            partialEnabled = ParameterCache.getParameter(KeyCodes.PARTIAL_ENABLED_ALT) == 1;
            eanControlEnabled = ParameterCache.getParameter(KeyCodes.EAN_CONTROL_ALT) == 1 && pickingMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1;
        } else {
            pickingMode = ParameterCache.getParameter(KeyCodes.FEFO_MODE);
            locationControlEnabled = ParameterCache.getParameter(KeyCodes.LOCATION_CONTROL) == 1 && pickingMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1;
            partialEnabled = true;
            eanControlEnabled = ParameterCache.getParameter(KeyCodes.EAN_CONTROL) == 1 && pickingMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1;
        }
    }

    /**
     * The scanner object is built and configured only on the first request, with the fiche number
     * and BarcodeCaptureActivity. Later requests only set scanRequested and return early.
     */
    private void startBarcodeScan() {
        scanRequested = true;
        if (barcodeScanner != null) {
            return;
        }
        barcodeScanner = new IntentIntegrator(activity);
        barcodeScanner.setPrompt(ficheNo);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }


    /**
     * ReadModeController starts in Barcode mode. Location control takes priority over EAN control,
     * because refresh later moves from LocationControl to EAN control when both are enabled.
     * setGs1Mode must run after bindViews, because it sets the field hint.
     */
    private void initViewState() {
        readModeController = new ReadModeController();
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        setGs1Mode(true);
        sortButton.setVisibility(View.GONE);
        lockPacketButton.setVisibility(View.GONE);
        if (locationControlEnabled) {
            barcodeCheckButton.setVisibility(View.VISIBLE);
            readModeController.setLocationControlMode();
        } else if (eanControlEnabled) {
            barcodeCheckButton.setVisibility(View.VISIBLE);
            readModeController.setEanControlMode();
        } else if (pickingMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1) {
            barcodeCheckButton.setVisibility(View.VISIBLE);
        } else {
            barcodeCheckButton.setVisibility(View.GONE);
        }
    }

    /**
     * This key selects the column configuration in DesignLoader, and both fill requests send it to
     * the server.
     */
    private void initListViewName() {
        listViewName = "OrderRotaByFefoFifoDialogActivity" + "-ListView";
    }

    /**
     * Looks up the scanned location barcode. If the request throws, doInBackground returns the
     * ConfigEntry it created before the call, with the exception's text as its message.
     */
    private class LocationInfoTask extends AsyncTask<String, Void, ConfigEntry> {
        String barcode = null;

        @Override
        protected ConfigEntry doInBackground(String... params) {
            barcode = params[0];
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("order/locationinfo",
                        new NameValue[] {
                                new NameValue("barcode", barcode)
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result){
            // A location scan is handled here, so the reader is ready for the next barcode.
            AppSettings.scanner.start();
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // On success every row is parsed into a new LocationInfo, so the last row is the one
            // used. A JSON error stops parsing but keeps the rows already read.
            if(result.success) {
                locationInfo = null;
                if (result.data != null) {
                    JSONArray data = (JSONArray)result.data;
                    try {
                        for (int i = 0; i < data.length(); i++) {
                            locationInfo = new LocationInfo();
                            JSONObject item = data.getJSONObject(i);
                            if (!item.isNull("LOGICALREF")) {
                                locationInfo.logicalRef = item.getInt("LOGICALREF");
                            }
                            if (!item.isNull("CODE")) {
                                locationInfo.code = item.getString("CODE");
                            }
                            if (!item.isNull("BARCODE")) {
                                locationInfo.barcode = item.getString("BARCODE");
                            }
                            if (!item.isNull("QUEUENR")) {
                                locationInfo.queueNr = item.getInt("QUEUENR");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // locationInfo is null when this lookup returned no location, so a
                // warning is shown instead of selecting a row.
                if (locationInfo == null) {
                    DialogHelper.showMessage(activity, R.string.warning, R.string.message_34);
                } else {
                    selectItemByLocation(barcode);
                }
                resetBarcodeInput();
            } else {
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Shown as an indeterminate dialog that cannot be cancelled. onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Snapshots the selected row and copies its texts into the detail area. The row view comes
     * from calling the adapter's getView with no convertView and no parent, which builds a
     * separate view just for copying. A null row, for example at index -1, clears the details
     * instead.
     */
    private void updateSelection() {
        ItemRow model = (ItemRow)itemListView.getItemAtPosition(selectedIndex);
        selectedBarcode = (model == null ? null : model.barcode);
        selectedItemCode = (model == null ? null : model.itemCode);
        selectedLocationCode = (model == null ? null : model.locationCode);
        if (model == null) {
            clearSelectedItemViews(selectedItemLayout);
        } else {
            ListAdapter adapter = itemListView.getAdapter();
            ViewGroup view = (ViewGroup)((QueueNumberAdapter)adapter).getView(selectedIndex, null, null);
            fillSelectedItemViews(view);
            if (locationControlEnabled) {
                readModeController.setLocationControlMode();
            } else if (eanControlEnabled) {
                readModeController.setEanControlMode();
            }
        }
    }

    /**
     * Modules 116 and 105 show the fiche number after a label chosen by quickCheck. Module 125
     * shows only the label. Any other module keeps the activity's default title.
     */
    private void updateTitle() {
        String title = null;
        switch (moduleRef) {
            case 116:
            case 105:
                title = String.format("%1$s - %2$s", getString(quickCheck ? R.string.order_rota : R.string.order_rota_by_fefo_fifo), ficheNo);
                break;

            case 125:
                title = String.format("%1$s", getString(R.string.order_rota_by_fefo_fifo));
                break;

            default:
                break;
        }
        if (title != null) {
            setTitle(title.trim());
        }
    }

    private void resumeScanner() {
        if (scanRequested) {
            // scanRequested becomes true only in code that also calls startBarcodeScan, which
            // creates barcodeScanner first, so barcodeScanner is not null here.
            barcodeScanner.initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An accepted amount is submitted only if all four values arrived valid: the extra
        // defaults are 0 for the unit and NaN for the numbers. For example, a missing Convfact2
        // leaves NaN, and nothing is sent.
        if (requestCode == RequestCodes.AMOUNT && resultCode == ResultCodes.AMOUNT_OK) {
            int uomRef = data.getIntExtra("Uomref", 0);
            double amount = data.getDoubleExtra("Amount", Double.NaN);
            double convFact1 = data.getDoubleExtra("Convfact1", Double.NaN);
            double convFact2 = data.getDoubleExtra("Convfact2", Double.NaN);
            String specode = data.getStringExtra("Specode");
            if (uomRef > 0 &&
               !Double.isNaN(amount) &&
               !Double.isNaN(convFact1) &&
               !Double.isNaN(convFact2)) {
                // Only the partial and EAN special code parameters are rewritten here. barcode,
                // locationcode and the selected item and variant keep the values set by the last
                // submitBarcode, so that submission must have run first.
                for (NameValue parameter : restParameters) {
                    String parameterName = parameter.getName();
                    String value = null;
                    if (parameterName.equals("partialUomref")) {
                        value = Integer.toString(uomRef);
                        parameter.setValue(value);
                    } else if (parameterName.equals("partialAmount")) {
                        value = Double.toString(amount);
                        parameter.setValue(value);
                    } else if (parameterName.equals("partialConvfact1")) {
                        value = Double.toString(convFact1);
                        parameter.setValue(value);
                    } else if (parameterName.equals("partialConvfact2")) {
                        value = Double.toString(convFact2);
                        parameter.setValue(value);
                    } else if (parameterName.equals("eanSpecode")) {
                        parameter.setValue(specode);
                    }
                }
                // Resends to the same route with the chosen amount. The result is handled by the
                // same RotaSubmitTask code as a normal scan.
                RotaSubmitTask task = new RotaSubmitTask();
                task.execute(route, restParameters);
            }
        } else if (data != null) {
            // Any other result that carries data is read as a camera scan when it is one, and its
            // text goes through the normal scan path.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(scanResult != null && scanResult.getContents() != null){
                processBarcode(scanResult.getContents());
            }
        } else {
            // No data, for example a cancelled camera scan, ends the camera-driven mode.
            scanRequested = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: readIntentExtras must come before initModes, which needs moduleRef,
        // and bindViews must come before initViewState and setListeners. loadListColumns comes
        // last, because its results need the views and listeners to be in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_rota_dialog);
        activity = this;

        initServices();
        initListViewName();
        readIntentExtras();
        initModes();
        bindViews();
        initViewState();
        setListeners();
        updateTitle();
        resetBarcodeInput();
        loadListColumns();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_order_rota, menu);
        // Order Rota Dialog e bloklama, blok kaldırma yok
        menu.removeItem(R.id.blockMenuItem);
        // Both block menu items are removed, so only the remaining items of menu_order_rota
        // appear.
        menu.removeItem(R.id.unblockMenuItem);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listener delivery while another activity, such as the amount dialog, is in front.
        // onResume starts it again with this activity's handler.
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans from the session listener are routed to onScanResult. The session is then reset so
        // that a pending state from before the pause does not block new scans.
        AppSettings.scanner.setListener((barcode) -> onScanResult(barcode));
        resetSession();
    }

    /**
     * Reacts to result code 92 by showing the serial or lot hint in the barcode field, prompting
     * for a serial or lot scan.
     */
    private class SerialLotListener {
        public void onSerialLot(final Integer itemRef, final Integer variantRef){
            setSerialLotHint(getString(R.string.serial_lot), itemRef, variantRef);
        }
    }

    /**
     * Fetches the column configuration named by listViewName in the background. If it converts to
     * no columns, the rows are never loaded.
     */
    private class ListColumnsTask extends AsyncTask<String, Void, app.model.Setting> {
        @Override
        protected app.model.Setting doInBackground(String... params) {
            return DesignLoader.fetchDesign(listViewName);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(app.model.Setting result){
            listColumns = DesignLoader.parseColumns(activity, result);
            if (listColumns.size() > 0) {
                refreshItems();
            }
        }
    }

    /**
     * Picks the fill request by module: 105 and 116 fill by fiche, and 125 fills by group code,
     * branch and source index. Any other module sends no request and returns the empty
     * ConfigEntry.
     */
    private class ItemsFetchTask extends AsyncTask<Boolean, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Boolean... params) {
            ConfigEntry result = new ConfigEntry();
            try {
                // orderlineref is sent as the text "null" when no order line was given (0 or
                // less). isFefoFifo is the inverse of quickCheck, and sort is always true.
                if (moduleRef == 105 || moduleRef == 116) {
                    result = ApiClient.postForm("order/orderrotafefofifofill",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("moduleref", Integer.toString(moduleRef)),
                                    new NameValue("stficheref", Integer.toString(stFicheRef)),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                    new NameValue("sort", Boolean.toString(true)),
                                    new NameValue("itemMode", Integer.toString(itemMode)),
                                    new NameValue("orderlineref", orderLineRef > 0 ? Integer.toString(orderLineRef) : "null"),
                                    new NameValue("isFefoFifo", Boolean.toString(!quickCheck)),
                                    new NameValue("pickingtype", Integer.toString(OrderSelectionState.pickingType)),
                                    new NameValue("listViewName", listViewName),
                            });
                } else if (moduleRef == 125) {
                    result = ApiClient.postForm("order/orderrotabulksalesfefofifofill",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("groupCode", groupCode),
                                    new NameValue("branch", Integer.toString(branch)),
                                    new NameValue("sourceindex", Integer.toString(sourceIndex)),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                    new NameValue("pickingtype", Integer.toString(OrderSelectionState.pickingType)),
                                    new NameValue("listViewName", listViewName),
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
        protected void onPostExecute(ConfigEntry result){
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            // The old adapter is removed before parsing. If the request failed, the list stays
            // empty and only the warning is shown.
            itemListView.setAdapter(null);
            refreshLayout.setRefreshing(false);

            if(result.success) {
                itemRows = new ArrayList<>();

                if (result.data != null) {
                    JSONArray data = (JSONArray)result.data;

                    boolean columnsSet = false;
                    try {
                        for (int i = 0; i < data.length(); i++) {
                            ItemRow itemRow = new ItemRow();
                            JSONObject item = data.getJSONObject(i);
                            // The detail area is built once per fetch, from the first row's JSON.
                            if (!columnsSet) {
                                showListColumns(listColumns, item);
                                columnsSet = true;
                            }

                            // Some columns are read without being stored. A bad value in any of
                            // them still throws and ends the loop, and the same is true for an
                            // unparseable FEFOFIFODATE. Rows added before that point are kept; the
                            // rest are dropped.
                            if (!item.isNull("STFICHEREF")) {
                                item.getInt("STFICHEREF");
                            }
                            if (!item.isNull("LOCATIONREF")) {
                                itemRow.locationRef = item.getInt("LOCATIONREF");
                            }
                            if (!item.isNull("ITEMREF")) {
                                itemRow.itemRef = item.getInt("ITEMREF");
                            }
                            if (!item.isNull("VARIANTREF")) {
                                itemRow.variantRef = item.getInt("VARIANTREF");
                            }
                            if (!item.isNull("LOCATIONCODE")) {
                                itemRow.locationCode = item.getString("LOCATIONCODE");
                            }
                            if (!item.isNull("BARCODEREF")) {
                                item.getInt("BARCODEREF");
                            }
                            if (!item.isNull("BARCODE")) {
                                itemRow.barcode = item.getString("BARCODE");
                            }
                            if (!item.isNull("FEFOFIFODATE")) {
                                String fefoFifoDateStr = item.getString("FEFOFIFODATE");
                                DateFormatter.parse(fefoFifoDateStr);
                            }
                            if (!item.isNull("ITEMCODE")) {
                                itemRow.itemCode = item.getString("ITEMCODE");
                            }
                            if (!item.isNull("ITEMNAME")) {
                                item.getString("ITEMNAME");
                            }
                            if (!item.isNull("LOCAMOUNT")) {
                                itemRow.locAmount = item.getDouble("LOCAMOUNT");
                            }
                            if (!item.isNull("AMOUNT")) {
                                itemRow.amount = item.getDouble("AMOUNT");
                            }
                            if (!item.isNull("UNITCODE")) {
                                item.getString("UNITCODE");
                            }
                            if (!item.isNull("QUEUENR")) {
                                itemRow.queueNr = item.getInt("QUEUENR");
                            }
                            if (!item.isNull("UOMREF")) {
                                itemRow.uomRef = item.getInt("UOMREF");
                            }
                            if (!item.isNull("CONVFACT1")) {
                                itemRow.convFact1 = item.getDouble("CONVFACT1");
                            }
                            if (!item.isNull("CONVFACT2")) {
                                itemRow.convFact2 = item.getDouble("CONVFACT2");
                            }
                            // The raw JSON is kept on the row so the adapter can show the
                            // configured columns.
                            itemRow.json = item;

                            // rowIndex is 1-based, so the first row gets 1.
                            itemRow.rowIndex = i + 1;
                            // The previously selected row is found again by location code, item
                            // code and barcode together. If it is not found, selectedIndex keeps
                            // its old value and is clamped below.
                            if (selectedLocationCode != null && selectedLocationCode.equals(itemRow.locationCode) &&
                                    selectedItemCode != null && selectedItemCode.equals(itemRow.itemCode) &&
                                    (selectedBarcode == null ? itemRow.barcode == null : selectedBarcode.equals(itemRow.barcode))) {
                                selectedIndex = i;
                            }
                            itemRows.add(itemRow);
                        }
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                selectedItemParentLayout.setVisibility(itemRows.size() > 0 ? View.VISIBLE : View.GONE);
                // Clamp example: an old index of 7 with 5 new rows gives 4, and 0 rows gives -1,
                // which makes updateSelection clear the details.
                selectedIndex = itemRows.size() > selectedIndex ? selectedIndex : itemRows.size() - 1;
                QueueNumberAdapter adapter = new QueueNumberAdapter(activity, R.layout.adapter_order_rota_listview, itemRows, listColumns);
                itemListView.setAdapter(adapter);
                refreshLayout.setRefreshing(false);
                itemListView.setSelection(selectedIndex);
                updateSelection();
            } else {
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Resolves a barcode for the selected row and reports success through its callback. Unlike the
     * other tasks it shows no progress dialog of its own, but it still dismisses one that may be
     * showing.
     */
    private class BarcodeFindTask extends AsyncTask<Object, Void, ConfigEntry> {
        private FefoFifoRotaCallback callback;

        public BarcodeFindTask(FefoFifoRotaCallback callback) {
            this.callback = callback;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result){
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // The session is reset exactly once: here, right away, or in the close handler of an
            // error dialog.
            boolean declareSessionClosed = true;
            if (result.success && result.data != null) {
                JSONArray data = (JSONArray)result.data;

                try {
                    // Only the first row of the answer is read. Its RESULT column decides between
                    // filling barcodeLookup and showing the error dialog for that code.
                    JSONObject item = data.getJSONObject(0);
                    int resultCode = item.getInt("RESULT");
                    if (resultCode == 0) {
                        if (!item.isNull("BARCODEKIND")) {
                            barcodeLookup.barcodeKind = item.getInt("BARCODEKIND");
                        }
                        if (!item.isNull("BARCODETYPE")) {
                            barcodeLookup.barcodeType = item.getInt("BARCODETYPE");

                        }
                        if (!item.isNull("BARCODEREF")) {
                            barcodeLookup.barcodeRef = item.getInt("BARCODEREF");

                        }
                        if (!item.isNull("SLREF")) {
                            barcodeLookup.slRef = item.getInt("SLREF");

                        }
                        if (!item.isNull("UNITBARCODEREF")) {
                            barcodeLookup.unitBarcodeRef = item.getInt("UNITBARCODEREF");

                        }
                        if (!item.isNull("ITEMREF")) {
                            barcodeLookup.itemRef = item.getInt("ITEMREF");

                        }
                        if (!item.isNull("VARIANTREF")) {
                            barcodeLookup.variantRef = item.getInt("VARIANTREF");
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        declareSessionClosed = false;
                        DialogHelper.showResultDialogThen(activity, resultCode, () -> {
                            resetSession();
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After any successful response the field is cleared and made ready for the next
                // scan, even when the lookup answered with an error code.
                barcodeEditText.setText(null);
                resetBarcodeInput();
            } else {
                if (result.message != null) {
                    declareSessionClosed = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                        resetSession();
                    });
                }
            }
            if (declareSessionClosed) {
                resetSession();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Besides the barcode, the selected row's item and variant references are sent, so the
            // server can resolve the barcode for that line.
            String barcode = (String)params[0];
            ItemRow itemRow = (ItemRow)params[1];

            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("order/barcodefind",
                        new NameValue[] {
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("barcode", barcode),
                                new NameValue("selectedItemref", Integer.toString(itemRow.itemRef)),
                                new NameValue("selectedVariantref", Integer.toString(itemRow.variantRef))
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }
    }

    /**
     * Sends restParameters to the route and acts on the result code in the first element of the
     * answer. Code 0 means accepted. Codes 11 and 41 ask for an amount. Code 92 asks for a serial
     * or lot. Any other code opens an error dialog.
     */
    private class RotaSubmitTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result){
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            boolean declareSessionClosed = true;
            if(result.success) {
                if (result.data != null) {
                    JSONArray data = (JSONArray)result.data;

                    try {
                        int resultCode = data.getInt(0);
                        switch (resultCode) {
                            case 0:
                                ArrayList<Integer> lineRefs = new ArrayList<>();
                                // When ERP transfer extension value entry is on and the second
                                // element lists line references, the transfer dialog opens and
                                // camera resumption is cancelled.
                                if (erpTransferExtensionValueEntry) {
                                    if (data.length() > 1) {
                                        JSONArray array = data.getJSONArray(1);
                                        for (int j = 0; j < array.length(); j++) {
                                            lineRefs.add(array.getInt(j));
                                        }
                                        if (lineRefs.size() > 0) {
                                            openErpTransferDialog(lineRefs);
                                        }
                                        scanRequested = false;
                                    }
                                }
                                // For camera-driven scans the scanner resumes and the method
                                // returns at once. This skips both the list reload and the session
                                // reset below.
                                if (scanRequested) {
                                    resumeScanner();
                                    return;
                                }
                                break;
                            case 11:
                            case 41:
                                // At least three elements are required: the product row, the unit
                                // list and, optionally, a location list as the fourth element.
                                // With fewer elements the amount dialog is not opened, and the
                                // list still reloads.
                                if (data.length() >= 3) {
                                    JSONObject item = data.getJSONObject(1);
                                    ProductDetails productDetails = new ProductDetails();
                                    if (!item.isNull("BARCODEKIND")) {
                                        productDetails.barcodeKind = (short)item.getInt("BARCODEKIND");
                                    }
                                    if (!item.isNull("BARCODETYPE")) {
                                        productDetails.barcodeType = (short)item.getInt("BARCODETYPE");
                                    }
                                    if (!item.isNull("LSTAMOUNT")) {
                                        productDetails.lstAmount = item.getDouble("LSTAMOUNT");
                                    }
                                    if (!item.isNull("AMOUNTISONE")) {
                                        productDetails.amountIsOne = item.getBoolean("AMOUNTISONE");
                                    }
                                    if (!item.isNull("CHECKTYPE")) {
                                        productDetails.checkType = item.getInt("CHECKTYPE");
                                    }
                                    if (!item.isNull("LOCATIONOUT")) {
                                        productDetails.locationOut = item.getBoolean("LOCATIONOUT");
                                    }
                                    if (!item.isNull("ORDERUOMREF")) {
                                        productDetails.orderUomRef = item.getInt("ORDERUOMREF");
                                    }
                                    if (!item.isNull("BARCODE")) {
                                        productDetails.barcode = item.getString("BARCODE");
                                    }
                                    if (!item.isNull("ITEMCODE")) {
                                        productDetails.itemCode = item.getString("ITEMCODE");
                                    }
                                    if (!item.isNull("ITEMNAME")) {
                                        productDetails.itemName = item.getString("ITEMNAME");
                                    }

                                    JSONArray unitArray = data.getJSONArray(2);

                                    ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<>();
                                    for (int i = 0; i < unitArray.length(); i++) {
                                        JSONObject jsonUnitCodeInfo = unitArray.getJSONObject(i);
                                        UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                        if (!jsonUnitCodeInfo.isNull("LOGICALREF")) {
                                            unitCodeInfo.logicalRef = jsonUnitCodeInfo.getInt("LOGICALREF");
                                        }
                                        if (!jsonUnitCodeInfo.isNull("CODE")) {
                                            unitCodeInfo.code = jsonUnitCodeInfo.getString("CODE");
                                        }
                                        if (!jsonUnitCodeInfo.isNull("MAINUNIT")) {
                                            unitCodeInfo.mainUnit = (short)jsonUnitCodeInfo.getInt("MAINUNIT");
                                        }
                                        if (!jsonUnitCodeInfo.isNull("CONVFACT1")) {
                                            unitCodeInfo.convFact1 = jsonUnitCodeInfo.getDouble("CONVFACT1");
                                        }
                                        if (!jsonUnitCodeInfo.isNull("CONVFACT2")) {
                                            unitCodeInfo.convFact2 = jsonUnitCodeInfo.getDouble("CONVFACT2");
                                        }
                                        if (!jsonUnitCodeInfo.isNull("ORDERUNIT")) {
                                            unitCodeInfo.orderUnit = jsonUnitCodeInfo.getInt("ORDERUNIT");
                                        }
                                        if (!jsonUnitCodeInfo.isNull("DEFAULTUNIT")) {
                                            unitCodeInfo.defaultUnit = jsonUnitCodeInfo.getInt("DEFAULTUNIT");
                                        }
                                        if (!jsonUnitCodeInfo.isNull("OAMOUNT")) {
                                            unitCodeInfo.oAmount = jsonUnitCodeInfo.getDouble("OAMOUNT");
                                        }
                                        Parcel parcel = Parcel.obtain();
                                        unitCodeInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        unitCodeInfos.add(unitCodeInfo);
                                    }

                                    ArrayList<LocationInfo> locationInfos = new ArrayList<>();
                                    // A location list gets a first prompt entry with logicalRef -1
                                    // ahead of the real locations. For example, two real locations
                                    // give a list of size 3.
                                    if (data.length() == 4) {
                                        JSONArray locationArray = data.getJSONArray(3);
                                        LocationInfo locationInfo = new LocationInfo();
                                        locationInfo.logicalRef = -1;
                                        locationInfo.code = "Seçiniz..";
                                        locationInfos.add(locationInfo);
                                        for (int i = 0; i < locationArray.length(); i++) {
                                            JSONObject jsonLocationInfo = locationArray.getJSONObject(i);
                                            locationInfo = new LocationInfo();
                                            if (!jsonLocationInfo.isNull("LOGICALREF")) {
                                                locationInfo.logicalRef = jsonLocationInfo.getInt("LOGICALREF");
                                            }
                                            if (!jsonLocationInfo.isNull("CODE")) {
                                                locationInfo.code = jsonLocationInfo.getString("CODE");
                                            }
                                            if (!jsonLocationInfo.isNull("BARCODE")) {
                                                locationInfo.barcode = jsonLocationInfo.getString("BARCODE");
                                            }
                                            if (!jsonLocationInfo.isNull("AMOUNT")) {
                                                locationInfo.amount = jsonLocationInfo.getDouble("AMOUNT");
                                            }
                                            Parcel parcel = Parcel.obtain();
                                            locationInfo.writeToParcel(parcel, 0);
                                            parcel.recycle();
                                            locationInfos.add(locationInfo);
                                        }
                                    }
                                    // && binds tighter than ||, so the dialog opens for an ITEM
                                    // barcode, or for a UNIT barcode that has stock (lstAmount
                                    // above 0) or at least one real location. For example, a UNIT
                                    // barcode with lstAmount 0 and two locations opens it; with no
                                    // locations, message_56 is shown instead.
                                    if (!unitCodeInfos.isEmpty() &&
                                            (productDetails.barcodeKind == BarcodeKind.ITEM ||
                                                    productDetails.barcodeType == BarcodeType.UNIT &&
                                                            (productDetails.lstAmount > 0.0 || locationInfos.size() > 1))
                                    ) {
                                        openAmountDialog(true, productDetails.lstAmount, productDetails.barcodeKind, productDetails.barcodeType, productDetails.amountIsOne, productDetails.orderUomRef, false, productDetails.checkType, productDetails.locationOut, unitCodeInfos, locationInfos, productDetails.barcode, productDetails.itemCode, productDetails.itemName);
                                    } else {
                                        declareSessionClosed = false;
                                        DialogHelper.showTextDialogThen(activity, getString(R.string.message_56), () -> {
                                            resetSession();
                                        });
                                    }
                                }
                                break;
                            case 92:
                                // The serial or lot answer must carry ITEMREF and VARIANTREF in
                                // the second element; getInt throws if either is missing, which
                                // ends the handling there.
                                JSONObject scanLotData = data.getJSONObject(1);
                                Integer selectedItemRef = scanLotData.getInt("ITEMREF");
                                Integer selectedVariantRef = scanLotData.getInt("VARIANTREF");
                                serialLotListener.onSerialLot(selectedItemRef, selectedVariantRef);
                                break;
                            default:
                                declareSessionClosed = false;
                                DialogHelper.showResultDialogThen(activity, resultCode, () -> {
                                    resetSession();
                                });
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The list reloads after every successful response, except the camera early return
                // above, so amounts and selection reflect the server's new state.
                ItemsFetchTask task = new ItemsFetchTask();
                task.execute(new Boolean[] { true });
            } else {
                if (result.message != null) {
                    declareSessionClosed = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                        resetSession();
                    });
                    // A failed request clears the field so the same scan can be made again.
                    barcodeEditText.setText(null);
                    resetBarcodeInput();
                }
            }
            if (declareSessionClosed) {
                resetSession();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            String url = (String)params[0];
            ArrayList<NameValue> parameters = (ArrayList<NameValue>)params[1];
            // The parameters are sent in the list's current order, with the values the caller
            // wrote just before starting the task.
            final NameValue[] args = parameters.toArray(new NameValue[parameters.size()]);

            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm(url, args);
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Holds the current read mode and moves it on. Barcode goes to LocationBarcode.
     * LocationBarcode goes to LocationControl, EAN control or Barcode, depending on which checks
     * are enabled. From EAN control, and from LocationControl when EAN control is off, a forced
     * refresh goes back to LocationBarcode and an unforced one goes to Barcode.
     */
    private class ReadModeController {
        private ScanSource readMode;

        public ReadModeController() {
            // Every controller starts in general barcode mode; initViewState then switches it to a
            // control mode when one is enabled.
            setBarcodeMode();
        }

        public ScanSource getReadMode() {
            return readMode;
        }

        public void refresh(boolean forceRefresh) {
            switch (readMode) {
                case LocationControl:
                    // After location control, EAN control follows when it is enabled, whether or
                    // not the refresh was forced.
                    if (eanControlEnabled) {
                        setEanControlMode();
                    } else {
                        if (forceRefresh) {
                            setLocationBarcodeMode();
                        } else {
                            setBarcodeMode();
                        }
                    }
                    break;
                case Barcode:
                    setLocationBarcodeMode();
                    break;
                case LocationBarcode:
                    if (locationControlEnabled) {
                        setLocationControlMode();
                    } else if (eanControlEnabled) {
                        setEanControlMode();
                    } else {
                        setBarcodeMode();
                    }
                    break;
                case ButtonBarcodeReadingMethodEANControlMode:
                    if (forceRefresh) {
                        setLocationBarcodeMode();
                    } else {
                        setBarcodeMode();
                    }
                    break;
            }
        }

        /**
         * Disables the check button until the scanned item matches the selected row;
         * processBarcode enables it again.
         */
        public void setEanControlMode() {
            readMode = ScanSource.ButtonBarcodeReadingMethodEANControlMode;
            setReadModeText(getString(R.string.button_read_mode_ean_control));
            barcodeCheckButton.setEnabled(false);
        }

        /**
         * The general mode leaves the check button's enabled state as it is.
         */
        public void setBarcodeMode() {
            readMode = ScanSource.Barcode;
            setReadModeText(getString(R.string.read_mode_general));
        }

        public void setLocationBarcodeMode() {
            readMode = ScanSource.LocationBarcode;
            setReadModeText(getString(R.string.read_mode_location_barcode));
        }

        /**
         * Disables the check button until a scan equals the selected row's location code.
         */
        public void setLocationControlMode() {
            readMode = ScanSource.LocationControl;
            setReadModeText(getString(R.string.read_mode_location_control));
            barcodeCheckButton.setEnabled(false);
        }
    }
}
