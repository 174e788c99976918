/*
 * Runs the missing-label check for one order. Each confirmed scan is posted to the
 * missinglabelorder/barcodecheck service in a background task, and the reply decides whether the
 * order lines reload, a result or warning dialog appears, or the scanner listener simply restarts.
 * The remaining hooks fill in the shared order detail base: GS1-128 handling, printing, the sub
 * and partial sections and most menu entries are switched off. putActivityExtras packs the same
 * five request parameters under the same route into an Intent. The base fields scanResult,
 * orderFicheRef and stFicheRef feed both the Intent and the task.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.MissingLabel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import app.model.Setting;
import app.order.base.OrderDetailBaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class MissingLabelOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        listViewName = "MissingLabelOrderDetailActivity-ListView";
    }

    @Override
    protected void initState() {
        parameterRef = 1;
    }

    @Override
    protected void enableGs1128() {
        gs1128Enabled = false;
    }

    @Override
    protected void onScanConfirmed(boolean r21, boolean r22) {
        // The task gets the current scanResult object as its argument, so it posts that barcode
        // even if the field is reassigned before the request runs.
        new BarcodeCheckTask().execute(scanResult);
    }

    @Override
    protected void onLabelConfirmed(boolean r21, boolean r22) {
    }

    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        // Barcode is read before the empty ScanResult fallback below, so with no scan the Barcode
        // extra is null while the barcode rest parameter is an empty string.
        Object current = scanResult;
        String barcode = null;
        if (current != null)
            barcode = ((ScanResult) current).barcode;
        intent.putExtra("Barcode", barcode);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        if (scanResult == null) {
            // This keeps scanResult.barcode readable for the parameter list that follows.
            scanResult = new ScanResult("");
        }
        // These are the same five parameters, in the same order, that BarcodeCheckTask posts;
        // lgsetref and terminalref come from static settings rather than from this activity.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        arrayList.add(new NameValuePair("orderficheref", Integer.toString(super.orderFicheRef)));
        arrayList.add(new NameValuePair("stficheref", Integer.toString(super.stFicheRef)));
        arrayList.add(new NameValuePair("barcode", scanResult.barcode));
        arrayList.add(new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        intent.putExtra("Route", "missinglabelorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", arrayList);
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {
    }


    @Override
    protected void initViews() {
        printOnComplete = false;
        printEnabled = false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // 8 is View.GONE; both visibilities are set before super.onCreate, so they are already in
        // place while the base class's onCreate runs.
        setSubVisibility(8);
        setPartialVisibility(8);
        super.onCreate(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared order detail menu is inflated and every entry this flow does not use is
        // removed; returning true lets the menu show.
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        menu.removeItem(R.id.multiBarcodeMenuItem);
        menu.removeItem(R.id.warehouseAmountMenuItem);
        menu.removeItem(R.id.locationAmountMenuItem);
        menu.removeItem(R.id.unitTotalsMenuItem);
        menu.removeItem(R.id.priceTotalsMenuItem);
        menu.removeItem(R.id.enterDispatchNoMenuItem);
        menu.removeItem(R.id.orderRotaMenuItem);
        menu.removeItem(R.id.orderRotaByFefoFifoMenuItem);
        menu.removeItem(R.id.orderRotaForReservedBarcodes);
        menu.removeItem(R.id.vehicleListMenuItem);
        menu.removeItem(R.id.itemLocationsListMenuItem);
        menu.removeItem(R.id.orderQualityControlImageListMenuItem);
        menu.removeItem(R.id.erpTransferExtensionDialogListMenuItem);
        return true;
    }

    /**
     * Runs the barcode check off the UI thread: onPreExecute shows a progress dialog,
     * doInBackground posts the request, and onPostExecute reads element 0 of the returned JSON
     * array as a result code, where 0 means success.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, Setting> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting serviceResponse) {
            // start records whether the listener should restart at the end; it is cleared whenever
            // a dialog takes over that restart through its callback.
            boolean start = true;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // If the call fails and there is no message, none is shown. Details still
            // reload and the scanner reconnects.
            if (serviceResponse.success) {
                if (serviceResponse.data != null) {
                    JSONArray jSONArray = (JSONArray) serviceResponse.data;
                    try {
                        // If element 0 is missing or not a number, the JSONException is only
                        // logged and the method goes on with start still true, so the lines reload
                        // and the listener restarts.
                        int result = jSONArray.getInt(0);
                        if (result == 0) {
                            needsRefresh = true;
                            // If a scan is in progress, it is stopped and the method returns
                            // early. This skips reloadOrderLines and startScanListener.
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else {
                            // the dialog reconnects the scanner when it is closed
                            start = false;
                            DialogHelper.showResultDialogThen(hostActivity, result, MissingLabelOrderDetailActivity.this::startScanListener);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (serviceResponse.message != null) {
                start = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, serviceResponse.message, MissingLabelOrderDetailActivity.this::startScanListener);
            }
            // Reached on every path except the early return above, including a failed call, a
            // nonzero result code and a JSON error.
            reloadOrderLines();
            if (start) {
                startScanListener();
            }
        }

        @Override
        protected Setting doInBackground(Object... objArr) {
            // This is the ScanResult passed by onScanConfirmed.
            ScanResult scannedBarcode = (ScanResult) objArr[0];
            Setting setting = new Setting();
            try {
                // Any exception yields a fresh Setting with the exception's text as its message, which
                // onPostExecute shows.
                return ApiClient.postWithParams("missinglabelorder/barcodecheck", new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("orderficheref",
                                Integer.toString(MissingLabelOrderDetailActivity.this.orderFicheRef)),
                        new NameValuePair("stficheref", Integer.toString(MissingLabelOrderDetailActivity.this.stFicheRef)),
                        new NameValuePair("barcode", scannedBarcode.barcode),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception e) {
                e.printStackTrace();
                setting.message = e.toString();
                return setting;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so it stays until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
