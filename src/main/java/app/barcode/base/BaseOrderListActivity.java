/*
 * Shows a server-filled list of orders and lets the user open a row, create an order through a
 * wizard, or enter a document number or barcode that the server turns into an order to open.
 * onCreate runs the subclass hooks for intent data, header, state, adapters and selectors before
 * bindViews, so the view fields are not yet bound while those hooks run. It then loads the column
 * design, and the first list fill happens only if that design has at least one column. Scanned,
 * typed and camera-captured entries all go through submitEntry, which picks one of three insert
 * tasks. Each task posts through ApiClient off the UI thread behind the shared progressDialog,
 * then opens an order through the subclass's openOrder, reloads the list, or shows a dialog and
 * reconnects the scanner.
 */
package app.barcode.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.constants.DialogResult;
import app.constants.RequestCodes;
import app.constants.ResultCodes2;
import app.constants.RetryCount;
import app.constants.ScanResult;
import app.model.Invoice;
import app.model.OrderListItem;
import app.model.Range;
import app.model.Setting;
import app.orders.adapter.JsonAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public abstract class BaseOrderListActivity extends ScannerBaseActivity {

    /**
     * Compared with ScanResult constants in submitEntry and updateVisibility to decide which
     * controls show and whether barcode inserts are sent; this class only reads it.
     */
    protected int moduleType;
    /**
     * When it equals DialogResult.confirmed or DialogResult.rejected, entries go to
     * OrderInsertByLogoTask and the barcode row is shown, whatever moduleType is.
     */
    protected int documentKind;
    /**
     * Read only in submitEntry: a value equal to RetryCount.maxRetries selects the barcode insert
     * path, and any other value selects the return-order path.
     */
    protected int entryMode;
    /**
     * Column design parsed by LoadListViewTask and passed to each JsonAdapter that a fill builds;
     * its size decides whether the first fill runs at all.
     */
    protected ArrayList<Invoice> filters;
    /**
     * Each successful fill assigns a new list here instead of clearing the old one.
     */
    protected ArrayList<OrderListItem> items;
    /**
     * Sent both to DesignLoader.fetchDesign and as the listViewName parameter of the browser fill,
     * so the design request and the rows request name the same list.
     */
    protected String listViewName;
    /**
     * String resource read in onCreate after the init hooks have run, so a subclass must set it in
     * one of those hooks.
     */
    protected int titleRes;
    protected LinearLayout barcodeLayout;
    /**
     * Row layout handed to JsonAdapter; initAdapterLayout assigns it after the hooks, so a
     * subclass changes it by overriding that method rather than by setting it in a hook.
     */
    protected int adapterLayoutRes;
    protected Button startButton;
    protected Button newButton;
    protected Button backButton;
    protected ListView orderListView;
    protected SwipeRefreshLayout refreshLayout;
    protected EditText barcodeEditText;
    protected Button readModeButton;
    /**
     * Row index used by openSelectedItem; a tap sets it, and each fill that has data resets it to
     * 0, or to -1 when the list came back empty.
     */
    protected int selectedPosition = 0;

    protected abstract void initState();

    protected abstract void initSelectors();

    protected abstract void initIntentData();

    protected abstract void initHeader();

    protected abstract void initAdapters();

    /**
     * Runs first in onCreate because resetBarcodeInput and the barcode field's click handler both
     * use inputManager.
     */
    private void initInputMethod() {
        inputManager = (InputMethodManager) getSystemService(activity.INPUT_METHOD_SERVICE);
    }

    /**
     * Called from onCreate after the subclass hooks, so any value a hook put in adapterLayoutRes
     * is overwritten unless this method is overridden.
     */
    protected void initAdapterLayout() {
        adapterLayoutRes = R.layout.adapter_order_listview;
    }

    /**
     * Reads the row at selectedPosition from the list's adapter; a null item opens nothing. Both
     * warehouse codes are passed as null, and the REFRESH request code makes a cancelled return
     * from the detail reload the list.
     */
    protected void openSelectedItem() {
        OrderListItem selectedItem = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);

        if (selectedItem != null) {
            openOrder(selectedItem.logicalRef, selectedItem.stFicheRef, selectedItem.branch,
                    selectedItem.sourceIndex, selectedItem.clientRef, selectedItem.ficheNo, selectedItem.clientName, null,
                    null, RequestCodes.REFRESH);
        }
    }

    /**
     * Subclass hook that starts the detail screen. requestCode is REFRESH when opened from a list
     * row and OPEN_ORDER when opened from a server insert reply, which decides how
     * onActivityResult reacts on return.
     */
    protected abstract void openOrder(int logicalRef, int stficheRef, int branch, int sourceIndex, int clientRef,
                                      String ficheNo, String clientName, String fromWarehouseCode, String toWarehouseCode,
                                      int requestCode);

    /**
     * Hardware scan path: the barcode field is reset to scan mode and focused before the entry is
     * sent.
     */
    @Override
    protected void onScanned(String barcode) {
        resetBarcodeInput();
        submitEntry(barcode);
    }

    /**
     * Chooses the endpoint. documentKind confirmed or rejected goes to OrderInsertByLogoTask;
     * otherwise entryMode equal to RetryCount.maxRetries goes to OrderInsertByBarcodeTask, but
     * only when moduleType is warning or failure, and any other entryMode goes to
     * ReturnOrderByLogoTask. For example, documentKind neither, entryMode maxRetries and
     * moduleType success starts no task, and the field is still cleared.
     */
    protected void submitEntry(String barcode) {
        if (documentKind == DialogResult.confirmed || documentKind == DialogResult.rejected) {
            new OrderInsertByLogoTask().execute(barcode);
        } else {
            if (entryMode == RetryCount.maxRetries) {
                if (moduleType == ScanResult.warning || moduleType == ScanResult.failure) {
                    new OrderInsertByBarcodeTask().execute(barcode);
                }
            } else {
                new ReturnOrderByLogoTask().execute(barcode);
            }
        }

        // The task was given the barcode as its parameter, so clearing the field now does not
        // change what is posted.
        barcodeEditText.setText(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from the wizard carries the new order's header. -1 marks a missing branch
        // or index and 0 a missing client or vehicle ref, and each missing value is sent as the
        // text "null". For example Branch 2, no Sourceindex and Clientref 15 become "2", "null"
        // and "15".
        if (requestCode == RequestCodes.NEW_ORDER && resultCode == ResultCodes2.OK) {
            Integer branch = data.getIntExtra("Branch", -1);
            Integer sourceIndex = data.getIntExtra("Sourceindex", -1);
            Integer clientRef = data.getIntExtra("Clientref", 0);
            Integer destBranch = data.getIntExtra("Destbranch", -1);
            Integer destIndex = data.getIntExtra("Destindex", -1);
            Integer vehicleRef = data.getIntExtra("Vehicleref", 0);

            String branchStr = branch == -1 ? "null" : Integer.toString(branch);
            String sourceIndexStr = sourceIndex == -1 ? "null" : Integer.toString(sourceIndex);
            String clientRefStr = clientRef == 0 ? "null" : Integer.toString(clientRef);
            String destBranchStr = destBranch == -1 ? "null" : Integer.toString(destBranch);
            String destIndexStr = destIndex == -1 ? "null" : Integer.toString(destIndex);
            String vehicleRefStr = vehicleRef == 0 ? "null" : Integer.toString(vehicleRef);
            new OrderInsertTask().execute(branchStr, sourceIndexStr, clientRefStr, destBranchStr, destIndexStr, vehicleRefStr);
        } else if (requestCode == RequestCodes.REFRESH && resultCode == ResultCodes2.CANCELED || requestCode == RequestCodes.OPEN_ORDER) {
            refreshList();
        }else {
            // Every other result is handed to IntentIntegrator.parseActivityResult. A non-null
            // captureResult.getContents() is submitted like a scanned barcode. A null intent
            // clears scanStarted.
            if (data != null) {
                IntentResult captureResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (captureResult != null && captureResult.getContents() != null) {
                    submitEntry(captureResult.getContents());
                }
            } else {
                scanStarted = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_order_list);

        // Order matters here: inputManager must exist before resetBarcodeInput runs, the hooks run
        // before bindViews, and setListeners dereferences every bound view.
        initInputMethod();
        initIntentData();
        initHeader();
        initState();
        initAdapters();
        initSelectors();
        bindViews();
        setListeners();

        activity.setTitle(getString(titleRes));

        // Needs moduleType and documentKind from the hooks as well as the bound views, so it must
        // follow both.
        updateVisibility();
        initAdapterLayout();
        // Starts the design load; the rows themselves are fetched only when that load yields at
        // least one column.
        loadListViewNames();

        // Puts the field into scan mode at start so the first entry lands in it without opening
        // the soft keyboard.
        if (barcodeEditText != null) {
            resetBarcodeInput();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The hardware scanner is started only when the barcode row is not visible.
        if (barcodeLayout.getVisibility() != View.VISIBLE) {
            AppSettings.scanner.start();
        }
    }

    protected void setListeners() {
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // scanStarted is set before the scan so onActivityResult can clear it when the
                // capture returns with no intent.
                scanStarted = true;
                startScan();
                launchScan();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the row at selectedPosition, which after a fill is the first row even if
                // the user tapped nothing.
                openSelectedItem();
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewOrderWizard();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The chosen row is tracked in selectedPosition; setSelected only marks the view.
                view.setSelected(true);
                selectedPosition = i;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh; BrowserFillTask turns the spinner off when it completes,
                // whether the request succeeded or not.
                refreshList();
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Enter on an empty field is not consumed, so the key event passes on; a non-empty
                // field is submitted and the event consumed.
                if (i == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0) {
                    submitEntry(barcodeEditText.getText().toString());
                    return true;
                }

                return false;
            }
        });

        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPressed limits this to touch clicks. The field switches from TYPE_NULL to text
                // input so the soft keyboard can type into it, with the current text selected so
                // typing replaces it.
                if (view.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }

    /**
     * Looks up every view by id; setListeners and updateVisibility call methods on all of them
     * without null checks.
     */
    protected void bindViews() {
        barcodeLayout = (LinearLayout) findViewById(R.id.barcodeLayout);
        startButton = (Button) findViewById(R.id.startButton);
        newButton = (Button) findViewById(R.id.newButton);
        backButton = (Button) findViewById(R.id.backButton);
        orderListView = (ListView) findViewById(R.id.orderListView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        readModeButton = (Button) findViewById(R.id.readModeButton);
    }

    /**
     * Returns the field to scan mode: TYPE_NULL blocks soft input, the keyboard is hidden, and all
     * text is selected so the next entry replaces the old one. A hidden field is left untouched.
     */
    protected void resetBarcodeInput() {
        if (barcodeEditText != null && barcodeEditText.getVisibility() == View.VISIBLE) {
            barcodeEditText.setInputType(InputType.TYPE_NULL);
            inputManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
            barcodeEditText.setSelection(0, barcodeEditText.getText().length());
            barcodeEditText.requestFocus();
        }
    }

    protected void loadListViewNames() {
        // No progress dialog is shown for the design load.
        new LoadListViewTask().execute();
    }

    protected void refreshList() {
        // Each refresh starts a new BrowserFillTask, and a successful reply rebuilds the adapter
        // from scratch.
        new BrowserFillTask().execute();
    }

    protected void updateVisibility() {
        // The field stays TYPE_NULL until a touch click switches it to text input.
        barcodeEditText.setInputType(InputType.TYPE_NULL);

        // Views are only ever shown here, never hidden, so the layout's own visibility decides
        // every other case.
        if (moduleType == ScanResult.failure || moduleType == ScanResult.success) {
            newButton.setVisibility(View.VISIBLE);
        }

        // The barcode row shows for moduleType failure or warning, or for documentKind confirmed
        // or rejected.
        if (moduleType == ScanResult.failure || moduleType == ScanResult.warning || documentKind == DialogResult.confirmed || documentKind == DialogResult.rejected) {
            barcodeLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void openNewOrderWizard() {
        // Both extras are set to true; the wizard's OK result is handled by the NEW_ORDER branch
        // of onActivityResult.
        Intent intent = new Intent(activity, NewOrderWizardActivity.class);
        intent.putExtra("Warehouse", true);
        intent.putExtra("Client", true);
        startActivityForResult(intent, RequestCodes.NEW_ORDER);
    }

    /**
     * Called after a successful wizard insert; by default it reloads the list, and a subclass may
     * override it.
     */
    protected void onOrderInserted() {
        refreshList();
    }

    /**
     * Fetches the rows for listViewName and rebuilds the list adapter. The progress dialog is
     * indeterminate and not cancelable, so the user waits for the reply.
     */
    protected class BrowserFillTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(Integer... params) {
            Setting response = new Setting();

            // Exceptions are caught and the Setting is returned with their text as message, so
            // onPostExecute always gets a non-null response.
            try {
                // The filter parameter is always sent with a null value; trCode is an inherited
                // field that this class does not set.
                response = ApiClient.postWithParams("order/browserfill",
                        new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValuePair("trcode", Integer.toString(trCode)),
                        new NameValuePair("filter", null),
                        new NameValuePair("listViewName", listViewName)});
            } catch (Exception ex) {
                ex.printStackTrace();
                response.message = ex.toString();
            }

            return response;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            refreshLayout.setRefreshing(false);

            if (response.success) {
                // A failed fill keeps the previous rows on screen. On success items is replaced
                // even when data is null, but the adapter is swapped only when data is present.
                items = new ArrayList<OrderListItem>();

                if (response.data != null) {
                    try {
                        // A JSON error ends the loop early, but the catch sits outside it, so the
                        // rows parsed so far are still shown.
                        JSONArray itemArray = (JSONArray) response.data;

                        for (int i = 0; i < itemArray.length(); i++) {
                            OrderListItem item = new OrderListItem();
                            JSONObject itemObj = itemArray.getJSONObject(i);

                            // A row without LOGICALREF is still added, with every field left at
                            // its default.
                            if (!itemObj.isNull("LOGICALREF")) {
                                item.logicalRef = itemObj.getInt("LOGICALREF");

                                if (!itemObj.isNull("STFICHEREF")) {
                                    item.stFicheRef = itemObj.getInt("STFICHEREF");
                                }

                                if (!itemObj.isNull("CLIENTREF")) {
                                    item.clientRef = itemObj.getInt("CLIENTREF");
                                }

                                if (!itemObj.isNull("BRANCH")) {
                                    item.branch = itemObj.getInt("BRANCH");
                                }

                                if (!itemObj.isNull("SOURCEINDEX")) {
                                    item.sourceIndex = itemObj.getInt("SOURCEINDEX");
                                }

                                if (!itemObj.isNull("FICHENO")) {
                                    item.ficheNo = itemObj.getString("FICHENO");
                                }

                                if (!itemObj.isNull("GROUPCODE")) {
                                    item.groupCode = itemObj.getString("GROUPCODE");
                                }

                                if (!itemObj.isNull("CLIENTNAME")) {
                                    item.clientName = itemObj.getString("CLIENTNAME");
                                    // The client name is the prompt the lists hand to their detail's scanner.
                                    item.prompt = item.clientName;
                                }

                                if (!itemObj.isNull("PLATE")) {
                                    item.plate = itemObj.getString("PLATE");
                                }

                                if (!itemObj.isNull("ISCSNOENTRY")) {
                                    item.csNoEntry = itemObj.getBoolean("ISCSNOENTRY");
                                }

                                // The raw JSON object is kept on the item alongside the typed
                                // fields.
                                item.json = itemObj;
                            }

                            items.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The first row is preselected so the start button works without a tap; an
                    // empty list gives -1.
                    selectedPosition = items.size() > 0 ? 0 : -1;

                    // filters must already be parsed here; the first fill is started from
                    // LoadListViewTask only after it assigns them.
                    JsonAdapter adapter = new JsonAdapter(activity, adapterLayoutRes, items, filters);
                    orderListView.setAdapter(adapter);
                }
            } else {
                // A failure without a message shows nothing.
                if (response.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, response.message);
                }
            }
        }
    }

    /**
     * The first list fill depends on this task. An empty design means no automatic fill, and the
     * list stays empty until a pull-to-refresh.
     */
    protected class LoadListViewTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... params) {
            return DesignLoader.fetchDesign(listViewName);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting response) {
            // filters is assigned before refreshList runs, so the fill's adapter receives the
            // parsed columns.
            filters = DesignLoader.parseColumns(activity, response);

            if (filters.size() > 0) {
                refreshList();
            }
        }
    }

    /**
     * Posts the entry as ordficheno with the inherited scanMode as ordertrcode; the reply's RESULT
     * decides between opening the order and showing a result dialog.
     */
    protected class OrderInsertByLogoTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(String... params) {
            String barcode = params[0];
            Setting response = new Setting();

            try {
                response = ApiClient.postWithParams("order/orderficheinsertbylogo",
                        new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("ordficheno", barcode),
                        new NameValuePair("ordertrcode", Integer.toString(scanMode)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                response.message = ex.toString();
            }

            return response;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // True means the scanner is reconnected at the end. It is cleared only where a dialog
            // defers reconnection to its callback, so a successful open, a reply with no data, or
            // a JSON error all reconnect at once.
            boolean connectionFailed = true;

            if (response.success) {
                if (response.data != null) {
                    try {
                        JSONObject jsonObj = (JSONObject) response.data;
                        // The Range fields carry the reply's columns of the same names.
                        Range result = new Range();
                        // getInt throws when RESULT is missing, which skips the rest and falls
                        // through to the reconnect.
                        result.result = jsonObj.getInt("RESULT");

                        if (!jsonObj.isNull("ORDERFICHEREF")) {
                            result.orderFicheRef = jsonObj.getInt("ORDERFICHEREF");
                        }

                        if (!jsonObj.isNull("STFICHEREF")) {
                            result.stFicheRef = jsonObj.getInt("STFICHEREF");
                        }

                        if (!jsonObj.isNull("CLIENTREF")) {
                            result.clientRef = jsonObj.getInt("CLIENTREF");
                        }

                        if (!jsonObj.isNull("FICHENO")) {
                            result.ficheNo = jsonObj.getString("FICHENO");
                        }

                        if (!jsonObj.isNull("CLIENTNAME")) {
                            result.clientName = jsonObj.getString("CLIENTNAME");
                        }

                        if (!jsonObj.isNull("BRANCH")) {
                            result.branch = jsonObj.getInt("BRANCH");
                        }

                        if (!jsonObj.isNull("SOURCEINDEX")) {
                            result.sourceIndex = jsonObj.getInt("SOURCEINDEX");
                        }

                        // RESULT 0 or 1 opens the order with OPEN_ORDER, so returning from it
                        // reloads the list. Any other code goes to DialogHelper, and its callback
                        // reconnects the scanner.
                        if (result.result == 0 || result.result == 1) {
                            openOrder(result.orderFicheRef, result.stFicheRef, result.branch, result.sourceIndex, result.clientRef, result.ficheNo, result.clientName, null, null, RequestCodes.OPEN_ORDER);
                        } else {
                            DialogHelper.showResultDialogThen(activity, result.result, () -> connectScanner());

                            connectionFailed = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A failure without a message leaves connectionFailed true, so the scanner is
                // reconnected below.
                if (response.message != null) {
                    connectionFailed = false;

                    DialogHelper.showMessageWithAction(activity, R.string.warning, response.message, () -> connectScanner());
                }
            }

            if (connectionFailed) {
                connectScanner();
            }
        }
    }

    /**
     * Same flow as OrderInsertByLogoTask, but it posts the raw barcode with trCode, the inherited
     * pageNumber as iocode and resultCode as moduleref.
     */
    protected class OrderInsertByBarcodeTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(String... params) {
            String barcode = params[0];
            Setting response = new Setting();

            try {
                response = ApiClient.postWithParams("order/orderficheinsertbybarcode",
                        new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("barcode", barcode),
                        new NameValuePair("trcode", Integer.toString(trCode)),
                        new NameValuePair("iocode", Integer.toString(pageNumber)),
                        new NameValuePair("moduleref", Integer.toString(resultCode)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                response.message = ex.toString();
            }

            return response;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Same reconnect rule as the other entry tasks: connectScanner runs at the end unless
            // a shown dialog takes it over through its callback.
            boolean connectionFailed = true;

            if (response.success) {
                if (response.data != null) {
                    JSONObject jsonObj = (JSONObject) response.data;

                    try {
                        Range result = new Range();
                        result.result = jsonObj.getInt("RESULT");

                        if (!jsonObj.isNull("ORDERFICHEREF")) {
                            result.orderFicheRef = jsonObj.getInt("ORDERFICHEREF");
                        }

                        if (!jsonObj.isNull("STFICHEREF")) {
                            result.stFicheRef = jsonObj.getInt("STFICHEREF");
                        }

                        if (!jsonObj.isNull("CLIENTREF")) {
                            result.clientRef = jsonObj.getInt("CLIENTREF");
                        }

                        if (!jsonObj.isNull("FICHENO")) {
                            result.ficheNo = jsonObj.getString("FICHENO");
                        }

                        if (!jsonObj.isNull("CLIENTNAME")) {
                            result.clientName = jsonObj.getString("CLIENTNAME");
                        }

                        if (!jsonObj.isNull("BRANCH")) {
                            result.branch = jsonObj.getInt("BRANCH");
                        }

                        if (!jsonObj.isNull("SOURCEINDEX")) {
                            result.sourceIndex = jsonObj.getInt("SOURCEINDEX");
                        }

                        // Only RESULT 0 opens an order here; RESULT 1, which opens an order in the
                        // two by-logo tasks, goes to the result dialog.
                        if (result.result == 0) {
                            openOrder(result.orderFicheRef, result.stFicheRef, result.branch, result.sourceIndex, result.clientRef, result.ficheNo, result.clientName, null, null, RequestCodes.OPEN_ORDER);
                        } else {
                            DialogHelper.showResultDialogThen(activity, result.result, () -> connectScanner());

                            connectionFailed = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (response.message != null) {
                    connectionFailed = false;

                    DialogHelper.showMessageWithAction(activity, R.string.warning, response.message, () -> connectScanner());
                }
            }

            if (connectionFailed) {
                connectScanner();
            }
        }
    }

    /**
     * Creates an order from the wizard's header values. The parameters arrive in the fixed order
     * branch, sourceindex, clientref, destbranch, destindex, vehicleref, each already a number
     * string or "null".
     */
    protected class OrderInsertTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(String... params) {
            String branch = params.length >= 0 ? params[0] : "null";
            String sourceIndex = params.length >= 1 ? params[1] : "null";
            String clientRef = params.length >= 2 ? params[2] : "null";
            String destBranch = params.length >= 3 ? params[3] : "null";
            String destIndex = params.length >= 4 ? params[4] : "null";
            String vehicleRef = params.length >= 5 ? params[5] : "null";
            Setting response = new Setting();

            try {
                // moduleref and iocode come from the inherited resultCode and pageNumber fields,
                // the same values the barcode insert sends.
                response = ApiClient.postWithParams("order/orderficheinsert",
                        new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("moduleref", Integer.toString(resultCode)),
                        new NameValuePair("trcode", Integer.toString(trCode)),
                        new NameValuePair("iocode", Integer.toString(pageNumber)),
                        new NameValuePair("branch", branch),
                        new NameValuePair("sourceindex", sourceIndex),
                        new NameValuePair("destbranch", destBranch),
                        new NameValuePair("destindex", destIndex),
                        new NameValuePair("vehicleref", vehicleRef),
                        new NameValuePair("clientref", clientRef),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                response.message = ex.toString();
            }

            return response;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting response) {
            // Unlike the entry tasks, this task never calls connectScanner.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (response.success) {
                // Success shows no dialog; onOrderInserted decides what follows and reloads the
                // list by default.
                onOrderInserted();
            } else {
                if (response.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, response.message);
                }
            }
        }
    }

    /**
     * Posts the entry as lgficheno with trCode to the return-order endpoint. The reply is handled
     * like OrderInsertByLogoTask: RESULT 0 or 1 opens the order and any other code shows a result
     * dialog.
     */
    protected class ReturnOrderByLogoTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(String... params) {
            String barcode = params[0];
            Setting response = new Setting();

            try {
                response = ApiClient.postWithParams("order/returnorderficheinsertbylogo",
                        new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("lgficheno", barcode),
                        new NameValuePair("trcode", Integer.toString(trCode)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                response.message = ex.toString();
            }

            return response;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Stays true unless a dialog is shown whose callback reconnects the scanner, so
            // connectScanner runs exactly once on every path.
            boolean connectionFailed = true;

            if (response.success) {
                if (response.data != null) {
                    try {
                        JSONObject jsonObj = (JSONObject) response.data;
                        Range result = new Range();
                        result.result = jsonObj.getInt("RESULT");

                        if (!jsonObj.isNull("ORDERFICHEREF")) {
                            result.orderFicheRef = jsonObj.getInt("ORDERFICHEREF");
                        }

                        if (!jsonObj.isNull("STFICHEREF")) {
                            result.stFicheRef = jsonObj.getInt("STFICHEREF");
                        }

                        if (!jsonObj.isNull("CLIENTREF")) {
                            result.clientRef = jsonObj.getInt("CLIENTREF");
                        }

                        if (!jsonObj.isNull("FICHENO")) {
                            result.ficheNo = jsonObj.getString("FICHENO");
                        }

                        if (!jsonObj.isNull("CLIENTNAME")) {
                            result.clientName = jsonObj.getString("CLIENTNAME");
                        }

                        if (!jsonObj.isNull("BRANCH")) {
                            result.branch = jsonObj.getInt("BRANCH");
                        }

                        if (!jsonObj.isNull("SOURCEINDEX")) {
                            result.sourceIndex = jsonObj.getInt("SOURCEINDEX");
                        }

                        if (result.result == 0 || result.result == 1) {
                            // OPEN_ORDER makes the list reload when the opened detail returns,
                            // whatever its result.
                            openOrder(result.orderFicheRef, result.stFicheRef, result.branch, result.sourceIndex, result.clientRef, result.ficheNo, result.clientName, null, null, RequestCodes.OPEN_ORDER);
                        } else {
                            DialogHelper.showResultDialogThen(activity, result.result, () -> connectScanner());

                            connectionFailed = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (response.message != null) {
                    connectionFailed = false;

                    DialogHelper.showMessageWithAction(activity, R.string.warning, response.message, () -> connectScanner());
                }
            }

            // Reached after an opened order, a reply without data, a JSON error or a failure
            // without a message.
            if (connectionFailed) {
                connectScanner();
            }
        }
    }
}
