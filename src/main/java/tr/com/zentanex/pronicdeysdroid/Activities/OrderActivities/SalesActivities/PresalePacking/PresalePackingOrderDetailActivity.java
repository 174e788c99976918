/*
 * Drives the presale packing order detail screen: each scanned barcode is normalized, wrapped in a
 * ScanResult, posted to the server for checking or deletion, and the numeric reply code decides
 * which dialog, reload or rescan follows. processScannedCode and applyScanWithLocation build the
 * shared scanResult field and pass it to BarcodeCheckTask, or to BarcodeDeleteTask when a cancel
 * mode is active. Each task shows the shared progressDialog in onPreExecute and dismisses it in
 * onPostExecute, where it also updates the needsRefresh, scanRunning and packetLocked state.
 * showCompleteDialog ends the flow by posting a completion status through StatusUpdateTask and, on
 * success, returns RESULT_OK and closes the screen.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.PresalePacking;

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
import app.orders.enums.CancelMode;
import app.orders.enums.KeyCodes;
import app.orders.enums.OrderStatus;
import app.orders.enums.ResultCodes;
import app.orders.enums.ScanMode;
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
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Every method here overrides a hook declared by OrderDetailBaseActivity, and the three inner
 * AsyncTasks carry the server calls, reading and writing the inherited fields of this activity.
 */
