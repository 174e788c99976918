/*
 * Checks scanned barcodes against a wastage order on the server and reacts to the reply. Each scan
 * goes down one of two routes: a packet check (barcodes starting with PK or PL, or packet mode) or
 * an item check. Both are posted on a background AsyncTask. The reply is a JSON array whose first
 * element is a numeric code, and that code decides the next step: refresh the order lines, open
 * the ERP-transfer dialog, the amount/location dialog, an item or variant selection, or an error
 * dialog. Both tasks share the inherited progressDialog, scanRunning and needsRefresh fields, and
 * both normally finish by reloading the order lines and restarting the scan listener.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Wastage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.LocationInfo;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Only the wastage-specific hooks of OrderDetailBaseActivity are overridden here; the scan, list
 * and dialog plumbing come from the base activity.
 */
public class WastageOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        // The name reaches the base activity only through the inherited listViewName field.
        listViewName = "WastageOrderDetailActivity-ListView";
    }

    @Override
    protected void initMenuFlags() {
        // super runs first so the base flags are set before erpTransferEnabled is overwritten. The
        // ERP transfer menu then follows the value sortEnabled holds at the moment this method
        // runs.
        super.initMenuFlags();
        this.erpTransferEnabled = this.sortEnabled;
    }

    @Override
    protected void initState() {
        // Ties this screen to the wastage order key; the base activity reads parameterRef.
        this.parameterRef = KeyCodes.WASTAGE_ORDER;
    }

    @Override
    protected void onScanConfirmed(boolean result, boolean isLabel) {
        // The packet route is taken when the barcode has either prefix, or whenever the mode
        // controller is in Packet mode, whatever the prefix.
        if (this.scanResult.barcode.startsWith("PK") ||
                this.scanResult.barcode.startsWith("PL") ||
                this.barcodeModeController.getMode() == BarcodeMode.Packet) {
            // Here result is the partial flag; BarcodeCheckTask receives it as isPartial. A
            // partial scan of a packet barcode shows a warning and returns before any request is
            // sent.
            if (result) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
                return;
            }
            // Only the ScanResult is passed to the packet check, so isLabel plays no part on this
            // route.
            PacketBarcodeCheckTask task = new PacketBarcodeCheckTask();
            task.execute(this.scanResult);
        } else {
            BarcodeCheckTask task = new BarcodeCheckTask();
            // The argument order must match the positional casts in
            // BarcodeCheckTask.doInBackground: ScanResult, then the partial flag, then the label
            // flag.
            task.execute(this.scanResult, result, isLabel);
        }
    }

    /**
     * Does nothing on this screen. Label scans arrive through onScanConfirmed's isLabel argument,
     * which is sent as isLocation.
     */
    @Override
    protected void onLabelConfirmed(boolean result, boolean isLabel) {

    }

    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", this.scanTitle);
        // scanResult can still be null at this point, so the Barcode extra falls back to null
        // rather than throwing.
        intent.putExtra("Barcode", this.scanResult != null ? this.scanResult.barcode : null);
        intent.putExtra("Branch", this.branch);
        intent.putExtra("Sourceindex", this.sourceIndex);
        intent.putExtra("Stficheref", this.stFicheRef);
        intent.putExtra("FicheNo", this.ficheNo);
        intent.putExtra("moduleref", this.scanMode);

        //Erp Transfer Menu aktif mi?
        intent.putExtra("ErpTransferExtensionValueEntryParam", this.sortEnabled);

        // An empty ScanResult is substituted so the field reads below do not throw. It stays in
        // the field afterwards, and the Barcode extra above was already set to null.
        if (this.scanResult == null) this.scanResult = new ScanResult("");
        // These mirror the form fields of BarcodeCheckTask's request, minus isLocation,
        // selectedItemref and selectedVariantref. Here ispartial comes from partialController
        // rather than from a scan-time argument.
        ArrayList<NameValue> restParameters = new ArrayList<>();
        restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        restParameters.add(new NameValue("orderficheref", Integer.toString(this.orderFicheRef)));
        restParameters.add(new NameValue("stficheref", Integer.toString(this.stFicheRef)));
        restParameters.add(new NameValue("barcode", this.scanResult.barcode));
        restParameters.add(new NameValue("ispartial", Boolean.toString(this.partialController.isPartial())));
        restParameters.add(new NameValue("partialAmount", this.scanResult.amount));
        restParameters.add(new NameValue("partialUomref", this.scanResult.uomRef));
        restParameters.add(new NameValue("partialConvfact1", this.scanResult.convFact1));
        restParameters.add(new NameValue("partialConvfact2", this.scanResult.convFact2));
        restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        restParameters.add(new NameValue("eanSpecode", this.scanResult.specode));
        restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
        restParameters.add(new NameValue("locationcode", this.scanResult.locationCode));
        // Route and RestParameters together carry the endpoint and the form fields of the barcode
        // check inside the Intent.
        intent.putExtra("Route", "wastageorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", restParameters);
    }

    @Override
    protected void deleteBarcode(String barcode) {
        // Uses the same packet test as onScanConfirmed, but on the barcode string passed in. Any
        // other barcode falls back to the base deletion.
        if (barcode.startsWith("PK") ||
                barcode.startsWith("PL") ||
                this.barcodeModeController.getMode() == BarcodeMode.Packet) {
            PacketBarcodeDeleteTask task = new PacketBarcodeDeleteTask();
            task.execute(barcode);
        } else {
            super.deleteBarcode(barcode);
        }
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {
    }

    @Override
    protected void initViews() {

        // Each setting counts as on only when it reads exactly 1; any other value, such as 0 or 2,
        // leaves the flag false.
        this.printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;

        this.printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;

        this.sortEnabled = ParameterCache.getParameter(KeyCodes.SORT_ENABLED) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The complete control is hidden for wastage orders, and this call comes before
        // super.onCreate.
        setCompleteVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    /**
     * Posts a single item barcode to wastageorder/barcodecheck and dispatches on the reply code.
     * onPreExecute opens the shared progress dialog, and onPostExecute closes it before doing
     * anything else.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {

            // Arguments are positional and unboxed. A missing or null Boolean in slot 1 or 2
            // throws before any request is made.
            ScanResult scanResult = (ScanResult) params[0];
            boolean isPartial = (boolean) params[1];
            boolean isLabel = (boolean) params[2];

            // This default is what gets returned if postForm throws, so onPostExecute always
            // receives a non-null entry.
            ConfigEntry result = new ConfigEntry();

            try {
                int lgsetref = AppSettings.lgSetRef;
                // When no item or variant has been chosen, the reference is sent as the literal
                // text "null" rather than being left out.
                result = ApiClient.postForm("wastageorder/barcodecheck",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(lgsetref)),
                                new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValue("stficheref", Integer.toString(stFicheRef)),
                                new NameValue("barcode", scanResult.barcode),
                                new NameValue("ispartial", Boolean.toString(isPartial)),
                                new NameValue("partialAmount", scanResult.amount),
                                new NameValue("partialUomref", scanResult.uomRef),
                                new NameValue("partialConvfact1", scanResult.convFact1),
                                new NameValue("partialConvfact2", scanResult.convFact2),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("eanSpecode", scanResult.specode),
                                new NameValue("packetunlink", Boolean.toString(true)),
                                new NameValue("isLocation", Boolean.toString(isLabel)),
                                new NameValue("locationcode", scanResult.locationCode),
                                new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                                new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))

                        });
            } catch (Exception error) {
                // Failures are logged, and the caller sees the default ConfigEntry with the
                // failure's text as its message.
                error.printStackTrace();
                result.message = error.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {

            // Closes the dialog opened in onPreExecute; progressDialog is shared with the packet
            // task.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Each branch that shows a dialog with its own restart callback clears this flag, so
            // the listener is not also restarted at the end.
            boolean restartBarcodeScan = true;

            if (result.success) {

                // A successful reply is expected to be a JSONArray with the code at index 0.
                JSONArray restResult = (JSONArray) result.data;
                if (restResult != null) {
                    try {
                        int errorCode = restResult.getInt(0);
                        switch (errorCode) {
                            case 0: {
                                ArrayList<Integer> lineNo = new ArrayList<>();
                                if (sortEnabled && restResult.length() > 1) {
                                    JSONArray lineNOArray = restResult.getJSONArray(1);
                                    for (int i = 0; i < lineNOArray.length(); i++) {
                                        lineNo.add(lineNOArray.getInt(i));
                                    }

                                    if (lineNo.size() > 0) {
                                        startErpTransferDialog(lineNo);
                                    }

                                    scanRunning = false;
                                }

                                // Marks the list for refresh.
                                needsRefresh = true;

                                // If scanning is still running (sorting off, or no line array),
                                // the scan is stopped and the method returns early, skipping
                                // reloadOrderLines and the restart below.
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }
                            }
                            break;

                            // Codes 11 and 41 share one handler.
                            case 11:
                            case 41: {
                                // Needs the product object at index 1 and the unit array at index
                                // 2. A shorter reply just breaks out, which reloads the lines and
                                // restarts scanning.
                                if (restResult.length() < 3) {
                                    break;
                                }

                                // Each field is copied only when its key is present and not null;
                                // otherwise ProductDetails keeps its own default.
                                ProductDetails productDetails = new ProductDetails();

                                JSONObject productJSON = restResult.getJSONObject(1);
                                if (!productJSON.isNull("BARCODEKIND")) {
                                    productDetails.barcodeKind = (short) productJSON.getInt("BARCODEKIND");
                                }
                                if (!productJSON.isNull("BARCODETYPE")) {
                                    productDetails.barcodeType = (short) productJSON.getInt("BARCODETYPE");
                                }
                                if (!productJSON.isNull("LSTAMOUNT")) {
                                    productDetails.lstAmount = productJSON.getDouble("LSTAMOUNT");
                                }
                                if (!productJSON.isNull("LWHAMOUNT")) {
                                    productDetails.lwhAmount = productJSON.getDouble("LWHAMOUNT");
                                }
                                if (!productJSON.isNull("AMOUNTISONE")) {
                                    productDetails.amountIsOne = productJSON.getBoolean("AMOUNTISONE");
                                }
                                if (!productJSON.isNull("CHECKTYPE")) {
                                    productDetails.checkType = productJSON.getInt("CHECKTYPE");
                                }
                                if (!productJSON.isNull("LOCATIONOUT")) {
                                    productDetails.locationOut = productJSON.getBoolean("LOCATIONOUT");
                                }
                                if (!productJSON.isNull("ORDERUOMREF")) {
                                    productDetails.orderUomRef = productJSON.getInt("ORDERUOMREF");
                                }
                                if (!productJSON.isNull("BARCODE")) {
                                    productDetails.barcode = productJSON.getString("BARCODE");
                                }
                                if (!productJSON.isNull("ITEMCODE")) {
                                    productDetails.itemCode = productJSON.getString("ITEMCODE");
                                }
                                if (!productJSON.isNull("ITEMNAME")) {
                                    productDetails.itemName = productJSON.getString("ITEMNAME");
                                }

                                // One UnitCodeInfo is built per unit object, filled under the same
                                // null-skipping rule.
                                JSONArray uomArray = restResult.getJSONArray(2);
                                ArrayList<UnitCodeInfo> infoArray = new ArrayList<>();

                                for (int j = 0; j < uomArray.length(); ++j) {
                                    JSONObject uomObject = uomArray.getJSONObject(j);
                                    UnitCodeInfo uomInfo = new UnitCodeInfo();

                                    if (!uomObject.isNull("LOGICALREF")) {
                                        uomInfo.logicalRef = uomObject.getInt("LOGICALREF");
                                    }

                                    if (!uomObject.isNull("CODE")) {
                                        uomInfo.code = uomObject.getString("CODE");
                                    }
                                    if (!uomObject.isNull("MAINUNIT")) {
                                        uomInfo.mainUnit = (short) uomObject.getInt("MAINUNIT");
                                    }
                                    if (!uomObject.isNull("CONVFACT1")) {
                                        uomInfo.convFact1 = uomObject.getDouble("CONVFACT1");
                                    }
                                    if (!uomObject.isNull("CONVFACT2")) {
                                        uomInfo.convFact2 = uomObject.getDouble("CONVFACT2");
                                    }
                                    if (!uomObject.isNull("ORDERUNIT")) {
                                        uomInfo.orderUnit = uomObject.getInt("ORDERUNIT");
                                    }
                                    if (!uomObject.isNull("DEFAULTUNIT")) {
                                        uomInfo.defaultUnit = uomObject.getInt("DEFAULTUNIT");
                                    }
                                    if (!uomObject.isNull("OAMOUNT")) {
                                        uomInfo.oAmount = uomObject.getDouble("OAMOUNT");
                                    }

                                    Parcel pc = Parcel.obtain();
                                    uomInfo.writeToParcel(pc, 0);
                                    pc.recycle();

                                    infoArray.add(uomInfo);
                                }

                                //Lokasyon bilgilerini kontrol et.
                                ArrayList<LocationInfo> locationArray = new ArrayList<>();
                                // Locations are read only when the reply has exactly four
                                // elements. A placeholder with logicalRef -1 goes first, so any
                                // real location makes the list larger than one.
                                if (restResult.length() == 4) {
                                    JSONArray locationJSONArray = restResult.getJSONArray(3);
                                    LocationInfo locInfo = new LocationInfo();
                                    locInfo.logicalRef = -1;
                                    locInfo.code = "Seçiniz..";
                                    locationArray.add(locInfo);

                                    for (int k = 0; k < locationJSONArray.length(); k++) {
                                        JSONObject locationObject = locationJSONArray.getJSONObject(k);
                                        LocationInfo locationInfo = new LocationInfo();

                                        if (!locationObject.isNull("LOGICALREF")) {
                                            locationInfo.logicalRef = locationObject.getInt("LOGICALREF");
                                        }
                                        if (!locationObject.isNull("CODE")) {
                                            locationInfo.code = (locationObject.getString("CODE"));
                                        }
                                        if (!locationObject.isNull("BARCODE")) {
                                            locationInfo.barcode = (locationObject.getString("BARCODE"));
                                        }
                                        if (!locationObject.isNull("AMOUNT")) {
                                            locationInfo.amount = (locationObject.getDouble("AMOUNT"));
                                        }

                                        Parcel pc = Parcel.obtain();
                                        locationInfo.writeToParcel(pc, 0);
                                        pc.recycle();

                                        locationArray.add(locationInfo);
                                    }
                                }
                                // Since && binds tighter than ||, the last clause is barcodeType
                                // AMOUNT_OR_LOCATION together with a positive lstAmount or at
                                // least one real location. Example: that type, lstAmount 0, and
                                // the list [placeholder, L1] of size 2 opens the dialog. An empty
                                // unit list never does.
                                if (!infoArray.isEmpty() && (productDetails.barcodeKind == BarcodeKind.ASK_AMOUNT
                                        || (partialController.isPartial() && productDetails.lstAmount > 0)
                                        || productDetails.barcodeType == BarcodeType.AMOUNT_OR_LOCATION
                                        && (productDetails.lstAmount > 0 || locationArray.size() > 1))) {
                                    // printOnComplete, read in initViews, is passed through to the
                                    // amount dialog.
                                    openAmountDialog(true,
                                            productDetails.lstAmount,
                                            productDetails.lwhAmount,
                                            productDetails.barcodeKind,
                                            productDetails.barcodeType,
                                            productDetails.amountIsOne,
                                            productDetails.orderUomRef,
                                            printOnComplete,
                                            productDetails.checkType,
                                            productDetails.locationOut,
                                            infoArray,
                                            locationArray,
                                            productDetails.barcode,
                                            productDetails.itemCode,
                                            productDetails.itemName);
                                } else {
                                    // Shown when the product needs none of the amount or location
                                    // input above. Its callback restarts the scan listener once
                                    // the message is dismissed.
                                    restartBarcodeScan = false;
                                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> {
                                        startScanListener();
                                    });
                                }
                            }
                            break;

                            case 92: {

                                // The item and variant references at index 1 are handed to the
                                // barcode mode controller. A missing key throws and is caught
                                // below.
                                JSONObject multiBarcodeJSON = restResult.getJSONObject(1);
                                barcodeModeController.selectItemVariant(multiBarcodeJSON.getInt("ITEMREF"), multiBarcodeJSON.getInt("VARIANTREF"));
                            }
                            break;

                            case 120: {
                                // The item and variant at index 1 select an order line.
                                JSONObject variantJSON = restResult.getJSONObject(1);
                                selectOrderLine(variantJSON.getInt("ITEMREF"),
                                        variantJSON.getInt("VARIANTREF"));
                            }
                            break;


                            case 5: {
                                // Opens item selection for the barcode that was scanned.
                                openItemSelectionWithBarcode(scanResult.barcode);
                            }
                            break;

                            default: {
                                // Any code not handled above gets an error dialog built from that
                                // code, and its callback restarts scanning.
                                restartBarcodeScan = false;
                                DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> {
                                    startScanListener();
                                });
                            }
                            break;

                        }

                    } catch (JSONException e) {
                        // A malformed reply is only logged; control continues to the reload and
                        // restart below.
                        e.printStackTrace();
                    }
                }
            } else {
                // A failure with an error text shows it and leaves the restart to the dialog. A
                // failure without text silently reloads and restarts.
                if (result.message != null) {
                    restartBarcodeScan = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> {
                        startScanListener();
                    });
                }
            }

            // Runs on every path except the early return in case 0.
            reloadOrderLines();
            if (restartBarcodeScan) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable. It is stored in the shared field so that
            // onPostExecute of either task can dismiss it.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Posts a packet barcode to wastageorder/packetbarcodecheck. Its reply handling follows
     * BarcodeCheckTask, plus a per-barcode result list for code 80.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {

            ScanResult scanResult = (ScanResult) params[0];
            ConfigEntry result = new ConfigEntry();

            try {
                // Repeats the packet test. If it fails, no request is sent and the default
                // ConfigEntry is returned.
                if (scanResult.barcode.startsWith("PK") ||
                        scanResult.barcode.startsWith("PL") ||
                        barcodeModeController.getMode() == BarcodeMode.Packet) {
                    int lgsetref = AppSettings.lgSetRef;
                    // Sends only order, barcode and terminal references; no partial, unit or
                    // location fields are sent for packets.
                    result = ApiClient.postForm("wastageorder/packetbarcodecheck",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(lgsetref)),
                                    new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                    new NameValue("stficheref", Integer.toString(stFicheRef)),
                                    new NameValue("barcode", scanResult.barcode),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
                }
            } catch (Exception error) {
                error.printStackTrace();
                result.message = error.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {

            // Closes the dialog opened in onPreExecute.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean restartBarcodeScan = true;

            if (result.success) {
                // Collects per-barcode outcomes, which only code 80 fills.
                ArrayList<BarcodeResult> results = new ArrayList<>();
                JSONArray restResult = (JSONArray) result.data;
                if (restResult != null) {
                    try {
                        int errorCode = restResult.getInt(0);

                        switch (errorCode) {
                            case 0: {
                                ArrayList<Integer> lineNo = new ArrayList<>();
                                // Same line-number handling as BarcodeCheckTask: with sorting on,
                                // the ERP transfer dialog opens and scanRunning is cleared.
                                if (sortEnabled && restResult.length() > 1) {
                                    JSONArray lineNOArray = restResult.getJSONArray(1);
                                    for (int i = 0; i < lineNOArray.length(); i++) {
                                        lineNo.add(lineNOArray.getInt(i));
                                    }

                                    if (lineNo.size() > 0) {
                                        startErpTransferDialog(lineNo);
                                    }

                                    scanRunning = false;
                                }
                                needsRefresh = true;

                                // While scanning is still running, the scan stops and the method
                                // returns before reloading.
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }
                            }

                            break;
                            case 80: {
                                // Handled only when the reply has exactly two elements. Every
                                // entry needs BARCODE and RESULT, or a JSONException ends the
                                // loop.
                                if (restResult.length() == 2) {
                                    JSONArray data = restResult.getJSONArray(1);
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject object = data.getJSONObject(i);
                                        BarcodeResult barcodeResult = new BarcodeResult();
                                        barcodeResult.barcode = (object.getString("BARCODE"));
                                        barcodeResult.result = (object.getInt("RESULT"));

                                        results.add(barcodeResult);
                                    }
                                    // Shows the collected results together with the scanned packet
                                    // barcode; restartBarcodeScan stays true.
                                    showBarcodeErrors(results, scanResult.barcode);
                                }
                            }
                            break;
                            default: {
                                // Other codes get a code-based error dialog whose callback
                                // restarts scanning.
                                restartBarcodeScan = false;
                                DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> {
                                    startScanListener();
                                });
                            }
                            break;

                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged before the reload and restart.
                        e.printStackTrace();
                    }
                }
            } else {
                // An error text, if present, is shown, and scanning restarts from its callback.
                if (result.message != null) {
                    restartBarcodeScan = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> {
                        startScanListener();
                    });
                }
            }

            // Reached on every path except the early return in case 0.
            reloadOrderLines();
            if (restartBarcodeScan) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same non-cancelable dialog as the item task, stored in the same shared field.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

}
