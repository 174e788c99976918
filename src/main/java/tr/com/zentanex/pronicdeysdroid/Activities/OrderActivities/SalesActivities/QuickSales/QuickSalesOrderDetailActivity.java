/*
 * Drives the detail screen of a quick sales order by setting up the shared order-detail base
 * screen, sending each confirmed scan to the server and acting on the coded reply. A confirmed
 * scan goes to PacketBarcodeCheckTask when its barcode starts with "PK" or "PL" or when the
 * barcode mode is Packet, and to BarcodeCheckTask otherwise. Both tasks post form fields to a Main
 * or Sub route chosen by listType, show a progress dialog while the request runs in the
 * background, then switch on the first element of the returned JSON array. The subButton listener
 * switches listType between the order's lines and one line's sub items. The put*Extras methods
 * copy the same routes and parameters into outgoing intents, and the shared fields scanResult,
 * listType, selectedOrderLineRef, progressDialog and scanRunning connect all these paths.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.QuickSales;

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
import app.orders.enums.ScanMode;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.LocationInfo;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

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
import tr.com.zentanex.pronicdeysdroid.Common.AppState;

/**
 * Adds no fields of its own; it overrides the base activity's hooks and keeps all state in fields
 * inherited from OrderDetailBaseActivity.
 */
public class QuickSalesOrderDetailActivity extends OrderDetailBaseActivity {
    private boolean partialModeUnused;

    @Override
    protected void initData() {
        // The screen starts on the main-item list. The sub button listener rebuilds a name with
        // this same pattern, with SubItem in place of MainItem, whenever it switches lists.
        listViewName = "QuickSalesOrderDetailMainItemActivity-ListView";
    }

    @Override
    protected void initMenuFlags() {
        // The base flags are set first, so the assignment below overrides whatever the base chose
        // for erpTransferEnabled. It copies whatever sortEnabled holds when this hook runs.
        super.initMenuFlags();
        erpTransferEnabled = sortEnabled;
    }

    @Override
    protected void initState() {
        // Sets parameterRef to the quick sales order key, the only state this hook sets.
        parameterRef = KeyCodes.QUICK_SALES_ORDER;
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        // Packet barcodes are checked through the packet routes
        if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
            // Partial handling is refused for packet barcodes before any request is made. Neither
            // task runs; closing the warning restarts the scan listener.
            if (isPartial) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
                return;
            }

