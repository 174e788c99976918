/*
 * Lets the user search clients by text and pick one from a list. Pressing Enter with at least
 * minSearchLength characters starts ClientFillTask. The task posts the filter to the clientfill
 * endpoint in the background, then on the UI thread turns the returned JSON rows into ItemInfo2
 * items shown through ClientListAdapter. A row click stores its index in selectedPosition, and the
 * three getters read the item at that index from the list's current adapter, giving 0 when there
 * is none.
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

import app.adapters.ClientListAdapter;
import app.orders.model.ConfigEntry;
import app.orders.model.ItemInfo2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.R;

public class ClientSelectionFragment extends BaseSelectionFragment {
    private View rootView;
    private Context context;
    private ProgressDialog progressDialog;
    private EditText searchEditText;
    private ListView selectionListView;
    /**
     * Shorter searches send nothing; for example, "ab" is ignored and "abc" starts a request.
     */
    private int minSearchLength = 3;
    /**
     * Starts at 0 and goes back to 0 (the first row) when a new search replaces the adapter.
     */
    private int selectedPosition;

    private void setListeners() {
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only key-down events pass; without this, Enter's key-up would start a second
                // search for the same press.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN){
                    return keyCode == KeyEvent.KEYCODE_ENTER;
                }

                // Enter is consumed whether or not a search starts; other keys return false and
                // type normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (searchEditText.getText().length() >= minSearchLength) {
                        // A new task is started on each press and earlier tasks keep running, so
                        // the one that finishes last sets the adapter.
                        ClientFillTask task = new ClientFillTask();
                        task.execute(searchEditText.getText().toString());
                    }

                    return true;
                }

                return false;
            }
        });

        selectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                selectedPosition = i;
            }
        });
    }

    private void findViews() {
        searchEditText = rootView.findViewById(R.id.searchEditText);
        selectionListView = rootView.findViewById(R.id.selectionListView);
    }

    public int getSelectedClientRef() {
        // getItemAtPosition gives null while no adapter is set or the list is empty (position -1),
        // and the check below turns that into 0.
        ItemInfo2 selected = (ItemInfo2) selectionListView.getItemAtPosition(selectedPosition);

        if (selected == null)
            return 0;
        else
            return selected.logicalRef;
    }

    public int getSelectedPaymentRef() {
        ItemInfo2 selected = (ItemInfo2) selectionListView.getItemAtPosition(selectedPosition);

        if (selected == null)
            return 0;
        else
            return selected.paymentRef;
    }

    public int getSelectedTradeGroupRef() {
        ItemInfo2 selected = (ItemInfo2) selectionListView.getItemAtPosition(selectedPosition);

        // tradeGroupRef is nullable because onPostExecute sets it only when TRADEGROUPREF is not
        // JSON null; both missing cases map to 0.
        if (selected == null || selected.tradeGroupRef == null)
            return 0;
        else
            return selected.tradeGroupRef;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_selection, container, false);
        context = inflater.getContext();

        findViews();
        setListeners();

        return rootView;
    }

    private class ClientFillTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... strings) {
            ConfigEntry result = new ConfigEntry();

            try {
                // Sends the typed text as filter with reccount 100 and the session's lgSetRef. On
                // any exception, the ConfigEntry created above is returned instead.
                result = ApiClient.postForm("order/clientfill",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("filter", strings[0]),
                                new NameValue("reccount", Integer.toString(100))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success) {
                ArrayList<ItemInfo2> clients = new ArrayList<>();
                JSONArray clientArray = (JSONArray) result.data;

                // A JSONException stops parsing at the bad row, but rows parsed before it are
                // still shown; for example, if the third row lacks CLIENTCODE, the first two
                // appear.
                if (clientArray != null) {
                    try {
                        for (int i = 0; i < clientArray.length(); i++) {
                            ItemInfo2 client = new ItemInfo2();
                            JSONObject clientObj = clientArray.getJSONObject(i);

                            client.logicalRef = clientObj.getInt("LOGICALREF");
                            client.clientCode = clientObj.getString("CLIENTCODE");
                            client.clientName = clientObj.getString("CLIENTNAME");
                            client.paymentRef = clientObj.getInt("PAYMENTREF");

                            if (!clientObj.isNull("TRADEGROUPREF"))
                                client.tradeGroupRef = clientObj.getInt("TRADEGROUPREF");

                            clients.add(client);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // A fresh adapter replaces the old one after each successful search, even when no
                // rows were parsed.
                ClientListAdapter adapter = new ClientListAdapter(context, R.layout.adapter_selection_client, clients);
                selectionListView.setAdapter(adapter);
                selectedPosition = clients.size() > 0 ? 0 : -1;
            } else if (result.message != null)
                DialogHelper.showMessage(context, R.string.warning, result.message);
        }
    }
}
