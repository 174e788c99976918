/*
 * Runs the scanning screen for one planned production order. Each scanned barcode is posted to a
 * server route, chosen by the barcode's prefix or the current barcode mode, and the reply decides
 * what the screen does next. onScanContinue and onLabelScanResult pick one of three AsyncTasks.
 * Each task shows the shared progressDialog, posts form fields built from currentBarcode and the
 * session and terminal refs on a background thread, then reads the first element of the returned
 * JSON array as a result code on the UI thread. That code leads to a reload, a unit or amount
 * dialog through handleItemUnits, an item or line selection, or an error dialog, and the scan
 * listener restarts unless a dialog will restart it.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.view.View;

import app.barcode.base.PlannedBaseOrderDetailActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.CustomerBarcodeInfo;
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

public class PlannedProductionOrderDetailActivity extends PlannedBaseOrderDetailActivity {

    @Override
    protected void setupHeader() {
        // Only the settings key is stored here; it is the same key initViews reads to set
        // checkAmount.
        canExceedAmount = KeyCodes.AMOUNT_CHECK;
    }

    @Override
    protected void setupTitle() {
        listViewName = "PlannedProductionOrderDetailActivity-ListView";
    }

    @Override
    protected void setupModeButtons() {
        completeParameterRef = KeyCodes.COMPLETE_PARAMETER;
    }

    @Override
    protected void resetPartialButton() {
        partialVisibility = View.GONE;
    }

    @Override
    protected void onAmountUpdated(boolean productBarcodedOrderPks, boolean productDetailsEntry) {
        // Packet barcodes (PK/PL prefix or packet mode) are checked by a separate route
        if (currentEntry.barcode.startsWith("PK") || currentEntry.barcode.startsWith("PL")
                || barcodeMode.getMode() == BarcodeMode.Packet) {
            // When productBarcodedOrderPks is set, a packet barcode only gets an alert. No request
            // is sent and the scan listener is not restarted here.
            if (productBarcodedOrderPks) {
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_38);
                return;
            }
            // Both tasks take the ScannedBarcode as their only parameter, read back as params[0]
            // in doInBackground.
            new PacketBarcodeCheckTask().execute(currentEntry);
        } else new BarcodeCheckTask().execute(currentEntry);
    }

    @Override
    protected void onLabelAmountSet(boolean productBarcodedOrderPks, boolean productDetailsEntry) {
        // The order matters: doInBackground reads the barcode from params[0] and the line ref from
        // params[1].
        new CustomerBarcodeCheckTask().execute(currentEntry, selectedLineRef);
    }

    @Override
    protected void fillBarcodeDetailIntent(Intent activity) {
        // The Route and RestParameters extras let the opened screen repeat the same request
        // BarcodeCheckTask sends, minus the selectedItemref and selectedVariantref fields.
        activity.putExtra("Caption", getTitle());
        activity.putExtra("Prompt", scanPrompt);
        // This extra is taken before the null replacement below, so it is null when nothing was
        // scanned, while the parameters then carry an empty barcode string.
        activity.putExtra("Barcode", currentEntry != null ? currentEntry.barcode : null);
        // Replacing null with an empty ScannedBarcode keeps the field reads below from failing.
        // currentBarcode stays non-null after this call.
        if (currentEntry == null)
            currentEntry = new BarcodeEntry("");
        // NameValue entries go into a parcelable list extra. Their order and names follow the form
        // BarcodeCheckTask posts.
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
        params.add(new NameValue("packetBarcode", currentEntry.packetBarcode));

        activity.putExtra("Route", "plannedproductionorder/productionbarcodecheck");
        activity.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    protected void initViews() {
        // These settings are read as ints where 1 turns a flag on. useSpecode is later passed to
        // openAmountDialog by handleItemUnits.
        useSpecode = ParameterCache.getParameter(KeyCodes.USE_SPECODE) == 1;
        stopAllowed = ParameterCache.getParameter(KeyCodes.STOP_ALLOWED) == 1;
        // checkAmount is inverted: it is true only when the AMOUNT_CHECK setting is 0.
        checkAmount = (ParameterCache.getParameter(KeyCodes.AMOUNT_CHECK) == 0);
        amountMode = ParameterCache.getParameter(KeyCodes.SHOW_ENTER_AMOUNT) == 1;
    }

    /**
     * Posts one ScannedBarcode to the production barcode check route and acts on the result code
     * in the reply.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry cfg) {
            // The dialog is shared through a field set in onPreExecute, so the null check covers a
            // task whose dialog was never shown.
            if (progressDialog != null)
                progressDialog.dismiss();
            // Stays true unless a dialog takes over restarting the scan listener through its
            // callback, so the listener is never started both here and by the dialog.
            boolean startScanning = true;
            // A successful reply with null data handles no code and falls through to reloadDetails
            // and a listener restart.
            if (cfg.success) {
                if (cfg.data != null) {
                    JSONArray results = (JSONArray) cfg.data;
                    try {
                        // Entry 0 is always the result code; what the later entries hold depends
                        // on that code.
                        int error = results.getInt(0);
                        switch (error) {
                            case 0:
                                // Marks the details for reload and calls leaveAfterUpdate with an
                                // empty array before deciding whether scanning should stop.
                                needsRefresh = true;
                                handleStatusChange(new Integer[0]);
                                // The early return skips both reloadDetails and the listener
                                // restart at the end.
                                if (scanStarted) {
                                    launchScan();
                                    return;
                                }
                                break;
                            case 11:
                                // handleItemUnits acts only when the array has exactly three
                                // entries; any other length does nothing and scanning resumes.
                                startScanning = !handleItemUnits(results);
                                break;
                            case 5:
                                openItemSelectionWithBarcode(currentEntry.barcode);
                                break;
                            case 92:
                                // Codes 92 and 120 both carry an object in entry 1 with ITEMREF
                                // and VARIANTREF. 92 hands them to barcodeMode, and 120 selects
                                // the matching order line.
                                JSONObject selectedItem = results.getJSONObject(1);
                                int itemRef = selectedItem.getInt("ITEMREF");
                                int variantRef = selectedItem.getInt("VARIANTREF");
                                barcodeMode.setSerialLotMode(itemRef, variantRef);
                                break;
                            case 120:
                                selectedItem = results.getJSONObject(1);
                                itemRef = selectedItem.getInt("ITEMREF");
                                variantRef = selectedItem.getInt("VARIANTREF");

                                selectLine(itemRef, variantRef);
                                break;
                            case 113:
                                startPacketDialog();
                                break;
                            default:
                                // Any code not listed shows its error dialog, whose callback
                                // restarts the listener.
                                startScanning = false;
                                DialogHelper.showResultDialogThen(activity, error,
                                        () -> connectScanner());
                                break;
                        }
                    } catch (JSONException e) {
                        // A missing key or wrong type is only logged. startScanning is still true,
                        // so the code goes on to reload and restart scanning.
                        e.printStackTrace();
                    }
                }
            } else {
                // A failed reply without a message shows nothing and just restarts scanning.
                if (cfg.message != null) {
                    startScanning = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, cfg.message,
                            () -> connectScanner());
                }
            }
            // This runs for every outcome except the early return on code 0 while a scan is
            // running.
            loadDetailLines();
            if (startScanning)
                connectScanner();
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            BarcodeEntry barcode = (BarcodeEntry) params[0];

            // If postForm throws, this empty entry is returned instead, so onPostExecute always
            // receives a non-null object.
            ConfigEntry cfg = new ConfigEntry();
            try {
                // Unset selected refs are sent as the literal string "null", not as an empty
                // field.
                cfg = ApiClient.postForm("plannedproductionorder/productionbarcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("pprodordficheref", Integer.toString(orderRef)),
                        new NameValue("barcode", barcode.barcode),
                        new NameValue("partialAmount", barcode.amount),
                        new NameValue("partialUomref", barcode.uomRef),
                        new NameValue("partialConvfact1", barcode.convFact1),
                        new NameValue("partialConvfact2", barcode.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", barcode.specode),
                        new NameValue("packetBarcode", barcode.packetBarcode),
                        new NameValue("selectedItemref", barcode.itemRef == null ? "null" : Integer.toString(barcode.itemRef)),
                        new NameValue("selectedVariantref", barcode.variantRef == null ? "null" : Integer.toString(barcode.variantRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                cfg.message = e.toString();
            }

            return cfg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is indeterminate and not cancelable, and it is kept in the shared
            // progressDialog field that onPostExecute dismisses.
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Handles packet barcodes. The reply codes are 0, 80 (per-barcode results), or anything else,
     * which is shown as an error.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry cfg) {
            if (progressDialog != null)
                progressDialog.dismiss();
            boolean startScanning = true;
            if (cfg.success) {
                if (cfg.data != null) {
                    JSONArray results = (JSONArray) cfg.data;
                    try {
                        int error = results.getInt(0);
                        switch (error) {
                            // Unlike the other two tasks, success here does not call
                            // leaveAfterUpdate.
                            case 0:
                                needsRefresh = true;
                                if (scanStarted) {
                                    launchScan();
                                    return;
                                }
                                break;
                            case 80:
                                // The per-barcode list is read only when the reply has exactly two
                                // entries; otherwise nothing is shown and scanning restarts.
                                if (results.length() == 2) {
                                    JSONArray barcodeResults = results.getJSONArray(1);

                                    ArrayList<BarcodeResult> barcodes = new ArrayList<>();
                                    // For example, the reply [80, [{"BARCODE":"A","RESULT":3}]]
                                    // yields one BarcodeResult with barcode A and resultCode 3.
                                    // That list is passed to showBarcodeErrors with the scanned
                                    // barcode.
                                    for (int i = 0; i < barcodeResults.length(); i++) {
                                        JSONObject barcodeResult = barcodeResults.getJSONObject(i);
                                        BarcodeResult result = new BarcodeResult();
                                        result.barcode = barcodeResult.getString("BARCODE");
                                        result.result = barcodeResult.getInt("RESULT");
                                        barcodes.add(result);
                                    }
                                    showBarcodeErrors(barcodes, currentEntry.barcode);
                                }
                                break;
                            default:
                                startScanning = false;
                                DialogHelper.showResultDialogThen(activity, error,
                                        () -> connectScanner());
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (cfg.message != null) {
                    startScanning = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, cfg.message,
                            () -> connectScanner());
                }
            }
            loadDetailLines();
            if (startScanning)
                connectScanner();
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            BarcodeEntry barcode = (BarcodeEntry) params[0];

            ConfigEntry cfg = new ConfigEntry();
            try {
                // The packet test from onScanContinue is repeated here. If it fails, no request is
                // made and the empty ConfigEntry is returned.
                if (barcode.barcode.startsWith("PK") || barcode.barcode.startsWith("PL")
                        || barcodeMode.getMode() == BarcodeMode.Packet) {
                    // Only four fields are posted: no amounts, unit, specode or selected refs.
                    cfg = ApiClient.postForm("plannedproductionorder/productionpacketbarcodecheck", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("pprodordficheref", Integer.toString(orderRef)),
                            new NameValue("barcode", barcode.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                cfg.message = e.toString();
            }

            return cfg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Checks a label barcode against a specific order line. It takes the ScannedBarcode and the
     * line ref as its two parameters.
     */
    protected class CustomerBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry cfg) {
            if (progressDialog != null)
                progressDialog.dismiss();
            boolean startScanning = true;
            if (cfg.success) {
                if (cfg.data != null) {
                    JSONArray results = (JSONArray) cfg.data;
                    try {
                        int error = results.getInt(0);
                        switch (error) {
                            case 0:
                                needsRefresh = true;
                                handleStatusChange(new Integer[0]);
                                if (scanStarted) {
                                    launchScan();
                                    return;
                                }
                                break;
                            case 11:
                                // Code 11 needs at least the item object in entry 1. A shorter
                                // array is skipped and scanning restarts.
                                if (results.length() >= 2) {
                                    JSONObject item = results.getJSONObject(1);

                                    // Product barcodes, and any barcode when csnoEntry is off,
                                    // take the unit and amount route. handleItemUnits still
                                    // requires exactly three entries.
                                    if (item.getInt("BARCODEKIND") == BarcodeKind.PRODUCT
                                            || !csnoEntry) {
                                        startScanning = !handleItemUnits(results);
                                    } else {
                                        // Only fields present and non-null in the reply are
                                        // copied; absent ones keep the CustomerBarcodeInfo
                                        // defaults.
                                        CustomerBarcodeInfo b = new CustomerBarcodeInfo();
                                        if (!item.isNull("BARCODEKIND"))
                                            item.getInt("BARCODEKIND");
                                        if (!item.isNull("BARCODETYPE"))
                                            b.barcodeType = item.getInt("BARCODETYPE");
                                        if (!item.isNull("ITEMCODE"))
                                            b.itemCode = item.getString("ITEMCODE");
                                        if (!item.isNull("ITEMNAME"))
                                            b.itemName = item.getString("ITEMNAME");
                                        if (!item.isNull("UNITCODE"))
                                            b.unitCode = item.getString("UNITCODE");
                                        if (!item.isNull("ORLAMOUNT"))
                                            b.orlAmount = item.getDouble("ORLAMOUNT");
                                        if (!item.isNull("STLAMOUNT"))
                                            b.stlAmount = item.getDouble("STLAMOUNT");
                                        if (!item.isNull("AMOUNTISONE"))
                                            b.amountIsOne = item.getBoolean("AMOUNTISONE");

                                        // The customer barcode dialog opens while startScanning is
                                        // still true, so the listener is also restarted at the
                                        // end.
                                        openCustomerBarcodeDialog(b);
                                    }
                                }
                                break;
                            case 92:
                                JSONObject selectedItem = results.getJSONObject(1);
                                int itemRef = selectedItem.getInt("ITEMREF");
                                int variantRef = selectedItem.getInt("VARIANTREF");
                                barcodeMode.setSerialLotMode(itemRef, variantRef);
                                break;
                            case 120:
                                // The same two-ref handling as in BarcodeCheckTask: 92 goes to
                                // barcodeMode, and 120 selects the matching line.
                                selectedItem = results.getJSONObject(1);
                                itemRef = selectedItem.getInt("ITEMREF");
                                variantRef = selectedItem.getInt("VARIANTREF");
                                selectLine(itemRef, variantRef);
                                break;
                            case 113:
                                startPacketDialog();
                                break;
                            default:
                                startScanning = false;
                                DialogHelper.showResultDialogThen(activity, error,
                                        () -> connectScanner());
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (cfg.message != null) {
                    startScanning = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, cfg.message,
                            () -> connectScanner());
                }
            }
            loadDetailLines();
            if (startScanning)
                connectScanner();
        }


        @Override
        protected ConfigEntry doInBackground(Object... params) {
            BarcodeEntry barcode = (BarcodeEntry) params[0];
            // lineRef is unboxed by Integer.toString below. If it is null, that throws inside the
            // try, and the empty ConfigEntry is returned with the exception's text as its message.
            Integer lineRef = (Integer) params[1];

            ConfigEntry cfg = new ConfigEntry();

            try {
                // This route takes the label amount, expiration date and specode under different
                // field names than the plain barcode check.
                cfg = ApiClient.postForm("plannedproductionorder/productioncustomerbarcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("pprodordficheref", Integer.toString(orderRef)),
                        new NameValue("barcode", barcode.barcode),
                        new NameValue("pprodlineref", Integer.toString(lineRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("labelamount", barcode.amount),
                        new NameValue("expirationDate", barcode.expirationDate),
                        new NameValue("specode", barcode.specode),
                        new NameValue("packetBarcode", barcode.packetBarcode),
                        new NameValue("selectedItemref", barcode.itemRef == null ? "null" : Integer.toString(barcode.itemRef)),
                        new NameValue("selectedVariantref", barcode.variantRef == null ? "null" : Integer.toString(barcode.variantRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                cfg.message = e.toString();
            }

            return cfg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Reads the reply [code, item object, units array] and opens the amount dialog, or shows
     * message_56 when the item cannot be entered by amount. Any length other than three is
     * ignored. Returns true when message_56 is shown, as its callback restarts scanning.
     */
    private boolean handleItemUnits(JSONArray result) {
        try {
            if (result.length() == 3) {
                JSONObject item = result.getJSONObject(1);

                ProductDetails details = new ProductDetails();
                // Each field is copied only when present and non-null, so missing keys leave the
                // ProductDetails defaults.
                if (!item.isNull("LSTAMOUNT"))
                    details.lstAmount = item.getDouble("LSTAMOUNT");
                if (!item.isNull("BARCODEKIND"))
                    details.barcodeKind = (short) item.getInt("BARCODEKIND");
                if (!item.isNull("BARCODETYPE"))
                    details.barcodeType = (short) item.getInt("BARCODETYPE");
                if (!item.isNull("CHECKTYPE"))
                    details.checkType = item.getInt("CHECKTYPE");
                if (!item.isNull("ORDERUOMREF"))
                    details.orderUomRef = item.getInt("ORDERUOMREF");

                if (!item.isNull("BARCODE"))
                    details.barcode = item.getString("BARCODE");
                if (!item.isNull("ITEMCODE"))
                    details.itemCode = item.getString("ITEMCODE");
                if (!item.isNull("ITEMNAME"))
                    details.itemName = item.getString("ITEMNAME");

                // Every object in entry 2 becomes one UnitCodeInfo. Missing keys keep their
                // defaults, as with the item fields.
                JSONArray units = result.getJSONArray(2);
                ArrayList<UnitCodeInfo> unitList = new ArrayList<>();
                for (int i = 0; i < units.length(); i++) {
                    JSONObject unit = units.getJSONObject(i);
                    UnitCodeInfo code = new UnitCodeInfo();
                    if (!unit.isNull("LOGICALREF"))
                        code.logicalRef = unit.getInt("LOGICALREF");
                    if (!unit.isNull("CODE"))
                        code.code = unit.getString("CODE");
                    if (!unit.isNull("MAINUNIT"))
                        code.mainUnit = (short) unit.getInt("MAINUNIT");
                    if (!unit.isNull("CONVFACT1"))
                        code.convFact1 = unit.getDouble("CONVFACT1");
                    if (!unit.isNull("CONVFACT2"))
                        code.convFact2 = unit.getDouble("CONVFACT2");
                    if (!unit.isNull("ORDERUNIT"))
                        code.orderUnit = unit.getInt("ORDERUNIT");
                    if (!unit.isNull("DEFAULTUNIT"))
                        code.defaultUnit = unit.getInt("DEFAULTUNIT");
                    if (!unit.isNull("OAMOUNT"))
                        code.oAmount = unit.getDouble("OAMOUNT");
                    Parcel p = Parcel.obtain();
                    code.writeToParcel(p, 0);
                    p.recycle();
                    unitList.add(code);
                }

                // An empty unit list always gives the error. Otherwise a PRODUCT barcode passes
                // whatever its type, and any other kind passes only with type AMOUNT_ENTRY. For
                // example, a non-product barcode of another type shows message_56 and restarts
                // scanning from its callback.
                if (unitList.isEmpty() ||
                        (details.barcodeKind != BarcodeKind.PRODUCT
                                && details.barcodeType != BarcodeType.AMOUNT_ENTRY)) {
                    DialogHelper.showTextDialogThen(activity, activity.getString(R.string.message_56),
                            () -> connectScanner());
                    return true;
                } else {
                    // The item's stored amount, the unit list, the barcode details and the
                    // useSpecode setting all go to the amount dialog.
                    openAmountDialog(false,
                            details.lstAmount,
                            unitList,
                            details.barcodeKind,
                            details.barcodeType,
                            details.orderUomRef,
                            useSpecode,
                            details.checkType,
                            details.barcode,
                            details.itemCode,
                            details.itemName);
                }
            }
        } catch (JSONException e) {
            // A malformed reply is only logged, and no dialog is shown from this method.
            e.printStackTrace();
        }
        return false;
    }
}
