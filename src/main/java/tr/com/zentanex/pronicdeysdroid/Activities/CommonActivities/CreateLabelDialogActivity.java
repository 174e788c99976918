/*
 * Collects label details for one stock item and asks the server to create and print that many
 * labels. On create the activity binds its views, reads the item and order references from the
 * starting intent, wires its listeners and loads the label parameters. When the parameters arrive,
 * an item lookup by code fills itemInfo, which then drives the unit list, the label kind list, the
 * design list and, for tracked items, the last ERP barcode. Each of these is fetched by an
 * AsyncTask subclass whose onPostExecute writes back into shared fields and spinners. Spinner
 * listeners keep positions, the selected unit and the derived main amount in step, and every scan
 * path ends in onBarcodeScanned. printLabels copies the form into labelData, validates it and
 * posts it; on success the activity either closes or resets for the next item.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.LabelAdapter;
import app.model.Flags;
import app.model.Item;
import app.model.Product;
import app.orders.adapter.CodeAdapter;
import app.orders.adapter.NumberedNameAdapter;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.enums.LabelType;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;
import app.orders.enums.ScanActions;
import app.orders.model.ConfigEntry;
import app.orders.model.LabelParameters;
import app.orders.model.QuantityRecord;
import app.orders.model.UnitCodeInfo;
import app.orders.model.TransactionRecord;
import app.orders.model.UnitInfo;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DateFormatter;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.NumberParser;
import tr.com.zentanex.pronicdeysdroid.Common.NumberMath;
import tr.com.zentanex.pronicdeysdroid.Common.DateFormatUtil;
import tr.com.zentanex.pronicdeysdroid.R;


/**
 * Form state lives in fields shared by the listeners and the inner tasks. The tasks read itemInfo,
 * labelData, clientRef and labelParameters at the moment they run, so those must already hold the
 * intended values before a task is executed.
 */
public class CreateLabelDialogActivity extends AppCompatActivity {

    /**
     * Hidden by default and shown by updateLabelVisibility only while the EAN kind is selected,
     * because only that kind prints from a unit barcode.
     */
    private LinearLayout unitBarcodesLayout;

    private InputMethodManager inputMethodManager;
    /**
     * Read once at the start of onCreate, before setupInputFields and setListeners, which both
     * branch on it; a changed setting only takes effect when the activity is created again.
     */
    private boolean      hardwareScannerMode;

    /**
     * Entries are in the same order as the unitsSpinner adapter, and the unit listeners index into
     * it by spinner position. ItemUnitListTask therefore replaces the list and the adapter
     * together; replacing only one would make positions point at the wrong unit.
     */
    private ArrayList<UnitInfo> unitList;
    /**
     * Parallel to the unitBarcodesSpinner adapter and indexed by its positions in the spinner
     * listener; UnitBarcodeListTask replaces both together.
     */
    private ArrayList<QuantityRecord> unitBarcodeList;

    /**
     * Guards stopBarcodeCapture so that d() is only called once startBarcodeCapture has run. It is
     * cleared in onActivityResult when a result comes back without data.
     */
    private boolean              barcodeCaptureStarted;

    private Spinner labelKindsSpinner;
    private Spinner labelDesignsSpinner;
    private Spinner unitsSpinner;
    private Spinner unitBarcodesSpinner;

    private TextView barcodeModeTextView;
    private TextView itemCodeTextView;
    private TextView itemNameTextView;
    private TextView mainUnitAmountTextView;
    private TextView mainUnitTextView;
    private TextView labelAmountTextView;

    private EditText barcodeEditText;
    private EditText erpBarcodeEditText;
    private EditText labelCountEditText;
    private EditText unitAmountEditText;
    private EditText mainUnitAmountEditText;
    private EditText nameEditText;
    private EditText widthEditText;
    private EditText lengthEditText;
    private EditText heightEditText;
    private EditText areaEditText;
    private EditText volumeEditText;
    private EditText weightEditText;
    private EditText productionDateEditText;
    private EditText expirationDateEditText;
    private EditText lotNumberEditText;
    private EditText transactionSpecialCodeEditText;

    private Button   readModeButton;
    private Button   selectItemButton;
    private Button   generateErpBarcodeButton;
    private Button   printButton;
    private Button   cancelButton;

    /**
     * True while unitAmountEditText has focus. The text watcher recalculates the main amount only
     * then, so setText calls made from code while the field is unfocused, such as in resetForm, do
     * not trigger a recalculation.
     */
    private Boolean focused = false;
    private Boolean suppressFocusFlag = false;
    /**
     * Comes from the "CloseAfterPrint" intent extra; after a successful print PrintLabelTask
     * either finishes the activity or resets the form, depending on it.
     */
    private Boolean closeAfterPrint = false;

    private Activity   activity;
    /**
     * getSelectedKind reads the kind spinner at this index rather than asking the spinner for its
     * selection, so the listener and buildLabelKindList must update it before any kind-dependent
     * logic runs.
     */
    private int selectedKindPosition;
    private int selectedDesignPosition;
    /**
     * Indexes unitBarcodesSpinner and unitBarcodeList, not unitsSpinner. UnitBarcodeListTask
     * presets it to the barcode matching labelData.unitBarcodeRef, and getSelectedUnitBarcodeRef
     * reads it.
     */
    private int selectedUnitPosition;

    /**
     * Remembered across list rebuilds: DesignListTask and buildLabelKindList look for these refs
     * in the new lists so that the previous choice is selected again.
     */
    private int selectedDesignRef;
    private int selectedKindRef;
    /**
     * Compared by reference with baseUnit. Both come from the same unitList instance, so identity
     * means the selected unit is the main unit.
     */
    private UnitInfo selectedUnit;
    private QuantityRecord selectedUnitBarcode;

    /**
     * Shared by every task that shows a progress dialog. Each onPreExecute overwrites it, and each
     * onPostExecute dismisses whatever dialog it holds at that moment.
     */
    private ProgressDialog       progressDialog;

    private LabelParameters      labelParameters;
    private Item                itemInfo;
    /**
     * Accumulates the references read from the intent, the chosen kind and all printed values.
     * PrintLabelTask sends it as form fields, and resetForm replaces it with a blank record.
     */
    private TransactionRecord    labelData;
    private UnitInfo             baseUnit;
    /**
     * Read from the "Clientref" extra; DesignListTask sends 0 as the literal string "null".
     */
    private int clientRef;
    private BarcodeModeController barcodeModeController;
    /**
     * Set on each scan in GS1-128 mode and cleared to null in general mode; it is not read
     * elsewhere in this class.
     */
    private Product gs1Barcode;
    private LinearLayout mainUnitAmountLayout;
    private LinearLayout labelFeaturesLayout;
    private LinearLayout labelFeaturesLeftLayout;
    private LinearLayout labelFeaturesRightLayout;
    private LinearLayout multiUnitLayout;
    private LinearLayout erpBarcodeLayout;
    private LinearLayout nameLayout;

    /**
     * Both listeners are assigned near the end of setListeners. The date field click handlers only
     * read them when clicked, so assigning them after the handlers are registered is enough.
     */
    private DatePickerDialog.OnDateSetListener productionDateListener;
    private DatePickerDialog.OnDateSetListener expirationDateListener;

    /**
     * Created on first use by startBarcodeCapture and reused on later calls.
     */
    private IntentIntegrator barcodeScanner;

    /**
     * A stored value of 1 turns scanner mode on; any other value leaves it off.
     */
    private void loadHardwareScannerSetting() {
        hardwareScannerMode = ParameterCache.getParameter(KeyCodes.HARDWARE_SCANNER_MODE) == 1;
    }

    /**
     * Only the EAN kind needs the unit barcode list; other kinds leave unitBarcodeList and its
     * spinner as they were. The kind listener sets labelData.labelKind just before calling this,
     * because this check reads that field.
     */
    private void loadUnitBarcodesIfNeeded() {
        if (labelData.labelKind == ScanActions.EAN)
            new UnitBarcodeListTask().execute();
    }

    /**
     * Looks up the unit barcode spinner at selectedUnitPosition and returns that record's
     * logicalRef, or 0 when no record is there. validateBeforePrint treats 0 as no barcode chosen
     * for kind 3.
     */
    private int getSelectedUnitBarcodeRef() {
        int unitBarcodeRef = 0;

        QuantityRecord record = (QuantityRecord) unitBarcodesSpinner.getItemAtPosition(selectedUnitPosition);
        if (record != null) unitBarcodeRef = record.logicalRef;

        return unitBarcodeRef;
    }

