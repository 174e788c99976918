/*
 * Shows item transfer orders and replaces the base class's loading and opening steps.
 * LoadOrdersTask posts the session, terminal, transaction code and list name to order/browserfill
 * on a background thread. It turns each returned JSON row into a OrderListItem in the shared items list
 * and binds that list to listView. openSelectedItem reads the OrderListItem at selectedIndex and sends
 * its reference, branch, source index and fiche number to ItemTransferOrderDetailActivity through
 * the private startDetailActivity overload. Because loadOrders must fill items first,
 * selectedIndex only points at a real row after the task finishes.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.ItemTransfer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.adapters.JsonListAdapter;
import app.barcode.base.BaseOrderListActivity;
import app.orders.enums.CheckTypes;
import app.orders.enums.RequestCodes;
import app.orders.enums.ScanSettings;
import app.orders.model.ConfigEntry;
import app.model.OrderListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemTransferOrderListActivity extends BaseOrderListActivity {
    @Override
    protected void initSelectors() {
        titleRes = R.string.item_transfer;
    }

    @Override
    protected void initHeader() {
        trCode = CheckTypes.itemTransfer;
    }

    @Override
    protected void openSelectedItem() {
        OrderListItem o;
        // selectedIndex is -1 when the last load returned no rows. The null check below guards
        // against a missing row.
        o = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);

        if (o != null) {
            // The prompt is scanTitle and the request code is always RequestCodes.detail, so
            // results from this path come back under that code.
            startDetailActivity(o.logicalRef, o.branch, o.sourceIndex, o.ficheNo, scanPrompt, RequestCodes.detail);
        }
    }

    /**
     * This overload takes the fields that LoadOrdersTask stores on OrderListItem, including
     * sourceIndex, which the base signature does not carry.
     */
    private void startDetailActivity(int orderficheref, int branch, int sourceIndex, String ficheno, String stypename, int requestCode) {
        Intent intent = new Intent(activity, ItemTransferOrderDetailActivity.class);
        intent.putExtra("Trcode", trCode);
        intent.putExtra("Iocode", pageNumber);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("TitleId", titleRes);
        intent.putExtra("Orderficheref", orderficheref);
        intent.putExtra("Ficheno", ficheno);
        intent.putExtra("Prompt", stypename);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        startActivityForResult(intent, requestCode);
    }

    // Item transfer orders are opened through openSelectedItem instead.
    @Override
    protected void openOrder(int orderficheref, int stficheref, int branch, int tracking, int clientref, String ficheno, String prompt, String barcode, String plateno, int requestCode) {

    }

    @Override
    protected void initViews() {
        // This screen reads no setting: settingsValue is fixed at 0 and paging restarts at the
        // first page.
        moduleType = 0;
        documentKind = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void refreshList() {
        // The load runs on an AsyncTask, so the list is empty until onPostExecute binds the
        // adapter.
        new LoadOrdersTask().execute();
    }

    @Override
    protected void openNewOrderWizard() {
        Intent intent = new Intent(activity, NewOrderWizardActivity.class);
        intent.putExtra("Warehouse", true);
        startActivityForResult(intent, RequestCodes.NEW_ORDER);
    }

    @Override
    protected void initState() {
        pageNumber = ScanSettings.ioCode;
    }

    @Override
    protected void initIntentData() {
        listViewName = "ItemTransferOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = 130;
    }

    protected class LoadOrdersTask extends AsyncTask<Integer, Void, ConfigEntry> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, so it blocks the screen until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected ConfigEntry doInBackground(Integer... params) {
            // If postForm throws, the exception's text is set as the entry's message, which
            // onPostExecute shows.
            ConfigEntry settingsEntry = new ConfigEntry();

            try {
                // The filter is sent with a null value, so the server receives no filter text. The
                // trcode is the item transfer check type.
                settingsEntry = ApiClient.postForm("order/browserfill", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("trcode", Integer.toString(trCode)),
                        new NameValue("filter", null),
                        new NameValue("listViewName", listViewName)
                });
            } catch (Exception e) {
                e.printStackTrace();
                settingsEntry.message = e.toString();
            }
            return settingsEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            refreshLayout.setRefreshing(false);
            // An unsuccessful result returns early, which leaves the previous items and adapter on
            // screen.
            if (result.success == false) {
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
                return;
            }
            items = new ArrayList<>();
            if (result.data != null) {
                // The cast requires data to be a JSONArray; any other type throws
                // ClassCastException here.
                JSONArray array = (JSONArray) result.data;
                try {
                    for (int i = 0; i < array.length(); i++) {
                        OrderListItem item = new OrderListItem();
                        JSONObject jItem = array.getJSONObject(i);
                        // A row without LOGICALREF is still added, but all its fields stay at
                        // their defaults. For example, three rows where the second lacks
                        // LOGICALREF give three items, and the second has no json.
                        if (!jItem.isNull("LOGICALREF")) {
                            item.logicalRef = jItem.getInt("LOGICALREF");
                            if (!jItem.isNull("BRANCH"))
                                item.branch = jItem.getInt("BRANCH");
                            if (!jItem.isNull("SOURCEINDEX"))
                                item.sourceIndex = jItem.getInt("SOURCEINDEX");
                            if (!jItem.isNull("FICHENO"))
                                item.ficheNo = jItem.getString("FICHENO");
                            item.json = jItem;
                        }
                        items.add(item);
                    }
                } catch (JSONException e) {
                    // A malformed row ends the loop, and the rows parsed before it are still
                    // shown.
                    e.printStackTrace();
                }

                // The first row is pre-selected, so with two rows selectedIndex becomes 0; an
                // empty result gives -1.
                selectedPosition = items.size() > 0 ? 0 : -1;
                // layoutId and listFields come from the base class and decide how each OrderListItem is
                // drawn.
                JsonListAdapter adapter = new JsonListAdapter(activity, adapterLayoutRes, items, filters);
                orderListView.setAdapter(adapter);

            } else if (result.message != null) {
                // The alert appears only when data is null and the server sent a message. If both
                // are null, nothing is shown.
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }
}
