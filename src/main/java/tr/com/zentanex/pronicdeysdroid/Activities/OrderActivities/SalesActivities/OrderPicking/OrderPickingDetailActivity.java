/*
 * Picks one sales order that OrderPickingListActivity opens; the sales twin of
 * BuyingOrderPickingDetailActivity. Each read goes to orderpicking/barcodecheck, a packet
 * (PK/PL or packet mode) to orderpicking/packetbarcodecheck. Code 82 opens OrderPickingPriceActivity;
 * the amount, unit and price chosen there come back through the base's price result and are posted
 * with the same barcode again. Code 80 lists the packet's failed barcodes; the other codes are the
 * base check's.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.OrderPicking;

import android.content.Intent;

import app.constants.RequestCodes;
import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeMode;
import app.orders.enums.KeyCodes;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Fills the base detail hooks for picking, chooses the check route for each read, sends its own
 * full set of check parameters, and handles picking reply codes 82 and 80 before the base check
 * sees them.
 */
public class OrderPickingDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initViews() {
        // Printing is on only when the cached parameter equals 1.
        printEnabled = ParameterCache.getParameter(KeyCodes.printEnabledKey) == 1;
    }

    @Override
    protected void initData() {
        listViewName = "OrderPickingDetailActivity-ListView";
    }

    @Override
    protected void initState() {
        titleId = R.string.main_order_picking;
    }

    /** The picking list sends the order as Orficheref and the client's name as ClientName. */
    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        // Defaults to 0 when the list sends no Orficheref.
        orderFicheRef = getIntent().getIntExtra("Orficheref", 0);
        scanTitle = getIntent().getStringExtra("ClientName");
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        // A prefix or the packet mode picks the packet route, so "PK123" goes to
        // packetbarcodecheck even in normal mode. scanResult must be set by the time a scan is
        // confirmed.
        if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL") || barcodeModeController.getMode() == BarcodeMode.Packet)
            new PickingCheckTask("orderpicking/packetbarcodecheck").execute();
        else
            new PickingCheckTask("orderpicking/barcodecheck").execute();
    }

    /** The read with the price, amount and unit of the price screen (null until one was chosen). */
    @Override
    protected ArrayList<NameValue> checkParameters(boolean isPartial, boolean isLocation) {
        // The base parameters are replaced, not extended, and the two flags are not used here.
        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("barcode", scanResult.barcode));
        params.add(new NameValue("orficheref", Integer.toString(orderFicheRef)));
        // These price fields are sent as scanResult holds them, including before any price was
        // chosen.
        params.add(new NameValue("price", scanResult.price));
        params.add(new NameValue("amount", scanResult.amount));
        params.add(new NameValue("uomref", scanResult.uomRef));
        params.add(new NameValue("convfact1", scanResult.convFact1));
        params.add(new NameValue("convfact2", scanResult.convFact2));
        params.add(new NameValue("priceref", scanResult.priceRef));
        params.add(new NameValue("currtype", scanResult.currType));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        // A missing item or variant reference is sent as the text "null", not left out.
        params.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        params.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));
        return params;
    }

    /** [82, item, units]: the price screen for the item, answered under RequestCodes.priceRequest. */
    private void showPriceOptions(JSONObject item, JSONArray units) throws JSONException {
        // Each unit row is copied field by field, and missing conversion factors default to 0.
        ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<>();
        for (int i = 0; i < units.length(); i++) {
            JSONObject row = units.getJSONObject(i);
            UnitCodeInfo unit = new UnitCodeInfo();
            unit.logicalRef = row.optInt("LOGICALREF");
            unit.code = row.optString("CODE");
            unit.mainUnit = (short) row.optInt("MAINUNIT");
            unit.convFact1 = row.optDouble("CONVFACT1", 0);
            unit.convFact2 = row.optDouble("CONVFACT2", 0);
            unit.defaultUnit = row.optInt("DEFAULTUNIT");
            unitCodeInfos.add(unit);
        }
        // With no positive ITEMREF or no units, no price screen opens, and the caller still
        // reloads the lines and restarts scanning.
        if (item.optInt("ITEMREF") <= 0 || unitCodeInfos.isEmpty())
            return;
        Intent intent = new Intent(hostActivity, OrderPickingPriceActivity.class);
        intent.putExtra("Orficheref", orderFicheRef);
        intent.putExtra("Itemref", item.getInt("ITEMREF"));
        intent.putExtra("ItemCode", item.optString("ITEMCODE"));
        intent.putExtra("ItemName", item.optString("ITEMNAME"));
        intent.putExtra("PriceAuthParameter", item.optInt("PRICEAUTHPARAMETER"));
        intent.putExtra("Stock", item.optDouble("STOCK", 0));
        intent.putExtra("UnitCode", item.optString("UNITCODE"));
        intent.putExtra("UnitCodeInfos", unitCodeInfos);
        // The chosen amount, unit and price come back under priceRequest and are posted with the
        // same barcode.
        startActivityForResult(intent, RequestCodes.priceRequest);
    }

    /** The base check, with the picking codes 82 (price needed) and 80 (packet barcodes that failed). */
    private class PickingCheckTask extends CheckTask {

        PickingCheckTask(String route) {
            // Both flags are false; the overridden checkParameters does not read them.
            super(route, false, false);
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            // A failed call or non-array data gives code -1, which goes to the base handling.
            JSONArray answer = result.success && result.data instanceof JSONArray ? (JSONArray) result.data : null;
            int code = answer == null ? -1 : answer.optInt(0, -1);
            // Every code other than 82 and 80 is left entirely to the base reply handling.
            if (code != 82 && code != 80) {
                super.onPostExecute(result);
                return;
            }
            // The base handling is skipped for these two codes, so the progress dialog is closed
            // here.
            if (progressDialog != null)
                progressDialog.dismiss();
            try {
                // Each code needs its exact shape: 82 needs three elements and 80 needs two. Any
                // other length shows nothing, but the lines still reload.
                if (code == 82 && answer.length() == 3) {
                    showPriceOptions(answer.getJSONObject(1), answer.getJSONArray(2));
                } else if (code == 80 && answer.length() == 2) {
                    ArrayList<BarcodeResult> errors = new ArrayList<>();
                    // For [80, [{"BARCODE":"A1","RESULT":3}]], one error for barcode A1 with
                    // result 3 is listed.
                    for (int i = 0; i < answer.getJSONArray(1).length(); i++) {
                        BarcodeResult error = new BarcodeResult();
                        error.barcode = answer.getJSONArray(1).getJSONObject(i).getString("BARCODE");
                        error.result = answer.getJSONArray(1).getJSONObject(i).getInt("RESULT");
                        errors.add(error);
                    }
                    showBarcodeErrors(errors, scanResult.barcode);
                }
            } catch (JSONException e) {
                // A malformed reply is only logged, and the reload and scanner restart below still
                // run.
                e.printStackTrace();
            }
            // Both codes end here: the lines reload and scanning restarts, even while the price
            // screen is opening.
            reloadOrderLines();
            startScanListener();
        }
    }
}
