/*
 * Runs the detail screen of a quick production order. A three-position seek bar picks consume,
 * production or wastage, and that choice sets trCode, which is posted by every server call that
 * loads lines, adds lines or deletes barcodes. The base activity hands scans to onScanConfirmed,
 * which starts BarcodeCheckTask in production mode or SubBarcodeCheckTask in the other two modes.
 * Every AsyncTask follows the same pattern: it shows the shared progressDialog in onPreExecute,
 * posts a form through ApiClient in doInBackground and reads a numeric result code in
 * onPostExecute on the UI thread. Most outcomes end by reloading the lines and restarting the scan
 * listener, unless an error dialog takes over the restart through its dismiss callback. An item
 * amount chosen through the base class arrives in onItemAmountSelected and is posted by
 * AddLineTask.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.QuickProduction;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.order.base.OrderDetailBaseActivity;
import app.adapters.JsonDetailAdapter;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeType;
import app.orders.enums.CancelMode;
import app.orders.enums.CheckTypes;
import app.orders.enums.KeyCodes;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;
import app.core.shared.orders.enums.SubStatus;
import app.orders.model.ConfigEntry;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Quick production order detail screen. A seek bar switches between consume, production and wastage lines;
 * the selected mode decides which trcode is used to load lines and to check scanned barcodes on the server.
 */
public class QuickProductionOrderDetailActivity extends OrderDetailBaseActivity {

    //gadget and action variables
    private TextView productionTextView, consumeTextView, wastageTextView;
    /**
     * Holds the seek bar and its three labels; initControllers hides it unless stcItemsCanBeRead
     * is true, so without that extra the screen cannot leave its starting mode.
     */
    private LinearLayout moduleSelectLayout;
    private SeekBar moduleSeekBar;

    //valued variables
    private ModeSelector modeSelector;
    /**
     * CheckTypes value copied from modeSelector; read by onScanConfirmed, openItemSelection, the
     * cancel button, deleteBarcode and the tasks that post a trcode, so it must be updated before
     * reloadOrderLines runs.
     */
    private int trCode;
    /**
     * Taken from the intent's StcItemsCanBeRead extra, defaulting to false. It shows the mode
     * selector, enables adding items and picks the status value that SubStatusUpdateTask sends on
     * completion.
     */
    private boolean stcItemsCanBeRead;

    /**
     * Production mode checks the barcode directly, consume and wastage modes use the sub barcode check.
     */
    @Override
    protected void onScanConfirmed(boolean isPartial, boolean scanTypeIsGroup) {
        // scanResult is the activity field filled before this callback; any trCode other than the
        // three checked values starts no task at all.
        if (trCode == CheckTypes.PRODUCTION) {
            new BarcodeCheckTask().execute(scanResult);
        } else if (trCode == CheckTypes.CONSUME ||
                trCode == CheckTypes.WASTAGE) {
            // Arguments travel as Object varargs and SubBarcodeCheckTask unpacks them by index
            // (ScanResult, Boolean, Integer), so this order must match that task.
            new SubBarcodeCheckTask().execute(scanResult, isPartial, trCode);
        }
    }

    @Override
    protected void onItemAmountSelected(int itemref, int variantref, int usref, int uomref, double amount, double convfact1, double convfact2) {
        // Values are boxed into Object and unpacked by index in AddLineTask.doInBackground: the
        // first four as Integer and the last three as Double, so the order here must stay in step
        // with that task.
        new AddLineTask().execute(itemref, variantref, usref, uomref, amount, convfact1, convfact2);
    }

    @Override
    protected void initData() {
        // Posted as listViewName with every line load, so the server receives the same key on each
        // reload of this screen.
        listViewName = "QuickProductionOrderDetailActivity-ListView";
    }

