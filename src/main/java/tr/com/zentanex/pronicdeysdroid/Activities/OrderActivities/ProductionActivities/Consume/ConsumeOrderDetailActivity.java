/*
 * Runs the consume-order detail screen: it sends each scanned barcode to the server, reads the
 * coded JSON answer and updates the order lines. Barcodes starting with "PK" or "PL", or any
 * barcode while packet mode is on, go through PacketBarcodeCheckTask to
 * consumeorder/packetbarcodecheck; all others go through BarcodeCheckTask to
 * consumeorder/barcodecheck. Deletes use the same split. Each task shows the shared progressDialog
 * before its request, makes the request on a background thread, then on the UI thread dismisses
 * the dialog, acts on the message code in element 0, reloads the lines and restarts the scan
 * listener. Settings read in initViews decide whether a successful scan can open the ERP transfer
 * dialog.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Consume;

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
 * Fills in the consume-order specifics of the base detail screen: its settings, its request routes
 * and how it answers each server message code.
 */
public class ConsumeOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        // Sets the key under which this screen's list view is identified, so it stays apart from
        // the other order screens.
        listViewName = "ConsumeOrderDetailMainActivity-ListView";
    }

    @Override
    protected void initState() {
        // Sets the KeyCodes.CONSUME_ORDER reference, which marks this screen as the consume-order
        // variant.
        parameterRef = KeyCodes.CONSUME_ORDER;
    }

    @Override
    protected void initMenuFlags() {
        super.initMenuFlags();
        // Copies the current value of sortEnabled, so erpTransferEnabled only matches the setting
        // if initViews has already assigned sortEnabled when this runs.
        erpTransferEnabled = sortEnabled;
    }

    @Override
    protected void initViews() {
        // Each setting is on only when its stored integer is exactly 1; 0 or any other value turns
        // it off.
        printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
        // sortEnabled decides whether a success response is read for fiche refs and the ERP
        // transfer dialog is opened. It is also sent to the launched screen as
        // ErpTransferExtensionValueEntryParam.
        sortEnabled = ParameterCache.getParameter(KeyCodes.ERP_TRANSFER_EXTENSION_VALUE_ENTRY) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hides the complete control on this screen. The call is placed before the base onCreate.
        setCompleteVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        // Example: "PL0042" always takes the packet path. "8690001" takes the item path in normal
        // mode but the packet path in packet mode. Only the item task receives the partial and
        // location flags.
        if (!scanResult.barcode.startsWith("PK") && !scanResult.barcode.startsWith("PL") && barcodeModeController.getMode() != BarcodeMode.Packet) {
            new BarcodeCheckTask().execute(scanResult, isPartial, isLocation);
        } else {
            // Partial entry is refused for packet barcodes. The method returns before any task
            // starts, so no progress dialog opens; closing the warning restarts the scan listener.
            if (isPartial) {
                DialogHelper.showMessageWithAction(this.hostActivity, R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
                return;
            }
            // The packet task reads only the scan result; isLocation is not passed to it.
            new PacketBarcodeCheckTask().execute(scanResult);
        }
    }

    /**
     * Label confirmations send no request on this screen.
     */
    @Override
    protected void onLabelConfirmed(boolean isPartial, boolean isLocation) {
    }

    @Override
    protected void deleteBarcode(String barcode) {
        // Uses the same prefix and mode test as onScanConfirmed, so a barcode is deleted through
        // the same kind of route that checked it.
        if (barcode.startsWith("PK") || barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
            new PacketBarcodeDeleteTask().execute(barcode);
        } else {
            super.deleteBarcode(barcode);
        }
    }

    /**
     * Fills the intent for the launched screen with header values, the barcode route and the
     * parameters that route needs.
     */
    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", this.hostActivity.getTitle());
        intent.putExtra("Prompt", this.scanTitle);
        // This extra is read before the null guard below, so it is null when nothing has been
        // scanned yet.
        intent.putExtra("Barcode", this.scanResult != null ? this.scanResult.barcode : null);
        intent.putExtra("Branch", this.branch);
        intent.putExtra("Sourceindex", this.sourceIndex);
        intent.putExtra("Stficheref", this.stFicheRef);
        intent.putExtra("FicheNo", this.ficheNo);
        intent.putExtra("moduleref", this.scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", this.sortEnabled);

        // Puts an empty-barcode ScanResult in place so the route parameters below can read its
        // fields without a null dereference. This field is shared with the tasks, so the
        // replacement remains after this method returns.
        if (scanResult == null) {
            scanResult = new OrderDetailBaseActivity.ScanResult("");
        }

        // Holds the same parameters BarcodeCheckTask sends, except isLocation and the selected
        // item and variant refs. Here ispartial comes from the partial checkbox instead of a call
        // argument.
        ArrayList<NameValue> routeParameters = new ArrayList<NameValue>();
        routeParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        routeParameters.add(new NameValue("orderficheref", Integer.toString(this.orderFicheRef)));
        routeParameters.add(new NameValue("stficheref", Integer.toString(this.stFicheRef)));
        routeParameters.add(new NameValue("barcode", scanResult.barcode));
        routeParameters.add(new NameValue("ispartial", Boolean.toString(partialController.isPartial())));
        routeParameters.add(new NameValue("partialAmount", scanResult.amount));
        routeParameters.add(new NameValue("partialUomref", scanResult.uomRef));
        routeParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
        routeParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
        routeParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        routeParameters.add(new NameValue("eanSpecode", scanResult.specode));
        // packetunlink is always sent as "true", here and in BarcodeCheckTask.
        routeParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
        routeParameters.add(new NameValue("locationcode", scanResult.locationCode));

        // The route and its parameter list go with the intent as the "Route" and "RestParameters"
        // extras.
        intent.putExtra("Route", "consumeorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", routeParameters);
    }

    /**
     * No multi-barcode extras are added for consume orders.
     */
    @Override
    protected void putMultiBarcodeExtras(Intent intent) {
    }

    /**
     * Checks a packet barcode against the consume order and turns the coded response into a
     * refresh, a barcode error list or an error dialog.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        @SuppressLint({"ResourceAsColor"})
        protected void onPostExecute(ConfigEntry result) {
            // The dialog is created in onPreExecute and stored in the shared progressDialog field.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Stays true unless a dialog opens whose close callback restarts the scan listener.
            // Clearing it keeps the listener from being started twice.
            boolean scanAgain = true;
            if (result.success) {
                ArrayList<BarcodeResult> barcodeErrors = new ArrayList<BarcodeResult>();
                if (result.data != null) {
                    // On success the payload is taken to be a JSONArray with the message code at
                    // index 0.
                    JSONArray jArr = (JSONArray) result.data;
                    int messageCode = 0;
                    try {
                        messageCode = jArr.getInt(0);
                        if (messageCode == 0) {
                            ArrayList<Integer> ficheRefList = new ArrayList<Integer>();

                            // When sortEnabled is on and element 1 exists, that element is read as
                            // a list of fiche refs. The transfer dialog opens only for a non-empty
                            // list, but scanRunning is cleared even for an empty one, so the early
                            // return below is skipped.
                            if (sortEnabled && jArr.length() > 1) {
                                JSONArray ficheList = jArr.getJSONArray(1);
                                for (int j = 0; j < ficheList.length(); j++) {
                                    Integer ficheRef = ficheList.getInt(j);
                                    ficheRefList.add(ficheRef);
                                }

                                if (ficheRefList.size() > 0) {
                                    startErpTransferDialog(ficheRefList);
                                }

                                scanRunning = false;
                            }

                            // Marks the lines as stale. If a scan is still running, it is stopped,
                            // and returning here skips both reloadOrderLines and the listener
                            // restart.
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (messageCode == 80) {
                            // Code 80 is used only with exactly two elements. Element 1 lists
                            // per-barcode objects with BARCODE and RESULT, and these are shown
                            // against the scanned barcode. With any other length nothing is shown
                            // and the flow goes on to reload and rescan.
                            if (jArr.length() == 2) {
                                JSONArray resultList = jArr.getJSONArray(1);
                                for (int j = 0; j < resultList.length(); j++) {
                                    JSONObject res = resultList.getJSONObject(j);
                                    BarcodeResult b = new BarcodeResult();
                                    b.barcode = res.getString("BARCODE");
                                    b.result = res.getInt("RESULT");
                                    barcodeErrors.add(b);
                                }

                                showBarcodeErrors(barcodeErrors, scanResult.barcode);
                            }
                        } else {
                            scanAgain = false;
                            // Any other code opens an error dialog whose callback restarts
                            // scanning.
                            DialogHelper.showResultDialogThen(hostActivity, messageCode, ()-> startScanListener());
                        }
                    } catch (JSONException e) {
                        // A malformed payload is only logged; the lines still reload and scanning
                        // restarts.
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                scanAgain = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning,
                        result.message,
                        ()-> startScanListener());
            }

            // Reloads on every path except the early return for a running scan.
            reloadOrderLines();

            if (scanAgain) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Makes the request only when the prefix or packet-mode test still holds at this
            // point. Otherwise the fresh ConfigEntry is returned without a call.
            OrderDetailBaseActivity.ScanResult scanResult = (OrderDetailBaseActivity.ScanResult) params[0];
            ConfigEntry c = new ConfigEntry();
            try {
                if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    c = ApiClient.postForm("consumeorder/packetbarcodecheck",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                    new NameValue("stficheref", Integer.toString(stFicheRef)),
                                    new NameValue("barcode", scanResult.barcode),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                            });
                }
            } catch (Exception e) {
                // Request errors are logged and their text goes on to onPostExecute as the message.
                e.printStackTrace();
                c.message = e.toString();
            }

            return c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits for onPostExecute to dismiss it.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Checks an item barcode, with optional partial amount, unit and location, against the consume
     * order. Depending on the message code it refreshes the lines, asks for an item, opens the
     * amount dialog or selects a variant or order line.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        @SuppressLint({"ResourceAsColor"})
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Follows the same scanAgain rule as the packet task.
            boolean scanAgain = true;
            if (result.success) {
                if (result.data != null) {
                    JSONArray jArr = (JSONArray) result.data;
                    int messageCode = 0;
                    try {
                        messageCode = jArr.getInt(0);
                        if (messageCode == 0) {
                            ArrayList<Integer> ficheRefList = new ArrayList<Integer>();

                            // Handles fiche refs, refreshing and the stop-on-running-scan return
                            // exactly as the packet task does.
                            if (sortEnabled && jArr.length() > 1) {
                                JSONArray ficheList = jArr.getJSONArray(1);
                                for (int j = 0; j < ficheList.length(); j++) {
                                    Integer ficheRef = ficheList.getInt(j);
                                    ficheRefList.add(ficheRef);
                                }

                                if (ficheRefList.size() > 0) {
                                    startErpTransferDialog(ficheRefList);
                                }

                                scanRunning = false;
                            }

                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (messageCode == 5) {
                            // Code 5 opens item selection for the barcode in the activity's
                            // scanResult field, not in the task's parameter.
                            openItemSelectionWithBarcode(scanResult.barcode);
                        } else if (messageCode == 11 || messageCode == 41) {
                            // Codes 11 and 41 expect [code, product object, unit array] with an
                            // optional fourth location array. With fewer than three elements
                            // nothing happens and scanning restarts.
                            if (jArr.length() >= 3) {
                                JSONObject resultObj = jArr.getJSONObject(1);
                                ProductDetails productDetails = new ProductDetails();
                                // Each product field is copied only when present and non-null;
                                // missing keys leave the ProductDetails defaults.
                                if (!resultObj.isNull("BARCODEKIND")) {
                                    // Narrows the integer codes to short so they compare with the
                                    // BarcodeKind and BarcodeType constants below.
                                    productDetails.barcodeKind = ((Integer) resultObj.getInt("BARCODEKIND")).shortValue();
                                }
                                if (!resultObj.isNull("BARCODETYPE")) {
                                    productDetails.barcodeType = ((Integer) resultObj.getInt("BARCODETYPE")).shortValue();
                                }
                                if (!resultObj.isNull("LSTAMOUNT")) {
                                    productDetails.lstAmount = resultObj.getDouble("LSTAMOUNT");
                                }
                                if (!resultObj.isNull("LWHAMOUNT")) {
                                    productDetails.lwhAmount = resultObj.getDouble("LWHAMOUNT");
                                }
                                if (!resultObj.isNull("AMOUNTISONE")) {
                                    productDetails.amountIsOne = resultObj.getBoolean("AMOUNTISONE");
                                }
                                if (!resultObj.isNull("CHECKTYPE")) {
                                    productDetails.checkType = resultObj.getInt("CHECKTYPE");
                                }
                                if (!resultObj.isNull("LOCATIONOUT")) {
                                    productDetails.locationOut = resultObj.getBoolean("LOCATIONOUT");
                                }
                                if (!resultObj.isNull("ORDERUOMREF")) {
                                    productDetails.orderUomRef = resultObj.getInt("ORDERUOMREF");
                                }
                                if (!resultObj.isNull("BARCODE")) {
                                    productDetails.barcode = resultObj.getString("BARCODE");
                                }
                                if (!resultObj.isNull("ITEMCODE")) {
                                    productDetails.itemCode = resultObj.getString("ITEMCODE");
                                }
                                if (!resultObj.isNull("ITEMNAME")) {
                                    productDetails.itemName = resultObj.getString("ITEMNAME");
                                }

                                // Builds the unit list. It must be non-empty for the amount dialog
                                // to open.
                                JSONArray uomArr = jArr.getJSONArray(2);
                                ArrayList<UnitCodeInfo> uni = new ArrayList<UnitCodeInfo>();
                                for (int j = 0; j < uomArr.length(); j++) {
                                    JSONObject uomObj = uomArr.getJSONObject(j);
                                    UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                    if (!uomObj.isNull("LOGICALREF")) {
                                        unitCodeInfo.logicalRef = uomObj.getInt("LOGICALREF");
                                    }
                                    if (!uomObj.isNull("CODE")) {
                                        unitCodeInfo.code = uomObj.getString("CODE");
                                    }
                                    if (!uomObj.isNull("MAINUNIT")) {
                                        unitCodeInfo.mainUnit = (short) uomObj.getInt("MAINUNIT");
                                    }
                                    if (!uomObj.isNull("CONVFACT1")) {
                                        unitCodeInfo.convFact1 = uomObj.getDouble("CONVFACT1");
                                    }
                                    if (!uomObj.isNull("CONVFACT2")) {
                                        unitCodeInfo.convFact2 = uomObj.getDouble("CONVFACT2");
                                    }
                                    if (!uomObj.isNull("ORDERUNIT")) {
                                        unitCodeInfo.orderUnit = uomObj.getInt("ORDERUNIT");
                                    }
                                    if (!uomObj.isNull("DEFAULTUNIT")) {
                                        unitCodeInfo.defaultUnit = uomObj.getInt("DEFAULTUNIT");
                                    }
                                    if (!uomObj.isNull("OAMOUNT")) {
                                        unitCodeInfo.oAmount = uomObj.getDouble("OAMOUNT");
                                    }

                                    Parcel parcel = Parcel.obtain();
                                    unitCodeInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    uni.add(unitCodeInfo);
                                }

                                ArrayList<LocationInfo> locationInfos = new ArrayList<LocationInfo>();
                                // Locations are read only when the array has exactly four
                                // elements. Otherwise the list stays empty.
                                if (jArr.length() == 4) {
                                    JSONArray locationArr = jArr.getJSONArray(3);
                                    // Placeholder entry shown first in the location picker
                                    LocationInfo selectPrompt = new LocationInfo();
                                    // The placeholder uses logicalRef -1, so locationInfos.size()
                                    // > 1 means at least one real location came back.
                                    selectPrompt.logicalRef = -1;
                                    selectPrompt.code = "Seçiniz..";
                                    locationInfos.add(selectPrompt);
                                    for (int j = 0; j < locationArr.length(); j++) {
                                        JSONObject locationObj = locationArr.getJSONObject(j);
                                        LocationInfo locationInfo = new LocationInfo();
                                        if (!locationObj.isNull("LOGICALREF")) {
                                            locationInfo.logicalRef = locationObj.getInt("LOGICALREF");
                                        }
                                        if (!locationObj.isNull("CODE")) {
                                            locationInfo.code = locationObj.getString("CODE");
                                        }
                                        if (!locationObj.isNull("BARCODE")) {
                                            locationInfo.barcode = locationObj.getString("BARCODE");
                                        }
                                        if (!locationObj.isNull("AMOUNT")) {
                                            locationInfo.amount = locationObj.getDouble("AMOUNT");
                                        }

                                        Parcel parcel = Parcel.obtain();
                                        locationInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        locationInfos.add(locationInfo);
                                    }
                                }

                                // Opens the amount dialog when units exist and one of these holds:
                                // the kind is ASK_AMOUNT; partial is checked with lstAmount > 0;
                                // or the type is ASK_LOCATION with lstAmount > 0 or a real
                                // location. Example: ASK_LOCATION, lstAmount 0, list [placeholder,
                                // L1], size 2, dialog opens. Example: partial checked, lstAmount
                                // 0, not ASK_LOCATION, message_56 shown.
                                if (!uni.isEmpty() && ((productDetails.barcodeKind == BarcodeKind.ASK_AMOUNT || (partialController.isPartial() && productDetails.lstAmount > 0.0d)) || (productDetails.barcodeType == BarcodeType.ASK_LOCATION && (productDetails.lstAmount > 0.0d || locationInfos.size() > 1)))) {
                                    // The product's amounts, unit and location lists, check
                                    // settings and printOnComplete are handed to the base class's
                                    // amount dialog.
                                    openAmountDialog(true, productDetails.lstAmount,
                                            productDetails.lwhAmount,
                                            productDetails.barcodeKind,
                                            productDetails.barcodeType,
                                            productDetails.amountIsOne,
                                            productDetails.orderUomRef,
                                            printOnComplete,
                                            productDetails.checkType,
                                            productDetails.locationOut,
                                            uni, locationInfos,
                                            productDetails.barcode,
                                            productDetails.itemCode,
                                            productDetails.itemName);
                                } else {
                                    // Shows message_56 when the product cannot be entered with an
                                    // amount or location, with a callback that restarts scanning.
                                    scanAgain = false;
                                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56),
                                            ()-> startScanListener());
                                }
                            }
                        } else if (messageCode == 92) {
                            // For code 92, element 1 carries ITEMREF and VARIANTREF. The mode
                            // controller selects that item variant.
                            JSONObject resultObj = jArr.getJSONObject(1);
                            int itemRef = resultObj.getInt("ITEMREF");
                            int variantRef = resultObj.getInt("VARIANTREF");
                            barcodeModeController.selectItemVariant(itemRef, variantRef);
                        } else if (messageCode == 120) {
                            // For code 120, the same two refs pick the matching order line through
                            // selectOrderLine.
                            JSONObject resultObj = jArr.getJSONObject(1);
                            int itemRef = resultObj.getInt("ITEMREF");
                            int variantRef = resultObj.getInt("VARIANTREF");
                            selectOrderLine(itemRef, variantRef);
                        } else {
                            scanAgain = false;
                            // Unhandled codes go to the shared error-code dialog, which restarts
                            // scanning when it closes.
                            DialogHelper.showResultDialogThen(hostActivity, messageCode, ()-> startScanListener());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                scanAgain = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning,
                        result.message,
                        ()-> startScanListener());
            }

            reloadOrderLines();

            if (scanAgain) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // The parameter order (scan result, isPartial, isLocation) must match the execute call
            // in onScanConfirmed. The unboxing casts fail on a missing or non-Boolean argument.
            OrderDetailBaseActivity.ScanResult scanResult = (OrderDetailBaseActivity.ScanResult) params[0];
            boolean isPartial = (Boolean) params[1];
            boolean isLocation = (Boolean) params[2];

            ConfigEntry c = new ConfigEntry();
            try {
                // Sends the full scan state. The partial fields and location come from the scan
                // result, and the flags come from the caller.
                c = ApiClient.postForm("consumeorder/barcodecheck",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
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
                                new NameValue("isLocation", Boolean.toString(isLocation)),
                                new NameValue("locationcode", scanResult.locationCode),
                                new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                                new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                        });
            } catch (Exception e) {
                // Logged, and its text reaches onPostExecute as the message.
                e.printStackTrace();
                c.message = e.toString();
            }

            return c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same shared progressDialog field as the packet task, so whichever task runs
            // later overwrites it.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
