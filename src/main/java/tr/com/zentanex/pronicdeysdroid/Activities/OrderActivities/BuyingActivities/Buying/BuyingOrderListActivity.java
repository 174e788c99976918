/*
 * Shows the buying (purchase) order list loaded from the server and lets the user open an order's
 * detail screen, create a new order through a wizard, or start an order from a scanned or typed
 * value. onCreate reads two cached parameters, listMode and trCode, which decide which controls
 * are shown and which insert endpoint processBarcode posts a scanned value to. The column design
 * is loaded first, and only when it yields columns is the list filled. Each server call runs in an
 * AsyncTask that posts through ApiClient in the background and updates the UI in onPostExecute;
 * the tasks share the progressDialog, orderItems and selectedPosition fields. Results from the
 * detail, wizard and camera screens return through onActivityResult, which inserts an order,
 * reloads the list, or passes scanned text to processBarcode.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.Buying;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.model.Invoice;
import app.model.OrderListItem;
import app.model.Range;
import app.model.Setting;
import app.constants.DialogResult;
import app.constants.InOut;
import app.constants.Limits;
import app.constants.OrderTypes;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.constants.ResultCodes2;
import app.constants.ScanResult;
import app.orders.adapter.JsonAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class BuyingOrderListActivity extends AppCompatActivity
{
    /**
     * Forces the soft keyboard open when the barcode field is tapped and hides it after a list
     * fill or a hardware scan. It is assigned in onCreate before any listener that uses it is
     * registered.
     */
    private InputMethodManager inputMethodManager;
    private Activity hostActivity;
    /**
     * Read from ParameterCache in onCreate. When it equals DialogResult.confirmed or
     * DialogResult.rejected, scanned values go to the logo insert and the barcode row is shown.
     */
    private int listMode;
    /**
     * Read from ParameterCache in onCreate and compared against ScanResult constants. It decides
     * whether the new-order button and the barcode row are shown, and whether processBarcode uses
     * the barcode insert.
     */
    private int trCode;
    /**
     * Set true by the read-mode button and by showBarcodeScanner, and set back to false when a
     * child screen returns without an intent. dismissBarcodeScanner only launches a camera scan
     * while it is true.
     */
    private boolean readMode;
    /**
     * Replaced by a fresh list on every successful fill and never appended to, so the adapter
     * always shows only the latest server rows.
     */
    private ArrayList<OrderListItem> orderItems;
    /**
     * Column design parsed by DesignLoader and handed to JsonAdapter. The list is filled
     * automatically only after this list comes back non-empty.
     */
    private ArrayList<Invoice> filterFields;
    /**
     * Shared by every task except LoadFilterFieldsTask. Each onPreExecute stores a new dialog
     * here, and each onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Index of the row the start button opens. It starts at 0, follows row clicks, and after each
     * fill becomes 0 if there are rows or -1 if there are none.
     */
    private int selectedPosition = 0;
    /**
     * Used as the key for fetching the column design and also sent as listViewName in the
     * browserfill request, so it must be set before loadFilterFields runs.
     */
    private String listViewName;

    private LinearLayout barcodeLayout;
    private Button startButton;
    private Button newButton;
    private Button backButton;
    private ListView buyingListView;
    private SwipeRefreshLayout refreshLayout;
    private EditText barcodeEditText;
    private Button readModeButton;
    /**
     * Created once by showBarcodeScanner and reused for every later camera scan.
     */
    private IntentIntegrator barcodeScanner;

    /**
     * Puts the order identifiers into extras under fixed key names and starts the detail screen
     * for a result. requestType controls the reaction in onActivityResult: detailRequest reloads
     * the list only when the result is cancelled, while refreshRequest reloads on any result.
     */
    private void openOrderDetail (int orderFicheRef, int stficheRef, int branch, int sourceIndex, int clientRef, String ficheNo, String clientName, Boolean isCsnoEntry, int requestType)
    {
        Intent intent = new Intent(hostActivity, BuyingOrderDetailActivity.class);
        intent.putExtra("Orderficheref", orderFicheRef);
        intent.putExtra("Stficheref", stficheRef);
        intent.putExtra("Clientref", clientRef);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("ClientName", clientName);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("IsCsnoEntry",isCsnoEntry);
        startActivityForResult(intent, requestType);
    }

    private void processBarcode(final String barcode)
    {
        // listMode is checked first, so with listMode confirmed and trCode warning only the logo
        // insert runs. If neither condition matches, nothing is sent, but the field is still
        // cleared.
        if (listMode == DialogResult.confirmed || listMode == DialogResult.rejected)
        {
            new OrderInsertByLogoTask().execute(barcode);
        }
        else if (trCode == ScanResult.warning || trCode == ScanResult.failure)
        {
            // Starts the task on the UI thread, where AsyncTask.execute is meant to be called.
            runOnUiThread(new Runnable() {
                public void run()
                {
                    new OrderInsertByBarcodeTask().execute(barcode);
                }
            });
        }
        // Clears the field as soon as the task has started, so the next entry starts empty. The
        // task already holds its own copy of the value in its params.
        barcodeEditText.setText(null);
    }

    private void initInputMethodManager()
    {
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Restarts the shared hardware scanner. It runs after each insert attempt, either at once or
     * from a dialog's callback, and on every resume.
     */
    private void clearSession()
    {
        AppSettings.scanner.start();
    }

    private void bindListeners()
    {
        readModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sets readMode, makes sure the scanner exists, then launches the camera scan. The
                // scanned text comes back through the IntentIntegrator branch of onActivityResult.
                readMode = true;

                showBarcodeScanner();
                dismissBarcodeScanner();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the row at selectedPosition with detailRequest, so the list is reloaded
                // when the detail screen returns cancelled. If no row item is found, nothing
                // happens.
                OrderListItem orderListItem = (OrderListItem) buyingListView.getItemAtPosition(selectedPosition);

                if (orderListItem != null)
                {
                    openOrderDetail(orderListItem.logicalRef, orderListItem.stFicheRef, orderListItem.branch, orderListItem.sourceIndex, orderListItem.clientRef, orderListItem.ficheNo,
                            orderListItem.clientName, orderListItem.csNoEntry, RequestCodes.detailRequest);
                }
            }
        });

        newButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The wizard is asked for a warehouse and a client. On an ok result,
                // onActivityResult reads its Branch, Sourceindex and Clientref extras.
                Intent intent = new Intent(hostActivity, NewOrderWizardActivity.class);
                intent.putExtra("Warehouse", true);
                intent.putExtra("Client", true);

                startActivityForResult(intent, RequestCodes.wizardRequest);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        buyingListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // A row click only records the selection; the start button opens the order.
                view.setSelected(true);
                selectedPosition = position;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull gesture refetches the list, and BrowserFillTask stops the spinner when it
                // finishes.
                reloadOrders();
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter submits only a non-empty field and consumes the event. processBarcode
                // empties the field, so the paired key-up event sees length 0, returns false, and
                // is not processed a second time.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && barcodeEditText.getText().length() > 0)
                {
                    processBarcode(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        barcodeEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap selects all text and switches the field from TYPE_NULL to text input so
                // the keyboard can be forced open. hideSoftKeyboard later switches it back to
                // TYPE_NULL.
                if (v.isPressed())
                {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());

                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }

    /**
     * Must run after setContentView and before bindListeners and updateButtonVisibility, which
     * dereference these views.
     */
    private void bindViews() {
        barcodeLayout = findViewById(R.id.barcodeLayout);
        startButton = findViewById(R.id.startButton);
        newButton = findViewById(R.id.newButton);
        backButton = findViewById(R.id.backButton);
        buyingListView = findViewById(R.id.buyingListView);
        refreshLayout = findViewById(R.id.refreshLayout);
        barcodeEditText = findViewById(R.id.barcodeEditText);
        readModeButton = findViewById(R.id.readModeButton);
    }

    private void hideSoftKeyboard()
    {
        // Runs only while the field is visible. It sets TYPE_NULL so the keyboard stays closed,
        // hides any open keyboard, selects all text and keeps focus on the field so the next key
        // input lands there.
        if (barcodeEditText != null && barcodeEditText.getVisibility() == View.VISIBLE)
        {
            barcodeEditText.setInputType(InputType.TYPE_NULL);

            inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);

            barcodeEditText.setSelection(0, barcodeEditText.getText().length());
            barcodeEditText.requestFocus();
        }
    }

    /**
     * Posts the value to orderficheinsertbylogo as a fiche number, along with the value of
     * Limits.maxValue as ordertrcode and the current terminal. processBarcode uses it when
     * listMode is confirmed or rejected.
     */
    private class OrderInsertByLogoTask extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground(String... params)
        {
            String ficheNo = params[0];
            Setting result = new Setting();

            // Any exception is returned as text in the result's message instead of being thrown to
            // the UI thread.
            try
            {
                result = ApiClient.postWithParams("order/orderficheinsertbylogo", new NameValuePair[]
                        {
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("ordficheno", ficheNo),
                                new NameValuePair("ordertrcode", Integer.toString(Limits.maxValue)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result)
        {
            // Dismiss the progress dialog.
            if (progressDialog != null)
                progressDialog.dismiss();

            // Makes clearSession run exactly once: immediately when no dialog is shown, or from
            // the dialog's callback after the user closes it. For example, RESULT 1 opens the
            // detail and restarts the scanner at once, while RESULT 5 shows a dialog and defers
            // the restart.
            boolean clear = true;

            if (result.success)
            {
                if (result.data != null)
                {
                    JSONObject data = (JSONObject)result.data;

                    try
                    {
                        // Range only carries the response, a field per column of the same name.
                        // Keys that are absent or null keep Range's defaults.
                        Range range = new Range();
                        // RESULT is read without a null check, so a missing key throws
                        // JSONException. The catch below then skips the detail screen, and clear
                        // stays true.
                        range.result = data.getInt("RESULT");
                        if(!data.isNull("ORDERFICHEREF")) range.orderFicheRef = data.getInt("ORDERFICHEREF");
                        if(!data.isNull("STFICHEREF")) range.stFicheRef = data.getInt("STFICHEREF");
                        if(!data.isNull("CLIENTREF")) range.clientRef = data.getInt("CLIENTREF");
                        if(!data.isNull("FICHENO")) range.ficheNo = data.getString("FICHENO");
                        if(!data.isNull("CLIENTNAME")) range.clientName = data.getString("CLIENTNAME");
                        if(!data.isNull("BRANCH")) range.branch = data.getInt("BRANCH");
                        if(!data.isNull("SOURCEINDEX")) range.sourceIndex = data.getInt("SOURCEINDEX");

                        // RESULT 0 or 1 opens the detail with refreshRequest, so the list reloads
                        // when that screen returns. The barcode task accepts only 0.
                        if (range.result == 0 || range.result == 1)
                        {
                            openOrderDetail(range.orderFicheRef, range.stFicheRef, range.branch, range.sourceIndex, range.clientRef, range.ficheNo, range.clientName, false, RequestCodes.refreshRequest);
                        }
                        else
                        {
                            clear = false;
                            // Any other RESULT code is handed to DialogHelper, which shows it and
                            // restarts the scanner afterwards.
                            DialogHelper.showResultDialogThen(hostActivity, range.result, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    clearSession();
                                }
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                        // After a parse failure, clear is still true, so the scanner is restarted
                        // below.
                        e.printStackTrace();
                    }
                }
            }
            else if (result.message != null)
            {
                clear = false;
                // A failure with a message waits for the confirm dialog before restarting the
                // scanner. A failure with no message shows nothing and restarts at once.
                DialogHelper.showConfirm(hostActivity, R.string.warning, result.message, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        clearSession();
                    }
                });
            }

            if (clear)
                clearSession();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Start the progress dialog.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Posts a barcode to orderficheinsertbybarcode with the purchase trcode, the in iocode, the
     * buying-order module code and the terminal. processBarcode uses it when trCode is warning or
     * failure.
     */
    private class OrderInsertByBarcodeTask extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground(String... params)
        {
            String barcode = params[0];
            Setting result = new Setting();

            try
            {
                result = ApiClient.postWithParams("order/orderficheinsertbybarcode", new NameValuePair[]
                        {
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("barcode", barcode),
                                new NameValuePair("trcode", Integer.toString(OrderTypes.purchase)),
                                new NameValuePair("iocode", Integer.toString(InOut.in)),
                                new NameValuePair("moduleref", Integer.toString(PermissionCodes.buyingOrderCode)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result)
        {
            // Dismiss the progress dialog.
            if (progressDialog != null)
                progressDialog.dismiss();

            boolean clear = true;

            if (result.success)
            {
                if (result.data != null)
                {
                    JSONObject data = (JSONObject)result.data;

                    try
                    {
                        Range range = new Range();
                        range.result = data.getInt("RESULT");
                        if(!data.isNull("ORDERFICHEREF")) range.orderFicheRef = data.getInt("ORDERFICHEREF");
                        if(!data.isNull("STFICHEREF")) range.stFicheRef = data.getInt("STFICHEREF");
                        if(!data.isNull("CLIENTREF")) range.clientRef = data.getInt("CLIENTREF");
                        if(!data.isNull("FICHENO")) range.ficheNo = data.getString("FICHENO");
                        if(!data.isNull("CLIENTNAME")) range.clientName = data.getString("CLIENTNAME");
                        if(!data.isNull("BRANCH")) range.branch = data.getInt("BRANCH");
                        if(!data.isNull("SOURCEINDEX")) range.sourceIndex = data.getInt("SOURCEINDEX");

                        // Only RESULT 0 opens the detail here. RESULT 1 goes to the dialog branch,
                        // unlike in the logo task.
                        if (range.result == 0)
                        {
                            openOrderDetail(range.orderFicheRef, range.stFicheRef, range.branch, range.sourceIndex, range.clientRef, range.ficheNo, range.clientName, false, RequestCodes.refreshRequest);
                        }
                        else
                        {
                            clear = false;
                            DialogHelper.showResultDialogThen(hostActivity, range.result, new Runnable() {
                                @Override
                                public void run() {
                                    clearSession();
                                }
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (result.message != null)
            {
                clear = false;
                // Failure messages use showMessageWithAction here, and the scanner restart runs
                // from its callback.
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, new Runnable(){
                    @Override
                    public void run() {
                        clearSession();
                    }
                });
            }
            if (clear)
                clearSession();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Start the progress dialog.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Creates an order from the wizard's branch, source index and client. The destination and
     * vehicle fields are sent as the literal text "null".
     */
    private class OrderInsertTask extends AsyncTask<Integer, Void, Setting>
    {
        @Override
        protected Setting doInBackground(Integer... arguments)
        {
            int branch = arguments[0];
            int sourceIndex = arguments[1];
            int clientRef = arguments[2];
            Setting result = new Setting();

            try
            {
                // Arguments are read by position: branch, source index, client ref, matching the
                // order used in onActivityResult.
                result = ApiClient.postWithParams("order/orderficheinsert", new NameValuePair[]
                        {
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("moduleref", Integer.toString(PermissionCodes.buyingOrderCode)),
                                new NameValuePair("trcode", Integer.toString(OrderTypes.purchase)),
                                new NameValuePair("iocode", Integer.toString(InOut.in)),
                                new NameValuePair("branch", Integer.toString(branch)),
                                new NameValuePair("sourceindex", Integer.toString(sourceIndex)),
                                new NameValuePair("destbranch", "null"),
                                new NameValuePair("destindex", "null"),
                                new NameValuePair("vehicleref", "null"),
                                new NameValuePair("clientref", Integer.toString(clientRef)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result)
        {
            // Dismiss the progress dialog.
            if (progressDialog != null)
                progressDialog.dismiss();

            // On success the list is reloaded so the new order appears; no detail screen opens and
            // the scanner is not restarted. On failure only a message is shown.
            if (result.success)
            {
                reloadOrders();
            }
            else if (result.message != null)
            {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Start the progress dialog.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Fetches the purchase order rows for this terminal and listViewName with a null filter. It is
     * started without arguments.
     */
    private class BrowserFillTask extends AsyncTask<Integer, Void, Setting>
    {
        @Override
        protected Setting doInBackground(Integer... arguments)
        {
            Setting result = new Setting();

            try
            {
                result = ApiClient.postWithParams("order/browserfill", new NameValuePair[]
                        {
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValuePair("trcode", Integer.toString(OrderTypes.purchase)),
                                new NameValuePair("filter", null),
                                new NameValuePair("listViewName", listViewName)
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result)
        {
            // Dismiss the progress dialog.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success)
            {
                // The new list is created before the data check, so a success with no data shows
                // an empty list.
                orderItems = new ArrayList<>();

                if (result.data != null)
                {
                    JSONArray data = (JSONArray)result.data;

                    try
                    {
                        for (int i = 0; i < data.length(); i++)
                        {
                            OrderListItem item = new OrderListItem();
                            JSONObject json = data.getJSONObject(i);

                            // A row without LOGICALREF is still added to the list, but with
                            // default fields and no raw JSON attached.
                            if (!json.isNull("LOGICALREF"))
                            {
                                item.logicalRef = json.getInt("LOGICALREF");

                                if (!json.isNull("STFICHEREF"))
                                    item.stFicheRef = json.getInt("STFICHEREF");

                                if (!json.isNull("CLIENTREF"))
                                    item.clientRef = json.getInt("CLIENTREF");

                                if (!json.isNull("BRANCH"))
                                    item.branch = json.getInt("BRANCH");

                                if (!json.isNull("SOURCEINDEX"))
                                    item.sourceIndex = json.getInt("SOURCEINDEX");

                                // Read but not stored
                                if (!json.isNull("DESTINDEX"))
                                    json.getInt("DESTINDEX");

                                if (!json.isNull("FICHENO"))
                                    item.ficheNo = json.getString("FICHENO");

                                if (!json.isNull("CLIENTNAME"))
                                    item.clientName = json.getString("CLIENTNAME");

                                if (!json.isNull("ISCSNOENTRY"))
                                    item.csNoEntry = json.getBoolean("ISCSNOENTRY");

                                // The raw row object is stored on the item along with the
                                // extracted fields and reaches JsonAdapter through orderItems.
                                item.json = json;
                            }

                            orderItems.add(item);
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed row stops the loop, but the rows parsed before it stay in
                        // orderItems and are still shown.
                        e.printStackTrace();
                    }
                }
                // For example, three rows select index 0 and an empty result sets -1.
                selectedPosition = (orderItems.size() > 0) ? 0 : -1;
                // The adapter is rebuilt on every fill, using the current filterFields as its
                // columns.
                JsonAdapter adapter = new JsonAdapter(hostActivity, R.layout.adapter_order_listview, orderItems, filterFields);
                buyingListView.setAdapter(adapter);
            }
            else if (result.message != null)
            {
                DialogHelper.showConfirm(hostActivity, R.string.warning, result.message);
            }
            // The refresh spinner is stopped after every fill, success or not.
            refreshLayout.setRefreshing(false);
            // Hiding the keyboard and refocusing the field after every fill prepares the screen
            // for the next hardware scan.
            hideSoftKeyboard();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Start the progress dialog.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Fetches the list design in the background and parses its columns on the UI thread. No
     * progress dialog is shown.
     */
    private class LoadFilterFieldsTask extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground(String... params)
        {
            return DesignLoader.fetchDesign(listViewName);
        }

        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result)
        {
            filterFields = DesignLoader.parseColumns(hostActivity, result);

            // If no columns are parsed, the list is not filled here; only a pull-to-refresh fills
            // it. For example, an empty design leaves the list blank until the user pulls.
            if (filterFields.size() > 0)
                reloadOrders();
        }
    }

    private void loadFilterFields()
    {
        new LoadFilterFieldsTask().execute();
    }

    /**
     * Each call starts a new fill task. It is called from pull-to-refresh, after a successful
     * insert, after the design loads, and on some child-screen results.
     */
    private void reloadOrders()
    {
        new BrowserFillTask().execute();
    }

    private void updateButtonVisibility()
    {
        // The field starts with TYPE_NULL so it does not open the keyboard on focus. The checks
        // below only ever make views visible; otherwise the layout's own visibility stays in
        // effect.
        barcodeEditText.setInputType(InputType.TYPE_NULL);

        // For example, trCode success shows the new button, but the barcode row stays hidden
        // unless listMode is confirmed or rejected.
        if (trCode == ScanResult.failure || trCode == ScanResult.success)
            newButton.setVisibility(View.VISIBLE);

        if (trCode == ScanResult.failure || trCode == ScanResult.warning || listMode == DialogResult.confirmed || listMode == DialogResult.rejected)
            barcodeLayout.setVisibility(View.VISIBLE);
    }

    private void showBarcodeScanner()
    {
        // readMode is set before the early return, so a later tap still scans with the existing
        // scanner.
        readMode = true;

        if (barcodeScanner != null)
            return;

        // The scanner is configured with no beep, camera 0, locked orientation and
        // BarcodeCaptureActivity as the capture screen, with the buying title as its prompt.
        barcodeScanner = new IntentIntegrator(hostActivity);

        barcodeScanner.setPrompt(getString(R.string.buying).toString());
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    private void dismissBarcodeScanner()
    {
        // initiateScan opens the capture screen, and the scanned text comes back in
        // onActivityResult.
        if (readMode)
            barcodeScanner.initiateScan();
    }

    protected void initListViewName()
    {
        // The same name serves as the design key for DesignLoader and as the list view name sent
        // to browserfill.
        listViewName = "BuyingOrderListActivity-ListView";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // The defaults are -1 for branch and source index and 0 for client, so an insert runs only
        // when all three were returned. For example, Branch 2, Sourceindex 0 and Clientref 15
        // insert, while Clientref 0 does nothing.
        if (requestCode == RequestCodes.wizardRequest && resultCode == ResultCodes2.ok)
        {
            Integer branch = intent.getIntExtra("Branch", -1);
            Integer sourceIndex = intent.getIntExtra("Sourceindex", -1);
            Integer clientRef = intent.getIntExtra("Clientref", 0);

            if (branch != -1 && sourceIndex != -1 && clientRef > 0)
                new OrderInsertTask().execute(branch, sourceIndex, clientRef);
        }
        else if ((requestCode == RequestCodes.detailRequest && resultCode == ResultCodes2.cancelled) || requestCode == RequestCodes.refreshRequest)
        {
            reloadOrders();
        }
        else if (intent != null)
        {
            // parseActivityResult returns null for request codes that are not the scanner's own,
            // so unrelated results that carry an intent are ignored here.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null && result.getContents() != null)
                processBarcode(result.getContents());
        }
        else
            readMode = false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buying_order_list);

        initInputMethodManager();
        initListViewName();

        // The parameters are read before the views are bound but are first used by
        // updateButtonVisibility, which needs the views.
        listMode = ParameterCache.getParameter(ResultCodes.listModeCode);
        trCode = ParameterCache.getParameter(ResultCodes.trCodeParamCode);

        // hostActivity is set before the listeners and tasks that use it as their context and
        // dialog owner.
        hostActivity = this;

        bindViews();
        bindListeners();

        // loadFilterFields runs last and starts the chain from design fetch to list fill.
        updateButtonVisibility();
        loadFilterFields();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registering the listener on each resume routes hardware scans back to this screen after
        // returning from a child screen. Each scan hides the keyboard first, then goes through
        // processBarcode.
        AppSettings.scanner.start();

        AppSettings.scanner.setListener(barcode -> {
            hideSoftKeyboard();
            processBarcode(barcode);
        });

        clearSession();
    }
}