    /**
     * super.setupListeners is not called, so the base version does not run and every listener this
     * screen relies on has to be set in this method.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void setupListeners() {
        barcodeModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodeModeController.switchMode();
            }
        });

        showAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With showAllItems true, LoadOrderDetailTask posts reccount 0 instead of
                // AppSettings.pageSize, and the reload below applies the change at once.
                showAllItems = isChecked;
                reloadOrderLines();
            }
        });

        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // scanRunning stays true after these calls; the check tasks read it after a
                // successful scan to decide whether to stop scanning and return before reloading.
                scanRunning = true;
                startBarcodeScan();
                launchBarcodeScan();
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCompleteDialog();
            }
        });

        partialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles partial mode. In SubBarcodeCheckTask an enabled partial mode combined
                // with a positive listed amount is one of the conditions that opens the amount
                // dialog.
                boolean flag = partialController.isPartial();
                partialController.setPartial(!flag);
            }
        });

        lockLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This only clears the lock and redraws the button; nothing in this method sets
                // the flag back to true. The packet button below works the same way.
                locationLocked = false;
                refreshLocationButton();
            }
        });

        lockPacketButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                packetLocked = false;
                refreshPacketButton();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each tap cycles None, then Cancel, then ContinuousCancel, then back to None.
                // Only the step into Cancel shows a warning, and only in production mode.
                // BarcodeDeleteTask returns Cancel to None after one successful delete, while
                // ContinuousCancel stays until the user taps again or switches mode.
                if (cancelController.getMode() == CancelMode.None) {
                    cancelController.setMode(CancelMode.Cancel);
                    if (trCode == CheckTypes.PRODUCTION) {
                        DialogHelper.showMessage(hostActivity, R.string.warning, R.string.message_36);
                    }
                } else if (cancelController.getMode() == CancelMode.Cancel) {
                    cancelController.setMode(CancelMode.ContinuousCancel);
                } else {
                    cancelController.setMode(CancelMode.None);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finishes without setResult, unlike a successful completion, which sets
                // ResultCodes.COMPLETED first.
                finish();
            }
        });

        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the selected row again clears the selection to -1; the else branch only
                // marks the tapped view. selectedIndex is also reset to -1 after every successful
                // reload, because old indexes no longer match the new list.
                if (selectedIndex == i) {
                    selectedIndex = -1;
                } else {
                    selectedIndex = i;
                    view.setSelected(true);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadOrderLines();
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only Enter submits, and only with non-empty text; every other key returns false
                // so the EditText handles it normally.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (barcodeEditText.getText().length() > 0)) {
                    processScannedCode(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isPressed check limits this to a real tap. Selecting the whole text means
                // the next typing replaces it; the input type is switched to plain text and the
                // soft keyboard is forced open.
                if (v.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        moduleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The order matters. modeSelector maps the position to a CheckTypes value (and
                // also resets cancel mode and closes any progress dialog), trCode copies that
                // value, selectMode updates buttons and labels, and the reload then fetches lines
                // for the new trCode. Example: progress 2 gives WASTAGE, hides complete, shows
                // partial and bolds the wastage label.
                modeSelector.setMode(progress);
                trCode = modeSelector.getMode();
                selectMode(progress);
                reloadOrderLines();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        consumeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a label only moves the seek bar; SeekBar calls onProgressChanged only
                // when the value actually changes, so tapping the label that is already selected
                // does not reload.
                moduleSeekBar.setProgress(0);
            }
        });

        productionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moduleSeekBar.setProgress(1);
            }
        });

        wastageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moduleSeekBar.setProgress(2);
            }
        });
    }

    /**
     * Finds views on screen.
     */
    @Override
    protected void findViews(){
        // super runs first so the base views exist before the mode selector views are looked up in
        // the same layout.
        super.findViews();
        moduleSelectLayout = findViewById(R.id.moduleSelectLinearLayout);
        moduleSeekBar = findViewById(R.id.moduleSelectSeekBar);
        productionTextView = findViewById(R.id.productionTextView);
        consumeTextView = findViewById(R.id.consumeTextView);
        wastageTextView = findViewById(R.id.wastageTextView);
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        // Defaults to false when the extra is missing, which keeps the screen in production mode
        // with item adding disabled.
        stcItemsCanBeRead = getIntent().getBooleanExtra("StcItemsCanBeRead", false);
    }

    /**
     * Reads the specode parameter from the settings.
     */
    @Override
    protected void initViews() {
        // useSpecode is true only when the setting equals exactly 1; it is forwarded to the amount
        // dialog. sortEnabled is forced false, and both check tasks parse sort results only while
        // it is true.
        printOnComplete = ParameterCache.getParameter(KeyCodes.USE_SPECODE) == 1;
        sortEnabled = false;
    }

    @Override
    protected void initMenuFlags() {
        // Partial entry and unit totals are on for this screen. addItemEnabled follows
        // stcItemsCanBeRead, and sortMenuEnabled copies whatever sortEnabled holds when this
        // method runs.
        barcodeEnabled = true;
        multiBarcodeEnabled = false;
        enterDispatchEnabled = false;
        locationAmountEnabled = false;
        warehouseAmountEnabled = false;
        unitTotalsEnabled = true;
        priceTotalsEnabled = false;
        erpTransferEnabled = sortEnabled;
        addItemEnabled = stcItemsCanBeRead;
    }

    @Override
    protected void initState() {
        // Posted as parameterref by SubStatusUpdateTask when the order is completed.
        parameterRef = KeyCodes.QUICK_PRODUCTION_ORDER;
    }

    @Override
    protected void enableGs1128() {
        // Forces the gs1128 flag off for this screen, whatever the base default is.
        gs1128Enabled = false;
    }

