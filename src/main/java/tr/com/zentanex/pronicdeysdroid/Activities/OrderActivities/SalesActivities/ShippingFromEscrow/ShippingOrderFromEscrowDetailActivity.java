/*
 * Runs the detail screen for shipping an order out of escrow: it sends scanned or deleted barcodes
 * to server endpoints, interprets the result codes that come back, and reloads the order line
 * list. The base activity calls the hooks here (onScanConfirmed, deleteBarcode, reloadOrderLines,
 * showCompleteDialog), and each hook starts one AsyncTask. Every task follows the same steps:
 * onPreExecute stores a blocking dialog in the shared progressDialog field, doInBackground posts a
 * form through ApiClient, and onPostExecute dismisses the dialog, acts on the result, then usually
 * reloads the lines and restarts the scan listener. Barcodes are sent down a packet path or an
 * item path by prefix or by barcode mode. The tasks share the scanResult, needsRefresh and order
 * reference fields held by the base class.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.ShippingFromEscrow;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;

import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.CancelMode;
import app.orders.enums.KeyCodes;
import app.orders.enums.ScanMode;
import app.orders.enums.OrderStatus;
import app.orders.enums.ResultCodes;
import app.orders.model.BarcodeResult;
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
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Supplies the screen-specific hooks of OrderDetailBaseActivity; orderFicheRef, stFicheRef,
 * clientRef, scanResult and the controllers used below are base-class state that these overrides
 * read and update.
 */
public class ShippingOrderFromEscrowDetailActivity extends OrderDetailBaseActivity {
    @Override
    protected void initData() {
        // Sent as the listViewName form field on every DetailFillTask request, so it must stay in
        // step with the name the server side expects for this screen.
        listViewName = "ShippingOrderFromEscrowDetailActivity-ListView";
    }

    @Override
    protected void initState() {
        // Sent later by StatusUpdateTask as the parameterref field when the order is completed.
        parameterRef = KeyCodes.PARAMETER_REF;
    }

    @Override
    protected void onScanConfirmed(boolean confirmed, boolean printed) {
        // Packet routing rule, also used in deleteBarcode and PacketCheckTask: a barcode counts as
        // a packet if it starts with the case-sensitive prefix "PK" or "PL", or if the barcode
        // mode is Packet. For example "PK1001" always takes the packet path, while "ABC" takes it
        // only in Packet mode.
        if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
            // The second argument of this hook is the partial flag; for packets a warning says
            // partial handling is not allowed, and no request is sent.
            if (confirmed) {
                DialogHelper.showMessageWithAction(
                        hostActivity,
                        R.string.warning,
                        "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
                return;
            }
            // Only the ScanResult is passed; PacketCheckTask reads the other references from the
            // activity when it runs.
            new ShippingOrderFromEscrowDetailActivity.PacketCheckTask().execute(scanResult);
        } else {
            // The argument order must match the casts in BarcodeCheckTask.doInBackground
            // (ListType, ScanResult, Integer, boolean), and confirmed arrives there as isPartial.
            // selectedOrderLineRef must be non-null because the task unboxes it.
            new ShippingOrderFromEscrowDetailActivity.BarcodeCheckTask().execute(
                    listType,
                    scanResult,
                    selectedOrderLineRef,
                    confirmed);
        }
    }

    @Override
    protected void onLabelConfirmed(boolean confirmed, boolean printed) {

    }

