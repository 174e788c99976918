/*
 * Runs the depot-transfer order detail screen on top of the shared order-detail base screen. A
 * confirmed scan goes to one of two server checks. Packet barcodes go to the packet check and all
 * other barcodes go to the item barcode check, and the same packet test also decides how a barcode
 * is deleted. Each check is an AsyncTask: it posts form fields, shows a progress dialog that
 * cannot be cancelled, and then reads back a JSON array whose first element is a result code. The
 * tasks share the activity's scanResult, scanRunning, needsRefresh, sortEnabled and progressDialog
 * fields. Apart from one early return, each task ends by reloading the order lines and restarting
 * the scan listener, unless a dialog will restart it.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Fills in the order-specific parts the base screen asks for: the list view tag, the parameter
 * key, the menu flags, the intent extras and the handling of scan results.
 */
public class DepotTransferOrderDetailActivity extends OrderDetailBaseActivity {
    @Override
    protected void initData() {
        // The only job of this hook is to give the base screen's list view a key of its own for
        // this screen.
        this.listViewName = "DepotTransferOrderDetailActivity-ListView";
    }

    @Override
    protected void initMenuFlags() {
        super.initMenuFlags();
        // Copies whatever sortEnabled holds when the base class calls this hook, so the ERP
        // transfer menu follows the setting that initViews reads.
        this.erpTransferEnabled = sortEnabled;
    }

