/*
 * Checks barcodes scanned on the wastage screen of a planned production order against the server,
 * then acts on the numeric message code in the reply. onScanContinue sends plain item barcodes to
 * BarcodeCheckTask. It sends codes starting with "PK" or "PL", or any code scanned in packet mode,
 * to PacketCheckTask, and refuses partial packet scans. Each task shows the inherited
 * progressDialog before posting a form in the background. Back on the UI thread it dismisses the
 * dialog, branches on element 0 of the reply array, reloads details and usually restarts the scan
 * listener. putBarcodeDetailExtras packs the same form fields into an Intent so another screen can
 * call the same route.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage;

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

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Wastage variant of PlannedOrderDetailActivity: the init hooks only assign setting keys, flags
 * and the list name, while the scan hooks replace item and packet checking with the wastage
 * endpoints.
 */
public class PlannedWastageOrderDetailActivity extends PlannedBaseOrderDetailActivity
{
    @Override
    protected void setupHeader() {

        // Stores the setting key itself, not its value; the value is read separately in initViews.
        canExceedAmount = KeyCodes.EXCEED_AMOUNT_SETTING;
    }

    @Override
    protected void setupTitle() {

        listViewName = "PlannedWastageOrderDetailActivity-ListView";
    }

    @Override
    protected void initViews() {

        // Settings are read as integers. Specode use and the enter-amount prompt turn on only at
        // exactly 1, and canComplete is true only when the exceed-amount setting reads exactly 0.
        useSpecode = ParameterCache.getParameter(KeyCodes.USE_SPECODE_SETTING) == 1;
        checkAmount = ParameterCache.getParameter(KeyCodes.EXCEED_AMOUNT_SETTING) == 0;
        amountMode = ParameterCache.getParameter(KeyCodes.SHOW_ENTER_AMOUNT_SETTING) == 1;
    }

    @Override
    protected void setupModeButtons() {

        completeParameterRef = KeyCodes.COMPLETE_PARAMETER;
    }

