/*
 * Collects an amount, unit and price for one item and returns them to the caller. Item, stock and
 * unit data come from the launching intent. Text watchers keep the total equal to amount times
 * price. Tapping a row in priceListView copies its price, currency code, priceRef and curType into
 * the form. Choosing a unit calls the subclass hook onUnitCodeChanged. initForm disables the price
 * input, so here a price arrives only through applyPriceRow. confirmPrice validates the form and
 * returns the values with ResultCodes.PRICE_SELECTED.
 */
package app.order.base;

import android.app.Activity;
import android.content.Intent;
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

import app.adapters.SimpleTextAdapter;
import app.orders.enums.ResultCodes;
import app.orders.model.PriceItem;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

public abstract class BasePricePickActivity extends AppCompatActivity {

    protected Activity hostActivity;

    protected int orficheRef;
    protected int itemRef;
    protected String itemCode;
    protected String itemName;
    protected int priceAuthParam;
    protected Double stock;
    protected String unitCode;
    protected ArrayList<UnitCodeInfo> unitCodeInfos;

    /**
     * priceRef and curType come from the chosen price row and are null when a row is deselected.
     */
    protected Integer priceRef;
    protected Integer curType;
    protected UnitCodeInfo selectedUnitInfo;
    /**
     * -1 means no price row is chosen.
     */
    protected int selectedRow = -1;

    protected TextView itemCodeView;
    protected TextView itemNameView;
    protected TextView stockView;
    protected TextView stockUnitView;
    protected TextView curCodeView;
    protected EditText amountInput;
    protected EditText priceInput;
    protected TextView totalView;
    protected TextView totalCurView;
    protected Spinner unitSpinner;
    protected ListView priceListView;
    protected Button okButton;
    protected Button cancelButton;

    /**
     * Called once from initForm with the first unit and again on each spinner selection, after
     * selectedUnitInfo has been updated.
     */
    protected abstract void onUnitCodeChanged();

    protected void findViews() {
        itemCodeView = (TextView) findViewById(R.id.itemCodeTextView);
        itemNameView = (TextView) findViewById(R.id.itemNameTextView);
        stockView = (TextView) findViewById(R.id.stockTextView);
        stockUnitView = (TextView) findViewById(R.id.stockUnitCodeTextView);
        curCodeView = (TextView) findViewById(R.id.curCodeTextView);
        amountInput = (EditText) findViewById(R.id.amountEditText);
        priceInput = (EditText) findViewById(R.id.priceEditText);
        totalView = (TextView) findViewById(R.id.totalTextView);
        totalCurView = (TextView) findViewById(R.id.totalCurCodeTextView);
        unitSpinner = (Spinner) findViewById(R.id. unitCodesSpinner);
        priceListView = (ListView) findViewById(R.id.itemPriceListView);
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
    }

    protected void setupUnitSpinner() {
        // The adapter wraps unitCodeInfos itself, so a spinner position is also an index into that
        // list.
        SimpleTextAdapter unitAdapter = new SimpleTextAdapter(hostActivity, android.R.layout.simple_spinner_dropdown_item, unitCodeInfos);
        unitSpinner.setAdapter(unitAdapter);
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        orficheRef = intent.getIntExtra("Orficheref", 0);
        itemRef = intent.getIntExtra("Itemref", 0);
        itemCode = intent.getStringExtra("ItemCode");
        itemName = intent.getStringExtra("ItemName");
        priceAuthParam = intent.getIntExtra("PriceAuthParameter", 0);
        stock = intent.getDoubleExtra("Stock", 0);
        unitCode = intent.getStringExtra("UnitCode");
        // initForm reads element 0, so this list must be present and non-empty.
        unitCodeInfos = intent.getParcelableArrayListExtra("UnitCodeInfos");
    }

    protected double parseNumber(String input) {
        try {
            // A comma is turned into a dot, so "12,5" parses as 12.5. Anything that fails to
            // parse, including an empty string, gives 0 instead of throwing.
            return Double.valueOf(input.replace(',', '.'));
        } catch (Exception x) {
            return 0;
        }
    }

