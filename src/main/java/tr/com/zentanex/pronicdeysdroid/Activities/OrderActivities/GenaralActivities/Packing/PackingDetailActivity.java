/*
 * Drives a packing screen: a scanned barcode first opens a packet, and later barcodes add items to
 * it or, in cancel mode, remove them. Barcodes come from the hardware scanner listener set in
 * onResume, from the text field's Enter key, or from camera scans returned to onActivityResult,
 * and all of them pass through processBarcode. processBarcode picks an AsyncTask by the cancel
 * mode and by whether packetRef is still 0. Each server task shows the shared progress dialog,
 * posts its parameters, then reads a result code and reloads the packet, opens an item selection
 * or amount dialog, or shows a message. The answers from those dialogs come back through
 * onActivityResult, which fills barcodeState and sends the check or delete again.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Packing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.orders.model.CustomerBarcodeInfo;
import app.model.Invoice;
import app.orders.model.OrderLine;
import app.model.Setting;
import app.model.Supplier;
import app.model.Tax;
import app.orders.model.UnitCodeInfo;
import app.orders.adapter.DetailAdapter;
import app.orders.enums.CancelMode;
import app.constants.ParameterKeys;
import app.constants.RequestCodes;
import app.constants.ResultCodes2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.BarcodeDetailDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * The open packet lives in packetRef, packetBarcode and barcodeState. resetScreen clears them, so
 * the first normal-mode scan after Complete or Empty packet opens a new packet.
 */
