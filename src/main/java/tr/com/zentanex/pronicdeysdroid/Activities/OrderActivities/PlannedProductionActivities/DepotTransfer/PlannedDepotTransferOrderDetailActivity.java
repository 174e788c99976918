/*
 * Handles barcode scanning for a planned depot-transfer order fiche. onScanContinue sends each
 * scan either to a packet check or to an item barcode check. Both checks post the scan to a server
 * route with the session set ref, fiche ref and terminal ref, then read a JSON array whose first
 * element is a result code. The tasks share the activity's progressDialog, currentBarcode,
 * needsReload and scanRunning state. After handling the code they reload the details and usually
 * restart the scan listener. Settings read in initViews decide whether special codes and amount
 * prompts are used and whether amounts are checked.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.DepotTransfer;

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

public class PlannedDepotTransferOrderDetailActivity extends PlannedBaseOrderDetailActivity {
    @Override
    protected void initViews() {
        useSpecode = ParameterCache.getParameter(KeyCodes.USE_SPECODE) == 1;
        // Amounts are checked only when the CAN_EXCEED_AMOUNT setting is 0. Any other value lets
        // amounts exceed the order.
        checkAmount = ParameterCache.getParameter(KeyCodes.CAN_EXCEED_AMOUNT) == 0;
        amountMode = ParameterCache.getParameter(KeyCodes.SHOW_ENTER_AMOUNT) == 1;
    }

    @Override
    protected void setupHeader() {
        // Gives the base class the settings key for its exceed-amount rule.
        canExceedAmount = KeyCodes.CAN_EXCEED_AMOUNT;
    }

    @Override
    protected void setupTitle() {
        listViewName = "PlannedDepotTransferOrderDetailActivity-ListView";
    }
    @Override
    protected void setupModeButtons() {
        // Gives the base class the settings key it uses to look up the completion parameter.
        completeParameterRef = KeyCodes.COMPLETE_PARAMETER;
    }

    /**
     * Label scan results are ignored on this screen.
     */
    @Override
    protected void onLabelAmountSet(boolean pickingDone, boolean inspectionDone) {

    }

    /**
     * Barcodes starting with "PK" or "PL", and every barcode while the mode is Packet, go to the
     * packet check. Partial mode is not allowed for packets, so a partial packet scan only shows a
     * warning and calls no server.
     */
    @Override
    protected void onAmountUpdated(boolean partial, boolean isLocation) {
        if (currentEntry.barcode.startsWith("PK") || currentEntry.barcode.startsWith("PL") || barcodeMode.getMode() == BarcodeMode.Packet) {
            if (partial) {
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_38);
            } else {
                new PacketCheckTask().execute(currentEntry);
            }
        } else {
            new BarcodeCheckTask().execute(currentEntry, partial, isLocation);
        }
    }


    /**
     * Packs the depot-transfer barcode-check route and its REST parameters into the intent for the
     * barcode detail screen. "ispartial" comes from the activity's partialMode, and isLocation and
     * the selected item refs are not sent.
     */
    @Override
    protected void fillBarcodeDetailIntent(Intent intent) {
        intent.putExtra("Caption", activity.getTitle());
        intent.putExtra("Prompt", scanPrompt);
        // This extra is read before the placeholder below is created, so with no current barcode
        // it carries null.
        intent.putExtra("Barcode", currentEntry != null ? currentEntry.barcode : null);

        if (currentEntry == null) {
            // The empty placeholder keeps the parameter reads below from failing on a null
            // barcode, and the barcode parameter becomes "".
            currentEntry = new BarcodeEntry("");
        }

        ArrayList<NameValue> parameters = new ArrayList<>();
        parameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        parameters.add(new NameValue("pprodordficheref", Integer.toString(orderRef)));
        parameters.add(new NameValue("barcode", currentEntry.barcode));
        parameters.add(new NameValue("partialAmount", currentEntry.amount));
        parameters.add(new NameValue("partialUomref", currentEntry.uomRef));
        parameters.add(new NameValue("partialConvfact1", currentEntry.convFact1));
        parameters.add(new NameValue("partialConvfact2", currentEntry.convFact2));
        parameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        parameters.add(new NameValue("eanSpecode", currentEntry.specode));
        parameters.add(new NameValue("ispartial", Boolean.toString(partialMode.isPartial())));
        // Packet unlinking is always requested as true, the same as in BarcodeCheckTask.
        parameters.add(new NameValue("packetunlink", Boolean.toString(true)));
        parameters.add(new NameValue("locationcode", currentEntry.locationCode));
        intent.putExtra("Route", "plannedproductionorder/depottransferbarcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", parameters);
    }

    /**
     * Checks one item barcode on a background thread and then acts on the returned result code on
     * the UI thread. execute must receive exactly a ScannedBarcode, a Boolean partial flag and a
     * Boolean location flag, in that order, as onScanContinue passes them.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            BarcodeEntry scannedBarcode = (BarcodeEntry) args[0];
            boolean partialMode = (Boolean) args[1];
            boolean locationMode = (Boolean) args[2];
            // Starts with an empty ConfigEntry, so a failed request still returns an object
            // instead of null.
            ConfigEntry apiResult = new ConfigEntry();
            try {
                apiResult = ApiClient.postForm("plannedproductionorder/depottransferbarcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("pprodordficheref", Integer.toString(orderRef)),
                        new NameValue("barcode", scannedBarcode.barcode),
                        new NameValue("isPartial", Boolean.toString(partialMode)),
                        new NameValue("partialAmount", scannedBarcode.amount),
                        new NameValue("partialUomref", scannedBarcode.uomRef),
                        new NameValue("partialConvfact1", scannedBarcode.convFact1),
                        new NameValue("partialConvfact2", scannedBarcode.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", scannedBarcode.specode),
                        new NameValue("packetunlink", Boolean.toString(true)),
                        new NameValue("isLocation", Boolean.toString(locationMode)),
                        new NameValue("locationcode", scannedBarcode.locationCode),
                        new NameValue("selectedItemref", scannedBarcode.itemRef == null ? "null" : Integer.toString(scannedBarcode.itemRef)),
                        new NameValue("selectedVariantref", scannedBarcode.variantRef == null ? "null" : Integer.toString(scannedBarcode.variantRef))});
            } catch (Exception ex) {
                // Any request exception is printed, and the empty ConfigEntry from above is
                // returned carrying the exception text as its message.
                ex.printStackTrace();
                apiResult.message = ex.toString();
            }
            return apiResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Cleared when a dialog restarts the scan listener from its callback.
            boolean reStart = true;
            // A successful call with null data shows nothing, but reloadDetails still runs.
            if (result.success) {

                if (result.data != null) {
                    // Element 0 of the array is the result code. Later elements hold data whose
                    // layout depends on that code.
                    JSONArray jsonResult = (JSONArray) result.data;

                    try {
                        final int errorNo = jsonResult.getInt(0);
                        // Code 0 passes an empty ref array to leaveAfterUpdate and flags the
                        // details for reload. If continuous scanning is running it stops the scan
                        // and returns early, which skips reloadDetails.
                        if (errorNo == 0) {
                            handleStatusChange(new Integer[0]);
                            needsRefresh = true;
                            if (scanStarted) {
                                launchScan();
                                return;
                            }
                        } else if (errorNo == 120) {
                            JSONObject trDetail = jsonResult.getJSONObject(1);
                            int itemRef = trDetail.getInt("ITEMREF");
                            int variantRef = trDetail.getInt("VARIANTREF");
                            selectLine(itemRef, variantRef);
                        } else if (errorNo == 92) {
                            JSONObject trDetail = jsonResult.getJSONObject(1);
                            int itemRef = trDetail.getInt("ITEMREF");
                            barcodeMode.setSerialLotMode(itemRef, trDetail.getInt("VARIANTREF"));
                        } else if (errorNo == 11 || errorNo == 41) {
                            if (jsonResult.length() >= 3) {
                                JSONObject jsonItem = jsonResult.getJSONObject(1);
                                ProductDetails itemDetails = new ProductDetails();

                                // Each field is copied only when present and not JSON null, so
                                // missing keys keep ProductDetails' own defaults.
                                if (!jsonItem.isNull("BARCODEKIND"))
                                    itemDetails.barcodeKind = (short) jsonItem.getInt("BARCODEKIND");
                                if (!jsonItem.isNull("BARCODETYPE"))
                                    itemDetails.barcodeType = (short) jsonItem.getInt("BARCODETYPE");
                                if (!jsonItem.isNull("LSTAMOUNT"))
                                    itemDetails.lstAmount = jsonItem.getDouble("LSTAMOUNT");
                                if (!jsonItem.isNull("AMOUNTISONE"))
                                    itemDetails.amountIsOne = jsonItem.getBoolean("AMOUNTISONE");
                                if (!jsonItem.isNull("CHECKTYPE"))
                                    itemDetails.checkType = jsonItem.getInt("CHECKTYPE");
                                if (!jsonItem.isNull("LOCATIONOUT"))
                                    itemDetails.locationOut = jsonItem.getBoolean("LOCATIONOUT");
                                if (!jsonItem.isNull("ORDERUOMREF"))
                                    itemDetails.orderUomRef = jsonItem.getInt("ORDERUOMREF");
                                if (!jsonItem.isNull("BARCODE"))
                                    itemDetails.barcode = jsonItem.getString("BARCODE");
                                if (!jsonItem.isNull("ITEMCODE"))
                                    itemDetails.itemCode = jsonItem.getString("ITEMCODE");
                                if (!jsonItem.isNull("ITEMNAME"))
                                    itemDetails.itemName = jsonItem.getString("ITEMNAME");

                                JSONArray jsonUnits = jsonResult.getJSONArray(2);
                                ArrayList<UnitCodeInfo> itemUnits = new ArrayList<>();

                                for (int i = 0; i < jsonUnits.length(); i++) {
                                    JSONObject unitDetail = jsonUnits.getJSONObject(i);
                                    UnitCodeInfo unitInfo = new UnitCodeInfo();

                                    if (!unitDetail.isNull("LOGICALREF"))
                                        unitInfo.logicalRef = unitDetail.getInt("LOGICALREF");
                                    if (!unitDetail.isNull("CODE"))
                                        unitInfo.code = unitDetail.getString("CODE");
                                    if (!unitDetail.isNull("MAINUNIT"))
                                        unitInfo.mainUnit = (short) unitDetail.getInt("MAINUNIT");
                                    if (!unitDetail.isNull("CONVFACT1"))
                                        unitInfo.convFact1 = unitDetail.getDouble("CONVFACT1");
                                    if (!unitDetail.isNull("CONVFACT2"))
                                        unitInfo.convFact2 = unitDetail.getDouble("CONVFACT2");
                                    if (!unitDetail.isNull("ORDERUNIT"))
                                        unitInfo.orderUnit = unitDetail.getInt("ORDERUNIT");
                                    if (!unitDetail.isNull("DEFAULTUNIT"))
                                        unitInfo.defaultUnit = unitDetail.getInt("DEFAULTUNIT");
                                    if (!unitDetail.isNull("OAMOUNT"))
                                        unitInfo.oAmount = unitDetail.getDouble("OAMOUNT");

                                    Parcel unitParcel = Parcel.obtain();
                                    unitInfo.writeToParcel(unitParcel, 0);
                                    unitParcel.recycle();
                                    itemUnits.add(unitInfo);
                                }

                                ArrayList<LocationInfo> itemLocations = new ArrayList<>();

                                if (jsonResult.length() == 4) {
                                    JSONArray jsonLocations = jsonResult.getJSONArray(3);
                                    // A placeholder entry with logicalRef -1 is put first. So the
                                    // list has more than one entry only when the server sent at
                                    // least one location, and it stays empty when element 3 is
                                    // absent.
                                    LocationInfo emptyLocation = new LocationInfo();
                                    emptyLocation.logicalRef = -1;
                                    emptyLocation.code = "Seçiniz..";
                                    itemLocations.add(emptyLocation);
                                    for (int i = 0; i < jsonLocations.length(); i++) {
                                        JSONObject locationDetail = jsonLocations.getJSONObject(i);
                                        LocationInfo locationInfo = new LocationInfo();

                                        if (!locationDetail.isNull("LOGICALREF"))
                                            locationInfo.logicalRef = locationDetail.getInt("LOGICALREF");
                                        if (!locationDetail.isNull("CODE"))
                                            locationInfo.code = locationDetail.getString("CODE");
                                        if (!locationDetail.isNull("BARCODE"))
                                            locationInfo.barcode = locationDetail.getString("BARCODE");
                                        if (!locationDetail.isNull("AMOUNT"))
                                            locationInfo.amount = locationDetail.getDouble("AMOUNT");

                                        Parcel locationParcel = Parcel.obtain();
                                        locationInfo.writeToParcel(locationParcel, 0);
                                        locationParcel.recycle();

                                        itemLocations.add(locationInfo);
                                    }
                                }

                                // Because && binds tighter than ||, the dialog opens when there
                                // are units and any one of these holds: an amount-prompt barcode
                                // kind, active partial mode with a positive amount, or a
                                // location-prompt barcode type with a positive amount or real
                                // locations. For example, a location-prompt type with lstAmount 0
                                // and two returned locations gives a list size of 3, so the dialog
                                // opens. partialMode here is the activity's field, not the flag
                                // passed to doInBackground.
                                if (!itemUnits.isEmpty() && (itemDetails.barcodeKind == BarcodeKind.AMOUNT_PROMPT
                                        || partialMode.isPartial() && itemDetails.lstAmount > 0
                                        || itemDetails.barcodeType == BarcodeType.LOCATION_PROMPT && (itemDetails.lstAmount > 0 || itemLocations.size() > 1))) {
                                    openAmountDialogWithLocations(true,
                                            itemDetails.lstAmount,
                                            itemDetails.barcodeKind,
                                            itemDetails.barcodeType,
                                            itemDetails.amountIsOne,
                                            itemDetails.orderUomRef,
                                            useSpecode,
                                            itemDetails.checkType,
                                            itemDetails.locationOut,
                                            itemUnits,
                                            itemLocations,
                                            itemDetails.barcode,
                                            itemDetails.itemCode,
                                            itemDetails.itemName);
                                } else {
                                    // Otherwise an error text is shown, and the scan listener
                                    // restarts when the dialog is closed.
                                    reStart = false;
                                    DialogHelper.showTextDialogThen(activity, activity.getString(R.string.message_56), () -> connectScanner());
                                }

                            }
                        } else if (errorNo == 5) {
                            // Code 5 opens item selection for the barcode that was scanned.
                            openItemSelectionWithBarcode(currentEntry.barcode);
                        } else {
                            reStart = false;
                            DialogHelper.showResultDialogThen(activity, errorNo, () ->  connectScanner());
                        }
                    } catch (JSONException e) {
                        // A malformed response is only printed. No dialog is shown, so the
                        // listener restarts at the end.
                        e.printStackTrace();

                    }
                }
            } else {
                // A failed call with no error message shows nothing.
                if (result.message != null) {
                    reStart = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () ->  connectScanner());
                }
            }
            // Runs for every outcome except the early return on code 0 while scanning is running.
            loadDetailLines();
            if (reStart)
                connectScanner();
        }
    }

    /**
     * Checks a packet barcode against the fiche on a background thread. It then decides whether
     * the scan listener restarts right away or through a dialog callback.
     */
    protected class PacketCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            BarcodeEntry scannedBarcode = (BarcodeEntry) args[0];
            ConfigEntry apiResult = new ConfigEntry();
            try {
                // Repeats the routing test from onScanContinue. If it does not hold, no request is
                // made and the empty ConfigEntry is returned.
                if (scannedBarcode.barcode.startsWith("PK") || scannedBarcode.barcode.startsWith("PL") || barcodeMode.getMode() == BarcodeMode.Packet)
                    apiResult = ApiClient.postForm("plannedproductionorder/depottransferpacketbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("pprodordficheref", Integer.toString(orderRef)),
                            new NameValue("barcode", scannedBarcode.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                apiResult.message = ex.toString();
            }
            return apiResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            // reStart is cleared only when an error dialog is shown whose callback restarts the
            // listener, so the listener is never started twice.
            boolean reStart = true;
            if (result.success) {
                ArrayList<BarcodeResult> barcodeErrors = new ArrayList<>();

                if (result.data != null) {
                    JSONArray jsonResult = (JSONArray) result.data;
                    try {
                        final int errorNo = jsonResult.getInt(0);

                        // Code 0 only marks the details for reload. Unlike the item check, it does
                        // not call leaveAfterUpdate. With scanning running it returns early,
                        // skipping both the reload and the restart.
                        if (errorNo == 0) {
                            needsRefresh = true;
                            if (scanStarted) {
                                launchScan();
                                return;
                            }
                        } else if (errorNo == 80) {
                            if (jsonResult.length() == 2) {
                                JSONArray errors = jsonResult.getJSONArray(1);

                                for (int i = 0; i < errors.length(); i++) {
                                    JSONObject errorDefine = errors.getJSONObject(i);
                                    BarcodeResult barcodeResult = new BarcodeResult();
                                    barcodeResult.barcode = errorDefine.getString("BARCODE");
                                    barcodeResult.result = errorDefine.getInt("RESULT");
                                    barcodeErrors.add(barcodeResult);
                                }
                                showBarcodeErrors(barcodeErrors, currentEntry.barcode);
                            }
                        } else {
                            // Any other code leaves the restart to the error dialog's callback.
                            reStart = false;
                            DialogHelper.showResultDialogThen(activity, errorNo, () -> connectScanner());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed response shows no dialog, so scanning must resume here.
                        reStart = true;
                    }
                }
            } else {
                if (result.message != null) {
                    // With no error message, reStart stays true and the listener restarts below.
                    reStart = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
                }
            }
            loadDetailLines();
            if (reStart) {
                connectScanner();
            }
        }
    }


}
