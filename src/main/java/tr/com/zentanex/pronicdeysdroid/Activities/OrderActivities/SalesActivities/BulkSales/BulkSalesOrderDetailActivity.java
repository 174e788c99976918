/*
 * Runs the bulk sales order detail screen: it loads the order lines of a group from the server,
 * checks and deletes scanned barcodes against that order, and marks the order complete. The base
 * activity calls the overridden hooks, and each hook starts an AsyncTask that posts form
 * parameters to a bulksalesorder or order route. Barcodes that start with PK or PL, or any barcode
 * scanned in packet mode, go to the packet routes; all others go to the plain barcode routes.
 * Every check or delete result reloads the lines through reloadOrderLines and usually restarts the
 * scan listener. The tasks share the activity's progressDialog, scanResult, scanRunning and
 * needsRefresh fields.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSales;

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
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Fills the hooks of OrderDetailBaseActivity for the bulk sales flow. The group is identified by
 * groupCode, branch and sourceIndex, which every request sends together with the session's
 * lgsetRef and the terminal's terminalRef.
 */
public class BulkSalesOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        // Key under which the base class keeps this list view's settings; DetailFillTask also
        // sends it to the server as listViewName.
        listViewName = "BulkSalesOrderDetailActivity-ListView";
    }

    @Override
    protected void initMenuFlags() {
        // Of the menu features, only barcode scanning, FEFO/FIFO rota and, conditionally, reserved
        // rota are switched on here.
        barcodeEnabled = true;
        multiBarcodeEnabled = false;
        enterDispatchEnabled = false;
        locationAmountEnabled = false;
        warehouseAmountEnabled = false;
        unitTotalsEnabled = false;
        priceTotalsEnabled = false;
        orderRotaEnabled = false;
        orderRotaFefoFifoEnabled = true;
        // Reserved rota is offered whenever the terminal's reservedFlag is non-zero, so any
        // non-zero value enables it.
        orderRotaReservedEnabled = (OrderSelectionState.pickingType != 0);
        itemLocationsEnabled = false;
        qualityControlEnabled = false;
    }

    @Override
    protected void initState() {
        parameterRef = KeyCodes.PARAMETER;
    }

    @Override
    protected void updateTitle() {
        // With no group code the title is the bare title string; otherwise the group code is
        // appended, so a title of Sales with group G1 becomes "Sales - G1". The %1s specifiers
        // only set a minimum width of one and do not select arguments by position.
        hostActivity.setTitle(groupCode == null ?
                String.format("%1s", getString(titleId)) :
                String.format("%1s - %2s", getString(titleId), groupCode));
    }

    @Override
    protected void onScanConfirmed(boolean isLabel, boolean isLocation) {
        // Packet barcodes (PK/PL prefix or packet mode) are checked through the packet endpoint
        if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet)
            if (isLabel)
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
            else
                new PacketBarcodeCheckTask().execute(scanResult);
        else
            new BarcodeCheckTask().execute(listType, scanResult, selectedOrderLineRef, isLabel, isLocation);
    }

    /**
     * Left empty: this screen takes no action when a label is confirmed.
     */
    @Override
    protected void onLabelConfirmed(boolean isCancel, boolean isLocation) {}

    @Override
    protected void putActivityExtras(Intent activity) {
        activity.putExtra("Caption", hostActivity.getTitle());
        activity.putExtra("Prompt", scanTitle);
        // The barcode extra is read before the null guard below, so it is null when nothing has
        // been scanned yet.
        activity.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        activity.putExtra("Branch", branch);
        activity.putExtra("Sourceindex", sourceIndex);
        activity.putExtra("Stficheref", stFicheRef);
        activity.putExtra("FicheNo", ficheNo);
        activity.putExtra("moduleref", scanMode);
        activity.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        // Creates an empty scan result so the parameter list below can read its fields without a
        // null scanResult.
        if (scanResult == null)
            scanResult = new ScanResult("");

        ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
        restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        restParameters.add(new NameValue("groupCode", groupCode));
        restParameters.add(new NameValue("branch", Integer.toString(branch)));
        restParameters.add(new NameValue("sourceindex", Integer.toString(sourceIndex)));
        restParameters.add(new NameValue("barcode", scanResult.barcode));
        // Unlike BarcodeCheckTask, the partial flag here comes from the partial controller, and
        // isLocation is always sent as true.
        restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        restParameters.add(new NameValue("partialAmount", scanResult.amount));
        restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
        restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
        restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
        restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        restParameters.add(new NameValue("eanSpecode", scanResult.specode));
        restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
        restParameters.add(new NameValue("isLocation", Boolean.toString(true)));
        restParameters.add(new NameValue("locationcode", scanResult.locationCode));
        restParameters.add(new NameValue("isReservedBarcode", Boolean.toString(false)));

        activity.putExtra("Route", "bulksalesorder/barcodecheck");
        // The list goes in as a parcelable extra, so NameValue must be Parcelable for the
        // receiving activity to read it back.
        activity.putParcelableArrayListExtra("RestParameters", restParameters);
    }

    @Override
    protected void deleteBarcode(String barcode) {
        // Uses the same routing rule as onScanConfirmed: a barcode such as PK123 is deleted
        // through the packet route, and an ordinary EAN through the plain one.
        if (barcode.startsWith("PK") || barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet)
            new PacketBarcodeDeleteTask().execute(barcode);
        else
            new BarcodeDeleteTask().execute(barcode);
    }

    /**
     * Left empty: this screen adds no extras for the multi-barcode screen.
     */
    @Override
    protected void putMultiBarcodeExtras(Intent activity) {}

    @Override
    protected void putOrderFicheExtras(Intent activity) {
        activity.putExtra("Stficheref", stFicheRef);
        // The Ficheno extra receives sourceIndex, not the ficheNo field that putActivityExtras
        // sends.
        activity.putExtra("Ficheno", Integer.toString(sourceIndex));
        activity.putExtra("Moduleref", scanMode);
        activity.putExtra("GroupCode", groupCode);
        activity.putExtra("Branch", branch);
        activity.putExtra("Sourceindex", sourceIndex);
        activity.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        if (scanResult == null)
            scanResult = new ScanResult("");

        ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
        restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        restParameters.add(new NameValue("groupCode", groupCode));
        restParameters.add(new NameValue("branch", Integer.toString(branch)));
        restParameters.add(new NameValue("sourceindex", Integer.toString(sourceIndex)));
        restParameters.add(new NameValue("barcode", scanResult.barcode));
        restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
        restParameters.add(new NameValue("partialAmount", scanResult.amount));
        restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
        restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
        restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
        restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        restParameters.add(new NameValue("eanSpecode", scanResult.specode));
        restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
        restParameters.add(new NameValue("isLocation", Boolean.toString(true)));
        restParameters.add(new NameValue("locationcode", scanResult.locationCode));
        restParameters.add(new NameValue("isReservedBarcode", Boolean.toString(false)));
        // A missing item or variant reference is sent as the literal text null, not as an empty
        // value.
        restParameters.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        restParameters.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));

        activity.putExtra("Route", "bulksalesorder/barcodecheck");
        activity.putParcelableArrayListExtra("RestParameters", restParameters);
    }

    @Override
    protected void initViews() {
        // A setting counts as on only when it reads exactly 1; any other stored value leaves the
        // flag false.
        printOnComplete = (ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1);
        printEnabled = (ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place when the base class builds
        // the screen.
        setCompleteVisibility(View.GONE);

        super.onCreate(savedInstanceState);
        // Runs after the base creation so the title reflects groupCode as it stands after
        // super.onCreate.
        updateTitle();
    }

    @Override
    protected void showCompleteDialog() {
        // Opens the completion dialog. The buttons added below attach to this dialog, and
        // DialogHelper.showPendingDialog displays them, so every add call must come between these two
        // calls.
        DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_27, R.drawable.complate);

        // The print button appears only when printing is enabled in the settings. Both the print
        // and the yes button complete the order and differ only in the print flag they send.
        if (printEnabled)
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    new StatusUpdateTask().execute(true);
                    dialog.dismiss();
                }
            });

        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                new StatusUpdateTask().execute(false);
                dialog.dismiss();
            }
        });

        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Aborting closes the dialog without contacting the server, so the order stays
                // open.
                dialog.cancel();
            }
        });

        DialogHelper.showPendingDialog();
    }

    @Override
    protected void reloadOrderLines() {
        new DetailFillTask().execute();
    }

    /**
     * Posts the COMPLETED status for the whole group and closes the screen when the server accepts
     * it.
     */
    protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        @SuppressLint("ResourceAsColor") protected void onPostExecute(ConfigEntry result) {
            // Closes the wait dialog opened in onPreExecute before any result dialog is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success) {
                if (result.data != null) {
                    // The status route answers with a single number rather than an array, so the
                    // payload is read through its text form.
                    int resultCode = Integer.parseInt(result.data.toString());

                    switch (resultCode) {
                        case 0:
                            // A code of 0 hands COMPLETED and the original intent back to the
                            // caller and finishes the activity; any other code shows the matching
                            // error dialog, and the screen stays open.
                            setResult(ResultCodes.COMPLETED, hostActivity.getIntent());
                            finish();
                            break;
                        default:
                            DialogHelper.showResultDialog(hostActivity, resultCode);
                            break;
                    }
                }
            } else {
                // A failed call with no error message shows nothing, and the user stays on the
                // completion state.
                if (result.message != null) {
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            // The only argument is the print flag chosen by the button that started the task.
            boolean print = (Boolean)args[0];

            ConfigEntry result = new ConfigEntry();

            try {
                NameValue[] postParams = new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("status", Integer.toString(OrderStatus.COMPLETED)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("print", Boolean.toString(print))
                };

                result = ApiClient.postForm("bulksalesorder/statusupdate", postParams);
            } catch (Exception ex) { ex.printStackTrace(); result.message = ex.toString(); }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wait dialog is indeterminate and cannot be cancelled, so the user cannot act
            // until onPostExecute dismisses it. The dialog is stored in the shared progressDialog
            // field, where the next task's onPreExecute replaces it.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Removes a packet barcode from the group's order. The server answers with a JSON array whose
     * first element is the result code.
     */
    protected class PacketBarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... args) {
            ConfigEntry result = new ConfigEntry();
            String barcode = args[0];

            try {
                NameValue[] postParams = new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch",  Integer.toString(branch)),
                        new NameValue("sourceindex",  Integer.toString(sourceIndex)),
                        new NameValue("barcode", barcode),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                };

                result = ApiClient.postForm("bulksalesorder/packetbarcodedelete", postParams);
            } catch (Exception ex) { ex.printStackTrace(); result.message = ex.toString(); }

            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor") protected void onPostExecute(ConfigEntry result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // refresh decides whether the scan listener restarts at the end. It is cleared only
            // where an error dialog will restart the listener through its callback, so the
            // listener is never started twice.
            boolean refresh = true;

            if (result.success) {
                ArrayList<BarcodeResult> barcodeResults = new ArrayList<BarcodeResult>();

                if (result.data != null) {
                    JSONArray array = (JSONArray)result.data;
                    try {
                        int resultCode = array.getInt(0);

                        switch (resultCode) {
                            case 0:
                                // Marks the list as out of date for the base class; DetailFillTask
                                // clears this flag after a successful reload.
                                needsRefresh = true;
                                // A one-shot cancel returns to normal mode after a single delete,
                                // while continuous cancel keeps deleting scan after scan.
                                if(cancelController.getMode() == CancelMode.Cancel)
                                    cancelController.setMode(CancelMode.None);
                                else if(cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                                    // Stopping the scan and returning skips the reload and the
                                    // listener restart below, so in continuous cancel mode the
                                    // list is not reloaded after this delete.
                                    launchBarcodeScan();
                                    return;
                                } else
                                    refresh = true;
                                break;
                            case 80:
                                // Code 80 carries a second element with one BARCODE and RESULT
                                // pair per affected barcode, for example [80, [{BARCODE: P1,
                                // RESULT: 3}]]. Without exactly two elements nothing is shown.
                                if (array.length() == 2) {
                                    JSONArray jsonArray = array.getJSONArray(1);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        BarcodeResult barcodeResult = new BarcodeResult();

                                        barcodeResult.barcode = jsonObject.getString("BARCODE");
                                        barcodeResult.result = jsonObject.getInt("RESULT");
                                        barcodeResults.add(barcodeResult);
                                    }
                                    // The errors are shown against the activity's current
                                    // scanResult barcode, not the barcode passed to this task.
                                    showBarcodeErrors(barcodeResults, scanResult.barcode);
                                }
                                refresh = true;
                                break;
                            default:
                                refresh = false;
                                // Any other code shows its error dialog, and closing that dialog
                                // restarts the scan listener.
                                DialogHelper.showResultDialogThen(hostActivity, resultCode, () -> startScanListener());
                                break;
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            } else {
                // A failed call that has no message leaves refresh true, so the listener restarts
                // at once without a dialog.
                if (result.message != null) {
                    refresh = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                }
            }

            // The lines are reloaded after every outcome except the continuous-cancel return,
            // including failures and error codes.
            reloadOrderLines();
            if (refresh)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Removes an ordinary barcode from the group's order; the server answers with a plain number
     * rather than an array.
     */
    protected class BarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... args) {
            ConfigEntry result = new ConfigEntry();
            String barcode = args[0];

            try {
                NameValue[] postParams = new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("barcode", barcode),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref",  scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref",  scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                };

                result = ApiClient.postForm("bulksalesorder/barcodedelete", postParams);
            } catch (Exception ex) { ex.printStackTrace(); result.message = ex.toString(); }

            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor") protected void onPostExecute(ConfigEntry result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean refresh = true;

            if (result.success) {
                if (result.data != null) {
                    // The payload is parsed as a single integer, unlike the array read by the
                    // packet tasks.
                    int resultCode = Integer.parseInt(result.data.toString());

                    switch (resultCode) {
                        case 0:
                            needsRefresh = true;
                            // Same cancel-mode handling as the packet delete: a one-shot cancel is
                            // reset to None, and continuous cancel during a running scan stops
                            // scanning and skips the reload.
                            if(cancelController.getMode() == CancelMode.Cancel)
                                cancelController.setMode(CancelMode.None);
                            else if(cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                                launchBarcodeScan();
                                return;
                            } else
                                refresh = true;
                            break;
                        // Code 5 opens item selection for the current barcode. The listener still
                        // restarts at the end because refresh stays true.
                        case 5:
                            refresh = true;
                            openItemSelectionWithBarcode(scanResult.barcode);
                            break;
                        default:
                            refresh = false;
                            DialogHelper.showResultDialogThen(hostActivity, resultCode, () -> startScanListener());
                            break;
                    }
                }
            } else {
                if (result.message != null) {
                    refresh = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                }
            }

            // The lines are reloaded whatever the outcome, except after the continuous-cancel
            // return above.
            reloadOrderLines();
            if (refresh)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Checks a packet barcode against the group's order. The server answers with an array: the
     * result code first, then details that depend on the code.
     */
    protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... args) {
            // This local scanResult shadows the activity field in the background step, while
            // onPostExecute below reads the activity field.
            ScanResult scanResult = (ScanResult)args[0];

            ConfigEntry result = new ConfigEntry();

            try {
                // The prefix and mode test is repeated here. When it fails no request is sent, and
                // the new ConfigEntry is returned unchanged.
                if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet) {
                    NameValue[] postParams = new NameValue[] {
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("groupCode", groupCode),
                            new NameValue("branch", Integer.toString(branch)),
                            new NameValue("sourceindex", Integer.toString(sourceIndex)),
                            new NameValue("barcode", scanResult.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                    };

                    result = ApiClient.postForm("bulksalesorder/packetbarcodecheck", postParams);
                }
            } catch (Exception ex) { ex.printStackTrace(); result.message = ex.toString(); }

            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor") protected void onPostExecute(ConfigEntry result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean refresh = true;

            if (result.success) {
                ArrayList<BarcodeResult> barcodeResults = new ArrayList<BarcodeResult>();

                if (result.data != null) {
                    JSONArray array = (JSONArray)result.data;
                    try {
                        int resultCode = array.getInt(0);

                        switch (resultCode) {
                            case 0:
                                ArrayList<Integer> logicalRefs = new ArrayList<Integer>();
                                // When sorting is enabled, a second element lists integer logical
                                // references, for example [0, [101, 102]]. Those references open
                                // the transfer dialog, and scanRunning is cleared so the code
                                // below reloads the list instead of stopping the scan.
                                if (sortEnabled)
                                    if (array.length() > 1)
                                    {
                                        JSONArray jsonArray = array.getJSONArray(1);
                                        for (int i = 0; i < jsonArray.length(); i++)
                                            logicalRefs.add(jsonArray.getInt(i));
                                        if (logicalRefs.size() > 0)
                                            startErpTransferDialog(logicalRefs);
                                        // Cleared even when the returned list is empty, as long as
                                        // a second element was present.
                                        scanRunning = false;
                                    }

                                needsRefresh = true;
                                // Unlike the delete tasks, this check does not consult the cancel
                                // mode: any success while a scan is still running stops it and
                                // skips the reload.
                                if(scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                } else
                                    refresh = true;
                                break;
                            case 80:
                                // Same per-barcode error list as in the delete task, shown only
                                // when the array has exactly two elements.
                                if (array.length() == 2) {
                                    JSONArray jsonArray = array.getJSONArray(1);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        BarcodeResult barcodeResult = new BarcodeResult();

                                        barcodeResult.barcode = jsonObject.getString("BARCODE");
                                        barcodeResult.result = jsonObject.getInt("RESULT");
                                        barcodeResults.add(barcodeResult);
                                    }
                                    showBarcodeErrors(barcodeResults, scanResult.barcode);
                                }
                                refresh = true;
                                break;
                            default:
                                refresh = false;
                                DialogHelper.showResultDialogThen(hostActivity, resultCode, () -> startScanListener());
                                break;
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            } else {
                if (result.message != null) {
                    refresh = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                }
            }

            // Reload and restart run for every outcome except the early return on a running scan.
            reloadOrderLines();
            if (refresh)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Checks an ordinary barcode against the group's order. Depending on the server's result code,
     * the response may also describe the product, its units and its locations.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ScanMode listType = (ScanMode)args[0];
            ScanResult scanResult = (ScanResult)args[1];
            // Unboxes the third argument, which onScanConfirmed fills from selectedOrderLineRef.
            int selectedOrderLineIndex = (Integer)args[2];
            // The fourth argument arrives from onScanConfirmed as isLabel and is posted below as
            // isPartial.
            boolean isPartial = (boolean)args[3];
            boolean isLocation = (boolean)args[4];

            ConfigEntry result = new ConfigEntry();

            try {
                NameValue[] postParams = new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("barcode", scanResult.barcode),
                        new NameValue("isPartial", Boolean.toString(isPartial)),
                        new NameValue("partialAmount", scanResult.amount),
                        new NameValue("partialUomref", scanResult.uomRef),
                        new NameValue("partialConvfact1", scanResult.convFact1),
                        new NameValue("partialConvfact2", scanResult.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", scanResult.specode),
                        new NameValue("packetunlink", Boolean.toString(true)),
                        new NameValue("isLocation", Boolean.toString(isLocation)),
                        new NameValue("locationcode", scanResult.locationCode),
                        new NameValue("isReservedBarcode", Boolean.toString(false)),
                        new NameValue("selectedItemref",  scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref",  scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                };

                // Exceptions are logged, and the task returns whatever result was last assigned
                // with their text as its message.
                result = ApiClient.postForm("bulksalesorder/barcodecheck", postParams);
            } catch (Exception ex) { ex.printStackTrace(); result.message = ex.toString(); }

            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor") protected void onPostExecute(ConfigEntry result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean refresh = true;

            if (result.success) {
                if (result.data != null) {
                    JSONArray array = (JSONArray)result.data;
                    try {
                        int resultCode = array.getInt(0);

                        switch (resultCode) {
                            case 0:
                                ArrayList<Integer> logicalRefs = new ArrayList<Integer>();
                                // On success with sorting enabled, the listed logical references
                                // open the transfer dialog, and scanRunning is cleared so the
                                // reload path below runs.
                                if (sortEnabled)
                                    if (array.length() > 1) {
                                        JSONArray jsonArray = array.getJSONArray(1);
                                        for (int i = 0; i < jsonArray.length(); i++)
                                            logicalRefs.add(jsonArray.getInt(i));
                                        if (logicalRefs.size() > 0)
                                            startErpTransferDialog(logicalRefs);
                                        scanRunning = false;
                                    }

                                needsRefresh = true;
                                // Any success while a scan is still running stops the scan and
                                // returns before reloading, as in the packet check.
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                } else
                                    refresh = true;
                                break;
                            // Code 5 opens item selection for the current barcode and then
                            // restarts the listener.
                            case 5:
                                refresh = true;
                                openItemSelectionWithBarcode(scanResult.barcode);
                                break;
                            // Codes 11 and 41 carry the data for an amount entry: [code, product
                            // object, unit array, optional location array]. With fewer than three
                            // elements nothing is shown, and refresh stays true.
                            case 11:
                            case 41:
                                if(array.length() >= 3) {
                                    ProductDetails productDetails = new ProductDetails();
                                    JSONObject jsonObject = array.getJSONObject(1);
                                    // Each product field is copied only when its key is present
                                    // and non-null, so missing keys keep the ProductDetails
                                    // defaults.
                                    if(!jsonObject.isNull("BARCODEKIND"))
                                        productDetails.barcodeKind = (short)jsonObject.getInt("BARCODEKIND");
                                    if(!jsonObject.isNull("BARCODETYPE"))
                                        productDetails.barcodeType = (short)jsonObject.getInt("BARCODETYPE");
                                    if(!jsonObject.isNull("LSTAMOUNT"))
                                        productDetails.lstAmount = jsonObject.getDouble("LSTAMOUNT");
                                    if(!jsonObject.isNull("LWHAMOUNT"))
                                        productDetails.lwhAmount = jsonObject.getDouble("LWHAMOUNT");
                                    if(!jsonObject.isNull("AMOUNTISONE"))
                                        productDetails.amountIsOne = jsonObject.getBoolean("AMOUNTISONE");
                                    if(!jsonObject.isNull("CHECKTYPE"))
                                        productDetails.checkType = jsonObject.getInt("CHECKTYPE");
                                    if(!jsonObject.isNull("LOCATIONOUT"))
                                        productDetails.locationOut = jsonObject.getBoolean("LOCATIONOUT");
                                    if(!jsonObject.isNull("ORDERUOMREF"))
                                        productDetails.orderUomRef = jsonObject.getInt("ORDERUOMREF");
                                    if(!jsonObject.isNull("BARCODE"))
                                        productDetails.barcode = jsonObject.getString("BARCODE");
                                    if(!jsonObject.isNull("ITEMCODE"))
                                        productDetails.itemCode = jsonObject.getString("ITEMCODE");
                                    if(!jsonObject.isNull("ITEMNAME"))
                                        productDetails.itemName = jsonObject.getString("ITEMNAME");

                                    JSONArray unitArray = array.getJSONArray(2);
                                    ArrayList<UnitCodeInfo> unitCodes = new ArrayList<UnitCodeInfo>();
                                    // Builds one UnitCodeInfo per unit row, with the same rule
                                    // that null or missing keys keep their defaults.
                                    for(int i = 0; i < unitArray.length(); i++) {
                                        jsonObject = unitArray.getJSONObject(i);
                                        UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                        if(!jsonObject.isNull("LOGICALREF"))
                                            unitCodeInfo.logicalRef = jsonObject.getInt("LOGICALREF");
                                        if(!jsonObject.isNull("CODE"))
                                            unitCodeInfo.code = jsonObject.getString("CODE");
                                        if(!jsonObject.isNull("MAINUNIT"))
                                            unitCodeInfo.mainUnit = (short)jsonObject.getInt("MAINUNIT");
                                        if(!jsonObject.isNull("CONVFACT1"))
                                            unitCodeInfo.convFact1 = jsonObject.getDouble("CONVFACT1");
                                        if(!jsonObject.isNull("CONVFACT2"))
                                            unitCodeInfo.convFact2 = jsonObject.getDouble("CONVFACT2");
                                        if(!jsonObject.isNull("ORDERUNIT"))
                                            unitCodeInfo.orderUnit = jsonObject.getInt("ORDERUNIT");
                                        if(!jsonObject.isNull("DEFAULTUNIT"))
                                            unitCodeInfo.defaultUnit = jsonObject.getInt("DEFAULTUNIT");
                                        if(!jsonObject.isNull("OAMOUNT"))
                                            unitCodeInfo.oAmount = jsonObject.getDouble("OAMOUNT");
                                        Parcel parcel = Parcel.obtain();
                                        unitCodeInfo.writeToParcel(parcel, 0x00000000);
                                        parcel.recycle();
                                        unitCodes.add(unitCodeInfo);
                                    }

                                    ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
                                    // Locations are read only when a fourth element exists. A
                                    // placeholder entry with logicalRef -1 is added first, so the
                                    // list then holds one more entry than the server returned.
                                    if(array.length() == 4) {
                                        JSONArray locationArray = array.getJSONArray(3);

                                        LocationInfo locationInfo = new LocationInfo();
                                        locationInfo.logicalRef = -1;
                                        locationInfo.code = "Seçiniz..";
                                        locations.add(locationInfo);

                                        for(int i = 0; i < locationArray.length(); i++) {
                                            jsonObject = locationArray.getJSONObject(i);
                                            locationInfo = new LocationInfo();
                                            if(!jsonObject.isNull("LOGICALREF"))
                                                locationInfo.logicalRef = jsonObject.getInt("LOGICALREF");
                                            if(!jsonObject.isNull("CODE"))
                                                locationInfo.code = jsonObject.getString("CODE");
                                            if(!jsonObject.isNull("BARCODE"))
                                                locationInfo.barcode = jsonObject.getString("BARCODE");
                                            if(!jsonObject.isNull("AMOUNT"))
                                                locationInfo.amount = jsonObject.getDouble("AMOUNT");
                                            Parcel parcel = Parcel.obtain();
                                            locationInfo.writeToParcel(parcel, 0x00000000);
                                            parcel.recycle();
                                            locations.add(locationInfo);
                                        }
                                    }

                                        // The amount dialog opens only when there are units and
                                        // one of these holds: the barcode kind requires an amount,
                                        // partial mode is on with a positive list amount, or the
                                        // barcode is a location barcode with a positive list
                                        // amount or at least one real location. For example, a
                                        // location barcode with lstAmount 0 and two returned
                                        // locations gives a list size of 3, which is above 1, so
                                        // the dialog opens.
                                        if(!unitCodes.isEmpty() && (productDetails.barcodeKind == BarcodeKind.AMOUNT_REQUIRED || (partialController.isPartial() && productDetails.lstAmount > 0) || (productDetails.barcodeType == BarcodeType.LOCATION && (productDetails.lstAmount > 0 || locations.size() > 1)))) {
                                        openAmountDialog(true,
                                                productDetails.lstAmount,
                                                productDetails.lwhAmount,
                                                productDetails.barcodeKind,
                                                productDetails.barcodeType,
                                                productDetails.amountIsOne,
                                                productDetails.orderUomRef,
                                                printOnComplete, productDetails.checkType, productDetails.locationOut, unitCodes, locations,
                                                productDetails.barcode,
                                                productDetails.itemCode,
                                                productDetails.itemName);
                                    } else {
                                            DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> startScanListener());
                                            refresh = false;
                                    }
                                }
                                break;
                            // Code 92 carries an object with ITEMREF and VARIANTREF, which select
                            // the item in the barcode mode controller. A missing key raises a
                            // JSONException, which the catch below only logs.
                            case 92:
                                JSONObject jsonObject = array.getJSONObject(1);
                                barcodeModeController.selectItemVariant(jsonObject.getInt("ITEMREF"),
                                        jsonObject.getInt("VARIANTREF"));
                                refresh = true;
                                break;
                            default:
                                refresh = false;
                                DialogHelper.showResultDialogThen(hostActivity, resultCode, () -> startScanListener());
                                break;
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            } else {
                if (result.message != null) {
                    refresh = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                }
            }

            // The lines are reloaded after every outcome except the running-scan return in case 0.
            reloadOrderLines();
            if (refresh)
                startScanListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Loads the group's order lines and rebinds the list view. reloadOrderLines starts this task
     * after every barcode result.
     */
    protected class DetailFillTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        @SuppressLint("ResourceAsColor") protected void onPostExecute(ConfigEntry result) {
            // This task opens no wait dialog of its own, so this dismisses whatever dialog the
            // shared field still holds from an earlier task.
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success) {
                // The old lines are replaced only on success; after a failure the previous list
                // stays on screen.
                orderLines = new ArrayList<OrderLine>();

                if (result.data != null) {
                    JSONArray array = (JSONArray)result.data;
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            OrderLine orderLine = new OrderLine();

                            JSONObject jsonObject = array.getJSONObject(i);
                            if (!jsonObject.isNull("ITEMREF"))
                                orderLine.itemRef = jsonObject.getInt("ITEMREF");
                            if (!jsonObject.isNull("VARIANTREF"))
                                orderLine.variantRef = jsonObject.getInt("VARIANTREF");
                            if (!jsonObject.isNull("CODE"))
                                orderLine.code = jsonObject.getString("CODE");
                            // The whole JSON row is kept on the line, so the adapter can show any
                            // column named in listViewSettings, not only the three parsed fields.
                            orderLine.json = jsonObject;

                            orderLines.add(orderLine);
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }

                // The list is rebuilt, so any previous selection index would point at a different
                // row; -1 clears it.
                selectedIndex = -1;

                JsonDetailAdapter detailAdapter = new JsonDetailAdapter(hostActivity, R.layout.adapter_order_listview, orderLines, listViewSettings);
                detailListView.setAdapter(detailAdapter);

                refreshLayout.setRefreshing(false);

                hideKeyboard();
                // Clears the out-of-date flag that the barcode tasks set before they call
                // reloadOrderLines.
                needsRefresh = false;
            } else {
                refreshLayout.setRefreshing(false);
                if (result.message != null) {
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... args) {
            ConfigEntry result = new ConfigEntry();

            try {
                NameValue[] postParams = new NameValue[] {
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("groupCode", groupCode),
                        new NameValue("branch", Integer.toString(branch)),
                        new NameValue("sourceindex", Integer.toString(sourceIndex)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("reccount", Integer.toString(!showAllItems ? AppSettings.pageSize : 0)),
                        new NameValue("listViewName", listViewName)
                };

                // Exceptions are logged, and the new ConfigEntry is returned to onPostExecute
                // with their text as its message.
                result = ApiClient.postForm("order/detailfillforbulksales", postParams);
            } catch (Exception ex) { ex.printStackTrace(); result.message = ex.toString(); }

            return result;
        }
    }
}
