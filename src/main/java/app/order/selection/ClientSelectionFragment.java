/*
 * Shows a searchable list of clients and reports which one the user picked. Pressing Enter in the
 * search box with at least three characters starts a background request with the typed text as
 * filter, and the JSON reply is turned into Batch rows shown through a ClientAdapter.
 * selectedIndex is shared state: a row tap writes it, each successful search resets it, and the
 * two getters read the Batch at that position. The getters need onCreateView to have run, because
 * they go through clientListView.
 */
package app.order.selection;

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

import app.model.Batch;
import app.model.Setting;
import app.orders.adapter.ClientAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class ClientSelectionFragment extends TitledFragment {

    private View rootView;
    private Context context;

    private EditText searchEditText;
    private ListView clientListView;

    private ProgressDialog progressDialog;

    /**
     * Enter with fewer characters is still consumed but starts no search.
     */
    private int minSearchLength = 3;
    /**
     * List position the getters read; it starts at 0, follows row taps and is reset after each
     * successful search.
     */
    private int selectedIndex;

    private void setListeners() {
        // Search on Enter once the minimum length is typed
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Any event other than key-down is reported as handled only for Enter.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return i == KeyEvent.KEYCODE_ENTER;
                if (i == KeyEvent.KEYCODE_ENTER) {
                    // For example "abc" (length 3) starts a search, while "ab" only swallows the
                    // Enter.
                    if (searchEditText.getText().length() >= minSearchLength)
                        new ClientSearchTask().execute(searchEditText.getText().toString());
                    // Enter is reported as handled even when too short, so it is not passed on to
                    // the EditText.
                    return true;
                }
                // Other keys return false so the EditText still receives normal typing.
                return false;
            }
        });
        clientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                // Only the position is kept; the Batch is looked up again when a getter is called.
                selectedIndex = i;
            }
        });
    }

    private void findViews() {
        searchEditText = rootView.findViewById(R.id.searchEditText);
        clientListView = rootView.findViewById(R.id.selectionListView);
    }

    public int getSelectedClientId() {
        // AdapterView.getItemAtPosition returns null when no adapter is set yet or the position is
        // negative, so before any search, or after an empty one, this returns 0.
        Batch client = (Batch) clientListView.getItemAtPosition(selectedIndex);
        return client == null ? 0 : client.id;
    }

    public int getSelectedClientPaymentRef() {
        Batch client = (Batch) clientListView.getItemAtPosition(selectedIndex);
        // The size field holds the PAYMENTREF read from the server reply, not a count.
        return client == null ? 0 : client.size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_selection, container, false);
        context = inflater.getContext();

        // findViews must run before setListeners, since the listeners are attached to the views it
        // looks up.
        findViews();
        setListeners();

        return rootView;
    }

    /**
     * doInBackground runs off the UI thread and onPostExecute runs on it, so all view updates
     * happen in onPostExecute.
     */
    private class ClientSearchTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... strings) {
            // If the post throws, this fresh Setting is returned and onPostExecute handles it like
            // any other reply.
            Setting result = new Setting();
            try {
                // Sends the setting ref from AppSettings, the typed text as filter and a reccount
                // of 100.
                NameValuePair[] nameValuePairs = new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("filter", strings[0]),
                        new NameValuePair("reccount", Integer.toString(100))
                };
                result = ApiClient.postWithParams("order/clientfill", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Setting setting) {
            if (progressDialog != null) progressDialog.dismiss();
            // On failure the previous adapter and selectedIndex are left untouched.
            if (setting.success) {
                ArrayList<Batch> clients = new ArrayList<>();
                JSONArray jsonArray = (JSONArray) setting.data;
                if (jsonArray != null) {
                    // A JSONException stops parsing at the bad row; rows read before it are still
                    // shown.
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Batch client = new Batch();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            client.id = jsonObject.getInt("LOGICALREF");
                            client.code = jsonObject.getString("CLIENTCODE");
                            client.name = jsonObject.getString("CLIENTNAME");
                            client.size = jsonObject.getInt("PAYMENTREF");
                            clients.add(client);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The adapter is replaced even with an empty list, which clears earlier results.
                ClientAdapter clientAdapter = new ClientAdapter(context, R.layout.adapter_selection_client, clients);
                clientListView.setAdapter(clientAdapter);
                // Five results give 0 so the first row is preselected; none give -1 so both
                // getters return 0.
                selectedIndex = clients.size() > 0 ? 0 : -1;
            } else {
                // A failed reply without a message shows nothing to the user.
                if (setting.message != null)
                    DialogHelper.showMessage(context, R.string.warning, setting.message);
            }
        }
    }

}