    @Override
    protected void putActivityExtras(Intent intent) {
        // Extras for the activity that the base class starts with this intent; Barcode is read
        // before the null guard below, so it is null when nothing has been scanned yet.
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("Clientref", clientRef);
        // Replaces a missing scan with an empty-barcode ScanResult so the field reads below cannot
        // hit null. This also sets the shared field, so later tasks see a non-null scanResult.
        if (scanResult == null) {
            scanResult = new ScanResult("");
        }
        // These RestParameters repeat the barcodecheck form fields, except that isPartial comes
        // from partialController rather than a passed flag, and eanSpecode and packetunlink are
        // added.
        ArrayList<NameValue> orderParams = new ArrayList<>();
        orderParams.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        orderParams.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        orderParams.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        orderParams.add(new NameValue("clientref", Integer.toString(clientRef)));
        orderParams.add(new NameValue("barcode", scanResult.barcode));
        orderParams.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        orderParams.add(new NameValue("partialAmount", scanResult.amount));
        orderParams.add(new NameValue("partialUomref", scanResult.uomRef));
        orderParams.add(new NameValue("partialConvfact1", scanResult.convFact1));
        orderParams.add(new NameValue("partialConvfact2", scanResult.convFact2));
        orderParams.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        orderParams.add(new NameValue("eanSpecode", scanResult.specode));
        // packetunlink is always sent as "true" from this screen.
        orderParams.add(new NameValue("packetunlink", Boolean.toString(true)));
        intent.putExtra("Route", "shippingorderfromescrow/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", orderParams);
    }

    @Override
    protected void deleteBarcode(String barcode) {
        // Same packet test as onScanConfirmed, applied to the barcode chosen for deletion instead
        // of the last scan.
        if (barcode.startsWith("PK") || barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet)
        {
            new ShippingOrderFromEscrowDetailActivity.PacketDeleteTask().execute(barcode);
        }
        else
        {
            new ShippingOrderFromEscrowDetailActivity.BarcodeDeleteTask().execute(barcode);
        }
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {
    }

    @Override
    protected void initViews() {
        // With printEnabled false, showCompleteDialog never adds a print button, so completion
        // from this screen sends print=false. printOnComplete is passed to openAmountDialog.
        printOnComplete = false;
        printEnabled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        setCompleteVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared order-detail menu and strips the items this screen does not offer;
        // returning true keeps the remaining menu visible.
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);

        menu.removeItem(R.id.multiBarcodeMenuItem);
        menu.removeItem(R.id.enterDispatchNoMenuItem);
        menu.removeItem(R.id.warehouseAmountMenuItem);
        menu.removeItem(R.id.locationAmountMenuItem);
        menu.removeItem(R.id.unitTotalsMenuItem);
        menu.removeItem(R.id.priceTotalsMenuItem);
        menu.removeItem(R.id.orderRotaMenuItem);
        menu.removeItem(R.id.orderRotaByFefoFifoMenuItem);
        menu.removeItem(R.id.orderRotaForReservedBarcodes);
        menu.removeItem(R.id.vehicleListMenuItem);
        menu.removeItem(R.id.itemLocationsListMenuItem);
        menu.removeItem(R.id.orderQualityControlImageListMenuItem);
        menu.removeItem(R.id.erpTransferExtensionDialogListMenuItem);
        return true;
    }

