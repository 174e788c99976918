/*
 * Lists depot-transfer orders on top of a shared order-list base activity: the init hooks fill in
 * the transaction code, title, list view name, result code and two cached parameters, and
 * openOrder passes an order's references to the depot-transfer detail screen. A scanned barcode
 * reaches submitEntry, which posts it as a fiche number through OrderInsertTask only when the
 * document kind is confirmed or rejected and the result code is the depot-transfer permission
 * code. The task's reply either opens the returned order or shows a dialog. The scanner is then
 * reconnected directly, or connectScanner is handed to that dialog as its follow-up action.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.DialogResult;
import app.constants.Intervals;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.model.Range;
import app.model.Setting;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class DepotTransferOrderListActivity extends BaseOrderListActivity {

    @Override
    protected void openOrder(int orderFicheRef, int stFicheRef, int branch, int sourceIndex, int clientRef, String ficheNo, String prompt, String barcode, String documentNum, int requestCode) {
        // The detail screen receives this list's own settings beside the order references.
        // pageNumber travels under "Iocode" and resultCode under "Moduleref", while documentNum is
        // not forwarded. The detail's result comes back to this activity under the given
        // requestCode.
        Intent i = new Intent(activity, DepotTransferOrderDetailActivity.class);
        i.putExtra("Trcode", trCode);
        i.putExtra("Iocode", pageNumber);
        i.putExtra("Moduleref", this.resultCode);
        i.putExtra("TitleId", titleRes);
        i.putExtra("Orderficheref", orderFicheRef);
        i.putExtra("Stficheref", stFicheRef);
        i.putExtra("Clientref", clientRef);
        i.putExtra("Ficheno", ficheNo);
        i.putExtra("Prompt", prompt);
        i.putExtra("Branch", branch);
        i.putExtra("Sourceindex", sourceIndex);
        i.putExtra("Barcode", barcode);
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void openNewOrderWizard() {
        // The wizard asks for both a source and a target warehouse.
        Intent i = new Intent(activity, NewOrderWizardActivity.class);
        i.putExtra("SourceWarehouse", true);
        i.putExtra("TargetWarehouse", true);
        startActivityForResult(i, RequestCodes.NEW_ORDER);
    }

    @Override
    protected void submitEntry(final String barcode) {
        // Both checks must pass. With any other documentKind, or a resultCode that initAdapters
        // has not set to depotTransferCode, the scan creates no order.
        if ((documentKind == DialogResult.confirmed || documentKind == DialogResult.rejected) &&
                resultCode == PermissionCodes.depotTransferCode) {
            // The dialog is built on the UI thread and kept in the shared field, so
            // OrderInsertTask.onPostExecute can dismiss it.
            runOnUiThread(() -> {
                progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true, false);
            });

            new DepotTransferOrderListActivity.OrderInsertTask().execute(barcode);
        }

        // The field is cleared on every call, so a barcode that fails the check above is simply
        // dropped.
        barcodeEditText.setText(null);
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.depotTransfer;
    }

    @Override
    protected void initSelectors() {
        titleRes = R.string.depot_transfer;
    }

    protected class OrderInsertTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... strings) {

            // Only the first argument is used; submitEntry passes exactly one barcode.
            String barcode = strings[0];

            Setting returnSetting = new Setting();

            // Any exception is reported through the message of the fresh Setting above, so onPostExecute
            // never gets a null result.
            try {
                returnSetting = ApiClient.postWithParams("order/orderficheinsertbydemand",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("ordficheno", barcode),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // getLocalizedMessage can return null, so toString is the fallback. This keeps the
                // message non-null, and the failure branch in onPostExecute can show it.
                returnSetting.message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }

            return returnSetting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean isSucceded = result.success;
            String key = result.message;
            // While this stays true, connectScanner runs once at the end of the method. The
            // branches that open a dialog clear it and give connectScanner to the dialog instead,
            // so the call at the end does not also run.
            boolean callFinished = true;

            if (isSucceded) {
                if (result.data != null) {
                    // The cast expects this endpoint to return a single JSON object. A success
                    // with null data skips parsing and just reconnects the scanner.
                    JSONObject json = (JSONObject) result.data;
                    try {
                        // Range carries the response, a field per column of the same name.
                        // Null keys leave the Range defaults in place.
                        Range range = new Range();

                        // RESULT is read without an isNull check. A missing or null RESULT throws
                        // JSONException, so no order opens and callFinished stays true.
                        range.result = json.getInt("RESULT");

                        if (!json.isNull("ORDERFICHEREF"))
                            range.orderFicheRef = json.getInt("ORDERFICHEREF");

                        if (!json.isNull("STFICHEREF"))
                            range.stFicheRef = json.getInt("STFICHEREF");

                        if (!json.isNull("CLIENTREF"))
                            range.clientRef = json.getInt("CLIENTREF");

                        if (!json.isNull("FICHENO"))
                            range.ficheNo = json.getString("FICHENO");

                        if (!json.isNull("CLIENTNAME"))
                            range.clientName = json.getString("CLIENTNAME");

                        if (!json.isNull("BRANCH"))
                            range.branch = json.getInt("BRANCH");

                        if (!json.isNull("SOURCEINDEX"))
                            range.sourceIndex = json.getInt("SOURCEINDEX");

                        // RESULT 0 or 1 opens the order; any other code is shown to the user
                        if (range.result == 0 || range.result == 1) {
                            // The client name goes in as the prompt, with no barcode or document
                            // number. The detail screen answers under orderByDemand.
                            openOrder(range.orderFicheRef, range.stFicheRef, range.branch, range.sourceIndex, range.clientRef, range.ficheNo, range.clientName, null, null, RequestCodes.orderByDemand);
                        } else {
                            callFinished = false;
                            // For example, RESULT 2 skips the detail screen: the code goes to the
                            // result dialog, with connectScanner as its follow-up action.
                            DialogHelper.showResultDialogThen(activity, range.result, () -> connectScanner());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (key != null) {
                callFinished = false;
                // A failed call with a message is shown as a warning; that message may be
                // exception text from doInBackground. A failure with a null message falls through
                // to the plain reconnect below.
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
            }

            if (callFinished) {
                connectScanner();
            }
        }
    }

    @Override
    protected void initViews() {
        // Both values come from the parameter cache. submitEntry compares documentKind against the
        // confirmed and rejected results.
        this.moduleType = ParameterCache.getParameter(ResultCodes.depotTransferModuleType);
        this.documentKind = ParameterCache.getParameter(ResultCodes.depotTransferDocumentKind);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initState() {
        // openOrder sends this value to the detail screen as "Iocode".
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initIntentData() {
        // Each list screen uses its own name here; the control list uses a different one.
        listViewName = "DepotTransferOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        // resultCode must equal depotTransferCode, or submitEntry never creates orders.
        resultCode = PermissionCodes.depotTransferCode;
    }
}
