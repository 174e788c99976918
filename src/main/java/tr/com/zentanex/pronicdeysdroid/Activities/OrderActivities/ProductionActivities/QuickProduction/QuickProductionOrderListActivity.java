/*
 * Lists quick production orders and opens the chosen one. The hook methods each set one shared
 * base-class field: title, transaction code, page, list view name, result code and module type.
 * refreshList starts a LoadOrdersTask. That task posts the list request on a background thread,
 * then on the UI thread turns the returned JSON array into OrderListItem rows and binds them to
 * orderListView through a new JsonAdapter. Choosing a row passes that row's fields, plus the
 * shared fields, to QuickProductionOrderDetailActivity. A new order starts NewOrderWizardActivity
 * instead.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.QuickProduction;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.Intervals;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.model.OrderListItem;
import app.model.Setting;
import app.orders.adapter.JsonAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

public class QuickProductionOrderListActivity extends BaseOrderListActivity {
    @Override
    protected void initSelectors() {
        titleRes = R.string.quick_production;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.productionTrCode;
    }

    @Override
    protected void openNewOrderWizard() {
        Intent activityChangeIntent = new Intent(activity, NewOrderWizardActivity.class);
        // The wizard gets only this boolean flag; no transaction code or title goes with it.
        activityChangeIntent.putExtra("Warehouse", true);
        // The wizard's result comes back to this activity under RequestCodes.NEW_ORDER.
        startActivityForResult(activityChangeIntent, RequestCodes.NEW_ORDER);
    }

    // Quick production orders are opened through openQuickOrderDetail instead.
    @Override
    protected void openOrder(int orderRef, int genderRef, int branchRef, int soorcIndxRef, int sourceRef, String ficheNo, String prompt, String barcodeValue, String groupCodes, int requestCode) {

    }

    @Override
    protected void openSelectedItem() {
        // AdapterView.getItemAtPosition returns null when there is no adapter or the position is
        // negative, so the check below also covers selectedPosition being -1 after an empty load.
        OrderListItem item = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
        if (item != null) {
            // scanPrompt comes from the base class rather than from the row, so every order opened
            // here gets the same prompt.
            openQuickOrderDetail(item.logicalRef, item.branch, item.sourceIndex, item.ficheNo, scanPrompt, item.stcItemsCanBeRead, RequestCodes.orderRequestCode);
        }
    }

    private void openQuickOrderDetail(int orderRef, int branchRef, int soorcIndxRef, String ficheNo, String prompt,
                                      boolean stcItemsCanBeRead, int requestCode) {
        Intent activityChangeIntent = new Intent(activity, QuickProductionOrderDetailActivity.class);

        activityChangeIntent.putExtra("Trcode", trCode);
        // Iocode is filled from pageNumber and Moduleref from resultCode, the values set by
        // initState and initAdapters.
        activityChangeIntent.putExtra("Iocode", pageNumber);
        activityChangeIntent.putExtra("Moduleref", resultCode);
        activityChangeIntent.putExtra("TitleId", titleRes);
        activityChangeIntent.putExtra("Orderficheref", orderRef);
        activityChangeIntent.putExtra("Ficheno", ficheNo);
        activityChangeIntent.putExtra("Prompt", prompt);
        activityChangeIntent.putExtra("Branch", branchRef);
        activityChangeIntent.putExtra("Sourceindex", soorcIndxRef);
        activityChangeIntent.putExtra("StcItemsCanBeRead", stcItemsCanBeRead);

        // The request code comes from the caller; openSelectedItem passes
        // RequestCodes.orderRequestCode.
        startActivityForResult(activityChangeIntent, requestCode);
    }


    @Override
    protected void initViews() {
        moduleType = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initState() {
        pageNumber = ListPaging.firstPage;
    }

    @Override
    protected void initIntentData() {
        listViewName = "QuickProductionOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = PermissionCodes.labelCode;
    }
    @Override
    protected void refreshList() {
        // An AsyncTask instance can be executed only once, so each refresh needs a fresh task.
        new QuickProductionOrderListActivity.LoadOrdersTask().execute();
    }

    protected class LoadOrdersTask extends AsyncTask<Integer, Void, Setting> {
        /**
         * This is set in doInBackground and read in onPostExecute; AsyncTask makes writes from the
         * background step visible to onPostExecute.
         */
        private Exception error;

        @Override
        protected Setting doInBackground(Integer... params) {
            // Starts as an empty Setting, so a non-null object is returned even when the request
            // throws.
            Setting setting = new Setting();

            try {
                // "lgsetref" carries AppSettings.lgSetRef, "terminalref" the selected id,
                // and "filter" is sent as null.
                setting = ApiClient.postWithParams("order/browserfill", new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("terminalref",Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValuePair("trcode", Integer.toString(trCode)),
                        new NameValuePair("filter",null),
                        new NameValuePair("listViewName",listViewName)});
            } catch (Exception ex) {
                // The exception is kept rather than rethrown because only onPostExecute, on the UI
                // thread, can show a dialog.
                error = ex;
                ex.printStackTrace();
            }
            return setting;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            // The dialog is created in onPreExecute; the null check guards the dismiss.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The swipe-refresh spinner is stopped before the error check, so it stops on every
            // outcome.
            refreshLayout.setRefreshing(false);

            if (error != null) {
                DialogHelper.showMessage(activity, R.string.warning, error.toString());
                return;
            }

            // When success is false, the list is left exactly as it was.
            if (result.success) {
                // The old list is replaced before parsing, so rows from an earlier load never mix
                // with new ones.
                items = new ArrayList<OrderListItem>();

                if (result.data != null) {
                    JSONArray jsonArray = (JSONArray) result.data;

                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            OrderListItem item = new OrderListItem();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Rows without LOGICALREF are still listed, just left empty.
                            if (!jsonObject.isNull("LOGICALREF")) {
                                // Branch, source index, fiche number and the read flag are copied
                                // only when LOGICALREF is present. Each one keeps its default when
                                // it is missing or null.
                                item.logicalRef = jsonObject.getInt("LOGICALREF");

                                if (!jsonObject.isNull("BRANCH")) {
                                    item.branch = jsonObject.getInt("BRANCH");
                                }

                                if (!jsonObject.isNull("SOURCEINDEX")) {
                                    item.sourceIndex = jsonObject.getInt("SOURCEINDEX");
                                }

                                if (!jsonObject.isNull("FICHENO")) {
                                    item.ficheNo = jsonObject.getString("FICHENO");
                                }

                                if (!jsonObject.isNull("STCITEMSCANBEREADWITHTERMINAL")) {
                                    // org.json getBoolean accepts a JSON boolean or the strings
                                    // "true"/"false" in any case; any other value throws and ends
                                    // the loop.
                                    item.stcItemsCanBeRead = jsonObject.getBoolean("STCITEMSCANBEREADWITHTERMINAL");
                                }

                                // The whole raw row stays on the item along with the fields picked
                                // out above.
                                item.json = jsonObject;
                            }
                            items.add(item);
                        }
                    } catch (JSONException e) {
                        // A malformed row ends the loop, but the rows added so far are still bound
                        // below.
                        e.printStackTrace();
                    }

                    // Three parsed rows give 0, selecting the first; an empty array gives -1, so
                    // openSelectedItem then opens nothing.
                    selectedPosition = items.size() > 0 ? 0 : -1;

                    // A new adapter is built on every load, using the layout and filters held by
                    // the base class.
                    JsonAdapter itemAdapter = new JsonAdapter(activity, adapterLayoutRes, items, filters);
                    orderListView.setAdapter(itemAdapter);
                } else if (result.message != null) {
                    // With no data, message holds the text to show the user.
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled by the user; only onPostExecute
            // closes it.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
