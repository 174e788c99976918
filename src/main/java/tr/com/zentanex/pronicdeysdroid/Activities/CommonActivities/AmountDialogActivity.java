/*
 * Collects a quantity for one item in a chosen unit and returns it, with optional stock location
 * and special code, to the activity that launched it. onCreate reads every setting from the
 * launching Intent, binds the views and fills the unit and location spinners. It then seeds the
 * label-unit, main-unit and order-unit amount fields from the current limit and enables or hides
 * fields by barcode kind and type; listeners are attached last. The text watchers convert between
 * the three amount fields through each unit's convFact1/convFact2 pair, and only while their own
 * field has focus. submit checks the main-unit amount against the limit of the selected location
 * and returns unit ref, amount and a reduced conversion pair through setResult. The shared
 * AppSettings.scanner is stopped while the dialog is paused and restarted only when location input
 * is on.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import com.google.zxing.integration.android.IntentResult;

import app.orders.model.LocationInfo;
import app.orders.model.UnitCodeInfo;
import app.constants.ShortMode;
import app.constants.ShortStatus;
import app.constants.ResultCodes;
import app.constants.ResultCodes2;
import app.orders.adapter.RateAdapter;
import app.orders.adapter.CodeAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.NumberParser;
import tr.com.zentanex.pronicdeysdroid.Common.NumberMath;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;

/**
 * Launched for a result. The dialog finishes with ResultCodes2.RESULT_OK only from submit; Cancel
 * finishes without setting a result.
 */
public class AmountDialogActivity extends AppCompatActivity {
    private Activity hostActivity;
    private EditText labelUnitAmountEditText;
    private TextView mainUnitTextView;
    private EditText mainUnitAmountEditText;
    private EditText orderUnitAmountEditText;
    private TextView orderUnitTextView;
    private TextView orderUnitAmountTextView;
    private Spinner labelUnitsSpinner;
    private TextView locationTextView;
    private TextView transactionSpecialCodeTextView;
    private EditText transactionSpecialCodeEditText;
    private EditText barcodeEditText;
    private Spinner locationsSpinner;
    private CheckBox lockLocationCheckBox;
    private Button okButton;
    private Button cancelButton;
    private LinearLayout locationLayout;
    private IntentIntegrator barcodeScanner;
    private InputMethodManager inputMethodManager;
    private Button readModeButton;

    /**
     * Set when the user asks for a camera scan. stopScanner launches the capture screen only while
     * this is true, and onActivityResult clears it when the scan comes back without data.
     */
    protected boolean scanning;

    /**
     * Turns on both limit checks in submit.
     */
    private boolean checkAmount;
    /**
     * Limit in main units, used while location index 0 is selected. It is NaN when the caller
     * omits it.
     */
    private double maxAmount;
    private double locationCheckAmount;
    private int barcodeKind;
    private int barcodeType;
    private boolean amountIsOne;
    private boolean useSpecode;
    /**
     * Defaults to 2 in readIntentExtras. With a closed barcode kind, a value of 2 skips the limit
     * checks in submit.
     */
    private int checkType;
    /**
     * Turns on location input: the spinner for closed kinds, the scanner listener and barcode
     * focus in onResume, and the per-location limit check.
     */
    private boolean locationOut;

    /**
     * Gates only the main-to-label conversion. The label-to-main conversion always runs.
     */
    private boolean autoFillEnabled;
    /**
     * Index 0 counts as "no location". The limit getters then fall back to the Intent values, and
     * submit sends a null location code.
     */
    private int selectedLocationIndex;
    /**
     * The unit roles are found by flag in unitCodeInfos and compared by reference (==) against
     * selectedUnit to tell whether a conversion is needed.
     */
    private UnitCodeInfo mainUnit;
    private UnitCodeInfo orderUnit;
    private UnitCodeInfo defaultUnit;
    private UnitCodeInfo selectedUnit;
    private ArrayList<UnitCodeInfo> unitCodeInfos;
    private ArrayList<LocationInfo> locationInfos;
    private String defaultLocation;

