/*
 * Shows one autocomplete picker of trade groups loaded from the server and reports which group was
 * picked. onCreateView inflates the layout, binds the views, builds the AutoCompleteBinder, shows
 * a blocking progress dialog and starts LoadTradeGroupsTask. That task posts the session's
 * lgSetRef in the background. Back on the UI thread it fills the binder with a leading ref-0 entry
 * followed by the server rows. A ref passed in earlier through setSelectedGroupRef decides which
 * row starts selected, and getSelectedGroupRef reads the choice back, with 0 meaning none.
 */
package app.ui.selection;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.orders.model.ConfigEntry;
import app.orders.model.TextItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AutoCompleteBinder;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.SpinnerAutoCompleteTextView;
import tr.com.zentanex.pronicdeysdroid.R;

public class TradeGroupFragment extends BaseSelectionFragment {
    private View rootView;

    private Context context;
    private ProgressDialog progressDialog;

    private AutoCompleteBinder<TextItem> tradeGroupSelector;
    private LinearLayout tradeGroupLayout;
    private SpinnerAutoCompleteTextView tradeGroupSpinner;

    /**
     * Ref to preselect when the groups arrive. It is read only in onPostExecute, so it must be set
     * before the load finishes. It defaults to 0, which matches the leading placeholder.
     */
    private int selectedGroupRef;

    private void createSelector() {
        // Label rule for each entry: the ref-0 placeholder shows the localized select prompt
        // instead of its empty code and description, and every other item shows its code and
        // description joined by a bar.
        tradeGroupSelector = new AutoCompleteBinder<>(tradeGroupSpinner,
                tradeGroupLayout, item ->
                        item.ref == 0 ? context.getString(R.string.select)
                                : String.format("%1s | %2s", item.code, item.description));
    }

    private void findViews() {
        tradeGroupLayout = rootView.findViewById(R.id.tradeGroupsLinearLayout);
        tradeGroupSpinner = rootView.findViewById(R.id.tradeGroupsSpinner);
    }

    public void setSelectedGroupRef(int groupRef) {
        selectedGroupRef = groupRef;
    }

    /**
     * Returns 0 both before the selector exists and when nothing is picked, so callers cannot tell
     * those cases apart from a choice of the ref-0 placeholder.
     */
    public int getSelectedGroupRef() {
        TextItem group = tradeGroupSelector == null ? null
                : tradeGroupSelector.getSelected();
        return group == null ? 0 : group.ref;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tradegroup_selection, container, false);
        context = inflater.getContext();
        findViews();
        createSelector();
        tradeGroupLayout.setBackgroundResource(R.drawable.border_style);
        // The dialog is indeterminate and not cancelable, so the screen stays blocked until
        // LoadTradeGroupsTask or onDestroyView dismisses it.
        progressDialog = ProgressDialog.show(context,
                context.getResources().getString(R.string.loading),
                context.getResources().getString(R.string.please_wait), true, false);
        new LoadTradeGroupsTask().execute();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The dropdown and dialog are closed here because the loading task may still be running.
        // Clearing rootView lets a late onPostExecute see that its view is gone.
        tradeGroupSpinner.dismissDropDown();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        rootView = null;
        super.onDestroyView();
    }

    private class LoadTradeGroupsTask extends AsyncTask<String, Void, ConfigEntry> {
        /**
         * Captures the view that is current when the task is created, so onPostExecute can drop
         * results meant for a destroyed or recreated view.
         */
        private final View fragmentView = rootView;

        @Override
        protected ConfigEntry doInBackground(String... strings) {
            // This entry is what comes back if postForm throws, with the exception text as its
            // message.
            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("order/tradegroupfill",
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry entry) {
            // Returns before touching the dialog or the selector if the fragment is detached or
            // its view was replaced.
            if (!isAdded() || rootView != fragmentView) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (entry.success) {
                ArrayList<TextItem> items = new ArrayList<>();

                // The placeholder with ref 0 always sits at index 0, so an unmatched preselection
                // or an empty server list still leaves one selectable entry.
                TextItem allGroup = new TextItem();
                allGroup.ref = 0;
                allGroup.code = "";
                allGroup.description = "";
                items.add(allGroup);

                JSONArray jsonTradeGroups = (JSONArray) entry.data;
                // Example: with selectedGroupRef 7 and server rows with refs 3, 7 and 9, the ref-7
                // row lands at list index 2 after the placeholder, so selectedIndex becomes 2.
                // With no match it stays 0.
                int selectedIndex = 0;
                if (jsonTradeGroups != null) {
                    try {
                        for (int i = 0; i < jsonTradeGroups.length(); i++) {
                            TextItem tradeGroup = new TextItem();
                            JSONObject jsonObject = jsonTradeGroups.getJSONObject(i);
                            tradeGroup.ref = jsonObject.getInt("LOGICALREF");
                            tradeGroup.code = jsonObject.getString("GCODE");
                            tradeGroup.description = jsonObject.getString("GDEF");
                            items.add(tradeGroup);
                            if (selectedGroupRef == tradeGroup.ref) {
                                selectedIndex = items.size() - 1;
                            }
                        }
                    } catch (JSONException jex) {
                        // A malformed row ends the loop, but the placeholder and any rows parsed
                        // before it are still shown.
                        jex.printStackTrace();
                    }
                }
                tradeGroupSelector.setItems(items, selectedIndex);
            } else if (entry.message != null) {
                DialogHelper.showMessage(context, R.string.warning, entry.message);
            }
        }
    }

}