    @Override
    protected void initState() {
        // Marks this screen as a depot transfer order for the base screen's parameter lookups.
        this.parameterRef = KeyCodes.DEPOT_TRANSFER_ORDER;
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        // Packet barcodes (PK/PL prefix or packet mode) go through the packet check route
        if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
            // Partial mode is refused for packets. The method returns before any task starts, so
            // this path doesn't reload the order lines; closing the warning restarts the scan listener.
            if (partialController.isPartial()) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
                return;
            }
            new PacketBarcodeCheckTask().execute(scanResult);
        } else {
            // The argument order must match the casts in doInBackground: the ScanResult first,
            // then isPartial, then isLocation.
            new BarcodeCheckTask().execute(scanResult, isPartial, isLocation);
        }
    }

    @Override
    protected void onLabelConfirmed(boolean isPartial, boolean isLocation) {

    }

    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("FicheNo", ficheNo);
        intent.putExtra("moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
        // A missing scan is replaced by an empty ScanResult so that the field reads below cannot
        // throw. This also replaces the shared field, so code that runs later sees a non-null
        // scan.
        if (scanResult == null)
            scanResult = new ScanResult("");
        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        params.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        params.add(new NameValue("barcode", scanResult.barcode));
        params.add(new NameValue("isPartial", Boolean.toString(false)));
        params.add(new NameValue("partialAmount", scanResult.amount));
        params.add(new NameValue("partialUomref", scanResult.uomRef));
        params.add(new NameValue("partialConvfact1", scanResult.convFact1));
        params.add(new NameValue("partialConvfact2", scanResult.convFact2));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        params.add(new NameValue("eanSpecode", scanResult.specode));
        params.add(new NameValue("packetunlink", Boolean.toString(true)));
        params.add(new NameValue("locationcode", scanResult.locationCode));
        params.add(new NameValue("isLocation", Boolean.toString(false)));
        params.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
        params.add(new NameValue("packetBarcode", "null"));
        // A missing item or variant reference is sent as the text "null" rather than being left
        // out.
        params.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        params.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));
        intent.putExtra("Route", "depottransferorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {

    }

    @Override
    protected void deleteBarcode(String barcode) {
        // Packet barcodes are passed to PacketBarcodeDeleteTask. Every other barcode is deleted by
        // the base class.
        if (barcode.startsWith("PK") || barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
            new PacketBarcodeDeleteTask().execute(barcode);
        } else {
            super.deleteBarcode(barcode);
        }
    }

    @Override
    protected void putStockExtras(Intent intent) {
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
        if (scanResult == null)
            scanResult = new ScanResult("");
        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        params.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        params.add(new NameValue("barcode", scanResult.barcode));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        intent.putExtra("Route", "depottransferorder/packetbarcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    protected void putOrderFicheExtras(Intent intent) {
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
        intent.putExtra("ItemMode", 0);
        intent.putExtra("Orderlineref", 0);
        if (scanResult == null)
            scanResult = new ScanResult("");
        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        params.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        params.add(new NameValue("barcode", scanResult.barcode));
        params.add(new NameValue("isPartial", Boolean.toString(false)));
        params.add(new NameValue("partialAmount", scanResult.amount));
        params.add(new NameValue("partialUomref", scanResult.uomRef));
        params.add(new NameValue("partialConvfact1", scanResult.convFact1));
        params.add(new NameValue("partialConvfact2", scanResult.convFact2));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        params.add(new NameValue("eanSpecode", scanResult.specode));
        params.add(new NameValue("packetunlink", Boolean.toString(true)));
        params.add(new NameValue("isLocation", Boolean.toString(true)));
        params.add(new NameValue("locationcode", scanResult.locationCode));
        params.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
        params.add(new NameValue("packetBarcode", "null"));
        params.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        params.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));
        intent.putExtra("Route", "depottransferorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", params);

    }

    @Override
    protected void initViews() {
        // Each flag is true only when the stored integer is exactly 1. A stored 2 or 0 both give
        // false.
        printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
        sortEnabled = ParameterCache.getParameter(KeyCodes.ERP_TRANSFER_EXTENSION_VALUE_ENTRY) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This call happens before the base onCreate. The route flags below are set only after the
        // base onCreate returns.
        setCompleteVisibility(View.GONE);
        super.onCreate(savedInstanceState);
        orderRotaEnabled = true;
        orderRotaFefoFifoEnabled = true;
        // Reserved routing is on only when the terminal mode is non-zero.
        orderRotaReservedEnabled = OrderSelectionState.pickingType != 0;
        orderRotaPacketEnabled = true;
        vehicleListEnabled = true;
    }

    /**
     * Posts an item barcode to the barcodecheck route and turns the coded reply into the next
     * step: a refresh, item selection, an amount dialog, a packet dialog, order line selection or
     * an error.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... objects) {
            // The casts rely on onScanConfirmed passing a ScanResult followed by two Booleans. Any
            // other order throws ClassCastException on the background thread.
            ScanResult result = (ScanResult) objects[0];
            boolean isPartial = (Boolean) objects[1];
            boolean isLocation = (Boolean) objects[2];
            // When the post throws, the exception is printed and this fresh ConfigEntry is
            // returned with the exception's text as its message, which onPostExecute shows.
            ConfigEntry data = new ConfigEntry();
            try {
                // Unlike the intent extras, this request sends the real partial flag under the key
                // "ispartial" and the scan's own packetBarcode.
                data = ApiClient.postForm("depottransferorder/barcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("barcode", result.barcode),
                        new NameValue("ispartial", Boolean.toString(isPartial)),
                        new NameValue("partialAmount", result.amount),
                        new NameValue("partialUomref", result.uomRef),
                        new NameValue("partialConvfact1", result.convFact1),
                        new NameValue("partialConvfact2", result.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", result.specode),
                        new NameValue("packetunlink", Boolean.toString(true)),
                        new NameValue("isLocation", Boolean.toString(isLocation)),
                        new NameValue("locationcode", result.locationCode),
                        new NameValue("isReservedBarcode", Boolean.toString(false)),
                        new NameValue("packetBarcode", result.packetBarcode),
                        new NameValue("selectedItemref", result.itemRef == null ? "null" : Integer.toString(result.itemRef)),
                        new NameValue("selectedVariantref", result.variantRef == null ? "null" : Integer.toString(result.variantRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                data.message = e.toString();
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, which blocks input until
            // onPostExecute dismisses it through the shared field.
            progressDialog = ProgressDialog.show(hostActivity,
                    DepotTransferOrderDetailActivity.this.hostActivity.getResources().getString(R.string.loading),
                    DepotTransferOrderDetailActivity.this.hostActivity.getResources().getString(R.string.please_wait),
                    true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(final ConfigEntry data) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Turns false whenever a dialog's dismissal callback is the one that calls
            // startScanListener, so the listener is not also started directly at the end.
            final boolean[] shouldRestartScanning = {true};
            // If the reply failed and has no message, nothing is shown, and control falls through
            // to the reload and the scan restart.
            if (!data.success) {
                if (data.message != null) {
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, data.message, () -> startScanListener());
                    shouldRestartScanning[0] = false;
                }
            } else {
                if (data.data != null) {
                    JSONArray jsonArray = (JSONArray) data.data;
                    try {
                        // Element 0 is always the result code. What the later elements hold
                        // depends on that code.
                        int errorCode = jsonArray.getInt(0);
                        switch (errorCode) {
                            // On success with sortEnabled, an optional element 1 lists the fiche
                            // references to offer for ERP transfer. For example, the reply
                            // [0,[15,16]] opens the transfer dialog for 15 and 16. It also clears
                            // scanRunning, so the stop below is skipped and the scan restarts at
                            // the end.
                            case 0: {
                                List<Integer> printFiches = new ArrayList<>();
                                if (sortEnabled) {
                                    if (jsonArray.length() > 1) {
                                        JSONArray arr = jsonArray.getJSONArray(1);
                                        for (int i = 0; i < arr.length(); i++) {
                                            printFiches.add(arr.getInt(i));
                                        }
                                        if (printFiches.size() > 0) {
                                            startErpTransferDialog(printFiches);
                                        }
                                        // scanRunning is cleared whenever element 1 is present,
                                        // even when its list is empty.
                                        scanRunning = false;
                                    }
                                }
                                needsRefresh = true;
                                // While a continuous scan is still running, it is stopped and the
                                // method returns early. This skips reloadOrderLines and
                                // startScanListener, and leaves needsRefresh set for later.
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }
                                break;
                            }
                            case 5: {
                                // Uses the shared scanResult's barcode, not the task's own
                                // argument. The two match only if no new scan has replaced the
                                // field.
                                openItemSelectionWithBarcode(scanResult.barcode);
                                break;
                            }
                            case 11:
                            // Expects the reply [code, detail object, unit array] with an optional
                            // fourth element holding locations. A reply with fewer than three
                            // elements does nothing here.
                            case 41: {
                                if (jsonArray.length() >= 3) {
                                    JSONObject obj = jsonArray.getJSONObject(1);
                                    ProductDetails details = new ProductDetails();
                                    if (!obj.isNull("BARCODEKIND"))
                                        details.barcodeKind = (short) obj.getInt("BARCODEKIND");
                                    if (!obj.isNull("BARCODETYPE"))
                                        details.barcodeType = (short) obj.getInt("BARCODETYPE");
                                    if (!obj.isNull("LSTAMOUNT"))
                                        details.lstAmount = obj.getDouble("LSTAMOUNT");
                                    if (!obj.isNull("LWHAMOUNT"))
                                        details.lwhAmount = obj.getDouble("LWHAMOUNT");
                                    if (!obj.isNull("AMOUNTISONE"))
                                        details.amountIsOne = obj.getBoolean("AMOUNTISONE");
                                    if (!obj.isNull("CHECKTYPE"))
                                        details.checkType = obj.getInt("CHECKTYPE");
                                    if (!obj.isNull("LOCATIONOUT"))
                                        details.locationOut = obj.getBoolean("LOCATIONOUT");
                                    if (!obj.isNull("ORDERUOMREF"))
                                        details.orderUomRef = obj.getInt("ORDERUOMREF");
                                    if (!obj.isNull("BARCODE"))
                                        details.barcode = obj.getString("BARCODE");
                                    if (!obj.isNull("ITEMCODE"))
                                        details.itemCode = obj.getString("ITEMCODE");
                                    if (!obj.isNull("ITEMNAME"))
                                        details.itemName = obj.getString("ITEMNAME");
                                    // Builds one UnitCodeInfo per unit record. As with the
                                    // details, a missing key keeps that field's default.
                                    JSONArray uomArray = jsonArray.getJSONArray(2);
                                    final List<UnitCodeInfo> uomList = new ArrayList<>();
                                    for (int i = 0; i < uomArray.length(); i++) {
                                        obj = uomArray.getJSONObject(i);
                                        UnitCodeInfo unitCode = new UnitCodeInfo();
                                        if (!obj.isNull("LOGICALREF"))
                                            unitCode.logicalRef = obj.getInt("LOGICALREF");
                                        if (!obj.isNull("CODE"))
                                            unitCode.code = obj.getString("CODE");
                                        if (!obj.isNull("MAINUNIT"))
                                            unitCode.mainUnit = (short) obj.getInt("MAINUNIT");
                                        if (!obj.isNull("CONVFACT1"))
                                            unitCode.convFact1 = obj.getDouble("CONVFACT1");
                                        if (!obj.isNull("CONVFACT2"))
                                            unitCode.convFact2 = obj.getDouble("CONVFACT2");
                                        if (!obj.isNull("ORDERUNIT"))
                                            unitCode.orderUnit = obj.getInt("ORDERUNIT");
                                        if (!obj.isNull("DEFAULTUNIT"))
                                            unitCode.defaultUnit = obj.getInt("DEFAULTUNIT");
                                        if (!obj.isNull("OAMOUNT"))
                                            unitCode.oAmount = obj.getDouble("OAMOUNT");
                                        Parcel parcel = Parcel.obtain();
                                        unitCode.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        uomList.add(unitCode);
                                    }
                                    final List<LocationInfo> locationList = new ArrayList<>();
                                    // Locations are read only when the reply has exactly four
                                    // elements. The first entry is a placeholder with logicalRef
                                    // -1, so a list size above 1 means at least one real location.
                                    if (jsonArray.length() == 4) {
                                        JSONArray locationArray = jsonArray.getJSONArray(3);
                                        LocationInfo locationNone = new LocationInfo();
                                        locationNone.logicalRef = -1;
                                        locationNone.code = "Seçiniz..";
                                        locationList.add(locationNone);
                                        for (int i = 0; i < locationArray.length(); i++) {
                                            obj = locationArray.getJSONObject(i);
                                            LocationInfo locationInfo = new LocationInfo();
                                            if (!obj.isNull("LOGICALREF"))
                                                locationInfo.logicalRef = obj.getInt("LOGICALREF");
                                            if (!obj.isNull("CODE"))
                                                locationInfo.code = obj.getString("CODE");
                                            if (!obj.isNull("BARCODE"))
                                                locationInfo.barcode = obj.getString("BARCODE");
                                            if (!obj.isNull("AMOUNT"))
                                                locationInfo.amount = obj.getDouble("AMOUNT");
                                            Parcel parcel = Parcel.obtain();
                                            locationInfo.writeToParcel(parcel, 0);
                                            parcel.recycle();
                                            locationList.add(locationInfo);
                                        }
                                    }
                                    // The amount dialog opens only when at least one unit exists
                                    // and one of three cases holds. The barcode kind is amount
                                    // entry; or partial mode is on with a positive lstAmount; or
                                    // the barcode type is amount entry with either a positive
                                    // lstAmount or a real location. For example, type amount entry
                                    // with lstAmount 0 and two locations gives a list size of 3,
                                    // so the dialog opens.
                                    if (!uomList.isEmpty() && (details.barcodeKind == BarcodeKind.AMOUNT_ENTRY || (partialController.isPartial() && details.lstAmount > 0.0) || (details.barcodeType == BarcodeType.AMOUNT_ENTRY && (details.lstAmount > 0.0 || locationList.size() > 1)))) {
                                        openAmountDialog(true, details.lstAmount, details.lwhAmount, details.barcodeKind, details.barcodeType, details.amountIsOne, details.orderUomRef, printOnComplete, details.checkType, details.locationOut, uomList, locationList, details.barcode, details.itemCode, details.itemName);
                                    } else {
                                        // Shows the message_56 error, whose dismissal calls
                                        // startScanListener. The restart flag is cleared in this
                                        // case.
                                        DialogHelper.showTextDialogThen(DepotTransferOrderDetailActivity.this.hostActivity, DepotTransferOrderDetailActivity.this.hostActivity.getString(R.string.message_56), () -> startScanListener());
                                        shouldRestartScanning[0] = false;
                                    }
                                }
                                break;
                            }
                            case 92: {
                                JSONObject jsonObject = jsonArray.getJSONObject(1);
                                // Element 1 must hold ITEMREF and VARIANTREF. If either is
                                // missing, getInt throws a JSONException, which is caught below
                                // and still leads to the reload and the restart.
                                barcodeModeController.selectItemVariant(jsonObject.getInt("ITEMREF"), jsonObject.getInt("VARIANTREF"));
                                break;
                            }
                            case 113: {
                                // Code 113 hands control to the packet dialog with no further data
                                // from the reply.
                                openPacketDialog();
                                break;
                            }
                            case 120: {
                                JSONObject jsonObject = jsonArray.getJSONObject(1);
                                // Picks the order line that matches the item and variant the
                                // server returned.
                                selectOrderLine(jsonObject.getInt("ITEMREF"), jsonObject.getInt("VARIANTREF"));
                                break;
                            }
                            default: {
                                // Any unlisted code is shown through the error-code dialog, and
                                // that dialog's callback restarts scanning.
                                DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> startScanListener());
                                shouldRestartScanning[0] = false;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only printed, after which the reload and the
                        // restart still run.
                        e.printStackTrace();
                    }
                }
            }
            // Every path except the early return reaches this reload. The listener restarts here
            // only when no dialog has taken over the restart.
            reloadOrderLines();
            if (shouldRestartScanning[0])
                startScanListener();
        }
    }

    /**
     * Posts a packet barcode to the packetbarcodecheck route. It handles success the same way as
     * the item check and lists per-barcode failures for code 80.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... voids) {
            // Only element 0 is read, so callers may pass just the ScanResult.
            ScanResult result = (ScanResult) voids[0];
            ConfigEntry data = new ConfigEntry();
            try {
                // The packet test is checked again at run time. If it no longer holds, no request
                // is sent and the fresh ConfigEntry is returned.
                if (result.barcode.startsWith("PK") || result.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    data = ApiClient.postForm("depottransferorder/packetbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                            new NameValue("stficheref", Integer.toString(stFicheRef)),
                            new NameValue("barcode", result.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                data.message = e.toString();
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same blocking progress dialog as the item check, stored in the shared field.
            progressDialog = ProgressDialog.show(hostActivity,
                    DepotTransferOrderDetailActivity.this.hostActivity.getResources().getString(R.string.loading),
                    DepotTransferOrderDetailActivity.this.hostActivity.getResources().getString(R.string.please_wait),
                    true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry data) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // A plain boolean is enough here because no lambda writes to it. It turns false when a
            // message dialog will restart scanning.
            boolean shouldRestartScanning = true;
            if (!data.success) {
                if (data.message != null) {
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, data.message, () -> startScanListener());
                    shouldRestartScanning = false;
                }
            } else {
                // Collects the per-barcode results for code 80. It stays empty for every other
                // code.
                ArrayList<BarcodeResult> errorList = new ArrayList<BarcodeResult>();
                if (data.data != null) {
                    JSONArray jsonArray = (JSONArray) data.data;
                    try {
                        int errorCode = jsonArray.getInt(0);
                        switch (errorCode) {
                            case 0:
                                List<Integer> printFiches = new ArrayList<Integer>();
                                if (sortEnabled) {
                                    if (jsonArray.length() > 1) {
                                        // Replaces jsonArray with its inner list of fiche
                                        // references. This is safe because the outer reply is not
                                        // read again in this branch.
                                        jsonArray = jsonArray.getJSONArray(1);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            printFiches.add(jsonArray.getInt(i));
                                        }
                                        if (printFiches.size() > 0) {
                                            startErpTransferDialog(printFiches);
                                        }
                                        // As in the item check, finding element 1 clears
                                        // scanRunning so that the scan restarts instead of
                                        // stopping.
                                        scanRunning = false;
                                    }
                                }
                                needsRefresh = true;
                                // A scan that is still running is stopped, and the method returns
                                // before the reload and the restart.
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }
                                break;
                            case 80:
                                // Code 80 is handled only when the reply has exactly two elements,
                                // the code and a list of results. Any other length shows nothing
                                // and falls through to the reload.
                                if (jsonArray.length() == 2) {
                                    JSONObject obj;
                                    jsonArray = jsonArray.getJSONArray(1);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        obj = jsonArray.getJSONObject(i);
                                        BarcodeResult barcodeResult = new BarcodeResult();
                                        // Every entry must carry BARCODE and RESULT. A missing key
                                        // throws, and the results already collected are dropped
                                        // without being shown.
                                        barcodeResult.barcode = obj.getString("BARCODE");
                                        barcodeResult.result = obj.getInt("RESULT");
                                        errorList.add(barcodeResult);
                                    }
                                    // The errors are shown against the shared scanResult's
                                    // barcode, the same field that onScanConfirmed passed to this
                                    // task.
                                    showBarcodeErrors(errorList, scanResult.barcode);
                                }
                                break;
                            default:
                                // Unlisted codes go to the error-code dialog, which restarts
                                // scanning when it is dismissed.
                                DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> startScanListener());
                                shouldRestartScanning = false;
                                break;
                        }
                    } catch (JSONException e) {
                        // JSON errors are only printed. Control still reaches the reload and the
                        // restart below.
                        e.printStackTrace();
                    }
                }
            }
            // This runs after every outcome except the early return for a running scan.
            reloadOrderLines();
            if (shouldRestartScanning)
                startScanListener();
        }
    }
}
