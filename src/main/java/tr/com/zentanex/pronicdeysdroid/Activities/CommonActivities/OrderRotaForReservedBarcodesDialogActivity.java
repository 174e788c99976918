/*
 * Shows the reserved-barcode rows of one fiche, or of one bulk-sales group, and turns each barcode
 * scan into a server request for the selected row. onCreate reads the intent extras and settings
 * flags, then loads the column configuration, which in turn loads the rows. Scans arrive from the
 * shared scanner, from activity results or from Enter in the edit box, and all go through
 * handleBarcode. That method dispatches on ReadModeController's current mode to a location lookup,
 * a location check, an EAN check, or a route call through RotaExecuteTask using restParameters
 * filled from the selected row. Amount and ERP-transfer dialogs report back through
 * onActivityResult, and each completed request reloads the rows.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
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

import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.enums.PickingMode;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;
import app.orders.enums.ScanSource;

import app.orders.model.ConfigEntry;
import app.orders.model.ItemRow;
import app.model.Invoice;
import app.orders.model.LocationInfo;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DateFormatter;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;

public class OrderRotaForReservedBarcodesDialogActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the Context for every dialog, task and intent
     * opened from here.
     */
    Activity context;
    /**
     * Request parameters for the route call. Entry values are overwritten in place before every
     * RotaExecuteTask, so a value stays until a later step sets or nulls it again.
     */
    ArrayList<NameValue> restParameters;
    private EditText barcodeEditText;
    /**
     * The fiche reference is sent when loading rows for modules 105 and 116. groupCode, branch and
     * sourceIndex are used only for module 125.
     */
    private int ficheRef;
    private String ficheNo;
    private String groupCode;
    private int branch;
    private int sourceIndex;
    /**
     * Position of the selected row in listView. After a reload of an empty list it becomes -1, and
     * getItemAtPosition then yields null, which every caller checks.
     */
    private int selectedIndex;
    /**
     * The barcode, item code and location code of the selected row are copied here by
     * updateSelection. The reload uses them to find the same row again, and location control
     * compares scans against selectedLocationCode.
     */
    private String selectedBarcode;
    private String selectedItemCode;
    private String selectedLocationCode;
    /**
     * Result of the last location lookup. A later lookup that returns no rows sets it to null.
     */
    private LocationInfo selectedLocation;
    private Button backButton;
    private Button readModeButton;
    private TextView readModeTextView;
    private ToggleButton sortButton;
    private Button barcodeCheckButton;
    private Button lockPacketButton;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout selectedItemLayout;
    private LinearLayout selectedItemParentLayout;
    private ListView listView;
    private InputMethodManager inputMethodManager;
    //scan
    private IntentIntegrator barcodeCapture;
    /**
     * True only while the gs1128 setting is 1 and the user has not switched it off by a double
     * tap. When true, scans are first parsed by BarcodeParser.
     */
    private boolean gs1Enabled;
    /**
     * Set when the camera capture is started. While it is true, a successful route call re-invokes
     * the capture instead of reloading the list.
     */
    private boolean captureRequested;
    /**
     * Enables the EAN control step and requires button read mode with picking type 1. Despite the
     * name, barcodeControlEnabled drives the location control step.
     */
    private boolean locationBarcodeEnabled;
    private boolean barcodeControlEnabled;
    //fieldsConfig
    private String listViewName;
    private ArrayList<Invoice> headerColumns;
    //rows
    private ArrayList<ItemRow> resultRows;
    //progressDialog
    private ProgressDialog progressDialog;

    /**
     * Lets applyBarcodeToRows send partial amount fields when a row's location amount exceeds its
     * amount. Outside modules 116 and 125 it is always true.
     */
    private boolean partialAllowed;

    private SerialLotNotifier serialLotNotifier;

    /**
     * Integer read method from settings, compared with ReadModes constants. It is kept apart from
     * the ScanSource state held by readModeController.
     */
    private int readMode;

    private int moduleRef;

    /**
     * Endpoint name that RotaExecuteTask posts restParameters to. It comes from the Route extra.
     */
    String route;

    private boolean erpTransferExtensionEnabled;
    private ReadModeController readModeController;
    /**
     * The scanned value after optional GS1 parsing. It shadows the parameters of the same name,
     * which is why handleBarcode writes this.barcodeValue explicitly.
     */
    String barcodeValue;

    /**
     * Shared result holder. It is replaced before each barcodefind request and filled in
     * BarcodeFindTask.onPostExecute before the listener runs.
     */
    BarcodeInfo barcodeInfo;

    /**
     * Writes the extras shared by dialogs launched for a finished route call.
     * openErpTransferDialog passes 1 as the field type.
     */
    private void putRotaExtras(Intent intent,
                               ArrayList<Integer> stlineRefs,
                               int fieldType) {
        intent.putExtra("Stficheref", ficheRef);
        intent.putExtra("Stlinerefs", stlineRefs);
        intent.putExtra("TerminalModuleref", moduleRef);
        intent.putExtra("FieldType", fieldType);
        intent.putExtra("Ficheno", ficheNo);
    }

    /**
     * Walks a rendered list-row view recursively. For every leaf it copies the text into the view
     * of selectedItemLayout that has the same tag, so only tagged views present in both layouts
     * change. Every leaf must be a TextView, because of the cast.
     */
    private void fillTextViews(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View currentView = viewGroup.getChildAt(index);
            if (currentView instanceof ViewGroup) {
                fillTextViews((ViewGroup) currentView);
            } else {
                Object columnName = currentView.getTag();
                TextView existingTextView = (TextView) selectedItemLayout.findViewWithTag(columnName);
                if (existingTextView != null)
                    existingTextView.setText(((TextView) currentView).getText());
            }
        }
    }

    /**
     * Both the stored setting and the argument must allow GS1. If the setting is 1 and a double
     * tap calls this with false, the flag turns false and the hint clears; if the setting is 0,
     * toggling can never turn it on.
     */
    private void setGs1Mode(Boolean isEnable) {
        gs1Enabled = ParameterCache.getParameter(KeyCodes.gs1128Barcode) == 1 && isEnable;
        if (gs1Enabled)
            barcodeEditText.setHint(R.string.gs1128);
        else
            barcodeEditText.setHint("");
    }

    private void setSerialLotHint(String displayText, Integer itemRef, Integer variantRef) {
        // The Thread wrapper is only a Runnable here: runOnUiThread calls its run on the UI
        // thread, and no separate thread is started.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                barcodeEditText.setHint(displayText);
            }
        }));
    }

    /**
     * Used when the route call answers with result 92, to show the serial/lot hint in the barcode
     * box.
     */
    private class SerialLotNotifier {

        public void notifySerialLot(Integer itemRef, Integer variantRef) {
            setSerialLotHint(getString(R.string.serial_lot), itemRef, variantRef);
        }
    }

    /**
     * Prepares restParameters from the selected row and the scanned value, then posts them to rota
     * asynchronously. Without a route or a row, it only resets the scanner.
     */
    void applyBarcodeToRows(String rota,
                                    ArrayList<NameValue> restParameters,
                                    ItemRow selectedItem,
                                    String barcodeValue) {

        // Stops with warning message_30 when the scan differs from the row's own barcode while the
        // row is partial. For example, with locAmount 10, amount 4, row barcode A and scan B, no
        // request is sent.
        if (selectedItem.barcode != null && !selectedItem.barcode.equals(barcodeValue) && selectedItem.locAmount > selectedItem.amount) {
            DialogHelper.showMessage(context, R.string.warning, R.string.message_30);
            return;
        }

        if (rota != null && selectedItem != null) {
            for (NameValue nameValue : restParameters) {
                String key = nameValue.getName();
                if (key.equals("barcode")) {
                    nameValue.setValue(barcodeValue);
                } else if (key.equals("locationcode")) {
                    nameValue.setValue(selectedItem.locationCode);

                } else if (key.equals("eanSpecode")) {
                    // The EAN special code is always cleared for a direct scan. Only an accepted
                    // amount dialog result fills it in onActivityResult.
                    nameValue.setValue(null);
                }
                // Partial fields carry the row's own unit and amount only when partial picking is
                // allowed and the location holds more than the row needs. For example, locAmount
                // 10 and amount 4 send partialAmount 4.0. In every other case they are nulled, so
                // values from an earlier amount dialog are not sent again.
                if (partialAllowed && selectedItem.locAmount > selectedItem.amount && selectedItem.barcode != null) {
                    if (key.equals("partialUomref")) {
                        nameValue.setValue(Integer.toString(selectedItem.uomRef));
                    } else if (key.equals("partialAmount")) {
                        nameValue.setValue(Double.toString(selectedItem.amount));
                    } else if (key.equals("partialConvfact1")) {
                        nameValue.setValue(Double.toString(selectedItem.convFact1));
                    } else if (key.equals("partialConvfact2")) {
                        nameValue.setValue(Double.toString(selectedItem.convFact2));
                    }
                } else {
                    if (key.equals("partialUomref") || key.equals("partialAmount") || key.equals("partialConvfact1") || key.equals("partialConvfact2")) {
                        nameValue.setValue(null);
                    }
                }
                if (key.equals("selectedItemref")) {
                    nameValue.setValue(Integer.toString(selectedItem.itemRef));

                } else if (key.equals("selectedVariantref")) {
                    nameValue.setValue(Integer.toString(selectedItem.variantRef));
                }
            }
            // The same list object is handed to the task, so later changes to restParameters
            // before the post runs would be sent too.
            new RotaExecuteTask().execute(rota, restParameters);
        } else {
            clearPendingState();
        }
    }

    private void openErpTransferDialog(ArrayList<Integer> stlineRefs) {
        Intent intent = new Intent(context, ErpTransferExtensionDialogActivity.class);
        putRotaExtras(intent, stlineRefs, 1);
        startActivityForResult(intent, RequestCodes.erpTransferExtension);
    }

    /**
     * Rebuilds the detail header from the column configuration and one JSON row. The reload calls
     * it once, with the first row.
     */
    private void fillSelectedItem(ArrayList<Invoice> columns, JSONObject jsonItemRow) {
        selectedItemLayout.removeAllViewsInLayout();
        FormBuilder.buildFields(context, selectedItemLayout, columns, jsonItemRow, true);
    }

    /**
     * Opens the amount entry dialog for a barcode that needs more input. The result comes back in
     * onActivityResult under RequestCodes.amountDialog, and DefaultLocation is left out when no
     * row is selected.
     */
    private void openAmountDialog(boolean checkAmount,
                                  double maxAmount,
                                  int barcodeKind,
                                  int barcodeType,
                                  boolean amountIsOne,
                                  int orderUomref,
                                  boolean useSpecode,
                                  int checkType,
                                  boolean isLocationOut,
                                  ArrayList<UnitCodeInfo> unitCodeInfos,
                                  ArrayList<LocationInfo> locationInfos,
                                  String barcodeValue,
                                  String itemCode,
                                  String itemName) {
        ItemRow selectedItem = (ItemRow)
                listView.getItemAtPosition(selectedIndex);

        Intent amountDialogIntent = new Intent(context, AmountDialogActivity.class);
        amountDialogIntent.putExtra("CheckAmount", checkAmount);
        amountDialogIntent.putExtra("MaxAmount", maxAmount);
        amountDialogIntent.putExtra("BarcodeKind", barcodeKind);
        amountDialogIntent.putExtra("BarcodeType", barcodeType);
        amountDialogIntent.putExtra("AmountIsOne", amountIsOne);
        amountDialogIntent.putExtra("OrderUomref", orderUomref);
        amountDialogIntent.putExtra("UseSpecode", useSpecode);
        amountDialogIntent.putExtra("CheckType", checkType);
        amountDialogIntent.putExtra("LocationOut", isLocationOut);
        amountDialogIntent.putExtra("UnitCodeInfos", unitCodeInfos);
        amountDialogIntent.putExtra("LocationInfos", locationInfos);
        if (selectedItem != null) amountDialogIntent.putExtra("DefaultLocation", selectedItem.locationCode);
        amountDialogIntent.putExtra("Barcode", barcodeValue);
        amountDialogIntent.putExtra("ItemCode", itemCode);
        amountDialogIntent.putExtra("ItemName", itemName);

        startActivityForResult(amountDialogIntent, RequestCodes.amountDialog);
    }


    /**
     * Blanks every leaf under the group recursively. Each non-group child is assumed to be a
     * TextView.
     */
    private void clearTextViews(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View currentView = viewGroup.getChildAt(index);
            if (currentView instanceof ViewGroup) {
                clearTextViews((ViewGroup) currentView);
            } else {
                ((TextView) currentView).setText(null);
            }
        }
    }

    /**
     * Callback for the shared scanner registered in onResume. It resets keyboard and focus before
     * the code is processed.
     */
    private void onScanResult(String code) {
        prepareBarcodeInput();
        handleBarcode(code);
    }

    /**
     * Selects the first row that fits the scanned location and advances the read mode. An empty
     * barcode, no rows or no match ends with warning message_35.
     */
    private void selectItemByLocation(String locationBarcode) {
        boolean locationFound = false;
        if (resultRows != null) {
            int index = -1;
            if (!locationBarcode.equals("")) {
                for (ItemRow item : resultRows) {
                    index++;
                    // With a queue number, the first row whose queue number is at least the
                    // location's is taken. For rows with queue numbers 3, 5 and 8 and a location
                    // queue of 4, index 1 is selected. Without a queue number, the location refs
                    // must be equal.
                    if (selectedLocation.queueNr != null) {
                        if (item.queueNr != null && !(item.queueNr.intValue() < selectedLocation.queueNr.intValue())) {
                            selectedIndex = index;
                            listView.setSelection(selectedIndex);
                            updateSelection();
                            // updateSelection has just reset the mode, so this moves one step on
                            // from it. With both control flags on, the mode goes from
                            // LocationControl to EAN control. With only the EAN flag on, it goes
                            // from EAN control back to Barcode.
                            readModeController.updateReadMode(false);
                            locationFound = true;
                            break;
                        }
                    } else {
                        if (item.locationRef == selectedLocation.logicalRef) {
                            selectedIndex = index;
                            listView.setSelection(selectedIndex);
                            updateSelection();
                            readModeController.updateReadMode(false);
                            locationFound = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!locationFound) {
            DialogHelper.showMessage(context, R.string.warning, R.string.message_35);
        }
    }

    private void fetchLocationInfo(String barcodeValue) {
        new LocationInfoTask().execute(barcodeValue);
    }

    /**
     * Looks up a scanned location barcode through order/locationinfo. The barcode is kept in a
     * task field so onPostExecute can pass it to selectItemByLocation.
     */
    private class LocationInfoTask extends AsyncTask<String, Void, ConfigEntry> {

        String barcodeValue = null;

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            // A location scan is handled here, so the reader is ready for the next barcode.
            AppSettings.scanner.start();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (response.success) {
                selectedLocation = null;
                if (response.data != null) {
                    JSONArray jsonArray = (JSONArray) response.data;
                    try {
                        // A new LocationInfo is created for every element, so the last element
                        // wins. An empty array leaves selectedLocation null.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            selectedLocation = new LocationInfo();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (!jsonObject.isNull("LOGICALREF"))
                                selectedLocation.logicalRef =
                                        jsonObject.getInt("LOGICALREF");
                            if (!jsonObject.isNull("CODE"))
                                selectedLocation.code =
                                        jsonObject.getString("CODE");
                            if (!jsonObject.isNull("BARCODE"))
                                selectedLocation.barcode =
                                        jsonObject.getString("BARCODE");
                            if (!jsonObject.isNull("QUEUENR"))
                                selectedLocation.queueNr =
                                        jsonObject.getInt("QUEUENR");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (selectedLocation == null) {
                    DialogHelper.showMessage(context, R.string.warning, R.string.message_34);
                } else {
                    selectItemByLocation(barcodeValue);
                }
                // The barcode box is reset only on success. A failed response just shows its error
                // text, if there is any.
                prepareBarcodeInput();
            } else {
                if (response.message != null)
                    DialogHelper.showMessage(context, R.string.warning, response.message);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows an indeterminate, non-cancelable progress dialog, which onPostExecute
            // dismisses.
            progressDialog = ProgressDialog.show(context, context
                            .getResources().getString(R.string.loading),
                    context.getResources().getString(R.string.please_wait), true,
                    false);
        }

        @Override
        protected ConfigEntry doInBackground(String... args) {
            barcodeValue = args[0];
            ConfigEntry response = new ConfigEntry();
            try {
                // Any exception is printed and the ConfigEntry is returned with the exception's
                // text as its message, so onPostExecute always gets a non-null response.
                response = ApiClient.postForm("order/locationinfo",
                        new NameValue[]{
                                new NameValue("barcode", barcodeValue)
                        });
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

    }

    //region LOGIC

    private void handleBarcode(String barcodeValue) {
        // Location barcode mode: the box is cleared and the scan is looked up as a location, not
        // as an item.
        if (readModeController.getReadMode() == ScanSource.LocationBarcode) {
            barcodeEditText.setText("");
            fetchLocationInfo(barcodeValue);
        } else if (readModeController.getReadMode() == ScanSource.LocationControl) {
            // Location control mode: the scan must equal the selected row's location code exactly.
            // A match enables the check button and advances the mode, a mismatch shows message_51,
            // and with no selected row the scan is ignored.
            barcodeEditText.setText("");
            if (selectedLocationCode == null) return;
            if (selectedLocationCode.equals(barcodeValue)) {
                barcodeCheckButton.setEnabled(true);
                readModeController.updateReadMode(false);
            } else {
                DialogHelper.showMessage(context, R.string.warning, R.string.message_51);
            }
        } else if (readModeController.getReadMode() == ScanSource.ButtonBarcodeReadingMethodEANControlMode) {
            // EAN control mode: the scan is normalised, and a failed GS1 parse drops it. It is
            // then resolved through barcodefind and must belong to the selected row's item and
            // variant.
            barcodeEditText.setText("");
            if (gs1Enabled) {
                this.barcodeValue = BarcodeParser.parse(barcodeValue).getCode();
                if (this.barcodeValue == null) {
                    barcodeEditText.setText(null);
                    clearPendingState();
                    return;
                }
            } else {
                this.barcodeValue = barcodeValue;
            }
            ItemRow item = (ItemRow)
                    listView.getItemAtPosition(selectedIndex);
            if(item == null) return;
            barcodeInfo = new BarcodeInfo(this.barcodeValue);
            // This listener runs only when the server answers RESULT 0 and barcodeInfo has been
            // filled.
            new BarcodeFindTask(new OnCompleteListener() {
                @Override
                public void onComplete() {
                    if (barcodeInfo.barcodeKind == BarcodeKind.item) {
                        // A match needs both the item ref and the variant ref of the row. A match
                        // enables the check button and advances the mode, another item gives
                        // message_59, and a non-item barcode gives result_77.
                        if (barcodeInfo.itemRef == item.itemRef
                                && barcodeInfo.variantRef == item.variantRef) {
                            barcodeCheckButton.setEnabled(true);
                            readModeController.updateReadMode(false);
                            return;
                        }
                        DialogHelper.showMessage(context, R.string.warning, R.string.message_59);
                    }else{
                        DialogHelper.showMessage(context, R.string.warning, R.string.result_77);
                    }
                }
            }).execute(this.barcodeValue, item);


        } else {
            // Default mode is processed on the UI thread, because it reads the list and clears the
            // edit box.
            runOnUiThread(() -> {
                barcodeEditText.setText("");
                if (gs1Enabled) {
                    this.barcodeValue = BarcodeParser.parse(barcodeValue).getCode();
                    if (this.barcodeValue == null) {
                        barcodeEditText.setText(null);
                        clearPendingState();
                        return;
                    }
                } else {
                    this.barcodeValue = barcodeValue;
                }
                ItemRow selectedItem = (ItemRow)
                        listView.getItemAtPosition(selectedIndex);
                if(selectedItem == null) return;
                // In barcode-find read mode the scan is first resolved by the server and then
                // handed to ReservedBarcodesRotaListener. Otherwise it goes straight to the route
                // call.
                if (readMode == PickingMode.BARCODE_LOOKUP) {
                    barcodeInfo = new BarcodeInfo(this.barcodeValue);
                    new BarcodeFindTask(new ReservedBarcodesRotaListener(this, selectedItem))
                            .execute(this.barcodeValue, selectedItem);
                } else {
                    applyBarcodeToRows(route, restParameters, selectedItem, this.barcodeValue);
                }
            });
        }
    }

    /**
     * Resolves a barcode against the selected row through order/barcodefind. Arguments are the
     * barcode string, then the ItemRow. Only RESULT 0 copies the non-null fields into barcodeInfo
     * and calls the listener.
     */
    private class BarcodeFindTask extends AsyncTask<Object, Void, ConfigEntry> {

        private OnCompleteListener listener;

        public BarcodeFindTask(OnCompleteListener listener) {
            this.listener = listener;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            // The scanner is reset exactly once: either at the end of this method, or from a
            // dialog's dismiss callback when isDone was cleared.
            boolean isDone = true;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (response.success && response.data != null) {
                JSONArray jsonArray = (JSONArray) response.data;
                try {
                    JSONObject jsonObject =
                            jsonArray.getJSONObject(0);
                    int result = jsonObject.getInt("RESULT");
                    if (result == 0) {
                        if (!jsonObject.isNull("BARCODEKIND"))
                            barcodeInfo.barcodeKind =
                                    jsonObject.getInt("BARCODEKIND");

                        if (!jsonObject.isNull("BARCODETYPE"))
                            barcodeInfo.barcodeType =
                                    jsonObject.getInt("BARCODETYPE");

                        if (!jsonObject.isNull("BARCODEREF"))
                            barcodeInfo.barcodeRef =
                                    jsonObject.getInt("BARCODEREF");
                        if (!jsonObject.isNull("SLREF"))
                            barcodeInfo.slRef =
                                    jsonObject.getInt("SLREF");

                        if (!jsonObject.isNull("UNITBARCODEREF"))
                            barcodeInfo.unitBarcodeRef =
                                    jsonObject.getInt("UNITBARCODEREF");

                        if (!jsonObject.isNull("ITEMREF"))
                            barcodeInfo.itemRef =
                                    jsonObject.getInt("ITEMREF");

                        if (!jsonObject.isNull("VARIANTREF"))
                            barcodeInfo.variantRef =
                                    jsonObject.getInt("VARIANTREF");

                        if (listener != null) listener.onComplete();

                    } else {
                        // For a nonzero RESULT, DialogHelper maps the code to a message, and
                        // closing it resets the scanner.
                        isDone = false;
                        DialogHelper.showResultDialogThen(context, result, () -> {
                            clearPendingState();
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After any successful response, the box is cleared and refocused, whatever the
                // RESULT was.
                barcodeEditText.setText(null);
                prepareBarcodeInput();
            } else {
                // A failure without error text shows nothing and falls through to the immediate
                // scanner reset.
                if (response.message != null) {
                    isDone = false;
                    DialogHelper.showMessageWithAction(context, R.string.warning, response.message, () -> {
                        clearPendingState();
                    });
                }
            }
            if (isDone) {
                clearPendingState();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... os) {
            String barcodeValue = (String) os[0];
            ItemRow selectedRow = (ItemRow) os[1];
            ConfigEntry response = new ConfigEntry();
            try {
                response = ApiClient.postForm("order/barcodefind",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("barcode", barcodeValue),
                                new NameValue("selectedItemref", Integer.toString(selectedRow.itemRef)),
                                new NameValue("selectedVariantref", Integer.toString(selectedRow.variantRef))
                        });
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }
    }

    /**
     * Posts the label change to the UI thread. As with setSerialLotHint, the Thread object is only
     * run as a Runnable.
     */
    private void setReadModeText(String text) {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                readModeTextView.setText(text);
            }
        }));
    }

    /**
     * State machine for what the next scan means. Barcode goes to LocationBarcode. LocationBarcode
     * goes to LocationControl if the location-control flag is on, to EAN control if the EAN flag
     * is on, and otherwise to Barcode. From LocationControl or EAN control, a user tap returns to
     * LocationBarcode, while a successful check moves forward.
     */
    private class ReadModeController {
        private ScanSource currentMode;

        public ReadModeController() {
            // The constructor already writes readModeTextView, so it must be created after
            // bindViews, as setupReadMode does.
            setBarcodeMode();
        }

        public ScanSource getReadMode() {
            return currentMode;
        }

        /**
         * isConnect is true when the user taps the mode label and false after a successful scan
         * step. It only matters when leaving LocationControl without EAN control, and when leaving
         * EAN control.
         */
        public void updateReadMode(boolean isConnect) {
            switch (currentMode) {
                case Barcode:
                    setLocationBarcodeMode();
                    break;
                case LocationBarcode:
                    if (barcodeControlEnabled) {
                        setLocationControlMode();
                    } else if (locationBarcodeEnabled) {
                        setEanControlMode();
                    } else {
                        setBarcodeMode();
                    }
                    break;
                case LocationControl:
                    if (locationBarcodeEnabled) {
                        setEanControlMode();
                    } else {
                        if (isConnect) {
                            setLocationBarcodeMode();
                        } else {
                            setBarcodeMode();
                        }
                    }
                    break;
                case ButtonBarcodeReadingMethodEANControlMode:
                    if (isConnect) {
                        setLocationBarcodeMode();
                    } else {
                        setBarcodeMode();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * The check button stays disabled until handleBarcode confirms the scan for this step.
         */
        public void setEanControlMode() {
            currentMode = ScanSource.ButtonBarcodeReadingMethodEANControlMode;
            setReadModeText(getString(R.string.button_read_mode_ean_control));
            barcodeCheckButton.setEnabled(false);
        }


        public void setBarcodeMode() {
            currentMode = ScanSource.Barcode;
            setReadModeText(getString(R.string.read_mode_general));
        }

        public void setLocationBarcodeMode() {
            currentMode = ScanSource.LocationBarcode;
            setReadModeText(getString(R.string.read_mode_location_barcode));
        }

        public void setLocationControlMode() {
            currentMode = ScanSource.LocationControl;
            setReadModeText(getString(R.string.read_mode_location_control));
            barcodeCheckButton.setEnabled(false);
        }

    }

    /**
     * Resets the shared scanner. It runs after every finished request path and on resume.
     */
    private void clearPendingState() {
        AppSettings.scanner.start();
    }

    /**
     * Must run before prepareBarcodeInput, which uses inputMethodManager.
     */
    private void initHelpers() {
        serialLotNotifier = new SerialLotNotifier();
        inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //endregion
    //region UI

    private void bindListeners() {
        readModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label steps the mode as a user action. For example, from EAN control
                // it returns to LocationBarcode instead of Barcode.
                readModeController.updateReadMode(true);
            }
        });

        this.readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the camera capture path. startBarcodeCapture creates barcodeCapture only
                // on first use, and finishBarcodeCapture then calls its d method because the flag
                // is set.
                captureRequested = true;
                startBarcodeCapture();
                finishBarcodeCapture();
            }
        });

        this.barcodeEditText.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Handles Enter only on key down with a non-empty box, and consumes that event so
                // the scan is processed once per key press.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (barcodeEditText.getText().length() > 0)) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        handleBarcode(barcodeEditText.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A real press switches the box to text input, selects everything and forces the
                // soft keyboard. prepareBarcodeInput turns it back to TYPE_NULL after the next
                // scan.
                if (v.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.setSelected(true);
                selectedIndex = position;
                updateSelection();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh reloads only the rows, not the column configuration.
                loadRotaItems();
            }
        });

        final GestureDetector gdt = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap flips GS1 parsing, still limited by the stored setting.
                setGs1Mode(!gs1Enabled);
                return false;
            }
        });

        barcodeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // onDoubleTap returns false, so touches are generally left to the edit box's own
                // click and focus handling.
                return gdt.onTouchEvent(event);
            }
        });

        barcodeCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ItemRow selectedItem = (ItemRow)
                        listView.getItemAtPosition(selectedIndex);
                if (selectedItem == null) return;

                // Sends the selected row's own barcode through the current read mode, as if it had
                // been scanned.
                handleBarcode(selectedItem.barcode);
            }
        });

    }

    private void bindViews() {
        this.backButton = findViewById(R.id.backButton);
        this.readModeButton = findViewById(R.id.readModeButton);
        this.listView = findViewById(R.id.unitTotalListView);
        this.refreshLayout = findViewById(R.id.refreshLayout);
        this.barcodeEditText = findViewById(R.id.barcodeEditText);
        this.selectedItemParentLayout = findViewById(R.id.selectedItemParentLayout);
        this.selectedItemLayout = findViewById(R.id.selectedItemLayout);
        this.sortButton = findViewById(R.id.sortButton);
        this.barcodeCheckButton = findViewById(R.id.barcodeCheckButton);
        this.readModeTextView = findViewById(R.id.readModeTextView);
        this.lockPacketButton = findViewById(R.id.lockPacketButton);
    }

    /**
     * TYPE_NULL keeps the soft keyboard from appearing for hardware scans. Selecting all text
     * makes the next scan replace the old one, and requestFocus keeps key input in this box.
     */
    private void prepareBarcodeInput() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * Loads the column configuration for listViewName. Rows are requested only when at least one
     * column comes back, so an empty configuration leaves the list unloaded.
     */
    private class ListViewLoadTask extends AsyncTask<String, Void, app.model.Setting> {

        @Override
        protected app.model.Setting doInBackground(String... strings) {
            return DesignLoader.fetchDesign(listViewName);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(app.model.Setting response) {
            headerColumns = DesignLoader.parseColumns(context, response);
            if (headerColumns.size() > 0) loadRotaItems();
        }
    }

    private void loadListViewHeaders() {
        new ListViewLoadTask().execute();
    }

    private void loadRotaItems() {
        new ReservedBarcodesFillTask().execute(true);
    }

    /**
     * Loads the rows from one of two endpoints chosen by moduleRef. Any module other than 105, 116
     * or 125 sends nothing and gets the default ConfigEntry back.
     */
    private class ReservedBarcodesFillTask extends AsyncTask<Boolean, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Boolean... params) {
            ConfigEntry response = new ConfigEntry();
            try {
                if (moduleRef == 105 || moduleRef == 116) {
                    response = ApiClient.postForm("order/orderrotareservedbarcodesfill",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("stficheref", Integer.toString(ficheRef)),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                    new NameValue("pickingtype", Integer.toString(OrderSelectionState.pickingType)),
                                    new NameValue("listViewName", listViewName)
                            });
                } else if (moduleRef == 125) {
                    response = ApiClient.postForm("order/orderrotabulksalesreservedbarcodesfill",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("groupCode", groupCode),
                                    new NameValue("branch", Integer.toString(branch)),
                                    new NameValue("sourceindex", Integer.toString(sourceIndex)),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                    new NameValue("pickingtype", Integer.toString(OrderSelectionState.pickingType)),
                                    new NameValue("listViewName", listViewName)
                            });
                }

            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The adapter is removed before parsing, so the old rows disappear even if the request
            // failed.
            listView.setAdapter(null);
            if (configEntry.success) {
                resultRows = new ArrayList<>();
                if (configEntry.data != null) {
                    JSONArray jsonArray = (JSONArray) configEntry.data;
                    try {
                        boolean firstPassed = false;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ItemRow itemRow = new ItemRow();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Only the first row fills the detail header; updateSelection later
                            // copies the selected row's texts over it.
                            if (!firstPassed) {
                                fillSelectedItem(headerColumns, jsonObject);
                                firstPassed = true;
                            }
                            if (!jsonObject.isNull("STFICHEREF"))
                                jsonObject.getInt("STFICHEREF");
                            if (!jsonObject.isNull("LOCATIONREF"))
                                itemRow.locationRef = jsonObject.getInt("LOCATIONREF");
                            if (!jsonObject.isNull("ITEMREF"))
                                itemRow.itemRef = jsonObject.getInt("ITEMREF");
                            if (!jsonObject.isNull("VARIANTREF"))
                                itemRow.variantRef = jsonObject.getInt("VARIANTREF");
                            if (!jsonObject.isNull("LOCATIONCODE"))
                                itemRow.locationCode = jsonObject.getString("LOCATIONCODE");
                            if (!jsonObject.isNull("BARCODEREF"))
                                jsonObject.getInt("BARCODEREF");
                            if (!jsonObject.isNull("BARCODE"))
                                itemRow.barcode = jsonObject.getString("BARCODE");
                            if (!jsonObject.isNull("FEFOFIFODATE"))
                                DateFormatter.parse(jsonObject.getString("FEFOFIFODATE"));
                            if (!jsonObject.isNull("ITEMCODE"))
                                itemRow.itemCode = jsonObject.getString("ITEMCODE");
                            if (!jsonObject.isNull("ITEMNAME"))
                                jsonObject.getString("ITEMNAME");
                            if (!jsonObject.isNull("LOCAMOUNT"))
                                itemRow.locAmount = jsonObject.getDouble("LOCAMOUNT");
                            if (!jsonObject.isNull("AMOUNT"))
                                itemRow.amount = jsonObject.getDouble("AMOUNT");
                            if (!jsonObject.isNull("UNITCODE"))
                                jsonObject.getString("UNITCODE");
                            if (!jsonObject.isNull("QUEUENR"))
                                itemRow.queueNr = jsonObject.getInt("QUEUENR");
                            if (!jsonObject.isNull("UOMREF"))
                                itemRow.uomRef = jsonObject.getInt("UOMREF");
                            if (!jsonObject.isNull("CONVFACT1"))
                                itemRow.convFact1 = jsonObject.getDouble("CONVFACT1");
                            if (!jsonObject.isNull("CONVFACT2"))
                                itemRow.convFact2 = jsonObject.getDouble("CONVFACT2");
                            itemRow.json = jsonObject;
                            // rowIndex is 1-based. For example, the third parsed row gets 3.
                            itemRow.rowIndex = resultRows.size() + 1;
                            // Keeps the selection across reloads by matching location, item code
                            // and barcode. If the picked row moved from index 2 to index 0,
                            // selectedIndex becomes 0. The JSON index equals the list index
                            // because every parsed row is added.
                            if (Objects.equals(itemRow.locationCode, selectedLocationCode)
                                    && Objects.equals(itemRow.itemCode, selectedItemCode)
                                    && Objects.equals(itemRow.barcode, selectedBarcode)) {
                                selectedIndex = i;
                            }
                            resultRows.add(itemRow);
                        }
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
                selectedItemParentLayout.setVisibility(resultRows.size() > 0
                        ? View.VISIBLE : View.GONE);
                // Clamps the selection to the new list size. With 3 rows and selectedIndex 5 it
                // becomes 2, and with no rows it becomes -1, which clears the header.
                selectedIndex = resultRows.size() > selectedIndex
                        ? selectedIndex : resultRows.size() - 1;
                QueueNumberAdapter counterAdapter = new QueueNumberAdapter(context,
                        R.layout.adapter_order_rota_listview, resultRows, headerColumns);
                listView.setAdapter(counterAdapter);
                refreshLayout.setRefreshing(false);
                listView.setSelection(selectedIndex);
                // Reapplies the selection after each reload, which also resets the read mode to
                // its first control step when a control flag is on.
                updateSelection();
            } else {
                refreshLayout.setRefreshing(false);
                if (configEntry.message != null)
                    DialogHelper.showMessage(context, R.string.warning, configEntry.message);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, context
                            .getResources().getString(R.string.loading),
                    context.getResources().getString(R.string.please_wait), true,
                    false);
        }
    }

    /**
     * Posts the route with restParameters. Element 0 of the answer is the result code. Code 0 may
     * carry line refs in element 1, codes 11 and 41 carry item, unit and optional location arrays,
     * and code 92 carries item and variant refs.
     */
    private class RotaExecuteTask extends AsyncTask<Object, Void, ConfigEntry> {

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean isDone = true;
            if (response.success) {
                if (response.data != null) {
                    JSONArray jsonArray = (JSONArray) response.data;
                    try {
                        int result = jsonArray.getInt(0);
                        if (result == 0) {

                            ArrayList<Integer> stlineRefs = new ArrayList<>();
                            // The ERP transfer dialog opens only when that extension is enabled
                            // and line refs were returned. captureRequested is cleared, so the
                            // capture is not re-invoked afterwards.
                            if (erpTransferExtensionEnabled && jsonArray.length() > 1) {
                                JSONArray jsonStlnrefs = jsonArray.getJSONArray(1);
                                for (int i = 0; i < jsonStlnrefs.length(); i++) {
                                    stlineRefs.add(jsonStlnrefs.getInt(i));
                                }
                                if (stlineRefs.size() > 0) {
                                    openErpTransferDialog(stlineRefs);
                                }
                                captureRequested = false;
                            }

                            // While the capture is active, it is re-invoked and the method returns
                            // early, skipping both the reload and the scanner reset.
                            if (captureRequested) {
                                finishBarcodeCapture();
                                return;
                            }

                        } else if (result == 11 || result == 41) {
                            // Needs at least the item info in element 1 and the unit list in
                            // element 2. Shorter answers fall through to the reload with no
                            // dialog.
                            if (jsonArray.length() >= 3) {
                                JSONObject itemInfoObject = jsonArray.getJSONObject(1);
                                ProductDetails productDetails = new ProductDetails();
                                if (!itemInfoObject.isNull("BARCODEKIND"))
                                    productDetails.barcodeKind =
                                            (short) itemInfoObject.getInt("BARCODEKIND");
                                if (!itemInfoObject.isNull("BARCODETYPE"))
                                    productDetails.barcodeType =
                                            (short) itemInfoObject.getInt("BARCODETYPE");
                                if (!itemInfoObject.isNull("LSTAMOUNT"))
                                    productDetails.lstAmount =
                                            itemInfoObject.getDouble("LSTAMOUNT");
                                if (!itemInfoObject.isNull("AMOUNTISONE"))
                                    productDetails.amountIsOne =
                                            itemInfoObject.getBoolean("AMOUNTISONE");
                                if (!itemInfoObject.isNull("CHECKTYPE"))
                                    productDetails.checkType =
                                            itemInfoObject.getInt("CHECKTYPE");
                                if (!itemInfoObject.isNull("LOCATIONOUT"))
                                    productDetails.locationOut =
                                            itemInfoObject.getBoolean("LOCATIONOUT");
                                if (!itemInfoObject.isNull("ORDERUOMREF"))
                                    productDetails.orderUomRef =
                                            itemInfoObject.getInt("ORDERUOMREF");
                                if (!itemInfoObject.isNull("BARCODE"))
                                    productDetails.barcode =
                                            itemInfoObject.getString("BARCODE");
                                if (!itemInfoObject.isNull("ITEMCODE"))
                                    productDetails.itemCode =
                                            itemInfoObject.getString("ITEMCODE");
                                if (!itemInfoObject.isNull("ITEMNAME"))
                                    productDetails.itemName =
                                            itemInfoObject.getString("ITEMNAME");
                                JSONArray unitInfoArray = jsonArray.getJSONArray(2);
                                ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<>();
                                for (int x = 0; x < unitInfoArray.length(); x++) {
                                    JSONObject jsonObject = unitInfoArray.getJSONObject(x);
                                    UnitCodeInfo unitInfo = new UnitCodeInfo();
                                    if (!jsonObject.isNull("LOGICALREF"))
                                        unitInfo.logicalRef =
                                                jsonObject.getInt("LOGICALREF");
                                    if (!jsonObject.isNull("CODE"))
                                        unitInfo.code =
                                                jsonObject.getString("CODE");
                                    if (!jsonObject.isNull("MAINUNIT"))
                                        unitInfo.mainUnit =
                                                (short) jsonObject.getInt("MAINUNIT");
                                    if (!jsonObject.isNull("CONVFACT1"))
                                        unitInfo.convFact1 =
                                                jsonObject.getDouble("CONVFACT1");
                                    if (!jsonObject.isNull("CONVFACT2"))
                                        unitInfo.convFact2 =
                                                jsonObject.getDouble("CONVFACT2");
                                    if (!jsonObject.isNull("ORDERUNIT"))
                                        unitInfo.orderUnit =
                                                jsonObject.getInt("ORDERUNIT");
                                    if (!jsonObject.isNull("DEFAULTUNIT"))
                                        unitInfo.defaultUnit =
                                                jsonObject.getInt("DEFAULTUNIT");
                                    if (!jsonObject.isNull("OAMOUNT"))
                                        unitInfo.oAmount =
                                                jsonObject.getDouble("OAMOUNT");

                                    Parcel parcel = Parcel.obtain();
                                    unitInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    unitCodeInfos.add(unitInfo);
                                }

                                ArrayList<LocationInfo> locationInfos = new ArrayList<>();
                                // On-hand locations are read only when the array has exactly four
                                // elements. The leading entry with logicalRef -1 means a size
                                // above 1 indicates at least one real location.
                                if (jsonArray.length() == 4) {
                                    JSONArray onHandArray = jsonArray.getJSONArray(3);
                                    LocationInfo FirstLocation = new LocationInfo();
                                    FirstLocation.logicalRef = -1;
                                    FirstLocation.code = "Seçiniz..";
                                    locationInfos.add(FirstLocation);
                                    for (int z = 0; z < onHandArray.length(); z++) {
                                        JSONObject jsonObject = onHandArray.getJSONObject(z);
                                        LocationInfo locationInfo = new LocationInfo();
                                        if (!jsonObject.isNull("LOGICALREF"))
                                            locationInfo.logicalRef =
                                                    jsonObject.getInt("LOGICALREF");
                                        if (!jsonObject.isNull("CODE"))
                                            locationInfo.code =
                                                    jsonObject.getString("CODE");
                                        if (!jsonObject.isNull("BARCODE"))
                                            locationInfo.barcode =
                                                    jsonObject.getString("BARCODE");
                                        if (!jsonObject.isNull("AMOUNT"))
                                            locationInfo.amount =
                                                    jsonObject.getDouble("AMOUNT");

                                        Parcel parcel = Parcel.obtain();
                                        locationInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        locationInfos.add(locationInfo);
                                    }
                                }
                                // && binds tighter than ||, so the dialog opens when units exist
                                // and either the barcode kind is item, or the type is standard
                                // with a positive list amount or a real location. For example,
                                // kind not item, type standard, lstAmount 0 and one location give
                                // size 2, and the dialog opens.
                                if (!unitCodeInfos.isEmpty()
                                        && (productDetails.barcodeKind == BarcodeKind.item
                                        || productDetails.barcodeType == BarcodeType.standard
                                        && (productDetails.lstAmount > 0.0 || locationInfos.size() > 1))) {
                                    // isDone stays true, so the scanner is reset right away while
                                    // the amount dialog is open. The follow-up request starts from
                                    // onActivityResult.
                                    isDone = true;
                                    openAmountDialog(true,
                                            productDetails.lstAmount,
                                            productDetails.barcodeKind,
                                            productDetails.barcodeType,
                                            productDetails.amountIsOne,
                                            productDetails.orderUomRef,
                                            false,
                                            productDetails.checkType,
                                            productDetails.locationOut,
                                            unitCodeInfos, locationInfos,
                                            productDetails.barcode,
                                            productDetails.itemCode,
                                            productDetails.itemName);
                                } else {
                                    // Without units, or when the kind and type conditions fail,
                                    // message_56 is shown and closing it resets the scanner.
                                    isDone = false;
                                    DialogHelper.showTextDialogThen(context,
                                            context.getString(R.string.message_56), () -> {
                                                clearPendingState();
                                            });
                                }
                            }
                        } else if (result == 92) {
                            JSONObject jsonObject = jsonArray.getJSONObject(1);
                            // Shows the serial/lot hint. The list is still reloaded and the
                            // scanner reset afterwards.
                            serialLotNotifier.notifySerialLot(jsonObject.getInt("ITEMREF"), jsonObject.getInt("VARIANTREF"));
                        } else {
                            isDone = false;
                            DialogHelper.showResultDialogThen(context, result, () -> {
                                clearPendingState();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every successful response reloads the rows, so server-side changes appear even
                // after an error code.
                loadRotaItems();
            } else {
                // A failed request with error text waits for the dialog to be closed before
                // resetting the scanner, and refocuses the box. A failure without text skips all
                // of this.
                if (response.message != null) {
                    isDone = false;
                    DialogHelper.showMessageWithAction(context, R.string.warning, response.message, () -> {
                        clearPendingState();
                    });
                    barcodeEditText.setText(null);
                    prepareBarcodeInput();
                }
            }
            if (isDone) clearPendingState();
        }

        @Override
        protected ConfigEntry doInBackground(Object... os) {
            // Arguments are the endpoint name, then the parameter list, which is copied into an
            // array for ApiClient.postForm.
            String controllerName = (String) os[0];
            ArrayList<NameValue> nameValues = (ArrayList<NameValue>) os[1];
            NameValue[] params = new NameValue[nameValues.size()];
            params = nameValues.toArray(params);
            ConfigEntry response = new ConfigEntry();
            try {
                response = ApiClient.postForm(controllerName, params);
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, context
                            .getResources().getString(R.string.loading),
                    context.getResources().getString(R.string.please_wait), true,
                    false);
        }
    }

    /**
     * Refreshes the cached codes and the detail header from the row at selectedIndex. The row view
     * is rendered through the adapter and its texts are copied across. With a row present, the
     * mode goes back to location control or EAN control, location control taking precedence.
     */
    private void updateSelection() {
        ItemRow selectedItem = (ItemRow)
                listView.getItemAtPosition(selectedIndex);
        selectedBarcode = selectedItem == null ? null : selectedItem.barcode;
        selectedItemCode = selectedItem == null ? null : selectedItem.itemCode;
        selectedLocationCode = selectedItem == null ? null : selectedItem.locationCode;
        if (selectedItem == null) {
            clearTextViews(selectedItemLayout);
        } else {
            View viewItem = ((QueueNumberAdapter)
                    listView.getAdapter())
                    .getView(selectedIndex, null, null);
            fillTextViews((ViewGroup) viewItem);
            if (barcodeControlEnabled) {
                readModeController.setLocationControlMode();
            } else if (locationBarcodeEnabled) {
                readModeController.setEanControlMode();
            }
        }
    }

    /**
     * Modules 105 and 116 show the fiche number in the title, and module 125 shows only the
     * caption. Any other module keeps the default title.
     */
    private void updateTitle() {
        String text = null;
        if (moduleRef == 116 || moduleRef == 105) {
            text = String.format("%1$s - %2$s",
                    getString(R.string.order_rota_for_reserved_barcodes),
                    ficheNo);
        } else if (moduleRef == 125) {
            text = String.format("%1$s",
                    getString(R.string.order_rota_for_reserved_barcodes));
        }
        if(text != null){
            setTitle(text.trim());
        }
    }

    /**
     * The capture object is built and configured only once. Later calls only set captureRequested
     * again.
     */
    private void startBarcodeCapture() {
        captureRequested = true;
        if (barcodeCapture != null)
            return;

        barcodeCapture = new IntentIntegrator(context);
        barcodeCapture.setPrompt(ficheNo);
        barcodeCapture.setBeepEnabled(false);
        barcodeCapture.setCameraId(0);
        barcodeCapture.setOrientationLocked(true);
        barcodeCapture.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    /**
     * captureRequested is set only together with startBarcodeCapture, so barcodeCapture exists
     * whenever d is called here.
     */
    private void finishBarcodeCapture() {
        if (captureRequested) {
            barcodeCapture.initiateScan();
        }
    }

    /**
     * Holds the fields returned by barcodefind. Each new instance starts with every field null, so
     * values from an earlier lookup do not carry over.
     */
    class BarcodeInfo {
        public Integer barcodeKind = null;
        public Integer barcodeType;
        public Integer barcodeRef;
        public Integer slRef;
        public Integer unitBarcodeRef;
        public Integer itemRef = null;
        public Integer variantRef = null;

        public BarcodeInfo(String barcodeValue) {

        }
    }

    /**
     * Callback that BarcodeFindTask runs only after a RESULT 0 answer has been copied into
     * barcodeInfo.
     */
    public interface OnCompleteListener {
        public abstract void onComplete();
    }

    /**
     * Missing numeric extras default to 0 for fiche and module, and to -1 for branch and source
     * index.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        ficheRef = intent.getIntExtra("Stficheref", 0);
        groupCode = intent.getStringExtra("GroupCode");
        branch = intent.getIntExtra("Branch", -1);
        sourceIndex = intent.getIntExtra("Sourceindex", -1);
        ficheNo = intent.getStringExtra("Ficheno");
        moduleRef = intent.getIntExtra("Moduleref", 0);
        route = intent.getStringExtra("Route");
        restParameters = intent.getParcelableArrayListExtra("RestParameters");
        erpTransferExtensionEnabled = intent.getBooleanExtra("ErpTransferExtensionValueEntryParam", false);
    }

    /**
     * Modules 116 and 125 read the reserved-barcode settings, and every other module reads the
     * order-rota settings with partial amounts always allowed. Both control flags also need button
     * read mode and picking type 1; for example, readMode button with picking type 2 turns both
     * off.
     */
    private void initReadFlags() {
        if (moduleRef != 116 && moduleRef != 125) {
            readMode = ParameterCache.getParameter(KeyCodes.orderRotaReadMethod);
            barcodeControlEnabled = ParameterCache.getParameter(KeyCodes.orderRotaLocationControl) == 1
                    && (readMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1);
            partialAllowed = true;
            locationBarcodeEnabled = ParameterCache.getParameter(KeyCodes.orderRotaEanControl) == 1 &&
                    (readMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1);
        } else {
            readMode = ParameterCache.getParameter(KeyCodes.reservedBarcodeReadMethod);
            barcodeControlEnabled = ParameterCache.getParameter(KeyCodes.reservedLocationControl) == 1
                    && (readMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1);
            partialAllowed = ParameterCache.getParameter(KeyCodes.reservedPartialAmount) == 1;
            locationBarcodeEnabled = ParameterCache.getParameter(KeyCodes.reservedEanControl) == 1 &&
                    (readMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1);
        }
    }

    /**
     * Must run after bindViews and initReadFlags. The check button is shown only in button mode
     * with picking type 1, and location control takes precedence over EAN control as the starting
     * mode.
     */
    private void setupReadMode() {
        readModeController = new ReadModeController();
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        setGs1Mode(true);
        sortButton.setVisibility(View.GONE);
        lockPacketButton.setVisibility(View.GONE);
        if (barcodeControlEnabled) {
            barcodeCheckButton.setVisibility(View.VISIBLE);
            readModeController.setLocationControlMode();
        } else if (locationBarcodeEnabled) {
            barcodeCheckButton.setVisibility(View.VISIBLE);
            readModeController.setEanControlMode();
        } else if (readMode == PickingMode.LOCATION_CHECK && OrderSelectionState.pickingType == 1) {
            barcodeCheckButton.setVisibility(View.VISIBLE);
        } else {
            barcodeCheckButton.setVisibility(View.GONE);
        }
    }

    private void initListViewName() {
        listViewName = "OrderRotaForReservedBarcodesDialogActivity-ListView";
    }

    //endregion
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // An accepted amount dialog writes the chosen unit, amount, factors and special code into
        // restParameters and runs the route again. A missing or non-positive unit, or any NaN
        // value, drops the result without a request.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RequestCodes.amountDialog
                && resultCode == ResultCodes.ok) {

            int selectedUomRef = intent.getIntExtra("Uomref", 0);
            double amount = intent.getDoubleExtra("Amount", Double.NaN);
            double convfact1 = intent.getDoubleExtra("Convfact1", Double.NaN);
            double convfact2 = intent.getDoubleExtra("Convfact2", Double.NaN);
            String code = intent.getStringExtra("Specode");
            if (selectedUomRef <= 0 || Double.isNaN(amount)
                    || Double.isNaN(convfact1) || Double.isNaN(convfact2))
                return;

            for (NameValue nameValue : restParameters) {
                String key = nameValue.getName();
                if (key.equals("partialUomref")) {
                    nameValue.setValue(Integer.toString(selectedUomRef));
                } else if (key.equals("partialAmount")) {
                    nameValue.setValue(Double.toString(amount));
                } else if (key.equals("partialConvfact1")) {
                    nameValue.setValue(Double.toString(convfact1));
                } else if (key.equals("partialConvfact2")) {
                    nameValue.setValue(Double.toString(convfact2));
                }
                if (key.equals("eanSpecode")) {
                    nameValue.setValue(code);
                }
            }

            new RotaExecuteTask().execute(route, restParameters);
        } else if (intent != null) {
            // Any other result that carries an intent is passed to
            // IntentIntegrator.parseActivityResult, and a non-null value from the returned object
            // is processed as a scan.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult.getContents() != null) {
                handleBarcode(scanResult.getContents());
            }
        } else {
            // A result without an intent ends the capture flow, so route calls reload the list
            // again.
            captureRequested = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: helpers come before prepareBarcodeInput, extras before the flags and the
        // title, views before setupReadMode, and loading the headers comes last because it chains
        // into loading the rows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_rota_dialog);
        context = this;
        initHelpers();
        initListViewName();
        readIntentExtras();
        initReadFlags();
        bindViews();
        setupReadMode();
        bindListeners();
        updateTitle();
        prepareBarcodeInput();
        loadListViewHeaders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_rota, menu);
        // The block and unblock entries of the shared menu are removed, leaving the rest of it.
        menu.removeItem(R.id.blockMenuItem);
        menu.removeItem(R.id.unblockMenuItem);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is paused while the activity is not in front.
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans are routed to this activity again on resume, and any half-finished scanner state
        // is reset.
        AppSettings.scanner.setListener(code -> onScanResult(code));
        clearPendingState();
    }
}