    /**
     * The flag is set on every call, but the IntentIntegrator instance is only built and
     * configured on the first call; later calls return early and reuse it.
     */
    private void startBarcodeCapture() {
        barcodeCaptureStarted = true;

        if (barcodeScanner != null)
            return;

        barcodeScanner = new IntentIntegrator(activity);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setCameraId(0);
        barcodeScanner.setOrientationLocked(true);
        barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    /**
     * Runs after initState and setListeners, and depends on hardwareScannerMode having been loaded
     * at the start of onCreate.
     */
    private void setupInputFields() {
        setTitle(getString(R.string.print_label));

        selectedKindPosition = 0; // Default: Seri Parti

        showItemCodeAndName();

        // TYPE_NULL keeps the soft keyboard from opening, so hardware key input from a scanner
        // goes straight into the field. The field's click listener switches it to text input when
        // the user taps it, and resetBarcodeInput switches it back.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        unitBarcodesLayout.setVisibility(View.GONE); // Default: Birim Barkod

        // In scanner mode the unit amount field keeps its focus and cursor but gets no soft
        // keyboard, no selection toolbar, no long press and no autofill. Scanned characters then
        // land in it as typed input only.
        if (hardwareScannerMode) {
            unitAmountEditText.setShowSoftInputOnFocus(false);
            unitAmountEditText.setFocusable(true);
            unitAmountEditText.setFocusableInTouchMode(true);

            // Because onCreateActionMode returns false, the text selection action mode (copy,
            // paste and similar) never starts for this field.
            unitAmountEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
                @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
                @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
                @Override public void onDestroyActionMode(ActionMode mode) {}
            });
            unitAmountEditText.setCursorVisible(true);
            unitAmountEditText.setLongClickable(false);
            unitAmountEditText.setTextIsSelectable(false);

            // Autofill importance only exists from API 26 (O), hence the version check that
            // follows.
            unitAmountEditText.setInputType(InputType.TYPE_NULL);

            // *** Otomatik doldurma kapatılıyor ***
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unitAmountEditText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        }
    }

    /**
     * Validates in two passes: validateBeforePrint checks the raw form, then the values are copied
     * into labelData and validateLabelData checks the copies. Only when both pass is the rest of
     * labelData filled and PrintLabelTask started.
     */
    private void printLabels() {
        if (!validateBeforePrint()) return;

        // validateBeforePrint has already refused an empty label count field.
        labelData.labelCount = Integer.parseInt(labelCountEditText.getText().toString());
        // The amount fields overwrite labelData only when they are non-empty; otherwise labelData
        // keeps its earlier values, and PrintLabelTask sends a null amount as "0".
        if (this.unitAmountEditText.length() > 0) labelData.labelAmount = NumberParser.parse(this.unitAmountEditText.getText().toString());
        if (this.mainUnitAmountEditText.length() > 0) labelData.mainAmount = NumberParser.parse(this.mainUnitAmountEditText.getText().toString());
        labelData.labelKind = getSelectedKind();
        labelData.labelType = getLabelType();
        labelData.labelDesignRef = getSelectedDesignRef();

        // Stops here with a warning when the copied count falls outside 1..1000, when an untracked
        // serial/lot label has no positive amounts, or when the selected unit or main unit is
        // missing.
        if (!validateLabelData()) return;

        // For tracked items the printed barcode is the ERP barcode typed into, or fetched into,
        // its field.
        Boolean trackedItem = isTrackedItem();
        if (trackedItem) labelData.barcode = erpBarcodeEditText.getText().toString();

        // validateLabelData has refused null selectedUnit and baseUnit, so both dereferences here
        // are guarded.
        labelData.uomRef = selectedUnit.logicalRef;
        labelData.mainUomRef = baseUnit.logicalRef;

        // The main amount field is enabled only when updateMainUnitEnabled allows a per-label
        // conversion. In that case the ratio comes from the typed amounts: both are divided by the
        // factor from ConversionUtil, so a factor of 2 with amounts 4 and 10 stores 2 and 5, which
        // keeps the ratio 4:10.
        if (mainUnitAmountEditText.isEnabled()) {
            double convFact = NumberMath.gcd(this.labelData.labelAmount, this.labelData.mainAmount);

            double convFact1 = this.labelData.labelAmount / convFact;
            double convFact2 = this.labelData.mainAmount / convFact;

            labelData.convFact1 = convFact1;
            labelData.convFact2  = convFact2;
        } else {
            // Otherwise the conversion factors stored on the selected unit are used as they are.
            labelData.convFact1 = selectedUnit.convFact1;
            labelData.convFact2  = selectedUnit.convFact2;
        }

        // multiUnits is filled only when the multi-unit parameter is on; otherwise it keeps
        // whatever labelData already held.
        if (labelParameters.useMultiUnit) labelData.multiUnits = buildUnitAmountsJson(multiUnitLayout, labelData.mainAmount);

        // EAN labels always use the unit barcode; tracked items use the ERP barcode with the
        // item's own track type as barcode type; every other label gets a label barcode.
        labelData.barcodeKind = labelData.labelKind == ScanActions.EAN ? BarcodeKind.UNIT_BARCODE :
                                trackedItem ? BarcodeKind.ERP_BARCODE :
                                              BarcodeKind.LABEL_BARCODE;

        labelData.barcodeType = labelData.labelKind == ScanActions.EAN ? BarcodeType.UNIT_BARCODE :
                                trackedItem ? itemInfo.trackType :
                                              BarcodeType.LABEL_BARCODE;

        // For the other barcode kinds, barcodeRef keeps the "Barcoderef" value read from the
        // intent.
        if (this.labelData.barcodeKind == BarcodeKind.UNIT_BARCODE) labelData.barcodeRef = getSelectedUnitBarcodeRef();
        // Empty text fields become null for strings and 0 for numbers, and PrintLabelTask sends
        // those defaults.
        labelData.name = nameEditText.length() > 0 ? nameEditText.getText().toString() : null;
        labelData.width = widthEditText.length() > 0 ? NumberParser.parse(widthEditText.getText().toString()) : 0;
        labelData.length = lengthEditText.length() > 0 ? NumberParser.parse(lengthEditText.getText().toString()) : 0;
        labelData.height = heightEditText.length() > 0 ? NumberParser.parse(heightEditText.getText().toString()) : 0;
        labelData.area = areaEditText.length() > 0 ? NumberParser.parse(areaEditText.getText().toString()) : 0;
        labelData.volume = volumeEditText.length() > 0 ? NumberParser.parse(volumeEditText.getText().toString()) : 0;
        labelData.weight = weightEditText.length() > 0 ? NumberParser.parse(weightEditText.getText().toString()) : 0;
        // The production date is kept in endDate and the expiration date in startDate;
        // PrintLabelTask reads them back under the matching names.
        labelData.endDate = productionDateEditText.length() > 0 ? DateFormatUtil.parse(productionDateEditText.getText().toString()) : null;
        labelData.startDate = expirationDateEditText.length() > 0 ? DateFormatUtil.parse(expirationDateEditText.getText().toString()) : null;
        labelData.clientLotNo = lotNumberEditText.length() > 0 ? lotNumberEditText.getText().toString() : null;
        labelData.remark = transactionSpecialCodeEditText.length() > 0 ? transactionSpecialCodeEditText.getText().toString() : null;

        // The form stays as it is while the request runs; PrintLabelTask decides afterwards
        // whether to close or reset it.
        new PrintLabelTask().execute();
    }

    /**
     * Both model objects are replaced. The blank item has no code, so buildLabelKindList offers
     * both serial/lot kinds, and its trackType is 0, so EAN is offered as well. The order and
     * production references read from the intent go with the old labelData, so later prints send
     * them as "null".
     */
    private void resetForm() { // Etiket kaydedildikten sonra formu resetle
        this.itemInfo = new Item();
        this.labelData = new TransactionRecord();

        showItemCodeAndName();
        loadItemUnits();
        buildLabelKindList();
        refreshItemData();

        unitAmountEditText.setText(null);
        mainUnitAmountEditText.setText(null);
        nameEditText.setText(null);
    }


    /**
     * The result comes back in onActivityResult under RequestCodes.ITEM_SELECTION, where the
     * chosen item's extras replace itemInfo.
     */
    private void openItemSelection() {
        Intent intent = new Intent(this, ItemSelectionDialogActivity.class);
        intent.putExtra("EnterAmount", false);
        startActivityForResult(intent, RequestCodes.ITEM_SELECTION);
    }

    /**
     * runOnUiThread only uses the Thread as a Runnable; run executes on the UI thread, immediately
     * if the caller is already there. isNull is true when there is no item, the item is tracked or
     * EAN is selected, and it hides the main amount, multi-unit and label feature areas.
     */
    private void updateLabelVisibility() {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                Boolean trackedItem = isTrackedItem();
                int labelKind = getSelectedKind();
                Boolean unitBarcodeSelected = labelKind == ScanActions.EAN;
                Boolean isNull = itemInfo == null || itemInfo.itemRef == 0 || trackedItem || unitBarcodeSelected;

                // With those areas hidden, the amount field is labelled as the shown label amount
                // rather than the label amount.
                labelAmountTextView.setText(getString(isNull ? R.string.shown_label_amount : R.string.label_amount));
                mainUnitAmountTextView.setVisibility(isNull ? View.GONE : View.VISIBLE);
                mainUnitAmountLayout.setVisibility(isNull ? View.GONE : View.VISIBLE);
                multiUnitLayout.setVisibility(isNull ? View.GONE : View.VISIBLE);

                unitBarcodesLayout.setVisibility(unitBarcodeSelected ? View.VISIBLE : View.GONE);
                // The unit spinner is locked while EAN is selected, because the unit then follows
                // the chosen unit barcode through selectUnitByRef.
                unitsSpinner.setEnabled(!unitBarcodeSelected);
                erpBarcodeLayout.setVisibility(trackedItem ? View.VISIBLE : View.GONE);
                nameLayout.setVisibility(unitBarcodeSelected ? View.GONE : View.VISIBLE);
                labelFeaturesLeftLayout.setVisibility(isNull ? View.GONE : View.VISIBLE);
                labelFeaturesRightLayout.setVisibility(isNull ? View.GONE : View.VISIBLE);
                labelFeaturesLayout.setVisibility(isNull ? View.GONE : View.VISIBLE);

                // The default unit lock is applied here as well as in ItemUnitListTask, so it
                // takes effect whichever of the two runs last.
                if (itemInfo.defaultUomRef != null && itemInfo.defaultUomRef > 0) {
                    selectUnitAndLock(itemInfo.defaultUomRef);
                }
            }
        }));
    }

    /**
     * Enables manual main amount entry only for a non-main unit whose kind allows changing the
     * conversion factor. For example, a box unit on a sales serial/lot label with
     * salesConfactorChange on gives an enabled field, while the main unit or an EAN label gives a
     * disabled one.
     */
    private void updateMainUnitEnabled() {
        int labelKind = getSelectedKind();
        boolean mainUnitDifferent = (selectedUnit != baseUnit);
        boolean currentMainUnitEnabled = (labelKind == ScanActions.SERIAL_LOT_SALES && labelParameters.salesConfactorChange) || (labelKind == ScanActions.SERIAL_LOT_BUYING && labelParameters.buyingConfactorChange);

        mainUnitAmountEditText.setEnabled(mainUnitDifferent && currentMainUnitEnabled);
    }

    /**
     * Visibility is always refreshed; for tracked items the last ERP barcode is also fetched,
     * possibly auto-incremented, and written into the ERP barcode field.
     */
    private void refreshItemData() {
        Boolean trackedItem = isTrackedItem();

        updateLabelVisibility();
        if (trackedItem)
            new LastBarcodeTask().execute(); // ERP Barkod Listesini getir ERP Barkod metin kutusuna yaz.
    }

    /**
     * Null code or name fields show as empty text, which is how a blank item appears in the
     * header.
     */
    private void showItemCodeAndName() {
        this.itemCodeTextView.setText(itemInfo.itemCode);
        this.itemNameTextView.setText(itemInfo.itemName);
    }

    /**
     * Rebuilds one input row for each other unit, so an amount can be given per unit.
     * collectUnitAmounts reads these rows back when printing, and fillUnitAmounts fills them from
     * the main amount.
     */
    private void buildMultiUnitFields() {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                // Rows are always cleared first, so switching unit, or moving to a tracked or EAN
                // item, leaves no stale rows behind.
                multiUnitLayout.removeAllViews();
                if (selectedUnit != null) {
                    Boolean trackedItem = isTrackedItem();
                    int labelKind = getSelectedKind();
                    Boolean isNull = itemInfo == null || itemInfo.itemRef == 0 || trackedItem || labelKind == ScanActions.EAN;
                    if (!isNull) {
                        // exists stops a unit whose logicalRef appears more than once in unitList
                        // from getting a second row.
                        ArrayList<Integer> exists = new ArrayList<Integer>();
                        TextView labelView = new TextView(activity);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.topMargin = dpToPx(5);
                        labelView.setLayoutParams(params);
                        labelView.setGravity(Gravity.BOTTOM);
                        labelView.setText(R.string.label_amounts);
                        multiUnitLayout.addView(labelView);
                        for (final UnitInfo unit : unitList) {
                            // The selected unit already has its own amount field, and units with a
                            // non-zero mainUnit are skipped as well, so only secondary units get
                            // rows.
                            if (selectedUnit.logicalRef != unit.logicalRef && unit.mainUnit == 0) {
                                if (!exists.contains(unit.logicalRef)) {
                                    exists.add(unit.logicalRef);
                                    LinearLayout linearLayout = addUnitRow(activity, multiUnitLayout);
                                    // The row is tagged "EditText|<ref>" and its edit box "<ref>";
                                    // collectUnitAmounts and fillUnitAmounts find the edit box by
                                    // stripping the prefix from the row tag and comparing. For ref
                                    // 17 that is row "EditText|17" and box "17".
                                    linearLayout.setTag(String.format("EditText|%1$s", unit.logicalRef));
                                    EditText editText = new EditText(activity);
                                    editText.setTag(String.format("%1$s", unit.logicalRef));
                                    LinearLayout.LayoutParams emtextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
                                    editText.setLayoutParams(emtextParams);
                                    // Accepts digits with either a dot or a comma as separator;
                                    // parsing is left to NumberParser.
                                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                                    editText.setEms(10);
                                    editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                                    linearLayout.addView(editText);
                                    TextView textView = new TextView(activity);
                                    textView.setTag(unit.code);
                                    // Weights 3 and 2 fill the row's weight sum of 5, so the edit
                                    // box takes three fifths of the width and the unit code label
                                    // two fifths.
                                    LinearLayout.LayoutParams txparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
                                    txparams.gravity = Gravity.BOTTOM;
                                    textView.setLayoutParams(txparams);
                                    textView.setPadding(dpToPx(8), dpToPx(10), dpToPx(0), dpToPx(12));
                                    textView.setText(unit.code);
                                    linearLayout.addView(textView);
                                }
                            }
                        }
                    }
                }
            }
        }));
    }

    /**
     * With no unit selected every dimension shows 0.0. Otherwise the selected unit's stored
     * dimensions are copied in, and the user may edit them before printing.
     */
    private void fillDimensionFields() {
        if (selectedUnit == null) {
            widthEditText.setText(String.valueOf(0d));
            lengthEditText.setText(String.valueOf(0d));
            heightEditText.setText(String.valueOf(0d));
            areaEditText.setText(String.valueOf(0d));
            volumeEditText.setText(String.valueOf(0d));
            weightEditText.setText(String.valueOf(0d));
        } else {
            widthEditText.setText(String.valueOf(selectedUnit.width));
            lengthEditText.setText(String.valueOf(selectedUnit.length));
            heightEditText.setText(String.valueOf(selectedUnit.height));
            areaEditText.setText(String.valueOf(selectedUnit.area));
            volumeEditText.setText(String.valueOf(selectedUnit.volume));
            weightEditText.setText(String.valueOf(selectedUnit.weight));
        }
    }

    /**
     * d() is only called once the flag shows that startBarcodeCapture has run and created
     * barcodeScanner.
     */
    private void stopBarcodeCapture() { if (barcodeCaptureStarted) barcodeScanner.initiateScan(); }

    /**
     * Checks run in order and stop at the first failure, showing its message. Kind 0 means the
     * kind spinner has no entry at the current position, and a design ref of 0 means no design
     * list has loaded.
     */
    private boolean validateBeforePrint() {
        if (itemInfo == null || itemInfo.itemRef == 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_25); return false; }
        int labelKind = getSelectedKind();
        if (labelKind == 0) {DialogHelper.showMessage(activity, R.string.warning, R.string.message_40); return false; }
        if (getSelectedDesignRef() == 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_41); return false; }
        if (this.labelCountEditText.length() == 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_42); return false; }

        // Serial/lot kinds 1 and 2 need a unit amount, but only for untracked items (trackType 0).
        if (labelKind == 1 || labelKind == 2) {
            if (this.itemInfo.trackType == 0 && this.unitAmountEditText.length() == 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_43); return false; }
        }
        // Kind 3 needs a chosen unit barcode.
        if (labelKind == 3){
            if (getSelectedUnitBarcodeRef() == 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_44); return false; }
        }

        // Tracked items print the ERP barcode, so that field may not be empty.
        if (isTrackedItem() && this.erpBarcodeEditText.length() == 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_50); return false; }

        return true;
    }

    private boolean validateLabelData() {
        // Label count must lie in 1..1000; 0 gives message_45, and 1001 gives message_46 formatted
        // with the limit 1000.
        if (this.labelData.labelCount <= 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_45); return false; }
        if (this.labelData.labelCount > 1000) { DialogHelper.showMessage(activity, R.string.warning, String.format(getString(R.string.message_46), 1000)); return false; }
        // For untracked serial/lot labels both the unit amount and the derived main amount must be
        // positive; each has its own message.
        if ((this.labelData.labelKind == ScanActions.SERIAL_LOT_SALES || this.labelData.labelKind == ScanActions.SERIAL_LOT_BUYING) && this.itemInfo.trackType == 0 && this.labelData.labelAmount <= 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_47); return false; }
        if ((this.labelData.labelKind == ScanActions.SERIAL_LOT_SALES || this.labelData.labelKind == ScanActions.SERIAL_LOT_BUYING) && this.itemInfo.trackType == 0 && this.labelData.mainAmount <= 0) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_48); return false; }

        if (this.selectedUnit == null) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_14); return false; }
        if (this.baseUnit == null) { DialogHelper.showMessage(activity, R.string.warning, R.string.message_49); return false; }

        // Items that transfer as lot need a non-empty client lot number on serial/lot labels.
        if ((this.labelData.labelKind == ScanActions.SERIAL_LOT_SALES || this.labelData.labelKind == ScanActions.SERIAL_LOT_BUYING) && this.itemInfo.transferAsLot) {
            if (this.lotNumberEditText.length() == 0) {
                DialogHelper.showMessage(activity, R.string.warning, R.string.message_58);
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a horizontal row whose weights add to 5 and appends it to parent. The top padding of
     * 50 is in raw pixels, not dp, so it looks smaller on denser screens.
     */
    private LinearLayout addUnitRow(Context context, LinearLayout parent) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setWeightSum(5f);
        linearLayout.setPadding(linearLayout.getPaddingLeft(), 50, linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());
        parent.addView(linearLayout);
        return linearLayout;
    }

    /**
     * Produces a JSON array string of objects with UOMREF, AMOUNT, CONVFACT1 and CONVFACT2, one
     * for each row holding a positive amount; with no such rows the result is "[]".
     */
    private String buildUnitAmountsJson(ViewGroup parent, double mainAmount) {
        JSONArray jsonArray = new JSONArray();
        collectUnitAmounts(parent, mainAmount, jsonArray);
        return jsonArray.toString();
    }

    /**
     * Walks the view tree depth-first, so the rows nested in multiUnitLayout are reached through
     * recursion. The tag test picks out the edit box of each row by comparing its tag with the row
     * tag minus the "EditText|" prefix.
     */
    private void collectUnitAmounts(ViewGroup parent, double mainAmount, JSONArray jsonArray) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup)
                collectUnitAmounts((ViewGroup) child, mainAmount, jsonArray);
            else {
                // EditText is a subclass of TextView, so both the edit box and its unit-code label
                // get past this check; only the view whose tag equals the row's ref is read.
                if (child instanceof TextView != true) continue;
                Object tag = ((TextView) child).getTag();
                Object parentTag = parent.getTag();
                if (parentTag != null && parentTag.toString().contains("EditText")) {
                    String unitRef = parentTag.toString().replace("EditText|", "");
                    if (tag != null && tag.equals(unitRef)) {
                        double amount = NumberParser.parse(((TextView) child).getText().toString());
                        // Rows with a zero or negative amount are left out of the array.
                        if (amount > 0) {
                            int logicalRef = Integer.parseInt(unitRef);
                            // Each unit's factors are its amount and the main amount both divided
                            // by the ConversionUtil factor. With a factor of 6, amount 6 and main
                            // amount 36 are stored as 1 and 6.
                            double convFact = NumberMath.gcd(amount, mainAmount);
                            double convFact1 = amount / convFact;
                            double convFact2 = mainAmount / convFact;
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("UOMREF", logicalRef);
                                jsonObject.put("AMOUNT", amount);
                                jsonObject.put("CONVFACT1", convFact1);
                                jsonObject.put("CONVFACT2", convFact2);
                                jsonArray.put(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The reverse of collectUnitAmounts: each unit row is set to the main amount converted into
     * that unit, or cleared. It uses the same tag matching and the same depth-first walk.
     */
    private void fillUnitAmounts(ViewGroup parent, boolean clear, Double mainAmount) {
        int count = parent.getChildCount();
        // Prints at most eight decimal places and drops trailing zeros, so 6.0 shows as "6" and
        // 2.5 as "2.5".
        DecimalFormat decimalFormat = new DecimalFormat("#.########");
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup)
                fillUnitAmounts((ViewGroup) child, clear, mainAmount);
            else {
                if (child instanceof TextView != true) continue;
                Object tag = ((TextView) child).getTag();
                Object parentTag = parent.getTag();
                if (parentTag != null && parentTag.toString().contains("EditText")) {
                    String unitRef = parentTag.toString().replace("EditText|", "");
                    if (tag.equals(unitRef)) {
                        // A clear request or a null main amount empties every row.
                        if (clear || mainAmount == null)
                            ((TextView) child).setText("");
                        else
                            for (UnitInfo unit : this.unitList)
                                if (unit.logicalRef == Integer.parseInt(unitRef)) {
                                    // A unit with convFact1 1 and convFact2 6 turns main amount 36
                                    // into 36 * (1 / 6) = 6.
                                    double calcValue = mainAmount * (unit.convFact1 / unit.convFact2);
                                    ((TextView) child).setText(decimalFormat.format(calcValue));
                                    break;
                                }
                    }
                }
            }
        }
    }

    /**
     * Increments only the run of digits at the end of the barcode. It returns null when the
     * barcode is null, empty or does not end in a digit, for example "A12B".
     */
    private String incrementBarcodeSuffix(String barcode) {
        if (!hasDigits(barcode)) return null;

        char[] characters = barcode.toCharArray();
        String suffix = "";
        // A non-digit resets the collected run, so after the loop suffix holds only the trailing
        // digits: "LOT12A0041" gives "0041".
        for (char c : characters) {
            boolean isDigit = Character.isDigit(c);
            if (isDigit)
                suffix += c;
            else
                suffix = "";
        }

        // Long.parseLong limits the run to values that fit in a long.
        long incremented_suffix = Long.parseLong(suffix) + 1;
        String incrementedString = String.valueOf(incremented_suffix);
        // The new number is right-aligned over the end of the barcode. "ABC0099" gives 100, and
        // endIndex 7 - 3 = 4 yields "ABC0100", keeping the leading zero. When the number grows
        // longer than the digit run, it replaces the whole run: "A999" becomes "A1000".
        int endIndex = barcode.length() - Math.min(incrementedString.length(), suffix.length());
        if (endIndex < 0) endIndex = 0;

        return barcode.substring(0, endIndex) + incrementedString;
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel; 5 dp at
     * density 2.625 gives 13.125, which rounds to 13.
     */
    private int dpToPx(int dip) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float result = dip * metrics.density;
        return Math.round(result);
    }

    /**
     * Single entry point for the hardware Enter key, the session monitor scan listener and camera
     * results. In GS1-128 mode, text that BarcodeParser cannot read to a value is dropped without
     * a lookup.
     */
    private void onBarcodeScanned(String barcodeText) {
        if (this.barcodeModeController.getMode() == BarcodeMode.GS1128) {
            gs1Barcode = BarcodeParser.parse(barcodeText);
            if (gs1Barcode.getCode() == null) {
                barcodeEditText.setText(null);
                return;
            }
        } else
            gs1Barcode = null;

        // The raw scanned text, not the parsed GS1 value, is sent as the barcode. The lookup runs
        // asynchronously, so the field is cleared at once and is ready for the next scan.
        new ItemLookupTask().execute(barcodeText, null);
        barcodeEditText.setText(null);
    }

    /**
     * Selects the unit with the given ref and disables the spinner so the user cannot change it.
     * When no unit matches, both the selection and the enabled state stay as they are.
     */
    private void selectUnitAndLock(int unitLogicalRef) {
        int position = 0;

        for (UnitInfo unit : unitList)
            if (unit.logicalRef == unitLogicalRef) {
                unitsSpinner.setSelection(position);
                unitsSpinner.setEnabled(false);
                break;
            } else
                position++;
    }

    /**
     * Marshals the text update onto the UI thread, so the mode controller can switch modes from
     * any caller.
     */
    private void showBarcodeModeText(final String text) {
        runOnUiThread((new Thread(new Runnable() {
            public void run() {
                barcodeModeTextView.setText(text);
            }
        })));
    }

    /**
     * Like selectUnitAndLock but leaves the spinner enabled. When the position changes, the units
     * listener then updates selectedUnit, the amounts and the dimensions.
     */
    private void selectUnitByRef(int logicalRef) {
        int position = 0;
        for (UnitInfo info : this.unitList) {
            if (info.logicalRef == logicalRef) {
                unitsSpinner.setSelection(position);
                break;
            }
            position++;
        }
    }

    /**
     * Uses the same trailing-run scan as incrementBarcodeSuffix and returns true only when the
     * text ends in a digit: "ab12" gives true, "12ab" gives false.
     */
    private boolean hasDigits(String text) {
        if (text == null || text == "") return false;

        char[] characters = text.toCharArray();
        String digits = "";
        for (char c : characters) {
            boolean isDigit = Character.isDigit(c);
            if (isDigit)
                digits += c;
            else
                digits = "";
        }

        if (digits != null && digits != "") return true; else return false;
    }

    /**
     * Converts the unit amount into the main unit and writes it into the main amount field, then
     * spreads it to the multi-unit rows. For a box with convFact1 1 and convFact2 12, an amount of
     * 3 gives 3 * 12 / 1 = 36. The main unit itself is copied unchanged.
     */
    private void recalculateMainAmount() {
        if (this.unitAmountEditText.length() > 0 && selectedUnit != null) {
            double unitAmount = NumberParser.parse(this.unitAmountEditText.getText().toString());
            if (!Double.isNaN(unitAmount)) {
                DecimalFormat decimalFormat = new DecimalFormat("#.########");
                if (this.selectedUnit != this.baseUnit)
                    unitAmount = unitAmount * this.selectedUnit.convFact2 / this.selectedUnit.convFact1;

                this.mainUnitAmountEditText.setText(decimalFormat.format(unitAmount));
                if (labelParameters.useMultiUnit) fillUnitAmounts(multiUnitLayout, false, unitAmount);
                return;
            }
        }

        // With no amount or no unit, the main amount and any multi-unit rows are cleared.
        this.mainUnitAmountEditText.setText("");
        if (labelParameters.useMultiUnit) fillUnitAmounts(multiUnitLayout, true, null);
    }

    /**
     * Posts the filled labelData to order/labelcreate with print set to true. onPostExecute either
     * finishes or resets the form on success, or shows the server's message.
     */
    private class PrintLabelTask extends AsyncTask<Integer, Void, ConfigEntry> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the form cannot be used until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected ConfigEntry doInBackground(Integer... params) {
            // When the post throws, this freshly constructed entry is what onPostExecute receives.
            ConfigEntry entry = new ConfigEntry();
            try {
                // Zero order and production references are sent as the string "null". Nullable
                // text fields such as barcode, name, lot, special code and multiUnits are passed
                // through as they are, and null dates fall back to a fixed default date string.
                entry = ApiClient.postForm("order/labelcreate",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("itemref", Integer.toString(itemInfo.itemRef)),
                                new NameValue("variantref", Integer.toString(itemInfo.variantRef)),
                                new NameValue("usref", Integer.toString(itemInfo.usRef)),
                                new NameValue("trackType", Short.toString(itemInfo.trackType)),
                                new NameValue("labelKind", Integer.toString(labelData.labelKind)),
                                new NameValue("labelType", Integer.toString(labelData.labelType)),
                                new NameValue("print", Boolean.toString(true)),
                                new NameValue("labelDesignref", Integer.toString(labelData.labelDesignRef)),
                                new NameValue("barcodeKind", Integer.toString(labelData.barcodeKind)),
                                new NameValue("barcodeType", Integer.toString(labelData.barcodeType)),
                                new NameValue("barcoderef", Integer.toString(labelData.barcodeRef)),
                                new NameValue("labelCount", Integer.toString(labelData.labelCount)),
                                new NameValue("labelAmount", labelData.labelAmount == null ? "0" : Double.toString(labelData.labelAmount)),
                                new NameValue("uomref", Integer.toString(labelData.uomRef)),
                                new NameValue("convfact1", Double.toString(labelData.convFact1)),
                                new NameValue("convfact2", Double.toString(labelData.convFact2)),
                                new NameValue("mainAmount", labelData.mainAmount != null ? Double.toString(labelData.mainAmount) : "0"),
                                new NameValue("mainUomref", Integer.toString(labelData.mainUomRef)),
                                new NameValue("width", Double.toString(labelData.width)),
                                new NameValue("length", Double.toString(labelData.length)),
                                new NameValue("height", Double.toString(labelData.height)),
                                new NameValue("area", Double.toString(labelData.area)),
                                new NameValue("volume", Double.toString(labelData.volume)),
                                new NameValue("weight", Double.toString(labelData.weight)),
                                new NameValue("barcode", labelData.barcode),
                                new NameValue("name", labelData.name),
                                new NameValue("clientlotno", labelData.clientLotNo),
                                new NameValue("expirationDate", labelData.startDate != null ? DateFormatter.format(labelData.startDate) : "1999-01-01"),
                                new NameValue("productionDate", labelData.endDate != null ? DateFormatter.format(labelData.endDate) : "1999-01-01"),
                                new NameValue("specode", labelData.remark),
                                new NameValue("erpBarcodeInCreaseAutomatically", Boolean.toString(labelParameters.erpBarcodeIncreaseAutomatically)),
                                new NameValue("orderficheref", labelData.orderFicheRef == 0 ? "null" : Integer.toString(labelData.orderFicheRef)),
                                new NameValue("orderlineref", labelData.orderLineRef == 0 ? "null" : Integer.toString(labelData.orderLineRef)),
                                new NameValue("pprodordref", labelData.prodOrderRef == 0 ? "null" : Integer.toString(labelData.prodOrderRef)),
                                new NameValue("pprodordficheref", labelData.prodOrderFicheRef == 0 ? "null" : Integer.toString(labelData.prodOrderFicheRef)),
                                new NameValue("pprodlineref", labelData.prodLineRef != 0 ? Integer.toString(labelData.prodLineRef) : "null"),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("multiUnits", labelData.multiUnits)
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                entry.message = ex.toString();
            }
            return entry;
        }

        @Override
        protected void onPostExecute(ConfigEntry entry) {
            if (progressDialog != null) progressDialog.dismiss();

            // On success the label is done: closeAfterPrint decides between leaving the activity
            // and clearing the form for the next item.
            if (entry.success) {
                if (closeAfterPrint)
                    finish();
                else
                    resetForm();
            } else {
                // A failure without an error message closes the dialog silently.
                if (entry.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, entry.message);
            }
        }
    }

    /**
     * Fetches every unit barcode of the current item and variant (uomref 0) and fills the unit
     * barcode spinner. The entry matching labelData.unitBarcodeRef is preselected; that ref comes
     * from the intent or from an item lookup.
     */
    private class UnitBarcodeListTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {
            // Position 0 is the fallback when no fetched barcode matches the remembered ref.
            selectedUnitPosition = 0;
            if (entry.success) {
                unitBarcodeList = new ArrayList<QuantityRecord>();
                JSONArray json = (JSONArray) entry.data;
                if (json != null) {
                    try {
                        for (int i = 0; i < json.length(); ++i) {
                            QuantityRecord unitBarcode = new QuantityRecord();
                            JSONObject object = json.getJSONObject(i);
                            unitBarcode.logicalRef = object.getInt("LOGICALREF");
                            unitBarcode.barcode = object.getString("BARCODE");
                            unitBarcode.name = unitBarcode.barcode;
                            unitBarcode.unitLineRef = object.getInt("UNITLINEREF");
                            unitBarcode.type = object.getInt("TYP");
                            // WBARCODESHIFT is read and discarded. Like every getter here it
                            // throws when the key is absent, which ends the loop with only the
                            // rows parsed so far.
                            object.getInt("WBARCODESHIFT");
                            unitBarcodeList.add(unitBarcode);
                            if (unitBarcode.logicalRef == labelData.unitBarcodeRef)
                                selectedUnitPosition = i;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // The adapter is set even when the list is empty, which leaves the spinner with no
                // entries and getSelectedUnitBarcodeRef returning 0.
                LabelAdapter adapter = new LabelAdapter(activity, android.R.layout.simple_spinner_dropdown_item, unitBarcodeList);
                unitBarcodesSpinner.setAdapter(adapter);
                // Selecting the position fires the unit barcode listener, which selects the
                // matching unit in the units spinner.
                unitBarcodesSpinner.setSelection(selectedUnitPosition);
            } else {
                if (entry.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, entry.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm(String.format("order/unitbarcodelist"),
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("itemref", Integer.toString(itemInfo.itemRef)),
                                new NameValue("variantref", Integer.toString(itemInfo.variantRef)),
                                new NameValue("uomref", Integer.toString(0))
                        });
            } catch (Exception ex) {
                if (progressDialog != null) progressDialog.dismiss();
                ex.printStackTrace();
                entry.message = ex.toString();
            }
            return entry;
        }
    }

    /**
     * Loads the unit set of the current item and variant, rebuilds unitList and the units spinner,
     * and finds the main unit.
     */
    private class ItemUnitListTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {
            if (entry.success) {
                unitList = new ArrayList<UnitInfo>();
                // baseUnit is cleared first, so an item without a MAINUNIT 1 row leaves it null
                // and validateLabelData blocks printing. If several rows are flagged, the last one
                // wins.
                baseUnit = null;
                JSONArray json = (JSONArray) entry.data;
                if (json != null) {
                    try {
                        for (int i = 0; i < json.length(); ++i) {
                            UnitInfo unit = new UnitInfo();
                            JSONObject object = json.getJSONObject(i);
                            unit.logicalRef = object.getInt("LOGICALREF");
                            unit.code = object.getString("CODE");
                            // NAME and LINENR are read only so that a row lacking them throws and
                            // stops parsing; their values are not kept.
                            object.getString("NAME");
                            unit.mainUnit = (short) object.getInt("MAINUNIT");
                            object.getInt("LINENR");
                            unit.convFact1 = object.getDouble("CONVFACT1");
                            unit.convFact2 = object.getDouble("CONVFACT2");
                            unit.width = object.getDouble("WIDTH");
                            unit.length = object.getDouble("LENGTH");
                            unit.height = object.getDouble("HEIGHT");
                            unit.area = object.getDouble("AREA");
                            unit.volume = object.getDouble("VOLUME");
                            unit.weight = object.getDouble("WEIGHT");

                            unitList.add(unit);
                            if (unit.mainUnit == 1) baseUnit = unit;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // The spinner's listener then picks selectedUnit from the new unitList by
                // position, so list and adapter must be swapped together here.
                CodeAdapter adapter = new CodeAdapter(activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<UnitCodeInfo>(unitList));
                unitsSpinner.setAdapter(adapter);
                mainUnitTextView.setText(baseUnit == null ? "" : baseUnit.code);
                // Items with a default unit have that unit selected and the spinner locked.
                if (itemInfo.defaultUomRef != null && itemInfo.defaultUomRef > 0) selectUnitAndLock(itemInfo.defaultUomRef);
            } else {
                if (entry.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, entry.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm(String.format("order/itemunitlist"),
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("itemref", Integer.toString(itemInfo.itemRef)),
                                new NameValue("variantref", Integer.toString(itemInfo.variantRef)),
                                new NameValue("unitsetref", Integer.toString(itemInfo.usRef))
                        });
            } catch (Exception ex) {
                if (progressDialog != null) progressDialog.dismiss();
                ex.printStackTrace();
                entry.message = ex.toString();
            }
            return entry;
        }
    }

    /**
     * Fetches the item's last ERP barcode for its track type and writes it into the ERP barcode
     * field. When the auto-increment parameter is on, the next value is suggested instead.
     */
    private class LastBarcodeTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {
            if (progressDialog != null) progressDialog.dismiss();
            if (entry.success) {
                String barcode = "";

                // The server may return nothing or the text "null"; both leave the barcode empty.
                if (!entry.data.toString().equals("null") && !entry.data.toString().equals("")) barcode = (String) entry.data;

                // With auto-increment on, a last barcode "LOT0041" is shown as "LOT0042". When no
                // increment is possible, such as no trailing digits, the original barcode is kept.
                if (barcode != "" && labelParameters.erpBarcodeIncreaseAutomatically) {
                    String incrementedBarcode = incrementBarcodeSuffix(barcode);
                    if (incrementedBarcode != null && incrementedBarcode != "") barcode = incrementedBarcode;
                }

                erpBarcodeEditText.setText(barcode);
            } else {
                if (entry.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, entry.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm(String.format("order/itemlastbarcode"),
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("itemref", Integer.toString(itemInfo.itemRef)),
                                new NameValue("variantref", Integer.toString(itemInfo.variantRef)),
                                new NameValue("itembarcodetype", Integer.toString(itemInfo.trackType))
                        });
            } catch (Exception ex) {
                if (progressDialog != null) progressDialog.dismiss();
                ex.printStackTrace();
                entry.message = ex.toString();
            }
            return entry;
        }
    }

    /**
     * Looks an item up by barcode or by code (pageSize 1, so only the first match) and, on a
     * match, loads its units, label kinds and tracked-item data. Any result replaces the current
     * item.
     */
    private class ItemLookupTask extends AsyncTask<Object, Void, ConfigEntry> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry entry) {
            if (progressDialog != null) progressDialog.dismiss();
            // itemInfo is replaced before parsing. A failed or empty lookup therefore clears the
            // current item, and the final showItemCodeAndName blanks the header.
            itemInfo = new Item();
            if (entry.success) {
                JSONArray json = (JSONArray) entry.data;
                // The reply must be a two-element array: an int that is read and discarded, then
                // an array whose first object is the item. Any other shape shows message_39.
                if (json != null && json.length() == 2) {
                    try {
                        json.getInt(0);
                        JSONObject item = json.getJSONArray(1).getJSONObject(0);
                        // A null ITEMREF means no match; the item stays blank and no message is
                        // shown.
                        if (!item.isNull("ITEMREF")) {
                            itemInfo.itemRef = item.getInt("ITEMREF");
                            itemInfo.variantRef = item.getInt("VARIANTREF");
                            if (!item.isNull("UNITBARCODEREF")) {
                                itemInfo.unitBarcodeRef = item.getInt("UNITBARCODEREF");
                                // Copied into labelData as well, so the next UnitBarcodeListTask
                                // preselects the scanned unit barcode.
                                labelData.unitBarcodeRef = itemInfo.unitBarcodeRef;
                            }
                            if (!item.isNull("CARDTYPE")) itemInfo.cardType = item.getInt("CARDTYPE");
                            if (!item.isNull("TRACKTYPE"))
                                itemInfo.trackType = (short) item.getInt("TRACKTYPE");
                            if (!item.isNull("USREF")) itemInfo.usRef = item.getInt("USREF");
                            if (!item.isNull("UOMREF")) itemInfo.uomRef = item.getInt("UOMREF");
                            if (!item.isNull("BARCODE")) itemInfo.barcode = item.getString("BARCODE");
                            if (!item.isNull("ITEMCODE"))
                                itemInfo.itemCode = item.getString("ITEMCODE");
                            if (!item.isNull("ITEMNAME"))
                                itemInfo.itemName = item.getString("ITEMNAME");
                            if (!item.isNull("UNITCODE"))
                                itemInfo.unitCode = item.getString("UNITCODE");
                            if (!item.isNull("STLAMOUNT"))
                                itemInfo.amount = item.getDouble("STLAMOUNT");
                            if (!item.isNull("CONVFACT1"))
                                itemInfo.convFact1 = item.getDouble("CONVFACT1");
                            if (!item.isNull("CONVFACT2"))
                                itemInfo.convFact2 = item.getDouble("CONVFACT2");
                            if (!item.isNull("TRANSFERASLOT"))
                                itemInfo.transferAsLot = item.getBoolean("TRANSFERASLOT");
                            if (!item.isNull("DEFAULTUSREF"))
                                itemInfo.defaultUsRef = item.getInt("DEFAULTUSREF");
                            if (!item.isNull("DEFAULTUOMREF"))
                                itemInfo.defaultUomRef = item.getInt("DEFAULTUOMREF");
                            // These run after all fields are set, because each of them reads
                            // itemInfo.
                            loadItemUnits();
                            buildLabelKindList();
                            refreshItemData();
                        }
                    } catch (JSONException ex) {
                        DialogHelper.showMessage(activity, R.string.warning, R.string.message_39);
                    }
                } else
                    DialogHelper.showMessage(activity, R.string.warning, R.string.message_39);
            } else {
                if (entry.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, entry.message);
            }
            showItemCodeAndName();
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // Exactly one of barcode and itemCode is normally non-null: scans pass the barcode,
            // and ParameterLoadTask passes the code.
            String barcode = (String) params[0];
            String itemCode = (String) params[1];
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.postForm(String.format("order/itempagedlist"),
                        new NameValue[]{new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("barcode", barcode),
                                new NameValue("searchText", itemCode),
                                new NameValue("pageNumber", Integer.toString(1)),
                                new NameValue("pageSize", Integer.toString(1))
                        });
            } catch (Exception ex) {
                if (progressDialog != null) progressDialog.dismiss();
                ex.printStackTrace();
                entry.message = ex.toString();
            }
            return entry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    /**
     * Loads the label designs that fit the current label type, item, variant, client and terminal,
     * and fills the design spinner. It shows no progress dialog.
     */
    private class DesignListTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... params) {
            // The label type is derived from the currently selected kind and whether the item has
            // a variant.
            int labelType = getLabelType();
            ConfigEntry entry = new ConfigEntry();

            try {
                entry = ApiClient.postForm("order/labeldesignlist",
                        new NameValue[]{
                                new NameValue("type", Integer.toString(labelType)),
                                new NameValue("itemref", Integer.toString(itemInfo.itemRef)),
                                new NameValue("variantref", Integer.toString(itemInfo.variantRef)),
                                new NameValue("clientref", clientRef == 0 ? "null" : Integer.toString(clientRef)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                entry.message = ex.toString();
            }
            return entry;
        }

        @Override
        protected void onPostExecute(ConfigEntry entry) {
            // Falls back to the first design when the previously chosen selectedDesignRef is not
            // in the new list.
            selectedDesignPosition = 0;

            if (entry.success) {
                ArrayList<Flags> list = new ArrayList<Flags>();
                JSONArray json = (JSONArray) entry.data;
                if (json != null) {
                    try {
                        for (int i = 0; i < json.length(); ++i) {
                            Flags record = new Flags();
                            JSONObject object = json.getJSONObject(i);
                            // LOGICALREF is narrowed to short before it is stored and compared.
                            record.level = (short) object.getInt("LOGICALREF");
                            record.name = object.getString("NAME");
                            list.add(record);
                            if (record.level == selectedDesignRef) selectedDesignPosition = i;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                NumberedNameAdapter adapter = new NumberedNameAdapter(activity, R.layout.adapter_selection_comboboxitem, list);
                labelDesignsSpinner.setAdapter(adapter);
                // Selecting the position fires the design listener, which stores the ref back into
                // selectedDesignRef.
                labelDesignsSpinner.setSelection(selectedDesignPosition);
            } else {
                if (entry.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, entry.message);
            }
        }
    }

    /**
     * Loads the label parameters once, from onCreate. Only after they arrive is the item from the
     * intent looked up, because buildLabelKindList reads the sales and buying item lists.
     */
    private class ParameterLoadTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected ConfigEntry doInBackground(String... params) {
            ConfigEntry entry = new ConfigEntry();
            try {
                entry = ApiClient.get("order/labelparameters", "POST");
            } catch (Exception ex) {
                ex.printStackTrace();
                entry.message = ex.toString();
            }
            return entry;
        }

        @Override
        protected void onPostExecute(ConfigEntry entry) {
            if (progressDialog != null) progressDialog.dismiss();
            if (entry.success) {
                try {
                    // Every key is required. A missing one throws, leaves the fields after it
                    // unchanged and skips the item lookup below.
                    final JSONObject json = (JSONObject) entry.data;
                    if (json != null) {
                        labelParameters.logicalRef = (short) json.getInt("LOGICALREF");
                        labelParameters.buyingItems = json.getString("BUYINGITEMS");
                        labelParameters.buyingFilter = json.getString("BUYINGFILTER");
                        labelParameters.salesItems = json.getString("SALESITEMS");
                        labelParameters.salesFilter = json.getString("SALESFILTER");
                        labelParameters.buyingConfactorChange = json.getBoolean("BUYINGCONFACTORCHANGE");
                        labelParameters.salesConfactorChange = json.getBoolean("SALESCONFACTORCHANGE");
                        labelParameters.useMultiUnit = json.getBoolean("USEMULTIUNIT");
                        labelParameters.useLabelCardUnitA = json.getBoolean("USELABELCARDUNITA");
                        labelParameters.useLgProdOrdList = json.getBoolean("USELGPRODORDLIST");
                        labelParameters.useWeightReader = json.getBoolean("USEWEIGHTREADER");
                        labelParameters.salesLabelProduced = json.getBoolean("SALESLABELPRODUCED");
                        labelParameters.eanLabelProduced = json.getBoolean("EANLABELPRODUCED");
                        labelParameters.useWeightReaderLabelFeature = json.getBoolean("USEWEIGHTREADERLABELFEATURE");
                        labelParameters.useManualSalesOrderLabelFeature = json.getBoolean("USEMANUELSALESORDERLABELFEATURE");
                        labelParameters.useManualBuyingOrderLabelFeature = json.getBoolean("USEMANUELBUYINGORDERLABELFEATURE");
                        labelParameters.useManualProdOrdLabelFeature = json.getBoolean("USEMANUELPRODORDLABELFEATURE");
                        labelParameters.stcItemPrint = json.getBoolean("STCITEMPRINT");
                        labelParameters.getEanInBuyingList = json.getBoolean("GETEANBARCODEINLISTOFBUYINGITEMLIST");
                        labelParameters.getEanInSalesList = json.getBoolean("GETEANBARCODEINLISTOFSALESITEMLIST");
                        labelParameters.getEanInEanList = json.getBoolean("GETEANBARCODEINLISTOFEANITEMLIST");
                        labelParameters.erpBarcodeIncreaseAutomatically = json.getBoolean("ERPBARCODEINCREASEAUTOMATICALLY");
                        // Looks up only items that arrived with a code in the intent; otherwise
                        // the form waits for a scan or a manual selection.
                        if (itemInfo.itemCode != null)
                            new ItemLookupTask().execute(null, itemInfo.itemCode);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                if (entry.message != null)
                    DialogHelper.showMessage(activity, R.string.warning, entry.message);
            }
        }
    }

    /**
     * Tracks whether scans are read as GS1-128 or as general barcodes and shows the current mode
     * in barcodeModeTextView. initState constructs it after bindViews, because switching modes
     * writes to that view.
     */
    protected class BarcodeModeController {

        /**
         * Field initializers run before the constructor body, so the stored preference is known
         * when the constructor picks the starting mode.
         */
        private Boolean gs1Preferred = ParameterCache.getParameter(KeyCodes.GS1128_BARCODE_MODE) == 1;
        private BarcodeMode mode;

        public BarcodeModeController() {
            if (gs1Preferred)
                switchToGs1Mode();
            else
                switchToGeneralMode();
        }

        /**
         * Called when the mode text is tapped. From GS1-128 it always switches to general; from
         * general it switches back to GS1-128 only when GS1 is the stored preference, so with no
         * such preference the mode stays general.
         */
        public void applyPreferredMode() {
            if (mode == BarcodeMode.General) {
                if (gs1Preferred) switchToGs1Mode();
            } else if (mode == BarcodeMode.GS1128)
                switchToGeneralMode();
        }

        public BarcodeMode getMode() {
            return mode;
        }

        public void switchToGs1Mode() {
            mode = BarcodeMode.GS1128;
            showBarcodeModeText(getString(R.string.barcode_mode_gs1128));
        }

        public void switchToGeneralMode() {
            mode = BarcodeMode.General;
            showBarcodeModeText(getString(R.string.barcode_mode_general));
        }
    }

    /**
     * Must run before initState and the other setup steps, which all use these views.
     */
    private void bindViews() {
        mainUnitAmountLayout = findViewById(R.id.mainUnitAmountLinearLayout);
        labelFeaturesLayout = findViewById(R.id.labelFeaturesLinearLayout);
        labelFeaturesLeftLayout = findViewById(R.id.labelFeaturesLeftLinearLayout);
        labelFeaturesRightLayout = findViewById(R.id.labelFeaturesRightLinearLayout);
        unitBarcodesLayout = findViewById(R.id.unitBarcodesLinearLayout);
        erpBarcodeLayout = findViewById(R.id.erpBarcodeLinearLayout);
        nameLayout = findViewById(R.id.nameLinearLayout);
        multiUnitLayout = findViewById(R.id.multiUnitLinearLayout);
        barcodeModeTextView = findViewById(R.id.barcodeModeTextView);
        itemCodeTextView = findViewById(R.id.itemCodeTextView);
        itemNameTextView = findViewById(R.id.itemNameTextView);
        labelAmountTextView = findViewById(R.id.labelAmountTextView);
        mainUnitAmountTextView = findViewById(R.id.mainUnitAmountTextView);
        mainUnitTextView = findViewById(R.id.mainUnitTextView);
        barcodeEditText = findViewById(R.id.barcodeEditText);
        erpBarcodeEditText = findViewById(R.id.erpBarcodeEditText);
        labelCountEditText = findViewById(R.id.labelCountEditText);
        unitAmountEditText = findViewById(R.id.unitAmountEditText);
        mainUnitAmountEditText = findViewById(R.id.mainUnitAmountEditText);
        nameEditText = findViewById(R.id.nameEditText);
        widthEditText = findViewById(R.id.widthEditText);
        lengthEditText = findViewById(R.id.lengthEditText);
        heightEditText = findViewById(R.id.heightEditText);
        areaEditText = findViewById(R.id.areaEditText);
        volumeEditText = findViewById(R.id.volumeEditText);
        weightEditText = findViewById(R.id.weightEditText);
        productionDateEditText = findViewById(R.id.productionDateEditText);
        expirationDateEditText = findViewById(R.id.expirationDateEditText);
        lotNumberEditText = findViewById(R.id.lotNumberEditText);
        transactionSpecialCodeEditText= findViewById(R.id.transactionSpecialCodeEditText);
        labelKindsSpinner = findViewById(R.id.labelKindsSpinner);
        labelDesignsSpinner = findViewById(R.id.labelDesignsSpinner);
        unitsSpinner = findViewById(R.id.unitsSpinner);
        unitBarcodesSpinner = findViewById(R.id.unitBarcodesSpinner);
        readModeButton = findViewById(R.id.readModeButton);
        selectItemButton = findViewById(R.id.selectItemButton);
        generateErpBarcodeButton = findViewById(R.id.generateErpBarcodeButton);
        printButton = findViewById(R.id.printButton);
        cancelButton = findViewById(R.id.cancelButton);
    }

    /**
     * Returns the barcode field to scanner input: it has no keyboard input type, the soft keyboard
     * is hidden, and the field is focused. It runs at the end of onCreate and before each scan
     * from the session monitor.
     */
    private void resetBarcodeInput() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        // Selecting all the text means that typed scanner input replaces whatever is left in the
        // field.
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * An item counts as tracked only when its trackType is positive and the tracked-label-mode
     * setting is 0; with any other setting, tracked items are labelled like untracked ones.
     */
    private Boolean isTrackedItem() { return this.itemInfo != null && this.itemInfo.trackType > 0 && ParameterCache.getParameter(KeyCodes.TRACKED_LABEL_MODE) == 0; }

    /**
     * Missing extras default to 0, null or false. ItemCode is the one that matters for loading:
     * ParameterLoadTask looks it up, and the lookup replaces the itemRef, variantRef and name read
     * here.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        labelData.barcodeKind = intent.getIntExtra("BarcodeKind", 0);
        labelData.barcodeType = intent.getIntExtra("BarcodeType", 0);
        labelData.barcodeRef = intent.getIntExtra("Barcoderef", 0);
        labelData.slRef = intent.getIntExtra("Slref", 0);
        labelData.unitBarcodeRef = intent.getIntExtra("Unitbarcoderef", 0);

        labelData.orderFicheRef = intent.getIntExtra("Orderficheref", 0);
        labelData.orderLineRef = intent.getIntExtra("Orderlineref", 0);
        labelData.prodOrderRef = intent.getIntExtra("Pprodordref", 0);
        labelData.prodOrderFicheRef = intent.getIntExtra("Pprodordficheref", 0);
        labelData.prodLineRef = intent.getIntExtra("Pprodlineref", 0);

        itemInfo.itemRef = intent.getIntExtra("Itemref", 0);
        itemInfo.variantRef = intent.getIntExtra("Variantref", 0);
        itemInfo.itemCode = intent.getStringExtra("ItemCode");
        itemInfo.itemName = intent.getStringExtra("ItemName");
        clientRef = intent.getIntExtra("Clientref", 0);

        closeAfterPrint = intent.getBooleanExtra("CloseAfterPrint", false);
    }

    /**
     * The item's refs are read when the task runs, so itemInfo must be set first.
     */
    private void loadItemUnits() { new ItemUnitListTask().execute(); }

    /**
     * Returns the LOGICALREF of the design at selectedDesignPosition, or 0 when no design list has
     * loaded or the position is outside it.
     */
    private int getSelectedDesignRef() {
        int designRef = 0;

        if (labelDesignsSpinner.getAdapter() == null || labelDesignsSpinner.getAdapter().getCount() == 0) return designRef;
        if (selectedDesignPosition >= 0 && selectedDesignPosition < labelDesignsSpinner.getAdapter().getCount()) {
            Flags record = (Flags) labelDesignsSpinner.getItemAtPosition(selectedDesignPosition);
            if (record != null) designRef = record.level;
        }
        return designRef;
    }

    private void loadLabelDesigns() {
        new DesignListTask().execute();
    }

    /**
     * Returns 0 when the kind spinner has no record at selectedKindPosition; validateBeforePrint
     * rejects that.
     */
    private int getSelectedKind() {
        int kindRef = 0;

        Flags record = (Flags) labelKindsSpinner.getItemAtPosition(selectedKindPosition);
        if (record != null) kindRef = record.level;

        return kindRef;
    }

    /**
     * Decides which kinds the item may be labelled with: the sales and buying serial/lot kinds
     * when its card type is in the comma lists from the parameters (or when there is no item code
     * at all), and EAN for untracked items. It then selects the previously chosen kind if it is
     * still offered.
     */
    private void buildLabelKindList() {
        ArrayList<Flags> list = new ArrayList<Flags>();
        Boolean sales = false;
        Boolean buying = false;

        selectedKindPosition = 0;

        // Without an item code both serial/lot kinds are offered; this is the state after
        // resetForm.
        if (itemInfo.itemCode == null) {
            buying = true;
            sales = true;
        } else {
            String code = String.valueOf(itemInfo.cardType);
            // Items are compared as exact strings after a plain split, so card type 2 matches
            // "1,2" but not "1, 2".
            for (String item : labelParameters.salesItems == null ? new String[0] : labelParameters.salesItems.split(",")) {
                if (code.equals(item)) {
                    sales = true;
                    break;
                }
            }
            for (String item : labelParameters.buyingItems == null ? new String[0] : labelParameters.buyingItems.split(",")) {
                if (code.equals(item)) {
                    buying = true;
                    break;
                }
            }
        }

        if (sales) {
            Flags record = new Flags();
            record.level = ScanActions.SERIAL_LOT_SALES;
            record.name = String.format("%1$s (%2$s)", getString(R.string.serial_lot), getString(R.string.sales));
            list.add(record);
            // The sales kind, when offered, is always first, so its position stays 0.
            if (this.selectedKindRef == ScanActions.SERIAL_LOT_SALES || this.labelData.barcodeKind == 1 || this.labelData.barcodeKind == 2) selectedKindPosition = 0;
        }

        if (buying) {
            Flags record = new Flags();
            record.level = ScanActions.SERIAL_LOT_BUYING;
            record.name = String.format("%1$s (%2$s)", getString(R.string.serial_lot), getString(R.string.buying));
            list.add(record);
            if (this.selectedKindRef == ScanActions.SERIAL_LOT_BUYING) selectedKindPosition = list.indexOf(record);
        }

        // EAN is offered only when the item is untracked; a barcodeKind of 3 from the intent
        // preselects it.
        if (itemInfo == null || itemInfo.trackType == 0) {
            Flags record = new Flags();
            record.level = ScanActions.EAN;
            record.name = getString(R.string.ean);
            list.add(record);
            if (this.selectedKindRef == ScanActions.EAN || labelData.barcodeKind == 3) selectedKindPosition = list.indexOf(record);
        }

        NumberedNameAdapter adapter = new NumberedNameAdapter(activity, R.layout.adapter_selection_comboboxitem, list);
        // Selecting the position fires the kind listener, which refreshes visibility, reloads
        // designs and recalculates amounts.
        labelKindsSpinner.setAdapter(adapter);
        labelKindsSpinner.setSelection(selectedKindPosition);
    }

    private void loadLabelParameters() { new ParameterLoadTask().execute(); }

    /**
     * Maps kind codes 1, 2 and 3 to the sales, buying and EAN label types, choosing the variant
     * type when variantRef is positive. Any other kind, including 0, falls back to the sales type.
     */
    private int getLabelType() {
        int labelKind = this.getSelectedKind();

        switch (labelKind) {
            case 1:
                return this.itemInfo.variantRef > 0 ? LabelType.SALES_VARIANT : LabelType.SALES;
            case 2:
                return this.itemInfo.variantRef > 0 ? LabelType.BUYING_VARIANT : LabelType.BUYING;
            case 3:
                return this.itemInfo.variantRef > 0 ? LabelType.EAN_VARIANT : LabelType.EAN;
            default:
                return LabelType.SALES;
        }
    }

    /**
     * Creates the blank model objects and the barcode mode controller. It must run after
     * bindViews, since the controller and the field setup write to views, and before
     * readIntentExtras, which fills labelData and itemInfo.
     */
    private void initState() {
        this.labelParameters = new LabelParameters();
        this.itemInfo = new Item();
        this.labelData = new TransactionRecord();
        this.barcodeModeController = new BarcodeModeController();
        this.unitList = new ArrayList<UnitInfo>();
        unitBarcodeList = new ArrayList<QuantityRecord>();

        // Starts disabled; updateMainUnitEnabled turns it on only for a non-main unit on a kind
        // that allows changing the conversion factor.
        mainUnitAmountEditText.setEnabled(false);

        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no input type, tapping the date fields opens the date pickers registered in
        // setListeners instead of a keyboard.
        productionDateEditText.setInputType(InputType.TYPE_NULL);
        expirationDateEditText.setInputType(InputType.TYPE_NULL);
    }
    /**
     * Called from onResume right after the scan listener is registered.
     */
    private void stopScanner() { AppSettings.scanner.stop(); }
    /**
     * Registers every view listener. It runs after initState, because the handlers use
     * inputMethodManager and the controller.
     */
    private void setListeners() {
        barcodeModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { barcodeModeController.applyPreferredMode(); }
        });

        // The flag is set before both calls, so stopBarcodeCapture always goes on to call d() on
        // the scanner that startBarcodeCapture has just created or reused.
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodeCaptureStarted = true;
                startBarcodeCapture();
                stopBarcodeCapture();
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter with text submits it as a scan and is consumed. Enter on an empty field,
                // and every other key, is passed on.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (barcodeEditText.length() > 0)) {
                    onBarcodeScanned(barcodeEditText.getText().toString());
                    return true;
                } else
                    return false;
            }
        });
        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reacts only to a real press: it selects the text, switches to text input and
                // forces the soft keyboard so a code can be typed by hand.
                if (v.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        // The order matters: selectedKindPosition must change first because every later call reads
        // the kind through it, and labelData.labelKind must be set before
        // loadUnitBarcodesIfNeeded, which tests it.
        labelKindsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                selectedKindPosition = position;
                updateLabelVisibility();
                loadLabelDesigns();
                recalculateMainAmount();
                updateMainUnitEnabled();
                selectedKindRef = getSelectedKind();
                labelData.labelKind = selectedKindRef;
                loadUnitBarcodesIfNeeded();
            }
            // With nothing selected, the first position is assumed, and the layout and design list
            // are refreshed for it.
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedKindPosition = 0;
                updateLabelVisibility();
                loadLabelDesigns();
            }
        });

        labelDesignsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                selectedDesignPosition = position;
                // The ref is remembered so that a later DesignListTask reload can reselect this
                // design.
                selectedDesignRef = getSelectedDesignRef();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedDesignPosition = 0;
            }
        });

        unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // position indexes unitList, which is why the list and the adapter are always
                // replaced together.
                selectedUnit = unitList.get(position);
                if (labelParameters.useMultiUnit) buildMultiUnitFields();
                recalculateMainAmount();
                updateMainUnitEnabled();
                fillDimensionFields();
            }
            // With no unit, the main amount field is cleared and disabled and the dimensions reset
            // to 0.
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedUnit = null;
                if (labelParameters.useMultiUnit) buildMultiUnitFields();
                recalculateMainAmount();
                mainUnitAmountEditText.setEnabled(false);
                fillDimensionFields();
            }
        });

        unitBarcodesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> adapter,final View v,final int position, final long id) {
                selectedUnitPosition = position;
                selectedUnitBarcode = unitBarcodeList.get(position);
                // Unit barcodes of type 1 label the amount field as a unit barcode amount; other
                // types use the shown label amount text.
                labelAmountTextView.setText(getString(selectedUnitBarcode.type == 1 ? R.string.unit_barcode_amount : R.string.shown_label_amount));
                // The units spinner is disabled while EAN is selected, but selecting from code
                // still works, so the unit follows the chosen barcode's unit line.
                selectUnitByRef(selectedUnitBarcode.unitLineRef);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedUnitPosition = 0;
                selectedUnitBarcode = null;
            }
        });

        unitAmountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focused = hasFocus;
                suppressFocusFlag = false;

                // Outside scanner mode, focusing the amount field asks for the soft keyboard; in
                // scanner mode the keyboard is hidden instead.
                if (!hardwareScannerMode && hasFocus) inputMethodManager.showSoftInput(unitAmountEditText, InputMethodManager.SHOW_IMPLICIT);

                if (hardwareScannerMode && hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        unitAmountEditText.addTextChangedListener(new TextWatcher() {
            private boolean replacing = false;
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In scanner mode a multi-character input replaces the whole field with the inserted text
                if (hardwareScannerMode && !replacing && count > 1) {
                    replacing = true;
                    String newValue = s.subSequence(start, start + count).toString();
                    unitAmountEditText.setText(newValue);
                    unitAmountEditText.setSelection(newValue.length());
                    replacing = false;
                }
                // Recalculates only while the user is in the field, so amounts set from code do
                // not overwrite the main amount.
                if (focused)
                    recalculateMainAmount();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        selectItemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openItemSelection();
            }
        });

        // Lets the user step the ERP barcode by hand using the same trailing-number increment. A
        // field without trailing digits is left unchanged.
        generateErpBarcodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String barcode = erpBarcodeEditText.getText().toString();
                if (barcode != null && barcode != "") {
                    String newErpBarcode = incrementBarcodeSuffix(barcode);
                    if (newErpBarcode != null && newErpBarcode != "") erpBarcodeEditText.setText(newErpBarcode);
                }
            }
        });

        // Both date pickers open on today's date, and the chosen date is written by the matching
        // listener below.
        productionDateEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(activity, productionDateListener, year, month, day);
                dialog.show();
            }
        });

        expirationDateEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(activity, expirationDateListener, year, month, day);
                dialog.show();
            }
        });
        productionDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picker's month is zero-based, hence month + 1. Day and month are zero-padded
                // to two digits in the day.month.year order that printLabels hands to DateParser.
                productionDateEditText.setText(String.format("%02d.%02d.%3$d", day, month + 1, year));
            }
        };
        expirationDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                expirationDateEditText.setText(String.format("%02d.%02d.%3$d", day, month + 1, year));
            }
        };
        printButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                printLabels();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Consumes key events that do not come from a keyboard source
        if (hardwareScannerMode) unitAmountEditText.setOnKeyListener((v, keyCode, event) -> ((event.getDevice().getSources() & 0x00000101) == 0));
    }

    /**
     * Setup order is fixed: the scanner setting first, then views, blank state, intent extras,
     * listeners and field setup. After that the asynchronous parameter load, which leads on to the
     * item lookup, is started, visibility is set for the intent's item, and the barcode field
     * takes focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_label_dialog);

        activity = this;

        loadHardwareScannerSetting();
        bindViews();
        initState();
        readIntentExtras();
        setListeners();
        setupInputFields();
        loadLabelParameters();
        // At this point trackType has not been loaded, so this only sets visibility from the
        // intent data and does not fetch an ERP barcode.
        refreshItemData();
        resetBarcodeInput();
    }

    /**
     * Removes the scan listener that onResume registers, so scans are routed here only while the
     * activity is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.scanner.clearScanListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each scan first restores the barcode field to scanner input, then goes through the same
        // path as a typed or camera scan.
        AppSettings.scanner.setScanListener(barcode -> {
            resetBarcodeInput();
            onBarcodeScanned(barcode);
        });
        stopScanner();
    }

    /**
     * Handles two kinds of result: an item chosen in ItemSelectionDialogActivity, and any other
     * result that carries data, which is passed to IntentIntegrator.parseActivityResult as a scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chosen item's extras replace itemInfo field by field. The header, units, kinds and
        // tracked-item data are then reloaded in the same order as after a lookup.
        if (requestCode == RequestCodes.ITEM_SELECTION && resultCode == ResultCodes.ITEM_SELECTED) {
            itemInfo.cardType = data.getIntExtra("CardType", 0);
            itemInfo.trackType = data.getShortExtra("TrackType", (short) 0);
            itemInfo.itemRef = data.getIntExtra("Itemref", 0);
            itemInfo.variantRef = data.getIntExtra("Variantref", 0);
            itemInfo.usRef = data.getIntExtra("Usref", 0);
            itemInfo.itemCode = data.getStringExtra("ItemCode");
            itemInfo.itemName = data.getStringExtra("ItemName");
            itemInfo.transferAsLot = data.getBooleanExtra("TransferAsLot", false);
            itemInfo.defaultUsRef = data.getIntExtra("DefaultUsref", 0);
            itemInfo.defaultUomRef = data.getIntExtra("DefaultUomref", 0);
            showItemCodeAndName();
            loadItemUnits();
            buildLabelKindList();
            refreshItemData();
        } else {
            // A result without data ends the capture, so stopBarcodeCapture stops calling d()
            // until capture is started again.
            if (data != null) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result.getContents() != null) onBarcodeScanned(result.getContents());
            } else
                barcodeCaptureStarted = false;
        }
    }
}
