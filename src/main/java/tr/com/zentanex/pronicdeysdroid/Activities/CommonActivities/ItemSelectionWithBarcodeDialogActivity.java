/*
 * Shows a list of items that match a barcode and hands the chosen item back to the caller.
 * onCreate reads the "Barcode" extra, wires the buttons and list, shows a blocking progress dialog
 * and starts LoadItemsTask. That task posts the barcode and AppSettings.lgSetRef to
 * "order/itemselection" off the main thread. onPostExecute turns the JSON rows into Item objects,
 * fills the list through ItemAdapter and resets selectedPosition. The OK button then reads the row
 * at selectedPosition and finishes with ResultCodes2.SELECTED, while cancel just finishes.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.orders.adapter.ItemAdapter;
import app.model.Setting;
import app.model.Item;
import app.constants.ResultCodes2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemSelectionWithBarcodeDialogActivity extends AppCompatActivity {

    private Activity activity;
    private Button okButton;
    private Button cancelButton;
    private ListView itemListView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Index of the chosen row. It starts at 0, so the first row is preselected. Each load resets
     * it to 0 when rows came back or to -1 for an empty list, which makes OK do nothing.
     */
    private int selectedPosition = 0;

    private ProgressDialog progressDialog;

    /**
     * Set from the "Barcode" extra and used both in the title and as the request parameter. It is
     * null when the caller sent no such extra.
     */
    private String barcode;

    private void setListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItem();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The highlight is only visual. selectedPosition is what returnSelectedItem reads,
                // so tapping a row changes the choice without closing the dialog.
                view.setSelected(true);
                selectedPosition = position;
            }
        });

        // Pull-to-refresh reruns the same request. The swipe spinner is stopped when any reply
        // arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadItems();
            }
        });

    }

    private void findViews() {
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        itemListView = (ListView) findViewById(R.id.itemListView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }

    private void readIntent() {

        Intent intent = getIntent();
        barcode = intent.getStringExtra("Barcode");
    }

    private void loadItems() {

        // Each call creates a new task, because an AsyncTask instance can execute only once. A
        // pull-to-refresh during a running load starts a second task, and whichever finishes last
        // sets the adapter.
        new LoadItemsTask().execute();
    }

    /**
     * The item is returned only when a row exists at selectedPosition and its itemRef is above 0;
     * otherwise the dialog stays open. itemRef and variantRef are sent back as "Itemref" and
     * "Variantref".
     */
    private void returnSelectedItem() {

        if (selectedPosition >= 0) {

            // getItemAtPosition goes through the adapter. Until the first load has set one, it
            // yields null and OK is ignored.
            Item item = (Item) itemListView.getItemAtPosition(selectedPosition);

            if (item != null && item.itemRef > 0) {

                Intent intent = new Intent();
                intent.putExtra("Itemref", item.itemRef);
                intent.putExtra("Variantref", item.variantRef);

                setResult(ResultCodes2.SELECTED, intent);

                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_selection_with_barcode_dialog);

        activity = this;

        readIntent();

        findViews();
        setListeners();

        // With barcode 8690 the title becomes the select_item text followed by " - 8690". A null
        // barcode is formatted as the text "null", and trim only strips outer whitespace.
        String title = String.format("%1$s - %2$s", getString(R.string.select_item), barcode).trim();
        setTitle(title);

        // The dialog is indeterminate and not cancelable, so the user waits for the first reply.
        // onPostExecute dismisses it, so the first load must start after it is shown.
        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                activity.getResources().getString(R.string.please_wait), true, false);

        loadItems();
    }

    private class LoadItemsTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected Setting doInBackground(Integer... voids) {

            // If the post throws, this freshly created Setting is returned with the exception's
            // text as its message, which onPostExecute shows.
            Setting result = new Setting();
            try {

                // String.format with no arguments returns the path unchanged.
                String url = String.format("order/itemselection");

                result = ApiClient.postWithParams(url, new NameValuePair[]{

                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("barcode", barcode),
                });

            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {

            progressDialog.dismiss();
            refreshLayout.setRefreshing(false);

            // When success is false and message is null, nothing is shown and the list keeps its
            // previous adapter.
            if (result.success) {

                ArrayList<Item> items = new ArrayList<>();

                if (result.data != null) {

                    // The reply's data must be a JSONArray for this cast. Each element is expected
                    // to be an object.
                    JSONArray jsonArray = (JSONArray) result.data;

                    // A JSONException ends the loop but keeps the rows parsed so far. For example,
                    // if the third of five elements is not an object, the first two are still
                    // listed.
                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            Item item = new Item();

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Rows without ITEMREF are skipped. VARIANTREF is left unset when it
                            // is missing or null.
                            if (!jsonObject.isNull("ITEMREF")) {

                                item.itemRef = jsonObject.getInt("ITEMREF");
                                if (!jsonObject.isNull("VARIANTREF"))
                                    item.variantRef = jsonObject.getInt("VARIANTREF");

                                if (!jsonObject.isNull("ITEMCODE"))
                                    item.itemCode = jsonObject.getString("ITEMCODE");

                                if (!jsonObject.isNull("ITEMNAME"))
                                    item.itemName = jsonObject.getString("ITEMNAME");

                                if (!jsonObject.isNull("UNITCODE"))
                                    item.unitCode = jsonObject.getString("UNITCODE");

                                if (!jsonObject.isNull("STLAMOUNT"))
                                    item.amount = jsonObject.getDouble("STLAMOUNT");

                                items.add(item);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                selectedPosition = items.size() > 0 ? 0 : -1;

                ItemAdapter adapter = new ItemAdapter(activity, R.layout.adapter_item, items);
                itemListView.setAdapter(adapter);

                refreshLayout.setRefreshing(false);


            } else if (result.message != null) {

                // This shows both server-reported failures and the exception text that
                // doInBackground stored in message.
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }


}