    /**
     * Starts in production mode; the mode selector is only shown when stc items can be read.
     */
    @Override
    protected void initControllers(){
        // super runs first so the base controllers, including cancelController, exist before
        // ModeSelector.setMode can touch them. The ModeSelector constructor only sets the mode, so
        // trCode starts at PRODUCTION.
        super.initControllers();
        modeSelector = new ModeSelector();
        trCode = modeSelector.getMode();
        // When hidden, neither the seek bar nor the labels can be reached, so trCode stays at
        // PRODUCTION for the whole session.
        moduleSelectLayout.setVisibility(stcItemsCanBeRead ? View.VISIBLE : View.GONE);
        // The screen opens in production mode, so its buttons and label are shown as for position 1.
        selectMode(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both buttons start hidden and are set before super.onCreate is called; selectMode later
        // shows complete only in production and partial only in consume and wastage.
        setCompleteVisibility(View.GONE);
        setPartialVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setLayout(){
        setContentView(R.layout.activity_quickproduction_order_detail);
    }

    @Override
    protected void openItemSelection(){
        // In production mode manual item selection is refused with a warning; only consume and
        // wastage reach the base item selection.
        if(trCode == CheckTypes.PRODUCTION){
            DialogHelper.showMessage(hostActivity, R.string.warning, R.string.message_57);
        }else {
            super.openItemSelection();
        }
    }

    //triggered with complete button. Dialog with yes or no. And starts substatusupdate over server with async task
    @Override
    protected void showCompleteDialog() {
        // prepareDialog prepares the builder held in DialogHelper.dialogBuilder. Buttons are added
        // to that builder afterwards, and showPendingDialog must come last so they are included.
        DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);
        AlertDialog.Builder dialogButtons = DialogHelper.dialogBuilder;
        dialogButtons.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The status update is started before the dialog closes; its own progress dialog
                // then covers the screen until the server answers.
                new SubStatusUpdateTask().execute();
                dialog.dismiss();
            }
        });

        dialogButtons.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        DialogHelper.showPendingDialog();
    }

    //reloads orderLines from server
    @Override
    protected void reloadOrderLines() {
        // Passes the current trCode as a boxed Object; the task keeps that value even if the mode
        // changes while the request is running.
        new LoadOrderDetailTask().execute(trCode);
    }

    /**
     * Shows the buttons of the selected mode and highlights its label.
     */
    private void selectMode(int progress) {
        // Positions outside 0 to 2 change nothing. Complete is visible only at position 1
        // (production), and partial only at 0 and 2 (consume and wastage).
        switch (progress) {
            case 0:
                completeButton.setVisibility(View.GONE);
                partialButton.setVisibility(View.VISIBLE);
                setLabelSelected(consumeTextView);
                setLabelNormal(productionTextView);
                setLabelNormal(wastageTextView);
                break;
            case 1:
                completeButton.setVisibility(View.VISIBLE);
                partialButton.setVisibility(View.GONE);
                setLabelSelected(productionTextView);
                setLabelNormal(consumeTextView);
                setLabelNormal(wastageTextView);
                break;
            case 2:
                completeButton.setVisibility(View.GONE);
                partialButton.setVisibility(View.VISIBLE);
                setLabelSelected(wastageTextView);
                setLabelNormal(productionTextView);
                setLabelNormal(consumeTextView);
                break;
        }
    }

    /**
     * The unselected style is 18 sp and not bold; setTextSize with a float alone uses scaled
     * pixels.
     */
    private void setLabelNormal(TextView textView) {
        textView.setTextSize(18f);
        textView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * The selected style is 20 sp bold, so the active mode stands out from the other two labels.
     */
    private void setLabelSelected(TextView textView) {
        textView.setTextSize(20f);
        textView.setTypeface(null, Typeface.BOLD);
    }

    private void openAmountDialog(boolean checkAmount, double maxAmount, int barcodeKind, int barcodeType,
            boolean amountIsOne, int orderUomref, boolean useSpecode, int checkType,
            ArrayList<UnitCodeInfo> unitCodeInfos, String barcode, String itemCode, String itemName) {
        // Every argument becomes a named extra, and the activity is started for
        // RequestCodes.AMOUNT_DIALOG, so its result comes back to this activity's onActivityResult
        // with that request code. checkAmount true together with maxAmount limits the entry to the
        // listed amount.
        Intent intent = new Intent(hostActivity, AmountDialogActivity.class);
        intent.putExtra("CheckAmount", checkAmount);
        intent.putExtra("MaxAmount", maxAmount);
        intent.putExtra("BarcodeKind", barcodeKind);
        intent.putExtra("BarcodeType", barcodeType);
        intent.putExtra("AmountIsOne", amountIsOne);
        intent.putExtra("OrderUomref", orderUomref);
        intent.putExtra("UseSpecode", useSpecode);
        intent.putExtra("CheckType", checkType);
        intent.putExtra("UnitCodeInfos", unitCodeInfos);
        intent.putExtra("Barcode", barcode);
        intent.putExtra("ItemCode", itemCode);
        intent.putExtra("ItemName", itemName);
        startActivityForResult(intent, RequestCodes.AMOUNT_DIALOG);
    }

    /**
     * Maps the seek bar position to a trcode: 0 consume, 1 production, 2 wastage.
     */
    protected class ModeSelector {

        /**
         * Holds a CheckTypes value, not the seek bar position.
         */
        private int mode;

        /**
         * Starts in production, which matches seek bar position 1.
         */
        public ModeSelector() {
            selectThirdMode();
        }

        public int getMode() {
            return mode;
        }

        /**
         * Positions map 0 to CONSUME, 1 to PRODUCTION (through selectThirdMode) and 2 to WASTAGE
         * (through selectSecondMode); any other position keeps the previous mode. Every call also
         * resets cancel mode to None and closes any progress dialog that is still showing, so
         * switching modes never carries a pending cancel across.
         */
        public void setMode(int position) {
            if (position == 0) {
                selectFirstMode();
            } else if (position == 1) {
                selectThirdMode();
            } else if (position == 2) {
                selectSecondMode();
            }
            cancelController.setMode(CancelMode.None);
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        public void selectFirstMode() {
            mode = CheckTypes.CONSUME;
        }

        public void selectThirdMode() {
            mode = CheckTypes.PRODUCTION;
        }

        public void selectSecondMode() {
            mode = CheckTypes.WASTAGE;
        }
    }

    /**
     * Loads the order lines of the given trcode and sets the list adapter.
     */
    protected class LoadOrderDetailTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... arg0) {
            // This local trCode hides the activity field, so the request always uses the value
            // captured when execute was called.
            int trCode = (int) arg0[0];
            ConfigEntry configEntry = new ConfigEntry();
            try {
                // reccount is AppSettings.pageSize unless showAllItems is set, in which case 0
                // is sent. Example: with recordCount 50 and the box unchecked the server gets 50;
                // with the box checked it gets 0.
                configEntry = ApiClient.postForm("order/detailfillwithtrcode", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("ordref", Integer.toString(orderFicheRef)),
                        new NameValue("trcode", Integer.toString(trCode)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("reccount", Integer.toString(!showAllItems ? AppSettings.pageSize : 0)),
                        new NameValue("listViewName", listViewName)
                });

            } catch (Exception e) {
                // Exceptions are printed; the task still returns configEntry, which is the freshly
                // built instance with the exception text as its message when postForm threw.
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            // Every task shares the single progressDialog field, which its own onPreExecute
            // overwrote.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success) {
                // The list is replaced only on success; after a failure the old adapter and its
                // lines stay on screen.
                orderLines = new ArrayList<>();
                Object dataObj = result.data;
                if (dataObj != null) {
                    // data is cast straight to JSONArray. Keys that are missing or null leave the
                    // OrderLine fields at their defaults, and the whole row object is kept in json
                    // for the adapter.
                    JSONArray jsonMainArr = (JSONArray) dataObj;
                    try {
                        for (int k = 0; k < jsonMainArr.length(); k++) {
                            OrderLine orderLine = new OrderLine();
                            JSONObject object = jsonMainArr.getJSONObject(k);
                            if (!object.isNull("ORDERLINEREF"))
                                orderLine.orderLineRef = object.getInt("ORDERLINEREF");
                            if (!object.isNull("ITEMREF"))
                                orderLine.itemRef = object.getInt("ITEMREF");
                            if (!object.isNull("VARIANTREF"))
                                orderLine.variantRef = object.getInt("VARIANTREF");
                            if (!object.isNull("CODE"))
                                orderLine.code = object.getString("CODE");

                            orderLine.json = object;
                            orderLines.add(orderLine);
                        }
                    } catch (JSONException e) {
                        // A JSONException stops parsing partway through; the lines parsed before
                        // it are still shown below.
                        e.printStackTrace();
                    }
                }

                selectedIndex = -1;

                JsonDetailAdapter adapter = new JsonDetailAdapter(
                        hostActivity,
                        R.layout.adapter_order_listview,
                        orderLines,
                        listViewSettings
                );
                detailListView.setAdapter(adapter);
                // Stops the swipe spinner and hides the keyboard; needsRefresh is cleared only
                // after a successful load.
                refreshLayout.setRefreshing(false);
                hideKeyboard();
                needsRefresh = false;
            } else {
                refreshLayout.setRefreshing(false);
                // On failure only a non-null message is shown; without one the call fails
                // silently.
                if (result.message != null)
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot close the dialog with back
            // while a request is running.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Sends the sub status update for the order and closes the screen when the server accepts it.
     */
    protected class SubStatusUpdateTask extends AsyncTask<String, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(String... arg0) {
            ConfigEntry configEntry = new ConfigEntry();
            try {
                // moduleref comes from scanMode, and status is WITH_STC_ITEMS or WITHOUT_STC_ITEMS
                // depending on the intent extra read at startup.
                configEntry = ApiClient.postForm("quickproductionorder/substatusupdate", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("qprodref", Integer.toString(orderFicheRef)),
                        new NameValue("moduleref", Integer.toString(scanMode)),
                        new NameValue("status", Integer.toString(stcItemsCanBeRead ? SubStatus.WITH_STC_ITEMS : SubStatus.WITHOUT_STC_ITEMS)),
                        new NameValue("parameterref", Integer.toString(parameterRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                });

            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success) {
                Object dataObj = result.data;
                if (dataObj != null) {
                    // data is parsed as a plain integer here, not as an array. 0 returns
                    // ResultCodes.COMPLETED with the starting intent and closes the screen; any
                    // other value is passed to DialogHelper as a code.
                    int response = Integer.parseInt(dataObj.toString());
                    if (response == 0) {
                        setResult(ResultCodes.COMPLETED, hostActivity.getIntent());
                        finish();
                    } else {
                        DialogHelper.showResultDialog(hostActivity, response);
                    }
                }
            } else {
                if (result.message != null)
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Checks a scanned barcode for consume and wastage lines.
     */
    protected class SubBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... arg0) {
            // Unpacked by position in the order onScanConfirmed used: ScanResult, the partial
            // flag, then trCode.
            ScanResult scanResult = (ScanResult) arg0[0];
            boolean isPartial = (boolean) arg0[1];
            int trCode = (int) arg0[2];
            ConfigEntry configEntry = new ConfigEntry();
            try {
                // When no item or variant is selected, the literal text null is posted instead of
                // a number. The partial values are copied unchanged from scanResult.
                configEntry = ApiClient.postForm("quickproductionorder/subbarcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("qprodref", Integer.toString(orderFicheRef)),
                        new NameValue("trcode", Integer.toString(trCode)),
                        new NameValue("barcode", scanResult.barcode),
                        new NameValue("ispartial", Boolean.toString(isPartial)),
                        new NameValue("partialAmount", scanResult.amount),
                        new NameValue("partialUomref", scanResult.uomRef),
                        new NameValue("partialConvfact1", scanResult.convFact1),
                        new NameValue("partialConvfact2", scanResult.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", scanResult.specode),
                        new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            // Stays true unless a dialog shown below restarts the scan listener itself through its
            // callback.
            boolean shouldRestart = true;

            if (result.success) {
                Object dataObj = result.data;
                if (dataObj != null) {
                    JSONArray jsonMainArr = (JSONArray) dataObj;
                    try {
                        // Index 0 is always the result code; what the other indexes hold depends
                        // on that code.
                        int code = jsonMainArr.getInt(0);
                        if (code == 0) {
                            ArrayList<Integer> sortResults = new ArrayList<>();
                            // Sort results are read from index 1 only when sorting is on and the
                            // array has more than one element. A non-empty list opens the transfer
                            // dialog, and scanRunning is cleared so the early return below is
                            // skipped.
                            if (sortEnabled && jsonMainArr.length() > 1) {
                                JSONArray sortResultsArr = jsonMainArr.getJSONArray(1);
                                for (int k = 0; k < sortResultsArr.length(); k++) {
                                    sortResults.add(sortResultsArr.getInt(k));
                                }
                                if (sortResults.size() > 0) {
                                    startErpTransferDialog(sortResults);
                                }
                                scanRunning = false;
                            }
                            needsRefresh = true;
                            // While a scan is running, a successful check stops scanning and
                            // returns, which skips both the reload and the restart at the end.
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (code == 5) {
                            // Code 5 opens item selection for the barcode, read from the
                            // activity's scanResult field rather than the task argument.
                            openItemSelectionWithBarcode(scanResult.barcode);
                        } else if (code == 11 || code == 41) {
                            // Codes 11 and 41 expect index 1 to hold product details and index 2
                            // to hold the unit list; with fewer than three elements nothing is
                            // shown, but the reload and restart below still run.
                            if (jsonMainArr.length() >= 3) {
                                JSONObject object = jsonMainArr.getJSONObject(1);
                                ProductDetails details = new ProductDetails();
                                if (!object.isNull("BARCODEKIND"))
                                    details.barcodeKind = (short) object.getInt("BARCODEKIND");
                                if (!object.isNull("BARCODETYPE"))
                                    details.barcodeType = (short) object.getInt("BARCODETYPE");
                                if (!object.isNull("LSTAMOUNT"))
                                    details.lstAmount = object.getDouble("LSTAMOUNT");
                                if (!object.isNull("AMOUNTISONE"))
                                    details.amountIsOne = object.getBoolean("AMOUNTISONE");
                                if (!object.isNull("CHECKTYPE"))
                                    details.checkType = object.getInt("CHECKTYPE");
                                if (!object.isNull("LOCATIONOUT"))
                                    details.locationOut = object.getBoolean("LOCATIONOUT");
                                if (!object.isNull("ORDERUOMREF"))
                                    details.orderUomRef = object.getInt("ORDERUOMREF");
                                if (!object.isNull("BARCODE"))
                                    details.barcode = object.getString("BARCODE");
                                if (!object.isNull("ITEMCODE"))
                                    details.itemCode = object.getString("ITEMCODE");
                                if (!object.isNull("ITEMNAME"))
                                    details.itemName = object.getString("ITEMNAME");

                                // Each unit entry is parsed the same way, keeping defaults for
                                // keys that are missing or null, and the units are handed to the
                                // amount dialog as one list.
                                JSONArray unitCodeInfoArr = jsonMainArr.getJSONArray(2);

                                ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<>();

                                for (int i = 0; i < unitCodeInfoArr.length(); i++) {
                                    JSONObject object1 = unitCodeInfoArr.getJSONObject(i);
                                    UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                    if (!object1.isNull("LOGICALREF"))
                                        unitCodeInfo.logicalRef = object1.getInt("LOGICALREF");
                                    if (!object1.isNull("CODE"))
                                        unitCodeInfo.code = object1.getString("CODE");
                                    if (!object1.isNull("MAINUNIT"))
                                        unitCodeInfo.mainUnit = (short) object1.getInt("MAINUNIT");
                                    if (!object1.isNull("CONVFACT1"))
                                        unitCodeInfo.convFact1 = object1.getDouble("CONVFACT1");
                                    if (!object1.isNull("CONVFACT2"))
                                        unitCodeInfo.convFact2 = object1.getDouble("CONVFACT2");
                                    if (!object1.isNull("ORDERUNIT"))
                                        unitCodeInfo.orderUnit = object1.getInt("ORDERUNIT");
                                    if (!object1.isNull("DEFAULTUNIT"))
                                        unitCodeInfo.defaultUnit = object1.getInt("DEFAULTUNIT");
                                    if (!object1.isNull("OAMOUNT"))
                                        unitCodeInfo.oAmount = object1.getDouble("OAMOUNT");

                                    Parcel parcel = Parcel.obtain();
                                    unitCodeInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();

                                    unitCodeInfos.add(unitCodeInfo);
                                }

                                // The dialog opens only when there is at least one unit and one of
                                // these holds: kind is amount entry; partial is on and the amount
                                // is positive; or type is amount entry and the amount is positive.
                                // Example: partial on, LSTAMOUNT 3, ordinary kind and type: the
                                // dialog opens with a maximum of 3. With partial off and the same
                                // values, message_56 is shown instead.
                                if (!unitCodeInfos.isEmpty() && (details.barcodeKind == BarcodeKind.AMOUNT_ENTRY || (partialController.isPartial() && details.lstAmount > 0) || (details.barcodeType == BarcodeType.AMOUNT_ENTRY && details.lstAmount > 0))) {
                                    openAmountDialog(true, details.lstAmount, details.barcodeKind, details.barcodeType,
                                            details.amountIsOne, details.orderUomRef, printOnComplete, details.checkType, unitCodeInfos, details.barcode,
                                            details.itemCode, details.itemName);
                                } else {
                                    shouldRestart = false;
                                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> startScanListener());
                                }
                            }
                        } else if (code == 92) {
                            // Code 92 carries ITEMREF and VARIANTREF at index 1, which become the
                            // barcode mode controller's selected item; if either key is missing,
                            // getInt throws and the catch below handles it.
                            JSONObject object = jsonMainArr.getJSONObject(1);
                            barcodeModeController.selectItemVariant(object.getInt("ITEMREF"), object.getInt("VARIANTREF"));
                        } else {
                            // Any other code shows an error whose dismiss callback restarts the
                            // scan listener, so the automatic restart is turned off.
                            shouldRestart = false;
                            DialogHelper.showResultDialogThen(hostActivity, code, () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A failure with a message restarts scanning from the dialog callback; a failure
                // without a message shows nothing and falls through to the normal restart.
                if (result.message != null) {
                    shouldRestart = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                }
            }
            // Reached on every path except the early return for a running scan, so the lines
            // reflect the server state after each check.
            reloadOrderLines();

            if (shouldRestart) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Checks a scanned barcode for production lines; may ask for amount, location or packet.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... arg0) {
            // Only the barcode, the partial values and the packet barcode are posted; no trcode is
            // sent, because this task runs only in production mode.
            ScanResult scanResult = (ScanResult) arg0[0];
            ConfigEntry configEntry = new ConfigEntry();
            try {
                configEntry = ApiClient.postForm("quickproductionorder/barcodecheck", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("qprodref", Integer.toString(orderFicheRef)),
                        new NameValue("barcode", scanResult.barcode),
                        new NameValue("partialAmount", scanResult.amount),
                        new NameValue("partialUomref", scanResult.uomRef),
                        new NameValue("partialConvfact1", scanResult.convFact1),
                        new NameValue("partialConvfact2", scanResult.convFact2),
                        new NameValue("packetBarcode", scanResult.packetBarcode),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                });

            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {

            if (progressDialog != null)
                progressDialog.dismiss();

            boolean shouldRestart = true;

            if (result.success) {
                Object dataObj = result.data;
                if (dataObj != null) {
                    JSONArray jsonMainArr = (JSONArray) dataObj;
                    try {
                        // Code 0 behaves as in SubBarcodeCheckTask: optional sort results, then
                        // either an early stop while scanning or a fall-through to reload and
                        // restart.
                        int code = jsonMainArr.getInt(0);
                        if (code == 0) {
                            needsRefresh = true;
                            ArrayList<Integer> sortResults = new ArrayList<>();
                            if (sortEnabled && jsonMainArr.length() > 1) {
                                JSONArray sortResultsArr = jsonMainArr.getJSONArray(1);
                                for (int k = 0; k < sortResultsArr.length(); k++) {
                                    sortResults.add(sortResultsArr.getInt(k));
                                }
                                if (sortResults.size() > 0) {
                                    startErpTransferDialog(sortResults);
                                }
                                scanRunning = false;
                            }
                            needsRefresh = true;
                            if (scanRunning) {
                                launchBarcodeScan();
                                return;
                            }
                        } else if (code == 11) {
                            // Only code 11 parses details here; 41 and 113 have their own branches
                            // below instead of sharing the amount path.
                            if (jsonMainArr.length() >= 3) {
                                JSONObject object = jsonMainArr.getJSONObject(1);
                                ProductDetails details = new ProductDetails();
                                if (!object.isNull("LSTAMOUNT"))
                                    details.lstAmount = object.getDouble("LSTAMOUNT");
                                if (!object.isNull("BARCODEKIND"))
                                    details.barcodeKind = (short) object.getInt("BARCODEKIND");
                                if (!object.isNull("BARCODETYPE"))
                                    details.barcodeType = (short) object.getInt("BARCODETYPE");
                                if (!object.isNull("AMOUNTISONE"))
                                    details.amountIsOne = object.getBoolean("AMOUNTISONE");
                                if (!object.isNull("CHECKTYPE"))
                                    details.checkType = object.getInt("CHECKTYPE");
                                if (!object.isNull("ORDERUOMREF"))
                                    details.orderUomRef = object.getInt("ORDERUOMREF");
                                if (!object.isNull("BARCODE"))
                                    details.barcode = object.getString("BARCODE");
                                if (!object.isNull("ITEMCODE"))
                                    details.itemCode = object.getString("ITEMCODE");
                                if (!object.isNull("ITEMNAME"))
                                    details.itemName = object.getString("ITEMNAME");

                                JSONArray unitCodeInfoArr = jsonMainArr.getJSONArray(2);

                                ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<>();

                                for (int i = 0; i < unitCodeInfoArr.length(); i++) {
                                    JSONObject object1 = unitCodeInfoArr.getJSONObject(i);
                                    UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                    if (!object1.isNull("LOGICALREF"))
                                        unitCodeInfo.logicalRef = object1.getInt("LOGICALREF");
                                    if (!object1.isNull("CODE"))
                                        unitCodeInfo.code = object1.getString("CODE");
                                    if (!object1.isNull("MAINUNIT"))
                                        unitCodeInfo.mainUnit = (short) object1.getInt("MAINUNIT");
                                    if (!object1.isNull("CONVFACT1"))
                                        unitCodeInfo.convFact1 = object1.getDouble("CONVFACT1");
                                    if (!object1.isNull("CONVFACT2"))
                                        unitCodeInfo.convFact2 = object1.getDouble("CONVFACT2");
                                    if (!object1.isNull("ORDERUNIT"))
                                        unitCodeInfo.orderUnit = object1.getInt("ORDERUNIT");
                                    if (!object1.isNull("DEFAULTUNIT"))
                                        unitCodeInfo.defaultUnit = object1.getInt("DEFAULTUNIT");
                                    if (!object1.isNull("OAMOUNT"))
                                        unitCodeInfo.oAmount = object1.getDouble("OAMOUNT");

                                    Parcel parcel = Parcel.obtain();
                                    unitCodeInfo.writeToParcel(parcel, 0);
                                    parcel.recycle();

                                    unitCodeInfos.add(unitCodeInfo);
                                }

                                // This check ignores partial mode and the listed amount: there
                                // must be at least one unit, and then amount-entry kind or type
                                // alone is enough. Example: amount-entry type with LSTAMOUNT 0
                                // opens the dialog here, while SubBarcodeCheckTask would show
                                // message_56 for the same values.
                                if (!unitCodeInfos.isEmpty() && (details.barcodeKind == BarcodeKind.AMOUNT_ENTRY || details.barcodeType == BarcodeType.AMOUNT_ENTRY)) {
                                    openAmountDialog(false, details.lstAmount, details.barcodeKind, details.barcodeType,
                                            details.amountIsOne, details.orderUomRef, printOnComplete, details.checkType,
                                            false, unitCodeInfos, null, details.barcode,
                                            details.itemCode, details.itemName);
                                } else {
                                    shouldRestart = false;
                                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> startScanListener());
                                }
                            }
                        } else if (code == 41) {
                            // Code 41 asks for a location and code 113 for a packet; both still
                            // reach the reload and the scan restart below.
                            openLocationDialog();
                        } else if (code == 113) {
                            openPacketDialog();
                        } else {
                            shouldRestart = false;
                            // Unknown codes hand the restart to the error dialog's callback, as in
                            // SubBarcodeCheckTask.
                            DialogHelper.showResultDialogThen(hostActivity, code, () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (result.message != null) {
                    shouldRestart = false;
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                }
            }
            reloadOrderLines();

            if (shouldRestart) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Adds a line for the item and amount chosen in the amount dialog.
     */
    protected class AddLineTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... arg0) {
            // Unpacked by position as boxed by onItemAmountSelected: four Integer refs, then
            // amount and the two conversion factors as Double.
            int itemRef = (int) arg0[0];
            int variantRef = (int) arg0[1];
            int usRef = (int) arg0[2];
            int uomRef = (int) arg0[3];
            Double amount = (Double) arg0[4];
            Double convFact1 = (Double) arg0[5];
            Double convFact2 = (Double) arg0[6];

            ConfigEntry configEntry = new ConfigEntry();
            try {
                // trCode here is the activity field read when the request runs, not a value
                // captured at execute time, unlike LoadOrderDetailTask and BarcodeDeleteTask.
                configEntry = ApiClient.postForm("quickproductionorder/addqprodline", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("qprodref", Integer.toString(orderFicheRef)),
                        new NameValue("trcode", Integer.toString(trCode)),
                        new NameValue("itemref", Integer.toString(itemRef)),
                        new NameValue("variantref", Integer.toString(variantRef)),
                        new NameValue("usref", Integer.toString(usRef)),
                        new NameValue("uomref", Integer.toString(uomRef)),
                        new NameValue("amount", Double.toString(amount)),
                        new NameValue("convfact1", Double.toString(convFact1)),
                        new NameValue("convfact2", Double.toString(convFact2)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                });

            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success) {
                Object dataObj = result.data;
                if (dataObj != null) {
                    JSONArray jsonMainArr = (JSONArray) dataObj;
                    try {
                        // Index 0 holds the result: 0 reloads the lines, and any other value shows
                        // an error that restarts the scan listener when dismissed. A successful
                        // add does not restart scanning by itself.
                        int response = jsonMainArr.getInt(0);
                        if (response == 0) {
                            reloadOrderLines();
                        } else {
                            DialogHelper.showResultDialogThen(hostActivity, response, () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (result.message != null)
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    @Override
    protected void putModuleExtras(Intent intent) {
        // Gives another module screen the order reference, the current scanMode and the fiche
        // number.
        intent.putExtra("Stficheref", orderFicheRef);
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("Ficheno", ficheNo);
    }

    @Override
    protected void putMultiBarcodeExtras(Intent intent) {

    }

    @Override
    protected void deleteBarcode(String barcode) {
        // Sends the current trCode so the delete applies to the lines of the mode now selected.
        new BarcodeDeleteTask().execute(trCode, barcode);
    }

    @Override
    protected void onLabelConfirmed(boolean printerBt, boolean variantRef) {

    }

    @Override
    protected void putActivityExtras(Intent intent) {
        // The barcode extra is read before the null check below, so it is null when no scan has
        // happened yet.
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("FicheNo", ficheNo);
        intent.putExtra("moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);

        // An empty ScanResult is stored in the field, so the parameters below and any later delete
        // can read it without a null check.
        if(scanResult == null){
            scanResult = new ScanResult("");
        }

        // Parameter values are copied from scanResult now and handed over in the intent as
        // RestParameters together with the Route extra.
        ArrayList<NameValue> parameters = new ArrayList<>();
        parameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        parameters.add(new NameValue("qprodref", Integer.toString(orderFicheRef)));
        parameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        parameters.add(new NameValue("barcode", scanResult.barcode));
        parameters.add(new NameValue("partialAmount", scanResult.amount));
        parameters.add(new NameValue("partialUomref", scanResult.uomRef));
        parameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
        parameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
        parameters.add(new NameValue("packetBarcode", scanResult.packetBarcode));
        parameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));

        intent.putExtra("Route", "quickproductionorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", parameters);
    }

    /**
     * Deletes a scanned barcode from the lines of the given trcode.
     */
    protected class BarcodeDeleteTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... arg0) {
            // Unpacked in the order deleteBarcode passed them: trCode, then the barcode text.
            int trCode = (int) arg0[0];
            String barcode = (String) arg0[1];
            ConfigEntry configEntry = new ConfigEntry();
            try {
                // The selected item and variant come from the activity's scanResult field, with
                // the literal text null when unset.
                configEntry = ApiClient.postForm("quickproductionorder/barcodedelete", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("qprodref", Integer.toString(orderFicheRef)),
                        new NameValue("trcode", Integer.toString(trCode)),
                        new NameValue("barcode", barcode),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                });

            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            boolean shouldRestart = true;

            if (result.success) {
                Object dataObj = result.data;
                if (dataObj != null) {
                    // data is parsed as a plain integer, not as a JSON array as in the check
                    // tasks.
                    int code = Integer.parseInt(dataObj.toString());
                    if (code == 0) {
                        needsRefresh = true;
                        // Cancel is one-shot and returns to None after a single successful delete.
                        // ContinuousCancel stays on, and while a scan is running it stops scanning
                        // and returns, skipping the reload and restart.
                        if (cancelController.getMode() == CancelMode.Cancel) {
                            cancelController.setMode(CancelMode.None);
                        } else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                            launchBarcodeScan();
                            return;
                        }
                    } else if (code == 5) {
                        // Code 5 opens item selection for the scanned barcode, as in
                        // SubBarcodeCheckTask.
                        openItemSelectionWithBarcode(scanResult.barcode);
                    } else {
                        shouldRestart = false;
                        // Other codes leave the restart to the error dialog's callback.
                        DialogHelper.showResultDialogThen(hostActivity, code, () -> startScanListener());
                    }
                }
            } else {
                if (result.message != null) {
                    DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
                    shouldRestart = false;
                }
            }
            // Runs on every path except the continuous-cancel early return, so the list always
            // reflects the delete attempt.
            reloadOrderLines();
            if (shouldRestart) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

}
