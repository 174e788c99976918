/*
 * Lets the user choose a buying price for the item sent by the picking detail screen. Whenever the
 * base class reports a unit change, a background task asks the server for that item's prices in
 * the selected unit and order. It then fills the price list, selects the first row, and enables
 * manual price entry only when prices exist and the item allows it.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.orders.adapter.PriceAdapter;
import app.order.base.BasePricePickActivity;
import app.orders.model.ConfigEntry;
import app.orders.model.PriceItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.R;

public class BuyingOrderPickingPriceActivity extends BasePricePickActivity {
    //Helpers
    @Override
    protected void onUnitCodeChanged(){
        // A new request starts on every unit change, and there is no progress dialog. Each reply
        // rebuilds the adapter from scratch, so the last reply to arrive decides what the list
        // shows.
        new PriceLoadTask().execute();
    }

    //Tasks
    protected class PriceLoadTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ConfigEntry configEntry = new ConfigEntry();
            try {
                // orficheRef, itemRef and selectedUnitInfo come from the base class. A
                // selectedUnitInfo that is null throws here, and the catch then returns the
                // ConfigEntry built above with the exception's text as its message.
                NameValue[] nameValues = new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orficheref", Integer.toString(orficheRef)),
                        new NameValue("itemref", Integer.toString(itemRef)),
                        new NameValue("uomref", Integer.toString(selectedUnitInfo.logicalRef))};
                configEntry = ApiClient.postForm("orderpicking/buyingitemprices", nameValues);
            } catch (Exception e){
                e.printStackTrace();
                configEntry.message = e.toString();
            }

            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry){
            // Only a success reply changes the list. A failed reply leaves the previous adapter,
            // selection and input state as they were.
            if(configEntry.success){
                ArrayList<PriceItem> priceItems = new ArrayList<>();
                if(configEntry.data != null) {
                    JSONArray jsonArray = (JSONArray) configEntry.data;
                    try {
                        for (int index = 0; index < jsonArray.length(); ++index) {
                            PriceItem priceItem = new PriceItem();
                            JSONObject jsonObject = jsonArray.getJSONObject(index);
                            if(!jsonObject.isNull("NAME")) {
                                priceItem.name = jsonObject.getString("NAME");
                            }
                            if(!jsonObject.isNull("DEFINITION")) {
                                priceItem.definition = jsonObject.getString("DEFINITION");
                            }
                            if(!jsonObject.isNull("PRICE")) {
                                priceItem.price = jsonObject.getDouble("PRICE");
                            }
                            if(!jsonObject.isNull("CURCODE")) {
                                priceItem.curCode = jsonObject.getString("CURCODE");
                            }
                            if(!jsonObject.isNull("CURTYPE")) {
                                priceItem.curType = jsonObject.getInt("CURTYPE");
                            }
                            if(!jsonObject.isNull("PRICEREF")) {
                                priceItem.priceRef = jsonObject.getInt("PRICEREF");
                            }
                            priceItems.add(priceItem);
                        }
                    } catch (JSONException e) {
                        // If an entry cannot be read, the loop stops there but keeps the items
                        // already parsed. For example, with a bad third element, two prices are
                        // still shown.
                        e.printStackTrace();
                    }
                }
                // Initialize selected row for changing Current Price
                selectedRow = priceItems.size() > 0 ? 0 : -1;
                // Set enabled state for priceInput
                priceInput.setEnabled((priceItems.size() > 0) && (priceAuthParam  == 1));
                // Setup prices
                PriceAdapter priceAdapter = new PriceAdapter(hostActivity, R.layout.adapter_item_price, priceItems);
                // First, selectedRow becomes 0 when any price exists and -1 when none do. The
                // price input is then enabled only when there is at least one price and
                // priceAuthParam is exactly 1; with three prices and priceAuthParam 0, the input
                // stays disabled. applyPriceRow then uses that selected row.
                priceListView.setAdapter(priceAdapter);
                // Apply price row
                applyPriceRow();
            }else{
                // Check if message exists
                if(configEntry.message  != null){
                    // A failure without a message shows nothing, and the screen keeps its previous
                    // state.
                    DialogHelper.showMessage(hostActivity, R.string.warning, configEntry.message);
                }
            }
        }
    }
}
