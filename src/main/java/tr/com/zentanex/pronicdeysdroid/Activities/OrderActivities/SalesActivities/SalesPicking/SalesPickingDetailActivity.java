/*
 * Shows the lines of one sales-picking order and lets the user pick them by scanning barcodes, by
 * filling in the detail hooks of OrderDetailBaseActivity. The order reference arrives as the
 * "Salespickingref" intent extra in readIntentExtras. Every server call reads it, so that method
 * must run before any task starts; if the extra is missing, the value stays 0. DetailFillTask
 * loads the lines from order/detailfill. BarcodeCheckTask posts each confirmed scan to
 * salespicking/barcodecheck, acts on the result code the server sends back, and then always
 * reloads the lines. StatusUpdateTask posts the completed status and closes the screen. All three
 * tasks share the base class's progressDialog: each shows it in onPreExecute and
 * dismisses it in onPostExecute.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.enums.OrderStatus;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;
import app.orders.model.ConfigEntry;
import app.orders.model.LocationInfo;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;
import app.adapters.JsonDetailAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.BarcodeDetailDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemImageListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemLocationDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemWarehouseDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.SalesPickingRotaDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.UnitTotalsDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Supplies the order reference, list name, menu pruning and server routes for the base detail
 * screen, and interprets the server's barcode-check result codes on the UI thread.
 */
public class SalesPickingDetailActivity extends OrderDetailBaseActivity {

    /**
     * Set only by readIntentExtras. It is posted as salespickingref to the picking routes and as
     * orderficheref to order/detailfill, so both routes address the same order.
     */
    private int salesPickingRef = 0;
    /**
     * Created in onCreate. It is used only when a barcode check returns code 92, to switch into
     * serial/lot mode for the returned item and variant refs.
     */
    private BarcodeModeController selectionHelper;

    @Override
    protected void initData() {
        // Sent as the listViewName form field with every DetailFillTask request.
        listViewName ="SalesPickingOrderDetailActivity-ListView";
    }

    @Override
    protected void initState() {
        parameterRef = 0;
    }

    @Override
    protected void enableGs1128() {
        gs1128Enabled = false;
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        // The scan and both flags travel as plain Objects. BarcodeCheckTask.doInBackground casts
        // them back by position (0 scan, 1 isPartial, 2 isLocation), so reordering these arguments
        // breaks those casts at run time.
        new BarcodeCheckTask().execute(this.scanResult, Boolean.valueOf(isPartial), Boolean.valueOf(isLocation));
    }

    @Override
    protected void onLabelConfirmed(boolean isPartial, boolean isLocation) {

    }

