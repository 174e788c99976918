/*
 * Drives the control screen for a depot-transfer order, on top of the base order-detail activity.
 * The base class calls the overridden hooks. Scans go to onScanConfirmed and deletions to
 * deleteBarcode, and both choose a packet or a plain AsyncTask. Each task does the same four
 * steps: onPreExecute shows the shared progressDialog, doInBackground posts one form through
 * ApiClient, and onPostExecute dismisses the dialog and acts on the numeric result code. It then
 * reloads the lines through OrderDetailFillTask and restarts scanning. The tasks share the
 * scanResult, needsRefresh, progressDialog and cancelController fields, so only one request should
 * be in flight at a time.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransferControl;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;

import app.adapters.JsonDetailAdapter;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.CancelMode;
import app.orders.enums.KeyCodes;
import app.orders.enums.OrderStatus;
import app.orders.enums.ResultCodes;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.LocationInfo;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;
import app.order.base.OrderDetailBaseActivity;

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

public class DepotTransferControlDetailActivity extends OrderDetailBaseActivity {
    /**
     * Supplies the list view name that OrderDetailFillTask later sends as the listViewName form
     * field.
     */
    @Override
    protected void initData() {
        listViewName = "DepotTransferControlOrderDetailActivity-ListView";
    }

    @Override
    protected void initState() {
        parameterRef = 0;
    }

    /**
     * printOnComplete is later passed to openAmountDialog as a plain false. printEnabled becomes
     * true only when the CONTROL_PRINT setting reads exactly 1.
     */
    @Override
    protected void initViews() {
        printOnComplete = false;
        printEnabled = ParameterCache.getParameter(KeyCodes.CONTROL_PRINT) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the value is already set when the base class builds the
        // screen.
        setCompleteVisibility(android.view.View.GONE);
        super.onCreate(savedInstanceState);
        // These assignments come after super.onCreate, so they override whatever the base onCreate
        // gave these flags.
        orderRotaEnabled = false;
        orderRotaFefoFifoEnabled = false;
        orderRotaReservedEnabled = false;
        erpTransferEnabled = false;
    }

    @Override
    protected void onLabelConfirmed(boolean isPartial, boolean isReservedBarcode) {

    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isReservedBarcode) {
        // A barcode counts as a packet barcode when it starts with "PK" or "PL", or when the mode
        // controller is in Packet mode whatever the prefix. The same three-way test is repeated in
        // deleteBarcode and in PacketBarcodeCheckTask.
        if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
            // Packet barcodes refuse partial mode. A warning is shown and no request is sent, so
            // the scan is dropped until partial mode is switched off.
            if (partialController.isPartial()) {
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
                return;
            }
            new PacketBarcodeCheckTask().execute(scanResult);
        } else {
            // BarcodeCheckTask.doInBackground casts args[0] to ScanResult and args[1] to boolean,
            // so the order of these arguments must be kept.
            new BarcodeCheckTask().execute(scanResult, Boolean.valueOf(isPartial),
                    Boolean.valueOf(isReservedBarcode));
        }
    }

    /**
     * Updates the title first, then runs OrderDetailFillTask, which replaces orderLines and the
     * list adapter once the request returns.
     */
    @Override
    protected void reloadOrderLines() {
        updateTitle();
        new OrderDetailFillTask().execute(listType, selectedOrderLineRef);
    }

    /**
     * Asks for confirmation before completing. Only the positive button starts StatusUpdateTask,
     * and the negative button just cancels the dialog.
     */
    @Override
    protected void showCompleteDialog() {
        DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);
        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The false becomes the task's args[0] and is sent as print=false, so completing
                // from here never asks for a printed document.
                new StatusUpdateTask().execute(false);
                dialog.dismiss();
            }
        });
        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        DialogHelper.showPendingDialog();
    }

    /**
     * Fills the extras for an activity started by the base class and hands it the route and form
     * fields for a later "depottransferorder/barcodecheck" request.
     */
    @Override
    protected void putActivityExtras(Intent activity) {
        activity.putExtra("Caption", hostActivity.getTitle());
        activity.putExtra("Prompt", scanTitle);
        // The "Barcode" extra is read before the null check below, so it stays null when no scan
        // has happened, while the REST parameters use the placeholder ScanResult.
        String str;
        if (scanResult != null)
            str = scanResult.barcode;
        else str = null;
        activity.putExtra("Barcode", str);
        activity.putExtra("Branch", branch);
        activity.putExtra("Sourceindex", sourceIndex);
        // Puts an empty ScanResult in place of a missing one, so the field reads below do not
        // throw NullPointerException. The replacement stays in the shared field for later callers.
        if (scanResult == null) {
            scanResult = new ScanResult("");
        }
        // A raw ArrayList lets this list go to putParcelableArrayListExtra, which takes an
        // ArrayList of Parcelable elements.
        ArrayList pars = new ArrayList<NameValue>();
        pars.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        pars.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        pars.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        pars.add(new NameValue("barcode", scanResult.barcode));
        // Unlike putOrderFicheExtras, isPartial here follows the current state of the partial
        // controller.
        pars.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        pars.add(new NameValue("partialAmount", scanResult.amount));
        pars.add(new NameValue("partialUomref", scanResult.uomRef));
        pars.add(new NameValue("partialConvfact1", scanResult.convFact1));
        pars.add(new NameValue("partialConvfact2", scanResult.convFact2));
        pars.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        pars.add(new NameValue("eanSpecode", scanResult.specode));
        // packetunlink is always "true" and isReservedBarcode always "false" here, whatever the
        // scan was.
        pars.add(new NameValue("packetunlink", Boolean.toString(true)));
        pars.add(new NameValue("locationcode", scanResult.locationCode));
        pars.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
        activity.putExtra("Route", "depottransferorder/barcodecheck");
        activity.putParcelableArrayListExtra("RestParameters", pars);
    }

    /**
     * Builds the same parameter set as putActivityExtras, but with isPartial fixed to false, an
     * extra isLocation=false, and the selected item and variant references.
     */
    @Override
    protected void putOrderFicheExtras(Intent activity) {
        activity.putExtra("Stficheref", stFicheRef);
        activity.putExtra("Ficheno", ficheNo);
        if (scanResult == null) {
            scanResult = new ScanResult("");
        }
        ArrayList pars = new ArrayList<NameValue>();
        pars.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        pars.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        pars.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        pars.add(new NameValue("barcode", scanResult.barcode));
        pars.add(new NameValue("isPartial", Boolean.toString(false)));
        pars.add(new NameValue("partialAmount", scanResult.amount));
        pars.add(new NameValue("partialUomref", scanResult.uomRef));
        pars.add(new NameValue("partialConvfact1", scanResult.convFact1));
        pars.add(new NameValue("partialConvfact2", scanResult.convFact2));
        pars.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        pars.add(new NameValue("eanSpecode", scanResult.specode));
        pars.add(new NameValue("packetunlink", Boolean.toString(true)));
        pars.add(new NameValue("locationcode", scanResult.locationCode));
        pars.add(new NameValue("isLocation", Boolean.toString(false)));
        pars.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
        // A missing item or variant reference is sent as the literal text "null", not as an empty
        // value. For example, itemRef 17 with no variant sends "17" and "null".
        pars.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        pars.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));

        activity.putExtra("Route", "depottransferorder/barcodecheck");
        activity.putParcelableArrayListExtra("RestParameters", pars);
    }

    /**
     * Left empty, so no extras are added for the multi-barcode activity.
     */
    @Override
    protected void putMultiBarcodeExtras(Intent activity) {
    }

    /**
     * The argument is sent as the barcode field by both delete tasks. The prefix and mode test
     * matches onScanConfirmed, so a packet barcode is deleted through the packet route.
     */
    @Override
    protected void deleteBarcode(String orderlineRef) {
        if (orderlineRef.startsWith("PK") || orderlineRef.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet)
            new PacketBarcodeDeleteTask().execute(orderlineRef);
        else new BarcodeDeleteTask().execute(orderlineRef);
    }

    /**
     * Marks the order as completed on the server. The activity finishes with ORDER_COMPLETED only
     * when the server returns code 0.
     */
    protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Three outcomes. Success with data is parsed as an integer code. Success without data
            // does nothing, and the dialog stays. Failure shows the server message if there is
            // one.
            if (result.success == true) {
                if (result.data != null) {
                    int errCode = Integer.parseInt(result.data.toString());
                    if (errCode == 0) {
                        // Returns the launching intent with ORDER_COMPLETED so the caller can tell
                        // completion apart from a plain back press.
                        setResult(ResultCodes.ORDER_COMPLETED, hostActivity.getIntent());
                        finish();
                    } else
                        DialogHelper.showResultDialog(hostActivity, errCode);
                } else
                    return;
            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
                return;
            }
            return;
        }

        @Override
        protected ConfigEntry doInBackground(java.lang.Object... args) {
            // Unboxes the Boolean passed to execute, so execute must always get a Boolean first.
            boolean printDocument = (boolean) args[0];
            // If postForm throws, this fresh ConfigEntry is returned instead, so onPostExecute
            // always gets a non-null result.
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("depottransfercontrol/statusupdate",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValue("status", Integer.toString(OrderStatus.COMPLETED)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("print", Boolean.toString(printDocument))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the shared progressDialog field and made non-cancelable, so the user can't
            // dismiss it before onPostExecute does.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }


    /**
     * Removes a packet barcode from the transfer fiche. The server answer is a JSONArray whose
     * first element is the result code.
     */
    protected class PacketBarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... args) {
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("depottransfercontrol/packetbarcodedelete",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("stficheref", Integer.toString(stFicheRef)),
                                new NameValue("barcode", args[0]),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            // Tracks whether the scan listener should be restarted right after the reload. It is
            // cleared whenever a dialog will restart the listener in its own callback, so the
            // listener is not started twice.
            boolean closeScan = true;
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.success == true) {
                ArrayList<BarcodeResult> errors = new ArrayList<BarcodeResult>();

                if (result.data != null) {
                    JSONArray response = (JSONArray) result.data;
                    try {
                        int errCode = response.getInt(0);
                        if (errCode == 0) {
                            // Marks the list as stale. OrderDetailFillTask clears the flag again
                            // once the lines are reloaded.
                            needsRefresh = true;
                            // A single Cancel is used once and drops back to None.
                            // ContinuousCancel with a running scan stops scanning and returns
                            // early, which skips both the reload and the listener restart below.
                            if (cancelController.getMode() == CancelMode.Cancel)
                                cancelController.setMode(CancelMode.None);
                            else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (errCode == 80) {
                            if (response.length() == 2) {
                                JSONArray resultArray = response.getJSONArray(1);
                                for (int i = 0; i < resultArray.length(); i++) {
                                    JSONObject barcodeResult = resultArray.getJSONObject(i);
                                    BarcodeResult result1 = new BarcodeResult();
                                    result1.barcode = barcodeResult.getString("BARCODE");
                                    result1.result = barcodeResult.getInt("RESULT");
                                    errors.add(result1);
                                }
                                // The error list is shown against the barcode held in the shared
                                // scanResult field, not the deleted value passed to this task.
                                showBarcodeErrors(errors, scanResult.barcode);
                            }
                        } else {
                            // For any other code, the error dialog restarts the scan listener only
                            // after it is closed.
                            closeScan = false;
                            DialogHelper.showResultDialogThen(hostActivity, errCode, () -> {
                                startScanListener();
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged. The code still falls through to the
                        // reload and the listener restart.
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                closeScan = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> {
                    startScanListener();
                });
            }
            // Runs for every outcome except the early return above, so the list always reflects
            // the server state after a delete.
            reloadOrderLines();
            if (closeScan)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Deletes a plain barcode. Unlike the packet variant, the result data here is one integer in
     * text form, not a JSONArray.
     */
    protected class BarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... args) {
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("depottransfercontrol/barcodedelete",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("barcode", args[0]),
                                new NameValue("stficheref", Integer.toString(stFicheRef)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                                new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            boolean closeScan = true;
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.success == true) {
                if (result.data != null) {
                    // Integer.parseInt throws NumberFormatException when the data is not a plain
                    // integer. It is not inside a try block here.
                    int errCode = Integer.parseInt(result.data.toString());
                    if (errCode == 0) {
                        needsRefresh = true;
                        if (cancelController.getMode() == CancelMode.Cancel)
                            cancelController.setMode(CancelMode.None);
                        else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                            launchBarcodeScan();
                            return;
                        }
                    } else if (errCode == 5)
                        openItemSelectionWithBarcode(scanResult.barcode);
                    else {
                        closeScan = false;
                        DialogHelper.showResultDialogThen(hostActivity, errCode, () -> {
                            startScanListener();
                        });
                    }
                }
            } else if (result.message != null) {
                closeScan = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> {
                    startScanListener();
                });
            }
            reloadOrderLines();
            if (closeScan)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Checks a packet barcode against the order. Code 0 stops a running scan and returns before
     * the reload; the cancel-mode handling of the delete tasks is not applied here.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            boolean closeScan = true;
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success == true) {
                if (result.data != null) {
                    JSONArray response = (JSONArray) result.data;
                    try {
                        ArrayList<BarcodeResult> errors = new ArrayList<BarcodeResult>();
                        int errCode = response.getInt(0);
                        if (errCode == 0) {
                            needsRefresh = true;
                            // When no scan is running, code 0 falls through to the reload and the
                            // listener restart. When a scan is running, both are skipped.
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (errCode == 80) {
                            if (response.length() == 2) {
                                JSONArray resultArray = response.getJSONArray(1);
                                for (int i = 0; i < resultArray.length(); i++) {
                                    JSONObject barcodeResult = resultArray.getJSONObject(i);
                                    BarcodeResult result1 = new BarcodeResult();
                                    result1.barcode = barcodeResult.getString("BARCODE");
                                    result1.result = barcodeResult.getInt("RESULT");
                                    errors.add(result1);
                                }
                                showBarcodeErrors(errors, scanResult.barcode);
                            }
                        } else {
                            closeScan = false;
                            DialogHelper.showResultDialogThen(hostActivity, errCode, () -> {
                                startScanListener();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                closeScan = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> {
                    startScanListener();
                });
            }
            reloadOrderLines();
            if (closeScan)
                startScanListener();
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ScanResult scanResult1 = (ScanResult) args[0];
            ConfigEntry result = new ConfigEntry();
            try {
                // Repeats the packet test on the passed ScanResult. If it fails, no request is
                // sent and the default ConfigEntry goes to onPostExecute.
                if (scanResult1.barcode.startsWith("PK") || scanResult1.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    result = ApiClient.postForm("depottransfercontrol/packetbarcodecheck",
                            new NameValue[]{
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                    new NameValue("stficheref", Integer.toString(stFicheRef)),
                                    new NameValue("barcode", scanResult1.barcode),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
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
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }


    /**
     * Checks a plain barcode. Depending on the returned code, it may open an amount or location
     * dialog, item selection, or set a selected item and variant.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            boolean closeScan = true;
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success == true) {
                if (result.data != null) {
                    JSONArray response = (JSONArray) result.data;
                    try {
                        // The first array element is the result code. The remaining elements
                        // depend on the code: product, units and optional locations for 11 and 41,
                        // and an item and variant object for 92 and 120.
                        int errCode = response.getInt(0);
                        if (errCode == 0) {
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (errCode == 5) {
                            openItemSelectionWithBarcode(scanResult.barcode);
                        } else if (errCode == 11 || errCode == 41) {
                            if (response.length() >= 3) {
                                JSONObject itemRes = response.getJSONObject(1);
                                ProductDetails product = new ProductDetails();
                                // Each field is copied only when present and not JSON null, so
                                // missing keys keep the ProductDetails defaults.
                                if (!itemRes.isNull("BARCODEKIND"))
                                    product.barcodeKind = (short) itemRes.getInt("BARCODEKIND");
                                if (!itemRes.isNull("BARCODETYPE"))
                                    product.barcodeType = (short) itemRes.getInt("BARCODETYPE");
                                if (!itemRes.isNull("LSTAMOUNT"))
                                    product.lstAmount = itemRes.getDouble("LSTAMOUNT");
                                if (!itemRes.isNull("LWHAMOUNT"))
                                    product.lwhAmount = itemRes.getDouble("LWHAMOUNT");
                                if (!itemRes.isNull("AMOUNTISONE"))
                                    product.amountIsOne = itemRes.getBoolean("AMOUNTISONE");
                                if (!itemRes.isNull("CHECKTYPE"))
                                    product.checkType = itemRes.getInt("CHECKTYPE");
                                if (!itemRes.isNull("LOCATIONOUT"))
                                    product.locationOut = itemRes.getBoolean("LOCATIONOUT");
                                if (!itemRes.isNull("ORDERUOMREF"))
                                    product.orderUomRef = itemRes.getInt("ORDERUOMREF");
                                if (!itemRes.isNull("BARCODE"))
                                    product.barcode = itemRes.getString("BARCODE");
                                if (!itemRes.isNull("ITEMCODE"))
                                    product.itemCode = itemRes.getString("ITEMCODE");
                                if (!itemRes.isNull("ITEMNAME"))
                                    product.itemName = itemRes.getString("ITEMNAME");

                                JSONArray UomReq = response.getJSONArray(2);
                                ArrayList<UnitCodeInfo> units = new ArrayList<UnitCodeInfo>();
                                ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
                                // Builds one UnitCodeInfo per unit row. Missing keys keep their
                                // defaults, in the same way as the product fields above.
                                for (int i = 0; i < UomReq.length(); i++) {
                                    JSONObject UomResItem = UomReq.getJSONObject(i);
                                    UnitCodeInfo UnitInfo = new UnitCodeInfo();
                                    if (!UomResItem.isNull("LOGICALREF"))
                                        UnitInfo.logicalRef = UomResItem.getInt("LOGICALREF");
                                    if (!UomResItem.isNull("CODE"))
                                        UnitInfo.code = UomResItem.getString("CODE");
                                    if (!UomResItem.isNull("MAINUNIT"))
                                        UnitInfo.mainUnit = (short) UomResItem.getInt("MAINUNIT");
                                    if (!UomResItem.isNull("CONVFACT1"))
                                        UnitInfo.convFact1 = UomResItem.getDouble("CONVFACT1");
                                    if (!UomResItem.isNull("CONVFACT2"))
                                        UnitInfo.convFact2 = UomResItem.getDouble("CONVFACT2");
                                    if (!UomResItem.isNull("ORDERUNIT"))
                                        UnitInfo.orderUnit = UomResItem.getInt("ORDERUNIT");
                                    if (!UomResItem.isNull("DEFAULTUNIT"))
                                        UnitInfo.defaultUnit = UomResItem.getInt("DEFAULTUNIT");
                                    if (!UomResItem.isNull("OAMOUNT"))
                                        UnitInfo.oAmount = UomResItem.getDouble("OAMOUNT");

                                    Parcel parcel = Parcel.obtain();
                                    UnitInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();

                                    units.add(UnitInfo);
                                }

                                if (response.length() == 4) {
                                    JSONArray LocationReq = response.getJSONArray(3);

                                    // A placeholder with logicalRef -1 always comes first, so the
                                    // list has real locations only when its size is above 1.
                                    // Example: two location rows give size 3.
                                    LocationInfo defLocation = new LocationInfo();
                                    defLocation.logicalRef = -1;
                                    defLocation.code = "Seçiniz..";
                                    locations.add(defLocation);
                                    for (int i = 0; i < LocationReq.length(); i++) {
                                        JSONObject LocationResItem = LocationReq.getJSONObject(i);
                                        LocationInfo LocationInfo = new LocationInfo();
                                        if (!LocationResItem.isNull("LOGICALREF"))
                                            LocationInfo.logicalRef = LocationResItem.getInt("LOGICALREF");
                                        if (!LocationResItem.isNull("CODE"))
                                            LocationInfo.code = LocationResItem.getString("CODE");
                                        if (!LocationResItem.isNull("BARCODE"))
                                            LocationInfo.barcode = LocationResItem.getString("BARCODE");
                                        if (!LocationResItem.isNull("AMOUNT"))
                                            LocationInfo.amount = LocationResItem.getDouble("AMOUNT");

                                        Parcel parcel = Parcel.obtain();
                                        LocationInfo.writeToParcel(parcel, 0);
                                        parcel.recycle();

                                        locations.add(LocationInfo);
                                    }
                                }

                                // Opens the amount dialog only when units exist and one of these
                                // holds: the barcode kind is AMOUNT_ENTRY; partial mode is on and
                                // listAmount is above 0; or the type is LOCATION_CHOICE with
                                // listAmount above 0 or at least one real location. Example:
                                // LOCATION_CHOICE, listAmount 0, no location element: the
                                // locations list is empty, so message_56 is shown instead.
                                if (!units.isEmpty() && ((product.barcodeKind == BarcodeKind.AMOUNT_ENTRY || (partialController.isPartial() && product.lstAmount > 0)) || (product.barcodeType == BarcodeType.LOCATION_CHOICE && (product.lstAmount > 0 || locations.size() > 1)))) {
                                    openAmountDialog(true, product.lstAmount, product.lwhAmount, product.barcodeKind, product.barcodeType, product.amountIsOne,
                                            product.orderUomRef, printOnComplete, product.checkType, product.locationOut, units, locations, product.barcode,
                                            product.itemCode, product.itemName);
                                } else {
                                    // closeScan is cleared on this path, so startScanListener runs
                                    // only from this dialog's callback.
                                    closeScan = false;
                                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> {
                                        startScanListener();
                                    });
                                }
                            }
                        } else if (errCode == 92) {
                            JSONObject selection = response.getJSONObject(1);
                            barcodeModeController.selectItemVariant(selection.getInt("ITEMREF"), selection.getInt("VARIANTREF"));
                        } else if (errCode == 120) {
                            JSONObject selection = response.getJSONObject(1);
                            selectOrderLine(Integer.valueOf(selection.getInt("ITEMREF")),
                                    Integer.valueOf(selection.getInt("VARIANTREF")));
                        } else {
                            closeScan = false;
                            DialogHelper.showResultDialogThen(hostActivity, errCode, () -> {
                                startScanListener();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                closeScan = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> {
                    startScanListener();
                });
            }
            reloadOrderLines();
            if (closeScan)
                startScanListener();
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ScanResult scanResult1 = (ScanResult) args[0];
            // isPartial comes from the argument given by onScanConfirmed, not from the partial
            // controller, so the flag is fixed at the moment of the scan.
            boolean isPartial = (boolean) args[1];
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("depottransfercontrol/barcodecheck",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValue("stficheref", Integer.toString(stFicheRef)),
                                new NameValue("barcode", scanResult1.barcode),
                                new NameValue("ispartial", Boolean.toString(isPartial)),
                                new NameValue("partialAmount", scanResult1.amount),
                                new NameValue("partialUomref", scanResult1.uomRef),
                                new NameValue("partialConvfact1", scanResult1.convFact1),
                                new NameValue("partialConvfact2", scanResult1.convFact2),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("selectedItemref", scanResult1.itemRef == null ? "null" : Integer.toString(scanResult1.itemRef)),
                                new NameValue("selectedVariantref", scanResult1.variantRef == null ? "null" : Integer.toString(scanResult1.variantRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }

    }

    /**
     * Loads the order lines. Each row becomes an OrderLine that keeps its full JSON object, so
     * JsonDetailAdapter can show the columns chosen by listViewSettings.
     */
    protected class OrderDetailFillTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Stops the pull-to-refresh spinner after every fill, success or not.
            refreshLayout.setRefreshing(false);

            if (result.success == true) {
                // A new list is created on every success, so a success without data leaves an
                // empty list rather than the old lines.
                orderLines = new ArrayList<OrderLine>();
                if (result.data != null) {
                    JSONArray response = (JSONArray) result.data;
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            OrderLine orderLine = new OrderLine();
                            JSONObject itemDetail = response.getJSONObject(i);
                            if (!itemDetail.isNull("ORDERLINEREF"))
                                orderLine.orderLineRef = itemDetail.getInt("ORDERLINEREF");
                            if (!itemDetail.isNull("ITEMREF"))
                                orderLine.itemRef = itemDetail.getInt("ITEMREF");
                            if (!itemDetail.isNull("VARIANTREF"))
                                orderLine.variantRef = itemDetail.getInt("VARIANTREF");
                            if (!itemDetail.isNull("CODE"))
                                orderLine.code = itemDetail.getString("CODE");

                            // The whole row is kept alongside the four parsed fields, so extra
                            // server columns reach the adapter without changes here.
                            orderLine.json = itemDetail;

                            orderLines.add(orderLine);
                        }
                    } catch (JSONException e) {
                        // A parse error keeps the rows read so far, and the adapter is still
                        // rebuilt below with that partial list.
                        e.printStackTrace();
                    }
                }
                // Clears the selection, because the old index may not match the rebuilt list.
                selectedIndex = -1;
                JsonDetailAdapter customAdapter = new JsonDetailAdapter(hostActivity, R.layout.adapter_order_listview, orderLines, listViewSettings);
                detailListView.setAdapter(customAdapter);
                // Clears needsRefresh, but only on success. On failure it stays as it was.
                hideKeyboard();
                needsRefresh = false;

            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
                return;
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("order/detailfill",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("reccount", Integer.toString(showAllItems ? 0 : AppSettings.pageSize)),
                                new NameValue("listViewName", listViewName)});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
