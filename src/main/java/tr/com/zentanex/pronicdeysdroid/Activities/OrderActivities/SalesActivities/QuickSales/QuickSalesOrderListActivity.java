/*
 * Lists quick-sales orders and opens the chosen one in QuickSalesOrderDetailActivity, from either
 * a tapped row or a scanned barcode. A tap runs ShippingAreaLoadTask, which posts the row's branch
 * and source index to fetch a location code before openOrder builds the intent. When the barcode
 * lookup parameter is 1, a scan runs BarcodeLookupTask instead; it asks the server for the
 * matching order and then opens it, shows a result dialog or passes the barcode to the base entry
 * handling. Both paths fill the lockedLocation, barcode and plate fields that openOrder copies
 * into the intent, and an AppState vehicle lock drives a banner with an unlock button.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.QuickSales;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.barcode.base.BaseOrderListActivity;
import app.model.Range;
import app.model.Setting;
import app.model.OrderListItem;
import app.constants.Limits;
import app.constants.ResultCodes;
import app.constants.RequestCodes;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.Intervals;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.AppState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;

public class QuickSalesOrderListActivity extends BaseOrderListActivity {

    /**
     * The last barcode sent to the lookup, kept so that onPostExecute can hand it to openOrder or
     * submitBarcode after the request returns.
     */
    String barcode = null;
    /**
     * Location code from the latest server reply. The lookup task and a successful shipping-area
     * reply reset it to null first, so a code from an earlier order does not carry over into the
     * next intent.
     */
    String lockedLocation = null;
    /**
     * Set only from a tapped row and never reset by the barcode path, so an order opened by
     * barcode carries the plate of the last tapped row, or null.
     */
    String plate = null;
    /**
     * Filled in initViews and true only when the cached parameter is exactly 1; any other value
     * sends entries straight to the base handling.
     */
    protected boolean barcodeLookupEnabled;
    private LinearLayout lockedVehicleLayout;
    private TextView lockedVehicleText;
    private Button unlockButton;

    @Override
    protected void initSelectors() {
        titleRes = R.string.quick_sales;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.quickSalesTrCode;
        scanMode = Limits.minValue;
    }

    @Override
    protected void openSelectedItem() {
        // Reads the row at selectedPosition; when that yields null, nothing happens and no request
        // is sent.
        OrderListItem orderFiche = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
        if (orderFiche != null) {
            // The plate is stored now because the intent reads it from this field, not from the
            // row.
            plate = orderFiche.plate;
            loadShippingArea(orderFiche.branch, orderFiche.sourceIndex);
        }
    }

    /**
     * The request runs off the UI thread, and the order opens only in the task's onPostExecute.
     * Arguments must stay in the order branch, sourceIndex, which doInBackground reads by index.
     */
    protected void loadShippingArea(int branch, int sourceIndex) {
        ShippingAreaLoadTask task = new ShippingAreaLoadTask();
        task.execute(branch, sourceIndex);
    }

    @Override
    protected void openOrder(int orderFicheRef, int stFicheRef, int branch, int sourceIndex, int clientRef, String ficheNo, String clientName, String barcode, String prompt, int requestCode) {
        Intent i = new Intent(activity, QuickSalesOrderDetailActivity.class);
        i.putExtra("Trcode", trCode);
        // "Iocode" carries pageNumber and "Moduleref" carries resultCode, the values set in
        // initState and initAdapters.
        i.putExtra("Iocode", pageNumber);
        i.putExtra("Moduleref", resultCode);
        i.putExtra("TitleId", titleRes);
        i.putExtra("Orderficheref", orderFicheRef);
        i.putExtra("Stficheref", stFicheRef);
        i.putExtra("Clientref", clientRef);
        i.putExtra("Ficheno", ficheNo);
        // The "Prompt" extra receives clientName.
        i.putExtra("Prompt", clientName);
        i.putExtra("Branch", branch);
        i.putExtra("Sourceindex", sourceIndex);
        i.putExtra("Barcode", barcode);
        i.putExtra("LockedLocation", this.lockedLocation);
        i.putExtra("Plate", this.plate);
        // requestCode is openFromList when the order comes from the list and openFromBarcode when
        // it comes from a scan.
        startActivityForResult(i, requestCode);

    }

    @Override
    protected void submitEntry(String text) {
        if (barcodeLookupEnabled) {
            BarcodeLookupTask task = new BarcodeLookupTask();
            task.execute(text);
            // The field is cleared at once, before the lookup finishes; the text has already been
            // handed to the task.
            barcodeEditText.setText(null);
        } else {
            super.submitEntry(text);
        }
    }

    /**
     * Calls the base handling directly, bypassing the override, so a barcode with no matching
     * order does not start another lookup.
     */
    protected void submitBarcode(String text) {
        super.submitEntry(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // lockedVehicleLayout is used right after this call, so the views must already be bound by
        // the time super.onCreate returns.
        super.onCreate(savedInstanceState);
        if (AppState.vehicleLocked) {
            lockedVehicleLayout.setVisibility(View.VISIBLE);
        } else {
            lockedVehicleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a lock or plate changed elsewhere is shown; only
        // here and in updateVisibility is the plate text set.
        if (AppState.vehicleLocked) {
            lockedVehicleLayout.setVisibility(View.VISIBLE);
            lockedVehicleText.setText(AppState.plate);
        } else {
            lockedVehicleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockedVehicleLayout.setVisibility(View.GONE);
                // Unlocking clears all three shared fields, leaving ref 0 and an empty plate,
                // which onResume then treats as unlocked.
                AppState.vehicleLocked = false;
                AppState.vehicleRef = 0;
                AppState.plate = "";
            }
        });
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        lockedVehicleLayout = findViewById(R.id.lockedVehicleLayout);
        lockedVehicleText = findViewById(R.id.lockedVehicleTextView);
        unlockButton = findViewById(R.id.unlockVehicleButton);
    }

    @Override
    protected void initViews() {
        // documentKind later decides whether a barcode with no matching order still goes to the
        // base entry handling.
        moduleType = ParameterCache.getParameter(ResultCodes.moduleTypeParameter);
        documentKind = ParameterCache.getParameter(ResultCodes.documentKindParameter);
        barcodeLookupEnabled = ParameterCache.getParameter(ResultCodes.barcodeLookupParameter) == 1;
    }

    @Override
    protected void updateVisibility() {
        // This can show the banner but never hides it; hiding is done by onCreate, onResume and
        // the unlock button.
        super.updateVisibility();
        if (AppState.vehicleLocked) {
            lockedVehicleLayout.setVisibility(View.VISIBLE);
            lockedVehicleText.setText(AppState.plate);
        }
    }

    protected class ShippingAreaLoadTask extends AsyncTask<Integer, Void, Setting> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it; it is stored in the shared progressDialog field.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(Integer... params) {
            int branch = params[0];
            int sourceIndex = params[1];
            Setting wr = new Setting();
            try {
                NameValuePair nameValuePair1 =
                        new NameValuePair("branch", Integer.toString(branch));

                NameValuePair nameValuePair3 =
                        new NameValuePair("sourceindex", Integer.toString(sourceIndex));

                // The reply replaces the empty Setting; on an exception the empty one is returned
                // instead.
                wr = ApiClient.postWithParams("salesorder/shippingarea", new NameValuePair[]{nameValuePair1, nameValuePair3});

            } catch (Exception e) {
                e.printStackTrace();
                // The exception text becomes the message that onPostExecute shows in a warning
                // dialog.
                wr.message = e.toString();
            }
            return wr;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.success) {
                // Reset before parsing so the intent never carries a code from an earlier order.
                lockedLocation = null;
                if (!result.data.equals(null)) {
                    // The cast expects the reply data to be a JSON object.
                    JSONObject jsonResult = (JSONObject) result.data;
                    try {
                        // If LOCATIONCODE is JSON null, lockedLocation stays null. If
                        // the key is absent, get throws, the exception is caught, and the order
                        // still opens.
                        if (!jsonResult.get("LOCATIONCODE").equals(null))
                            lockedLocation = jsonResult.getString("LOCATIONCODE");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The order opens only when the request succeeded. A failure without a message closes
                // the dialog and shows nothing.
                OrderListItem item = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
                if (item != null) {
                    // The row is read again here, after the request, and opened with no barcode
                    // and the openFromList request code.
                    openOrder(item.logicalRef, item.stFicheRef, item.branch, item.sourceIndex, item.clientRef, item.ficheNo, item.clientName, null, null, RequestCodes.openFromList);
                }
            } else {
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }

    }

    protected class BarcodeLookupTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(String... params) {
            // Both fields are written on the background thread and read later in onPostExecute,
            // after this method has returned.
            barcode = params[0];
            lockedLocation = null;
            Setting wr = new Setting();
            try {
                NameValuePair nameValuePair1 =
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef));

                NameValuePair nameValuePair2 =
                        new NameValuePair("barcode", barcode);

                NameValuePair nameValuePair3 =
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef));

                wr = ApiClient.postWithParams("salesorder/orderficheselectbybarcode", new NameValuePair[]{nameValuePair1, nameValuePair2, nameValuePair3});

            } catch (Exception e) {
                e.printStackTrace();
                wr.message = e.toString();
            }
            return wr;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // The scanner is reconnected once at the end unless a dialog takes over reconnecting
            // when it closes.
            boolean shouldRefresh = true;
            if (result.success) {
                if (result.data == null || result.data.toString() == "null") {
                    // No order matched the barcode: fall back to the default entry handling
                    if (documentKind != 0) {
                        // When documentKind is 0, an unmatched barcode is dropped and only the
                        // scanner reconnect below runs.
                        submitBarcode(barcode);
                    }
                } else {
                    JSONObject jsonResult = (JSONObject) result.data;
                    try {
                        // Keys that are missing or null leave the Range defaults in place;
                        // LOCATIONCODE goes to the activity field, not to the Range.
                        Range item = new Range();
                        if (!jsonResult.isNull("ORDERFICHEREF"))
                            item.orderFicheRef = jsonResult.getInt("ORDERFICHEREF");
                        if (!jsonResult.isNull("STFICHEREF"))
                            item.stFicheRef = jsonResult.getInt("STFICHEREF");
                        if (!jsonResult.isNull("CLIENTREF"))
                            item.clientRef = jsonResult.getInt("CLIENTREF");
                        if (!jsonResult.isNull("FICHENO"))
                            item.ficheNo = jsonResult.getString("FICHENO");
                        if (!jsonResult.isNull("CLIENTNAME"))
                            item.clientName = jsonResult.getString("CLIENTNAME");
                        if (!jsonResult.isNull("BRANCH"))
                            item.branch = jsonResult.getInt("BRANCH");
                        if (!jsonResult.isNull("SOURCEINDEX"))
                            item.sourceIndex = jsonResult.getInt("SOURCEINDEX");
                        if (!jsonResult.isNull("LOCATIONCODE"))
                            lockedLocation = jsonResult.getString("LOCATIONCODE");
                        if (item.result == 0) {
                            // A result of 0 opens the order with the scanned barcode and
                            // openFromBarcode; any other value shows a result dialog instead.
                            openOrder(item.orderFicheRef, item.stFicheRef, item.branch, item.sourceIndex, item.clientRef, item.ficheNo, item.clientName, barcode, null, RequestCodes.openFromBarcode);
                        } else {
                            // The dialog reconnects the scanner once it is closed
                            shouldRefresh = false;
                            DialogHelper.showResultDialogThen(activity, item.result, () -> connectScanner());
                        }
                    } catch (JSONException e) {
                        // On a parse error nothing opens, and shouldRefresh is still true, so the
                        // scanner is reconnected below.
                        e.printStackTrace();
                    }

                }
            } else {
                // A failure without a message shows none, but the scanner is still reconnected
                // below.
                if (result.message != null) {
                    shouldRefresh = false;
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());

                }
            }
            if (shouldRefresh) {
                // Reached after an open, an unmatched barcode, a parse error or a failure without
                // a message.
                connectScanner();
            }
        }
    }

    @Override
    protected void openNewOrderWizard() {
        // Only defers to the base wizard.
        super.openNewOrderWizard();
    }

    @Override
    protected void initState() {
        // pageNumber is sent to the detail screen as the "Iocode" extra.
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initIntentData() {
        listViewName = "QuickSalesOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        // resultCode is sent to the detail screen as the "Moduleref" extra.
        resultCode = PermissionCodes.reserved116;
    }

}