public class PresalePackingOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        // Only the list view name is set here; this hook initializes no other data.
        listViewName = "PresalePackingOrderDetailActivity-ListView";
    }
    @Override
    protected void initState() {
        // parameterRef is later sent as "parameterref" when StatusUpdateTask posts the completion
        // status.
        parameterRef = KeyCodes.PARAMETER_REF;
    }

    @Override
    protected void initMenuFlags() {
        super.initMenuFlags();
        // sortEnabled is read in loadSettings; the same flag also gates ERP transfer parsing in
        // BarcodeCheckTask and is sent as ErpTransferExtensionValueEntryParam in both extras
        // methods.
        erpTransferEnabled = sortEnabled;
    }

    @Override
    protected void setupListeners() {
        // Adds no listeners beyond the ones the base class registers.
        super.setupListeners();
    }

    @Override
    protected void initControllers() {
        super.initControllers();
        // Runs after the base initialization, so within this hook the hide is the last change to
        // subButton's visibility.
        subButton.setVisibility(View.GONE);
    }

 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These feature flags are assigned only after super.onCreate returns, so anything the base
        // reads during its own onCreate still sees their earlier values.
        this.enterDispatchEnabled = false;
        this.qualityControlEnabled = false;
        this.unitTotalsEnabled = false;

        // Order rota stays on while its FEFO/FIFO, reserved and packet variants are off, along
        // with the vehicle list.
        this.orderRotaEnabled = true;
        this.orderRotaFefoFifoEnabled = false;
        this.orderRotaReservedEnabled = false;
        this.orderRotaPacketEnabled = false;
        this.vehicleListEnabled = false;

        this.printPacketEnabled = true;
    }


    @Override
    protected void initViews() {
        // Each setting counts as on only when it is stored as exactly 1; any other integer,
        // including 0, turns it off.
        printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
        sortEnabled = ParameterCache.getParameter(KeyCodes.SORT_ENABLED) == 1;
    }

  @Override
    protected void onScanConfirmed(boolean isPartialEntry, boolean isQuantityScan){
        // The task reads these five values as params[0] to params[4] and casts them to ScanMode,
        // ScanResult, int, boolean and boolean, so the order and types here must match those
        // casts.
        new PresalePackingOrderDetailActivity.BarcodeCheckTask().execute(listType, scanResult, selectedOrderLineRef, isPartialEntry, isQuantityScan);
    }
    @Override
    protected void onLabelConfirmed(boolean isPartialEntry, boolean isQuantityScan){

    }
    @Override
    protected void applyScanWithLocation(String productCode, String locationCode) {
        ScanResult result;
        // In GS1-128 mode only the barcode element that BarcodeParser extracts is used; when it
        // finds none, the input field is cleared and nothing is sent to the server.
        if (barcodeModeController.getMode() == BarcodeMode.GS1128) {
            String barcode = BarcodeParser.parse(productCode).getCode();
            if (barcode == null) {
                barcodeEditText.setText(null);
                return;
            }
            result = new ScanResult(barcode);
        } else {
            result = new ScanResult(productCode);
        }
        scanResult = result;
        // The item and variant filters are copied onto every scan, and each is sent as the literal
        // string "null" when it is unset.
        scanResult.itemRef = itemRefFilter;
        scanResult.variantRef = variantRefFilter;
        if (locationCode != null) {
            // A non-null location locks the location and refreshes its button so the screen shows
            // the location that was used.
            locationLocked = true;
            scanResult.locationCode = locationCode;
            refreshLocationButton();
        }
        onScanConfirmed(partialController.isPartial(), true);
        // Only the input text is cleared; the task already holds its own reference to the
        // ScanResult it was given.
        barcodeEditText.setText(null);
    }

    @Override
    protected void processScannedCode(String rawScannedCode) {
        ScanResult result;
        if (barcodeModeController.getMode() == BarcodeMode.GS1128) {
            String barcode = BarcodeParser.parse(rawScannedCode).getCode();
            if (barcode == null) {
                barcodeEditText.setText(null);
                startScanListener();
                return;
            }
            result = new ScanResult(barcode);
        } else {
            result = new ScanResult(rawScannedCode);
        }
        scanResult = result;
        scanResult.itemRef = itemRefFilter;
        scanResult.variantRef = variantRefFilter;
        // A new ScanResult is created for every scan, so the locked location and packet barcode
        // must be copied onto it again each time.
        if (locationLocked && lockedLocation != null) {
            scanResult.locationCode = lockedLocation;
        }
        if (packetLocked && packetBarcode != null) {
            scanResult.packetBarcode = packetBarcode;
        }
        // In any cancel mode other than None the scan deletes the barcode instead of checking it;
        // BarcodeDeleteTask then resets or stops the mode.
        if (cancelController.getMode() == CancelMode.None) {
            onScanConfirmed(partialController.isPartial(), true);
        } else {
            deleteBarcode(scanResult.barcode);
        }

        barcodeEditText.setText(null);
    }

   @Override
    protected void putOrderFicheExtras(Intent intent){
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
        intent.putExtra("ItemMode", listType == ScanMode.Main ? 0 : 1);
        intent.putExtra("Orderlineref", selectedOrderLineRef);

        // When nothing has been scanned yet, an empty-barcode ScanResult is stored in the field
        // itself, so later reads of scanResult see it as well.
        if (scanResult == null)
            scanResult = new ScanResult("");
        ScanResult resolvedScanResult = scanResult;
        ArrayList<NameValue> nameValueList = new ArrayList<>();
        nameValueList.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        nameValueList.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        nameValueList.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        nameValueList.add(new NameValue("barcode", resolvedScanResult.barcode));
        nameValueList.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        nameValueList.add(new NameValue("partialAmount", resolvedScanResult.amount));
        nameValueList.add(new NameValue("partialUomref", resolvedScanResult.uomRef));
        nameValueList.add(new NameValue("partialConvfact1", resolvedScanResult.convFact1));
        nameValueList.add(new NameValue("partialConvfact2", resolvedScanResult.convFact2));
        nameValueList.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        // isLocation is always "true" here, while BarcodeCheckTask sends the caller's
        // isQuantityScan flag.
        nameValueList.add(new NameValue("isLocation", Boolean.toString(true)));
        nameValueList.add(new NameValue("locationcode", resolvedScanResult.locationCode));
        nameValueList.add(new NameValue("packetBarcode", resolvedScanResult.packetBarcode));
        nameValueList.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
        // itemRef and variantRef are nullable; null is sent as the text "null", and a value such
        // as 42 is sent as "42".
        nameValueList.add(new NameValue("selectedItemref", resolvedScanResult.itemRef == null ? "null" : Integer.toString(resolvedScanResult.itemRef)));
        nameValueList.add(new NameValue("selectedVariantref", resolvedScanResult.variantRef == null ? "null" : Integer.toString(resolvedScanResult.variantRef)));

        intent.putExtra("Route", "presalepackingorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", nameValueList);
    }
    @Override
    protected void putMultiBarcodeExtras(Intent intent){

    }
    @Override
    protected void deleteBarcode(String barcodeValue){
        new PresalePackingOrderDetailActivity.BarcodeDeleteTask().execute(barcodeValue);
    }
    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        // The "Barcode" extra is read before the null substitution below, so with no scan yet it
        // is null while the RestParameters carry an empty barcode.
        ScanResult resolvedScanResult = scanResult;
        String barcodeValue = resolvedScanResult != null ? resolvedScanResult.barcode : null;
        intent.putExtra("Barcode", barcodeValue);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("FicheNo", ficheNo);
        intent.putExtra("moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
        intent.putExtra("Clientref", clientRef);

        if (scanResult == null)
            scanResult = new ScanResult("");
        ScanResult resolvedScanResult2 = scanResult;
        ArrayList<NameValue> nameValueList = new ArrayList<>();
        nameValueList.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        nameValueList.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        nameValueList.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        nameValueList.add(new NameValue("barcode", resolvedScanResult2.barcode));
        nameValueList.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        nameValueList.add(new NameValue("partialAmount", resolvedScanResult2.amount));
        nameValueList.add(new NameValue("partialUomref", resolvedScanResult2.uomRef));
        nameValueList.add(new NameValue("partialConvfact1", resolvedScanResult2.convFact1));
        nameValueList.add(new NameValue("partialConvfact2", resolvedScanResult2.convFact2));
        nameValueList.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        nameValueList.add(new NameValue("isLocation", Boolean.toString(true)));
        nameValueList.add(new NameValue("locationcode", resolvedScanResult2.locationCode));
        nameValueList.add(new NameValue("packetBarcode", resolvedScanResult2.packetBarcode));
        nameValueList.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
        nameValueList.add(new NameValue("selectedItemref", resolvedScanResult2.itemRef == null ? "null" : Integer.toString(resolvedScanResult2.itemRef)));
        nameValueList.add(new NameValue("selectedVariantref", resolvedScanResult2.variantRef == null ? "null" : Integer.toString(resolvedScanResult2.variantRef)));

        intent.putExtra("Route", "presalepackingorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", nameValueList);
    }
    @Override
    protected void putStockExtras(Intent intent) {

    }

    @Override
    protected void showCompleteDialog() {
        DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);

        if (printEnabled) {
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new PresalePackingOrderDetailActivity.StatusUpdateTask().execute(true);
                    dialog.dismiss();
                }
            });
        }

        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new PresalePackingOrderDetailActivity.StatusUpdateTask().execute(false);
                dialog.dismiss();
            }
        });

        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        DialogHelper.showPendingDialog();
    }

   protected class BarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(String... params) {
            ConfigEntry configEntry = new ConfigEntry();
            try {
                ArrayList<NameValue> nameValueList = new ArrayList<NameValue>();

                nameValueList.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
                nameValueList.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
                nameValueList.add(new NameValue("barcode", params[0]));
                nameValueList.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
                nameValueList.add(new NameValue("packetBarcode", scanResult.packetBarcode));
                nameValueList.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
                nameValueList.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));

                configEntry = ApiClient.postForm("presalepackingorder/barcodedelete", nameValueList.toArray(new NameValue[nameValueList.size()]));
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry) {
            // progressDialog is shared by all three tasks and holds whichever dialog was shown
            // last in an onPreExecute.
            if (progressDialog != null)
                progressDialog.dismiss();
            // Stays true unless a dialog is shown whose close callback restarts the scan listener
            // itself, so the listener is not started twice.
            boolean startScanListener = true;
            if (configEntry.success && configEntry.data != null) {
                // For a delete the response data is a single integer code, and 0 means the barcode
                // was removed.
                int errorCode = Integer.parseInt(configEntry.data.toString());
                if (errorCode == 0) {
                    needsRefresh=true;
                    // Cancel mode applies to one scan and reverts to None after a successful
                    // delete; ContinuousCancel stays on, and while a scan is running it stops the
                    // scan and returns early, skipping both the reload and the listener restart.
                    if (cancelController.getMode() == CancelMode.Cancel)
                        cancelController.setMode(CancelMode.None);
                    else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                        launchBarcodeScan();
                        return;
                    }
                } else if (errorCode == 5)
                    openItemSelectionWithBarcode(scanResult.barcode);
                else if (errorCode == 113) {
                    openPacketDialog();
                } else {
                    // Code 70 also releases the packet lock and refreshes its button, in addition
                    // to showing the error.
                    if (errorCode == 70) {
                        DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> {
                            startScanListener();
                        });
                        packetLocked = false;
                        refreshPacketButton();
                    } else {
                        DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> {
                            startScanListener();
                        });
                    }
                    startScanListener = false;
                }
            } else if (!configEntry.success && configEntry.message != null) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, configEntry.message, () -> {
                    startScanListener();
                });
                startScanListener = false;
            }
            // Order lines are reloaded after every response except the early return above.
            reloadOrderLines();
            if (startScanListener)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ScanMode scanMode = (ScanMode)params[0];
            ScanResult scanResult = (ScanResult)params[1];
            // These casts run before the try block, so a parameter of the wrong type throws
            // outside the exception handler.
            int orderLineRef = (int)params[2];
            boolean isPartial = (boolean)params[3];
            boolean isQuantityScan = (boolean)params[4];

            ConfigEntry configEntry = new ConfigEntry();
            try {
                ArrayList<NameValue> nameValueList = new ArrayList<NameValue>();

                nameValueList.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
                nameValueList.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
                nameValueList.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
                nameValueList.add(new NameValue("barcode", scanResult.barcode));
                nameValueList.add(new NameValue("isPartial", Boolean.toString(isPartial)));
                nameValueList.add(new NameValue("partialAmount", scanResult.amount));
                nameValueList.add(new NameValue("partialUomref", scanResult.uomRef));
                nameValueList.add(new NameValue("partialConvfact1", scanResult.convFact1));
                nameValueList.add(new NameValue("partialConvfact2", scanResult.convFact2));
                nameValueList.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
                // Both callers in this class pass true for isQuantityScan.
                nameValueList.add(new NameValue("isLocation", Boolean.toString(isQuantityScan)));
                nameValueList.add(new NameValue("locationCode", scanResult.locationCode));
                nameValueList.add(new NameValue("packetBarcode", scanResult.packetBarcode));
                nameValueList.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
                nameValueList.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
                nameValueList.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));

                configEntry = ApiClient.postForm("presalepackingorder/barcodecheck", nameValueList.toArray(new NameValue[nameValueList.size()]));
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }



        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry) {
            if (progressDialog != null)
                progressDialog.dismiss();
            boolean startScanListener = true;
            if (configEntry.success && configEntry.data != null) {
                // The reply is a JSONArray whose element 0 is the result code; the meaning of the
                // remaining elements depends on that code.
                JSONArray jsonArray = (JSONArray)configEntry.data;
                try {
                    int errorCode = jsonArray.getInt(0);
                    if (errorCode == 0) {
                        ArrayList<Integer> erpTransferList = new ArrayList<>();
                        // With sorting enabled, element 1 is a list of ints; for example
                        // [0,[12,15]] opens the ERP transfer dialog with 12 and 15, and clearing
                        // scanRunning skips the stop-scan branch below, so the lines reload and
                        // the listener restarts.
                        if (sortEnabled && jsonArray.length() > 1) {
                            JSONArray erpTransfers = jsonArray.getJSONArray(1);
                            for (int i = 0; i < erpTransfers.length(); i++)
                                erpTransferList.add(erpTransfers.getInt(i));
                            if (erpTransferList.size() > 0)
                                startErpTransferDialog(erpTransferList);
                            scanRunning = false;
                        }
                        needsRefresh = true;
                        // Otherwise a running scan is stopped and the method returns early,
                        // without a reload or a listener restart.
                        if (scanRunning) {
                            launchBarcodeScan();
                            return;
                        }
                    } else if (errorCode == 5) {
                        openItemSelectionWithBarcode(scanResult.barcode);
                    }else if (errorCode == 70) {
                        DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> {
                            startScanListener();
                        });
                        packetLocked = false;
                        refreshPacketButton();
                        startScanListener = false;
                    } else if (errorCode == 11 || errorCode == 41) {
                        if (jsonArray.length() >= 3) {
                            JSONObject jsonObject = jsonArray.getJSONObject(1);
                            ProductDetails productDetails = new ProductDetails();
                            // Each field is copied only when the key is present and non-null, so
                            // missing keys leave the ProductDetails defaults in place.
                            if (!jsonObject.isNull("BARCODEKIND"))
                                productDetails.barcodeKind = (short)jsonObject.getInt("BARCODEKIND");
                            if (!jsonObject.isNull("BARCODETYPE"))
                                productDetails.barcodeType = (short)jsonObject.getInt("BARCODETYPE");
                            if (!jsonObject.isNull("LSTAMOUNT"))
                                productDetails.lstAmount = jsonObject.getDouble("LSTAMOUNT");
                            if (!jsonObject.isNull("LWHAMOUNT"))
                                productDetails.lwhAmount = jsonObject.getDouble("LWHAMOUNT");
                            if (!jsonObject.isNull("AMOUNTISONE"))
                                productDetails.amountIsOne = jsonObject.getBoolean("AMOUNTISONE");
                            if (!jsonObject.isNull("CHECKTYPE"))
                                productDetails.checkType = jsonObject.getInt("CHECKTYPE");
                            if (!jsonObject.isNull("LOCATIONOUT"))
                                productDetails.locationOut = jsonObject.getBoolean("LOCATIONOUT");
                            if (!jsonObject.isNull("ORDERUOMREF"))
                                productDetails.orderUomRef = jsonObject.getInt("ORDERUOMREF");
                            if (!jsonObject.isNull("BARCODE"))
                                productDetails.barcode = jsonObject.getString("BARCODE");
                            if (!jsonObject.isNull("ITEMCODE"))
                                productDetails.itemCode = jsonObject.getString("ITEMCODE");
                            if (!jsonObject.isNull("ITEMNAME"))
                                productDetails.itemName = jsonObject.getString("ITEMNAME");

                            // Every unit code is read with the same null-guarded copying; an empty
                            // array leads to the message_56 error below.
                            JSONArray jsonUnitCodes = jsonArray.getJSONArray(2);
                            ArrayList<UnitCodeInfo> unitCodeList = new ArrayList<UnitCodeInfo>();
                            for (int i = 0; i < jsonUnitCodes.length(); i++) {
                                JSONObject jsonUnitCode = jsonUnitCodes.getJSONObject(i);
                                UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                if (!jsonUnitCode.isNull("LOGICALREF"))
                                    unitCodeInfo.logicalRef = jsonUnitCode.getInt("LOGICALREF");
                                if (!jsonUnitCode.isNull("CODE"))
                                    unitCodeInfo.code = jsonUnitCode.getString("CODE");
                                if (!jsonUnitCode.isNull("MAINUNIT"))
                                    unitCodeInfo.mainUnit = (short)jsonUnitCode.getInt("MAINUNIT");
                                if (!jsonUnitCode.isNull("CONVFACT1"))
                                    unitCodeInfo.convFact1 = jsonUnitCode.getDouble("CONVFACT1");
                                if (!jsonUnitCode.isNull("CONVFACT2"))
                                    unitCodeInfo.convFact2 = jsonUnitCode.getDouble("CONVFACT2");
                                if (!jsonUnitCode.isNull("ORDERUNIT"))
                                    unitCodeInfo.orderUnit = jsonUnitCode.getInt("ORDERUNIT");
                                if (!jsonUnitCode.isNull("DEFAULTUNIT"))
                                    unitCodeInfo.defaultUnit = jsonUnitCode.getInt("DEFAULTUNIT");
                                if (!jsonUnitCode.isNull("OAMOUNT"))
                                    unitCodeInfo.oAmount = jsonUnitCode.getDouble("OAMOUNT");
                                Parcel parcel = Parcel.obtain();
                                unitCodeInfo.writeToParcel(parcel, 0);
                                parcel.recycle();
                                unitCodeList.add(unitCodeInfo);
                            }

                            ArrayList<LocationInfo> locationList = new ArrayList<LocationInfo>();

                            // Locations are read only when the reply has exactly 4 elements; the
                            // list starts with a placeholder entry whose ref is -1, so a size
                            // above 1 means at least one real location.
                            if (jsonArray.length() == 4) {
                                JSONArray jsonLocations = jsonArray.getJSONArray(3);
                                LocationInfo locationInfo = new LocationInfo();
                                locationInfo.logicalRef = -1;
                                locationInfo.code = "Seçiniz..";
                                locationList.add(locationInfo);
                                for (int i = 0; i < jsonLocations.length(); i++) {
                                    JSONObject jsonLocation = jsonLocations.getJSONObject(i);
                                    locationInfo = new LocationInfo();
                                    if (!jsonLocation.isNull("LOGICALREF"))
                                        locationInfo.logicalRef = jsonLocation.getInt("LOGICALREF");
                                    if (!jsonLocation.isNull("CODE"))
                                        locationInfo.code = jsonLocation.getString("CODE");
                                    if (!jsonLocation.isNull("BARCODE"))
                                        locationInfo.barcode = jsonLocation.getString("BARCODE");
                                    if (!jsonLocation.isNull("AMOUNT"))
                                        locationInfo.amount = jsonLocation.getDouble("AMOUNT");
                                    Parcel parcel = Parcel.obtain();
                                    locationInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    locationList.add(locationInfo);
                                }
                            }

                            if (!(unitCodeList.isEmpty())) {
                                // The amount dialog opens for SPECIAL barcodes, for partial entry
                                // with a positive amount, or for PRICED barcodes that have a
                                // positive amount or a real location; for example PRICED, amount 0
                                // and two server locations gives a list size of 3, so the dialog
                                // opens.
                                if ((productDetails.barcodeKind == BarcodeKind.SPECIAL) || ((partialController.isPartial()) && (productDetails.lstAmount > 0)) || ((productDetails.barcodeType == BarcodeType.PRICED) && ((productDetails.lstAmount > 0) || (locationList.size() > 1)))) {
                                    openAmountDialog(true, productDetails.lstAmount, productDetails.lwhAmount, productDetails.barcodeKind, productDetails.barcodeType, productDetails.amountIsOne,
                                            productDetails.orderUomRef, printOnComplete, productDetails.checkType, productDetails.locationOut, unitCodeList, locationList, productDetails.barcode, productDetails.itemCode, productDetails.itemName);
                                }
                                else {
                                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> startScanListener());
                                    startScanListener = false;
                                }
                            }
                            else {
                                DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> startScanListener());
                                startScanListener = false;
                            }
                        }
                    }
                    else if (errorCode == 113) {
                        // Code 113 asks for a packet, so the packet dialog is opened.
                        openPacketDialog();
                    }
                    else if (errorCode == 120) {
                        // Code 120 returns the item and variant in element 1, and these select the
                        // matching order line.
                        JSONObject jsonObject = jsonArray.getJSONObject(1);
                        keepOrderLineSelected(jsonObject.getInt("ITEMREF"), jsonObject.getInt("VARIANTREF"));
                    }
                    else if (errorCode == 92) {
                        // Code 92 hands the returned item and variant to the barcode mode
                        // controller instead of selecting an order line.
                        JSONObject jsonObject = jsonArray.getJSONObject(1);
                        barcodeModeController.selectItemVariant(jsonObject.getInt("ITEMREF"), jsonObject.getInt("VARIANTREF"));
                    }
                    else {
                        // Any other code shows its error, and the dialog callback restarts the
                        // scan listener.
                        DialogHelper.showResultDialogThen(hostActivity, errorCode, () -> {
                            startScanListener();
                        });
                        startScanListener = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!configEntry.success && configEntry.message != null) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, configEntry.message, () -> {
                    startScanListener();
                });
                startScanListener = false;
            }

            // Reloads order lines for every path that did not return early, whether or not the
            // reply was a success.
            reloadOrderLines();
            if (startScanListener)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }


    }




    protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            boolean print = (boolean) params[0];

            ConfigEntry configEntry = new ConfigEntry();
            try {
                // params2 is the form body of the status update: set, order fiche, module,
                // COMPLETE status, parameter ref, terminal and the print flag.
                NameValue[] params2 = {new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)), new NameValue("orderficheref", Integer.toString(orderFicheRef)), new NameValue("moduleref", Integer.toString(scanMode)), new NameValue("status", Integer.toString(OrderStatus.COMPLETE)), new NameValue("parameterref", Integer.toString(parameterRef)), new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)), new NameValue("print", Boolean.toString(print))};
                configEntry = ApiClient.postForm("presalepackingorder/statusupdate", params2);
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }


        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (configEntry.success && configEntry.data != null) {
                int errorCode = Integer.parseInt(configEntry.data.toString());
                if (errorCode == 0) {
                    // Code 0 returns RESULT_OK with the launching intent and closes the screen;
                    // any other code shows an error and leaves the screen open without restarting
                    // the scan listener.
                    setResult(ResultCodes.RESULT_OK, hostActivity.getIntent());
                    finish();
                } else {
                    DialogHelper.showResultDialog(hostActivity, errorCode);
                }
            } else if (!configEntry.success && configEntry.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, configEntry.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }

    }

}
