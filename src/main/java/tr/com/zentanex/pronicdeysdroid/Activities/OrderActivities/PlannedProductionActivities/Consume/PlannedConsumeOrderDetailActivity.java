/*
 * Handles barcode scans for consuming material against a planned production order. Each scan goes
 * either to a packet check or to an item check, and both are sent to the server on a background
 * task while a blocking progress dialog is shown. The item check's reply is a JSON array led by a
 * result code. Depending on that code, the screen finishes the update, opens item selection,
 * opens an amount dialog built from product, unit and location data, selects an order line, or
 * shows an error. Both tasks share inherited state (currentBarcode, progressDialog, needsReload,
 * scanRunning) and end by reloading details and usually restarting the scan listener.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Consume;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;

import app.barcode.base.PlannedBaseOrderDetailActivity;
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

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Supplies only the consume-specific keys, routes and server-reply handling; scanning, dialogs and
 * list reloading come from PlannedOrderDetailActivity.
 */
public class PlannedConsumeOrderDetailActivity extends PlannedBaseOrderDetailActivity {

    @Override
    protected void setupHeader() {
        // Only the settings key for the over-amount rule is assigned here; no header view is
        // touched by this override.
        this.canExceedAmount = KeyCodes.CAN_EXCEED_AMOUNT;
    }

    @Override
    protected void setupTitle() {
        // Fixed identifier for this screen's list view, and the only thing this override sets.
        this.listViewName = "PlannedConsumeOrderDetailActivity-ListView";
    }

    @Override
    protected void setupModeButtons() {
        // Only the key for the completion parameter is assigned; no list view key is built here.
        this.completeParameterRef = KeyCodes.COMPLETE_PARAMETER;
    }

