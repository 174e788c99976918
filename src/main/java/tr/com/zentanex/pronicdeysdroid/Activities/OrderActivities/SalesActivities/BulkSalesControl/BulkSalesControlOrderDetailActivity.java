/*
 * Drives the bulk sales control screen for one order group: it loads the group's lines from the
 * server, checks each scanned barcode or packet barcode against them, and finally posts a
 * completed status. Each server call runs in an AsyncTask. Its onPreExecute shows a modal spinner
 * stored in the shared progressDialog field, and its onPostExecute dismisses that spinner and
 * reads a result code, where 0 means success. Requests carry lgsetref, groupCode, branch,
 * sourceindex and terminalref, taken from inherited fields and session statics. After every
 * barcode or packet check the line list is refetched and the scan listener restarted, unless a
 * running scan is stopped first.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSalesControl;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import app.adapters.JsonDetailAdapter;
import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.enums.OrderStatus;
import app.orders.enums.ResultCodes;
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

/**
 * Fills in the hooks of OrderDetailBaseActivity. The fields used throughout, such as scanResult,
 * groupCode, branch, sourceIndex, orderLines, needsRefresh and progressDialog, are declared
 * nowhere in this class, so they are inherited and shared by all the tasks below.
 */
public class BulkSalesControlOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        // DetailLoadTask posts this same string as listViewName, so renaming it changes what the
        // server receives with every line load.
        listViewName = "BulkSalesControlOrderDetailActivity-ListView";
    }

    @Override
    protected void initMenuFlags() {
        // Only barcode scanning and the vehicle list are switched on. Every other menu feature is
        // off for this screen, and multi-barcode being off matches the empty
        // putMultiBarcodeExtras.
        barcodeEnabled = true;
        multiBarcodeEnabled = false;
        enterDispatchEnabled = false;
        locationAmountEnabled = false;
        warehouseAmountEnabled = false;
        unitTotalsEnabled = false;
        priceTotalsEnabled = false;
        orderRotaEnabled = false;
        orderRotaFefoFifoEnabled = false;
        orderRotaReservedEnabled = false;
        itemLocationsEnabled = false;
        qualityControlEnabled = false;
        vehicleListEnabled = true;
    }

    @Override
    protected void initState() {
        parameterRef = KeyCodes.bulkSalesControl;
    }

    @Override
    protected void initViews() {
        // printOnComplete stays false and is forwarded to openAmountDialog by BarcodeCheckTask.
        // printEnabled is true only when the printOption setting is exactly 1, and it decides
        // whether showCompleteDialog offers the Print button.
        printOnComplete = false;

        /*Yazdırma seçeneği*/
        printEnabled = ParameterCache.getParameter(KeyCodes.printOption) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The complete, partial and cancel actions are hidden before the base onCreate runs, and
        // the title is built only after it returns.
        setCompleteVisibility(View.GONE);
        setPartialVisibility(View.GONE);
        setCancelVisibility(View.GONE);
        super.onCreate(savedInstanceState);
        updateTitle();
    }

    @Override
    protected void updateTitle() {
        // A %1s specifier only sets a minimum width of one, so a non-empty title string comes out
        // unchanged. With groupCode "G7" and a title of "Bulk Control", the result becomes "Bulk
        // Control - G7".
        String title = String.format("%1s", getString(titleId));

        if (groupCode != null) {
            title = String.format("%1s - %2s", getString(titleId), groupCode);
        }

        // The title goes on hostActivity, and putActivityExtras later reads it back as the Caption
        // extra.
        hostActivity.setTitle(title);
    }

    @Override
    protected void updateTransRef() {
        // Runs asynchronously. The vehicle reference posted is whatever vehicleRef holds when
        // doInBackground runs, not when this method is called.
        new TransRefUpdateTask().execute();
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isReservedBarcode) {
        // Packet barcodes (PK/PL prefix or packet mode) are checked as a whole
        if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL")
                || barcodeModeController.getMode() == BarcodeMode.Packet) {
            // Partial quantities are refused for packet barcodes. The user gets a warning and no
            // server call is made for this scan.
            if (isPartial) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);

                return;
            }

            // PacketCheckTask repeats the same prefix and mode test in its background step before
            // posting anything.
            new PacketCheckTask().execute(scanResult);
        } else {
            // Arguments are positional: BarcodeCheckTask.doInBackground casts args[0] to args[3]
            // in exactly this order, so reordering them here breaks those casts at runtime.
            new BarcodeCheckTask().execute(listType, scanResult, selectedOrderLineRef, isPartial, isReservedBarcode);
        }
    }

    @Override
    protected void onLabelConfirmed(boolean isPartial, boolean isReservedBarcode) {}

    @Override
    protected void putActivityExtras(Intent intent) {
        // Caption, Prompt and Barcode are put before the null guard below, so Barcode is null when
        // no scan has happened yet.
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("FicheNo", ficheNo);
        intent.putExtra("moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        // A missing scan is replaced by an empty-barcode ScanResult so the field reads in the
        // parameter list cannot hit null. The new object stays in the field afterwards.
        if (scanResult == null) {
            scanResult = new ScanResult("");
        }

        // The request parameters go to the launched screen as a Parcelable list under
        // RestParameters, with the Route extra beside them. isPartial is read from
        // partialController at call time, packetunlink and isLocation are always true, and
        // isReservedBarcode is always false.
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("groupCode", groupCode));
        params.add(new NameValue("branch", Integer.toString(branch)));
        params.add(new NameValue("sourceindex", Integer.toString(sourceIndex)));
        params.add(new NameValue("barcode", scanResult.barcode));
        params.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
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
        intent.putExtra("Route", "bulksalescontrolorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {}

    @Override
    protected void putOrderFicheExtras(Intent intent) {
        // Unlike putActivityExtras, this adds GroupCode as an extra and adds the
        // selected item and variant to the parameters. The route and the rest of the list are the
        // same.
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("Ficheno", Integer.toString(sourceIndex));
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("GroupCode", groupCode);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        if (scanResult == null) {
            scanResult = new ScanResult("");
        }

        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("groupCode", groupCode));
        params.add(new NameValue("branch", Integer.toString(branch)));
        params.add(new NameValue("sourceindex", Integer.toString(sourceIndex)));
        params.add(new NameValue("barcode", scanResult.barcode));
        params.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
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
        // Absent item or variant references are sent as the literal text "null" rather than
        // omitted, the same convention BarcodeCheckTask uses in its own request.
        params.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        params.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));
        intent.putExtra("Route", "bulksalescontrolorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    protected void showCompleteDialog() {
        // DialogHelper keeps the dialog being built in shared state. Buttons must be added to
        // DialogHelper.dialogBuilder after prepareDialog and before showPendingDialog, so this
        // order has to be kept.
        DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_27, R.drawable.complate);

        if (printEnabled) {
            // Print and Yes both complete the order and differ only in the print flag
            // StatusUpdateTask sends. Print appears only when printEnabled is set.
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    new StatusUpdateTask().execute(true);
                    dialog.dismiss();
                }
            });
        }

        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                new StatusUpdateTask().execute(false);
                dialog.dismiss();
            }
        });

        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Abort closes the dialog without any server call.
                dialog.cancel();
            }
        });

        DialogHelper.showPendingDialog();
    }

    @Override
    protected void reloadOrderLines() {
        // Every barcode and packet check calls this at the end, so the list is refetched after
        // each scan unless the scan-stop branch returns early.
        new DetailLoadTask().execute();
    }

    /**
     * Posts the completed status for the whole group, with args[0] as the print flag. On code 0 it
     * returns ResultCodes.completed with the host's own intent as result data and finishes this
     * activity.
     */
    protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Here data is expected to print as an integer code rather than a JSON array. A
            // successful reply with null data shows nothing and leaves the screen open.
            if (result.success) {
                Object response = result.data;

                if (response != null) {
                    int errorCode = Integer.parseInt(response.toString());

                    if (errorCode == 0) {
                        BulkSalesControlOrderDetailActivity.this.setResult(ResultCodes.completed, hostActivity.getIntent());
                        BulkSalesControlOrderDetailActivity.this.finish();
                    } else {
                        // Any non-zero code keeps the screen open and shows the error mapped to
                        // that code.
                        DialogHelper.showResultDialog(hostActivity, errorCode);
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            // args[0] must be a Boolean, since it is unboxed here; both dialog buttons pass one.
            boolean print = (boolean) args[0];

            ConfigEntry result = new ConfigEntry();

            // Any exception is printed and its text is stored as the message of the freshly built
            // ConfigEntry, which onPostExecute then shows instead of a server reply.
            // The other tasks below do the same.
            try {
                result = ApiClient.postForm("bulksalescontrolorder/statusupdate", new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("status", Integer.toString(OrderStatus.completed)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("print", Boolean.toString(print))
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is indeterminate and not cancelable, so the user cannot dismiss it. It
            // is stored in the shared progressDialog field that onPostExecute closes.
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Checks one scanned barcode against the group. The reply is a JSONArray whose element 0 is a
     * result code, and the remaining elements depend on that code, as handled in onPostExecute.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(final ConfigEntry result) {
            // The spinner from onPreExecute is closed before any dialog below is opened.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // This flag is cleared whenever an error dialog takes over restarting the scan
            // listener through its dismiss callback, so the end of this method does not start it
            // as well.
            boolean startScanListener = true;

            if (result.success) {
                Object response = result.data;

                if (response != null) {
                    JSONArray jsonArray = (JSONArray) response;

                    try {
                        int errorCode = jsonArray.getInt(0);

                        if (errorCode == 0) {
                            // On success the list is marked stale. If a scan is still running, it
                            // is stopped and the method returns at once, skipping both the reload
                            // and the listener restart below.
                            needsRefresh = true;

                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (errorCode == 5) {
                            // This uses the activity's scanResult field, not the ScanResult passed
                            // to doInBackground. onScanConfirmed passes that same field, so the
                            // two match unless the field is replaced while the task runs.
                            openItemSelectionWithBarcode(scanResult.barcode);
                        } else if (errorCode == 11 || errorCode == 41) {
                            // The expected layout for these codes is [code, product object, unit
                            // array], with an optional location array at index 3. With fewer than
                            // three elements nothing is shown and the listener simply restarts.
                            if (jsonArray.length() >= 3) {
                                JSONObject firstArrayObject = jsonArray.getJSONObject(1);

                                ProductDetails productDetails = new ProductDetails();

                                // Each key is copied only when present and non-null, so missing
                                // keys leave the ProductDetails defaults in place.
                                if (!firstArrayObject.isNull("BARCODEKIND"))
                                    productDetails.barcodeKind = (short) firstArrayObject.getInt("BARCODEKIND");
                                if (!firstArrayObject.isNull("BARCODETYPE"))
                                    productDetails.barcodeType = (short) firstArrayObject.getInt("BARCODETYPE");
                                if (!firstArrayObject.isNull("LSTAMOUNT"))
                                    productDetails.lstAmount = firstArrayObject.getDouble("LSTAMOUNT");
                                if (!firstArrayObject.isNull("LWHAMOUNT"))
                                    productDetails.lwhAmount = firstArrayObject.getDouble("LWHAMOUNT");
                                if (!firstArrayObject.isNull("AMOUNTISONE"))
                                    productDetails.amountIsOne = firstArrayObject.getBoolean("AMOUNTISONE");
                                if (!firstArrayObject.isNull("CHECKTYPE"))
                                    productDetails.checkType = firstArrayObject.getInt("CHECKTYPE");
                                if (!firstArrayObject.isNull("LOCATIONOUT"))
                                    productDetails.locationOut = firstArrayObject.getBoolean("LOCATIONOUT");
                                if (!firstArrayObject.isNull("ORDERUOMREF"))
                                    productDetails.orderUomRef = firstArrayObject.getInt("ORDERUOMREF");
                                if (!firstArrayObject.isNull("BARCODE"))
                                    productDetails.barcode = firstArrayObject.getString("BARCODE");
                                if (!firstArrayObject.isNull("ITEMCODE"))
                                    productDetails.itemCode = firstArrayObject.getString("ITEMCODE");
                                if (!firstArrayObject.isNull("ITEMNAME"))
                                    productDetails.itemName = firstArrayObject.getString("ITEMNAME");

                                // Element 2 must be an array. getJSONArray throws otherwise, which
                                // lands in the JSONException handler and skips the amount dialog.
                                JSONArray secondArrayObject = jsonArray.getJSONArray(2);
                                ArrayList<UnitCodeInfo> unitCodes = new ArrayList<UnitCodeInfo>();

                                for (int i = 0; i < secondArrayObject.length(); i++) {
                                    JSONObject jsonObject = secondArrayObject.getJSONObject(i);

                                    UnitCodeInfo unitCode = new UnitCodeInfo();

                                    if (!jsonObject.isNull("LOGICALREF"))
                                        unitCode.logicalRef = jsonObject.getInt("LOGICALREF");
                                    if (!jsonObject.isNull("CODE"))
                                        unitCode.code = jsonObject.getString("CODE");
                                    if (!jsonObject.isNull("MAINUNIT"))
                                        unitCode.mainUnit = (short) jsonObject.getInt("MAINUNIT");
                                    if (!jsonObject.isNull("CONVFACT1"))
                                        unitCode.convFact1 = jsonObject.getDouble("CONVFACT1");
                                    if (!jsonObject.isNull("CONVFACT2"))
                                        unitCode.convFact2 = jsonObject.getDouble("CONVFACT2");
                                    if (!jsonObject.isNull("ORDERUNIT"))
                                        unitCode.orderUnit = jsonObject.getInt("ORDERUNIT");
                                    if (!jsonObject.isNull("DEFAULTUNIT"))
                                        unitCode.defaultUnit = jsonObject.getInt("DEFAULTUNIT");
                                    if (!jsonObject.isNull("OAMOUNT"))
                                        unitCode.oAmount = jsonObject.getDouble("OAMOUNT");

                                    Parcel parcel = Parcel.obtain();
                                    unitCode.writeToParcel(parcel, 0);
                                    parcel.recycle();

                                    unitCodes.add(unitCode);
                                }

                                ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();

                                // Locations are read only when exactly four elements came back.
                                if (jsonArray.length() == 4) {
                                    JSONArray arrayLocations = jsonArray.getJSONArray(3);

                                    // A placeholder with id -1 is put first, so real locations
                                    // start at index 1. It is added only when a location array is
                                    // present, which is why the check below needs more than one
                                    // entry.
                                    LocationInfo emptyLocation = new LocationInfo();
                                    emptyLocation.logicalRef = -1;
                                    emptyLocation.code = "Seçiniz..";
                                    locations.add(emptyLocation);

                                    for (int i = 0; i < arrayLocations.length(); i++) {
                                        JSONObject jsonObject = arrayLocations.getJSONObject(i);

                                        LocationInfo location = new LocationInfo();

                                        if (!jsonObject.isNull("LOGICALREF"))
                                            location.logicalRef = jsonObject.getInt("LOGICALREF");
                                        if (!jsonObject.isNull("CODE"))
                                            location.code = jsonObject.getString("CODE");
                                        if (!jsonObject.isNull("BARCODE"))
                                            location.barcode = jsonObject.getString("BARCODE");
                                        if (!jsonObject.isNull("AMOUNT"))
                                            location.amount = jsonObject.getDouble("AMOUNT");

                                        Parcel parcel = Parcel.obtain();
                                        location.writeToParcel(parcel, 0);
                                        parcel.recycle();

                                        locations.add(location);
                                    }
                                }

                                // && binds tighter than ||. The dialog opens when unit codes exist
                                // and one of these holds: the barcode kind is amountEntry; a
                                // partial scan has lstAmount above 0; or the barcode is location
                                // tracked with lstAmount above 0 or at least one real location
                                // besides the placeholder. Example: a location-tracked barcode
                                // with lstAmount 0 and two returned locations gives a list size of
                                // 3, so the dialog opens. Without index 3 the list stays empty,
                                // and message_56 is shown instead.
                                if (!unitCodes.isEmpty()
                                        && (productDetails.barcodeKind == BarcodeKind.amountEntry
                                        || partialController.isPartial() && productDetails.lstAmount > 0
                                        || productDetails.barcodeType == BarcodeType.locationTracked
                                        && (productDetails.lstAmount > 0
                                        || locations.size() > 1))) {
                                    // Hands amount entry to the inherited dialog together with the
                                    // parsed units, locations and product texts. printOnComplete
                                    // is always false on this screen.
                                    openAmountDialog(true,
                                            productDetails.lstAmount,
                                            productDetails.lwhAmount,
                                            productDetails.barcodeKind,
                                            productDetails.barcodeType,
                                            productDetails.amountIsOne,
                                            productDetails.orderUomRef,
                                            printOnComplete,
                                            productDetails.checkType,
                                            productDetails.locationOut,
                                            unitCodes,
                                            locations,
                                            productDetails.barcode,
                                            productDetails.itemCode,
                                            productDetails.itemName);
                                } else {
                                    startScanListener = false;
                                    DialogHelper.showTextDialogThen(hostActivity,
                                            hostActivity.getString(R.string.message_56),
                                            BulkSalesControlOrderDetailActivity.this::startScanListener);
                                }
                            }
                        } else if (errorCode == 92) {
                            // Element 1 must contain both ITEMREF and VARIANTREF. A missing key
                            // throws JSONException, which is caught below, and the flow continues
                            // to the reload.
                            JSONObject firstArrayObject = jsonArray.getJSONObject(1);

                            barcodeModeController.selectItemVariant(firstArrayObject.getInt("ITEMREF"), firstArrayObject.getInt("VARIANTREF"));
                        } else {
                            // For any other code the mapped error is shown, and the listener
                            // restarts from that dialog's callback rather than at the end of this
                            // method.
                            startScanListener = false;
                            DialogHelper.showResultDialogThen(hostActivity, errorCode, BulkSalesControlOrderDetailActivity.this::startScanListener);
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged. The list still reloads and the listener
                        // still restarts.
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                // When the call failed with a message, the message dialog restarts the listener
                // once it is closed.
                startScanListener = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, BulkSalesControlOrderDetailActivity.this::startScanListener);
            }

            reloadOrderLines();

            if (startScanListener) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            // These casts must follow the positional order used in onScanConfirmed. args[2] and
            // args[3] are unboxed, so neither may be null.
            ScanMode mode = (ScanMode) args[0];
            ScanResult scanResult = (ScanResult) args[1];
            int selectedOrderLineRef = (int) args[2];
            boolean isPartial = (boolean) args[3];

            ConfigEntry result = new ConfigEntry();

            try {
                // The scan is described only by the barcode, the partial flag and amount, and the
                // selected item and variant. The other fields identify the group, session and
                // terminal.
                result = ApiClient.postForm("bulksalescontrolorder/barcodecheck", new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("barcode", scanResult.barcode),
                        new NameValue("isPartial", Boolean.toString(isPartial)),
                        new NameValue("partialAmount", scanResult.amount),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Checks a packet barcode as a whole. Code 0 marks the list stale, and code 80 carries a list
     * of barcodes, each with its own result code, which are shown through showBarcodeErrors.
     */
    protected class PacketCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean startScanListener = true;

            if (result.success) {
                Object response = result.data;

                if (response != null) {
                    JSONArray jsonArray = (JSONArray) response;

                    try {
                        int errorCode = jsonArray.getInt(0);

                        if (errorCode == 0) {
                            needsRefresh = true;

                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (errorCode == 80) {
                            // Only a two-element reply [80, array] is unpacked. Every entry needs
                            // BARCODE and RESULT, or getString or getInt throws and no results are
                            // shown. Any other length shows nothing.
                            if (jsonArray.length() == 2) {
                                JSONArray arrayOfPackets = jsonArray.getJSONArray(1);

                                ArrayList<BarcodeResult> arrayOfBarcodes = new ArrayList<BarcodeResult>();

                                for (int i = 0; i < arrayOfPackets.length(); i++) {
                                    JSONObject barcodeObject = arrayOfPackets.getJSONObject(i);

                                    BarcodeResult barcodeResult = new BarcodeResult();
                                    barcodeResult.barcode = barcodeObject.getString("BARCODE");
                                    barcodeResult.result = barcodeObject.getInt("RESULT");

                                    arrayOfBarcodes.add(barcodeResult);
                                }

                                // The originally scanned barcode is passed along with the
                                // per-barcode results.
                                showBarcodeErrors(arrayOfBarcodes, scanResult.barcode);
                            }
                        } else {
                            startScanListener = false;
                            DialogHelper.showResultDialogThen(hostActivity, errorCode, BulkSalesControlOrderDetailActivity.this::startScanListener);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                startScanListener = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, BulkSalesControlOrderDetailActivity.this::startScanListener);
            }

            reloadOrderLines();

            if (startScanListener) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ScanResult scanResult = (ScanResult) args[0];

            ConfigEntry result = new ConfigEntry();

            try {
                // The packet test is repeated here. If it fails, no request is made and the
                // default ConfigEntry is returned.
                if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL")
                        || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    result = ApiClient.postForm("bulksalescontrolorder/packetbarcodecheck", new NameValue[] {
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("groupCode", groupCode),
                            new NameValue("branch", Integer.toString(branch)),
                            new NameValue("sourceindex", Integer.toString(sourceIndex)),
                            new NameValue("barcode", scanResult.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Refetches the group's order lines and rebuilds the list adapter. It has no onPreExecute, so
     * it shows no spinner of its own, and the dismiss below acts on whatever progressDialog the
     * shared field holds.
     */
    protected class DetailLoadTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            refreshLayout.setRefreshing(false);

            if (result.success) {
                // The list is replaced before parsing. A JSONException midway keeps only the rows
                // parsed so far, and null data yields an empty list.
                orderLines = new ArrayList<>();

                Object response = result.data;

                if (response != null) {
                    JSONArray jsonArray = (JSONArray) response;

                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            OrderLine orderLine = new OrderLine();

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            if (!jsonObject.isNull("ITEMREF"))
                                orderLine.itemRef = jsonObject.getInt("ITEMREF");
                            if (!jsonObject.isNull("VARIANTREF"))
                                orderLine.variantRef = jsonObject.getInt("VARIANTREF");
                            if (!jsonObject.isNull("CODE"))
                                orderLine.code = jsonObject.getString("CODE");

                            // The whole row object is kept on the line alongside the three fields
                            // parsed above.
                            orderLine.json = jsonObject;

                            orderLines.add(orderLine);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // The rebuilt list makes old positions meaningless, so the selection is cleared.
                selectedIndex = -1;

                // A new adapter is created on every load instead of updating the old one, using
                // the inherited listViewSettings.
                JsonDetailAdapter adapter = new JsonDetailAdapter(hostActivity,
                        R.layout.adapter_order_listview,
                        orderLines,
                        listViewSettings);

                detailListView.setAdapter(adapter);
                hideKeyboard();
                // This is cleared only after a successful load. On failure, needsRefresh is left
                // as it was.
                needsRefresh = false;
            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ConfigEntry result = new ConfigEntry();

            try {
                // reccount is AppSettings.pageSize unless showAllItems is set, in which case it is
                // 0. With recCount 50, the server receives "50" normally and "0" when all items
                // are requested.
                result = ApiClient.postForm("order/detailfillforbulksales", new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("reccount", Integer.toString(!showAllItems ? AppSettings.pageSize : 0)),
                        new NameValue("listViewName", listViewName)
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }
    }

    /**
     * Posts vehicleRef as the group's transref. Code 0 returns quietly; any other code shows the
     * mapped error, and the screen stays as it is either way.
     */
    private class TransRefUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success) {
                Object response = result.data;

                if (response != null) {
                    // As in StatusUpdateTask, the whole data value is the code, not a JSON array.
                    int errorCode = Integer.parseInt(response.toString());

                    if (errorCode == 0) {
                        return;
                    }

                    DialogHelper.showResultDialog(hostActivity, errorCode);
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("bulksalescontrolorder/transrefupdate", new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("transref", Integer.toString(vehicleRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }
}
