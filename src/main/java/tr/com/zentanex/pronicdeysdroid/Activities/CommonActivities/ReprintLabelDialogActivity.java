/*
 * Shows a screen for reprinting labels for one barcode with an editable display amount. onCreate
 * reads the barcode, item, variant, client, unit and amount details from the Intent and shows them
 * with the amount formatted. It then picks a design type from the variant reference and the
 * label mode parameter and loads the matching designs in the background. Print checks the count and design,
 * parses the edited amount and posts it with the Intent's unit reference; success closes the
 * screen and failure shows the error message. Both tasks share the progressDialog field, and
 * the chosen design is tracked by spinner index.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.orders.adapter.NumberedNameAdapter;
import app.orders.enums.KeyCodes;
import app.orders.enums.LabelType;
import app.orders.model.ConfigEntry;
import app.model.Flags;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.NumberParser;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class ReprintLabelDialogActivity extends AppCompatActivity {
    private TextView barcodeTextView;
    private TextView itemCodeTextView;
    private TextView itemNameTextView;
    private Spinner labelDesignsSpinner;
    private EditText labelCountEditText;
    private EditText displayAmountEditText;
    private TextView displayUnitTextView;
    private Button printButton;
    private Button cancelButton;

    private int barcodeKind;
    private int barcodeType;
    private int barcodeRef;
    private int itemRef;
    private int variantRef;
    /**
     * Sent to the design list request as the literal text null when it is 0 or less.
     */
    private int clientRef;
    /**
     * Unit reference from the Intent; printLabel always sends it unchanged as displayUomref, since
     * only the amount is editable.
     */
    private int uomRef;
    private String barcode;
    /**
     * Preset for the editable amount field; the value actually sent is whatever text the field
     * holds when print is pressed.
     */
    private double amount;
    private String unitCode;
    private String itemCode;
    private String itemName;
    /**
     * Spinner position of the chosen design, updated by the listener and 0 until the user picks
     * one.
     */
    private int selectedDesignIndex;
    /**
     * Set in onCreate before the design list task starts, because that task's background call
     * reads it.
     */
    private int designType;
    private ProgressDialog progressDialog;
    private Activity activity;


    /**
     * Chooses the design type from the label mode parameter rather than the barcode type,
     * using the variant family when variantRef is positive. For example, labelMode 2 with
     * variantRef 4 gives EXTENDED_VARIANT and labelMode 0 with variantRef 0 gives BASIC_ITEM; any
     * mode outside 0 to 2 leaves the switch and returns ITEM.
     */
    private int getLabelDesignType(int variantRef) {
        if (variantRef > 0) {
            switch (ParameterCache.getParameter(KeyCodes.labelMode)) {
                case 0:
                    return LabelType.BASIC_VARIANT;
                case 1:
                    return LabelType.VARIANT;
                case 2:
                    return LabelType.EXTENDED_VARIANT;
            }
        } else {
            switch (ParameterCache.getParameter(KeyCodes.labelMode)) {
                case 0:
                    return LabelType.BASIC_ITEM;
                case 1:
                    return LabelType.ITEM;
                case 2:
                    return LabelType.EXTENDED_ITEM;
            }
        }
        return LabelType.ITEM;
    }

    private void setListeners(){

        // Only the index is stored; the record is fetched from the adapter at print time.
        labelDesignsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedDesignIndex = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedDesignIndex = 0;
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printLabel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    private void findViews(){
        barcodeTextView = findViewById(R.id.barcodeTextView);
        itemCodeTextView = findViewById(R.id.itemCodeTextView);
        itemNameTextView = findViewById(R.id.itemNameTextView);
        labelDesignsSpinner = findViewById(R.id.labelDesignsSpinner);
        labelCountEditText = findViewById(R.id.labelCountEditText);
        displayAmountEditText = findViewById(R.id.displayAmountEditText);
        displayUnitTextView = findViewById(R.id.displayUnitTextView);
        printButton = findViewById(R.id.printButton);
        cancelButton = findViewById(R.id.cancelButton);
    }
    /**
     * Missing int extras default to 0, a missing amount to 0.0 and missing strings to null.
     */
    private void readIntent(){
        Intent intent = getIntent();
        barcodeKind = intent.getIntExtra("BarcodeKind", 0);
        barcodeType = intent.getIntExtra("BarcodeType", 0);
        barcodeRef = intent.getIntExtra("Barcoderef", 0);
        itemRef = intent.getIntExtra("Itemref", 0);
        variantRef = intent.getIntExtra("Variantref", 0);
        uomRef = intent.getIntExtra("Uomref", 0);
        amount = intent.getDoubleExtra("LAmount", 0);
        unitCode = intent.getStringExtra("UnitCode");
        barcode = intent.getStringExtra("Barcode");
        itemCode = intent.getStringExtra("ItemCode");
        itemName = intent.getStringExtra("ItemName");
        clientRef = intent.getIntExtra("Clientref", 0);

    }
    /**
     * Uses the same gate as a first print: a non-empty count from 1 to 999 and a design at the
     * selected index, with nothing happening otherwise.
     */
    private void printLabel(){
        if (labelCountEditText.getText().length() > 0) {
            int labelCount = Integer.parseInt(labelCountEditText.getText().toString());
            // The amount is read from the field at print time, so any edit the user made to the
            // preset amount is what gets sent.
            double displayAmount = NumberParser.parseDouble(displayAmountEditText.getText().toString());
            int displayUomRef = uomRef;

            // Null while the spinner has no adapter or no design (index -1), so printing before
            // the designs arrive, or with none, is skipped.
            Flags labelDesignRecord = (Flags) labelDesignsSpinner.getItemAtPosition(selectedDesignIndex);
            // The four values are boxed into Objects in a fixed order because PrintLabelTask casts
            // them back by index: Integer design, Integer count, Double amount, Integer unit.
            if (labelCount > 0 && labelCount < 1000)
                if (labelDesignRecord != null)
                    new PrintLabelTask().execute(Integer.valueOf(labelDesignRecord.level), Integer.valueOf(labelCount), Double.valueOf(displayAmount), Integer.valueOf(displayUomRef));
        }
    }
    private void fillFields(){
        // The pattern keeps up to eight fractional digits and drops trailing zeros, so 2.5 shows
        // as 2.5 and 3.0 shows as 3; the decimal separator follows the default locale.
        DecimalFormat amountFormatter = new DecimalFormat("#.########");
        barcodeTextView.setText(barcode);
        itemCodeTextView.setText(itemCode);
        itemNameTextView.setText(itemName);
        displayAmountEditText.setText(amountFormatter.format(amount));
        displayUnitTextView.setText(unitCode);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before fillFields writes the Intent values into them, and designType
        // must be computed before LoadLabelDesignsTask runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reprint_label_dialog);
        activity = this;
        findViews();
        readIntent();
        fillFields();
        designType = getLabelDesignType(variantRef);
        setListeners();

        // label tasarımını yükle
        new LoadLabelDesignsTask().execute();
    }
    /**
     * Requests designs filtered by design type, item, variant, client and terminal, then fills the
     * spinner on the UI thread.
     */
    private class LoadLabelDesignsTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... strings) {
            // If the request throws, this newly constructed entry is returned with the exception
            // text as its message, so onPostExecute never receives null.
            ConfigEntry result = new ConfigEntry();
            try {
                // A clientRef of 0 or less is sent as the text null instead of a number; the other
                // references are always sent as integers.
                result = ApiClient.postForm("order/labeldesignlist",
                        new NameValue[]{new NameValue("type", Integer.toString(designType)),
                        new NameValue("itemref", Integer.toString(itemRef)),
                        new NameValue("variantref", Integer.toString(variantRef)),
                        new NameValue("clientref", clientRef <= 0 ? "null" : Integer.toString(clientRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }
        @Override
        protected void onPostExecute(ConfigEntry value) {
            // İşlemin bitirildiğine dair mesajı kapat
            if (progressDialog != null)
                progressDialog.dismiss();

            if (value.success) {
                ArrayList<Flags> designs = new ArrayList<>();

                // The payload is treated as an array of objects with LOGICALREF and NAME, each
                // stored as a Flags entry with LOGICALREF in its short level; a parse error ends the loop
                // but keeps the designs already read.
                JSONArray designList = (JSONArray)value.data;
                if (designList != null) {
                    try {
                        for (int i = 0; i < designList.length(); i++) {
                            Flags location = new Flags();
                            JSONObject locationObj = designList.getJSONObject(i);
                            location.level = (short) locationObj.getInt("LOGICALREF");
                            location.name = locationObj.getString("NAME");
                            designs.add(location);
                        }
                    } catch (JSONException jsonEx) {
                        jsonEx.printStackTrace();
                    }
                }
                // The adapter is set even when no designs were read.
                NumberedNameAdapter comboAdapter = new NumberedNameAdapter(activity, R.layout.adapter_selection_comboboxitem, designs);
                labelDesignsSpinner.setAdapter(comboAdapter);
                selectedDesignIndex = designs.size() > 0 ? 0 : -1;
            } else {
                if (value.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, value.message);
            }
        }
        /**
         * Shows an indeterminate, non-cancelable progress dialog until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // İşlemin sürdürüldüğüne dair mesaj göster
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }
    /**
     * Takes Object parameters because the amount is a Double while the other values are Integers;
     * a different order or type in execute fails at the casts below with a ClassCastException.
     */
    private class PrintLabelTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ConfigEntry result = new ConfigEntry();
            int labelDesignRef = (Integer)params[0];
            int labelCount =  (Integer)params[1];
            // Double.toString sends the amount with a dot and at least one fractional digit, so
            // 2.5 goes as 2.5 and 3 goes as 3.0.
            double displayAmount = (Double)params[2];
            int displayUomRef =   (Integer)params[3];
            try {
                // The logical set and terminal references are static values read when the request
                // is built.
                result = ApiClient.postForm("order/labelprint",
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("labelDesingref", Integer.toString(labelDesignRef)),
                        new NameValue("barcodeKind", Integer.toString(barcodeKind)),
                        new NameValue("barcodeType", Integer.toString(barcodeType)),
                        new NameValue("barcoderef", Integer.toString(barcodeRef)),
                        new NameValue("labelCount", Integer.toString(labelCount)),
                        new NameValue("displayAmount", Double.toString(displayAmount)),
                        new NameValue("displayUomref", Integer.toString(displayUomRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }
        @Override
        protected void onPostExecute(ConfigEntry value) {
            // İşlemin bitirildiğine dair mesajı kapat
            if (progressDialog != null)
                progressDialog.dismiss();

            // Success closes the screen. On failure it stays open for another attempt, and a
            // warning appears only when a message is present.
            if (value.success) {
                finish();
            } else {
                if (value.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, value.message);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // İşlemin sürdürüldüğüne dair mesaj göster
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
