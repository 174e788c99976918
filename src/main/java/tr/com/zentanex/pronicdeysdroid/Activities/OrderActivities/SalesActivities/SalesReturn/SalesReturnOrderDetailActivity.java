/*
 * Drives the sales-return order detail screen on top of OrderDetailBaseActivity. It loads setting
 * flags, switches the list between an order's main lines and the sub lines of one selected line,
 * and sends each scanned barcode to the server. onScanConfirmed routes a scan to
 * PacketBarcodeCheckTask or BarcodeCheckTask. Each task posts form fields built from the session,
 * terminal and order references. Its onPostExecute dismisses the shared progressDialog, reads the
 * JSON array whose first element is a result code, reloads the order lines and usually restarts
 * the scan listener. The inherited fields listType, selectedOrderLineRef, scanResult, scanRunning
 * and needsRefresh are shared between the toggle button, the tasks and the base class.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesReturn;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import app.orders.enums.RequestCodes;
import app.orders.enums.ScanMode;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.LocationDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Sales-return variant of the order detail screen; every hook below fills in behaviour that
 * OrderDetailBaseActivity calls.
 */
public class SalesReturnOrderDetailActivity extends OrderDetailBaseActivity {
    /**
     * Loaded from the SHOW_LOCATION_LIST setting in initViews and forwarded to
     * LocationDialogActivity as ShowLocationListParam.
     */
    private boolean showLocationList;

    @Override
    protected void initData() {
        // Starts with the main-list key; the sub button's listener swaps it for the sub-list key
        // each time the list type flips.
        this.listViewName = "SalesReturnOrderDetailMainItemActivity-ListView";
    }

    @Override
    protected void initMenuFlags() {
        super.initMenuFlags();
        // super runs first so the base flags are set, then the ERP transfer menu flag is tied to
        // sortEnabled. initViews reads sortEnabled from the ERP_TRANSFER_EXTENSION_VALUE_ENTRY
        // setting.
        this.erpTransferEnabled = this.sortEnabled;
    }

    @Override
    protected void initState() {
        // Marks this screen as the sales-return order for settings and parameters keyed by
        // parameterRef.
        this.parameterRef = KeyCodes.SALES_RETURN_ORDER;
    }

    @Override
    protected void openLocationDialog() {
        // Opened here and also when BarcodeCheckTask receives result code 41; the reply comes back
        // under RequestCodes.LOCATION_DIALOG.
        Intent intent = new Intent(this.hostActivity, LocationDialogActivity.class);
        intent.putExtra("Branch", this.branch);
        intent.putExtra("Sourceindex", this.sourceIndex);
        intent.putExtra("ShowLocationListParam", this.showLocationList);
        this.startActivityForResult(intent, RequestCodes.LOCATION_DIALOG);
    }

    @Override
    protected void onScanConfirmed(boolean partial, boolean multiple) {
        // A barcode starting with "PK" or "PL", or any barcode while the mode is Packet, counts as
        // a packet scan. For example, "PK100" takes the packet path, while "8690001" in normal
        // mode goes to BarcodeCheckTask with both flags.
        if (!this.scanResult.barcode.startsWith("PK") && !this.scanResult.barcode.startsWith("PL")
                && barcodeModeController.getMode() != BarcodeMode.Packet) {
            new BarcodeCheckTask().execute(this.listType, this.scanResult, this.selectedOrderLineRef, partial,
                    multiple);
        } else if (partial) {
            // Partial quantities are refused for packet barcodes, so no request is sent. The scan
            // listener is restarted when the warning is closed.
            DialogHelper.showMessageWithAction(this.hostActivity, R.string.warning,
                    "Paket barkodlar\u0131nda par\u00e7al\u0131 i\u015flem yap\u0131lamaz!", this::startScanListener);
        } else {
            // The packet task takes only list type, scan and line reference; the partial and
            // multiple flags are not passed on.
            new PacketBarcodeCheckTask().execute(this.listType, this.scanResult, this.selectedOrderLineRef);
        }
    }

    @Override
    protected void onLabelConfirmed(boolean printLabel, boolean advancedScan) {
        // Not used in this activity
    }