    protected void updateTotal() {
        double amount = (amountInput.getTextSize() > 0) ? parseNumber(amountInput.getText().toString()) : 0;
        double price = (priceInput.getTextSize() > 0) ? parseNumber(priceInput.getText().toString()) : 0;
        // Example: amount "2" and price "12,5" give 2 × 12.5, shown as "25.0". An empty field
        // counts as 0.
        totalView.setText(Double.toString(amount * price));
    }

    protected void bindListeners() {
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotal();
            }
        });

        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotal();
            }
        });

        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the selected row again clears the choice. applyPriceRow then gets null
                // for position -1 and blanks the price fields.
                for (int c = 0; c < adapterView.getChildCount(); c++) {
                    adapterView.getChildAt(c).setSelected(false);
                }
                if (selectedRow == i) {
                    selectedRow = -1;
                } else {
                    selectedRow = i;
                    view.setSelected(true);
                }
                applyPriceRow();
            }
        });

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index maps straight into unitCodeInfos because the spinner adapter is built
                // over that list.
                selectedUnitInfo = unitCodeInfos.get(i);
                onUnitCodeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // A null unit makes confirmPrice report message_14.
                selectedUnitInfo = null;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPrice();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_picking_price);

        hostActivity = this;

        // Listeners are bound before initForm, so the "1" it writes into amountInput already fires
        // updateTotal.
        findViews();
        bindListeners();
        readIntentExtras();

        initForm();

        // AppSettings.scanner is stopped when this screen is created; nothing in this class
        // restarts it.
        AppSettings.scanner.stop();
    }

    protected void initForm() {
        // -1 is not null, so the currency check in confirmPrice passes until a row is chosen and
        // then deselected.
        curType = -1;
        priceInput.setEnabled(false);
        setupUnitSpinner();
        // The first unit is preselected and the hook is called directly, so unit-dependent state
        // is ready before any spinner callback.
        selectedUnitInfo = unitCodeInfos.get(0);
        onUnitCodeChanged();
        itemCodeView.setText(itemCode);
        itemNameView.setText(itemName);
        stockView.setText(Double.toString(stock));
        stockUnitView.setText(unitCode);
        amountInput.setText("1");
        // Selecting the default "1" lets the first keystroke replace it.
        amountInput.selectAll();
    }

    protected void confirmPrice() {
        StringBuilder validation = new StringBuilder();

        double amount = (amountInput.getTextSize() > 0) ? parseNumber(amountInput.getText().toString()) : 0;
        double price = (priceInput.getTextSize() > 0) ? parseNumber(priceInput.getText().toString()) : 0;

        // Every failed check adds its own line, and all messages are shown together in one dialog
        // rather than stopping at the first.
        if (amount <= 0) {
            validation.append(getString(R.string.message_11) + System.getProperty("line.separator"));
        }
        if (price <= 0) {
            validation.append(getString(R.string.message_12) + System.getProperty("line.separator"));
        }
        // curType becomes null only when applyPriceRow runs without a selected row.
        if (curType == null) {
            validation.append(getString(R.string.message_13) + System.getProperty("line.separator"));
        }
        if (selectedUnitInfo == null) {
            validation.append(getString(R.string.message_14) + System.getProperty("line.separator"));
        }

        if (validation.length() > 0) {
            DialogHelper.showMessage(hostActivity, R.string.warning, validation.toString());
        } else {
            Intent intent = new Intent();
            intent.putExtra("Amount", amount);
            intent.putExtra("Price", price);
            intent.putExtra("CurType", curType);
            // priceRef may be null here, since only the price and amount checks above cover the
            // row fields.
            intent.putExtra("Priceref", priceRef);
            intent.putExtra("UnitCodeInfo", selectedUnitInfo);
            setResult(ResultCodes.PRICE_SELECTED, intent);
            finish();
        }
    }

    protected void applyPriceRow() {
        PriceItem row = (PriceItem) priceListView.getItemAtPosition(selectedRow);
        // A null row blanks the price and currency fields; setting the price text also fires the
        // price watcher before the explicit updateTotal below.
        priceInput.setText((row != null) ? Double.toString(row.price) : "");
        curCodeView.setText((row != null) ? row.curCode : "");
        totalCurView.setText((row != null) ? row.curCode : "");
        priceRef = (row != null) ? Integer.valueOf(row.priceRef) : null;
        curType = (row != null) ? Integer.valueOf(row.curType) : null;
        updateTotal();
    }

}
