/*
 * Shows a dialog-style screen that prints labels for one barcode. onCreate reads the barcode and
 * item details from the launching Intent and displays them. It then derives a design type from the
 * barcode type and variant reference, and starts a background request whose design list fills the
 * spinner. Pressing print checks the count and the selected design, then posts a print request on
 * a second background task; success closes the screen and failure shows the error message. Both
 * tasks share the progressDialog field, and the chosen design is tracked only by its spinner
 * index.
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
import app.orders.enums.LabelType;
import app.orders.model.ConfigEntry;
import app.model.Flags;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class PrintLabelDialogActivity extends AppCompatActivity {
    private TextView barcodeTextView;
    private TextView itemCodeTextView;
    private TextView itemNameTextView;
    private Spinner labelDesignsSpinner;
    private EditText labelCountEditText;
    private Button printButton;
    private Button cancelButton;
    /**
     * Read from the Intent in readIntent; barcodeKind, barcodeType and barcodeRef are forwarded
     * unchanged to the print request.
     */
    private int barcodeKind;
    private int barcodeType;
    private int barcodeRef;
    private int variantRef;
    private String barcode;
    private String itemCode;
    private String itemName;
    /**
     * Spinner position of the chosen design, kept current by the spinner listener; it stays 0
     * until the user picks something, so the first design is the default.
     */
    private int selectedDesignIndex;
    /**
     * Computed once in onCreate and read by LoadLabelDesignsTask's background call as the type
     * parameter.
     */
    private int designType;
    /**
     * Shared by both tasks: each onPreExecute replaces it and each onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;
    private Activity activity;


    /**
     * Maps the barcode type to a design type, using the variant family when variantRef is
     * positive; types 1 and 2 share a mapping and 3 gets the complex one. For example, barcodeType
     * 3 with variantRef 0 gives COMPLEX_ITEM, while barcodeType 5 with variantRef 7 matches no
     * case, leaves the switch and returns ITEM.
     */
    private int getLabelDesignType(int barcodeType, int variantRef) {
        if (variantRef > 0) {
            switch (barcodeType) {
                case 1:
                case 2:
                    return LabelType.VARIANT;
                case 3:
                    return LabelType.COMPLEX_VARIANT;
            }
        } else {
            switch (barcodeType) {
                case 1:
                case 2:
                    return LabelType.ITEM;
                case 3:
                    return LabelType.COMPLEX_ITEM;
            }
        }
        // Reached for any barcode type outside 1 to 3, whichever branch was taken.
        return LabelType.ITEM;
    }
    private void setListeners(){

        // Only the index is stored; the design record is looked up from the adapter when print is
        // pressed.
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
        printButton = findViewById(R.id.printButton);
        cancelButton = findViewById(R.id.cancelButton);
    }
    /**
     * Missing int extras default to 0 and missing string extras to null.
     */
    private void readIntent(){
        Intent intent = getIntent();
        barcodeKind = intent.getIntExtra("BarcodeKind", 0);
        barcodeType = intent.getIntExtra("BarcodeType", 0);
        barcodeRef = intent.getIntExtra("Barcoderef", 0);
        intent.getIntExtra("Itemref", 0);
        variantRef = intent.getIntExtra("Variantref", 0);
        barcode = intent.getStringExtra("Barcode");
        itemCode = intent.getStringExtra("ItemCode");
        itemName = intent.getStringExtra("ItemName");
    }
    /**
     * Starts a print only when the count field is non-empty, the count lies in 1 to 999 and a
     * design record exists at the selected index; otherwise it returns without any message, so a
     * count of 0 or 1000 is silently ignored.
     */
    private void printLabel(){
        if (labelCountEditText.getText().length() > 0) {
            int labelCount = Integer.parseInt(labelCountEditText.getText().toString());
            // getItemAtPosition yields null while the spinner has no adapter or no design (index
            // -1), so pressing print before the design list has arrived, or with none, does nothing.
            Flags labelDesignRecord = (Flags) labelDesignsSpinner.getItemAtPosition(selectedDesignIndex);

            // The design's logicalRef and the count are boxed in this order because PrintLabelTask
            // reads them back by position: index 0 is the design reference and index 1 the count.
            if (labelCount > 0 && labelCount < 1000)
                if (labelDesignRecord != null)
                    new PrintLabelTask().execute(Integer.valueOf(labelDesignRecord.level), Integer.valueOf(labelCount));
        }
    }
    private void fillFields(){
        barcodeTextView.setText(barcode);
        itemCodeTextView.setText(itemCode);
        itemNameTextView.setText(itemName);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_label_dialog);

        activity = this;
        findViews();
        readIntent();
        fillFields();

        designType = getLabelDesignType(barcodeType, variantRef);
        setListeners();

        // label tasarımını yükle
        new LoadLabelDesignsTask().execute();
    }
    /**
     * Fetches the designs for designType off the UI thread and fills the spinner with them in
     * onPostExecute.
     */
    private class LoadLabelDesignsTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... strings) {
            // If the request throws, this newly constructed ConfigEntry is returned with the
            // exception text as its message, so onPostExecute always receives a non-null value.
            ConfigEntry result = new ConfigEntry();
            try {
                result = ApiClient.postForm("order/labeldesignlist",
                        new NameValue[]{new NameValue("type", Integer.toString(designType))});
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

                // The data payload is treated as an array of objects with LOGICALREF and NAME;
                // each becomes a Flags entry whose level holds LOGICALREF as a short.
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
                // The adapter is set even when the list is empty.
                NumberedNameAdapter comboAdapter = new NumberedNameAdapter(activity, R.layout.adapter_selection_comboboxitem, designs);
                labelDesignsSpinner.setAdapter(comboAdapter);
                selectedDesignIndex = designs.size() > 0 ? 0 : -1;
            } else {
                if (value.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, value.message);
            }
        }
        /**
         * Shows an indeterminate, non-cancelable progress dialog that blocks the screen until
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // İşlemin sürdürüldüğüne dair mesaj göster
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }
    /**
     * Sends one print request for the current barcode with the chosen design and count;
     * displayAmount and displayUomref are always sent as 0 here.
     */
    private class PrintLabelTask extends AsyncTask<Integer, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Integer... params) {
            ConfigEntry result = new ConfigEntry();
            // Parameters arrive in the order printLabel passes them: design reference first, then
            // label count.
            int labelDesignRef = params[0];
            int labelCount = params[1];
            try {
                // The logical set reference and terminal reference are static values read at the
                // moment of the request.
                result = ApiClient.postForm("order/labelprint",
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("labelDesingref", Integer.toString(labelDesignRef)),
                        new NameValue("barcodeKind", Integer.toString(barcodeKind)),
                        new NameValue("barcodeType", Integer.toString(barcodeType)),
                        new NameValue("barcoderef", Integer.toString(barcodeRef)),
                        new NameValue("labelCount", Integer.toString(labelCount)),
                        new NameValue("displayAmount", "0"),
                        new NameValue("displayUomref", "0"),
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

            // Success closes the screen. On failure the screen stays open for another attempt, and
            // a warning appears only when a message is present.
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
