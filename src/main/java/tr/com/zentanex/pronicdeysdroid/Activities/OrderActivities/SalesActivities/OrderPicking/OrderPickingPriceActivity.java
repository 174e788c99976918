/*
 * Lets the user choose amount, unit and price for one item of an order and returns them to the
 * caller. Item details and the unit list arrive in the intent; each unit choice posts to
 * orderpicking/itemprices and fills a price list. Picking a row copies its price, currency code,
 * price ref and currency type into the form, while two text watchers keep the total at amount
 * times price. OK validates the form and finishes with ResultCodes2.priceSelected and the chosen
 * values; Cancel finishes without setting a result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.OrderPicking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.orders.adapter.PriceAdapter;
import app.orders.adapter.CodeAdapter;
import app.model.Setting;
import app.orders.model.PriceItem;
import app.orders.model.UnitCodeInfo;
import app.constants.ResultCodes2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class OrderPickingPriceActivity extends AppCompatActivity {
    private int orficheRef;
    private int itemRef;
    private String itemCode;
    private String itemName;
    /**
     * A value of 1 makes the price field editable once prices are loaded; any other value keeps it
     * read-only.
     */
    private int priceAuthParameter = 0;
    private Double stock;
    private String unitCode;
    private ArrayList<UnitCodeInfo> unitCodeInfos;
    private Activity activity;
    private TextView itemCodeTextView;
    private TextView itemNameTextView;
    private TextView stockTextView;
    private TextView stockUnitCodeTextView;
    private TextView curCodeTextView;
    private EditText amountEditText;
    private EditText priceEditText;
    private TextView totalTextView;
    private TextView totalCurCodeTextView;
    private Spinner unitCodesSpinner;
    private ListView itemPriceListView;
    private Button okButton;
    private Button cancelButton;
    /**
     * Index of the chosen price row; -1 means none, which updateSelectedItem turns into cleared
     * fields.
     */
    private int selectedIndex = -1;
    /**
     * Copied from the selected price row and null when no row is selected; sent back as Priceref.
     */
    private Integer priceRef;
    /**
     * Copied from the selected price row and null when none is selected; sent back as CurType.
     */
    private Integer curType;
    /**
     * Unit whose prices are listed; LoadItemPricesTask sends its logicalRef as uomref.
     */
    private UnitCodeInfo selectedUnitCodeInfo;

    /**
     * Accepts a decimal comma by swapping it for a dot, so "2,5" becomes 2.5; text that still does
     * not parse, empty text included, gives 0.
     */
    private double parseAmount(String valueStr) {
        double dValue = 0d;
        try {
            valueStr = valueStr.replace(',', '.');
            dValue = Double.valueOf(valueStr);
        } catch (Exception ex) {
            // not a valid number, treated as zero
        }
        return dValue;
    }

    /**
     * Runs after every edit of either field and after each row change; for example amount "2,5"
     * and price "4" give 2.5 × 4 = 10.0, shown as "10.0".
     */
    private void recalcTotal() {
        double amount = amountEditText.getTextSize() > 0 ? parseAmount(amountEditText.getText().toString()) : 0d;
        double price = priceEditText.getTextSize() > 0 ? parseAmount(priceEditText.getText().toString()) : 0d;
        double total = amount * price;
        totalTextView.setText(Double.toString(total));
    }

    private void setListeners() {
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                recalcTotal();
            }
        });
        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                recalcTotal();
            }
        });
        itemPriceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Tapping the selected row again clears the choice: selectedIndex -1 empties the
                // price and sets priceRef and curType to null.
                if (selectedIndex == position) {
                    selectedIndex = -1;
                } else {
                    selectedIndex = position;
                    view.setSelected(true);
                }
                updateSelectedItem();
            }
        });

        unitCodesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Every unit change reloads prices for that unit; the row selection is replaced
                // when the new list arrives.
                selectedUnitCodeInfo = unitCodeInfos.get(position);
                loadItemPrices();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With no unit, confirmSelection reports message_14 instead of returning.
                selectedUnitCodeInfo = null;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void bindViews() {
        itemCodeTextView = (TextView) findViewById(R.id.itemCodeTextView);
        itemNameTextView = (TextView) findViewById(R.id.itemNameTextView);
        stockTextView = (TextView) findViewById(R.id.stockTextView);
        stockUnitCodeTextView = (TextView) findViewById(R.id.stockUnitCodeTextView);
        curCodeTextView = (TextView) findViewById(R.id.curCodeTextView);
        amountEditText = (EditText) findViewById(R.id.amountEditText);
        priceEditText = (EditText) findViewById(R.id.priceEditText);
        totalTextView = (TextView) findViewById(R.id.totalTextView);
        totalCurCodeTextView = (TextView) findViewById(R.id.totalCurCodeTextView);
        unitCodesSpinner = (Spinner) findViewById(R.id.unitCodesSpinner);
        itemPriceListView = (ListView) findViewById(R.id.itemPriceListView);
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
    }

    private void readIntent() {
        Intent intent = getIntent();
        orficheRef = intent.getIntExtra("Orficheref", 0);
        itemRef = intent.getIntExtra("Itemref", 0);
        itemCode = intent.getStringExtra("ItemCode");
        itemName = intent.getStringExtra("ItemName");
        priceAuthParameter = intent.getIntExtra("PriceAuthParameter", 0);
        // A missing Stock extra shows as 0.0.
        stock = intent.getDoubleExtra("Stock", 0);
        unitCode = intent.getStringExtra("UnitCode");
        // The caller must supply a non-empty list, since initViews reads its first entry.
        unitCodeInfos = intent.getParcelableArrayListExtra("UnitCodeInfos");
    }

    private void loadItemPrices() {
        LoadItemPricesTask task = new LoadItemPricesTask();
        task.execute();
    }

    private class LoadItemPricesTask extends AsyncTask<Object, Void, Setting> {
        @Override
        protected Setting doInBackground(Object... params) {
            Setting response = new Setting();
            try {
                NameValuePair postData[] = {
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("orficheref", Integer.toString(orficheRef)),
                        new NameValuePair("itemref", Integer.toString(itemRef)),
                        new NameValuePair("uomref", Integer.toString(selectedUnitCodeInfo.logicalRef))
                };

                response = ApiClient.postWithParams("orderpicking/itemprices", postData);
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            // On failure the previous list and selection stay as they were.
            if (result.success) {
                ArrayList<PriceItem> list = new ArrayList<PriceItem>();
                if (result.data != null) {
                    JSONArray arry = (JSONArray) result.data;
                    PriceItem item;
                    try {
                        for (int i = 0; i < arry.length(); i++) {
                            item= new PriceItem();
                            JSONObject jsonobject;
                            jsonobject = arry.getJSONObject(i);

                            // Each price row is stored in a PriceItem under its own field names;
                            // updateSelectedItem reads them back.
                            if (!jsonobject.isNull("NAME")) {
                                item.name = jsonobject.getString("NAME");
                            }

                            if (!jsonobject.isNull("DEFINITION")) {
                                item.definition = jsonobject.getString("DEFINITION");
                            }

                            if (!jsonobject.isNull("PRICE")) {
                                item.price = jsonobject.getDouble("PRICE");
                            }

                            if (!jsonobject.isNull("CURCODE")) {
                                item.curCode = jsonobject.getString("CURCODE");
                            }

                            if (!jsonobject.isNull("CURTYPE")) {
                                item.curType = jsonobject.getInt("CURTYPE");
                            }

                            if (!jsonobject.isNull("PRICEREF")) {
                                item.priceRef = jsonobject.getInt("PRICEREF");
                            }

                            // Every row is added even when fields are missing; absent ones keep
                            // their PriceItem defaults.
                            list.add(item);
                        }
                    } catch (JSONException e) {
                        // A malformed row ends the loop; rows read before it are still listed.
                        e.printStackTrace();
                    }
                }
                // Preselects the first price so its value fills the price field without a tap.
                selectedIndex = list.size() > 0 ? 0 : -1;
                // The price may only be edited when the user is authorized for it
                priceEditText.setEnabled(list.size() > 0 && priceAuthParameter == 1);
                PriceAdapter adapter = new PriceAdapter(activity, R.layout.adapter_item_price, list);
                itemPriceListView.setAdapter(adapter);
                // Must follow setAdapter, because it reads the selected row back from the list
                // view.
                updateSelectedItem();
            } else {
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }
    }

    private void initViews() {
        curType = -1;
        // Kept disabled until a price list arrives and LoadItemPricesTask decides from the row
        // count and authorization.
        priceEditText.setEnabled(false);
        setupUnitSpinner();
        // Sets the first unit directly so prices start loading at once.
        selectedUnitCodeInfo = unitCodeInfos.get(0);
        loadItemPrices();
        itemCodeTextView.setText(itemCode);
        itemNameTextView.setText(itemName);
        stockTextView.setText(Double.toString(stock));
        stockUnitCodeTextView.setText(unitCode);
        // The watchers are already attached, so this setText recalculates the total; selectAll
        // lets typing replace the default 1.
        amountEditText.setText("1");
        amountEditText.selectAll();
    }

    private void confirmSelection() {
        StringBuilder message=new StringBuilder();
        double amount = amountEditText.getTextSize() > 0 ? parseAmount(amountEditText.getText().toString()) : 0d;
        double price = priceEditText.getTextSize() > 0 ? parseAmount(priceEditText.getText().toString()) : 0d;
        // Each failed check appends its message on its own line so all problems show in one
        // dialog; for example amount "0" with price "12.5" reports only message_11.
        if (amount <= 0d)
            message.append(getString(R.string.message_11) + System.getProperty("line.separator"));
        if (price <= 0d)
            message.append(getString(R.string.message_12) + System.getProperty("line.separator"));
        // Null when no price row is selected, for example after tapping the chosen row a second
        // time.
        if (curType == null)
            message.append(getString(R.string.message_13) + System.getProperty("line.separator"));
        if (selectedUnitCodeInfo == null)
            message.append(getString(R.string.message_14) + System.getProperty("line.separator"));
        if(message.length()>0)
            DialogHelper.showMessage(activity,R.string.warning,message.toString());
        else {
            Intent resultIntent=new Intent();
            resultIntent.putExtra("Amount",amount);
            resultIntent.putExtra("Price",price);
            resultIntent.putExtra("CurType",curType);
            resultIntent.putExtra("Priceref",priceRef);
            resultIntent.putExtra("UnitCodeInfo",selectedUnitCodeInfo);
            // The caller receives this code only when validation passes; Cancel and Back finish
            // without it.
            setResult(ResultCodes2.priceSelected, resultIntent);
            finish();
        }
    }

    private void updateSelectedItem() {
        // getItemAtPosition returns null for -1, so a cleared selection empties the price and
        // currency and nulls priceRef and curType.
        PriceItem item = (PriceItem) itemPriceListView.getItemAtPosition(selectedIndex);
        // Setting the price text fires the price watcher too; the recalcTotal call below runs once
        // more after curType and priceRef are updated.
        priceEditText.setText(item != null ? Double.toString(item.price) : "");
        curCodeTextView.setText(item != null ? item.curCode : "");
        totalCurCodeTextView.setText(item != null ? item.curCode : "");
        priceRef = item != null ? item.priceRef : null;
        curType = item != null ? item.curType : null;
        recalcTotal();
    }

    private void setupUnitSpinner() {
        CodeAdapter adapter = new CodeAdapter(activity, android.R.layout.simple_spinner_dropdown_item, unitCodeInfos);
        unitCodesSpinner.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_picking_price);
        activity = this;
        bindViews();
        // Listeners attach before initViews so its setText calls update the total, and readIntent
        // must run before initViews, which reads unitCodeInfos and the item fields.
        setListeners();
        readIntent();
        initViews();
        AppSettings.scanner.stop();
    }
}
