/*
 * Lists the stock amounts of one item variant per location. itemref and variantref come from the
 * intent. A background task posts them, with the session's lgsetRef, to order/itemLocationInfo,
 * and onPostExecute turns the returned JSON array into LocationInfo rows for a
 * LocationInfoAdapter. Pull-to-refresh runs the same task again. The modal progress dialog appears
 * only for the first load from onCreate; refreshes show only the swipe indicator.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.orders.adapter.StockAdapter;
import app.orders.model.ConfigEntry;
import app.model.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemLocationDialogActivity extends AppCompatActivity {

    /**
     * Boxed from getIntExtra, so never null after readIntent; 0 when the extra is missing.
     */
    private Integer itemRef;
    private Integer variantRef;
    private Activity activity;
    private Button backButton;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;

    private void readIntent() {
        Intent intent = getIntent();
        this.itemRef = intent.getIntExtra("itemref", 0);
        this.variantRef = intent.getIntExtra("variantref", 0);
    }

    protected void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe starts a fresh task, and whichever task finishes last sets the
                // adapter.
                loadLocations();
            }
        });
    }

    protected void findViews() {
        backButton = findViewById(R.id.backButton);
        listView = findViewById(R.id.resultListView);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    protected void loadLocations() {
        new LocationAmountsTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);

        activity = this;

        // findViews and readIntent must both run before loadLocations, which reads the views and
        // the two refs; setListeners also needs the views.
        findViews();
        readIntent();
        setListeners();

        activity.setTitle(R.string.location_amounts);
        // Indeterminate and not cancelable; later dismiss calls from refresh runs find it already
        // closed.
        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        loadLocations();
    }

    protected class LocationAmountsTask extends AsyncTask<Integer, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Integer... params) {
            // If postForm throws, this is returned with the exception's text as its message,
            // which onPostExecute shows.
            ConfigEntry response = new ConfigEntry();
            try {
                response = ApiClient.postForm(
                        "order/itemLocationInfo",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("itemref", Integer.toString(ItemLocationDialogActivity.this.itemRef)),
                                new NameValue("variantref", Integer.toString(ItemLocationDialogActivity.this.variantRef))
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry response) {
            // Dismissed first so the spinner goes away on both success and failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (response.success) {
                ArrayList<Tag> locationsList = new ArrayList<>();
                // A successful reply with null data gives an empty list and an empty adapter.
                if (response.data != null) {
                    JSONArray jsonArray = (JSONArray) response.data;
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Tag locationInfo = new Tag();
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            // An entry without LOCATIONREF still adds a LocationInfo, with all
                            // fields left at their defaults.
                            if (!jObject.isNull("LOCATIONREF")) {
                                // Read only to validate the entry; the value itself is not kept
                                jObject.getInt("LOCATIONREF");

                                // Every field is optional; a JSON null keeps the LocationInfo
                                // default.
                                if (!jObject.isNull("CODE")) {
                                    locationInfo.name = jObject.getString("CODE");
                                }
                                if (!jObject.isNull("ISBLOCKED")) {
                                    locationInfo.blocked = jObject.getBoolean("ISBLOCKED");
                                }
                                if (!jObject.isNull("AMOUNT")) {
                                    locationInfo.amount = jObject.getDouble("AMOUNT");
                                }
                                if (!jObject.isNull("UNITCODE")) {
                                    locationInfo.unitCode = jObject.getString("UNITCODE");
                                }
                            }
                            locationsList.add(locationInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                StockAdapter locationInfoAdapter = new StockAdapter(activity, R.layout.adapter_item_location_info, locationsList);
                listView.setAdapter(locationInfoAdapter);
                // Stops the swipe indicator once the new adapter is in place.
                refreshLayout.setRefreshing(false);
            } else {
                // A failure without a message closes the progress dialog, stops the swipe indicator
                // and shows no alert.
                refreshLayout.setRefreshing(false);
                if (response.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, response.message);
                }
            }
        }
    }
}
