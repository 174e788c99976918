/*
 * Lets the user search for vehicles by text and pick one from a result list. Pressing Enter in the
 * search field starts a background loader once the text is long enough. The loader posts the
 * filter to the server, turns the JSON rows into Unit items (id and plate) and replaces the list
 * adapter. Tapping a row stores its position, and getSelectedVehicleRef turns that position into
 * the vehicle id, or 0 when no row is there.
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

import app.model.Setting;
import app.model.Unit;
import app.orders.adapter.LabelAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class VehicleSelectionFragment extends TitledFragment
{
    private Context context;
    private View view;
    private EditText searchEditText;
    private ListView resultListView;
    private ProgressDialog progressDialog;
    /**
     * Fewest characters that start a search on Enter. With 2, "A" does nothing and "AB" starts a
     * load.
     */
    private int minSearchLength = 2;
    /**
     * Row last tapped, or reset by each completed search. Before any search it is 0, and the
     * getter then returns 0 because no adapter is set yet.
     */
    private int selectedPosition;

    private void bindListeners()
    {
        // On key-down, Enter either starts a search or is ignored, and in both cases it is
        // consumed so the field gets no newline. Every other key-down returns false.
        searchEditText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                //If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        // Text shorter than minSearchLength is still consumed but starts no
                        // loader. Each qualifying Enter starts a new task, so repeated presses can
                        // run several searches at once.
                        if (searchEditText.getText().length() >= minSearchLength)
                        {
                            VehicleLoader vehicleLoader = new VehicleLoader();
                            vehicleLoader.execute(searchEditText.getText().toString());
                        }
                        return true;
                    }
                }
                else
                {
                    // Non-down events for Enter are reported as handled; other keys pass on.
                    return keyCode == KeyEvent.KEYCODE_ENTER;
                }
                return false;
            }
        });

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Marks the tapped row view as selected and stores its position for
                // getSelectedVehicleRef.
                view.setSelected(true);
                selectedPosition = position;
            }
        });
    }

    private void findViews()
    {
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        resultListView = (ListView) view.findViewById(R.id.selectionListView);
    }

    public int getSelectedVehicleRef()
    {
        // AdapterView gives null for a negative position or a missing adapter. So both the -1 left
        // by an empty search and the state before any search return 0.
        Unit item = (Unit)resultListView.getItemAtPosition(selectedPosition);
        int selectedRef = 0;
        if (item == null)
        {
            selectedRef = 0;
        }
        else
        {
            selectedRef = item.id;
        }
        return selectedRef;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.fragment_selection, container, false);
        this.context = inflater.getContext();
        findViews();
        bindListeners();
        return view;
    }

    private class VehicleLoader extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground(String... params)
        {
            Setting setting = new Setting();
            try
            {
                // Sends the app-wide lgsetref, the typed filter and a fixed record count of 100.
                // An exception is printed and the empty Setting is returned instead.
                setting = ApiClient.postWithParams("order/vehiclefill", new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("filter", params[0]),
                        new NameValuePair("reccount", Integer.toString(100)),
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return setting;
        }

        @Override
        protected void onPostExecute(Setting resultSetting)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (resultSetting.success == true)
            {
                ArrayList<Unit> listVehicles = new ArrayList <>();
                JSONArray jsonArray = (JSONArray)resultSetting.data;
                if (jsonArray != null)
                {
                    try
                    {
                        // Each row's id comes from LOGICALREF and its label from PLATE. A JSON
                        // error ends the loop, but rows already added are kept.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            Unit row = new Unit();
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            row.id = jObject.getInt("LOGICALREF");
                            row.symbol = jObject.getString("PLATE");
                            jObject.getString("DRIVERNAME");

                            listVehicles.add(row);
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                LabelAdapter adapter = new LabelAdapter(context, R.layout.adapter_selection_comboboxitem, listVehicles);
                // Setting the adapter replaces the whole previous result list, not only the rows
                // that changed.
                resultListView.setAdapter(adapter);
                // Back to the first row (none for an empty list) when a new search replaces the list.
                selectedPosition = listVehicles.size() > 0 ? 0 : -1;
            }
            else
            {
                if(resultSetting.message != null)
                    DialogHelper.showMessage(context, R.string.warning, resultSetting.message);
            }
        }
    }
}
