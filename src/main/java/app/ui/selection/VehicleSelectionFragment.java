/*
 * Lets the user search vehicles by typed text and pick one plate from a list. Pressing Enter in
 * the search box with at least minSearchLength characters starts VehicleSearchTask. That task
 * posts the filter to the server off the UI thread and, when the reply comes back, replaces the
 * list adapter with the plates it found. Tapping a row stores its position in selectedIndex, and
 * getSelectedRef maps that position back to the row's ref.
 */
package app.ui.selection;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.adapters.NameAdapter;
import app.orders.model.ConfigEntry;
import app.orders.model.NamedCode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.R;

public class VehicleSelectionFragment extends BaseSelectionFragment {
    private View rootView;
    private Context context;
    private ProgressDialog progressDialog;

    private EditText searchEditText;
    private ListView selectionListView;

    /**
     * Shortest filter that triggers a search. Enter with fewer characters is still consumed but
     * sends no request, so a single typed letter does nothing.
     */
    private int minSearchLength = 2;
    /**
     * Position of the last tapped row. It starts at 0, so when the list is filled and nothing has
     * been tapped, getSelectedRef reads the first row.
     */
    private int selectedIndex;

    private void setListeners() {
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Pass on every non-down event except Enter's
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return keyCode == KeyEvent.KEYCODE_ENTER;

                // Enter always returns true, so the key never reaches the EditText as input. Other
                // key-down events return false and are typed normally.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform search when the enter key is pressed
                    if (searchEditText.getText().length() >= minSearchLength) {
                        // Each qualifying Enter starts its own task, and the task sends the text
                        // exactly as typed.
                        new VehicleSearchTask()
                                .execute(searchEditText.getText().toString());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        selectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                selectedIndex = position;
            }
        });
    }

    private void findViews() {
        searchEditText = rootView.findViewById(R.id.searchEditText);
        selectionListView = rootView.findViewById(R.id.selectionListView);
    }

    public int getSelectedRef() {
        // Gives 0 when the position yields no item, for example before any search has set an
        // adapter or after one found nothing.
        NamedCode item = (NamedCode) selectionListView.getItemAtPosition(selectedIndex);
        return item == null ? 0 : item.ref;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_selection, container, false);
        context = inflater.getContext();
        findViews();
        setListeners();

        return rootView;
    }


    private class VehicleSearchTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... params) {

            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("order/vehiclefill",
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("filter", params[0]),
                        new NameValue("reccount", Integer.toString(100))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // On success the list is rebuilt from scratch, so a missing or empty array shows an
            // empty list instead of keeping the old rows.
            if (result.success) {
                ArrayList<NamedCode> items = new ArrayList<>();
                JSONArray jsonPlateItems = (JSONArray) result.data;
                if (jsonPlateItems != null) {
                    try {
                        for (int i = 0; i < jsonPlateItems.length(); i++) {
                            NamedCode plateItem = new NamedCode();
                            JSONObject jsonObject = jsonPlateItems.getJSONObject(i);
                            plateItem.ref = jsonObject.getInt("LOGICALREF");
                            plateItem.name = jsonObject.getString("PLATE");
                            // The driver name is read but not kept. A record without DRIVERNAME
                            // is still parsed.
                            jsonObject.optString("DRIVERNAME");
                            items.add(plateItem);
                        }
                    } catch (JSONException jex) {
                        // Records parsed before a malformed one are still put in the list.
                        jex.printStackTrace();
                    }
                }
                NameAdapter plateAdapter = new NameAdapter(context, R.layout.adapter_selection_comboboxitem, items);

                // A new adapter replaces the old one, and selectedIndex goes back to the first row
                // (-1 for an empty list).
                selectedIndex = items.size() > 0 ? 0 : -1;
                selectionListView.setAdapter(plateAdapter);
            } else {
                // On failure the previous list stays, and a warning appears only when the server
                // supplied a message.
                if (result.message != null)
                    DialogHelper.showMessage(context, R.string.warning, result.message);
            }
        }
    }

}