    /**
     * Tell user typing apart from programmatic setText calls, so a field's watcher reacts only
     * while that field has focus and one field's update cannot bounce back.
     */
    private Boolean mainAmountFocused     = false;
    private Boolean unitAmountFocused     = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned Intent is parsed as a ZXing result, and only non-null contents are matched
        // against the locations. A null Intent clears the scanning flag instead.
        if (data != null) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                    data);
            if (result.getContents() != null)
                selectLocationByCode(result.getContents());
        } else
            scanning = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount_dialog);

        hostActivity = this;
        // Stopped at once. onResume restarts the scanner only after installing this dialog's
        // listener, and only when location input is on.
        AppSettings.scanner.stop();
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Order matters. Extras must be read before units and locations are used, views bound
        // before any adapter is set, and units found before refreshAmounts and updateFieldStates
        // compare against them.
        readIntentExtras();
        readAmountSetting();
        bindViews();
        initUnits();
        fillLocationSpinner();
        refreshAmounts();
        updateFieldStates();
        setListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With location input, every code from the shared scanner is routed to handleBarcode, and
        // the scanner is then started.
        if (locationOut) {
            AppSettings.scanner.setListener(code -> handleBarcode(code));
            releaseReader();
        }

        EditText focusTarget;

        // With location input and no preset default, focus goes to the barcode field so a location
        // is scanned first. Otherwise the label amount is selected, so typing replaces it.
        if (locationOut && (defaultLocation == null || defaultLocation.isEmpty())) {
            barcodeEditText.setSelection(0, barcodeEditText.length());
            focusTarget = barcodeEditText;
        } else {
            labelUnitAmountEditText.setSelection(0, labelUnitAmountEditText.length());
            focusTarget = labelUnitAmountEditText;
        }

        // If the immediate keyboard request is refused, the window's soft input mode asks for a
        // visible keyboard instead.
        if (!inputMethodManager.showSoftInput(focusTarget, InputMethodManager.SHOW_IMPLICIT)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void readAmountSetting() {
        // Only a stored value of exactly 1 enables auto-fill.
        autoFillEnabled = ParameterCache.getParameter(ResultCodes.AMOUNT_SETTING) == 1;
    }

    /**
     * Builds the ZXing IntentIntegrator once and reuses it on later presses: location prompt, no
     * beep, camera 0, locked orientation and the app's own capture activity. It does not launch
     * the scan; stopScanner does.
     */
    private void startScanner() {
        scanning = true;

        if (barcodeScanner != null) {
            return;
        }

        barcodeScanner = new IntentIntegrator(hostActivity);
        barcodeScanner.setPrompt(getString(R.string.location));
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    /**
     * Does nothing while the label field is empty. Unparseable or non-positive amounts fail the >
     * 0 tests, and the dialog stays open with no message.
     */
    private void submit() {
        if (labelUnitAmountEditText.getText().length() > 0) {
            double labelUnitAmount = NumberParser.parseDouble(
                    labelUnitAmountEditText.getText().toString());
            double orderUnitAmount = NumberParser.parseDouble(
                    orderUnitAmountEditText.getText().toString());
            double mainUnitAmount = NumberParser.parseDouble(
                    mainUnitAmountEditText.getText().toString());
            double amount = Double.NaN;
            int uomRef = 0;
            String locationCode = null;

            // The order unit wins when it has a positive ref and a positive entered amount. For
            // example, order unit ref 12 with 3 entered gives uomRef 12 and amount 3. Otherwise
            // the selected label unit and the label amount are used.
            if (orderUnit != null && orderUnit.logicalRef > 0 && orderUnitAmount != Double.NaN && orderUnitAmount > 0) {
                uomRef = orderUnit.logicalRef;
                amount = orderUnitAmount;
            } else if (selectedUnit != null) {
                uomRef = selectedUnit.logicalRef;
                if (uomRef > 0 && labelUnitAmount != Double.NaN && labelUnitAmount > 0)
                    amount = labelUnitAmount;
            }

            // Only a non-zero spinner index yields a location code.
            if (selectedLocationIndex > 0)
                locationCode = locationInfos.get(selectedLocationIndex).code;

            if (uomRef > 0 && amount != Double.NaN && amount > 0 &&
                    mainUnitAmount != Double.NaN && mainUnitAmount > 0) {
                // The limits apply in every case except a closed barcode kind with checkType 2.
                if (((barcodeKind == ShortStatus.closed && checkType != 2) ||
                        barcodeKind != ShortStatus.closed) && getMaxAmount() != Double.NaN) {
                    // The limit is in main units, so the message scales it into the entered unit.
                    // For example, max 12 with 3 boxes entered as 18 main shows 12 * (3 / 18) = 2.
                    // A NaN limit never blocks, because the comparison is false.
                    if (checkAmount && mainUnitAmount > getMaxAmount()) {
                        String message = String.format(getString(R.string.message_15),
                                getMaxAmount() * (amount / mainUnitAmount));
                        Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Second check against the selected location's quantity, or the Intent's
                    // location limit at index 0. It runs only when location input is on and a
                    // location list was passed.
                    if (checkAmount && locationOut && locationInfos != null
                            && mainUnitAmount > getLocationCheckAmount()) {
                        String message = String.format(getString(R.string.message_52),
                                getLocationCheckAmount() * (amount / mainUnitAmount));
                        Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Both values are rounded to eight decimals, the precision the fields display,
                // before NumberMath.gcd takes their common divisor.
                amount = roundToEightPlaces(amount);
                mainUnitAmount = roundToEightPlaces(mainUnitAmount);
                double gcd = NumberMath.gcd(amount, mainUnitAmount);

                Intent intent = new Intent();

                intent.putExtra("Uomref", uomRef);
                intent.putExtra("Amount", amount);
                // The conversion pair is the amount ratio divided by that divisor. For example, 3
                // boxes for 18 main with a divisor of 3 gives 1 and 6.
                intent.putExtra("Convfact1", amount / gcd);
                intent.putExtra("Convfact2", mainUnitAmount / gcd);
                // An empty special code is sent as the literal text "NULL", not as a null extra.
                intent.putExtra("Specode", transactionSpecialCodeEditText.getText().length() > 0 ? transactionSpecialCodeEditText.getText().toString() : "NULL");
                intent.putExtra("LocationCode", locationCode);
                intent.putExtra("BarcodeKind", barcodeKind);
                intent.putExtra("IsLocked", lockLocationCheckBox.isChecked());

                setResult(ResultCodes2.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Visibility is only ever set to GONE here, so repeated calls from the unit spinner can hide
     * views but never show them again. Enabled states are recomputed each call.
     */
    private void updateFieldStates() {
        // The location section stays visible for closed kinds with location output, for active
        // kinds, and for single type. The exception is active kind with single type and no
        // location list, which is hidden.
        if (((barcodeKind != ShortStatus.closed || !locationOut) && barcodeKind != ShortStatus.active
                && barcodeType != ShortMode.single)
                || (barcodeKind == ShortStatus.active && barcodeType == ShortMode.single && locationInfos == null)) {
            locationTextView.setVisibility(View.GONE);
            locationLayout.setVisibility(View.GONE);
            locationsSpinner.setVisibility(View.GONE);
            lockLocationCheckBox.setVisibility(View.GONE);
        }
        // The special code row is hidden for pending kinds or when the caller did not ask for it.
        if (barcodeKind == ShortStatus.pending || !useSpecode) {
            transactionSpecialCodeTextView.setVisibility(View.GONE);
            transactionSpecialCodeEditText.setVisibility(View.GONE);
        }

        // Main and order amounts are editable only in closed kind or active single mode, and only
        // for a unit different from the selected label unit, whose value is already typed in the
        // label field.
        if (orderUnit != null) {
            mainUnitAmountEditText.setEnabled(
                    ((barcodeKind == ShortStatus.closed ||
                            (barcodeKind == ShortStatus.active && barcodeType == ShortMode.single)) &&
                            mainUnit != null && mainUnit != orderUnit && mainUnit != selectedUnit));

            orderUnitAmountEditText.setEnabled(
                    ((barcodeKind == ShortStatus.closed ||
                            (barcodeKind == ShortStatus.active && barcodeType == ShortMode.single)) &&
                            orderUnit != null && orderUnit != mainUnit && orderUnit != selectedUnit));
        } else {
            mainUnitAmountEditText.setEnabled(
                    ((barcodeKind == ShortStatus.closed ||
                            (barcodeKind == ShortStatus.active && barcodeType == ShortMode.single)) &&
                            mainUnit != null && mainUnit != selectedUnit));

            orderUnitAmountEditText.setEnabled(false);
        }

        // With amountIsOne in those modes, every amount input, the unit spinner and the special
        // code are locked to the seeded values.
        if (amountIsOne && ((barcodeKind == ShortStatus.closed ||
                (barcodeKind == ShortStatus.active && barcodeType == ShortMode.single)))) {
            labelUnitAmountEditText.setEnabled(false);
            labelUnitsSpinner.setEnabled(false);
            mainUnitAmountEditText.setEnabled(false);
            orderUnitAmountEditText.setEnabled(false);
            transactionSpecialCodeEditText.setEnabled(false);
        }
    }

    /**
     * Fills the location spinner for closed kinds with location output, or for active single mode
     * when a list was passed. When a default code matches an entry, the spinner is set to it and
     * frozen and the lock box is ticked. With no match, the list stays selectable.
     */
    private void fillLocationSpinner() {
        if (barcodeKind == ShortStatus.closed && locationOut) {
            RateAdapter adapter = new RateAdapter(this,
                    android.R.layout.simple_spinner_dropdown_item, locationInfos);
            locationsSpinner.setAdapter(adapter);

            if (defaultLocation != null && !defaultLocation.isEmpty()) {
                for (LocationInfo locationInfo : locationInfos) {
                    if (locationInfo.code.equals(defaultLocation)) {
                        locationsSpinner.setSelection(locationInfos.indexOf(locationInfo));
                        locationsSpinner.setEnabled(false);
                        lockLocationCheckBox.setChecked(true);
                    }
                }
            }
        } else if (barcodeKind == ShortStatus.active && barcodeType == ShortMode.single) {
            if (locationInfos != null) {
                RateAdapter adapter = new RateAdapter(this,
                        android.R.layout.simple_spinner_dropdown_item, locationInfos);
                locationsSpinner.setAdapter(adapter);

                if (defaultLocation != null && !defaultLocation.isEmpty()) {
                    for (LocationInfo locationInfo : locationInfos) {
                        if (locationInfo.code.equals(defaultLocation)) {
                            locationsSpinner.setSelection(locationInfos.indexOf(locationInfo));
                            locationsSpinner.setEnabled(false);
                            lockLocationCheckBox.setChecked(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Seeds the three amount fields from getAmount, which is the current location's quantity or 1.
     * It runs again on every location change, so picking a location overwrites typed values. A NaN
     * amount leaves the fields untouched.
     */
    private void refreshAmounts() {

        // Set page amounts' status.
        if (!Double.isNaN(getAmount()) && defaultUnit != null) {
            // selectedUnit is set directly here, because the spinner's own listener only fires
            // later.
            labelUnitsSpinner.setSelection(unitCodeInfos.indexOf(defaultUnit));
            selectedUnit = (UnitCodeInfo) labelUnitsSpinner.getItemAtPosition(
                    labelUnitsSpinner.getSelectedItemPosition());

            if (orderUnit == null) {
                // Main-to-unit conversion multiplies by convFact1 / convFact2. For example, 12
                // main with a 1:6 default unit gives 2.
                labelUnitAmountEditText.setText(String.format("%1$.8f",
                        (getAmount() * defaultUnit.convFact1 / defaultUnit.convFact2)));
            } else if (orderUnit != null && orderUnit.oAmount > 0 &&
                    (getAmount() > orderUnit.oAmount || getAmount() == 0)) {
                // When the available amount exceeds the ordered quantity, or is zero, the field is
                // seeded with the ordered quantity instead. It is taken to main units (oAmount *
                // convFact2 / convFact1) and then into the default unit. For example, 2 orders at
                // 1:6 give 12 main, which is 12 in a 1:1 unit.
                labelUnitAmountEditText.setText(String.format("%1$.8f",
                        ((orderUnit.oAmount * (orderUnit.convFact2 / orderUnit.convFact1)) *
                        (defaultUnit.convFact1 / defaultUnit.convFact2))));
            } else {
                labelUnitAmountEditText.setText(String.format("%1$.8f",
                        (getAmount() * defaultUnit.convFact1 / defaultUnit.convFact2)));
            }
        }

        if (mainUnit != null) {
            mainUnitTextView.setText(mainUnit.code);
            if (!Double.isNaN(getAmount())) {
                if (orderUnit != null && orderUnit.oAmount > 0) {
                    // The main field shows the smaller of the available amount and the ordered
                    // quantity in main units. For example, available 20 with 2 orders at 1:6 shows
                    // 12.
                    if (getAmount() >= (orderUnit.oAmount * orderUnit.convFact2 / orderUnit.convFact1))
                        mainUnitAmountEditText.setText(String.format("%1$.8f",
                                (orderUnit.oAmount * orderUnit.convFact2 / orderUnit.convFact1)));
                    else
                        mainUnitAmountEditText.setText(String.format("%1$.8f", getAmount()));

                } else {
                    mainUnitAmountEditText.setText(String.format("%1$.8f", getAmount()));
            }
            }
        }

        if (orderUnit != null) {
            orderUnitTextView.setText(orderUnit.code);
            if (!Double.isNaN(getAmount())) {
                if (orderUnit != null && orderUnit.oAmount > 0) {
                    // Same cap in order units. It shows oAmount when the available amount covers
                    // it, or else the available amount converted with convFact1 / convFact2.
                    if (getAmount() >= (orderUnit.oAmount * orderUnit.convFact2 / orderUnit.convFact1))
                        orderUnitAmountEditText.setText(String.format("%1$.8f", orderUnit.oAmount));
                    else
                        orderUnitAmountEditText.setText(String.format("%1$.8f",
                                getAmount() * orderUnit.convFact1 / orderUnit.convFact2));
                } else {
                    orderUnitAmountEditText.setText(String.format("%1$.8f",
                            getAmount() * orderUnit.convFact1 / orderUnit.convFact2));
                }
            }
            // The caption shows the ordered quantity to four decimals with the order unit code.
            orderUnitAmountTextView.setText(String.format("%1$s (%2$.4f %3$s)",
                    hostActivity.getString(R.string.order_unit_amount),
                    orderUnit.oAmount, orderUnit.code));

        } else {
            // Without an order unit, the whole order row is hidden.
            orderUnitAmountEditText.setVisibility(View.GONE);
            orderUnitAmountTextView.setVisibility(View.GONE);
            orderUnitTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each role is the first entry flagged 1, or null if none is. The adapter wraps the full list,
     * so spinner positions equal unitCodeInfos indexes, which the spinner listener relies on.
     */
    private void initUnits() {
        mainUnit = findMainUnit();
        orderUnit = findOrderUnit();
        defaultUnit = findDefaultUnit();
        CodeAdapter adapter = new CodeAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                unitCodeInfos);
        labelUnitsSpinner.setAdapter(adapter);
    }

    /**
     * Launches the capture screen through initiateScan when scanning is set, and the result
     * arrives in onActivityResult. startScanner must run first, since it creates barcodeScanner.
     */
    private void stopScanner() {
        if (scanning) {
            barcodeScanner.initiateScan();
        }
    }

    /**
     * Goes through Double.toString, so the decimal starts from the shortest printed form rather
     * than the full binary expansion, then rounds half up. For example, 0.1 + 0.2 =
     * 0.30000000000000004 becomes 0.3.
     */
    public static double roundToEightPlaces(double d) {
        BigDecimal decimal = new BigDecimal(Double.toString(d));
        decimal = decimal.setScale(8, RoundingMode.HALF_UP);
        return decimal.doubleValue();
    }

    /**
     * Callback from the shared scanner. The barcode field is put into no-keyboard mode before the
     * code is matched.
     */
    private void handleBarcode(String targetCode) {
        prepareBarcodeInput();

        selectLocationByCode(targetCode);
    }

    /**
     * The first entry with a positive logicalRef whose code or barcode equals the input is
     * selected. No match leaves the selection as it was. The field is cleared either way and the
     * shared scanner restarted.
     */
    private void selectLocationByCode(String code) {
        for (int i = 0; i < locationInfos.size(); i++) {
            LocationInfo location = locationInfos.get(i);

            if (location != null && location.logicalRef > 0) {
                if (location.code.equals(code) || location.barcode.equals(code)) {
                    locationsSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Posted through runOnUiThread because this method is also reached from the scanner
        // listener.
        runOnUiThread(() -> barcodeEditText.setText(null));

        releaseReader();
    }

    /**
     * Runs only with auto-fill on, as the inverse of convertLabelToMain. For example, 12 main with
     * a 1:6 unit gives 2. The label field is cleared when the main text is empty or unparseable.
     */
    private void convertMainToLabel() {
        if (autoFillEnabled) {
            if (mainUnitAmountEditText.getText().length() > 0 && selectedUnit != null) {
                double mainUnitAmount = NumberParser.parseDouble(
                        mainUnitAmountEditText.getText().toString());

                if (!Double.isNaN(mainUnitAmount)) {
                    labelUnitAmountEditText.setText(String.format("%1$.8f",
                            (selectedUnit == mainUnit) ? mainUnitAmount :
                                    mainUnitAmount * selectedUnit.convFact1 / selectedUnit.convFact2));
                } else {
                    labelUnitAmountEditText.setText("");
                }
            } else {
                labelUnitAmountEditText.setText("");
            }
        }
    }

    /**
     * Unit-to-main conversion multiplies by convFact2 / convFact1; for example, 2 in a 1:6 unit
     * gives 12. When the selected unit is the main unit, the value passes through unchanged.
     */
    private void convertLabelToMain() {
        if (labelUnitAmountEditText.getText().length() > 0 && selectedUnit != null) {
            double labelUnitAmount = NumberParser.parseDouble(
                    labelUnitAmountEditText.getText().toString());

            if (!Double.isNaN(labelUnitAmount)) {
                mainUnitAmountEditText.setText(String.format("%1$.8f",
                        (selectedUnit == mainUnit) ? labelUnitAmount :
                                labelUnitAmount * selectedUnit.convFact2 / selectedUnit.convFact1));
            } else {
                mainUnitAmountEditText.setText("");
            }
        } else {
            mainUnitAmountEditText.setText("");
        }
    }

    /**
     * Converts the label amount to main units, then into the order unit. For example, 2 at 1:6
     * gives 12 main, and an order unit of 1:12 gives 1. Without an order unit, a valid entry
     * changes nothing.
     */
    private void updateOrderAmount() {
        if (labelUnitAmountEditText.getText().length() > 0 && selectedUnit != null) {
            double labelUnitAmount = NumberParser.parseDouble(labelUnitAmountEditText.getText().toString());

            if (!Double.isNaN(labelUnitAmount)) {
                if (selectedUnit != mainUnit) {
                    labelUnitAmount = labelUnitAmount * selectedUnit.convFact2 / selectedUnit.convFact1;
                }
                if (orderUnit != null) {
                    orderUnitAmountEditText.setText(String.format("%1$.8f",
                            labelUnitAmount * orderUnit.convFact1 / orderUnit.convFact2));
                }
            } else {
                orderUnitAmountEditText.setText("");
            }
        } else {
            orderUnitAmountEditText.setText("");
        }
    }

    private void releaseReader() {
        AppSettings.scanner.start();
    }

    private void setListeners() {
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The integrator must exist before stopScanner launches the scan, hence this
                // order.
                scanning = true;
                startScanner();
                stopScanner();
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter with text matches the typed location code. An empty Enter falls through to
                // default key handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (barcodeEditText.getText().length() > 0) {
                        selectLocationByCode(barcodeEditText.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        labelUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new unit recomputes main and order amounts from the current label text.
                // Editability is re-evaluated because it depends on selectedUnit.
                selectedUnit = unitCodeInfos.get(i);
                convertLabelToMain();
                updateOrderAmount();
                updateFieldStates();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With no unit selected, all three amounts are cleared.
                selectedUnit = null;
                labelUnitAmountEditText.setText("");
                orderUnitAmountEditText.setText("");
                mainUnitAmountEditText.setText("");
            }
        });

        labelUnitAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only user typing converts. The main field it writes has no focus, so its watcher
                // stays idle and no loop forms.
                if (unitAmountFocused) {
                    convertLabelToMain();
                    updateOrderAmount();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        labelUnitAmountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                unitAmountFocused = hasFocus;
                if (unitAmountFocused) {
                    inputMethodManager.showSoftInput(labelUnitAmountEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        labelUnitAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter on key-down submits, and returning false lets the event continue. Every
                // other action, including key-up, is consumed by returning true.
                if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                    if (keyCode == keyEvent.KEYCODE_ENTER) {
                        submit();
                    }
                    return false;
                }
                return true;
            }
        });



        mainUnitAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the label watcher: runs only while the main field has focus.
                if (mainAmountFocused) {
                    convertMainToLabel();
                    updateOrderAmount();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mainUnitAmountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mainAmountFocused = hasFocus;
                if (mainAmountFocused) {
                    inputMethodManager.showSoftInput(mainUnitAmountEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Same Enter handling as the label field.
        mainUnitAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                    if (keyCode == keyEvent.KEYCODE_ENTER) {
                        submit();
                    }
                    return false;
                }
                return true;
            }
        });

        locationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                // A location change re-seeds the amounts from that location's quantity and
                // discards typed values.
                selectedLocationIndex = index;
                refreshAmounts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedLocationIndex = 0;
                refreshAmounts();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller Android's default cancelled result.
                finish();
            }
        });
    }

    /**
     * Returns the first non-null entry whose defaultUnit flag is 1, or null if none is flagged.
     */
    private UnitCodeInfo findDefaultUnit() {
        for (int i = 0; i < unitCodeInfos.size(); i++) {
            UnitCodeInfo unitCodeInfo = unitCodeInfos.get(i);
            if (unitCodeInfo != null)
                if (unitCodeInfo.defaultUnit == 1)
                    return unitCodeInfo;
        }
        return null;
    }

    /**
     * Same search on the mainUnit flag.
     */
    private UnitCodeInfo findMainUnit() {
        for (int i = 0; i < unitCodeInfos.size(); i++) {
            UnitCodeInfo unitCodeInfo = unitCodeInfos.get(i);
            if (unitCodeInfo != null)
                if (unitCodeInfo.mainUnit == 1)
                    return unitCodeInfo;
        }
        return null;
    }

    /**
     * Same search on the orderUnit flag.
     */
    private UnitCodeInfo findOrderUnit() {
        for (int i = 0; i < unitCodeInfos.size(); i++) {
            UnitCodeInfo unitCodeInfo = unitCodeInfos.get(i);
            if (unitCodeInfo != null)
                if (unitCodeInfo.orderUnit == 1)
                    return unitCodeInfo;
        }
        return null;
    }

    /**
     * Must run after setContentView and before any method that touches views.
     */
    private void bindViews() {
        labelUnitAmountEditText = (EditText) findViewById(R.id.labelUnitAmountEditText);
        labelUnitsSpinner = (Spinner) findViewById(R.id.labelUnitsSpinner);
        mainUnitAmountEditText = (EditText) findViewById(R.id.mainUnitAmountEditText);
        mainUnitTextView = (TextView) findViewById(R.id.mainUnitTextView);
        orderUnitAmountTextView = (TextView) findViewById(R.id.orderUnitAmountTextView);
        orderUnitTextView = (TextView) findViewById(R.id.orderUnitTextView);
        orderUnitAmountEditText = (EditText) findViewById(R.id.orderUnitAmountEditText);
        locationLayout = (LinearLayout) findViewById(R.id.locationLinearLayout);
        locationTextView = (TextView) findViewById(R.id.locationTextView);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        readModeButton = (Button) findViewById(R.id.readModeButton);
        locationsSpinner = (Spinner) findViewById(R.id.locationsSpinner);
        lockLocationCheckBox = (CheckBox) findViewById(R.id.lockLacationCheckBox);
        transactionSpecialCodeTextView = (TextView) findViewById(R.id.transactionSpecialCodeTextView);
        transactionSpecialCodeEditText = (EditText) findViewById(R.id.transactionSpecialCodeEditText);
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
    }

    /**
     * TYPE_NULL keeps the keyboard from opening for this field. The text is selected so the next
     * scan replaces it, and focus moves here.
     */
    private void prepareBarcodeInput() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * Defaults when an extra is absent: both limits are NaN, kind is ShortStatus.none, type is 0
     * and checkType is 2. Absent lists stay null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        checkAmount = intent.getBooleanExtra("CheckAmount", false);
        maxAmount = intent.getDoubleExtra("MaxAmount", Double.NaN);
        locationCheckAmount = intent.getDoubleExtra("LocationCheckAmount", Double.NaN);
        barcodeKind = intent.getIntExtra("BarcodeKind", ShortStatus.none);
        barcodeType = intent.getIntExtra("BarcodeType", 0);
        amountIsOne = intent.getBooleanExtra("AmountIsOne", false);
        intent.getIntExtra("OrderUomref", 0);
        useSpecode = intent.getBooleanExtra("UseSpecode", false);
        checkType = intent.getIntExtra("CheckType", 2);
        locationOut = intent.getBooleanExtra("LocationOut", false);
        unitCodeInfos = intent.getParcelableArrayListExtra("UnitCodeInfos");
        locationInfos = intent.getParcelableArrayListExtra("LocationInfos");

        defaultLocation = intent.getStringExtra("DefaultLocation");
    }

    /**
     * Returns 1 when amountIsOne holds and the kind is closed or the type is 1; otherwise returns
     * the current location's limit.
     */
    public double getAmount() {
        if (amountIsOne && (barcodeKind == ShortStatus.closed ||
                barcodeType == 1)) {
            return 1;
        } else {
            return getMaxAmount();
        }
    }

    /**
     * At index 0 returns the Intent's location limit; otherwise returns the selected entry's
     * quantity, which needs a non-null location list.
     */
    public double getLocationCheckAmount() {
        if (selectedLocationIndex == 0) {
            return locationCheckAmount;
        } else {
            return locationInfos.get(selectedLocationIndex).amount;
        }
    }

    /**
     * Same selection as getLocationCheckAmount, but falls back to maxAmount at index 0.
     */
    public double getMaxAmount() {
        if (selectedLocationIndex == 0) {
            return maxAmount;
        } else {
            return locationInfos.get(selectedLocationIndex).amount;
        }
    }
}