    @Override
    protected void putActivityExtras(Intent intent) {
        // Fills the Intent for a child screen with the header, the order identifiers and the REST
        // route and parameters that screen should call.
        intent.putExtra("Caption", this.hostActivity.getTitle());
        intent.putExtra("Prompt", this.scanTitle);
        // When nothing has been scanned yet, the Barcode extra is null even though scanResult is
        // replaced just below.
        intent.putExtra("Barcode", this.scanResult != null ? this.scanResult.barcode : null);
        intent.putExtra("Branch", this.branch);
        intent.putExtra("Sourceindex", this.sourceIndex);
        intent.putExtra("Stficheref", this.stFicheRef);
        intent.putExtra("FicheNo", this.ficheNo);
        intent.putExtra("moduleref", this.scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", this.sortEnabled);
        intent.putExtra("Clientref", this.clientRef);
        // An empty scan result is created so the parameter lists below can read barcode, amount
        // and unit fields without a null scanResult.
        if (this.scanResult == null) {
            this.scanResult = new ScanResult("");
        }

        // The main list targets the barcodecheck route. The sub list targets subbarcodecheck and
        // also sends the highlighted line's reference.
        if (this.listType == ScanMode.Main) {
            ArrayList<NameValue> params = new ArrayList<>();
            params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            params.add(new NameValue("orderficheref", Integer.toString(this.orderFicheRef)));
            params.add(new NameValue("stficheref", Integer.toString(this.stFicheRef)));
            params.add(new NameValue("barcode", this.scanResult.barcode));
            // Partial mode is read live from partialController at the moment the Intent is built,
            // not taken from the scan.
            params.add(new NameValue("isPartial", Boolean.toString(this.partialController.isPartial())));
            params.add(new NameValue("partialAmount", this.scanResult.amount));
            params.add(new NameValue("partialUomref", this.scanResult.uomRef));
            params.add(new NameValue("partialConvfact1", this.scanResult.convFact1));
            params.add(new NameValue("partialConvfact2", this.scanResult.convFact2));
            params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            params.add(new NameValue("eanSpecode", this.scanResult.specode));
            intent.putExtra("Route", "salesreturnorder/barcodecheck");
            intent.putParcelableArrayListExtra("RestParameters", params);
        } else if (this.listType == ScanMode.Sub) {
            ArrayList<NameValue> params = new ArrayList<>();
            params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            params.add(new NameValue("orderficheref", Integer.toString(this.orderFicheRef)));
            params.add(new NameValue("stficheref", Integer.toString(this.stFicheRef)));
            params.add(new NameValue("barcode", this.scanResult.barcode));
            params.add(new NameValue("isPartial", Boolean.toString(this.partialController.isPartial())));
            params.add(new NameValue("partialAmount", this.scanResult.amount));
            params.add(new NameValue("partialUomref", this.scanResult.uomRef));
            params.add(new NameValue("partialConvfact1", this.scanResult.convFact1));
            params.add(new NameValue("partialConvfact2", this.scanResult.convFact2));
            params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            params.add(new NameValue("eanSpecode", this.scanResult.specode));
            // The line whose sub items are listed, as BarcodeCheckTask sends it.
            params.add(new NameValue("orderlineref", Integer.toString(this.selectedOrderLineRef)));
            intent.putExtra("Route", "salesreturnorder/subbarcodecheck");
            intent.putParcelableArrayListExtra("RestParameters", params);
        }
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {
        // Not used in this activity
    }

    @Override
    protected void initViews() {
        // Each flag is true only when the stored value is exactly 1; 0 or any other value leaves
        // it false.
        this.printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        this.printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
        this.showLocationList = ParameterCache.getParameter(KeyCodes.SHOW_LOCATION_LIST) == 1;
        this.sortEnabled = ParameterCache.getParameter(KeyCodes.ERP_TRANSFER_EXTENSION_VALUE_ENTRY) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void showCompleteDialog() {
        // Builds the completion dialog. Print appears only when printEnabled is set and runs
        // CompleteOrderTask with true. Yes runs it with false, and Abort just cancels without
        // completing.
        DialogHelper.prepareDialog(this.hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);
        if (this.printEnabled) {
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    new CompleteOrderTask().execute(true);
                    dialogInterface.dismiss();
                }
            });
        }
        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                new CompleteOrderTask().execute(false);
                dialogInterface.dismiss();
            }
        });
        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        DialogHelper.showPendingDialog();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        // The sub button toggles between the order's main lines and the sub lines of the
        // highlighted line, then reloads the list.
        this.subButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both values are cleared first, so returning to the main list always leaves
                // selectedOrderLineRef at 0 and subItemName empty.
                SalesReturnOrderDetailActivity.this.selectedOrderLineRef = 0;
                SalesReturnOrderDetailActivity.this.subItemName = "";
                // The selected line is read before listType flips, because selectedIndex still
                // points into the list being left.
                OrderLine selectedLine = (OrderLine) SalesReturnOrderDetailActivity.this.detailListView.getItemAtPosition(SalesReturnOrderDetailActivity.this.selectedIndex);
                // For example, pressing the button on the row with orderLineRef 57 in Main switches to Sub
                // with selectedOrderLineRef 57. Pressing it again returns to Main with 0.
                SalesReturnOrderDetailActivity.this.listType = SalesReturnOrderDetailActivity.this.listType == ScanMode.Main ? ScanMode.Sub : ScanMode.Main;
                SalesReturnOrderDetailActivity.this.listViewName = SalesReturnOrderDetailActivity.this.listType == ScanMode.Main ? "SalesReturnOrderDetailMainItemActivity-ListView" : "SalesReturnOrderDetailSubItemActivity-ListView";
                // If no row is selected, Sub is still entered, but with reference 0 and an empty
                // item name.
                if (selectedLine != null && SalesReturnOrderDetailActivity.this.listType == ScanMode.Sub) {
                    SalesReturnOrderDetailActivity.this.selectedOrderLineRef = selectedLine.orderLineRef;
                    SalesReturnOrderDetailActivity.this.subItemName = selectedLine.itemName;
                }
                // The label names the list the next press will switch to: "sub" while in Main,
                // "main" while in Sub.
                SalesReturnOrderDetailActivity.this.subButton.setText(SalesReturnOrderDetailActivity.this.listType == ScanMode.Main ? SalesReturnOrderDetailActivity.this.getString(R.string.sub) : SalesReturnOrderDetailActivity.this.getString(R.string.main));
                SalesReturnOrderDetailActivity.this.reloadOrderLines();
            }
        });
    }

    /**
     * Runs a packet barcode check off the UI thread. The execute arguments must be (ScanMode,
     * ScanResult, Integer line reference) in that order, because doInBackground casts them by
     * position.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            // Whether the scan listener is started again once the response is handled
            boolean restartScan = true;
            // progressDialog is shared with BarcodeCheckTask and is set in onPreExecute.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // When success is false and error is null, nothing is shown; the lines are still
            // reloaded and scanning restarts.
            if (result.success) {
                ArrayList<BarcodeResult> barcodeErrors = new ArrayList<>();
                if (result.data != null) {
                    JSONArray data = (JSONArray) result.data;
                    try {
                        // The first element of the array is the server's result code; 0 means the
                        // packet was accepted.
                        int errorCode = data.getInt(0);
                        if (errorCode != 0) {
                            if (errorCode == 80) {
                                // Code 80 with anything other than exactly two elements shows
                                // nothing and falls through to reload and restart.
                                if (data.length() == 2) {
                                    JSONArray errorArray = data.getJSONArray(1);
                                    for (int i = 0; i < errorArray.length(); i++) {
                                        JSONObject errorObj = errorArray.getJSONObject(i);
                                        BarcodeResult barcodeResult = new BarcodeResult();
                                        // Each error entry carries the barcode and its numeric
                                        // RESULT; the list goes to showBarcodeErrors together with
                                        // the scanned barcode.
                                        barcodeResult.barcode = errorObj.getString("BARCODE");
                                        barcodeResult.result = errorObj.getInt("RESULT");
                                        barcodeErrors.add(barcodeResult);
                                    }
                                    showBarcodeErrors(barcodeErrors, scanResult.barcode);
                                }
                            } else {
                                // The error dialog's callback starts the listener itself, so the
                                // automatic restart below is turned off.
                                restartScan = false;
                                DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> startScanListener());
                            }
                        } else {
                            ArrayList<Integer> orderLineRefs = new ArrayList<>();
                            if (sortEnabled && data.length() > 1) {
                                JSONArray refArray = data.getJSONArray(1);
                                for (int i = 0; i < refArray.length(); i++) {
                                    orderLineRefs.add(refArray.getInt(i));
                                }
                                if (orderLineRefs.size() > 0) {
                                    startErpTransferDialog(orderLineRefs);
                                }
                                // Clearing scanRunning makes the flow skip the early return below,
                                // so lines reload and scanning restarts after the transfer dialog
                                // opens, even when the array was empty.
                                scanRunning = false;
                            }
                            // needsRefresh is set on every accepted packet. If a scan session is
                            // still running, launchBarcodeScan is called and the method returns
                            // before reloading or restarting.
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; the order lines are still reloaded
                        // and the listener restarted.
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                // The server's error text is shown, and closing the dialog restarts scanning,
                // hence restartScan is false.
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message,
                        () -> startScanListener());
                restartScan = false;
            }

            // Reached on every path except the early return after launchBarcodeScan.
            reloadOrderLines();
            if (restartScan) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Parameters are unpacked by position, matching the execute call in onScanConfirmed.
            ScanMode listType = (ScanMode) params[0];
            ScanResult scanResult = (ScanResult) params[1];
            int selectedRef = (Integer) params[2];
            ConfigEntry result = new ConfigEntry();

            try {
                // The packet test from onScanConfirmed is repeated; a non-packet barcode returns a
                // fresh ConfigEntry without any request.
                if (!scanResult.barcode.startsWith("PK") && !scanResult.barcode.startsWith("PL")
                        && barcodeModeController.getMode() != BarcodeMode.Packet) {
                    return result;
                }
                if (listType == ScanMode.Main) {
                    // Main posts to packetbarcodecheck; Sub posts to packetsubbarcodecheck and
                    // sends the line reference under the key morderlineref.
                    result = ApiClient.postForm("salesreturnorder/packetbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                            new NameValue("stficheref", Integer.toString(stFicheRef)),
                            new NameValue("barcode", scanResult.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
                } else if (listType == ScanMode.Sub) {
                    result = ApiClient.postForm("salesreturnorder/packetsubbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                            new NameValue("stficheref", Integer.toString(stFicheRef)),
                            new NameValue("barcode", scanResult.barcode),
                            new NameValue("morderlineref", Integer.toString(selectedRef)),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
                }
            } catch (Exception e) {
                // Any failure, including a network exception from postForm, is logged, and the
                // ConfigEntry assigned so far is returned with its text as the message.
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Runs a normal barcode check. It reads the first four execute arguments: list type, scan,
     * line reference and partial flag.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            // Whether the scan listener is started again once the response is handled
            boolean restartScan = true;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success) {
                if (result.data != null) {
                    JSONArray data = (JSONArray) result.data;
                    try {
                        // Each result code selects a follow-up: 0 accepts the scan, 5 opens item
                        // selection, 11 asks for an amount, 41 opens the location dialog, 120
                        // selects an order line, 92 selects a variant, and any other code shows an
                        // error.
                        int errorCode = data.getInt(0);
                        if (errorCode == 0) {
                            ArrayList<Integer> orderLineRefs = new ArrayList<>();
                            // This is the same acceptance handling as the packet task: ERP
                            // transfer references come from the second element, and an active scan
                            // session is stopped with an early return.
                            if (sortEnabled && data.length() > 1) {
                                JSONArray refArray = data.getJSONArray(1);
                                for (int i = 0; i < refArray.length(); i++) {
                                    orderLineRefs.add(refArray.getInt(i));
                                }
                                if (orderLineRefs.size() > 0) {
                                    startErpTransferDialog(orderLineRefs);
                                }
                                scanRunning = false;
                            }
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (errorCode == 5) {
                            // For codes 5, 41, 120 and 92, and 11 when the amount dialog opens,
                            // restartScan stays true, so the list reloads and the listener
                            // restarts after the follow-up screen is opened.
                            openItemSelectionWithBarcode(scanResult.barcode);
                        } else if (errorCode == 11) {
                            // Code 11 expects [11, item object, unit array]; a shorter array is
                            // ignored and only the reload and restart happen.
                            if (data.length() >= 3) {
                                JSONObject itemObj = data.getJSONObject(1);
                                ProductDetails product = new ProductDetails();
                                // Each field is copied only when its key is present and not JSON
                                // null; otherwise the ProductDetails default is kept.
                                if (!itemObj.isNull("BARCODEKIND")) {
                                    // The int is narrowed to short, so values outside the short
                                    // range wrap.
                                    product.barcodeKind = (short) itemObj.getInt("BARCODEKIND");
                                }
                                if (!itemObj.isNull("BARCODETYPE")) {
                                    product.barcodeType = (short) itemObj.getInt("BARCODETYPE");
                                }
                                if (!itemObj.isNull("LSTAMOUNT")) {
                                    product.lstAmount = itemObj.getDouble("LSTAMOUNT");
                                }
                                if (!itemObj.isNull("AMOUNTISONE")) {
                                    product.amountIsOne = itemObj.getBoolean("AMOUNTISONE");
                                }
                                if (!itemObj.isNull("CHECKTYPE")) {
                                    product.checkType = itemObj.getInt("CHECKTYPE");
                                }
                                if (!itemObj.isNull("ORDERUOMREF")) {
                                    product.orderUomRef = itemObj.getInt("ORDERUOMREF");
                                }
                                if (!itemObj.isNull("BARCODE")) {
                                    product.barcode = itemObj.getString("BARCODE");
                                }
                                if (!itemObj.isNull("ITEMCODE")) {
                                    product.itemCode = itemObj.getString("ITEMCODE");
                                }
                                if (!itemObj.isNull("ITEMNAME")) {
                                    product.itemName = itemObj.getString("ITEMNAME");
                                }

                                // Each element of the third array becomes a UnitCodeInfo, with the
                                // same null-skipping rule per key.
                                JSONArray unitArray = data.getJSONArray(2);
                                ArrayList<UnitCodeInfo> unitCodes = new ArrayList<>();
                                for (int i = 0; i < unitArray.length(); i++) {
                                    JSONObject unitObj = unitArray.getJSONObject(i);
                                    UnitCodeInfo unitCode = new UnitCodeInfo();
                                    if (!unitObj.isNull("LOGICALREF")) {
                                        unitCode.logicalRef = unitObj.getInt("LOGICALREF");
                                    }
                                    if (!unitObj.isNull("CODE")) {
                                        unitCode.code = unitObj.getString("CODE");
                                    }
                                    if (!unitObj.isNull("MAINUNIT")) {
                                        unitCode.mainUnit = (short) unitObj.getInt("MAINUNIT");
                                    }
                                    if (!unitObj.isNull("CONVFACT1")) {
                                        unitCode.convFact1 = unitObj.getDouble("CONVFACT1");
                                    }
                                    if (!unitObj.isNull("CONVFACT2")) {
                                        unitCode.convFact2 = unitObj.getDouble("CONVFACT2");
                                    }
                                    if (!unitObj.isNull("ORDERUNIT")) {
                                        unitCode.orderUnit = unitObj.getInt("ORDERUNIT");
                                    }
                                    if (!unitObj.isNull("DEFAULTUNIT")) {
                                        unitCode.defaultUnit = unitObj.getInt("DEFAULTUNIT");
                                    }
                                    if (!unitObj.isNull("OAMOUNT")) {
                                        unitCode.oAmount = unitObj.getDouble("OAMOUNT");
                                    }
                                    Parcel parcel = Parcel.obtain();
                                    unitCode.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    unitCodes.add(unitCode);
                                }

                                // The amount dialog opens only when there is at least one unit and
                                // the barcode kind or type asks for an amount, or partial mode is
                                // on. For example, one unit with kind ASK_AMOUNT opens it, while
                                // zero units always shows message_56.
                                if (!unitCodes.isEmpty() && (product.barcodeKind == BarcodeKind.ASK_AMOUNT
                                        || partialController.isPartial() || product.barcodeType == BarcodeType.ASK_AMOUNT)) {
                                    // The product's last amount, kind, type, unit reference and
                                    // check type, printOnComplete, the unit list, and the barcode,
                                    // code and name are forwarded to the dialog.
                                    openAmountDialog(false, product.lstAmount, product.barcodeKind,
                                            product.barcodeType, product.amountIsOne, product.orderUomRef,
                                            printOnComplete, product.checkType, false, unitCodes, null,
                                            product.barcode, product.itemCode, product.itemName);
                                } else {
                                    restartScan = false;
                                    DialogHelper.showTextDialogThen(hostActivity,
                                            hostActivity.getString(R.string.message_56),
                                            () -> startScanListener());
                                }
                            }
                        } else if (errorCode == 41) {
                            openLocationDialog();
                        } else if (errorCode == 120) {
                            JSONObject itemObj = data.getJSONObject(1);
                            // The second element supplies ITEMREF and VARIANTREF; a missing key
                            // throws JSONException, which is only logged.
                            keepOrderLineSelected(itemObj.getInt("ITEMREF"), itemObj.getInt("VARIANTREF"));
                        } else if (errorCode == 92) {
                            JSONObject itemObj = data.getJSONObject(1);
                            // Variant selection is handed to barcodeModeController, unlike code
                            // 120, which picks the order line on this screen.
                            barcodeModeController.selectItemVariant(itemObj.getInt("ITEMREF"), itemObj.getInt("VARIANTREF"));
                        } else {
                            // The error dialog restarts scanning through its callback, so the
                            // automatic restart is turned off.
                            restartScan = false;
                            DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message,
                        () -> startScanListener());
                restartScan = false;
            }

            reloadOrderLines();
            if (restartScan) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ScanMode listType = (ScanMode) params[0];
            ScanResult scanResult = (ScanResult) params[1];
            // The line reference is only sent for the Sub list; Main ignores it.
            int selectedRef = (Integer) params[2];
            boolean partialMode = (Boolean) params[3];
            ConfigEntry result = new ConfigEntry();

            try {
                if (listType == ScanMode.Main) {
                    // The main check also sends the location code and any item or variant already
                    // chosen for this scan.
                    result = ApiClient.postForm("salesreturnorder/barcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                            new NameValue("stficheref", Integer.toString(stFicheRef)),
                            new NameValue("barcode", scanResult.barcode),
                            new NameValue("locationCode", scanResult.locationCode),
                            new NameValue("isPartial", Boolean.toString(partialMode)),
                            new NameValue("partialAmount", scanResult.amount),
                            new NameValue("partialUomref", scanResult.uomRef),
                            new NameValue("partialConvfact1", scanResult.convFact1),
                            new NameValue("partialConvfact2", scanResult.convFact2),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                            new NameValue("eanSpecode", scanResult.specode),
                            new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                            new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))});
                } else if (listType == ScanMode.Sub) {
                    // The sub check sends the selected line's reference instead of the chosen item
                    // and variant references.
                    result = ApiClient.postForm("salesreturnorder/subbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                            new NameValue("stficheref", Integer.toString(stFicheRef)),
                            new NameValue("barcode", scanResult.barcode),
                            new NameValue("locationCode", scanResult.locationCode),
                            new NameValue("isPartial", Boolean.toString(partialMode)),
                            new NameValue("partialAmount", scanResult.amount),
                            new NameValue("partialUomref", scanResult.uomRef),
                            new NameValue("partialConvfact1", scanResult.convFact1),
                            new NameValue("partialConvfact2", scanResult.convFact2),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                            new NameValue("eanSpecode", scanResult.specode),
                            new NameValue("orderlineref", Integer.toString(selectedRef))});
                }
            } catch (Exception e) {
                // The same as the packet task: the exception is logged and the current ConfigEntry
                // is returned to onPostExecute with its text as the message.
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same blocking, non-cancelable progress dialog as the packet task, stored in the
            // shared progressDialog field.
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
