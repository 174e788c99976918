/*
 * Handles barcode scans while picking one buying order. Each accepted barcode is posted to the
 * server by one of two background tasks, and the reply decides what happens next: finish scanning,
 * ask the user to choose an item, open the price screen, or show an error. Packet barcodes go to
 * the packet endpoint with only the order and terminal. All other barcodes go to the item endpoint
 * along with the scanned price, amount and unit fields. Both tasks share the activity's
 * progressDialog, orderRef, reading flag and barcodeData. Each task ends by reloading the details
 * and, unless a dialog takes over, resetting the scan session.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;

import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeMode;
import app.orders.enums.KeyCodes;
import app.orders.enums.RequestCodes;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.ItemInfo;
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
 * The barcode state, the order reference, the reading flag and the session and list helpers all
 * come from BaseOrderDetailActivity. This subclass supplies the server calls and decides how their
 * replies are routed.
 */
public class BuyingOrderPickingDetailActivity extends OrderDetailBaseActivity {

    //Helper Methods
    protected void showPriceOptions(ItemInfo itemInfo, ArrayList<UnitCodeInfo> unitCodeInfos){
        // Validate parameters
        if(itemInfo == null || itemInfo.itemRef <= 0 || unitCodeInfos == null){
            // Returns without opening anything when the item is null, itemRef is zero or negative,
            // or the unit list is null. So a reply whose ITEMREF was null or absent never reaches
            // the price screen.
            return;
        }

        // Setup Intent
        Intent intent = new Intent(hostActivity, BuyingOrderPickingPriceActivity.class);
        // These extra keys are what BuyingOrderPickingPriceActivity is started with. Because the
        // screen is started for a result under RequestCodes.priceRequest, its answer comes back
        // through this activity's result handling rather than through this method.
        intent.putExtra("Orficheref", orderFicheRef);
        intent.putExtra("Itemref", itemInfo.itemRef);
        intent.putExtra("ItemCode", itemInfo.itemCode);
        intent.putExtra("ItemName", itemInfo.itemName);
        intent.putExtra("PriceAuthParameter", itemInfo.priceAuthParam);
        intent.putExtra("Stock", itemInfo.stock);
        intent.putExtra("UnitCode", itemInfo.unitCode);
        intent.putExtra("UnitCodeInfos", unitCodeInfos);

        // Start PriceOptions Activity
        startActivityForResult(intent, RequestCodes.priceRequest);
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation){
        // Routing is decided by the barcode text first and the mode second. For example, "PK1001"
        // or "PL77" always takes the packet path, while "869001" takes it only when barcodeMode is
        // Packet.
        if (this.scanResult.barcode.startsWith("PK") || this.scanResult.barcode.startsWith("PL") || this.barcodeModeController.getMode() == BarcodeMode.Packet){
            // The current barcodeData is passed as the task's only parameter and is read back as
            // params[0] in doInBackground.
            new PacketBarcodeCheckTask().execute(this.scanResult);
        }else{
            new BarcodeCheckTask().execute(this.scanResult);
        }
    }

    //Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    //Initialization
    @Override
    protected void initViews() {
        // Printing is enabled only when the stored setting equals exactly 1; 0 or any other value
        // leaves it off.
        this.printEnabled = (ParameterCache.getParameter(KeyCodes.printEnabledKey) == 1);
    }

    @Override
    protected void initData(){
        this.listViewName = "BuyingOrderPickingDetailActivity-ListView";
    }