public class PackingDetailActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; the inner tasks and listeners use it as their Context.
     */
    private Activity activity;

    private ListView packingDetailView;
    private Button cancelButton;
    private Button completeButton;
    private Button emptyPacketButton;
    private Button backButton;
    private EditText barcodeEditText;
    /**
     * Built once by startScan and reused by resumeScan; it stays null until the read mode button
     * is first pressed.
     */
    private IntentIntegrator barcodeCapture;
    /**
     * True while the camera scan loop runs. A code 0 from a check, or from a continuous-cancel
     * delete, reopens the camera instead of reloading the list, and a result with no data turns
     * the loop off.
     */
    private boolean scanning;
    private InputMethodManager inputMethodManager;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Column definitions from the design loaded for listKey, passed to every DetailAdapter built
     * for the packet list.
     */
    private ArrayList<Invoice> unitCodes;
    private Button readModeButton;
    /**
     * Barcode of the open packet as the server returned it; used to reload the list after changes,
     * swipes and the barcode detail dialog.
     */
    private String packetBarcode;
    private String packetType;

    /**
     * Shared by all four server tasks: each onPreExecute replaces it with a new dialog, and
     * onPostExecute dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when a check, delete or packet empty returns code 0, and cleared after each successful
     * packet load. A result with no data triggers a reload only while this is true.
     */
    private boolean refreshNeeded;
    private ScanModeHolder scanMode;

    /**
     * 0 means no packet is open. processBarcode then treats the next normal-mode scan as a packet
     * barcode and ignores cancel-mode scans.
     */
    private int packetRef = 0;
    /**
     * Wraps the cancel mode so that each change also recolors the cancel button: white for None,
     * the selected color for Cancel and ContinuousCancel. A code 0 from a delete or packet empty
     * drops plain Cancel back to None, while ContinuousCancel stays on.
     */
    private class ScanModeHolder {
        private CancelMode mode = CancelMode.None;

        public CancelMode getMode() {
            return mode;
        }
        /**
         * Uses cancelButton and activity, so it can only run after bindViews. The initial None is
         * assigned directly and leaves the button in its layout color.
         */
        public void setMode(CancelMode value) {
            mode = value;
            cancelButton.setBackground(activity.getDrawable(mode == CancelMode.None ? R.color.colorWhite :
                    R.color.colorSelected));
        }
    }
    private TextView messageTextView;
    /**
     * Request state for the most recently processed barcode. The amount dialog fills the four
     * partial fields, and the item selection dialog fills itemRef and variantRef. processBarcode
     * creates a new one for each barcode, so choices made for an earlier barcode are never sent
     * again.
     */
    private class BarcodeState {
        public String barcode;
        public String amount;
        public String uomRef;
        public String convFact1;
        public String convFact2;
        public Integer itemRef;
        public Integer variantRef;
        public BarcodeState(String barcode) {
            this.barcode = barcode;
            amount = null;
            uomRef = null;
            convFact1 = null;
            convFact2 = null;
            itemRef = null;
            variantRef = null;
        }
    }
    /**
     * Set by initListKey before loadUnitCodes, whose background thread reads it.
     */
    private String listKey;
    private BarcodeState barcodeState;
    /**
     * True only when the GS1-128 parameter is 1 and the hint was asked for. processBarcode then
     * parses the raw input and queries only the code it extracts.
     */
    private boolean gs1Mode;

    /**
     * Loads the list column design off the main thread. onCreate disables the barcode field, and
     * this task enables it only when at least one column comes back, so Enter in the field can
     * process nothing before then.
     */
    private class UnitCodeLoadTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... parameters) {
            return DesignLoader.fetchDesign(listKey);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            unitCodes = DesignLoader.parseColumns(activity, result);
            if(unitCodes.size() > 0) {
                barcodeEditText.setEnabled(true);
                prepareBarcodeInput();
            }
        }
    }
    private void loadUnitCodes() {
        new UnitCodeLoadTask().execute();
    }

    /**
     * Fetches a packet by barcode and rebuilds the list. The response is expected as a two-element
     * array: packet info at index 0 and item rows at index 1. Parsing that info is the only place
     * packetRef gets a value other than 0.
     */
    private class PacketDetailFillTask extends AsyncTask<Object, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only the failure dialog restarts the scanner itself, so every other path restarts it
            // at the end.
            boolean restartListener = true;
            if (result.success) {
                // A new list on every success. A response of any other length, or a parse error,
                // shows an empty list while packetRef and packetBarcode keep their old values.
                packetItems = new ArrayList<OrderLine>();
                if (result.data != null) {
                    JSONArray dataSet = (JSONArray) result.data;
                    try {
                        if(dataSet.length() == 2) {
                            JSONObject packetInfo = dataSet.getJSONObject(0);
                            Supplier packet = new Supplier();
                            // Null columns leave the Supplier fields at their defaults, and those
                            // defaults are then copied into the packet fields below.
                            if (!packetInfo.isNull("LOGICALREF"))
                                packet.id = packetInfo.getInt("LOGICALREF");
                            if (!packetInfo.isNull("BARCODE"))
                                packet.name = packetInfo.getString("BARCODE");
                            if (!packetInfo.isNull("PACKETTYPE"))
                                packet.contact = packetInfo.getString("PACKETTYPE");
                            // From here on these fields describe the open packet. A packetRef
                            // above 0 sends later normal-mode scans to BarcodeCheckTask.
                            packetRef = packet.id;
                            packetBarcode = packet.name;
                            packetType = packet.contact;

                            // %1s and %2s are minimum widths, so only a value shorter than the
                            // width gets left-padded with spaces. For barcode P100 the title is
                            // the packing string followed by " - P100".
                            activity.setTitle(packetRef > 0 && packetBarcode != null
                                    ? String.format("%1s - %2s", getString(R.string.packing), packetBarcode)
                                    : String.format("%1s", "Packing"));
                            // Asks for GS1 mode once a packet response is parsed; resetScreen and
                            // resetInputState turn it off again.
                            applyGs1Hint(true);

                            JSONArray invoices = dataSet.getJSONArray(1);
                            if (invoices.length() > 0) {
                                hideMessage();
                                for (int i = 0; i < invoices.length(); i++) {
                                    JSONObject invoiceInfo = invoices.getJSONObject(i);
                                    OrderLine invoice = new OrderLine();
                                    if (!invoiceInfo.isNull("CODE"))
                                        invoice.code = invoiceInfo.getString("CODE");
                                    // Keeps the whole JSON row next to CODE for the adapter.
                                    invoice.json = invoiceInfo;
                                    packetItems.add(invoice);
                                }
                            } else {
                                showMessage(activity.getString(R.string.message_21));
                            }
                        }
                    } catch (JSONException exception) {
                    }
                }
                // Built with the unitCodes columns, and set even when packetItems is empty so that
                // earlier rows disappear.
                DetailAdapter listViewItems =
                        new DetailAdapter(activity, R.layout.adapter_order_listview,
                                packetItems, unitCodes);
                packingDetailView.setAdapter(listViewItems);
                refreshLayout.setRefreshing(false);
                // Puts the field back into scanner-style input with the keyboard hidden, after any
                // manual typing.
                prepareBarcodeInput();
                refreshNeeded = false;
            } else {
                // On failure the list stays as it was, and the dialog's action restarts the
                // scanner.
                DialogHelper.showMessageWithAction(activity,
                        R.string.warning,
                        R.string.result_70,
                        () -> restartScanner());
                restartListener = false;
            }
            if(restartListener) {
                restartScanner();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The arguments are title, message, indeterminate and cancelable, so the user cannot
            // dismiss the dialog while the request runs.
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }

        @Override
        protected Setting doInBackground(Object... params) {
            String route = "packing/packetDetailFill";
            String barcode = (String) params[0];
            Setting result = new Setting();
            // Errors are only printed here, and onPostExecute receives the Setting built above
            // with no message set.
            try {
                result = ApiClient.postWithParams(route, new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("barcode", barcode)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }
    /**
     * Used both to open a packet from a scan and to reload the open one by packetBarcode.
     */
    private void loadPacketDetail(String barcode) {
        new PacketDetailFillTask().execute(barcode);
    }

    /**
     * Removes a scanned barcode from the open packet in cancel mode. data holds a plain number: 0
     * succeeded, 5 opens the item selection dialog, whose choice sends the delete again from
     * onActivityResult, and any other value goes to a result dialog that restarts the scanner.
     */
    private class BarcodeDeleteTask extends AsyncTask<String, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean restartListener = true;

            if (result.success) {
                if (result.data != null) {
                    // The code arrives as text; for example "0" parses to 0.
                    int resultCode = Integer.parseInt(result.data.toString());
                    if(resultCode == 0) {
                        refreshNeeded = true;
                        // Plain Cancel applies to one delete and then returns to None;
                        // ContinuousCancel stays set.
                        if(scanMode.getMode() == CancelMode.Cancel) {
                            scanMode.setMode(CancelMode.None);
                        }
                        else if (scanMode.getMode() == CancelMode.ContinuousCancel && scanning) {
                            // While the camera loop runs, the next scan starts at once. The list
                            // reload waits until the camera closes and is driven by refreshNeeded.
                            resumeScan();
                            return;
                        }
                    }
                    else if (resultCode == 5) {
                        openItemSelectionDialog(barcodeState.barcode);
                    }
                    else {
                        DialogHelper.showResultDialogThen(activity, resultCode,
                                () -> restartScanner());
                        restartListener = false;
                    }
                }
            } else {
                // A failure with no message shows nothing, and the listener is restarted below.
                if (result.message != null) {
                    DialogHelper.showMessageWithAction(activity,
                            R.string.warning,
                            result.message,
                            () -> restartScanner());
                    restartListener = false;
                }
            }

            // Reloaded after every outcome except the continuous-cancel early return and a dialog
            // that restarts the listener itself, even while the item selection dialog is open.
            if(restartListener) {
                loadPacketDetail(packetBarcode);
                restartScanner();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }

        @Override
        protected Setting doInBackground(String... params) {
            // Item and variant refs are sent as the text null until the item selection dialog
            // fills them.
            String route = "packing/barcodedelete";
            Setting result = new Setting();
            try {
                result = ApiClient.postWithParams(route, new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("packetref", Integer.toString(packetRef)),
                        new NameValuePair("barcode", params[0]),
                        new NameValuePair("selectedItemref", barcodeState.itemRef == null ? "null" : Integer.toString(barcodeState.itemRef)),
                        new NameValuePair("selectedVariantref", barcodeState.variantRef == null ? "null" : Integer.toString(barcodeState.variantRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                // Keeps the exception text so the failure branch of onPostExecute can show it in
                // the warning dialog.
                result.message = ex.toString();
            }
            return result;
        }
    }
    /**
     * Lets the user pick an item for barcodeState.barcode. onActivityResult stores the pick in
     * barcodeState and sends a check or a delete, depending on the cancel mode at that time.
     */
    private void openItemSelectionDialog(String barcode) {
        final Intent intent = new Intent(activity, ItemSelectionWithBarcodeDialogActivity.class);
        intent.putExtra("Barcode", barcode);
        startActivityForResult(intent, RequestCodes.ITEM_SELECTION);
    }

    /**
     * Adds a scanned barcode to the open packet. Params are packetRef, a BarcodeState and the
     * repacking flag, in that order. data is a JSON array whose first value is the result code: 0
     * succeeded, 5 needs an item selection, 11 carries amount info and a unit list for an amount
     * entry, 67 asks for a repack confirmation, and anything else goes to a result dialog.
     */
    private class BarcodeCheckTask extends AsyncTask<Object, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean restartListener = true;

            if (result.success) {
                if (result.data != null) {
                    int resultCode = 0;
                    try {
                        JSONArray dataSet = (JSONArray) result.data;
                        resultCode = dataSet.getInt(0);
                        switch (resultCode) {
                            case 0:
                                // While the camera loop runs, the reload is put off. Without the
                                // camera, the break leads to the reload and scanner restart below.
                                refreshNeeded = true;
                                if(scanning) {
                                    resumeScan();
                                    return;
                                }
                                break;
                            case 5:
                                openItemSelectionDialog(barcodeState.barcode);
                                break;
                            case 11:
                                JSONObject amountInfo = dataSet.getJSONObject(1);
                                CustomerBarcodeInfo amountResult = new CustomerBarcodeInfo();
                                if (!amountInfo.isNull("BARCODEKIND"))
                                    amountInfo.getInt("BARCODEKIND");
                                if (!amountInfo.isNull("BARCODETYPE"))
                                    amountResult.barcodeType = amountInfo.getInt("BARCODETYPE");
                                if (!amountInfo.isNull("ITEMCODE"))
                                    amountResult.itemCode = amountInfo.getString("ITEMCODE");
                                if (!amountInfo.isNull("ITEMNAME"))
                                    amountResult.itemName = amountInfo.getString("ITEMNAME");
                                if (!amountInfo.isNull("UNITCODE"))
                                    amountResult.unitCode = amountInfo.getString("UNITCODE");
                                if (!amountInfo.isNull("ORLAMOUNT"))
                                    amountResult.orlAmount = amountInfo.getDouble("ORLAMOUNT");
                                if (!amountInfo.isNull("STLAMOUNT"))
                                    amountResult.stlAmount = amountInfo.getDouble("STLAMOUNT");
                                if (!amountInfo.isNull("AMOUNTISONE"))
                                    amountResult.amountIsOne = amountInfo.getBoolean("AMOUNTISONE");
                                // True only when the unit list was empty and message_56 took over
                                // restarting the scanner. When the amount dialog opens, the reload
                                // and restart below still run.
                                restartListener = !handleUnitListResponse(dataSet);
                                break;
                            // The listener stays stopped until the user answers. Yes starts a new
                            // task with the same packetRef and barcodeState and repacking set to
                            // true, and Abort only restarts the scanner.
                            case 67:
                                restartListener = false;
                                DialogHelper.prepareDialog(activity,
                                        R.string.packing,
                                        R.string.message_37,
                                        R.drawable.packeting);
                                DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
                                    new BarcodeCheckTask().execute(packetRef, barcodeState, true);
                                    dialog.dismiss();
                                });
                                DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, (dialog, which) -> {
                                    restartScanner();
                                    dialog.cancel();
                                });
                                DialogHelper.showPendingDialog();
                                break;
                            // The result dialog's action restarts the scanner, so this case skips
                            // the list reload.
                            default:
                                restartListener = false;
                                DialogHelper.showResultDialogThen(activity,
                                        resultCode,
                                        () -> restartScanner());
                        }
                    } catch (JSONException ex) {
                        // A parse error keeps restartListener as it was, so a case that had not
                        // yet cleared it still reloads and restarts below.
                        ex.printStackTrace();
                    }
                }
            } else {
                if (result.message != null) {
                    DialogHelper.showMessageWithAction(activity,
                            R.string.warning,
                            result.message,
                            () -> restartScanner());
                    restartListener = false;
                }
            }

            // This also runs after code 5 or an opened amount dialog, so the list reloads and the
            // scanner restarts while that dialog is showing.
            if(restartListener) {
                loadPacketDetail(packetBarcode);
                restartScanner();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }

        @Override
        protected Setting doInBackground(Object... params) {
            String route = "packing/barcodecheck";
            // doInBackground reads packetRef and repacking from its arguments into locals, so true
            // from the repack confirmation applies to that request only.
            Integer packetRef = (Integer) params[0];
            BarcodeState barcodeState = (BarcodeState) params[1];
            boolean repacking = (Boolean) params[2];
            Setting result = new Setting();
            try {
                // The four partial fields are null until the amount dialog sets them, and the item
                // and variant refs are sent as the text null until an item is picked.
                result = ApiClient.postWithParams(route, new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("packetref", Integer.toString(packetRef)),
                        new NameValuePair("barcode", barcodeState.barcode),
                        new NameValuePair("repacking", Boolean.toString(repacking)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValuePair("partialAmount",barcodeState.amount),
                        new NameValuePair("partialUomref",barcodeState.uomRef),
                        new NameValuePair("partialConvfact1",barcodeState.convFact1),
                        new NameValuePair("partialConvfact2",barcodeState.convFact2),
                        new NameValuePair("selectedItemref", barcodeState.itemRef == null ? "null" : Integer.toString(barcodeState.itemRef)),
                        new NameValuePair("selectedVariantref", barcodeState.variantRef == null ? "null" : Integer.toString(barcodeState.variantRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }
    }

    /**
     * Rows of the open packet, rebuilt on every successful packet load.
     */
    private ArrayList<OrderLine> packetItems;

    /**
     * Empties the open packet after the user confirms. resetScreen then closes the packet in every
     * outcome except the continuous-cancel early return. As with deletes, data holds a plain
     * number.
     */
    private class EmptyPacketTask extends AsyncTask<String, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.success) {
                if (result.data != null) {
                    int resultCode = Integer.parseInt(result.data.toString());
                    if(resultCode == 0) {
                        refreshNeeded = true;
                        if(scanMode.getMode() == CancelMode.Cancel) {
                            scanMode.setMode(CancelMode.None);
                        }
                        else if (scanMode.getMode() == CancelMode.ContinuousCancel && scanning) {
                            resumeScan();
                            return;
                        }
                    }
                    else {
                        // Shown without a follow-up action, unlike the result dialogs of the other
                        // tasks.
                        DialogHelper.showResultDialog(activity, resultCode);
                    }
                }
            } else {
                if (result.message != null) {
                    DialogHelper.showMessage(activity,
                            R.string.warning,
                            result.message);
                }
            }
            resetScreen();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait),
                    true,
                    false);
        }

        @Override
        protected Setting doInBackground(String... params) {
            String route = "packing/emptypacket";
            Setting result = new Setting();
            try {
                result = ApiClient.postWithParams(route, new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("packetref", Integer.toString(packetRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }
    }

    /**
     * Closes the packet on this screen only; no request is sent. With packetRef at 0 the next
     * normal-mode scan opens a packet, and a null barcodeState makes onActivityResult skip late
     * amount or item answers. packetItems, packetType and refreshNeeded keep their values.
     */
    private void resetScreen() {
        packetRef = 0;
        packetBarcode = null;
        barcodeState = null;
        activity.setTitle(getString(R.string.packing));
        packingDetailView.setAdapter(null);
        showMessage(getString(R.string.message_20));
        applyGs1Hint(false);
    }
    /**
     * Must run before setupListeners and before anything that uses scanMode or the keyboard
     * manager.
     */
    private void initState() {
        scanMode = new ScanModeHolder();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    /**
     * Starts the shared hardware scanner. onPause stops it, and onResume sets this screen's
     * listener before starting it.
     */
    private void restartScanner() {
        AppSettings.scanner.start();
    }

    private void setupListeners() {
        readModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the camera loop. scanning stays true until a result with no data arrives,
                // and each code 0 reopens the camera.
                scanning = true;
                startScan();
                resumeScan();
            }
        });
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Complete only closes the packet locally and sends no request.
                resetScreen();
            }
        });
        emptyPacketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty request is sent only after Yes; Abort just closes the dialog.
                DialogHelper.prepareDialog(activity,
                        R.string.packing,
                        R.string.message_31,
                        R.drawable.packeting);
                DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new EmptyPacketTask().execute();
                        dialog.dismiss();
                    }
                });
                DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                DialogHelper.showPendingDialog();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press moves None to Cancel, Cancel to ContinuousCancel and ContinuousCancel
                // back to None. Only the first two moves show a toast.
                if (scanMode.getMode() == CancelMode.None) {
                    scanMode.setMode(CancelMode.Cancel);
                    Toast.makeText(activity, R.string.cancel_mode, Toast.LENGTH_SHORT).show();
                }
                else if(scanMode.getMode() == CancelMode.Cancel) {
                    scanMode.setMode(CancelMode.ContinuousCancel);
                    Toast.makeText(activity, R.string.cancel_continuous_mode, Toast.LENGTH_SHORT).show();
                }
                else {
                    scanMode.setMode(CancelMode.None);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before any packet load packetBarcode is null, and the swipe only ends the spinner.
                refreshLayout.setRefreshing(false);
                if (packetBarcode != null) {
                    loadPacketDetail(packetBarcode);
                }
            }
        });


        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The length check lets Enter on an empty field pass through unhandled.
                if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0) {
                    processBarcode(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the field to text input with the soft keyboard and selects its text, so
                // a code can be typed over it. prepareBarcodeInput switches it back after the next
                // packet load or hardware scan.
                if (view.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        // A double tap toggles the GS1 hint, but applyGs1Hint still keeps gs1Mode off when the
        // parameter is not 1.
        final GestureDetector detector =
                new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(final MotionEvent event) {
                        applyGs1Hint(!gs1Mode);
                        return false;
                    }
                });

        barcodeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // SimpleOnGestureListener handles nothing by default and onDoubleTap returns
                // false, so the touch is not consumed and the field still gets its clicks and
                // focus.
                return detector.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Example: with GS1_128_ENABLED at 1, show true sets gs1Mode and the gs1128 hint. At 0,
     * gs1Mode is false whatever show is, and the hint is cleared.
     */
    private void applyGs1Hint(Boolean show) {
        gs1Mode = ParameterCache.getParameter(ParameterKeys.GS1_128_ENABLED) == 1 && show;
        if (gs1Mode) {
            barcodeEditText.setHint(R.string.gs1128);
        } else {
            barcodeEditText.setHint("");
        }
    }

    /**
     * Must run before setupListeners, resetInputState and any task callback, since all of them use
     * these views.
     */
    private void bindViews() {
        LinearLayout barcodeLayout = (LinearLayout) findViewById(R.id.barcodeLayout);
        completeButton = (Button) findViewById(R.id.complateButton);
        emptyPacketButton = (Button) findViewById(R.id.emptyPacketButton);
        packingDetailView = (ListView) findViewById(R.id.packingDetailView);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        backButton = (Button) findViewById(R.id.backButton);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        readModeButton = (Button) findViewById(R.id.readModeButton);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }

    /**
     * TYPE_NULL stops the field from raising the soft keyboard. The text is selected and focus
     * requested so the next entry replaces it.
     */
    private void prepareBarcodeInput() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * Sent as the repacking flag of barcode checks and of the barcode detail dialog. The repack
     * confirmation passes true straight to its task and does not change this field.
     */
    private boolean repacking = false;

    /**
     * Shows the message area again after hideMessage set it to GONE.
     */
    private void showMessage(String message) {
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
    }
    /**
     * Turns a code 11 response into an amount dialog. The amount info at index 1 goes into a Tax:
     * LSTAMOUNT as rate, BARCODEKIND as id, BARCODETYPE as code, AMOUNTISONE as included,
     * CHECKTYPE as order and ORDERUOMREF as group. Null keys keep the Tax defaults.
     */
    private boolean handleUnitListResponse(JSONArray unitListDataSet) {
        try {
            // Needs the code, the amount info and the unit list. A shorter array does nothing
            // here, and the caller restarts the listener. Returns true when message_56 is shown.
            if (unitListDataSet.length() >= 3) {
                JSONObject amountInfo = unitListDataSet.getJSONObject(1);
                Tax packagingInfo = new Tax();
                if (!amountInfo.isNull("LSTAMOUNT"))
                    packagingInfo.rate = amountInfo.getDouble("LSTAMOUNT");
                if (!amountInfo.isNull("BARCODEKIND"))
                    packagingInfo.id = amountInfo.getInt("BARCODEKIND");
                if (!amountInfo.isNull("BARCODETYPE"))
                    packagingInfo.code = amountInfo.getInt("BARCODETYPE");
                if (!amountInfo.isNull("AMOUNTISONE"))
                    packagingInfo.included = amountInfo.getBoolean("AMOUNTISONE");
                if (!amountInfo.isNull("CHECKTYPE"))
                    packagingInfo.order = amountInfo.getInt("CHECKTYPE");
                if (!amountInfo.isNull("ORDERUOMREF"))
                    packagingInfo.group = amountInfo.getInt("ORDERUOMREF");

                // Index 2 holds one row per unit, each read into a UnitCodeInfo the same
                // null-tolerant way.
                JSONArray unitListDetailDataSet = unitListDataSet.getJSONArray(2);

                ArrayList<UnitCodeInfo> unitInfos = new ArrayList<UnitCodeInfo>();

                for (int i = 0; i < unitListDetailDataSet.length(); i++) {
                    JSONObject unitInfo = unitListDetailDataSet.getJSONObject(i);
                    UnitCodeInfo unitCode = new UnitCodeInfo();
                    if (!unitInfo.isNull("LOGICALREF"))
                        unitCode.logicalRef = unitInfo.getInt("LOGICALREF");
                    if (!unitInfo.isNull("CODE"))
                        unitCode.code = unitInfo.getString("CODE");
                    if (!unitInfo.isNull("MAINUNIT"))
                        unitCode.mainUnit = (short)unitInfo.getInt("MAINUNIT");
                    if (!unitInfo.isNull("CONVFACT1"))
                        unitCode.convFact1 = unitInfo.getDouble("CONVFACT1");
                    if (!unitInfo.isNull("CONVFACT2"))
                        unitCode.convFact2 = unitInfo.getDouble("CONVFACT2");
                    if (!unitInfo.isNull("ORDERUNIT"))
                        unitCode.orderUnit = unitInfo.getInt("ORDERUNIT");
                    if (!unitInfo.isNull("DEFAULTUNIT"))
                        unitCode.defaultUnit = unitInfo.getInt("DEFAULTUNIT");
                    if (!unitInfo.isNull("OAMOUNT"))
                        unitCode.oAmount = unitInfo.getDouble("OAMOUNT");
                    Parcel parcel = Parcel.obtain();
                    unitCode.writeToParcel(parcel, 0);
                    parcel.recycle();
                    unitInfos.add(unitCode);
                }

                // An empty unit list shows message_56 instead of the amount dialog, and that
                // dialog's action restarts the listener, so the caller does not.
                if (!unitInfos.isEmpty()) {
                    // rate becomes the maximum amount, id and code the barcode kind and type,
                    // group the order unit ref and order the check type. checkAmount and
                    // useSpecode are false from here.
                    openAmountDialog(false,
                            packagingInfo.rate,
                            unitInfos,
                            packagingInfo.id,
                            packagingInfo.code,
                            packagingInfo.group,
                            false,
                            packagingInfo.order);
                } else {
                    DialogHelper.showTextDialogThen(activity,
                            activity.getString(R.string.message_56),
                            () -> restartScanner());
                    return true;
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return false;
    }
    /**
     * The answer comes back as AMOUNT_ENTRY in onActivityResult, where only an OK result with a
     * non-null barcodeState reaches applyPartialAmountResult.
     */
    private void openAmountDialog(boolean checkAmount,
                                  double maxAmount,
                                  ArrayList<UnitCodeInfo> unitCodeInfos,
                                  int barcodeKind,
                                  int barcodeType,
                                  int orderUomref,
                                  boolean useSpecode,
                                  int checkType) {
        final Intent amountActivityIntent = new Intent(this, AmountDialogActivity.class);
        amountActivityIntent.putExtra("CheckAmount", checkAmount);
        amountActivityIntent.putExtra("MaxAmount", maxAmount);
        // An ArrayList matches putExtra's Serializable overload.
        amountActivityIntent.putExtra("UnitCodeInfos", unitCodeInfos);
        amountActivityIntent.putExtra("BarcodeKind", barcodeKind);
        amountActivityIntent.putExtra("BarcodeType", barcodeType);
        amountActivityIntent.putExtra("OrderUomref", orderUomref);
        amountActivityIntent.putExtra("UseSpecode", useSpecode);
        amountActivityIntent.putExtra("CheckType", checkType);
        startActivityForResult(amountActivityIntent, RequestCodes.AMOUNT_ENTRY);
    }
    /**
     * Missing extras come back as the defaults -1 and NaN and become null. Example: Uomref 3,
     * Amount 2.5, Convfact1 1.0 and Convfact2 1.0 give "3", "2.5", "1.0" and "1.0", and the check
     * is sent again with them. If any one is missing, nothing is sent.
     */
    private void applyPartialAmountResult(Intent data) {
        final Integer uomref = data.getIntExtra("Uomref", -1);
        final Double amount = data.getDoubleExtra("Amount", Double.NaN);
        final Double convfact1 = data.getDoubleExtra("Convfact1", Double.NaN);
        final Double convfact2 = data.getDoubleExtra("Convfact2", Double.NaN);
        barcodeState.uomRef = uomref == -1 ? null : Integer.toString(uomref);
        barcodeState.amount = Double.isNaN(amount) ? null : Double.toString(amount);
        barcodeState.convFact1 = Double.isNaN(convfact1) ? null : Double.toString(convfact1);
        barcodeState.convFact2 = Double.isNaN(convfact2) ? null : Double.toString(convfact2);
        if(!(barcodeState.uomRef == null || barcodeState.amount == null || barcodeState.convFact1 == null || barcodeState.convFact2 == null)) {
            // Uses the current packetRef and the same barcodeState, so this request also carries
            // any item picked earlier for this barcode.
            new BarcodeCheckTask().execute(packetRef, barcodeState, repacking);
        }
    }
    /**
     * Common entry point for every barcode source. In GS1 mode an input that cannot be parsed only
     * restarts the scanner. Otherwise: normal mode without a packet loads that packet, normal mode
     * with a packet checks the item into it, and cancel mode with a packet deletes it.
     */
    private void processBarcode(String rawBarcode) {
        boolean canQuery = true;
        String resolvedBarcode = rawBarcode;

        if (gs1Mode) {
            resolvedBarcode = BarcodeParser.parse(rawBarcode).getCode();
            canQuery = resolvedBarcode != null;
            if (!canQuery) restartScanner();
        }

        if (canQuery) {
            // Replaces the previous state, dropping any partial amounts and item picks made for an
            // earlier barcode.
            barcodeState = new BarcodeState(resolvedBarcode);
            if(scanMode.getMode() == CancelMode.None) {
                if(packetRef == 0) {
                    // Paketleme listesi:
                    loadPacketDetail(resolvedBarcode);
                }
                else {
                    // Paket içeriği:
                    new BarcodeCheckTask().execute(packetRef,
                            barcodeState,
                            repacking);
                }
            }
            else {
                // Cancel mode: without an open packet the input is left as it is
                if(packetRef == 0) {
                    restartScanner();
                    return;
                }
                new BarcodeDeleteTask().execute(resolvedBarcode);
            }
        }

        // Clears the field for the next entry. Every path reaches this except the cancel-mode
        // return above.
        barcodeEditText.setText(null);
    }
    /**
     * GONE also frees the space of the message area while a packet list is showing.
     */
    private void hideMessage() {
        messageTextView.setVisibility(View.GONE);
        messageTextView.setText("");
    }
    /**
     * Options are set only when the integrator is first created, so later calls only set scanning.
     */
    private void startScan() {
        scanning = true;

        if (barcodeCapture == null) {
            barcodeCapture = new IntentIntegrator(activity);
            barcodeCapture.setBeepEnabled(false);
            barcodeCapture.setCameraId(0);
            barcodeCapture.setOrientationLocked(true);
            barcodeCapture.setCaptureActivity(BarcodeCaptureActivity.class);
        }
    }

    /**
     * Starting state from onCreate: scanner-style input, the scan prompt message_20 and GS1 off,
     * the same state resetScreen leaves.
     */
    private void resetInputState() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        showMessage(getString(R.string.message_20));
        applyGs1Hint(false);
    }

    /**
     * Key under which DesignLoader fetches and parses this list's column design.
     */
    private void initListKey() {
        listKey = "PackingDetailActivity-ListView";
    }

    /**
     * Order matters: listKey comes before loadUnitCodes, and state and views come before
     * setupListeners. The barcode field stays disabled until UnitCodeLoadTask enables it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packing_detail);
        activity = this;
        initListKey();
        initState();
        bindViews();
        setupListeners();
        resetInputState();
        barcodeEditText.setEnabled(false);
        loadUnitCodes();
    }

    /**
     * Opens the camera scan screen only while camera mode is on; its result returns to
     * onActivityResult and then processBarcode.
     */
    private void resumeScan() {
        if(scanning) {
            barcodeCapture.initiateScan();
        }
    }

    /**
     * The branches are tested in order and only the first match runs. Any other result with data
     * goes to the ZXing parser, and a result with no data ends camera mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.BARCODE_DETAIL) {
            if (packetBarcode != null) {
                // Paketleme listesi:
                loadPacketDetail(packetBarcode);
            }
        } else if(
                requestCode == RequestCodes.AMOUNT_ENTRY &&
                        resultCode == ResultCodes2.OK &&
                        barcodeState != null) {
            applyPartialAmountResult(data);
        } else if(
                requestCode == RequestCodes.ITEM_SELECTION &&
                        resultCode == ResultCodes2.OK &&
                        barcodeState != null) {
            // The defaults 0 and -1 mean no pick. Example: itemRef 12 with variantRef 0 goes
            // through, while itemRef 0 does not, and then nothing is sent.
            barcodeState.itemRef = data.getIntExtra("Itemref", 0);
            barcodeState.variantRef = data.getIntExtra("Variantref", -1);

            if (barcodeState.itemRef > 0 && barcodeState.variantRef > -1) {
                if(scanMode.getMode() == CancelMode.None) {
                    new BarcodeCheckTask().execute(packetRef, barcodeState, repacking);
                }
                else {
                    new BarcodeDeleteTask().execute(barcodeState.barcode);
                }
            }
        } else if (data != null) {
            // parseActivityResult returns null for results that did not come from its scan
            // request, so those are dropped.
            final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null && result.getContents() != null) {
                processBarcode(result.getContents());
            }
        } else {
            // Camera mode ends here. If a change was saved and a packet is open, the reload that
            // continuous scanning put off runs now.
            scanning = false;
            if (refreshNeeded && packetBarcode != null) {
                new PacketDetailFillTask().execute(packetBarcode);
            }
        }
    }

    /**
     * Reuses the order detail menu and removes the items this screen does not use, keeping the
     * barcode detail item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        menu.removeItem(R.id.multiBarcodeMenuItem);
        menu.removeItem(R.id.warehouseAmountMenuItem);
        menu.removeItem(R.id.locationAmountMenuItem);
        menu.removeItem(R.id.unitTotalsMenuItem);
        menu.removeItem(R.id.priceTotalsMenuItem);
        menu.removeItem(R.id.enterDispatchNoMenuItem);
        menu.removeItem(R.id.orderRotaMenuItem);
        menu.removeItem(R.id.orderRotaByFefoFifoMenuItem);
        menu.removeItem(R.id.orderRotaForReservedBarcodes);
        menu.removeItem(R.id.vehicleListMenuItem);
        menu.removeItem(R.id.itemLocationsListMenuItem);
        menu.removeItem(R.id.orderQualityControlImageListMenuItem);
        menu.removeItem(R.id.erpTransferExtensionDialogListMenuItem);
        menu.removeItem(R.id.itemImageListMenuItem);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Acts only while a packet is open. The dialog gets the barcodecheck route and the
        // parameters a check sends, with the most recently processed barcode, and its return
        // reloads the packet.
        if (id == R.id.barcodeDetailMenuItem) {
            if(packetRef > 0) {
                final Intent barcodeDetailActivityIntent = new Intent(this, BarcodeDetailDialogActivity.class);
                barcodeDetailActivityIntent.putExtra("Caption", activity.getTitle());
                barcodeDetailActivityIntent.putExtra("Prompt", packetBarcode);
                ArrayList<NameValuePair> restParameters = new ArrayList<NameValuePair>();
                restParameters.add(new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)));
                restParameters.add(new NameValuePair("packetref", Integer.toString(packetRef)));
                restParameters.add(new NameValuePair("barcode", barcodeState.barcode));
                restParameters.add(new NameValuePair("repacking", Boolean.toString(repacking)));
                restParameters.add(new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
                barcodeDetailActivityIntent.putExtra("Route", "packing/barcodecheck");
                barcodeDetailActivityIntent.putParcelableArrayListExtra("RestParameters", restParameters);
                startActivityForResult(barcodeDetailActivityIntent, RequestCodes.BARCODE_DETAIL);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the shared hardware scanner whenever another activity, including the amount and
        // item selection dialogs, covers this screen.
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set again on every resume because the scanner is shared. A hardware scan first resets
        // the field to scanner-style input, then runs processBarcode.
        AppSettings.scanner.setListener((barcode) -> {
            prepareBarcodeInput();
            processBarcode(barcode);
        });
        restartScanner();
    }
}