    @Override
    protected void putActivityExtras(Intent mainIntent) {
        // Builds the extras for the barcode detail dialog. Besides caption, prompt and order
        // context, it hands over the barcodecheck route and the same form field names that
        // BarcodeCheckTask posts.
        mainIntent.putExtra("Caption", hostActivity.getTitle());
        mainIntent.putExtra("Prompt", scanTitle);
        // The Barcode extra is read before the fallback below runs. With no scan yet, the extra is
        // null, while the REST parameters are built from an empty ScanResult.
        mainIntent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        mainIntent.putExtra("Branch", branch);
        mainIntent.putExtra("Sourceindex", sourceIndex);
        mainIntent.putExtra("Clientref", clientRef);
        // Replaces the activity's own scanResult field, not a local copy. The empty ScanResult
        // therefore stays in place after this call, and the field reads below never see null.
        if (scanResult == null) {
            scanResult = new ScanResult("");
        }
        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("salespickingref", Integer.toString(salesPickingRef)));
        params.add(new NameValue("barcode", scanResult.barcode));
        // Takes the partial flag from partialController's current state. BarcodeCheckTask instead
        // uses the flag captured when the scan was confirmed.
        params.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        params.add(new NameValue("partialAmount", scanResult.amount));
        params.add(new NameValue("partialUomref", scanResult.uomRef));
        params.add(new NameValue("partialConvfact1", scanResult.convFact1));
        params.add(new NameValue("partialConvfact2", scanResult.convFact2));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        params.add(new NameValue("isLocation", Boolean.toString(true)));
        params.add(new NameValue("locationcode", scanResult.locationCode));
        // Item and variant refs are nullable Integers. When they are absent, the literal text
        // "null" is sent, the same as in BarcodeCheckTask.
        params.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        params.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));
        mainIntent.putExtra("Route", "salespicking/barcodecheck");
        mainIntent.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {

    }

    @Override
    protected void putOrderFicheExtras(Intent intent) {
        // Used by the order-rota menu item. It passes the order reference and fiche number, plus
        // the barcodecheck route and parameters built exactly as in putActivityExtras, including
        // the empty-ScanResult fallback.
        intent.putExtra("Salespickingref", salesPickingRef);
        intent.putExtra("Ficheno", ficheNo);
        if (scanResult == null) {
            scanResult = new ScanResult("");
        }
        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("salespickingref", Integer.toString(salesPickingRef)));
        params.add(new NameValue("barcode", scanResult.barcode));
        params.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        params.add(new NameValue("partialAmount", scanResult.amount));
        params.add(new NameValue("partialUomref", scanResult.uomRef));
        params.add(new NameValue("partialConvfact1", scanResult.convFact1));
        params.add(new NameValue("partialConvfact2", scanResult.convFact2));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        params.add(new NameValue("isLocation", Boolean.toString(true)));
        params.add(new NameValue("locationcode", scanResult.locationCode));
        params.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        params.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));
        intent.putExtra("Route", "salespicking/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    protected void initViews() {
        // printOnComplete is fixed to false here and is passed on to every openAmountDialog call.
        // printEnabled is true only when the PRINT_ON_COMPLETE setting equals 1; for example, 0 or
        // 2 leave the completion dialog without a print button.
        printOnComplete = false;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
    }

    /**
     * Loads the order lines. onPreExecute shows a modal progress dialog, doInBackground posts the
     * form, and onPostExecute dismisses the dialog and rebuilds the list adapter.
     */
    protected class DetailFillTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // The dialog is dismissed before success is checked, so it closes on both outcomes.
            if (progressDialog != null) progressDialog.dismiss();
            if (result.success) {
                // On success, a new list replaces the old one. On failure, the previous lines and
                // adapter stay as they were.
                orderLines = new ArrayList<>();
                if (result.data != null) {
                    // Each array element becomes an OrderLine. Only ITEMREF, VARIANTREF and CODE
                    // are copied into fields, and JSON nulls leave the defaults. The whole object
                    // is kept in json for the adapter to display with listViewSettings.
                    JSONArray array = (JSONArray) result.data;
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            OrderLine line = new OrderLine();
                            JSONObject jObj = array.getJSONObject(i);
                            if (!jObj.isNull("ITEMREF")) line.itemRef = jObj.getInt("ITEMREF");
                            if (!jObj.isNull("VARIANTREF")) line.variantRef = jObj.getInt("VARIANTREF");
                            if (!jObj.isNull("CODE")) line.code = jObj.getString("CODE");
                            line.json = jObj;
                            orderLines.add(line);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Resets the selection, because old indexes point into the replaced list.
                // onOptionsItemSelected range-checks selectedIndex before using it, so -1 means no
                // line is selected.
                selectedIndex = -1;
                JsonDetailAdapter adapter = new JsonDetailAdapter(hostActivity, R.layout.adapter_order_listview, orderLines, listViewSettings);
                detailListView.setAdapter(adapter);
                refreshLayout.setRefreshing(false);
                hideKeyboard();
                // Cleared after every successful fill. BarcodeCheckTask sets it again when the
                // server answers with code 0.
                needsRefresh = false;
            } else {
                refreshLayout.setRefreshing(false);
                // A failure with no message shows nothing at all.
                if (result.message != null)
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // If the request throws, the exception is printed and this fresh entry is returned with
            // its text as the message, so onPostExecute always gets a non-null result.
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("order/detailfill", new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orderficheref", Integer.toString(salesPickingRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("reccount", Integer.toString(showAllItems ? 0 : AppSettings.pageSize)),
                        new NameValue("listViewName", listViewName)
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
            // Indeterminate (true) and not cancelable (false), so the user cannot dismiss it while
            // the request runs. The dialog is stored in the shared progressDialog field that
            // onPostExecute dismisses.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These two visibilities are set before super.onCreate, while cancelButton is hidden only
        // after it, once the base setup has run.
        setCompleteVisibility(View.GONE);
        setPartialVisibility(View.GONE);
        super.onCreate(savedInstanceState);
        cancelButton.setVisibility(View.GONE);
        // Must exist before any barcode check can return code 92, because that branch calls it.
        selectionHelper = new BarcodeModeController();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared order-detail menu and removes the entries this screen does not
        // offer. The items that remain are handled in onOptionsItemSelected.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_order_detail, menu);
        menu.removeItem(R.id.multiBarcodeMenuItem);
        menu.removeItem(R.id.enterDispatchNoMenuItem);
        menu.removeItem(R.id.unitTotalsMenuItem);
        menu.removeItem(R.id.priceTotalsMenuItem);
        menu.removeItem(R.id.orderRotaByFefoFifoMenuItem);
        menu.removeItem(R.id.orderRotaForReservedBarcodes);
        menu.removeItem(R.id.vehicleListMenuItem);
        menu.removeItem(R.id.itemLocationsListMenuItem);
        menu.removeItem(R.id.orderQualityControlImageListMenuItem);
        menu.removeItem(R.id.erpTransferExtensionDialogListMenuItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        OrderLine selectedLine;
        Intent intent;
        int itemId = item.getItemId();
        // Opens the barcode detail dialog for a result under RequestCodes.BARCODE_DETAIL, using
        // the extras from putActivityExtras.
        if (itemId == R.id.barcodeDetailMenuItem) {
            intent = new Intent(this, BarcodeDetailDialogActivity.class);
            putActivityExtras(intent);
            startActivityForResult(intent, RequestCodes.BARCODE_DETAIL);
            return true;
        } else if (itemId == R.id.locationAmountMenuItem) {
            // The location and warehouse lookups need a selected line with a positive itemRef.
            // Otherwise the tap is consumed silently. Both branches only prepare the intent and
            // launch it through the shared startActivity at the end.
            selectedLine = getSelectedOrderLine();
            if (selectedLine == null || selectedLine.itemRef <= 0) return true;
            intent = new Intent(this, ItemLocationDialogActivity.class);
            intent.putExtra("itemref", selectedLine.itemRef);
            intent.putExtra("variantref", selectedLine.variantRef);
        } else if (itemId == R.id.warehouseAmountMenuItem) {
            selectedLine = getSelectedOrderLine();
            if (selectedLine == null || selectedLine.itemRef <= 0) return true;
            intent = new Intent(this, ItemWarehouseDialogActivity.class);
            intent.putExtra("itemref", selectedLine.itemRef);
            intent.putExtra("variantref", selectedLine.variantRef);
        } else if (itemId == R.id.unitTotalsMenuItem) {
            intent = new Intent(this, UnitTotalsDialogActivity.class);
            putModuleExtras(intent);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.orderRotaMenuItem) {
            // Opens the rota dialog with the order and barcodecheck extras from
            // putOrderFicheExtras.
            intent = new Intent(this, SalesPickingRotaDialogActivity.class);
            putOrderFicheExtras(intent);
            startActivity(intent);
            return true;
        } else {
            // Any item id not handled above is consumed by returning true, without calling super.
            if (itemId != R.id.itemImageListMenuItem) return true;
            // The image list checks the index against the list's count before reading the line. It
            // also needs a positive itemRef and a non-empty item code.
            if (selectedIndex < 0 || selectedIndex >= detailListView.getCount()) return true;
            selectedLine = getSelectedOrderLine();
            if (selectedLine == null || selectedLine.itemRef <= 0 || selectedLine.code == null || selectedLine.code.isEmpty())
                return true;
            intent = new Intent(this, ItemImageListActivity.class);
            intent.putExtra("Itemref", selectedLine.itemRef);
            intent.putExtra("ItemCode", selectedLine.code);
        }
        // Shared launch for the branches that only built their intent.
        startActivity(intent);
        return true;
    }

    @Override
    protected void showCompleteDialog() {
        // DialogHelper is built in steps: show with title, message and icon starts the dialog, the
        // button setters attach handlers, and the final show() displays it. The print button is
        // added only when printEnabled is true.
        DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);
        if (printEnabled) {
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Print and confirm both start StatusUpdateTask, passing true and false
                    // respectively as params[0].
                    new StatusUpdateTask().execute(true);
                    dialog.dismiss();
                }
            });
        }
        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new StatusUpdateTask().execute(false);
                dialog.dismiss();
            }
        });

        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Abort only closes the dialog; no status is posted.
                dialog.cancel();
            }
        });
        DialogHelper.showPendingDialog();
    }

    @Override
    protected void reloadOrderLines() {
        // Refreshes the title, then starts a fresh DetailFillTask. BarcodeCheckTask calls this
        // after almost every scan result.
        updateTitle();
        new SalesPickingDetailActivity.DetailFillTask().execute();
    }

    @Override
    protected void readIntentExtras() {
        // super runs first so the base extras are read. The order reference defaults to 0 when the
        // extra is missing.
        super.readIntentExtras();
        salesPickingRef = getIntent().getIntExtra("Salespickingref", 0);
    }

    /**
     * Posts a confirmed scan to the server. The first element of the returned array is a result
     * code, and the branches below choose what happens next from it.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... dataToSend) {
            // Positional casts that must match the argument order in onScanConfirmed.
            ScanResult scan = (ScanResult) dataToSend[0];
            boolean isPartial = (Boolean) dataToSend[1];
            boolean isLocation = (Boolean) dataToSend[2];
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("salespicking/barcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("salespickingref", Integer.toString(salesPickingRef)),
                        new NameValue("barcode", scan.barcode),
                        new NameValue("isPartial", Boolean.toString(isPartial)),
                        new NameValue("partialAmount", scan.amount),
                        new NameValue("partialUomref", scan.uomRef),
                        new NameValue("partialConvfact1", scan.convFact1),
                        new NameValue("partialConvfact2", scan.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("isLocation", Boolean.toString(isLocation)),
                        new NameValue("locationcode", scan.locationCode),
                        new NameValue("selectedItemref", scan.itemRef == null ? "null" : Integer.toString(scan.itemRef)),
                        new NameValue("selectedVariantref", scan.variantRef == null ? "null" : Integer.toString(scan.variantRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // Controls whether startScanListener runs directly after the lines reload. It is set to
            // false on the message_56, unknown-code and server-message paths, whose dialogs call
            // startScanListener when they close.
            boolean reload = true;
            if (progressDialog != null) progressDialog.dismiss();
            if (result.success) {
                if (result.data != null) {
                    JSONArray data = (JSONArray) result.data;
                    try {
                        // first element is the result code of the barcode check
                        int refresh = data.getInt(0);
                        // For code 0, the list is marked stale. If a scan is still running, the
                        // scan is stopped and the method returns early, which skips both
                        // reloadOrderLines and startScanListener; the progress dialog is already
                        // dismissed above.
                        if (refresh == 0) {
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (refresh == 5) {
                            // For code 5, item selection opens with the activity's current
                            // scanResult barcode, not the scan object this task posted.
                            openItemSelectionWithBarcode(scanResult.barcode);
                        } else if (refresh == 11 || refresh == 41) {
                            // Codes 11 and 41 need at least three elements: the code, a
                            // barcode-details object and a unit list, plus an optional fourth
                            // element with locations. A shorter array skips the dialogs, and the
                            // method goes straight on to reload.
                            if (data.length() >= 3) {
                                JSONObject jBcDetails = data.getJSONObject(1);
                                // Fields missing or null in the JSON keep the ProductDetails
                                // defaults, which feed the dialog decision below.
                                ProductDetails details = new ProductDetails();
                                if (!jBcDetails.isNull("BARCODEKIND"))
                                    details.barcodeKind = (short) jBcDetails.getInt("BARCODEKIND");
                                if (!jBcDetails.isNull("BARCODETYPE"))
                                    details.barcodeType = (short) jBcDetails.getInt("BARCODETYPE");
                                if (!jBcDetails.isNull("LSTAMOUNT"))
                                    details.lstAmount = jBcDetails.getDouble("LSTAMOUNT");
                                if (!jBcDetails.isNull("AMOUNTISONE"))
                                    details.amountIsOne = jBcDetails.getBoolean("AMOUNTISONE");
                                if (!jBcDetails.isNull("CHECKTYPE"))
                                    details.checkType = jBcDetails.getInt("CHECKTYPE");
                                if (!jBcDetails.isNull("LOCATIONOUT"))
                                    details.locationOut = jBcDetails.getBoolean("LOCATIONOUT");
                                if (!jBcDetails.isNull("ORDERUOMREF"))
                                    details.orderUomRef = jBcDetails.getInt("ORDERUOMREF");
                                if (!jBcDetails.isNull("BARCODE"))
                                    details.barcode = jBcDetails.getString("BARCODE");
                                if (!jBcDetails.isNull("ITEMCODE"))
                                    details.itemCode = jBcDetails.getString("ITEMCODE");
                                if (!jBcDetails.isNull("ITEMNAME"))
                                    details.itemName = jBcDetails.getString("ITEMNAME");
                                JSONArray jUnitCodes = data.getJSONArray(2);
                                ArrayList<UnitCodeInfo> unitCodes = new ArrayList<>();
                                for (int i = 0; i < jUnitCodes.length(); i++) {
                                    JSONObject jItemUnit = jUnitCodes.getJSONObject(i);
                                    UnitCodeInfo unit = new UnitCodeInfo();
                                    if (!jItemUnit.isNull("LOGICALREF"))
                                        unit.logicalRef = jItemUnit.getInt("LOGICALREF");
                                    if (!jItemUnit.isNull("CODE"))
                                        unit.code = jItemUnit.getString("CODE");
                                    if (!jItemUnit.isNull("MAINUNIT"))
                                        unit.mainUnit = (short) jItemUnit.getInt("MAINUNIT");
                                    if (!jItemUnit.isNull("CONVFACT1"))
                                        unit.convFact1 = jItemUnit.getDouble("CONVFACT1");
                                    if (!jItemUnit.isNull("CONVFACT2"))
                                        unit.convFact2 = jItemUnit.getDouble("CONVFACT2");
                                    if (!jItemUnit.isNull("ORDERUNIT"))
                                        unit.orderUnit = jItemUnit.getInt("ORDERUNIT");
                                    if (!jItemUnit.isNull("DEFAULTUNIT"))
                                        unit.defaultUnit = jItemUnit.getInt("DEFAULTUNIT");
                                    if (!jItemUnit.isNull("OAMOUNT"))
                                        unit.oAmount = jItemUnit.getDouble("OAMOUNT");

                                    // The unit is written into a freshly obtained Parcel before it
                                    // is added to the list.
                                    Parcel parcel = Parcel.obtain();
                                    unit.writeToParcel(parcel, 0);
                                    parcel.recycle();

                                    unitCodes.add(unit);
                                }
                                ArrayList<LocationInfo> locations = new ArrayList<>();
                                // Locations are read only when the array has exactly four
                                // elements. A leading entry with logicalRef -1 and a fixed caption
                                // goes first, so the list has more than one entry only when the
                                // server sent at least one real location.
                                if (data.length() == 4) {
                                    JSONArray jLocations = data.getJSONArray(3);
                                    LocationInfo localUnit0 = new LocationInfo();
                                    localUnit0.logicalRef = -1;
                                    localUnit0.code = "Seçiniz..";
                                    locations.add(localUnit0);
                                    for (int i = 0; i < jLocations.length(); i++) {
                                        JSONObject jLocation = jLocations.getJSONObject(i);
                                        LocationInfo location = new LocationInfo();
                                        if (!jLocation.isNull("LOGICALREF"))
                                            location.logicalRef = jLocation.getInt("LOGICALREF");
                                        if (!jLocation.isNull("CODE"))
                                            location.code = jLocation.getString("CODE");
                                        if (!jLocation.isNull("BARCODE"))
                                            location.barcode = jLocation.getString("BARCODE");
                                        if (!jLocation.isNull("AMOUNT"))
                                            location.amount = jLocation.getDouble("AMOUNT");
                                        Parcel parcel = Parcel.obtain();
                                        location.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        locations.add(location);
                                    }
                                }
                                // An empty unit list always ends in the message_56 error, whatever
                                // the barcode kind. The dialog's callback refreshes the screen.
                                if (unitCodes.isEmpty()) {
                                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), ()-> startScanListener());
                                    reload = false;
                                } else {
                                    // The amount dialog opens for a product-kind barcode, or in
                                    // partial mode with a positive amount. Otherwise a
                                    // WITH_LOCATION barcode needs a positive amount or at least
                                    // one real location. For example, amount 0 with locations
                                    // [leading entry, A] has size 2 and opens the dialog, while
                                    // amount 0 with no fourth element has size 0 and shows
                                    // message_56.
                                    if (details.barcodeKind == BarcodeKind.PRODUCT || (partialController.isPartial() && details.lstAmount > 0)) {
                                        openAmountDialog(true, details.lstAmount, details.barcodeKind, details.barcodeType,
                                                details.amountIsOne, details.orderUomRef, printOnComplete, details.checkType,
                                                details.locationOut, unitCodes, locations, details.barcode, details.itemCode, details.itemName);
                                    } else if (details.barcodeType == BarcodeType.WITH_LOCATION) {
                                        if (details.lstAmount > 0 || locations.size() > 1) {
                                            openAmountDialog(true, details.lstAmount, details.barcodeKind, details.barcodeType,
                                                    details.amountIsOne, details.orderUomRef, printOnComplete, details.checkType,
                                                    details.locationOut, unitCodes, locations, details.barcode, details.itemCode, details.itemName);
                                        } else {
                                            DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), ()-> startScanListener());
                                            reload = false;
                                        }
                                    } else {
                                        DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), ()-> startScanListener());
                                        reload = false;
                                    }
                                }
                            }
                        } else if (refresh == 92) {
                            // For code 92, getInt throws JSONException if ITEMREF or VARIANTREF is
                            // missing or null. The catch below handles that, and selection mode is
                            // then not changed.
                            JSONObject item = data.getJSONObject(1);
                            selectionHelper.selectItemVariant(item.getInt("ITEMREF"), item.getInt("VARIANTREF"));
                        } else {
                            // Any other code is shown by DialogHelper using the code itself.
                            // reload is cleared because the dialog's callback refreshes the
                            // screen.
                            DialogHelper.showResultDialogThen(hostActivity, refresh, () -> startScanListener());
                            reload = false;
                        }
                    } catch (JSONException e) {
                        // After a JSON error, reload is still true, so the list reloads and the
                        // screen refreshes.
                        e.printStackTrace();
                    }
                }
            } else {
                // A server failure with a message shows it with a refresh callback. A failure
                // without a message refreshes directly.
                if (result.message != null) {
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                    reload = false;
                } else {
                    reload = true;
                }
            }
            // Runs on every path except the early return in the code 0 branch while scanning.
            reloadOrderLines();
            if (reload) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Posts the completed status for this order. On server code 0, it closes the screen with
     * ResultCodes.OK.
     */
    protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Receives the boolean passed by the print or confirm button of the completion dialog.
            boolean isCompleted = (Boolean) params[0];
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("salespicking/statusupdate", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("salespickingref", Integer.toString(salesPickingRef)),
                        new NameValue("status", Integer.toString(OrderStatus.COMPLETED)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) progressDialog.dismiss();
            if (result.success) {
                if (result.data != null) {
                    // The payload is read through its string form, so a number or a numeric string
                    // both parse. For example, "0" sets the result with the launching intent and
                    // finishes; any other code stays on screen as an error dialog.
                    int refresh = Integer.parseInt(result.data.toString());
                    if (refresh == 0) {
                        setResult(ResultCodes.OK, hostActivity.getIntent());
                        finish();
                    } else {
                        DialogHelper.showResultDialog(hostActivity, refresh);
                    }
                }
            } else {
                // A failure with no message shows nothing, and the activity stays open.
                if (result.message != null)
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same non-cancelable progress dialog as in the other tasks. onPostExecute
            // dismisses it through progressDialog.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

}