            // PacketBarcodeCheckTask reads its params by position: list type, scan result, then
            // order line ref. It applies the packet test again on its own.
            new PacketBarcodeCheckTask().execute(listType, scanResult, selectedOrderLineRef);
        } else {
            // BarcodeCheckTask casts and unboxes params by position, so this order must stay in
            // step with doInBackground: listType, scanResult, selectedOrderLineRef, isPartial,
            // isLocation.
            new BarcodeCheckTask().execute(listType, scanResult, selectedOrderLineRef, isPartial, isLocation);
        }
    }

    /**
     * Label confirmation has no effect on this screen, and both flags are ignored.
     */
    @Override
    protected void onLabelConfirmed(boolean printLabel, boolean printCopy) {
        /* EMPTY BODY */
    }

    @Override
    protected void putActivityExtras(Intent thisActivity) {
        thisActivity.putExtra("Caption", hostActivity.getTitle());
        thisActivity.putExtra("Prompt", scanTitle);
        // The barcode extra is read before scanResult is replaced below, so it is null when no
        // scan exists yet.
        thisActivity.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);

        thisActivity.putExtra("Branch", branch);
        thisActivity.putExtra("Sourceindex", sourceIndex);
        thisActivity.putExtra("Stficheref", stFicheRef);
        thisActivity.putExtra("FicheNo", ficheNo);
        thisActivity.putExtra("moduleref", scanMode);
        thisActivity.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
        thisActivity.putExtra("Clientref", clientRef);

        // A missing scanResult is replaced with an empty one so the parameter lists below can read
        // its fields. The replacement stays in the shared field after this call returns.
        if (scanResult == null) {
            scanResult = new ScanResult("");
        }

        if (listType == ScanMode.Main) {

            // Holds the same fields BarcodeCheckTask posts for the main route, except that
            // isPartial comes from partialController's current state and isLocation is always
            // "true" here.
            final ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
            restParameters.add(new NameValue("partialAmount", scanResult.amount));
            restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
            restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
            restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            restParameters.add(new NameValue("eanSpecode", scanResult.specode));
            restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
            restParameters.add(new NameValue("isLocation", Boolean.toString(true)));
            restParameters.add(new NameValue("locationcode", scanResult.locationCode));
            restParameters.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
            // A null item or variant ref is sent as the literal text "null", not as an empty
            // value.
            restParameters.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
            restParameters.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));

            thisActivity.putExtra("Route", "salesorder/barcodecheck");
            thisActivity.putParcelableArrayListExtra("RestParameters", restParameters);

        } else if (listType == ScanMode.Sub) {
            OrderLine selectedOrderLine = (OrderLine) this.detailListView.getItemAtPosition(selectedIndex);

            // The sub route adds morderlineref from selectedOrderLineRef and leaves out the
            // reserved-barcode and selected item/variant fields, as BarcodeCheckTask's sub branch
            // does.
            final ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
            restParameters.add(new NameValue("partialAmount", scanResult.amount));
            restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
            restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
            restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            restParameters.add(new NameValue("eanSpecode", scanResult.specode));
            restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
            restParameters.add(new NameValue("morderlineref", Integer.toString(selectedOrderLineRef)));
            restParameters.add(new NameValue("isLocation", Boolean.toString(true)));
            restParameters.add(new NameValue("locationcode", scanResult.locationCode));

            thisActivity.putExtra("Route", "salesorder/subbarcodecheck");
            thisActivity.putParcelableArrayListExtra("RestParameters", restParameters);
        }
    }

    @Override
    protected void deleteBarcode(String barcode) {
        // Uses the same packet test as onScanConfirmed, so a barcode checked through the packet
        // route is also deleted through the packet task. Every other barcode falls back to the
        // base deletion.
        if (barcode.startsWith("PK") || barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
            new PacketBarcodeDeleteTask().execute(barcode);
        } else {
            super.deleteBarcode(barcode);
        }
    }

    /**
     * Adds nothing to the intent on the multi-barcode path.
     */
    @Override
    protected void putMultiBarcodeExtras(Intent thisActivity) {
        /* EMPTY BODY */
    }

    @Override
    protected void putStockExtras(Intent thisActivity) {
        // Sends fiche data and the reduced packet parameter set that PacketBarcodeCheckTask posts,
        // with no partial, location or EAN fields.
        thisActivity.putExtra("Stficheref", stFicheRef);
        thisActivity.putExtra("Ficheno", ficheNo);
        thisActivity.putExtra("Moduleref", scanMode);
        thisActivity.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        if (scanResult == null) {
            scanResult = new ScanResult("");
        }

        // The main list targets the packet route without a line ref, and the sub list below adds
        // morderlineref.
        if (listType == ScanMode.Main) {
            final ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));

            thisActivity.putExtra("Route", "salesorder/packetbarcodecheck");
            thisActivity.putParcelableArrayListExtra("RestParameters", restParameters);

        } else if (listType == ScanMode.Sub) {
            final ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            // The line ref comes from selectedOrderLineRef. The sub button sets it when it
            // switches into Sub with a row selected.
            restParameters.add(new NameValue("morderlineref", Integer.toString(selectedOrderLineRef)));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));

            thisActivity.putExtra("Route", "salesorder/packetsubbarcodecheck");
            thisActivity.putParcelableArrayListExtra("RestParameters", restParameters);
        }
    }

    @Override
    protected void putOrderFicheExtras(Intent thisActivity) {
        thisActivity.putExtra("Stficheref", stFicheRef);
        thisActivity.putExtra("Ficheno", ficheNo);
        thisActivity.putExtra("Moduleref", scanMode);
        thisActivity.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        // ItemMode encodes the list as 0 for Main and 1 for Sub. Orderlineref is sent in both
        // cases, and the sub button resets it to 0 when it switches back to Main.
        thisActivity.putExtra("ItemMode", listType == ScanMode.Main ? 0 : 1);
        thisActivity.putExtra("Orderlineref", selectedOrderLineRef);

        if (scanResult == null) {
            scanResult = new ScanResult("");
        }

        // Builds the same main-route barcode check parameters as putActivityExtras, with
        // isLocation fixed to "true".
        if (listType == ScanMode.Main) {
            ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
            restParameters.add(new NameValue("partialAmount", scanResult.amount));
            restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
            restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
            restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            restParameters.add(new NameValue("eanSpecode", scanResult.specode));
            restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
            restParameters.add(new NameValue("isLocation", Boolean.toString(true)));
            restParameters.add(new NameValue("locationcode", scanResult.locationCode));
            restParameters.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
            restParameters.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
            restParameters.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));

            thisActivity.putExtra("Route", "salesorder/barcodecheck");
            thisActivity.putParcelableArrayListExtra("RestParameters", restParameters);

        } else if (listType == ScanMode.Sub) {
            // Builds the same sub-route parameters as putActivityExtras, including the selected
            // order line ref.
            ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
            restParameters.add(new NameValue("partialAmount", scanResult.amount));
            restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
            restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
            restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            restParameters.add(new NameValue("eanSpecode", scanResult.specode));
            restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
            restParameters.add(new NameValue("morderlineref", Integer.toString(selectedOrderLineRef)));
            restParameters.add(new NameValue("isLocation", Boolean.toString(true)));
            restParameters.add(new NameValue("locationcode", scanResult.locationCode));

            thisActivity.putExtra("Route", "salesorder/subbarcodecheck");
            thisActivity.putParcelableArrayListExtra("RestParameters", restParameters);
        }
    }

    @Override
    protected void initViews() {
        // A setting counts as on only when it reads exactly 1. Any other value, including 0, turns
        // it off.
        printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
        sortEnabled = ParameterCache.getParameter(KeyCodes.ERP_TRANSFER_EXTENSION_VALUE_ENTRY) == 1;
        // partialModeUnused holds the COMPLETE_WITHOUT_CONFIRM setting. showCompleteDialog uses it
        // to skip the confirmation dialog.
        partialModeUnused = ParameterCache.getParameter(KeyCodes.COMPLETE_WITHOUT_CONFIRM) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are set after super.onCreate returns, so code that runs during the base
        // creation still sees their earlier values.
        orderRotaEnabled = true;
        orderRotaFefoFifoEnabled = true;
        // Reserved rotation is enabled only when the terminal's reservedMode is non-zero.
        orderRotaReservedEnabled = OrderSelectionState.pickingType != 0;
        orderRotaPacketEnabled = true;
        vehicleListEnabled = true;

        // The session's selected vehicle is adopted only when its plate differs from this screen's
        // plate. The title and the trans ref are then refreshed so they match the new vehicle.
        if (AppState.vehicleLocked && !AppState.plate.equals(plate)) {
            vehicleRef = AppState.vehicleRef;
            plate = AppState.plate;
            updateTitle();
            updateTransRef();
        }
    }

    @Override
    protected void showCompleteDialog() {
        // With COMPLETE_WITHOUT_CONFIRM on and printing off, completion starts at once with false
        // and no dialog appears. In every other case the user chooses through the dialog.
        if (partialModeUnused && !printEnabled) {
            new CompleteOrderTask().execute(false);
        } else {
            DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);
            // The print choice is added only when printing is enabled and starts the update with
            // true. The yes choice below starts it with false.
            if (printEnabled) {
                DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new CompleteOrderTask().execute(true);
                        dialog.dismiss();
                    }
                });
            }
            DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new CompleteOrderTask().execute(false);
                    dialog.dismiss();
                }
            });
            // Abort only cancels the dialog and starts no update task.
            DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            DialogHelper.showPendingDialog();
        }
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // Each press switches between the main list and the sub list of the currently selected
        // line, then reloads the rows for the new list.
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The line ref and its name are cleared first, so switching back to Main leaves no
                // earlier sub line behind.
                selectedOrderLineRef = 0;
                subItemName = "";
                // The selected row is read before the list is switched and reloaded, so it belongs
                // to the list being left.
                OrderLine selectedLine = (OrderLine) detailListView.getItemAtPosition(selectedIndex);

                listType = (listType == ScanMode.Main ? ScanMode.Sub : ScanMode.Main);
                // For example, going from Main to Sub gives
                // "QuickSalesOrderDetailSubItemActivity-ListView", and going back gives the name
                // set in initListViewTag.
                listViewName = "QuickSales" + "OrderDetail" +
                        (listType == ScanMode.Main ? "MainItem" : "SubItem") +
                        "Activity-ListView";

                // A line ref is taken only when entering Sub with a row selected. Entering Sub
                // with nothing selected leaves selectedOrderLineRef at 0, and that value is then
                // posted as morderlineref.
                if (selectedLine != null && listType == ScanMode.Sub) {
                    selectedOrderLineRef = selectedLine.orderLineRef;
                    subItemName = selectedLine.itemName;
                }
                // The label names the list the next press will switch to, so it shows the sub text
                // while the main list is on screen.
                subButton.setText(getString(listType == ScanMode.Main ? R.string.sub : R.string.main));
                reloadOrderLines();
            }
        });
    }

    /**
     * Posts a normal barcode check off the UI thread, then turns the coded JSON reply into
     * dialogs, selections or an amount entry on the UI thread.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Parameters arrive untyped, so each cast depends on the order used in
            // onScanConfirmed. A Boolean or Integer of the wrong type throws here, outside the try
            // block.
            final ScanMode scanMode = (ScanMode) params[0];
            final ScanResult scanResult = (ScanResult) params[1];
            final int orderLineRef = (Integer) params[2];

            final boolean isPartial = (Boolean) params[3];
            final boolean isLocation = (Boolean) params[4];

            // Starts from an empty entry. If the request throws, the exception is printed and its
            // text is set as this entry's message, which onPostExecute shows.
            ConfigEntry configEntry = new ConfigEntry();
            try {
                // A scan mode other than Main or Sub sends nothing and returns the empty entry.
                if (scanMode == ScanMode.Main) {
                    // There is one slot for each field assigned below, so the array size must
                    // change whenever a field is added or removed.
                    final NameValue[] params2 = new NameValue[18];
                    params2[0] = new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef));
                    params2[1] = new NameValue("orderficheref", Integer.toString(orderFicheRef));
                    params2[2] = new NameValue("stficheref", Integer.toString(stFicheRef));
                    params2[3] = new NameValue("clientref", Integer.toString(clientRef));
                    params2[4] = new NameValue("barcode", scanResult.barcode);
                    params2[5] = new NameValue("isPartial", Boolean.toString(isPartial));
                    params2[6] = new NameValue("partialAmount", scanResult.amount);
                    params2[7] = new NameValue("partialUomref", scanResult.uomRef);
                    params2[8] = new NameValue("partialConvfact1", scanResult.convFact1);
                    params2[9] = new NameValue("partialConvfact2", scanResult.convFact2);
                    params2[10] = new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef));
                    params2[11] = new NameValue("eanSpecode", scanResult.specode);
                    params2[12] = new NameValue("packetunlink", Boolean.toString(true));
                    // Unlike in the intent extras, isLocation here is the caller's flag rather
                    // than a fixed "true".
                    params2[13] = new NameValue("isLocation", Boolean.toString(isLocation));
                    params2[14] = new NameValue("locationcode", scanResult.locationCode);
                    params2[15] = new NameValue("isReservedBarcode", Boolean.toString(false));
                    params2[16] = new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef));
                    params2[17] = new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef));

                    configEntry = ApiClient.postForm("salesorder/barcodecheck", params2);
                } else if (scanMode == ScanMode.Sub) {
                    // Sixteen slots: the sub route replaces the three reserved and selected
                    // item/variant fields with morderlineref.
                    final NameValue[] params2 = new NameValue[16];
                    params2[0] = new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef));
                    params2[1] = new NameValue("orderficheref", Integer.toString(orderFicheRef));
                    params2[2] = new NameValue("stficheref", Integer.toString(stFicheRef));
                    params2[3] = new NameValue("clientref", Integer.toString(clientRef));
                    params2[4] = new NameValue("barcode", scanResult.barcode);
                    params2[5] = new NameValue("isPartial", Boolean.toString(isPartial));
                    params2[6] = new NameValue("partialAmount", scanResult.amount);
                    params2[7] = new NameValue("partialUomref", scanResult.uomRef);
                    params2[8] = new NameValue("partialConvfact1", scanResult.convFact1);
                    params2[9] = new NameValue("partialConvfact2", scanResult.convFact2);
                    params2[10] = new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef));
                    params2[11] = new NameValue("eanSpecode", scanResult.specode);
                    params2[12] = new NameValue("packetunlink", Boolean.toString(true));
                    params2[13] = new NameValue("morderlineref", Integer.toString(orderLineRef));
                    params2[14] = new NameValue("isLocation", Boolean.toString(isLocation));
                    params2[15] = new NameValue("locationcode", scanResult.locationCode);

                    configEntry = ApiClient.postForm("salesorder/subbarcodecheck", params2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows an indeterminate progress dialog that cannot be cancelled and stores it in the
            // shared progressDialog field, which onPostExecute dismisses.
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // startListener decides whether the scan listener is restarted at the end. Paths whose
            // dialog restarts the listener through a callback set it to false.
            boolean startListener = true;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The reply data is a JSON array whose first element is a result code. The meaning of
            // the later elements depends on that code.
            if (result.success) {
                if (result.data != null) {
                    JSONArray packetArray = (JSONArray) result.data;

                    try {
                        switch (packetArray.getInt(0)) {
                            // Code 0 means the scan was accepted. With sortEnabled set and a
                            // second element present, that element lists order line refs, which go
                            // to startErpTransferDialog when the list is not empty, and
                            // scanRunning is then cleared.
                            case 0:
                                final ArrayList<Integer> errorOrderLines = new ArrayList<Integer>();
                                if (sortEnabled && packetArray.length() > 1) {
                                    packetArray = packetArray.getJSONArray(1);
                                    for (int j = 0; j < packetArray.length(); j++) {
                                        errorOrderLines.add(packetArray.getInt(j));
                                    }

                                    if (errorOrderLines.size() > 0) {
                                        startErpTransferDialog(errorOrderLines);
                                    }

                                    scanRunning = false;
                                }
                                // If scanRunning is still set, the scan is stopped and the method
                                // returns early, which skips reloadOrderLines and the listener
                                // restart. For example, with sortEnabled off and scanRunning true,
                                // only needsRefresh is set before the scan stops.
                                needsRefresh = true;
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }
                                break;

                            case 5:
                                // Code 5 opens item selection for the barcode in the activity's
                                // scanResult field, not the copy passed to doInBackground.
                                openItemSelectionWithBarcode(scanResult.barcode);
                                break;

                            case 92:
                                // Code 92 passes the ITEMREF and VARIANTREF of element 1 to
                                // barcodeModeController.
                                final JSONObject jsonObject = packetArray.getJSONObject(1);
                                barcodeModeController.selectItemVariant(jsonObject.getInt("ITEMREF"),
                                        jsonObject.getInt("VARIANTREF"));
                                break;

                            case 120:
                                // Code 120 selects the order line that matches ITEMREF and
                                // VARIANTREF from element 1.
                                final JSONObject jsonObject2 = packetArray.getJSONObject(1);
                                selectOrderLine(jsonObject2.getInt("ITEMREF"),
                                        jsonObject2.getInt("VARIANTREF"));
                                break;

                            default:
                                // Any code not listed shows its error dialog, whose callback
                                // restarts the listener, so the restart at the end is turned off.
                                startListener = false;
                                DialogHelper.showResultDialogThen(hostActivity, packetArray.getInt(0),
                                        () -> startScanListener());
                                break;

                            case 11:
                            case 41:
                                // Codes 11 and 41 lead to amount entry. Element 1 holds product
                                // details, element 2 the unit list, and an optional element 3 the
                                // locations. A reply with fewer than three elements does nothing
                                // and falls through to the reload and listener restart.
                                if (packetArray.length() >= 3) {
                                    JSONObject jsonObject3 = packetArray.getJSONObject(1);
                                    final ProductDetails productDetails = new ProductDetails();

                                    // Each field is copied only when its key is present and not
                                    // null, so a missing key leaves the ProductDetails default in
                                    // place.
                                    if (!jsonObject3.isNull("BARCODEKIND")) {
                                        productDetails.barcodeKind = (short) jsonObject3.getInt("BARCODEKIND");
                                    }
                                    if (!jsonObject3.isNull("BARCODETYPE")) {
                                        productDetails.barcodeType = (short) jsonObject3.getInt("BARCODETYPE");
                                    }
                                    if (!jsonObject3.isNull("LSTAMOUNT")) {
                                        productDetails.lstAmount = jsonObject3.getDouble("LSTAMOUNT");
                                    }
                                    if (!jsonObject3.isNull("LWHAMOUNT")) {
                                        productDetails.lwhAmount = jsonObject3.getDouble("LWHAMOUNT");
                                    }
                                    if (!jsonObject3.isNull("AMOUNTISONE")) {
                                        productDetails.amountIsOne = jsonObject3.getBoolean("AMOUNTISONE");
                                    }
                                    if (!jsonObject3.isNull("CHECKTYPE")) {
                                        productDetails.checkType = jsonObject3.getInt("CHECKTYPE");
                                    }
                                    if (!jsonObject3.isNull("LOCATIONOUT")) {
                                        productDetails.locationOut = jsonObject3.getBoolean("LOCATIONOUT");
                                    }
                                    if (!jsonObject3.isNull("ORDERUOMREF")) {
                                        productDetails.orderUomRef = jsonObject3.getInt("ORDERUOMREF");
                                    }
                                    if (!jsonObject3.isNull("BARCODE")) {
                                        productDetails.barcode = jsonObject3.getString("BARCODE");
                                    }
                                    if (!jsonObject3.isNull("ITEMCODE")) {
                                        productDetails.itemCode = jsonObject3.getString("ITEMCODE");
                                    }
                                    if (!jsonObject3.isNull("ITEMNAME")) {
                                        productDetails.itemName = jsonObject3.getString("ITEMNAME");
                                    }

                                    // Each unit object becomes a UnitCodeInfo, copied with the
                                    // same null-tolerant checks as the product fields.
                                    final JSONArray uomJsonArray = packetArray.getJSONArray(2);
                                    final ArrayList<UnitCodeInfo> unitCodeInfoList = new ArrayList<UnitCodeInfo>();

                                    for (int j2 = 0; j2 < uomJsonArray.length(); j2++) {
                                        final JSONObject jsonObject4 = uomJsonArray.getJSONObject(j2);
                                        final UnitCodeInfo unitCodeInfo = new UnitCodeInfo();

                                        if (!jsonObject4.isNull("LOGICALREF")) {
                                            unitCodeInfo.logicalRef = jsonObject4.getInt("LOGICALREF");
                                        }
                                        if (!jsonObject4.isNull("CODE")) {
                                            unitCodeInfo.code = jsonObject4.getString("CODE");
                                        }
                                        if (!jsonObject4.isNull("MAINUNIT")) {
                                            unitCodeInfo.mainUnit = (short) jsonObject4.getInt("MAINUNIT");
                                        }
                                        if (!jsonObject4.isNull("CONVFACT1")) {
                                            unitCodeInfo.convFact1 = jsonObject4.getDouble("CONVFACT1");
                                        }
                                        if (!jsonObject4.isNull("CONVFACT2")) {
                                            unitCodeInfo.convFact2 = jsonObject4.getDouble("CONVFACT2");
                                        }
                                        if (!jsonObject4.isNull("ORDERUNIT")) {
                                            unitCodeInfo.orderUnit = jsonObject4.getInt("ORDERUNIT");
                                        }
                                        if (!jsonObject4.isNull("DEFAULTUNIT")) {
                                            unitCodeInfo.defaultUnit = jsonObject4.getInt("DEFAULTUNIT");
                                        }
                                        if (!jsonObject4.isNull("OAMOUNT")) {
                                            unitCodeInfo.oAmount = jsonObject4.getDouble("OAMOUNT");
                                        }

                                        Parcel parcel = Parcel.obtain();
                                        unitCodeInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();

                                        unitCodeInfoList.add(unitCodeInfo);
                                    }

                                    final ArrayList<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
                                    // Locations are read only when the reply has exactly four
                                    // elements. The list then starts with a placeholder whose
                                    // logicalRef is -1, so a size of 1 means there are no real
                                    // locations.
                                    if (packetArray.length() == 4) {
                                        packetArray = packetArray.getJSONArray(3);

                                        final LocationInfo locationInfo = new LocationInfo();
                                        locationInfo.logicalRef = -1;
                                        locationInfo.code = "Seçiniz..";
                                        locationInfoList.add(locationInfo);

                                        for (int k = 0; k < packetArray.length(); k++) {
                                            final JSONObject jsonObject5 = packetArray.getJSONObject(k);
                                            final LocationInfo locationInfo2 = new LocationInfo();

                                            if (!jsonObject5.isNull("LOGICALREF")) {
                                                locationInfo2.logicalRef = jsonObject5.getInt("LOGICALREF");
                                            }
                                            if (!jsonObject5.isNull("CODE")) {
                                                locationInfo2.code = jsonObject5.getString("CODE");
                                            }
                                            if (!jsonObject5.isNull("BARCODE")) {
                                                locationInfo2.barcode = jsonObject5.getString("BARCODE");
                                            }
                                            if (!jsonObject5.isNull("AMOUNT")) {
                                                locationInfo2.amount = jsonObject5.getDouble("AMOUNT");
                                            }

                                            Parcel parcel2 = Parcel.obtain();
                                            locationInfo2.writeToParcel(parcel2, 0);
                                            parcel2.recycle();

                                            locationInfoList.add(locationInfo2);
                                        }
                                    }

                                    // With no units the amount dialog cannot offer a unit, so
                                    // message_56 is shown instead. Its callback restarts the
                                    // listener, so the restart at the end is turned off.
                                    if (unitCodeInfoList.isEmpty()) {
                                        startListener = false;
                                        DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56),
                                                () -> startScanListener());
                                        break;
                                    }

                                    // The checks below apply only when the barcode kind is not
                                    // AMOUNT_REQUIRED and either partial mode is off or lstAmount
                                    // is not positive. For example, with partial on and lstAmount
                                    // 5.0 they are skipped and the amount dialog opens.
                                    if (productDetails.barcodeKind != BarcodeKind.AMOUNT_REQUIRED && (!partialController.isPartial() || !(productDetails.lstAmount > 0.0))) {
                                        // Outside the exempt case above, only an AMOUNT_ENTRY
                                        // barcode type may continue. Any other type shows
                                        // message_56.
                                        if (productDetails.barcodeType != BarcodeType.AMOUNT_ENTRY) {
                                            startListener = false;
                                            DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56),
                                                    () -> startScanListener());
                                            break;
                                        }
                                        // An amount-entry barcode still needs either a positive
                                        // lstAmount or at least one real location after the
                                        // placeholder. For example, lstAmount 0.0 with only the
                                        // placeholder fails here.
                                        if (!(productDetails.lstAmount > 0.0) && locationInfoList.size() <= 1) {
                                            startListener = false;
                                            DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56),
                                                    () -> startScanListener());
                                            break;
                                        }
                                    }
                                    // The listener is restarted at the end once the amount
                                    // dialog is opened.
                                    startListener = true;
                                    openAmountDialog(true, productDetails.lstAmount, productDetails.lwhAmount,
                                            productDetails.barcodeKind, productDetails.barcodeType,
                                            productDetails.amountIsOne, productDetails.orderUomRef,
                                            printOnComplete, productDetails.checkType, productDetails.locationOut,
                                            unitCodeInfoList, locationInfoList, productDetails.barcode, productDetails.itemCode, productDetails.itemName);
                                    break;
                                }
                                break;

                        }

                    } catch (JSONException jSONException) {
                        // A malformed reply, such as a missing key or a wrong element type, is
                        // only printed. The order lines are still reloaded and the listener
                        // restarted.
                        jSONException.printStackTrace();
                    }
                }

            } else if (result.message != null) {
                // A failed result with a message shows that message with a callback that restarts
                // the listener. A failed result with no message shows nothing, and the listener is
                // restarted below.
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message,
                        () -> startScanListener());

                startListener = false;
            }

            // Reloads the lines after every outcome except the early return taken while a scan is
            // running.
            reloadOrderLines();

            if (startListener) {
                startScanListener();
            }
        }
    }

    /**
     * Posts a packet barcode check and handles the reply the way BarcodeCheckTask does. Code 80
     * reports a result for each barcode in the packet.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... params) {
            final ScanMode scanMode = (ScanMode) params[0];
            final ScanResult scanResult = (ScanResult) params[1];
            final int orderLineRef = (Integer) params[2];

            ConfigEntry configEntry = new ConfigEntry();
            try {
                // The packet test is applied again in the background. If it no longer holds, no
                // request is made and the empty entry is returned.
                if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    if (scanMode == ScanMode.Main) {
                        // The main packet route carries no line ref. The sub route below adds
                        // morderlineref from params[2].
                        configEntry = ApiClient.postForm("salesorder/packetbarcodecheck",
                                new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                                        new NameValue("clientref", Integer.toString(clientRef)),
                                        new NameValue("barcode", scanResult.barcode),
                                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
                    } else if (scanMode == ScanMode.Sub) {
                        configEntry = ApiClient.postForm("salesorder/packetsubbarcodecheck",
                                new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                                        new NameValue("clientref", Integer.toString(clientRef)),
                                        new NameValue("barcode", scanResult.barcode),
                                        new NameValue("morderlineref", Integer.toString(orderLineRef)),
                                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same shared progressDialog field as BarcodeCheckTask, and onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            boolean startListener = true;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success) {
                if (result.data != null) {
                    JSONArray packetArray = (JSONArray) result.data;
                    try {
                        switch (packetArray.getInt(0)) {
                            // Code 0 is handled as in BarcodeCheckTask: ERP transfer errors are
                            // listed when sortEnabled is set, and a running scan is stopped with
                            // an early return.
                            case 0:
                                final ArrayList<Integer> errorOrderLines = new ArrayList<Integer>();
                                if (sortEnabled && packetArray.length() > 1) {
                                    packetArray = packetArray.getJSONArray(1);
                                    for (int i = 0; i < packetArray.length(); i++) {
                                        errorOrderLines.add(packetArray.getInt(i));
                                    }

                                    if (errorOrderLines.size() > 0) {
                                        startErpTransferDialog(errorOrderLines);
                                    }

                                    scanRunning = false;
                                }
                                needsRefresh = true;
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }
                                break;

                            case 80:
                                // Code 80 with exactly two elements carries an array of BARCODE
                                // and RESULT pairs, which showBarcodeErrors shows next to the
                                // scanned barcode. Any other length does nothing, and a missing
                                // key throws and is caught below.
                                if (packetArray.length() == 2) {
                                    packetArray = packetArray.getJSONArray(1);

                                    final ArrayList<BarcodeResult> barcodeResultList = new ArrayList<BarcodeResult>();
                                    for (int i2 = 0; i2 < packetArray.length(); i2++) {
                                        final JSONObject jsonObject = packetArray.getJSONObject(i2);
                                        final BarcodeResult barcodeResult = new BarcodeResult();
                                        barcodeResult.barcode = jsonObject.getString("BARCODE");
                                        barcodeResult.result = jsonObject.getInt("RESULT");

                                        barcodeResultList.add(barcodeResult);
                                    }

                                    showBarcodeErrors(barcodeResultList, scanResult.barcode);
                                    break;
                                }
                                break;
                            default:
                                // Unlisted codes show their error dialog, and its callback alone
                                // restarts the listener.
                                startListener = false;
                                DialogHelper.showResultDialogThen(hostActivity, packetArray.getInt(0),
                                        () -> startScanListener());
                                break;
                        }
                    } catch (JSONException jSONException) {
                        jSONException.printStackTrace();
                    }
                }

            } else if (result.message != null) {
                // As in BarcodeCheckTask, a server message replaces the restart at the end with
                // the dialog's callback.
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message,
                        () -> startScanListener());

                startListener = false;
            }
            // Reached on every path except the early return for a running scan, so the list always
            // shows the server's latest state after a check.
            reloadOrderLines();

            if (startListener) {
                startScanListener();
            }
        }
    }
}
