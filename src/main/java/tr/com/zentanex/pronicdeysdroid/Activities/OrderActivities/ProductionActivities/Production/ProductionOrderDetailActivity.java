/*
 * Drives the production-order detail screen: each barcode, typed or scanned, is wrapped in a
 * ScanResult held in the shared scanResult field and sent to the server on a background task. The
 * IsCsnoEntry extra picks the route. Plain entries go through BarcodeCheckTask to
 * productionorder/barcodecheck. Customer-label entries go through CustomerBarcodeCheckTask to
 * productionorder/customerbarcodecheck, together with the selected order line. Each task shows a
 * blocking progress dialog, then maps the server's leading status code to a follow-up such as the
 * amount dialog, a location, packet or item choice, or an error. Most outcomes end by reloading
 * the order lines and restarting the scan listener.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Production;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;

import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.CancelMode;
import app.orders.enums.KeyCodes;
import app.orders.enums.RequestCodes;
import app.orders.model.ConfigEntry;
import app.orders.model.CustomerBarcodeInfo;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CustomerBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

public class ProductionOrderDetailActivity extends OrderDetailBaseActivity {

    /**
     * Set once from the IsCsnoEntry intent extra and false when it is absent; when true, every
     * scan takes the customer-label check instead of the plain barcode check.
     */
    private boolean csnoEntry;

    @Override
    protected void initData() {
        listViewName = "ProductionOrderDetailActivity-ListView";
    }

    @Override
    protected void initMenuFlags() {
        super.initMenuFlags();
        // Ties ERP transfer to the SORT_ENABLED setting read in loadSettings; the same sortEnabled
        // flag decides whether a successful check collects refs for the ERP transfer dialog.
        erpTransferEnabled = sortEnabled;
    }

    @Override
    protected void initState() {
        parameterRef = KeyCodes.PARAMETER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both visibilities are set before super.onCreate runs, so they are already in place
        // during the base setup.
        setCompleteVisibility(View.GONE);
        setPartialVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap toggles the row. Tapping row 3 once selects it and stores its lineRef;
                // tapping it again deselects it and resets the ref to 0.
                view.setSelected(!view.isSelected());
                selectedIndex = position;
                OrderLine item = (OrderLine) detailListView.getItemAtPosition(position);
                // A ref of 0 means no line is chosen; this value is sent as orderlineref by the
                // customer-label check.
                selectedOrderLineRef = (item == null || !view.isSelected()) ? 0 : item.lineRef;
            }
        });
    }


    @Override
    protected void enableGs1128() {

        // GS1-128 support stays off for this screen whatever the base class would decide.
        gs1128Enabled = false;
    }

    @Override
    protected void applyScanWithLocation(String barcode, String locationRef) {
        ScanResult sr;
        
        // In GS1-128 mode only the barcode the parser extracts is checked; if nothing can be
        // extracted, the input is cleared and the scan is dropped without a server call.
        if (barcodeModeController.getMode() == BarcodeMode.GS1128)
        {
            String gs1 = BarcodeParser.parse(barcode).getCode();
            if (gs1 == null)
            {
                barcodeEditText.setText(null);
                return;
            }
            sr = new ScanResult(gs1);
        }
        else
        {
            sr = new ScanResult(barcode);
        }
        
        // scanResult is shared state; putActivityExtras and the check tasks later read amount,
        // unit and filter values from it.
        scanResult = sr;
        scanResult.itemRef = itemRefFilter;
        scanResult.variantRef = variantRefFilter;
        
        // A location handed in with the scan locks the location for this screen and is copied
        // straight into the scan.
        if (locationRef != null)
        {
            locationLocked = true;
            scanResult.locationCode = locationRef;
            refreshLocationButton();
        }
        
        // The boolean arguments are ignored by both overrides below; the tasks take everything
        // from scanResult.
        if (csnoEntry) {
            onLabelConfirmed(partialController.isPartial(), true);
        } else {
            onScanConfirmed(partialController.isPartial(), true);
        }

        // The check runs asynchronously, so the input is cleared before the server has answered.
        barcodeEditText.setText(null);
    }

    @Override
    protected void onScanConfirmed(boolean amount, boolean factor) {
        // Starts the plain barcode check; the result is handled on the UI thread in
        // BarcodeCheckTask.onPostExecute.
        new BarcodeCheckTask().execute(scanResult);
    }

    @Override
    protected void onLabelConfirmed(boolean amount, boolean factor) {
        // The line ref is passed boxed and unboxed to int in doInBackground; it is 0 when no row
        // is selected.
        new CustomerBarcodeCheckTask().execute(scanResult, selectedOrderLineRef);
    }

    @Override
    protected void putActivityExtras(Intent intent) {
        // Supplies another screen with what it needs to repeat the plain barcode check: the Route
        // extra plus form fields that match BarcodeCheckTask, minus packetBarcode and the selected
        // item and variant.
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        intent.putExtra("Barcode", (scanResult != null) ? scanResult.barcode : null);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("FicheNo", ficheNo);
        intent.putExtra("moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        // With no scan yet, the Barcode extra above is already null, and an empty ScanResult is
        // created so the field reads below do not dereference null.
        if (scanResult == null)
            scanResult = new ScanResult("");

        ArrayList<NameValue> restParams = new ArrayList<>();
        restParams.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        restParams.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        restParams.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        restParams.add(new NameValue("barcode", scanResult.barcode));
        restParams.add(new NameValue("partialAmount", scanResult.amount));
        restParams.add(new NameValue("partialUomref", scanResult.uomRef));
        restParams.add(new NameValue("partialConvfact1", scanResult.convFact1));
        restParams.add(new NameValue("partialConvfact2", scanResult.convFact2));
        restParams.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        restParams.add(new NameValue("eanSpecode", scanResult.specode));

        intent.putExtra("Route", "productionorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", restParams);
    }

    /**
     * This screen adds nothing to the base intent.
     */
    @Override
    protected void putMultiBarcodeExtras(Intent intent) {}

    /**
     * Unlike applyScanWithLocation, the location and packet come from earlier locks; each one is
     * applied only when its lock is on and a value was stored.
     */
    @Override
    protected void processScannedCode(String value) {
        ScanResult sr;
        
        if (barcodeModeController.getMode() == BarcodeMode.GS1128) {
            String barcode = BarcodeParser.parse(value).getCode();
            if (barcode == null) {
                barcodeEditText.setText(null);
                return;
            }
            sr = new ScanResult(barcode);
        } else {
            sr = new ScanResult(value);
        }

        scanResult = sr;
        scanResult.itemRef = itemRefFilter;
        scanResult.variantRef = variantRefFilter;
        if (locationLocked && lockedLocation != null)
            scanResult.locationCode = lockedLocation;
        if (packetLocked && packetBarcode != null)
            scanResult.packetBarcode = packetBarcode;
      
        // In cancel mode the scan deletes that barcode instead of adding it; otherwise csnoEntry
        // picks the label check or the plain check.
        if (cancelController.getMode() == CancelMode.None) {
            if (csnoEntry) {
                onLabelConfirmed(partialController.isPartial(), true);
            } else {
                onScanConfirmed(partialController.isPartial(), true);
            }
        } else {
            deleteBarcode(scanResult.barcode);
        }
        barcodeEditText.setText(null);
    }

    /**
     * Only a stored value of exactly 1 turns a flag on; 0 or any other value leaves it false.
     */
    @Override
    protected void initViews() {
        printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
        sortEnabled = ParameterCache.getParameter(KeyCodes.SORT_ENABLED) == 1;
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();

        csnoEntry = getIntent().getBooleanExtra("IsCsnoEntry", false);
    }

    private void startCustomerBarcodeDialog(CustomerBarcodeInfo info) {
        // The dialog's answer returns through onActivityResult under
        // RequestCodes.CUSTOMER_BARCODE. UseSpecode carries the PRINT_ON_COMPLETE setting.
        Intent intent = new Intent(hostActivity, CustomerBarcodeDialogActivity.class);

        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("Barcode", scanResult.barcode);
        intent.putExtra("ItemCode", info.itemCode);
        intent.putExtra("ItemName", info.itemName);
        intent.putExtra("UnitCode", info.unitCode);
        intent.putExtra("OrlAmount", info.orlAmount);
        intent.putExtra("StlAmount", info.stlAmount);
        intent.putExtra("UseSpecode", printOnComplete);
        intent.putExtra("BarcodeType", info.barcodeType);
        intent.putExtra("AmountIsOne", info.amountIsOne);

        startActivityForResult(intent, RequestCodes.CUSTOMER_BARCODE);
    }

    /**
     * Expects the server array to hold a status code at index 0, a product-details object at 1 and
     * a unit list at 2. Arrays shorter than 3 are ignored, so no dialog opens and scanning is not
     * restarted from here. Returns true when message_56 is shown, whose callback restarts it.
     */
    private boolean handleBarcodeResult(JSONArray data) {
        try {
            if (data.length() >= 3) {
                JSONObject pd = data.getJSONObject(1);
                ProductDetails pdet = new ProductDetails();
                // Each field is read only when present and non-null, so missing keys keep
                // ProductDetails' default values.
                if (!pd.isNull("LSTAMOUNT"))
                        pdet.lstAmount = pd.getDouble("LSTAMOUNT");
                if (!pd.isNull("LWHAMOUNT"))
                        pdet.lwhAmount = pd.getDouble("LWHAMOUNT");
                if (!pd.isNull("BARCODEKIND"))
                        pdet.barcodeKind = (short) pd.getInt("BARCODEKIND");
                if (!pd.isNull("BARCODETYPE"))
                        pdet.barcodeType = (short) pd.getInt("BARCODETYPE");
                if (!pd.isNull("CHECKTYPE"))
                        pdet.checkType = pd.getInt("CHECKTYPE");
                if (!pd.isNull("AMOUNTISONE"))
                        pdet.amountIsOne = pd.getBoolean("AMOUNTISONE");
                if (!pd.isNull("ORDERUOMREF"))
                        pdet.orderUomRef = pd.getInt("ORDERUOMREF");
                if (!pd.isNull("BARCODE"))
                        pdet.barcode = pd.getString("BARCODE");
                if (!pd.isNull("ITEMCODE"))
                        pdet.itemCode = pd.getString("ITEMCODE");
                if (!pd.isNull("ITEMNAME"))
                        pdet.itemName = pd.getString("ITEMNAME");

                JSONArray unitData = data.getJSONArray(2);
                ArrayList<UnitCodeInfo> items = new ArrayList<>();
                // One UnitCodeInfo is built per unit row, following the same null-skipping rule as
                // the product details.
                for (int i = 0; i < unitData.length(); i++) {
                    JSONObject unitData_i = unitData.getJSONObject(i);
                    UnitCodeInfo uci = new UnitCodeInfo();
                    if (!unitData_i.isNull("LOGICALREF"))
                        uci.logicalRef = unitData_i.getInt("LOGICALREF");
                    if (!unitData_i.isNull("CODE"))
                        uci.code = unitData_i.getString("CODE");
                    if (!unitData_i.isNull("MAINUNIT"))
                        uci.mainUnit = (short) unitData_i.getInt("MAINUNIT");
                    if (!unitData_i.isNull("CONVFACT1"))
                        uci.convFact1 = unitData_i.getDouble("CONVFACT1");
                    if (!unitData_i.isNull("CONVFACT2"))
                        uci.convFact2 = unitData_i.getDouble("CONVFACT2");
                    if (!unitData_i.isNull("ORDERUNIT"))
                        uci.orderUnit = unitData_i.getInt("ORDERUNIT");
                    if (!unitData_i.isNull("DEFAULTUNIT"))
                        uci.defaultUnit = unitData_i.getInt("DEFAULTUNIT");
                    if (!unitData_i.isNull("OAMOUNT"))
                        uci.oAmount = unitData_i.getDouble("OAMOUNT");
                    Parcel parcel = Parcel.obtain();
                    uci.writeToParcel(parcel, 0);
                    parcel.recycle();
                    items.add(uci);
                }
                // The barcode is rejected when there are no units, or when it is neither an ITEM
                // kind nor a PRODUCT type. Matching either one is enough: an ITEM-kind barcode
                // with any type continues.
                if (items.isEmpty() || (pdet.barcodeKind != BarcodeKind.ITEM && pdet.barcodeType != BarcodeType.PRODUCT))
                {
                    // After the message is dismissed, the scan listener restarts.
                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56),
                            () -> startScanListener());
                    return true;
                }

                // Opens the amount entry with the server's stock and warehouse amounts, barcode
                // kind and type, order unit and the unit list. printOnComplete is passed along as
                // well.
                openAmountDialog(false, pdet.lstAmount, pdet.lwhAmount, pdet.barcodeKind, pdet.barcodeType, pdet.amountIsOne,
                        pdet.orderUomRef, printOnComplete, pdet.checkType,
                        false, items,
                        null, pdet.barcode, pdet.itemCode, pdet.itemName);
            }
        } catch (JSONException e) {
            // JSON errors are only logged; the user gets no dialog from this method.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects two arguments, the ScanResult and the selected order-line ref as an Integer. It
     * posts them to the customer-barcode endpoint and acts on the returned status code.
     */
    private class CustomerBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry entry) {
            // Starts as true, so codes that do not reset it still restart the scan listener at the
            // end.
            boolean success = true;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // When the call succeeds but returns no data, neither branch runs and the method goes
            // straight to reload and restart.
            if (entry.success && entry.data != null) {
                JSONArray data = (JSONArray) entry.data;
                try {
                    // The first element is a status code; 0 means the label was accepted.
                    int err = data.getInt(0);
                    switch (err)
                    { 
                        case 0:
                            success = true;
                            ArrayList<Integer> list = new ArrayList<>();
                            // With sorting enabled, element 1 is a list of integer refs. If it is
                            // non-empty, they go to the ERP transfer dialog. scanRunning is
                            // cleared, so the early return below is skipped.
                            if (sortEnabled && data.length() > 1) {
                                JSONArray ja = data.getJSONArray(1);
                                for (int i = 0; i < ja.length(); i++) {
                                    list.add(ja.getInt(i));
                                }
                                if (list.size() > 0)
                                    startErpTransferDialog(list);

                                scanRunning = false;
                            }
                 
                            needsRefresh = true;
                            // While a camera scan is still running it is stopped and the method
                            // returns early, skipping both the order-line reload and the listener
                            // restart.
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                            break;
                        case 11:
                            // Status 11 carries product details. Item-kind barcodes, and every
                            // barcode outside csno entry, go through the normal amount flow. Other
                            // label kinds open the customer-barcode dialog. A missing BARCODEKIND
                            // throws JSONException, which is caught below.
                            if (data.length() >= 2) {
                                JSONObject pd = data.getJSONObject(1);
                                if (pd.getInt("BARCODEKIND") == BarcodeKind.ITEM || !csnoEntry)
                                {
                                    success = !handleBarcodeResult(data);
                                }
                                else {
                                    CustomerBarcodeInfo info = new CustomerBarcodeInfo();
                                    if (!pd.isNull("BARCODEKIND"))
                                        pd.getInt("BARCODEKIND");
                                    if (!pd.isNull("BARCODETYPE"))
                                        info.barcodeType = pd.getInt("BARCODETYPE");
                                    if (!pd.isNull("ITEMCODE"))
                                        info.itemCode = pd.getString("ITEMCODE");
                                    if (!pd.isNull("ITEMNAME"))
                                        info.itemName = pd.getString("ITEMNAME");
                                    if (!pd.isNull("UNITCODE"))
                                        info.unitCode = pd.getString("UNITCODE");
                                    if (!pd.isNull("ORLAMOUNT"))
                                        info.orlAmount = pd.getDouble("ORLAMOUNT");
                                    if (!pd.isNull("STLAMOUNT"))
                                        info.stlAmount = pd.getDouble("STLAMOUNT");
                                    if (!pd.isNull("AMOUNTISONE"))
                                        info.amountIsOne = pd.getBoolean("AMOUNTISONE");
                                    startCustomerBarcodeDialog(info);
                                }
                            }
                            break;
                        case 113:
                            // Status 113 asks for a packet and 41 for a location; each opens its
                            // chooser and keeps success true.
                            success = true;
                            openPacketDialog();
                            break;
                        case 41:
                            success = true;
                            openLocationDialog();
                            break;
                        case 92:
                            // Status 92 returns an item and variant that the barcode-mode
                            // controller then selects.
                            success = true;
                            JSONObject result = data.getJSONObject(1);
                            barcodeModeController.selectItemVariant(result.getInt("ITEMREF"), result.getInt("VARIANTREF"));
                            break;
                        case 120:
                            // Status 120 names the item and variant whose order line should be
                            // selected in the list.
                            success = true;
                            JSONObject selection = data.getJSONObject(1);
                            selectOrderLine(selection.getInt("ITEMREF"), selection.getInt("VARIANTREF"));
                            break;
                        default:
                            // Any other code is shown as an error. success is set to false so the
                            // listener restarts only when the dialog is dismissed.
                            success = false;
                            DialogHelper.showResultDialogThen(hostActivity, err, () -> startScanListener());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!entry.success) {
                // A failed call without an error message leaves success true, so scanning restarts
                // with no message.
                if (entry.message != null) {
                    success = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning,
                            entry.message, () -> startScanListener());
                }
            }

            // The order lines are reloaded after every outcome except the early return above.
            reloadOrderLines();

            if (success)
                startScanListener();
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            // The parameter shadows the activity field, so the values sent are those of the scan
            // passed to execute.
            ScanResult scanResult = (ScanResult) args[0];
            int orderLineRef = (int) args[1];

            ConfigEntry c = new ConfigEntry();
            try {
                // A null item or variant filter is sent as the literal text null. Any exception is
                // logged, and the freshly created ConfigEntry is returned with its text as the
                // message.
                c = ApiClient.postForm("productionorder/customerbarcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("barcode", scanResult.barcode),
                        new NameValue("orderlineref", Integer.toString(orderLineRef)),
                        new NameValue("labelamount", scanResult.amount),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("expirationDate", scanResult.expirationDate),
                        new NameValue("specode", scanResult.specode),
                        new NameValue("packetBarcode", scanResult.packetBarcode),
                        new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                c.message = e.toString();
            }

            return c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows an indeterminate progress dialog that cannot be cancelled. It is kept in the
            // shared progressDialog field so onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Takes one ScanResult argument, posts it with its partial amount, unit and conversion factors
     * to the plain barcode endpoint, and maps the status code much like the customer-label task.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            boolean success = true;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success && result.data != null) {
                JSONArray data = (JSONArray) result.data;
                try {
                    int err = data.getInt(0);
                    switch (err) {
                        case 0:
                            success = true;
                            ArrayList<Integer> list = new ArrayList<>();
                            // This matches the customer-label task: the sort refs feed the ERP
                            // transfer dialog, and clearing scanRunning avoids the early return.
                            if (sortEnabled && data.length() > 1) {
                                JSONArray ja = data.getJSONArray(1);
                                for (int i = 0; i < ja.length(); i++) {
                                    list.add(ja.getInt(i));
                                }
                                if (list.size() > 0)
                                    startErpTransferDialog(list);

                                scanRunning = false;
                            }
                       
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                            break;
                        case 5:
                            // Status 5 opens item selection for the barcode held in the activity's
                            // scanResult field.
                            success = true;
                            openItemSelectionWithBarcode(scanResult.barcode);
                            break;
                        case 11:
                            // Status 11 always takes the amount-dialog path here, whatever the
                            // barcode kind.
                            success = !handleBarcodeResult(data);
                            break;
                        case 120:
                            success = true;
                            JSONObject selection = data.getJSONObject(1);
                            selectOrderLine(selection.getInt("ITEMREF"), selection.getInt("VARIANTREF"));
                            break;
                        case 41:
                            success = true;
                            openLocationDialog();
                            break;
                        case 113:
                            success = true;
                            openPacketDialog();
                            break;
                        default:
                            // Unknown codes show an error, and the scan listener restarts on
                            // dismissal instead of at the end.
                            success = false;
                            DialogHelper.showResultDialogThen(hostActivity, err, () -> startScanListener());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!result.success) {
                // As in the other task, a failed call with no message restarts scanning silently.
                if (result.message != null) {
                    success = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning,
                            result.message, () -> startScanListener());
                }
            }

            reloadOrderLines();

            if (success)
                startScanListener();

        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ScanResult scanResult = (ScanResult) args[0];
    
            ConfigEntry result = new ConfigEntry();
            try {
                // Same failure handling as the customer-label task: exceptions are logged and an
                // empty ConfigEntry is returned with their text as its message.
                result = ApiClient.postForm("productionorder/barcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("barcode", scanResult.barcode),
                        new NameValue("partialAmount", scanResult.amount),
                        new NameValue("partialUomref", scanResult.uomRef),
                        new NameValue("partialConvfact1", scanResult.convFact1),
                        new NameValue("partialConvfact2", scanResult.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", scanResult.specode),
                        new NameValue("packetBarcode", scanResult.packetBarcode),
                        new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