    @Override
    protected void showCompleteDialog() {
        // The buttons are registered between this four-argument call and the no-argument
        // DialogHelper.showPendingDialog at the end, which displays the dialog.
        DialogHelper.prepareDialog(
                hostActivity,
                R.string.complate,
                R.string.message_2,
                R.drawable.complate);

        if (printEnabled) {
            // Never reached while initViews keeps printEnabled false; if it is enabled, this
            // completes the order and asks for a printed document.
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, (dialog, which) -> {
                new ShippingOrderFromEscrowDetailActivity.StatusUpdateTask().execute(true);
                dialog.dismiss();
            });
        }

        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
            // Completes the order without printing; StatusUpdateTask finishes the activity if the
            // server returns code 0.
            new ShippingOrderFromEscrowDetailActivity.StatusUpdateTask().execute(false);
            dialog.dismiss();
        });

        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, (dialog, which) -> {
            // Abort only cancels the dialog; no status request is sent and the order stays open.
            dialog.cancel();
        });

        DialogHelper.showPendingDialog();
    }

    @Override
    protected void reloadOrderLines() {
        // Called at the end of most barcode task outcomes, so the list reflects each accepted or
        // rejected scan; each call starts a new request and progress dialog.
        new ShippingOrderFromEscrowDetailActivity.DetailFillTask().execute();
    }

    /**
     * Completes the order: it posts OrderStatus.STATUS with scanMode as moduleref, and on result
     * code 0 returns ResultCodes.OK to the caller and closes the screen. params[0] must be a
     * Boolean print flag.
     */
    protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Server-reported failures show the message only when one is present; a success with
            // null data does nothing and leaves the screen open.
            if (response.success) {
                if (response.data != null) {
                    // The data is expected to be a plain number; its string form is parsed on the
                    // UI thread, so non-numeric data would throw here.
                    int resultCode = Integer.parseInt(response.data.toString());
                    if (resultCode == 0) {
                        setResult(ResultCodes.OK, hostActivity.getIntent());
                        finish();
                    } else {
                        // Any nonzero code stays on this screen and shows the matching error
                        // dialog, so the user can keep scanning.
                        DialogHelper.showResultDialog(hostActivity, resultCode);
                    }
                }
            } else if (response.message != null) {
                DialogHelper.showMessage(
                        hostActivity,
                        R.string.warning,
                        response.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            boolean printDoc = (boolean) params[0];
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm(
                        "shippingorderfromescrow/statusupdate",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValue("moduleref", Integer.toString(scanMode)),
                                new NameValue("status", Integer.toString(OrderStatus.STATUS)),
                                new NameValue("parameterref", Integer.toString(parameterRef)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("print", Boolean.toString(printDoc))
                        });
            } catch (Exception e) {
                // Network or server errors are printed here, and their text is set as the message
                // of the empty ConfigEntry created above, which onPostExecute shows.
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot dismiss it; only onPostExecute
            // does. The shared field is overwritten by whichever task started last.
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Removes a packet barcode from the shipment fiche; only stficheref and the barcode are sent,
     * not the order reference.
     */
    protected class PacketDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... param) {
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm(
                        "shippingorderfromescrow/packetbarcodedelete",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("stficheref", Integer.toString(stFicheRef)),
                                new NameValue("barcode", param[0])
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean startScan = true;
            if (response.success) {
                ArrayList<BarcodeResult> results = new ArrayList<>();
                if (response.data != null) {
                    // A successful response carries a JSON array whose first element is the result
                    // code; later elements depend on that code.
                    JSONArray packetResult = (JSONArray) response.data;
                    try {
                        int resultCode = packetResult.getInt(0);
                        if (resultCode == 0) {
                            // On success the list is marked stale. A one-shot Cancel mode drops
                            // back to None, while ContinuousCancel with a running scan stops
                            // scanning and returns before the reload and listener restart below.
                            needsRefresh = true;
                            if (cancelController.getMode() == CancelMode.Cancel) {
                                cancelController.setMode(CancelMode.None);
                            } else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (resultCode == 80) {
                            if (packetResult.length() == 2) {
                                JSONArray errorList = packetResult.getJSONArray(1);
                                for (int i = 0; i < errorList.length(); i++) {
                                    JSONObject error = errorList.getJSONObject(i);
                                    BarcodeResult result = new BarcodeResult();
                                    result.barcode = error.getString("BARCODE");
                                    result.result = error.getInt("RESULT");
                                    results.add(result);
                                }
                                // The errors are shown against the last scanned barcode in
                                // scanResult, not the barcode passed to this task.
                                showBarcodeErrors(results, scanResult.barcode);
                            }
                        } else {
                            // startScan is cleared so the listener is restarted only once, by the
                            // dialog callback after the user closes it.
                            startScan = false;
                            DialogHelper.showResultDialogThen(
                                    hostActivity,
                                    resultCode,
                                    () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        // A malformed array is only logged, and flow still reaches the reload and
                        // listener restart below.
                        e.printStackTrace();
                    }
                }
            } else if (response.message != null) {
                // Same rule as above: the warning's callback restarts the listener, so the direct
                // restart is skipped.
                startScan = false;
                DialogHelper.showMessageWithAction(
                        hostActivity,
                        R.string.warning,
                        response.message,
                        () -> startScanListener());
            }
            // Runs on every path that did not return early, including unknown codes and JSON
            // errors, so the list always matches the server after a delete.
            reloadOrderLines();
            if (startScan) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Sends a scanned packet barcode to the packet check endpoint and handles the reply like
     * PacketDeleteTask. The difference is that code 0 stops a running scan whatever the cancel
     * mode is.
     */
    protected class PacketCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean startScan = true;
            if (response.success) {
                ArrayList<BarcodeResult> results = new ArrayList<>();
                if (response.data != null) {
                    JSONArray packetResult = (JSONArray) response.data;
                    try {
                        int resultCode = packetResult.getInt(0);
                        if (resultCode == 0) {
                            needsRefresh = true;
                            // A successful packet check ends a running scan session and skips the
                            // reload and restart; needsRefresh stays set for the base class to act
                            // on.
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (resultCode == 80) {
                            if (packetResult.length() == 2) {
                                JSONArray errorList = packetResult.getJSONArray(1);
                                for (int i = 0; i < errorList.length(); i++) {
                                    JSONObject error = errorList.getJSONObject(i);
                                    BarcodeResult result = new BarcodeResult();
                                    result.barcode = error.getString("BARCODE");
                                    result.result = error.getInt("RESULT");
                                    results.add(result);
                                }
                                // Reads the activity's scanResult field, not the local copy
                                // doInBackground received, so a newer scan at that point would
                                // change the barcode shown.
                                showBarcodeErrors(results, scanResult.barcode);
                            }
                        } else {
                            startScan = false;
                            DialogHelper.showResultDialogThen(
                                    hostActivity,
                                    resultCode,
                                    () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (response.message != null) {
                startScan = false;
                DialogHelper.showMessageWithAction(
                        hostActivity,
                        R.string.warning,
                        response.message,
                        () -> startScanListener());
            }
            reloadOrderLines();
            if (startScan) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // This local copy shadows the activity field and holds the value passed to execute.
            ScanResult scanResult = (ScanResult) params[0];
            ConfigEntry result = new ConfigEntry();
            try {
                // Repeats the packet test from onScanConfirmed; if it does not match, no request
                // is sent and the empty ConfigEntry is returned.
                if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    result = ApiClient.postForm(
                            "shippingorderfromescrow/packetbarcodecheck",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                    new NameValue("stficheref", Integer.toString(stFicheRef)),
                                    new NameValue("clientref", Integer.toString(clientRef)),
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
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Removes a single item barcode from the shipment fiche, sending the selected item and variant
     * from scanResult. Unlike the packet tasks, its response data is a plain number, not an array.
     */
    protected class BarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... param) {
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm(
                        "shippingorderfromescrow/barcodedelete",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("stficheref", Integer.toString(stFicheRef)),
                                new NameValue("barcode", param[0]),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                                new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean startScan = true;
            if (result.success) {
                if (result.data != null) {
                    // The result code is the whole data value, parsed from its string form;
                    // non-numeric data would throw on the UI thread.
                    int resultCode = Integer.parseInt(result.data.toString());
                    if (resultCode == 0) {
                        // Same cancel-mode handling as PacketDeleteTask: Cancel resets to None,
                        // and ContinuousCancel with a running scan stops scanning and skips the
                        // reload.
                        needsRefresh = true;
                        if (cancelController.getMode() == CancelMode.Cancel) {
                            cancelController.setMode(CancelMode.None);
                        } else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                            launchBarcodeScan();
                            return;
                        }
                    } else if (resultCode == 5) {
                        openItemSelectionWithBarcode(scanResult.barcode);
                    } else {
                        startScan = false;
                        DialogHelper.showResultDialogThen(
                                hostActivity,
                                resultCode,
                                () -> startScanListener());
                    }
                }
            } else if (result.message != null) {
                startScan = false;
                DialogHelper.showMessageWithAction(
                        hostActivity,
                        R.string.warning,
                        result.message,
                        () -> startScanListener());
            }
            reloadOrderLines();
            if (startScan) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Checks an item barcode against the order and branches on the result code. It may stop the
     * scan, ask for an item or variant, select an order line, or open the amount dialog built from
     * product, unit and location data in the response array.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean startScan = true;
            if (response.success) {
                if (response.data != null) {
                    JSONArray barcodeCheckResult = (JSONArray) response.data;
                    try {
                        int resultCode = barcodeCheckResult.getInt(0);
                        // An accepted barcode marks the list stale; if a scan session is running
                        // it is stopped and the reload and restart below are skipped.
                        if (resultCode == 0) {
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (resultCode == 5) {
                            openItemSelectionWithBarcode(scanResult.barcode);
                        } else if (resultCode == 92) {
                            JSONObject params = barcodeCheckResult.getJSONObject(1);
                            barcodeModeController.selectItemVariant(
                                    params.getInt("ITEMREF"),
                                    params.getInt("VARIANTREF"));
                        } else if (resultCode == 41 || resultCode == 11) {
                            if (barcodeCheckResult.length() >= 3) {
                                JSONObject product = barcodeCheckResult.getJSONObject(1);
                                ProductDetails details = new ProductDetails();
                                // Each product field is copied only when present and not JSON
                                // null; otherwise ProductDetails keeps its default value.
                                if (!product.isNull("BARCODEKIND")) details.barcodeKind = (short) product.getInt("BARCODEKIND");
                                if (!product.isNull("BARCODETYPE")) details.barcodeType = (short) product.getInt("BARCODETYPE");
                                if (!product.isNull("LSTAMOUNT")) details.lstAmount = product.getDouble("LSTAMOUNT");
                                if (!product.isNull("AMOUNTISONE")) details.amountIsOne = product.getBoolean("AMOUNTISONE");
                                if (!product.isNull("CHECKTYPE")) details.checkType = product.getInt("CHECKTYPE");
                                if (!product.isNull("LOCATIONOUT")) details.locationOut = product.getBoolean("LOCATIONOUT");
                                if (!product.isNull("ORDERUOMREF")) details.orderUomRef = product.getInt("ORDERUOMREF");
                                if (!product.isNull("BARCODE")) details.barcode = product.getString("BARCODE");
                                if (!product.isNull("ITEMCODE")) details.itemCode = product.getString("ITEMCODE");
                                if (!product.isNull("ITEMNAME")) details.itemName = product.getString("ITEMNAME");
                                // Every unit row is kept in order; an empty units array leads to
                                // the message_56 rejection below.
                                JSONArray itemUnits = barcodeCheckResult.getJSONArray(2);
                                ArrayList<UnitCodeInfo> unitCodes = new ArrayList<>();
                                // Unit'ler
                                for (int i = 0; i < itemUnits.length(); i++) {
                                    JSONObject unit = itemUnits.getJSONObject(i);
                                    UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                    if (!unit.isNull("LOGICALREF")) unitCodeInfo.logicalRef = unit.getInt("LOGICALREF");
                                    if (!unit.isNull("CODE")) unitCodeInfo.code = unit.getString("CODE");
                                    if (!unit.isNull("MAINUNIT")) unitCodeInfo.mainUnit = (short) unit.getInt("MAINUNIT");
                                    if (!unit.isNull("CONVFACT1")) unitCodeInfo.convFact1 = unit.getDouble("CONVFACT1");
                                    if (!unit.isNull("CONVFACT2")) unitCodeInfo.convFact2 = unit.getDouble("CONVFACT2");
                                    if (!unit.isNull("ORDERUNIT")) unitCodeInfo.orderUnit = unit.getInt("ORDERUNIT");
                                    if (!unit.isNull("DEFAULTUNIT")) unitCodeInfo.defaultUnit = unit.getInt("DEFAULTUNIT");
                                    if (!unit.isNull("OAMOUNT")) unitCodeInfo.oAmount = unit.getDouble("OAMOUNT");
                                    Parcel parcel = Parcel.obtain();
                                    unitCodeInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    unitCodes.add(unitCodeInfo);
                                }
                                // With exactly four elements the location list starts with a
                                // placeholder; with three it stays empty (size 0).
                                ArrayList<LocationInfo> locationCodes = new ArrayList<>();
                                // Lokasyonlar
                                if (barcodeCheckResult.length() == 4) {
                                    JSONArray itemLocations = barcodeCheckResult.getJSONArray(3);
                                    LocationInfo defaultLocation = new LocationInfo();
                                    // The placeholder at index 0 has logicalRef -1, so
                                    // locationCodes.size() > 1 means at least one real location
                                    // came back.
                                    defaultLocation.logicalRef = -1;
                                    defaultLocation.code = "Seçiniz..";
                                    locationCodes.add(defaultLocation);
                                    for (int i = 0; i < itemLocations.length(); i++) {
                                        JSONObject focation = itemLocations.getJSONObject(i);
                                        LocationInfo locationInfo = new LocationInfo();
                                        if (!focation.isNull("LOGICALREF")) locationInfo.logicalRef = focation.getInt("LOGICALREF");
                                        if (!focation.isNull("CODE")) locationInfo.code = focation.getString("CODE");
                                        if (!focation.isNull("BARCODE")) locationInfo.barcode = focation.getString("BARCODE");
                                        if (!focation.isNull("AMOUNT")) locationInfo.amount = focation.getDouble("AMOUNT");
                                        Parcel parcel = Parcel.obtain();
                                        locationInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        locationCodes.add(locationInfo);
                                    }
                                }
                                // A product with no units cannot be counted, so the scan is
                                // rejected with message_56.
                                if (unitCodes.isEmpty()) {
                                    startScan = false;
                                    DialogHelper.showTextDialogThen(
                                            hostActivity,
                                            hostActivity.getString(R.string.message_56),
                                            () -> startScanListener());
                                } else if (details.barcodeKind != BarcodeKind.NORMAL && !(partialController.isPartial() && details.lstAmount > 0)) {
                                    if (details.barcodeType == BarcodeType.ITEM) {
                                        // For a non-NORMAL ITEM barcode, the dialog opens only if
                                        // there is a positive listed amount or at least one real
                                        // location to pick from.
                                        if (details.lstAmount > 0 || locationCodes.size() > 1) {
                                            openAmountDialog(
                                                    true,
                                                    details.lstAmount,
                                                    details.barcodeKind,
                                                    details.barcodeType,
                                                    details.amountIsOne,
                                                    details.orderUomRef,
                                                    printOnComplete,
                                                    details.checkType,
                                                    details.locationOut,
                                                    unitCodes,
                                                    locationCodes,
                                                    details.barcode,
                                                    details.itemCode,
                                                    details.itemName);
                                        } else {
                                            startScan = false;
                                            DialogHelper.showTextDialogThen(
                                                    hostActivity,
                                                    hostActivity.getString(R.string.message_56),
                                                    () -> startScanListener());
                                        }
                                    } else {
                                        startScan = false;
                                        DialogHelper.showTextDialogThen(
                                                hostActivity,
                                                hostActivity.getString(R.string.message_56),
                                                () -> startScanListener());
                                    }
                                } else {
                                    // NORMAL barcodes, or partial scans with a positive amount, go
                                    // straight to the amount dialog with the parsed units and
                                    // locations.
                                    openAmountDialog(
                                            true,
                                            details.lstAmount,
                                            details.barcodeKind,
                                            details.barcodeType,
                                            details.amountIsOne,
                                            details.orderUomRef,
                                            printOnComplete,
                                            details.checkType,
                                            details.locationOut,
                                            unitCodes,
                                            locationCodes,
                                            details.barcode,
                                            details.itemCode,
                                            details.itemName);
                                }
                            }
                        } else if (resultCode == 120) {
                            JSONObject params = barcodeCheckResult.getJSONObject(1);
                            keepOrderLineSelected(params.getInt("ITEMREF"), params.getInt("VARIANTREF"));
                        } else {
                            // Any other code shows the matching error dialog; its callback
                            // restarts the listener, so the direct restart is skipped.
                            startScan = false;
                            DialogHelper.showResultDialogThen(
                                    hostActivity,
                                    resultCode,
                                    () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; flow continues to the reload and listener
                        // restart.
                        e.printStackTrace();
                    }
                }
            } else if (response.message != null) {
                startScan = false;
                DialogHelper.showMessageWithAction(
                        hostActivity,
                        R.string.warning,
                        response.message,
                        () -> startScanListener());
            }
            // Runs after every outcome that did not return early, including dialog-opening codes,
            // so the list is refreshed while the dialog is shown.
            reloadOrderLines();
            if (startScan) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // The casts follow the argument order of the execute call in onScanConfirmed; a
            // different order would throw ClassCastException on the background thread.
            ScanMode listType = (ScanMode) params[0];
            ScanResult scanResult = (ScanResult) params[1];
            ((Integer) params[2]).intValue();
            // The partial flag comes from the caller's confirmed argument, while putActivityExtras
            // reads partialController instead.
            boolean isPartial = (boolean) params[3];
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm(
                        "shippingorderfromescrow/barcodecheck",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValue("stficheref", Integer.toString(stFicheRef)),
                                new NameValue("clientref", Integer.toString(clientRef)),
                                new NameValue("barcode", scanResult.barcode),
                                new NameValue("isPartial", Boolean.toString(isPartial)),
                                new NameValue("partialAmount", scanResult.amount),
                                new NameValue("partialUomref", scanResult.uomRef),
                                new NameValue("partialConvfact1", scanResult.convFact1),
                                new NameValue("partialConvfact2", scanResult.convFact2),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                                new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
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
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }

    /**
     * Loads the order lines for this escrow shipment and rebuilds the list adapter. On success it
     * also clears selection, refresh and keyboard state so the screen matches the new list.
     */
    protected class DetailFillTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            refreshLayout.setRefreshing(false);
            if (response.success) {
                // A new list is built even when data is null, so a success with no data shows an
                // empty list rather than the old lines.
                orderLines = new ArrayList<>();
                if (response.data != null) {
                    JSONArray linesArray = (JSONArray) response.data;
                    try {
                        for (int i = 0; i < linesArray.length(); i++) {
                            OrderLine orderLine = new OrderLine();
                            JSONObject orderLineObject = linesArray.getJSONObject(i);
                            if (!orderLineObject.isNull("ORDERLINEREF")) orderLine.orderLineRef = orderLineObject.getInt("ORDERLINEREF");
                            if (!orderLineObject.isNull("ITEMREF")) orderLine.itemRef = orderLineObject.getInt("ITEMREF");
                            if (!orderLineObject.isNull("VARIANTREF")) orderLine.variantRef = orderLineObject.getInt("VARIANTREF");
                            if (!orderLineObject.isNull("CODE")) orderLine.code = orderLineObject.getString("CODE");
                            // The raw JSON row is kept so JsonDetailAdapter can display columns
                            // beyond the four parsed fields.
                            orderLine.json = orderLineObject;
                            orderLines.add(orderLine);
                        }
                    } catch (JSONException e) {
                        // A bad row stops parsing; the rows already added are still shown.
                        e.printStackTrace();
                    }
                }
                // Reset because old indexes no longer point into the rebuilt list.
                selectedIndex = -1;
                JsonDetailAdapter listAdapter = new JsonDetailAdapter(hostActivity, R.layout.adapter_order_listview, orderLines, listViewSettings);
                detailListView.setAdapter(listAdapter);
                selectPendingOrderLine();
                hideKeyboard();
                // Cleared only after a successful load; on failure the existing list and
                // needsRefresh flag are left as they were.
                needsRefresh = false;
            } else if (response.message != null) {
                DialogHelper.showMessage(
                        hostActivity,
                        R.string.warning,
                        response.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm(
                        "order/detailfillforshippingorderfromescrow",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValue("clientref", Integer.toString(clientRef)),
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
            progressDialog = ProgressDialog.show(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }
    }
}