    @Override
    protected void onAmountUpdated(boolean isPartial, boolean isLocScan) {
        // Barcodes starting with "PK" or "PL", or any barcode while the mode is Packet, take the
        // packet path; all others go to the item check with the partial and location flags.
        if (currentEntry.barcode.startsWith("PK") || currentEntry.barcode.startsWith("PL") || barcodeMode.getMode() == BarcodeMode.Packet) {
            // Partial consumption is refused for packets: a warning is shown and no request is
            // made.
            if (isPartial) {
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_38);
                return;
            }
            PacketBarcodeCheckTask packetBarcodeCheckTask = new PacketBarcodeCheckTask();
            // Only the barcode is passed, because the packet check uses neither the partial nor
            // the location flag.
            packetBarcodeCheckTask.execute(currentEntry);
        } else {
            BarcodeCheckTask barcodeCheckTask = new BarcodeCheckTask();
            // Arguments are positional and are cast back in doInBackground as ScannedBarcode,
            // Boolean, Boolean, so this order must be kept.
            barcodeCheckTask.execute(currentEntry, isPartial, isLocScan);
        }
    }

    /**
     * Label scan results need no action on this screen, so this override is empty.
     */
    @Override
    protected void onLabelAmountSet(boolean isPartial, boolean isLocScan) {
    }

    @Override
    protected void fillBarcodeDetailIntent(Intent intent) {
        // These extras let the barcode detail screen run the same consume check itself, using the
        // route and parameters given below.
        intent.putExtra("Caption", activity.getTitle());
        intent.putExtra("Prompt", scanPrompt);
        // This is read before the null check below, so a missing barcode is sent as a null extra
        // while the REST parameters use an empty-barcode placeholder.
        intent.putExtra("Barcode", currentEntry != null ? currentEntry.barcode : null);
        // The placeholder stops the parameter list from dereferencing null, and it leaves
        // currentBarcode non-null afterwards.
        if (currentEntry == null)
            currentEntry = new BarcodeEntry("");
        ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
        restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        restParameters.add(new NameValue("pprodordficheref", Integer.toString(orderRef)));
        restParameters.add(new NameValue("barcode", currentEntry.barcode));
        restParameters.add(new NameValue("partialAmount", currentEntry.amount));
        restParameters.add(new NameValue("partialUomref", currentEntry.uomRef));
        restParameters.add(new NameValue("partialConvfact1", currentEntry.convFact1));
        restParameters.add(new NameValue("partialConvfact2", currentEntry.convFact2));
        restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        restParameters.add(new NameValue("eanSpecode", currentEntry.specode));
        // The partial flag comes from the current partialMode. Unlike BarcodeCheckTask, no
        // isLocation flag or selected item/variant refs are sent.
        restParameters.add(new NameValue("ispartial", Boolean.toString(partialMode.isPartial())));
        restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
        restParameters.add(new NameValue("locationcode", currentEntry.locationCode));

        // This is the same route as BarcodeCheckTask, so the detail screen and a direct scan reach
        // one server check.
        intent.putExtra("Route", "plannedproductionorder/consumebarcodecheck");
        // putParcelableArrayListExtra requires the NameValue elements to be Parcelable; the
        // receiver reads them under the key "RestParameters".
        intent.putParcelableArrayListExtra("RestParameters", restParameters);
    }

    @Override
    protected void initViews() {
        // Settings are stored as integers. USE_SPECODE and SHOW_ENTER_AMOUNT are enabled only by
        // the value 1.
        this.useSpecode = (ParameterCache.getParameter(KeyCodes.USE_SPECODE) == 1);
        // This flag is inverted: checkAmount is true only when exceeding is not allowed, so a
        // setting of 0 gives true and 1 gives false.
        this.checkAmount = (ParameterCache.getParameter(KeyCodes.CAN_EXCEED_AMOUNT) == 0);
        this.amountMode = (ParameterCache.getParameter(KeyCodes.SHOW_ENTER_AMOUNT) == 1);
    }

    /**
     * Background item check for one scanned barcode. It takes (ScannedBarcode, Boolean isPartial,
     * Boolean isLocScan) and returns the server's ConfigEntry for handling on the UI thread.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            BarcodeEntry scannedBarcode = (BarcodeEntry) params[0];
            boolean isPartial = (Boolean) params[1];
            boolean isLocScan = (Boolean) params[2];

            // This pre-built entry is returned when the request throws, so onPostExecute never
            // receives null.
            ConfigEntry result = new ConfigEntry();
            try {
                // Unset selected item or variant refs are sent as the literal text "null" rather
                // than being left out.
                result = ApiClient.postForm("plannedproductionorder/consumebarcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("pprodordficheref", Integer.toString(orderRef)),
                        new NameValue("barcode", scannedBarcode.barcode),
                        new NameValue("isPartial", Boolean.toString(isPartial)),
                        new NameValue("partialAmount", scannedBarcode.amount),
                        new NameValue("partialUomref", scannedBarcode.uomRef),
                        new NameValue("partialConvfact1", scannedBarcode.convFact1),
                        new NameValue("partialConvfact2", scannedBarcode.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", scannedBarcode.specode),
                        new NameValue("packetunlink", Boolean.toString(true)),
                        new NameValue("isLocation", Boolean.toString(isLocScan)),
                        new NameValue("locationcode", scannedBarcode.locationCode),
                        new NameValue("selectedItemref", scannedBarcode.itemRef == null ? "null" : Integer.toString(scannedBarcode.itemRef)),
                        new NameValue("selectedVariantref", scannedBarcode.variantRef == null ? "null" : Integer.toString(scannedBarcode.variantRef))
                });
            } catch (Exception e) {
                // Failures are logged and their text is put in the default entry's message, which
                // onPostExecute then shows.
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so it blocks input until
            // onPostExecute dismisses it. It is stored in the shared progressDialog field.
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            // The dialog is dismissed first so that every branch below, including the early
            // return, leaves no progress dialog open.
            if (progressDialog != null)
                progressDialog.dismiss();

            // Decides whether scanning restarts at the end. Branches that show a dialog clear it
            // and pass startScanListener to that dialog as its callback instead.
            boolean reopenScan = true;

            // When success is false and no message is given, nothing is shown and scanning simply
            // restarts.
            if (result.success) {
                if (result.data != null) {
                    JSONArray jsonArray = (JSONArray) result.data;
                    try {
                        // The first element of the response is the result code
                        int errorCode = jsonArray.getInt(0);
                        // A JSONException from any case is caught below, after which details
                        // reload and scanning restarts.
                        switch (errorCode) {
                            case 0:
                                // Code 0 means the line was updated: the screen runs
                                // leaveAfterUpdate and flags a reload.
                                handleStatusChange();
                                needsRefresh = true;
                                // If a scan is still running, it is stopped and the method returns
                                // early, which skips both reloadDetails and the restart at the
                                // end.
                                if (scanStarted) {
                                    launchScan();
                                    return;
                                }
                                break;
                            case 5:
                                // Code 5 opens item selection for the scanned barcode.
                                openItemSelectionWithBarcode(currentEntry.barcode);
                                break;
                            case 11:
                            case 41: {
                                // The reply needs properties at index 1 and unit codes at index 2;
                                // a shorter reply just reloads and restarts scanning.
                                if (jsonArray.length() < 3)
                                    break;

                                JSONObject properties = jsonArray.getJSONObject(1);

                                ProductDetails productDetails = new ProductDetails();

                                // Each field is copied only when it is present and non-null, so
                                // missing keys leave the ProductDetails defaults in place.
                                if (!properties.isNull("BARCODEKIND"))
                                    productDetails.barcodeKind = (short) properties.getInt("BARCODEKIND");
                                if (!properties.isNull("BARCODETYPE"))
                                    productDetails.barcodeType = (short) properties.getInt("BARCODETYPE");
                                if (!properties.isNull("LSTAMOUNT"))
                                    productDetails.lstAmount = properties.getDouble("LSTAMOUNT");
                                if (!properties.isNull("AMOUNTISONE"))
                                    productDetails.amountIsOne = properties.getBoolean("AMOUNTISONE");
                                if (!properties.isNull("CHECKTYPE"))
                                    productDetails.checkType = properties.getInt("CHECKTYPE");
                                if (!properties.isNull("LOCATIONOUT"))
                                    productDetails.locationOut = properties.getBoolean("LOCATIONOUT");
                                if (!properties.isNull("ORDERUOMREF"))
                                    productDetails.orderUomRef = properties.getInt("ORDERUOMREF");

                                if (!properties.isNull("BARCODE"))
                                    productDetails.barcode = properties.getString("BARCODE");
                                if (!properties.isNull("ITEMCODE"))
                                    productDetails.itemCode = properties.getString("ITEMCODE");
                                if (!properties.isNull("ITEMNAME"))
                                    productDetails.itemName = properties.getString("ITEMNAME");

                                ArrayList<UnitCodeInfo> units = new ArrayList<UnitCodeInfo>();
                                // Each unit row becomes one UnitCodeInfo, using the same presence
                                // checks as the product fields.
                                JSONArray unitCodes = jsonArray.getJSONArray(2);
                                for (int i = 0; i < unitCodes.length(); i++) {
                                    JSONObject unitCode = unitCodes.getJSONObject(i);
                                    UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                    if (!unitCode.isNull("LOGICALREF"))
                                        unitCodeInfo.logicalRef = unitCode.getInt("LOGICALREF");
                                    if (!unitCode.isNull("CODE"))
                                        unitCodeInfo.code = unitCode.getString("CODE");
                                    if (!unitCode.isNull("MAINUNIT"))
                                        unitCodeInfo.mainUnit = (short) unitCode.getInt("MAINUNIT");
                                    if (!unitCode.isNull("CONVFACT1"))
                                        unitCodeInfo.convFact1 = unitCode.getDouble("CONVFACT1");
                                    if (!unitCode.isNull("CONVFACT2"))
                                        unitCodeInfo.convFact2 = unitCode.getDouble("CONVFACT2");
                                    if (!unitCode.isNull("ORDERUNIT"))
                                        unitCodeInfo.orderUnit = unitCode.getInt("ORDERUNIT");
                                    if (!unitCode.isNull("DEFAULTUNIT"))
                                        unitCodeInfo.defaultUnit = unitCode.getInt("DEFAULTUNIT");
                                    if (!unitCode.isNull("OAMOUNT"))
                                        unitCodeInfo.oAmount = unitCode.getDouble("OAMOUNT");
                                    final Parcel parcel = Parcel.obtain();
                                    unitCodeInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    units.add(unitCodeInfo);
                                }

                                ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
                                // Locations are read only when the reply has exactly four
                                // elements; otherwise the list stays empty.
                                if (jsonArray.length() == 4) {
                                    JSONArray locationCodes = jsonArray.getJSONArray(3);
                                    LocationInfo selectLocation = new LocationInfo();
                                    // The first entry is a placeholder with id -1. Whenever
                                    // locations are read, the size is therefore at least 1, and
                                    // size > 1 means at least one real location.
                                    selectLocation.logicalRef = -1;
                                    selectLocation.code = "Seçiniz..";
                                    locations.add(selectLocation);
                                    for (int i = 0; i < locationCodes.length(); i++) {
                                        JSONObject locationCode = locationCodes.getJSONObject(i);
                                        LocationInfo locationInfo = new LocationInfo();
                                        if (!locationCode.isNull("LOGICALREF"))
                                            locationInfo.logicalRef = locationCode.getInt("LOGICALREF");
                                        if (!locationCode.isNull("CODE"))
                                            locationInfo.code = locationCode.getString("CODE");
                                        if (!locationCode.isNull("BARCODE"))
                                            locationInfo.barcode = locationCode.getString("BARCODE");
                                        if (!locationCode.isNull("AMOUNT"))
                                            locationInfo.amount = locationCode.getDouble("AMOUNT");
                                        final Parcel parcel = Parcel.obtain();
                                        locationInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        locations.add(locationInfo);
                                    }
                                }
                                // Ask for the amount only when there is something to choose or enter
                                if (!units.isEmpty() && ((productDetails.barcodeKind == BarcodeKind.Item) || (partialMode.isPartial() && productDetails.lstAmount > 0) || (productDetails.barcodeType == BarcodeType.Serial && (productDetails.lstAmount > 0 || locations.size() > 1)))) {
                                    openAmountDialogWithLocations(true, productDetails.lstAmount, productDetails.barcodeKind, productDetails.barcodeType, productDetails.amountIsOne, productDetails.orderUomRef, useSpecode, productDetails.checkType, productDetails.locationOut, units, locations, productDetails.barcode, productDetails.itemCode, productDetails.itemName);
                                } else {
                                    // startScanListener is passed as the error dialog's callback.
                                    reopenScan = false;
                                    DialogHelper.showTextDialogThen(activity, activity.getString(R.string.message_56), () -> connectScanner());
                                }
                            }
                            break;
                            case 92: {
                                JSONObject properties = jsonArray.getJSONObject(1);
                                // Code 92 hands the item and variant refs to the barcode mode.
                                // getInt throws if either key is missing, and the catch below
                                // absorbs that.
                                barcodeMode.setSerialLotMode(properties.getInt("ITEMREF"), properties.getInt("VARIANTREF"));
                            }
                            break;
                            case 120: {
                                JSONObject properties = jsonArray.getJSONObject(1);
                                // Code 120 selects the order line that matches the item and
                                // variant refs.
                                selectLine(properties.getInt("ITEMREF"), properties.getInt("VARIANTREF"));
                            }
                            break;
                            default:
                                // Any other code is shown as an error looked up by that code, and
                                // the restart is left to the dialog callback rather than the end
                                // of the method.
                                reopenScan = false;
                                DialogHelper.showResultDialogThen(activity, errorCode, () -> connectScanner());
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                reopenScan = false;
                // When the request fails with a server message, it is shown as a warning with the
                // restart as its callback.
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
            }

            // This runs on every path except the early return on code 0 with a running scan.
            loadDetailLines();

            if (reopenScan) {
                connectScanner();
            }
        }
    }

    /**
     * Background packet check. It takes only the ScannedBarcode and lists per-barcode failures
     * when the server returns code 80.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            BarcodeEntry scannedBarcode = (BarcodeEntry) params[0];

            ConfigEntry result = new ConfigEntry();
            try {
                // The packet condition is checked again; when it fails, no request is made and the
                // pre-built entry is returned.
                if (scannedBarcode.barcode.startsWith("PK") || scannedBarcode.barcode.startsWith("PL") || barcodeMode.getMode() == BarcodeMode.Packet) {
                    result = ApiClient.postForm("plannedproductionorder/consumepacketbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("pprodordficheref", Integer.toString(orderRef)),
                            new NameValue("barcode", scannedBarcode.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This is the same blocking dialog as in the item check, and both tasks write it to
            // the shared progressDialog field.
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            boolean reopenScan = true;

            if (result.success) {
                if (result.data != null) {
                    JSONArray jsonArray = (JSONArray) result.data;
                    try {
                        // The first element of the response is the result code
                        int errorCode = jsonArray.getInt(0);
                        switch (errorCode) {
                            case 0:
                                // Unlike the item check, code 0 here only flags a reload and does
                                // not call leaveAfterUpdate.
                                needsRefresh = true;
                                if (scanStarted) {
                                    launchScan();
                                    return;
                                }
                                break;
                            case 80: {
                                // Code 80 is handled only for a two-element reply whose index 1
                                // holds rows with BARCODE and RESULT; any other length just
                                // reloads and restarts scanning.
                                if (jsonArray.length() == 2) {
                                    JSONArray barcodes = jsonArray.getJSONArray(1);
                                    ArrayList<BarcodeResult> results = new ArrayList<BarcodeResult>();
                                    for (int i = 0; i < barcodes.length(); i++) {
                                        JSONObject properties = barcodes.getJSONObject(i);
                                        final BarcodeResult barcodeResult = new BarcodeResult();
                                        // getString and getInt throw when a key is missing, which
                                        // sends the whole loop into the catch below, so no partial
                                        // list is shown.
                                        barcodeResult.barcode = properties.getString("BARCODE");
                                        barcodeResult.result = properties.getInt("RESULT");
                                        results.add(barcodeResult);
                                    }
                                    // The scanned barcode is passed along with the collected
                                    // per-barcode results.
                                    showBarcodeErrors(results, currentEntry.barcode);
                                }
                            }
                            break;
                            default:
                                reopenScan = false;
                                // Unknown codes show an error and leave the restart to the dialog
                                // callback.
                                DialogHelper.showResultDialogThen(activity, errorCode, () -> connectScanner());
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                reopenScan = false;
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
            }

            // Reload and restart follow the same rules as in BarcodeCheckTask, including the early
            // return on code 0 while scanning.
            loadDetailLines();

            if (reopenScan) {
                connectScanner();
            }
        }
    }
}