    /** The picking list sends the order as Orficheref and the client's name as ClientName. */
    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        orderFicheRef = getIntent().getIntExtra("Orficheref", 0);
        scanTitle = getIntent().getStringExtra("ClientName");
    }

    //Tasks
    private class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry>{

        /**
         * Runs off the UI thread. Any exception, including a network failure, is stored as the
         * message of the ConfigEntry created before the try, which is returned. As a result, onPostExecute always
         * receives a non-null object.
         */
        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Initialize
            ScanResult barcodeData = (ScanResult) params[0];
            ConfigEntry configEntry = new ConfigEntry();

            // Send request
            try {
                // Every value is sent as a string. When no item or variant has been chosen, the
                // literal text "null" is sent instead of leaving the field out. Once an item has
                // been chosen, its number is sent, so "selectedItemref" carries something like
                // "42".
                NameValue[] nameValues = new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("barcode", barcodeData.barcode),
                        new NameValue("orficheref", Integer.toString(orderFicheRef)),
                        new NameValue("price", barcodeData.price),
                        new NameValue("amount", barcodeData.amount),
                        new NameValue("uomref", barcodeData.uomRef),
                        new NameValue("convfact1", barcodeData.convFact1),
                        new NameValue("convfact2", barcodeData.convFact2),
                        new NameValue("priceref", barcodeData.priceRef),
                        new NameValue("currtype", barcodeData.currType),
                        new NameValue("userref", null),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref", barcodeData.itemRef == null ? "null" : Integer.toString((barcodeData.itemRef))),
                        new NameValue("selectedVariantref", barcodeData.variantRef == null ? "null" : Integer.toString((barcodeData.variantRef)))};
                // A successful reply is expected to carry a JSON array in data, whose first
                // element is a numeric result code.
                configEntry = ApiClient.postForm("orderpicking/buyingbarcodecheck", nameValues);
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return configEntry;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, so the user is blocked until
            // onPostExecute dismisses it. It is stored in the shared progressDialog field so that
            // either task can close it.
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry){
            // Initialize
            boolean resetSession = false;

            // Close progress dialog
            if(progressDialog != null){
                // The dialog is dismissed before any other dialog is shown, so an error or
                // selection dialog never opens underneath it.
                progressDialog.dismiss();
            }

            // Process response
            if(configEntry.success){
                // Check if data exist
                if(configEntry.data == null){
                    // A success reply without data is treated as finished, and the session is
                    // reset at the end.
                    resetSession = true;
                }else{
                    // Retrieve data
                    JSONArray jsonArray = (JSONArray) configEntry.data;

                    // Retrieve result
                    try {
                        // getInt throws JSONException when the array is empty or the first element
                        // is not a number. The catch below then resets the session without showing
                        // anything.
                        int result = jsonArray.getInt(0);
                        switch (result) {
                            case 0: //Success
                                // Update variables
                                needsRefresh = true;
                                // Stop scanning or propagate
                                if(scanRunning){
                                    // While reading, a successful scan stops scanning and returns
                                    // early. This skips both reloadDetails and resetSession below,
                                    // and only refreshPending is left set.
                                    launchBarcodeScan();
                                    // Finish
                                    return;
                                }
                                // Reset session
                                resetSession = true;
                                break;
                            case 5://Show Select Item Dialog
                                // This is the activity's barcodeData field, not the task
                                // parameter, so it reflects whatever the activity holds when the
                                // reply arrives.
                                openItemSelectionWithBarcode(scanResult.barcode);
                                // Reset session
                                resetSession = true;
                                break;
                            case 82://Show Price Options
                                // Parsing happens only when the reply has exactly three elements:
                                // the code, an item object and a unit array. A reply of any other
                                // length skips parsing, opens no price screen, and still resets
                                // the session.
                                if(jsonArray.length() == 3) {
                                    // Retrieve item info
                                    JSONObject jsonItemInfo = jsonArray.getJSONObject(1);
                                    ItemInfo itemInfo = new ItemInfo();
                                    // isNull is true both for a missing key and for JSON null, so
                                    // either case leaves the ItemInfo field at its default.
                                    if (!jsonItemInfo.isNull("ITEMREF")) {
                                        itemInfo.itemRef = jsonItemInfo.getInt("ITEMREF");
                                    }
                                    if (!jsonItemInfo.isNull("ITEMCODE")) {
                                        itemInfo.itemCode = jsonItemInfo.getString("ITEMCODE");
                                    }
                                    if (!jsonItemInfo.isNull("ITEMNAME")) {
                                        itemInfo.itemName = jsonItemInfo.getString("ITEMNAME");
                                    }
                                    if (!jsonItemInfo.isNull("PRICEAUTHPARAMETER")) {
                                        itemInfo.priceAuthParam = jsonItemInfo.getInt("PRICEAUTHPARAMETER");
                                    }
                                    if(!jsonItemInfo.isNull("STOCK")) {
                                        itemInfo.stock = jsonItemInfo.getDouble("STOCK");
                                    }
                                    if (!jsonItemInfo.isNull("UNITCODE")) {
                                        itemInfo.unitCode = jsonItemInfo.getString("UNITCODE");
                                    }

                                    // Retrieve unit infos
                                    JSONArray jsonUnitInfos = jsonArray.getJSONArray(2);
                                    ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<>();
                                    // Builds one UnitCodeInfo per element, copying only the keys
                                    // that are present and not null. If an element is not an
                                    // object, JSONException stops the loop, the price screen is
                                    // not opened, and the session is reset.
                                    for (int index = 0; index < jsonUnitInfos.length(); ++index) {
                                        // Retrieve jsonUnitInfo
                                        JSONObject jsonUnitInfo = jsonUnitInfos.getJSONObject(index);
                                        UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                        if (!jsonUnitInfo.isNull("LOGICALREF")) {
                                            unitCodeInfo.logicalRef = jsonUnitInfo.getInt("LOGICALREF");
                                        }
                                        if (!jsonUnitInfo.isNull("CODE")) {
                                            unitCodeInfo.code = jsonUnitInfo.getString("CODE");
                                        }
                                        if (!jsonUnitInfo.isNull("MAINUNIT")) {
                                            unitCodeInfo.mainUnit = (short) jsonUnitInfo.getInt("MAINUNIT");
                                        }
                                        if (!jsonUnitInfo.isNull("CONVFACT1")) {
                                            unitCodeInfo.convFact1 = jsonUnitInfo.getDouble("CONVFACT1");
                                        }
                                        if (!jsonUnitInfo.isNull("CONVFACT2")) {
                                            unitCodeInfo.convFact2 = jsonUnitInfo.getDouble("CONVFACT2");
                                        }
                                        if (!jsonUnitInfo.isNull("DEFAULTUNIT")) {
                                            unitCodeInfo.defaultUnit = jsonUnitInfo.getInt("DEFAULTUNIT");
                                        }

                                        // Write to parcel
                                        Parcel parcel = Parcel.obtain();
                                        unitCodeInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();

                                        // Add to unitCodeInfos
                                        unitCodeInfos.add(unitCodeInfo);
                                    }

                                    // If the unit array is empty, no price screen opens, but the
                                    // session is still reset below.
                                    if (!unitCodeInfos.isEmpty()) {
                                        //Show Price Options
                                        showPriceOptions(itemInfo, unitCodeInfos);
                                    }
                                }


                                // Reset session
                                resetSession = true;
                                break;
                            default:
                                // The reset is left to the error dialog's callback, so the scan
                                // session stays as it is until that dialog runs resetSession.
                                resetSession = false;
                                // Show error dialog
                                DialogHelper.showResultDialogThen(hostActivity, result, () -> startScanListener());
                                break;
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        resetSession = true;
                    }
                }
            }else {
                // Check if message exists
                if(configEntry.message  != null){
                    // When the server reports failure with a message, a warning is shown and the
                    // session resets from its callback. A failure without a message resets
                    // immediately.
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, configEntry.message, () -> {
                        startScanListener();
                    });
                    resetSession = false;
                } else {
                    resetSession = true;
                }
            }

            // Reload data
            reloadOrderLines();

            // Reset session
            if(resetSession){
                // This point is reached on every path except the early return for a successful
                // scan while reading. Because reloadDetails has already run, the list refreshes
                // even while a dialog is still open.
                startScanListener();
            }
        }
    }

    /**
     * Follows the same reply handling as BarcodeCheckTask but sends only the order, barcode and
     * terminal. Instead of codes 5 and 82, it handles code 80, which carries per-barcode results.
     */
    private class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry>{

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Initialize
            ScanResult barcodeData = (ScanResult) params[0];
            ConfigEntry configEntry = new ConfigEntry();

            // Send request
            try {
                // Repeats the routing test from onBarcodeAccepted. If the barcode mode no longer
                // matches when this runs, no request is sent and the ConfigEntry built above is
                // returned unchanged.
                if (barcodeData.barcode.startsWith("PK") || barcodeData.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    // Send request
                    NameValue[] nameValues = new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("orficheref", Integer.toString(orderFicheRef)),
                            new NameValue("barcode", barcodeData.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))};
                    // This endpoint's success reply has the same shape: a JSON array that starts
                    // with the result code.
                    configEntry = ApiClient.postForm("orderpicking/buyingpacketbarcodecheck", nameValues);
                }

            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return configEntry;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry){
            // Initialize
            boolean resetSession = false;

            // Close progress dialog
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            // Process response
            if(configEntry.success){
                // Check if data exist
                if(configEntry.data == null){
                    // As in the item task, a success reply without data is treated as finished and
                    // the session is reset.
                    resetSession = true;
                }else{
                    // Retrieve data
                    JSONArray jsonArray = (JSONArray) configEntry.data;

                    // Retrieve result
                    try {
                        int result = jsonArray.getInt(0);
                        switch (result) {
                            case 0: //Success
                                // Update variables
                                needsRefresh = true;
                                // Stop scanning or propagate
                                if(scanRunning){
                                    // Same early exit as the item task: scanning stops, and the
                                    // reload and reset below are skipped.
                                    launchBarcodeScan();
                                    // Finish
                                    return;
                                }
                                // Reset session
                                resetSession = true;
                                break;
                            case 80://Show barcode check error dialog
                                // Only an exact two-element reply is read: the code followed by an
                                // array of per-barcode results. Any other length shows nothing and
                                // resets.
                                if(jsonArray.length() == 2) {
                                    JSONArray barcodeResultArray = jsonArray.getJSONArray(1);
                                    ArrayList<BarcodeResult> barcodeResults = new ArrayList<>();
                                    // Retrieve barcode results
                                    for (int index = 0; index < barcodeResultArray.length(); ++index) {
                                        JSONObject jsonObject = barcodeResultArray.getJSONObject(index);
                                        BarcodeResult barcodeResult = new BarcodeResult();
                                        // BARCODE and RESULT are required here. getString and
                                        // getInt throw JSONException when either is missing, which
                                        // lands in the catch below, so no dialog is shown and the
                                        // session is reset.
                                        barcodeResult.barcode = jsonObject.getString("BARCODE");
                                        barcodeResult.result = jsonObject.getInt("RESULT");
                                        barcodeResults.add(barcodeResult);
                                    }
                                    // The dialog gets every returned result together with the
                                    // scanned barcode read from the activity's barcodeData field.
                                    // For example, a packet "PK1001" might come back with two
                                    // entries, each pairing one barcode with its own result code.
                                    showBarcodeErrors(barcodeResults, scanResult.barcode);
                                }
                                // Reset session
                                resetSession = true;
                                break;
                            default:
                                // As in the item task, the reset waits for the error dialog's
                                // callback instead of running at the end.
                                resetSession = false;
                                // Show error dialog
                                DialogHelper.showResultDialogThen(hostActivity, result, () -> startScanListener());
                                break;
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        resetSession = true;
                    }
                }
            }else {
                // Check if message exists
                if(configEntry.message  != null){
                    // A failure with a message waits for the warning's callback before resetting;
                    // a failure without a message resets at the end.
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, configEntry.message, () -> {
                        startScanListener();
                    });
                    resetSession = false;
                } else {
                    resetSession = true;
                }
            }

            // Reload data
            reloadOrderLines();

            // Reset session
            if(resetSession){
                // This runs after reloadDetails on every path except the early return.
                startScanListener();
            }
        }
    }
}
