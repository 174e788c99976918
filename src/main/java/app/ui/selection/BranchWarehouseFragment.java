/*
 * Lets the user pick a branch and a warehouse from two typeable dropdowns filled from the server,
 * with an optional lock checkbox. onCreateView clears both choices, disables the warehouse field,
 * shows a blocking dialog and starts the loads. When the WAREHOUSES_BY_BRANCH setting is 1,
 * warehouses load only after a branch is chosen; otherwise both lists load at once. selectedBranch
 * and selectedWarehouse hold the real choices, and listeners and getters clear them whenever the
 * field text stops matching the formatted item. requestCounter tags each warehouse load so that
 * only the newest reply is applied.
 */
package app.ui.selection;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.orders.enums.KeyCodes;
import app.orders.model.ConfigEntry;
import app.model.Flags;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.SpinnerAutoCompleteTextView;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class BranchWarehouseFragment extends BaseSelectionFragment {
    private View rootView;

    private Context context;
    private ProgressDialog progressDialog;
    private int pendingLoads;

    private LinearLayout branchLayout, warehouseLayout;
    private SpinnerAutoCompleteTextView branchSpinner, warehouseSpinner;

    /**
     * The items actually chosen for each field. Null means no choice, even if the field still
     * shows text.
     */
    private Flags selectedBranch, selectedWarehouse;
    /**
     * Incremented by every warehouse reset and every new LoadWarehousesTask. A task applies its
     * reply only if its own id still equals this value.
     */
    private int requestCounter;

    /**
     * True while the code itself writes field text, so the TextWatcher does not mistake that write
     * for user typing and clear the choice.
     */
    private boolean ignoreTextChange;
    /**
     * Set from settings in onCreateView. When true, the warehouse list belongs to one branch and
     * is reloaded whenever the chosen branch changes.
     */
    private boolean branchLinked;

    private CheckBox lockCheckBox;

    /**
     * A value of 2 sends isSource=false to both loads, and any other value sends true. It must be
     * set before onCreateView because the tasks read it in the background.
     */
    private int usageMode;
    /**
     * Must be set before onCreateView; when it is false, the lock checkbox is hidden.
     */
    private boolean lockAllowed;

    public void setUsageMode(int usageMode) {
        this.usageMode = usageMode;
    }

    public void setLockAllowed(boolean lockAllowed) {
        this.lockAllowed = lockAllowed;
    }

    /**
     * Passing false to setText suppresses filtering, so no dropdown opens. A null item writes an
     * empty string.
     */
    private void setSpinnerSelection(SpinnerAutoCompleteTextView spinner,
                                     Flags item) {
        ignoreTextChange = true;
        spinner.setText(formatItem(item), false);
        ignoreTextChange = false;
    }

    /**
     * Drops the stored choice when the field text differs from its formatted form. Example: branch
     * nr 3 named Main shows as "(3) Main"; if the user edits that to "(3) Mai", the branch is
     * cleared, a linked warehouse list is emptied and the field is blanked. A null spinner, which
     * happens before the views exist, returns at once.
     */
    private void clearIfChanged(SpinnerAutoCompleteTextView spinner,
                                boolean branchField) {
        if (spinner == null) {
            return;
        }

        Flags selectedItem = branchField ? selectedBranch : selectedWarehouse;
        if (selectedItem != null && formatItem(selectedItem).contentEquals(spinner.getText())) {
            return;
        }

        if (branchField) {
            selectedBranch = null;
            if (branchLinked) {
                resetWarehouses();
            }
        } else {
            selectedWarehouse = null;
        }

        setSpinnerSelection(spinner, null);
        spinner.dismissDropDown();
    }

    /**
     * The same string is used for rows, field text, filtering and the comparison in
     * clearIfChanged, so all of these stay consistent only while they all use this method.
     * Example: nr 12 and name Depot give "(12) Depot".
     */
    private static String formatItem(Flags item) {
        return item == null ? "" : String.format("(%1d) %2s", item.level, item.name);
    }

    private void attachListeners(SpinnerAutoCompleteTextView spinner,
                                 boolean branchField) {
        // When focus leaves the field without a dropdown pick, leftover text that matches no
        // stored choice is wiped.
        spinner.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus || spinner.isPerformingCompletion()) {
                return;
            }
            clearIfChanged(spinner, branchField);
        });

        spinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Skips text written by setSpinnerSelection or by a dropdown completion, so only
                // real typing reaches the clearing below.
                if (ignoreTextChange || spinner.isPerformingCompletion()) {
                    return;
                }

                // Any typed edit drops the choice at once, while the typed text stays until
                // clearIfChanged runs.
                if (branchField && selectedBranch != null) {
                    selectedBranch = null;
                    if (branchLinked) {
                        resetWarehouses();
                    }
                } else if (!branchField && selectedWarehouse != null) {
                    selectedWarehouse = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Incrementing requestCounter first makes any warehouse load still in flight discard its
     * reply. The field is then emptied, given an empty adapter and disabled until a load fills it.
     */
    private void resetWarehouses() {
        requestCounter++;
        selectedWarehouse = null;
        warehouseSpinner.dismissDropDown();
        warehouseSpinner.setEnabled(false);
        warehouseSpinner.setAdapter(new SelectionAdapter(new ArrayList<>()));
        setSpinnerSelection(warehouseSpinner, null);
    }

    private void setupListeners() {
        branchSpinner.setOnItemClickListener((parent, view, position, id) -> {
            Flags branch = (Flags) parent.getItemAtPosition(position);
            // Picking the branch that is already chosen (same nr) does not reload warehouses.
            boolean branchChanged = selectedBranch == null || selectedBranch.level != branch.level;
            selectedBranch = branch;
            setSpinnerSelection(branchSpinner, selectedBranch);
            if (branchLinked && branchChanged) {
                // The reset runs before the new task is built, so the task's requestId, taken at
                // construction, is the newest counter value.
                resetWarehouses();
                new LoadWarehousesTask().execute();
            }
        });

        warehouseSpinner.setOnItemClickListener((parent, view, position, id) -> {
            selectedWarehouse = (Flags) parent.getItemAtPosition(position);
            setSpinnerSelection(warehouseSpinner, selectedWarehouse);
        });

        // Tapping the surrounding layout opens the full list instead of only the filtered matches.
        branchLayout.setOnClickListener(v -> branchSpinner.showAllItems());
        warehouseLayout.setOnClickListener(v -> warehouseSpinner.showAllItems());
        attachListeners(branchSpinner, true);
        attachListeners(warehouseSpinner, false);
    }

    private void findViews() {
        branchLayout = rootView.findViewById(R.id.branchesLinearLayout);
        warehouseLayout = rootView.findViewById(R.id.warehousesLinearLayout);
        branchSpinner = rootView.findViewById(R.id.branchesSpinner);
        warehouseSpinner = rootView.findViewById(R.id.warehousesSpinner);
        lockCheckBox = rootView.findViewById(R.id.lockBranchWarehouseCheckBox);
    }


    /**
     * This getter and the three below first run clearIfChanged, so text typed after a pick but
     * never confirmed yields no choice: -1 for a ref and null for a name.
     */
    public int getSelectedBranchRef() {
        clearIfChanged(branchSpinner, true);
        return selectedBranch == null ? -1 : selectedBranch.level;
    }

    public boolean isLockChecked() {
        return lockCheckBox.isChecked();
    }

    public String getSelectedBranchName() {
        clearIfChanged(branchSpinner, true);
        return selectedBranch == null ? null : selectedBranch.name;
    }

    public String getSelectedWarehouseName() {
        clearIfChanged(warehouseSpinner, false);
        return selectedWarehouse == null ? null : selectedWarehouse.name;
    }

    public int getSelectedWarehouseRef() {
        clearIfChanged(warehouseSpinner, false);
        return selectedWarehouse == null ? -1 : selectedWarehouse.level;
    }

    public int getUsageMode() {
        return usageMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_warehouse_selection, container, false);
        context = inflater.getContext();
        findViews();
        setupListeners();

        // Both choices start empty, and resetWarehouses keeps the warehouse field disabled until a
        // list arrives.
        selectedBranch = null;

        resetWarehouses();

        branchLayout.setBackgroundResource(R.drawable.border_style);
        warehouseLayout.setBackgroundResource(R.drawable.border_style);
        // One dialog is shared by both loads, and the last load to finish dismisses it.
        progressDialog = ProgressDialog.show(context,
                context.getResources().getString(R.string.loading),
                context.getResources().getString(R.string.please_wait), true, false);

        // Must be set before the tasks start. LoadWarehousesTask reads it for its request, and
        // LoadBranchesTask uses it to decide whether to start a warehouse load.
        branchLinked = ParameterCache.getParameter(KeyCodes.WAREHOUSES_BY_BRANCH) == 1;
        pendingLoads = branchLinked ? 1 : 2;
        new LoadBranchesTask().execute();
        if (!branchLinked) {
            new LoadWarehousesTask().execute();
        }
        if(!lockAllowed) {
            lockCheckBox.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Nulling rootView makes every pending task's captured view stale, so any reply that
        // arrives later is dropped.
        branchSpinner.dismissDropDown();
        warehouseSpinner.dismissDropDown();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        rootView = null;
        super.onDestroyView();
    }

    /**
     * Shared filterable adapter for branch and warehouse selections.
     */
    private class SelectionAdapter extends ArrayAdapter<Flags> {
        /**
         * allItems keeps the full list for filtering; visibleItems is what the dropdown currently
         * shows, and publishResults replaces it.
         */
        private final ArrayList<Flags> allItems;
        private ArrayList<Flags> visibleItems;

        SelectionAdapter(ArrayList<Flags> items) {
            // The superclass gets an empty list because getCount, getItem and getView read
            // visibleItems instead. Both lists are copies of the given items.
            super(context, R.layout.adapter_selection_comboboxitem, new ArrayList<>());
            allItems = new ArrayList<>(items);
            visibleItems = new ArrayList<>(items);
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Flags getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The row layout must contain nameTextView.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_selection_comboboxitem, parent, false);
            }
            TextView nameTextView = convertView.findViewById(R.id.nameTextView);
            nameTextView.setText(formatItem(getItem(position)));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use the same view and text as normal rows.
            return getView(position, convertView, parent);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private final Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Turns a picked item into the same formatted text that clearIfChanged later
                // compares against.
                return formatItem((Flags) resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test on the formatted text. Example:
                // the query "12" matches both "(12) Depot" and "(3) Lot 12". A null or blank query
                // returns every item.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                ArrayList<Flags> matches = new ArrayList<>();

                for (Flags item : allItems) {
                    if (query.isEmpty()
                            || formatItem(item).toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(item);
                    }
                }

                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, where replacing the list and notifying the adapter
                // refreshes the open dropdown.
                visibleItems = (ArrayList<Flags>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private class LoadWarehousesTask extends AsyncTask<String, Void, ConfigEntry> {
        /**
         * These fields are set when the task is built on the UI thread, so the view, the branch
         * ref and the request id are fixed before doInBackground runs. getSelectedBranchRef also
         * clears a branch whose text was edited, in which case -1 is captured.
         */
        private final View fragmentView = rootView;
        private final int branchRef = getSelectedBranchRef();
        /**
         * The pre-increment makes this task the newest load; any later reset or load makes it
         * stale.
         */
        private final int requestId = ++requestCounter;

        @Override
        protected ConfigEntry doInBackground(String... strings) {
            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("order/warehousefill",
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("divisnr", branchLinked ? Integer.toString(branchRef) : "null"),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("isSource", Boolean.toString(getUsageMode() != 2))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry entry) {
            // Drops the reply if the fragment is detached, its view was replaced, or a newer reset
            // or load has overtaken this request.
            if (!isAdded() || rootView != fragmentView || requestId != requestCounter) {
                return;
            }

            if (--pendingLoads <= 0 && progressDialog != null) {
                progressDialog.dismiss();
            }

            if (entry.success) {
                ArrayList<Flags> items = new ArrayList<>();
                JSONArray jsonWarehouses = (JSONArray) entry.data;

                if (jsonWarehouses != null) {
                    try {
                        for (int i = 0; i < jsonWarehouses.length(); i++) {
                            Flags warehouse = new Flags();
                            JSONObject jsonObject = jsonWarehouses.getJSONObject(i);
                            warehouse.level = (short) jsonObject.getInt("NR");
                            warehouse.name = jsonObject.getString("NAME");
                            warehouse.checkedFirst = jsonObject.getBoolean("ISSOURCE");
                            warehouse.checkedSecond = jsonObject.getBoolean("ISDEST");
                            warehouse.checkedThird = jsonObject.getBoolean("ISDEFAULT");
                            items.add(warehouse);
                        }
                    } catch (JSONException jex) {
                        // Records parsed before a malformed one are still offered.
                        jex.printStackTrace();
                    }
                }

                warehouseSpinner.setAdapter(new SelectionAdapter(items));
                // The first warehouse becomes the default choice. An empty list leaves no choice,
                // and the line below keeps the field disabled.
                selectedWarehouse = items.isEmpty() ? null : items.get(0);
                setSpinnerSelection(warehouseSpinner, selectedWarehouse);
                warehouseSpinner.setEnabled(!items.isEmpty());
            } else if (entry.message != null) {
                DialogHelper.showMessage(context, R.string.warning, entry.message);
            }
        }
    }

    private class LoadBranchesTask extends AsyncTask<String, Void, ConfigEntry> {
        private final View fragmentView = rootView;

        @Override
        protected ConfigEntry doInBackground(String... strings) {
            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("order/branchfill",
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("isSource", Boolean.toString(getUsageMode() != 2))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry entry) {
            // There is no request-id check here, because only onCreateView starts a branch load.
            if (!isAdded() || rootView != fragmentView) {
                return;
            }

            if (--pendingLoads <= 0 && progressDialog != null) {
                progressDialog.dismiss();
            }

            if (entry.success) {
                ArrayList<Flags> items = new ArrayList<>();
                JSONArray jsonBranches = (JSONArray) entry.data;

                if (jsonBranches != null) {
                    try {
                        for (int i = 0; i < jsonBranches.length(); i++) {
                            Flags branch = new Flags();
                            JSONObject jsonObject = jsonBranches.getJSONObject(i);
                            branch.level = (short) jsonObject.getInt("NR");
                            branch.name = jsonObject.getString("NAME");
                            branch.checkedFirst = jsonObject.getBoolean("ISSOURCE");
                            branch.checkedSecond = jsonObject.getBoolean("ISDEST");
                            branch.checkedThird = jsonObject.getBoolean("ISDEFAULT");
                            items.add(branch);
                        }
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }

                branchSpinner.setAdapter(new SelectionAdapter(items));
                selectedBranch = items.isEmpty() ? null : items.get(0);
                setSpinnerSelection(branchSpinner, selectedBranch);

                // With linking, the branch picked automatically here triggers the warehouse load.
                // When no branches arrive, the warehouse field stays empty and disabled.
                if (branchLinked && selectedBranch != null) {
                    new LoadWarehousesTask().execute();
                }
            } else if (entry.message != null) {
                DialogHelper.showMessage(context, R.string.warning, entry.message);
            }
        }
    }

}