    @Override
    protected void onAmountUpdated(boolean isPartial, boolean isLocation) {

        // Routing example: "PK00123" or "PL45" always takes the packet branch, as does any code
        // while barcodeMode is Packet. A plain code such as "869001" in another mode goes to
        // BarcodeCheckTask. The two booleans are autoboxed into the Object varargs and unboxed in
        // this same order by doInBackground.
        if (!currentEntry.barcode.startsWith("PK") && !currentEntry.barcode.startsWith("PL") && barcodeMode.getMode() != BarcodeMode.Packet) {
            new BarcodeCheckTask().execute(currentEntry, isPartial, isLocation);
        }
        else {
            if (isPartial) {
                // Packet codes cannot be booked partially, so a partial packet scan only shows a
                // warning and sends no request.
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_38);
            }
            else {
                new PacketCheckTask().execute(currentEntry);
            }
        }
    }

    @Override
    protected void onLabelAmountSet(boolean isPartial, boolean isLocation) {

        // ignored in wastage mode
    }

    @Override
    protected void fillBarcodeDetailIntent(Intent intent) {

        // The Barcode extra is read before the null guard below, so it is null when nothing has
        // been scanned yet.
        intent.putExtra("Caption", activity.getTitle());
        intent.putExtra("Prompt", scanPrompt);
        intent.putExtra("Barcode", currentEntry != null ? currentEntry.barcode : null);

        if (currentEntry == null) {
            // An empty ScannedBarcode replaces a missing one so the parameter list below can read
            // its fields without a null dereference; this replacement stays in currentBarcode
            // afterwards.
            currentEntry = new BarcodeEntry("");
        }

        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("pprodordficheref", Integer.toString(orderRef)));
        params.add(new NameValue("barcode", currentEntry.barcode));
        params.add(new NameValue("partialAmount", currentEntry.amount));
        params.add(new NameValue("partialUomref", currentEntry.uomRef));
        params.add(new NameValue("partialConvfact1", currentEntry.convFact1));
        params.add(new NameValue("partialConvfact2", currentEntry.convFact2));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        params.add(new NameValue("eanSpecode", currentEntry.specode));
        // The partial flag here comes from partialMode, whereas BarcodeCheckTask sends the
        // isPartial argument it was given; unlike that task, this list has no isLocation or
        // selected item and variant refs.
        params.add(new NameValue("ispartial", Boolean.toString(partialMode.isPartial())));
        // Packet unlinking is always requested as true on the wastage routes of this class.
        params.add(new NameValue("packetunlink", Boolean.toString(true)));
        params.add(new NameValue("locationcode", currentEntry.locationCode));

        // Same route as BarcodeCheckTask, so the screen that receives this intent runs the
        // identical server check.
        intent.putExtra("Route", "plannedproductionorder/wastagebarcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", params);
    }

    /**
     * Checks a single item barcode; execute must receive (ScannedBarcode, Boolean isPartial,
     * Boolean isLocation) in that order.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request
            // runs; it is stored in the shared field so onPostExecute can close it.
            progressDialog = ProgressDialog.show(
                    activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Decides whether the listener restarts at the end. Error branches clear it because
            // their dialog callbacks restart the listener on dismissal instead.
            boolean bContinue = true;

            // On success, data is a JSONArray whose element 0 is the message id and whose later
            // elements depend on that id.
            if (result.success) {
                if (result.data != null) {
                    JSONArray responseArray = (JSONArray)result.data;
                    try {
                        int messageId = responseArray.getInt(0);
                        // Id 0 means the barcode was booked: order lines are reloaded at once. If
                        // a scan session is running it is stopped and the method returns early,
                        // which skips reloadDetails and the listener restart.
                        if (messageId == 0) {
                            needsRefresh = true;
                            handleStatusChange(new Integer[0]);
                            if (scanStarted) {
                                launchScan();
                                return;
                            }
                        } else if (messageId == 5) {
                            // Id 5 means the barcode matches several items, so the user picks one.
                            openItemSelectionWithBarcode(currentEntry.barcode);
                        } else if (messageId == 11 || messageId == 41) {
                            // Ids 11 and 41 expect [id, details object, unit array] with an
                            // optional fourth locations array. With fewer elements nothing is
                            // shown, but reloadDetails and the restart below still run.
                            if (responseArray.length() >= 3) {
                                JSONObject detailsObj = responseArray.getJSONObject(1);
                                ProductDetails productDetails = new ProductDetails();
                                // Each field is set only when the key is present and not JSON
                                // null; otherwise ProductDetails keeps its default value.
                                if (!detailsObj.isNull("BARCODEKIND")) productDetails.barcodeKind = (short) detailsObj.getInt("BARCODEKIND");
                                if (!detailsObj.isNull("BARCODETYPE")) productDetails.barcodeType = (short) detailsObj.getInt("BARCODETYPE");
                                if (!detailsObj.isNull("LSTAMOUNT")) productDetails.lstAmount = detailsObj.getDouble("LSTAMOUNT");
                                if (!detailsObj.isNull("AMOUNTISONE")) productDetails.amountIsOne = detailsObj.getBoolean("AMOUNTISONE");
                                if (!detailsObj.isNull("CHECKTYPE")) productDetails.checkType = detailsObj.getInt("CHECKTYPE");
                                if (!detailsObj.isNull("LOCATIONOUT")) productDetails.locationOut = detailsObj.getBoolean("LOCATIONOUT");
                                if (!detailsObj.isNull("ORDERUOMREF")) productDetails.orderUomRef = detailsObj.getInt("ORDERUOMREF");
                                if (!detailsObj.isNull("BARCODE")) productDetails.barcode = detailsObj.getString("BARCODE");
                                if (!detailsObj.isNull("ITEMCODE")) productDetails.itemCode = detailsObj.getString("ITEMCODE");
                                if (!detailsObj.isNull("ITEMNAME")) productDetails.itemName = detailsObj.getString("ITEMNAME");

                                JSONArray uomCodeArray = responseArray.getJSONArray(2);
                                ArrayList<UnitCodeInfo> unitCodeList = new ArrayList<UnitCodeInfo>();
                                for (int i = 0; i < uomCodeArray.length(); i++) {
                                    JSONObject uomCodeObj = uomCodeArray.getJSONObject(i);
                                    UnitCodeInfo unitCode = new UnitCodeInfo();
                                    if (!uomCodeObj.isNull("LOGICALREF")) unitCode.logicalRef = uomCodeObj.getInt("LOGICALREF");
                                    if (!uomCodeObj.isNull("CODE")) unitCode.code = uomCodeObj.getString("CODE");
                                    if (!uomCodeObj.isNull("MAINUNIT")) unitCode.mainUnit = (short) uomCodeObj.getInt("MAINUNIT");
                                    if (!uomCodeObj.isNull("CONVFACT1")) unitCode.convFact1 = uomCodeObj.getDouble("CONVFACT1");
                                    if (!uomCodeObj.isNull("CONVFACT2")) unitCode.convFact2 = uomCodeObj.getDouble("CONVFACT2");
                                    if (!uomCodeObj.isNull("ORDERUNIT")) unitCode.orderUnit = uomCodeObj.getInt("ORDERUNIT");
                                    if (!uomCodeObj.isNull("DEFAULTUNIT")) unitCode.defaultUnit = uomCodeObj.getInt("DEFAULTUNIT");
                                    if (!uomCodeObj.isNull("OAMOUNT")) unitCode.oAmount = uomCodeObj.getDouble("OAMOUNT");
                                    Parcel parcel = Parcel.obtain();
                                    unitCode.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    unitCodeList.add(unitCode);
                                }

                                ArrayList<LocationInfo> locationList = new ArrayList<>();
                                // Locations are parsed only when the reply has exactly four
                                // elements. A placeholder with ref -1 is added first, so the list
                                // size exceeds 1 only when at least one real location arrived.
                                if (responseArray.length() == 4) {
                                    JSONArray locationsArray = responseArray.getJSONArray(3);
                                    LocationInfo location = new LocationInfo();
                                    location.logicalRef = -1;
                                    location.code = "Seçiniz..";
                                    locationList.add(location);
                                    for (int i = 0; i < locationsArray.length(); i++) {
                                        JSONObject locationObj = locationsArray.getJSONObject(i);
                                        location = new LocationInfo();
                                        if (!locationObj.isNull("LOGICALREF")) location.logicalRef = locationObj.getInt("LOGICALREF");
                                        if (!locationObj.isNull("CODE")) location.code = locationObj.getString("CODE");
                                        if (!locationObj.isNull("BARCODE")) location.barcode = locationObj.getString("BARCODE");
                                        if (!locationObj.isNull("AMOUNT")) location.amount = locationObj.getDouble("AMOUNT");
                                        Parcel parcel = Parcel.obtain();
                                        location.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        locationList.add(location);
                                    }
                                }

                                // The amount dialog needs at least one unit plus one of three
                                // cases: a variable barcode kind, partial mode with a positive
                                // amount, or a weight barcode with a positive amount or a real
                                // location. Example: weight barcode, amount 0, locations
                                // [placeholder, A]; the size is 2, which is greater than 1, so the
                                // dialog opens.
                                if (!unitCodeList.isEmpty() && ((productDetails.barcodeKind == BarcodeKind.Variable) || (partialMode.isPartial() && productDetails.lstAmount > 0) || (productDetails.barcodeType == BarcodeType.Weight && (productDetails.lstAmount > 0 || locationList.size() > 1)))) {
                                    openAmountDialogWithLocations(
                                            false,
                                            productDetails.lstAmount,
                                            productDetails.barcodeKind,
                                            productDetails.barcodeType,
                                            productDetails.amountIsOne,
                                            productDetails.orderUomRef,
                                            useSpecode,
                                            productDetails.checkType,
                                            productDetails.locationOut,
                                            unitCodeList,
                                            locationList,
                                            productDetails.barcode,
                                            productDetails.itemCode,
                                            productDetails.itemName);
                                }
                                else {
                                    // bContinue is cleared on this path, so the listener is
                                    // started only by this dialog's callback.
                                    bContinue = false;
                                    DialogHelper.showTextDialogThen(activity, activity.getString(R.string.message_56), () -> {
                                        connectScanner();
                                    });
                                }
                            }
                        }
                        else if (messageId == 92) {
                            JSONObject detailsObj = responseArray.getJSONObject(1);
                            // Id 92 gives the item and variant refs to barcodeMode. A missing key
                            // makes getInt throw, which is caught below.
                            barcodeMode.setSerialLotMode(detailsObj.getInt("ITEMREF"), detailsObj.getInt("VARIANTREF"));
                        }
                        else if (messageId == 120) {
                            JSONObject detailsObj = responseArray.getJSONObject(1);
                            // Id 120 selects the order line matching the returned item and variant
                            // refs.
                            selectLine(detailsObj.getInt("ITEMREF"), detailsObj.getInt("VARIANTREF"));
                        }
                        else {
                            // Any other id is shown as an error text keyed by that id.
                            DialogHelper.showResultDialogThen(activity, messageId, () -> {
                                connectScanner();
                            });
                            bContinue = false;
                        }
                    } catch (JSONException e) {
                        // A JSON parse error is only logged; bContinue stays true, so details
                        // reload and scanning restarts as normal.
                        e.printStackTrace();
                    }
                }
            }
            else if (result.message != null) {
                // A failed call with a message shows a warning. A failed call with no message
                // skips both branches and just reloads and restarts.
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                    connectScanner();
                });
                bContinue = false;
            }

            // Runs on every path except the early return after launchBarcodeScan.
            loadDetailLines();

            if (bContinue) {
                connectScanner();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {

            // These casts depend on the argument order given to execute. A null Boolean would fail
            // while unboxing here, in the background thread.
            BarcodeEntry scannedBarcode = (BarcodeEntry)params[0];
            boolean isPartial = (boolean) params[1];
            boolean isLocation = (boolean) params[2];

            // If postForm throws, the fresh ConfigEntry is returned with the error text as its
            // message, so onPostExecute shows a warning.
            ConfigEntry configEntry = new ConfigEntry();
            try {
                configEntry = ApiClient.postForm(
                        "plannedproductionorder/wastagebarcodecheck",
                        new NameValue[]{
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
                        new NameValue("isLocation", Boolean.toString(isLocation)),
                        new NameValue("locationcode", scannedBarcode.locationCode),
                        new NameValue("selectedItemref", scannedBarcode.itemRef != null ? Integer.toString(scannedBarcode.itemRef) : "null"),
                        new NameValue("selectedVariantref", scannedBarcode.variantRef != null ? Integer.toString(scannedBarcode.variantRef) : "null")}
                );
            } catch (Exception ex) {
                ex.printStackTrace();
                configEntry.message = ex.toString();
            }

            return configEntry;
        }
    }

    /**
     * Checks a packet barcode; execute takes the ScannedBarcode as its only argument.
     */
    protected class PacketCheckTask extends AsyncTask<Object, Void, ConfigEntry>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(
                    activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean bContinue = true;

            if (result.success) {
                if (result.data != null) {
                    JSONArray responseArray = (JSONArray)result.data;
                    try {
                        int messageId = responseArray.getInt(0);
                        // Id 0 only flags a reload here and does not call loadOrderLines, unlike
                        // BarcodeCheckTask. reloadDetails still runs below unless a scan session
                        // is stopped first.
                        if (messageId == 0) {
                            needsRefresh = true;
                            if (scanStarted) {
                                launchScan();
                                return;
                            }
                        } else if (messageId == 80) {
                            // Id 80 carries per-barcode results and is handled only when the reply
                            // is exactly [id, results array]. Each entry must have BARCODE and
                            // RESULT, or getString and getInt throw.
                            if (responseArray.length() == 2) {
                                JSONArray detailsArray = responseArray.getJSONArray(1);
                                ArrayList<BarcodeResult> barcodeResults = new ArrayList<>();
                                for (int i = 0; i < detailsArray.length(); i++) {
                                    JSONObject resultObj = detailsArray.getJSONObject(i);
                                    BarcodeResult barcodeResult = new BarcodeResult();
                                    barcodeResult.barcode = resultObj.getString("BARCODE");
                                    barcodeResult.result = resultObj.getInt("RESULT");
                                    barcodeResults.add(barcodeResult);
                                }
                                // The scanned code is passed along with the per-barcode results.
                                showBarcodeErrors(barcodeResults, currentEntry.barcode);
                            }
                        } else {
                            DialogHelper.showResultDialogThen(activity, messageId, () -> {
                                connectScanner();
                            });
                            bContinue = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (result.message != null) {
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> {
                    connectScanner();
                });
                bContinue = false;
            }

            loadDetailLines();

            if (bContinue) {
                connectScanner();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {

            BarcodeEntry scannedBarcode = (BarcodeEntry) params[0];

            ConfigEntry configEntry = new ConfigEntry();
            try {
                // Repeats the routing test from onScanContinue. If barcodeMode changed after
                // queuing so the test fails, no request is sent and the unused ConfigEntry goes to
                // onPostExecute.
                if (scannedBarcode.barcode.startsWith("PK") || scannedBarcode.barcode.startsWith("PL") || barcodeMode.getMode() == BarcodeMode.Packet) {
                    configEntry = ApiClient.postForm("plannedproductionorder/wastagepacketbarcodecheck",
                            new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("pprodordficheref", Integer.toString(orderRef)),
                            new NameValue("barcode", scannedBarcode.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
                }
            } catch (Exception ex) {
                // Network or server errors are logged and their text is set as the message, so
                // onPostExecute shows a warning.
                ex.printStackTrace();
                configEntry.message = ex.toString();
            }

            return configEntry;
        }
    }
}
