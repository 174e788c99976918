/*
 * Runs the detail screen of an item transfer order, which is worked in two modes, source and
 * target, chosen with a two-position seek bar or by tapping one of its two labels. Every scan,
 * delete, list reload and completion goes to the server through one of the inner AsyncTask
 * classes. Each task shows the shared progress dialog in onPreExecute and posts a form with
 * ApiClient on the background thread. In onPostExecute it dismisses the dialog, reads the first
 * element of the returned JSON array as a result code and branches on it. Most branches end by
 * reloading the order lines and restarting the scan listener. The mode field mirrors
 * ModeController; it decides which server route a scan or delete uses and is sent as trcode when
 * the lines are fetched.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.ItemTransfer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.JsonDetailAdapter;
import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.CancelMode;
import app.orders.enums.CheckTypes;
import app.orders.enums.KeyCodes;
import app.orders.enums.OrderStatus;
import app.orders.enums.ResultCodes;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.LocationInfo;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Stok transfer sipariş detay ekranı. Sarf ve üretim modları arasında geçiş yapılır.
 */
public class ItemTransferOrderDetailActivity extends OrderDetailBaseActivity {

    /**
     * Position 0 selects source mode and position 1 selects target mode, through
     * ModeController.setMode in the progress listener.
     */
    private SeekBar modeSeekBar;
    /**
     * Tapping this label moves the seek bar to position 1; updateModeViews enlarges it and sets it
     * bold while target mode is active.
     */
    private TextView productionLabel;
    /**
     * Tapping this label moves the seek bar to position 0; it is highlighted while source mode is
     * active.
     */
    private TextView consumeLabel;
    /**
     * Holds the current mode; this.mode is only a copy and must be refreshed after every setMode
     * call.
     */
    private ModeController modeController;
    /**
     * Copy of modeController.getMode(), compared with CheckTypes.SOURCE and CheckTypes.TARGET by
     * the scan, delete and item selection paths and sent as trcode by the reload and delete tasks.
     */
    private int mode;

    @Override
    protected void initMenuFlags() {
        // Switches off the quantity, multi-barcode, dispatch, location and warehouse amount,
        // totals and add-item features of the base screen for this order type.
        this.barcodeEnabled = false;
        this.multiBarcodeEnabled = false;
        this.enterDispatchEnabled = false;
        this.locationAmountEnabled = false;
        this.warehouseAmountEnabled = false;
        this.unitTotalsEnabled = false;
        this.priceTotalsEnabled = false;
        // The ERP transfer menu takes whatever value erpTransferEnabled holds at the moment this
        // method runs.
        this.erpTransferEnabled = this.erpTransferEnabled;
        this.addItemEnabled = false;
    }

    /**
     * Adds nothing; multi-barcode is switched off in initMenuFlags.
     */
    @Override
    protected void putMultiBarcodeExtras(Intent prmIntent) {

    }

    /**
     * Whenever the base screen asks to enable GS1-128 handling, this override keeps it off.
     */
    @Override
    protected void enableGs1128() {
        this.gs1128Enabled = false;
    }

    /**
     * Does nothing on this screen; the amount and unit choices here come from
     * onScanConfirmedWithUnits, which the check tasks call.
     */
    @Override
    protected void onItemAmountSelected(int prmProductRef, int prmVariantRef, int prmUomRef, int prmConvFactNumerator, double prmConvFactDenominator, double prmMaxAmount, double prmAmount) {
    }

    @Override
    protected void initViews() {
        // Printing on completion is on only when the stored setting equals exactly 1; any other
        // value turns it off. The flag is later handed to onScanConfirmedWithUnits.
        this.printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        // ERP transfer is set to false here whatever the settings hold; the case-0 branches of the
        // check tasks test this flag before collecting references.
        this.erpTransferEnabled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hides the complete control ahead of the base onCreate call; the complete button still
        // receives its click listener in setupListeners.
        setCompleteVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void deleteBarcode(String prmBarcode) {
        // Packet handling applies only in source mode: a barcode starting with "PK" or "PL", or
        // any barcode while the barcode mode is Packet, goes to the packet delete route. In target
        // mode every barcode, even one with those prefixes, takes the plain delete route. Both
        // delete tasks send the current mode as trcode.
        if ((prmBarcode.startsWith("PK") || prmBarcode.startsWith("PL") || this.barcodeModeController.getMode() == BarcodeMode.Packet) && this.mode == CheckTypes.SOURCE)
            new PacketBarcodeDeleteTask().execute(prmBarcode);
        else
            new BarcodeDeleteTask().execute(prmBarcode);
    }

    @Override
    protected void putModuleExtras(Intent p01Intent) {
        // Module extras for the child screen: the order fiche reference, the scan mode under the
        // key Moduleref and the fiche number.
        p01Intent.putExtra("Stficheref", this.orderFicheRef);
        p01Intent.putExtra("Moduleref", this.scanMode);
        p01Intent.putExtra("Ficheno", this.ficheNo);
    }

    @Override
    protected void openItemSelection() {
        // Item selection is available only in source mode; in target mode a warning is shown and
        // the base selection screen is not opened.
        if (this.mode == CheckTypes.TARGET) {
            DialogHelper.showMessage(this.hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, tr.com.zentanex.pronicdeysdroid.R.string.message_57);
        } else {
            super.openItemSelection();
        }
    }

    @Override
    protected void showCompleteDialog() {
        // Builds the confirm dialog through DialogHelper, then attaches the two button listeners
        // to the shared DialogHelper.dialogBuilder; DialogHelper.showPendingDialog is called last, so
        // both listeners must be attached between these two calls.
        DialogHelper.prepareDialog(this.hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.complate, tr.com.zentanex.pronicdeysdroid.R.string.message_2, tr.com.zentanex.pronicdeysdroid.R.drawable.complate);
        AlertDialog.Builder tmpDialogButtons = DialogHelper.dialogBuilder;
        tmpDialogButtons.setPositiveButton(tr.com.zentanex.pronicdeysdroid.R.string.yes, new DialogInterface.OnClickListener() {

            // Confirming starts StatusUpdateTask, which marks the order completed and closes the
            // screen when the server answers 0; the dialog is dismissed right away without waiting
            // for the result.
            public void onClick(DialogInterface dialog, int id) {
                new StatusUpdateTask().execute();
                dialog.dismiss();
            }
        });
        tmpDialogButtons.setNegativeButton(tr.com.zentanex.pronicdeysdroid.R.string.abort, new DialogInterface.OnClickListener() {

            // Aborting only cancels the dialog; no request is sent and the order status stays as
            // it is.
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        DialogHelper.showPendingDialog();
    }

    /**
     * The base setupListeners is not called, so every listener this screen needs is registered
     * here, including those for the mode seek bar and its labels.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void setupListeners() {

        this.barcodeModeTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View prmView) {
                // Tapping the mode text switches the barcode mode; deleteBarcode, onScanConfirmed
                // and PacketBarcodeCheckSourceTask test for BarcodeMode.Packet to choose the
                // packet routes.
                barcodeModeController.switchMode();
            }
        });

        this.showAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean pStatus) {
                // The checkbox changes the reccount sent by OrderDetailFillTask: 0 when checked,
                // otherwise AppSettings.pageSize; the list is reloaded at once.
                showAllItems = pStatus;
                reloadOrderLines();
            }
        });

        this.readModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scanRunning = true;
                startBarcodeScan();
                launchBarcodeScan();
            }
        });

        this.completeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View prmView) {
                showCompleteDialog();
            }
        });

        this.partialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View prmView) {
                // Toggles partial mode; BarcodeCheckSourceTask's unit dialog condition and the
                // ispartial parameter in putActivityExtras read it.
                boolean tmpIsPartial = partialController.isPartial();
                partialController.setPartial(!tmpIsPartial);
            }
        });

        this.lockLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View prmView) {
                // This button only unlocks: the location lock is cleared and the button is
                // redrawn.
                locationLocked = false;
                refreshLocationButton();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View prmView) {

                // Each press advances the cancel mode in a cycle: None to Cancel, Cancel to
                // ContinuousCancel, ContinuousCancel back to None. After a successful delete,
                // Cancel falls back to None by itself while ContinuousCancel stays on. Switching
                // modes also resets it to None.
                if (cancelController.getMode() == CancelMode.None) {
                    cancelController.setMode(CancelMode.Cancel);
                    // In target mode the warning is shown in addition; cancel mode is still set to
                    // Cancel.
                    if (mode == CheckTypes.TARGET) {
                        DialogHelper.showMessage(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, tr.com.zentanex.pronicdeysdroid.R.string.message_36);
                    }

                } else if (cancelController.getMode() == CancelMode.Cancel) {
                    cancelController.setMode(CancelMode.ContinuousCancel);
                } else {
                    cancelController.setMode(CancelMode.None);
                }
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View prmView) {
                finish();
            }
        });

        this.detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected row again clears the selection to -1; tapping another row
                // selects it. Every successful reload also resets the index to -1.
                if (selectedIndex == position) {
                    selectedIndex = -1;
                } else {
                    selectedIndex = position;
                    view.setSelected(true);
                }
            }
        });

        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads the lines of the current mode; OrderDetailFillTask stops
                // the spinner once the reply arrives.
                reloadOrderLines();
            }
        });

        this.barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View prmView, int prmKeyCode, KeyEvent prmEvent) {
                // Only Enter with non-empty text submits the typed code and consumes the key; any
                // other key, or Enter on an empty field, returns false so normal key handling goes
                // on.
                if ((prmKeyCode == KeyEvent.KEYCODE_ENTER) && (barcodeEditText.getText().length() > 0)) {
                    processScannedCode(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        this.barcodeEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View prmView) {

                // Only a real press selects the whole text and forces the soft keyboard, so the
                // next code typed replaces the previous one.
                if (prmView.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }

        });

        this.modeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Order matters: the controller switches mode and clears cancel mode, this.mode is
                // refreshed from it, the labels and partial button follow, and only then are the
                // lines reloaded, so the reload sends the new mode as trcode.
                modeController.setMode(arg1);
                mode = modeController.getMode();
                updateModeViews(arg1);
                reloadOrderLines();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        this.consumeLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setProgress fires onProgressChanged only when the value changes, so tapping a
                // label runs the same mode switch as dragging, and tapping the label of the active
                // mode changes nothing.
                modeSeekBar.setProgress(0);
            }
        });

        this.productionLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Position 1 selects target mode through the seek bar listener.
                modeSeekBar.setProgress(1);
            }
        });
    }

    @Override
    protected void findViews() {
        // The base views are looked up first, then the mode selector widgets of this layout;
        // setupListeners needs all of them to be non-null.
        super.findViews();
        LinearLayout tmpLnrModuleControl = (LinearLayout) findViewById(tr.com.zentanex.pronicdeysdroid.R.id.moduleSelectLinearLayout);
        this.modeSeekBar = (SeekBar) findViewById(tr.com.zentanex.pronicdeysdroid.R.id.moduleSelectSeekBar);
        this.productionLabel = (TextView) findViewById(tr.com.zentanex.pronicdeysdroid.R.id.productionTextView);
        this.consumeLabel = (TextView) findViewById(tr.com.zentanex.pronicdeysdroid.R.id.consumeTextView);
    }

    @Override
    protected void reloadOrderLines() {
        // The mode is passed as the task parameter rather than read later, so the request carries
        // the mode that is current when the reload starts.
        new OrderDetailFillTask().execute(Integer.valueOf(this.mode));
    }

    @Override
    protected void readIntentExtras() {
        // Only the base extras are read; this screen adds none of its own.
        super.readIntentExtras();
    }

    @Override
    protected void initData() {
        // Sent with every line reload under the key listViewName.
        listViewName = "ItemTransferOrderDetailActivity-ListView";
    }

    @Override
    protected void initControllers() {
        // The new controller starts in source mode, and this.mode is copied from it so both agree
        // before any listener fires.
        super.initControllers();
        this.modeController = new ModeController();
        this.mode = this.modeController.getMode();
    }

    @Override
    protected void onScanConfirmed(boolean prmPacketRead, boolean p01PrintLabel) {

        // Source mode separates packet and plain scans with the same test as deleteBarcode; target
        // mode sends every scan to BarcodeCheckTargetTask with only the scan result.
        if (this.mode == CheckTypes.SOURCE) {
            if (this.scanResult.barcode.startsWith("PK") || this.scanResult.barcode.startsWith("PL") || this.barcodeModeController.getMode() == BarcodeMode.Packet) {
                // A packet barcode combined with a partial read is refused with a fixed warning,
                // and no request is sent.
                if (prmPacketRead) {
                    DialogHelper.showMessageWithAction(this.hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, "Paket barkodlarında parçalı işlem yapılamaz!", this::startScanListener);
                } else {
                    new PacketBarcodeCheckSourceTask().execute(this.scanResult);
                }
            } else {
                // Parameter order is fixed: BarcodeCheckSourceTask reads index 0 as the scan
                // result, index 1 as the flag sent as ispartial and index 2 as the flag sent as
                // isLocation.
                new BarcodeCheckSourceTask().execute(this.scanResult, Boolean.valueOf(prmPacketRead), Boolean.valueOf(p01PrintLabel));
            }
        } else if (this.mode == CheckTypes.TARGET) {
            new BarcodeCheckTargetTask().execute(this.scanResult);
        }

    }

    /**
     * Does nothing on this screen.
     */
    @Override
    protected void onLabelConfirmed(boolean prmPreview, boolean p01PrintLabel) {
    }

    @Override
    protected void putActivityExtras(Intent prmIntent) {
        // Common extras for the child screen; the barcode extra is null when no scan has been made
        // yet.
        prmIntent.putExtra("Caption", this.hostActivity.getTitle());
        prmIntent.putExtra("Prompt", this.scanTitle);
        prmIntent.putExtra("Barcode", this.scanResult != null ? this.scanResult.barcode : null);

        prmIntent.putExtra("Stficheref", this.stFicheRef);
        prmIntent.putExtra("FicheNo", this.ficheNo);
        prmIntent.putExtra("moduleref", this.scanMode);
        prmIntent.putExtra("ErpTransferExtensionValueEntryParam", this.erpTransferEnabled);

        // After the barcode extra is written, a missing scan result is replaced with an empty one
        // so the parameter lists below can read its fields; the barcode parameter then holds an
        // empty string.
        if (this.scanResult == null) {
            this.scanResult = new OrderDetailBaseActivity.ScanResult("");
        }

        ArrayList<NameValue> tmpRequestParams = new ArrayList<NameValue>();

        // Source parameters mirror those BarcodeCheckSourceTask posts, with ispartial taken from
        // the partial toggle and isLocation fixed to true. Target parameters leave out ispartial,
        // packetunlink, isLocation and locationcode. If the mode matches neither, no route or
        // parameters are added.
        if (this.mode == CheckTypes.SOURCE) {

            tmpRequestParams.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            tmpRequestParams.add(new NameValue("itorderficheref", Integer.toString(this.orderFicheRef)));
            tmpRequestParams.add(new NameValue("barcode", this.scanResult.barcode));
            tmpRequestParams.add(new NameValue("ispartial", Boolean.toString(this.partialController.isPartial())));
            tmpRequestParams.add(new NameValue("partialAmount", this.scanResult.amount));
            tmpRequestParams.add(new NameValue("partialUomref", this.scanResult.uomRef));
            tmpRequestParams.add(new NameValue("partialConvfact1", this.scanResult.convFact1));
            tmpRequestParams.add(new NameValue("partialConvfact2", this.scanResult.convFact2));
            tmpRequestParams.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            tmpRequestParams.add(new NameValue("eanSpecode", this.scanResult.specode));
            tmpRequestParams.add(new NameValue("packetunlink", Boolean.toString(true)));
            tmpRequestParams.add(new NameValue("isLocation", Boolean.toString(true)));
            tmpRequestParams.add(new NameValue("locationcode", this.scanResult.locationCode));

            // A missing item or variant reference is sent as the text "null" rather than left out;
            // the tasks below follow the same rule.
            tmpRequestParams.add(new NameValue("selectedItemref", this.scanResult.itemRef == null ? "null" : Integer.toString(this.scanResult.itemRef)));
            tmpRequestParams.add(new NameValue("selectedVariantref", this.scanResult.variantRef == null ? "null" : Integer.toString(this.scanResult.variantRef)));

            prmIntent.putExtra("Route", "itemtransferorder/barcodechecksource");
            prmIntent.putParcelableArrayListExtra("RestParameters", tmpRequestParams);

        } else if (this.mode == CheckTypes.TARGET) {

            tmpRequestParams.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
            tmpRequestParams.add(new NameValue("itorderficheref", Integer.toString(this.orderFicheRef)));
            tmpRequestParams.add(new NameValue("barcode", this.scanResult.barcode));
            tmpRequestParams.add(new NameValue("partialAmount", this.scanResult.amount));
            tmpRequestParams.add(new NameValue("partialUomref", this.scanResult.uomRef));
            tmpRequestParams.add(new NameValue("partialConvfact1", this.scanResult.convFact1));
            tmpRequestParams.add(new NameValue("partialConvfact2", this.scanResult.convFact2));
            tmpRequestParams.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            tmpRequestParams.add(new NameValue("eanSpecode", this.scanResult.specode));

            tmpRequestParams.add(new NameValue("selectedItemref", this.scanResult.itemRef == null ? "null" : Integer.toString(this.scanResult.itemRef)));
            tmpRequestParams.add(new NameValue("selectedVariantref", this.scanResult.variantRef == null ? "null" : Integer.toString(this.scanResult.variantRef)));

            prmIntent.putExtra("Route", "itemtransferorder/barcodechecktarget");
            prmIntent.putParcelableArrayListExtra("RestParameters", tmpRequestParams);
        }
    }

    private void updateModeViews(int prmPosition) {
        // Position 0 is source: the partial button is shown and the consume label highlighted.
        // Position 1 is target: the partial button is hidden and the production label highlighted.
        // Any other position changes nothing.
        switch (prmPosition) {
            case 0:
                this.partialButton.setVisibility(View.VISIBLE);
                highlightLabel(this.consumeLabel);
                unhighlightLabel(this.productionLabel);
                break;
            case 1:
                this.partialButton.setVisibility(View.GONE);
                highlightLabel(this.productionLabel);
                unhighlightLabel(this.consumeLabel);
                break;
            default:
                break;
        }
    }

    private void highlightLabel(TextView pLabel) {
        // The size is in scaled pixels, the TextView default unit; 20 here against 18 in
        // unhighlightLabel marks the active mode.
        pLabel.setTextSize(20);
        pLabel.setTypeface(null, Typeface.BOLD);
    }

    private void unhighlightLabel(TextView pLabel) {
        // Restores the smaller size and normal weight so only one label stands out at a time.
        pLabel.setTextSize(18);
        pLabel.setTypeface(null, Typeface.NORMAL);
    }

    // Reads the product and unit details returned by the target check and opens the unit/amount selection.
    // Returns true when message_56 is shown, whose callback restarts the scan listener.
    private boolean showTargetProductDetails(JSONArray prmReturnValue) {
        try {
            // Expects index 0 to hold the result code, index 1 the item object and index 2 the
            // unit array; a shorter array shows nothing, and the scan listener is not restarted
            // from here.
            if (prmReturnValue.length() >= 3) {
                JSONObject tmpItem = prmReturnValue.getJSONObject(1);
                ProductDetails tmpProductDetails = new ProductDetails();

                // Each field is copied only when its key is present and not JSON null, so
                // ProductDetails keeps its own default otherwise.
                if (!tmpItem.isNull("LSTAMOUNT"))
                    tmpProductDetails.lstAmount = tmpItem.getDouble("LSTAMOUNT");
                if (!tmpItem.isNull("LWHAMOUNT"))
                    tmpProductDetails.lwhAmount = tmpItem.getDouble("LWHAMOUNT");
                if (!tmpItem.isNull("BARCODEKIND"))
                    tmpProductDetails.barcodeKind = (short) tmpItem.getInt("BARCODEKIND");
                if (!tmpItem.isNull("BARCODETYPE"))
                    tmpProductDetails.barcodeType = (short) tmpItem.getInt("BARCODETYPE");
                if (!tmpItem.isNull("CHECKTYPE"))
                    tmpProductDetails.checkType = tmpItem.getInt("CHECKTYPE");
                if (!tmpItem.isNull("AMOUNTISONE"))
                    tmpProductDetails.amountIsOne = tmpItem.getBoolean("AMOUNTISONE");
                if (!tmpItem.isNull("ORDERUOMREF"))
                    tmpProductDetails.orderUomRef = tmpItem.getInt("ORDERUOMREF");
                if (!tmpItem.isNull("BARCODE"))
                    tmpProductDetails.barcode = tmpItem.getString("BARCODE");
                if (!tmpItem.isNull("ITEMCODE"))
                    tmpProductDetails.itemCode = tmpItem.getString("ITEMCODE");
                if (!tmpItem.isNull("ITEMNAME"))
                    tmpProductDetails.itemName = tmpItem.getString("ITEMNAME");

                // A missing or non-array index 2 throws JSONException and ends the method with
                // nothing shown.
                JSONArray tmpUOMArray = prmReturnValue.getJSONArray(2);
                ArrayList<UnitCodeInfo> tmpUnits = new ArrayList<>();

                // One UnitCodeInfo is built per unit object with the same present-and-not-null
                // rule for each key; OAMOUNT fills amount.
                for (int i = 0; i < tmpUOMArray.length(); i++) {

                    JSONObject tmpUOM = tmpUOMArray.getJSONObject(i);

                    UnitCodeInfo tmpUnit = new UnitCodeInfo();

                    if (!tmpUOM.isNull("LOGICALREF")) {
                        tmpUnit.logicalRef = tmpUOM.getInt("LOGICALREF");
                    }

                    if (!tmpUOM.isNull("CODE")) {
                        tmpUnit.code = tmpUOM.getString("CODE");
                    }

                    if (!tmpUOM.isNull("MAINUNIT")) {
                        tmpUnit.mainUnit = (short) tmpUOM.getInt("MAINUNIT");
                    }

                    if (!tmpUOM.isNull("CONVFACT1")) {
                        tmpUnit.convFact1 = tmpUOM.getDouble("CONVFACT1");
                    }

                    if (!tmpUOM.isNull("CONVFACT2")) {
                        tmpUnit.convFact2 = tmpUOM.getDouble("CONVFACT2");
                    }

                    if (!tmpUOM.isNull("ORDERUNIT")) {
                        tmpUnit.orderUnit = tmpUOM.getInt("ORDERUNIT");
                    }

                    if (!tmpUOM.isNull("DEFAULTUNIT")) {
                        tmpUnit.defaultUnit = tmpUOM.getInt("DEFAULTUNIT");
                    }

                    if (!tmpUOM.isNull("OAMOUNT")) {
                        tmpUnit.oAmount = tmpUOM.getDouble("OAMOUNT");
                    }

                    Parcel tmpParcel = Parcel.obtain();
                    tmpUnit.writeToParcel(tmpParcel, 0);
                    tmpParcel.recycle();

                    tmpUnits.add(tmpUnit);
                }

                // The unit and amount dialog opens only when at least one unit came back and the
                // barcode asks for a unit or an amount. The first flag is false, location out is
                // false and no location list is passed. Otherwise message_56 is shown, and closing
                // it restarts the scan listener.
                if (!tmpUnits.isEmpty() && (tmpProductDetails.barcodeKind == BarcodeKind.ASK_UNIT || tmpProductDetails.barcodeType == BarcodeType.ASK_AMOUNT)) {
                    openAmountDialog(false, tmpProductDetails.lstAmount, tmpProductDetails.lwhAmount, tmpProductDetails.barcodeKind, tmpProductDetails.barcodeType, tmpProductDetails.amountIsOne, tmpProductDetails.orderUomRef, printOnComplete, tmpProductDetails.checkType, false, tmpUnits, null, tmpProductDetails.barcode, tmpProductDetails.itemCode, tmpProductDetails.itemName);
                } else {
                    DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(tr.com.zentanex.pronicdeysdroid.R.string.message_56), () -> startScanListener());
                    return true;
                }
            }
        } catch (JSONException e) {
            // A malformed array is only logged; no dialog appears.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void initState() {
    }

    @Override
    public void setLayout() {
        this.setContentView(tr.com.zentanex.pronicdeysdroid.R.layout.activity_itemtransfer_order_detail);
    }

    /**
     * Posts a plain barcode to the source check route and acts on the returned code. Started from
     * onScanConfirmed with the scan result, the partial flag and the label flag, in that order.
     */
    protected class BarcodeCheckSourceTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry prmTaskEntry) {

            // The progressDialog field is shared by all tasks; this dismisses whichever dialog was
            // stored last.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Stays true when scanning should restart at the end. Branches that show a dialog
            // whose close callback restarts the scan listener clear it, so the listener is not
            // started twice.
            boolean tmpResetScanMode = true;
            if (prmTaskEntry.success) {

                final JSONArray tmpReturnValue = (JSONArray) prmTaskEntry.data;
                if (tmpReturnValue != null) {

                    try {

                        // A JSONException here or in any branch skips the rest of the switch but
                        // still reaches the reload and restart at the end.
                        int tmpResultCode = tmpReturnValue.getInt(0);

                        switch (tmpResultCode) {

                            // Case 0: the barcode was accepted by the server.
                            case 0:

                                ArrayList<Integer> tmpRefs = new ArrayList<Integer>();
                                // With ERP transfer on and references at index 1, the transfer
                                // dialog opens for them, and scanRunning is cleared so the early
                                // return below is skipped.
                                if (erpTransferEnabled && tmpReturnValue.length() > 1) {

                                    JSONArray tmpJSonRefArray = tmpReturnValue.getJSONArray(1);

                                    for (int i = 0; i < tmpJSonRefArray.length(); i++) {

                                        int tmpRef = tmpJSonRefArray.getInt(i);
                                        tmpRefs.add(tmpRef);
                                    }

                                    if (tmpRefs.size() > 0)
                                        startErpTransferDialog(tmpRefs);
                                    scanRunning = false;
                                }

                                // Flags that the order lines have changed since the last load;
                                // OrderDetailFillTask clears it after a successful reload.
                                needsRefresh = true;

                                // While a scan is running, the list is not reloaded and the
                                // listener not restarted; the scan is stopped and the method
                                // returns.
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }

                                break;
                            // Cases 11 and 41 carry the item at index 1, its units at index 2 and,
                            // when the array has exactly four elements, candidate locations at
                            // index 3; with fewer than three elements nothing is shown.
                            case 11:
                            case 41:

                                if (tmpReturnValue.length() >= 3) {
                                    JSONObject tmpItem = tmpReturnValue.getJSONObject(1);
                                    ProductDetails tmpProductDetails = new ProductDetails();

                                    // Unlike the target path, this also reads LOCATIONOUT, which
                                    // is handed to onScanConfirmedWithUnits.
                                    if (!tmpItem.isNull("BARCODEKIND"))
                                        tmpProductDetails.barcodeKind = (short) tmpItem.getInt("BARCODEKIND");
                                    if (!tmpItem.isNull("BARCODETYPE"))
                                        tmpProductDetails.barcodeType = (short) tmpItem.getInt("BARCODETYPE");
                                    if (!tmpItem.isNull("LSTAMOUNT"))
                                        tmpProductDetails.lstAmount = tmpItem.getDouble("LSTAMOUNT");
                                    if (!tmpItem.isNull("LWHAMOUNT"))
                                        tmpProductDetails.lwhAmount = tmpItem.getDouble("LWHAMOUNT");
                                    if (!tmpItem.isNull("AMOUNTISONE"))
                                        tmpProductDetails.amountIsOne = tmpItem.getBoolean("AMOUNTISONE");
                                    if (!tmpItem.isNull("CHECKTYPE"))
                                        tmpProductDetails.checkType = tmpItem.getInt("CHECKTYPE");
                                    if (!tmpItem.isNull("LOCATIONOUT"))
                                        tmpProductDetails.locationOut = tmpItem.getBoolean("LOCATIONOUT");
                                    if (!tmpItem.isNull("ORDERUOMREF"))
                                        tmpProductDetails.orderUomRef = tmpItem.getInt("ORDERUOMREF");
                                    if (!tmpItem.isNull("BARCODE"))
                                        tmpProductDetails.barcode = tmpItem.getString("BARCODE");
                                    if (!tmpItem.isNull("ITEMCODE"))
                                        tmpProductDetails.itemCode = tmpItem.getString("ITEMCODE");
                                    if (!tmpItem.isNull("ITEMNAME"))
                                        tmpProductDetails.itemName = tmpItem.getString("ITEMNAME");

                                    JSONArray tmpUOMArray = tmpReturnValue.getJSONArray(2);
                                    ArrayList<UnitCodeInfo> tmpUnits = new ArrayList<>();

                                    for (int i = 0; i < tmpUOMArray.length(); i++) {

                                        JSONObject tmpUOM = tmpUOMArray.getJSONObject(i);

                                        UnitCodeInfo tmpUnit = new UnitCodeInfo();

                                        if (!tmpUOM.isNull("LOGICALREF")) {
                                            tmpUnit.logicalRef = tmpUOM.getInt("LOGICALREF");
                                        }

                                        if (!tmpUOM.isNull("CODE")) {
                                            tmpUnit.code = tmpUOM.getString("CODE");
                                        }

                                        if (!tmpUOM.isNull("MAINUNIT")) {
                                            tmpUnit.mainUnit = (short) tmpUOM.getInt("MAINUNIT");
                                        }

                                        if (!tmpUOM.isNull("CONVFACT1")) {
                                            tmpUnit.convFact1 = tmpUOM.getDouble("CONVFACT1");
                                        }

                                        if (!tmpUOM.isNull("CONVFACT2")) {
                                            tmpUnit.convFact2 = tmpUOM.getDouble("CONVFACT2");
                                        }

                                        if (!tmpUOM.isNull("ORDERUNIT")) {
                                            tmpUnit.orderUnit = tmpUOM.getInt("ORDERUNIT");
                                        }

                                        if (!tmpUOM.isNull("DEFAULTUNIT")) {
                                            tmpUnit.defaultUnit = tmpUOM.getInt("DEFAULTUNIT");
                                        }

                                        if (!tmpUOM.isNull("OAMOUNT")) {
                                            tmpUnit.oAmount = tmpUOM.getDouble("OAMOUNT");
                                        }

                                        Parcel tmpParcel = Parcel.obtain();
                                        tmpUnit.writeToParcel(tmpParcel, 0);
                                        tmpParcel.recycle();

                                        tmpUnits.add(tmpUnit);
                                    }

                                    // The location list stays empty unless index 3 exists; when it
                                    // does, a placeholder with logicalRef -1 and the code
                                    // "Seçiniz.." comes first, so real locations start at position
                                    // 1.
                                    ArrayList<LocationInfo> tmpLocationList = new ArrayList<>();
                                    if (tmpReturnValue.length() == 4) {
                                        JSONArray tmpLocationArray = tmpReturnValue.getJSONArray(3);

                                        LocationInfo tmpAllLocation = new LocationInfo();
                                        tmpAllLocation.logicalRef = -1;
                                        tmpAllLocation.code = "Seçiniz..";


                                        tmpLocationList.add(tmpAllLocation);

                                        for (int i = 0; i < tmpLocationArray.length(); i++) {

                                            JSONObject tmpLocation = tmpLocationArray.getJSONObject(i);

                                            LocationInfo tmpLocationInfo = new LocationInfo();

                                            if (!tmpLocation.isNull("LOGICALREF")) {
                                                tmpLocationInfo.logicalRef = tmpLocation.getInt("LOGICALREF");
                                            }

                                            if (!tmpLocation.isNull("CODE")) {
                                                tmpLocationInfo.code = tmpLocation.getString("CODE");
                                            }

                                            if (!tmpLocation.isNull("BARCODE")) {
                                                tmpLocationInfo.barcode = tmpLocation.getString("BARCODE");
                                            }

                                            if (!tmpLocation.isNull("AMOUNT")) {
                                                tmpLocationInfo.amount = tmpLocation.getDouble("AMOUNT");
                                            }

                                            Parcel tmpParcel = Parcel.obtain();
                                            tmpLocationInfo.writeToParcel(tmpParcel, 0);
                                            tmpParcel.recycle();

                                            tmpLocationList.add(tmpLocationInfo);
                                        }
                                    }

                                    // Opens the unit dialog when units exist and any of these
                                    // hold: the barcode asks for a unit; partial mode is on and
                                    // lstAmount is above zero; or the barcode asks for an amount
                                    // and either lstAmount is above zero or there is at least one
                                    // real location. Example: ASK_AMOUNT with lstAmount 0 and two
                                    // locations gives a list of three entries, and 3 > 1 opens the
                                    // dialog; with no index 3 the list is empty and message_56
                                    // appears.
                                    if (!tmpUnits.isEmpty() && (tmpProductDetails.barcodeKind == BarcodeKind.ASK_UNIT || (partialController.isPartial() && tmpProductDetails.lstAmount > 0) || (tmpProductDetails.barcodeType == BarcodeType.ASK_AMOUNT && (tmpProductDetails.lstAmount > 0 || tmpLocationList.size() > 1)))) {
                                        openAmountDialog(true, tmpProductDetails.lstAmount, tmpProductDetails.lwhAmount, tmpProductDetails.barcodeKind, tmpProductDetails.barcodeType, tmpProductDetails.amountIsOne, tmpProductDetails.orderUomRef, printOnComplete, tmpProductDetails.checkType, tmpProductDetails.locationOut, tmpUnits, tmpLocationList, tmpProductDetails.barcode, tmpProductDetails.itemCode, tmpProductDetails.itemName);
                                    } else {
                                        tmpResetScanMode = false;
                                        DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(tr.com.zentanex.pronicdeysdroid.R.string.message_56), () -> startScanListener());
                                    }
                                }
                                break;
                            // Case 5 opens item selection pre-filled with the scanned barcode.
                            case 5:

                                openItemSelectionWithBarcode(scanResult.barcode);
                                break;

                            // Case 92 hands ITEMREF and VARIANTREF to the barcode mode controller;
                            // a missing key throws and is caught below.
                            case 92:

                                JSONObject tmpBarcodeObject = tmpReturnValue.getJSONObject(1);
                                int tmpItemRef = tmpBarcodeObject.getInt("ITEMREF");
                                int tmpVariantRef = tmpBarcodeObject.getInt("VARIANTREF");

                                barcodeModeController.selectItemVariant(tmpItemRef, tmpVariantRef);
                                break;
                            // Case 120 selects the order line of the returned item and variant.
                            case 120:
                                JSONObject tmpAddObject = tmpReturnValue.getJSONObject(1);
                                int tmpItemRef2 = tmpAddObject.getInt("ITEMREF");
                                int tmpVariantRef2 = tmpAddObject.getInt("VARIANTREF");
                                selectOrderLine(tmpItemRef2, tmpVariantRef2);
                                break;

                            // Any other code is shown as an error by its number; closing the error
                            // restarts the scan listener.
                            default:

                                tmpResetScanMode = false;
                                DialogHelper.showResultDialogThen(hostActivity, tmpResultCode, () -> startScanListener());
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


            } else if (prmTaskEntry.message != null) {
                // A failed call with a message shows a warning whose close callback restarts
                // scanning. A failure without a message shows nothing and falls through to the
                // reload and restart.
                tmpResetScanMode = false;
                DialogHelper.showMessageWithAction(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, prmTaskEntry.message, () -> startScanListener());
            }

            // Every path that does not return early reloads the lines for the current mode.
            reloadOrderLines();
            if (tmpResetScanMode) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... prmParams) {

            // Casts by position, so callers must pass exactly a ScanResult and two Booleans.
            ScanResult tmpScanResult = (ScanResult) prmParams[0];
            boolean tmpIsPartial = (boolean) prmParams[1];
            boolean tmpPrintLabel = (boolean) prmParams[2];

            // Any exception from the post is logged and this freshly built entry is returned
            // instead, with the exception text as its message, which onPostExecute shows.
            ConfigEntry tmpEntry = new ConfigEntry();
            try {

                tmpEntry = ApiClient.postForm("itemtransferorder/barcodechecksource", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("itorderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("barcode", tmpScanResult.barcode),
                        new NameValue("ispartial", Boolean.toString(tmpIsPartial)),
                        new NameValue("partialAmount", tmpScanResult.amount),
                        new NameValue("partialUomref", tmpScanResult.uomRef),
                        new NameValue("partialConvfact1", tmpScanResult.convFact1),
                        new NameValue("partialConvfact2", tmpScanResult.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", tmpScanResult.specode),
                        new NameValue("packetunlink", Boolean.toString(true)),
                        new NameValue("isLocation", Boolean.toString(tmpPrintLabel)),
                        new NameValue("locationcode", tmpScanResult.locationCode),
                        new NameValue("selectedItemref", tmpScanResult.itemRef == null ? "null" : Integer.toString(tmpScanResult.itemRef)),
                        new NameValue("selectedVariantref", tmpScanResult.variantRef == null ? "null" : Integer.toString(tmpScanResult.variantRef))});

            } catch (Exception e) {
                e.printStackTrace();
                tmpEntry.message = e.toString();
            }

            return tmpEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.loading), hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.please_wait), true, false);
        }
    }

    /**
     * Posts a packet barcode to the packet source check route; code 80 lists the barcodes that
     * failed inside the packet.
     */
    protected class PacketBarcodeCheckSourceTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry prmTaskEntry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean tmpResetScanMode = true;
            if (prmTaskEntry.success) {

                final JSONArray tmpReturnValue = (JSONArray) prmTaskEntry.data;
                if (tmpReturnValue != null) {

                    try {

                        int tmpResultCode = tmpReturnValue.getInt(0);

                        switch (tmpResultCode) {

                            // Case 0 is handled exactly as in the plain source check: optional ERP
                            // transfer, refresh flag and early stop while a scan runs.
                            case 0:

                                ArrayList<Integer> tmpRefs = new ArrayList<Integer>();
                                if (erpTransferEnabled && tmpReturnValue.length() > 1) {

                                    JSONArray tmpJSonRefArray = tmpReturnValue.getJSONArray(1);

                                    for (int i = 0; i < tmpJSonRefArray.length(); i++) {

                                        int tmpRef = tmpJSonRefArray.getInt(i);
                                        tmpRefs.add(tmpRef);
                                    }

                                    if (tmpRefs.size() > 0)
                                        startErpTransferDialog(tmpRefs);
                                    scanRunning = false;
                                }

                                needsRefresh = true;

                                if (scanRunning) {

                                    launchBarcodeScan();
                                    return;
                                }

                                break;

                            case 80:

                                // Case 80 needs exactly two elements: the code and an array of
                                // BARCODE and RESULT pairs, which showBarcodeErrors lists against
                                // the scanned barcode. Any other length shows nothing.
                                if (tmpReturnValue.length() == 2) {
                                    JSONArray tmpJSonResultArray = tmpReturnValue.getJSONArray(1);
                                    ArrayList<BarcodeResult> tmpBarcodeResults = new ArrayList<BarcodeResult>();
                                    for (int i = 0; i < tmpJSonResultArray.length(); i++) {

                                        JSONObject tmpBarcodeResult = tmpJSonResultArray.getJSONObject(i);

                                        BarcodeResult tmpResult = new BarcodeResult();
                                        tmpResult.barcode = tmpBarcodeResult.getString("BARCODE");
                                        tmpResult.result = tmpBarcodeResult.getInt("RESULT");
                                        tmpBarcodeResults.add(tmpResult);
                                    }

                                    showBarcodeErrors(tmpBarcodeResults, scanResult.barcode);
                                }
                                break;

                            default:
                                tmpResetScanMode = false;
                                DialogHelper.showResultDialogThen(hostActivity, tmpResultCode, () -> startScanListener());
                                break;

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (prmTaskEntry.message != null) {
                tmpResetScanMode = false;
                DialogHelper.showMessageWithAction(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, prmTaskEntry.message, () -> startScanListener());
            }

            reloadOrderLines();
            if (tmpResetScanMode) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... prmParams) {

            // Only the scan result is passed to this task.
            ScanResult tmpScanResult = (ScanResult) prmParams[0];

            ConfigEntry tmpEntry = new ConfigEntry();
            try {

                // The packet test is repeated here; when it does not hold, no request is made and
                // the default entry is returned.
                if (tmpScanResult.barcode.startsWith("PK") || tmpScanResult.barcode.startsWith("PL") || (barcodeModeController.getMode() == BarcodeMode.Packet))
                    tmpEntry = ApiClient.postForm("itemtransferorder/packetbarcodechecksource", new NameValue[]{
                            new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                            new NameValue("itorderficheref", Integer.toString(orderFicheRef)),
                            new NameValue("barcode", tmpScanResult.barcode),
                            new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),});

            } catch (Exception e) {
                e.printStackTrace();
                tmpEntry.message = e.toString();
            }

            return tmpEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared progress dialog reference; onPostExecute dismisses whatever the
            // field holds at that point.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.loading), hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.please_wait), true, false);
        }
    }

    /**
     * Target mode check for a scanned barcode; unlike the source check it sends no partial,
     * packet, location or label parameters.
     */
    protected class BarcodeCheckTargetTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry prmTaskEntry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean tmpResetScanMode = true;
            if (prmTaskEntry.success) {

                final JSONArray tmpReturnValue = (JSONArray) prmTaskEntry.data;
                if (tmpReturnValue != null) {

                    try {

                        int tmpResultCode = tmpReturnValue.getInt(0);

                        switch (tmpResultCode) {

                            // Case 0 is handled as in the source check.
                            case 0:

                                ArrayList<Integer> tmpRefs = new ArrayList<Integer>();
                                if (erpTransferEnabled && tmpReturnValue.length() > 1) {

                                    JSONArray tmpJSonRefArray = tmpReturnValue.getJSONArray(1);

                                    for (int i = 0; i < tmpJSonRefArray.length(); i++) {

                                        int tmpRef = tmpJSonRefArray.getInt(i);
                                        tmpRefs.add(tmpRef);
                                    }

                                    if (tmpRefs.size() > 0)
                                        startErpTransferDialog(tmpRefs);
                                    scanRunning = false;
                                }

                                needsRefresh = true;

                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }

                                break;

                            // Case 5 opens item selection with the scanned barcode.
                            case 5:

                                openItemSelectionWithBarcode(scanResult.barcode);
                                break;

                            // Case 11 hands the whole array to showTargetProductDetails, which
                            // opens the unit dialog without locations.
                            case 11:

                                tmpResetScanMode = !showTargetProductDetails(tmpReturnValue);
                                break;

                            // Case 41 goes to handleTargetResult41, which receives nothing from
                            // the response.
                            case 41:

                                openLocationDialog();
                                break;

                            // Case 120 selects the order line of the returned item and variant.
                            case 120:

                                JSONObject tmpAddObject = tmpReturnValue.getJSONObject(1);
                                int tmpItemRef = tmpAddObject.getInt("ITEMREF");
                                int tmpVariantRef = tmpAddObject.getInt("VARIANTREF");
                                selectOrderLine(tmpItemRef, tmpVariantRef);
                                break;

                            default:
                                tmpResetScanMode = false;
                                DialogHelper.showResultDialogThen(hostActivity, tmpResultCode, () -> startScanListener());
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (prmTaskEntry.message != null) {
                tmpResetScanMode = false;
                DialogHelper.showMessageWithAction(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, prmTaskEntry.message, () -> startScanListener());
            }

            // As in the other check tasks, the lines are reloaded on every path that did not
            // return early.
            reloadOrderLines();
            if (tmpResetScanMode) {
                startScanListener();
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... prmParams) {

            // Only the scan result is passed; the other fields come from shared state at request
            // time.
            ScanResult tmpScanResult = (ScanResult) prmParams[0];

            ConfigEntry tmpEntry = new ConfigEntry();
            try {

                tmpEntry = ApiClient.postForm("itemtransferorder/barcodechecktarget", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("itorderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("barcode", tmpScanResult.barcode),
                        new NameValue("partialAmount", tmpScanResult.amount),
                        new NameValue("partialUomref", tmpScanResult.uomRef),
                        new NameValue("partialConvfact1", tmpScanResult.convFact1),
                        new NameValue("partialConvfact2", tmpScanResult.convFact2),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("eanSpecode", tmpScanResult.specode),
                        new NameValue("selectedItemref", tmpScanResult.itemRef == null ? "null" : Integer.toString(tmpScanResult.itemRef)),
                        new NameValue("selectedVariantref", tmpScanResult.variantRef == null ? "null" : Integer.toString(tmpScanResult.variantRef))});

            } catch (Exception e) {
                e.printStackTrace();
                tmpEntry.message = e.toString();
            }

            return tmpEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.loading), hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.please_wait), true, false);
        }
    }

    /**
     * Loads the order lines for the mode passed as its parameter and binds them to the list view.
     */
    protected class OrderDetailFillTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry prmTaskEntry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Stops the pull-to-refresh spinner started by the swipe gesture.
            refreshLayout.setRefreshing(false);

            if (prmTaskEntry.success) {

                // The list is replaced before parsing, so a JSONException midway leaves only the
                // lines read so far; a failed call keeps the old list.
                orderLines = new ArrayList<OrderLine>();
                final JSONArray tmpReturnValue = (JSONArray) prmTaskEntry.data;
                if (tmpReturnValue != null) {
                    try {

                        for (int i = 0; i < tmpReturnValue.length(); i++) {

                            OrderLine tmpOrderLine = new OrderLine();
                            JSONObject tmpObject = tmpReturnValue.getJSONObject(i);

                            // Each key is read only when present and not null; the raw JSON object
                            // is kept on the line as well.
                            if (!tmpObject.isNull("ORDERLINEREF")) {
                                tmpOrderLine.orderLineRef = tmpObject.getInt("ORDERLINEREF");
                            }

                            if (!tmpObject.isNull("ITEMREF")) {
                                tmpOrderLine.itemRef = tmpObject.getInt("ITEMREF");
                            }

                            if (!tmpObject.isNull("VARIANTREF")) {
                                tmpOrderLine.variantRef = tmpObject.getInt("VARIANTREF");
                            }

                            if (!tmpObject.isNull("CODE")) {
                                tmpOrderLine.code = tmpObject.getString("CODE");
                            }

                            tmpOrderLine.json = tmpObject;

                            orderLines.add(tmpOrderLine);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Binding a new adapter clears any row selection, so the index is reset to match.
                selectedIndex = -1;
                JsonDetailAdapter tmpJsonDetailAdapter = new JsonDetailAdapter(hostActivity, tr.com.zentanex.pronicdeysdroid.R.layout.adapter_order_listview, orderLines, listViewSettings);
                detailListView.setAdapter(tmpJsonDetailAdapter);

                hideKeyboard();

                // The lines are current again until the next scan or delete sets the flag.
                needsRefresh = false;

            } else if (prmTaskEntry.message != null) {
                DialogHelper.showMessage(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, prmTaskEntry.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... prmParams) {

            // The trcode comes from the parameter rather than the field, so a mode switch after
            // the task starts does not change the request.
            int tmpMode = (int) prmParams[0];
            ConfigEntry tmpEntry = new ConfigEntry();
            try {

                // reccount is 0 when show-all is checked and AppSettings.pageSize
                // otherwise.
                tmpEntry = ApiClient.postForm("order/detailfillwithtrcode", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("ordref", Integer.toString(orderFicheRef)),
                        new NameValue("trcode", Integer.toString(tmpMode)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("reccount", Integer.toString(showAllItems ? 0 : AppSettings.pageSize)),
                        new NameValue("listViewName", listViewName)

                });

            } catch (Exception e) {
                e.printStackTrace();
                tmpEntry.message = e.toString();
            }

            return tmpEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The check and delete tasks start this reload after dismissing their own dialog, so
            // this new dialog takes over the shared field.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.loading), hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.please_wait), true, false);

        }
    }

    /**
     * Deletes a packet barcode; the mode is read from the field at request time and sent as
     * trcode.
     */
    protected class PacketBarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(String... prmBarcode) {

            ConfigEntry tmpEntry = new ConfigEntry();
            try {

                tmpEntry = ApiClient.postForm("itemtransferorder/packetbarcodedelete", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("itorderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("trcode", Integer.toString(mode)),
                        new NameValue("barcode", prmBarcode[0]),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                });

            } catch (Exception e) {
                e.printStackTrace();
                tmpEntry.message = e.toString();
            }

            return tmpEntry;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry prmTaskEntry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean tmpResetScanMode = true;
            if (prmTaskEntry.success) {

                // Filled only for code 80, from the second element of the response.
                ArrayList<BarcodeResult> tmpBarcodeResults = new ArrayList<BarcodeResult>();
                JSONArray tmpReturnValue = (JSONArray) prmTaskEntry.data;
                if (tmpReturnValue != null) {

                    try {

                        int tmpValue = tmpReturnValue.getInt(0);

                        switch (tmpValue) {

                            case 0:

                                needsRefresh = true;
                                // A single Cancel falls back to None after one successful delete.
                                // ContinuousCancel stays on, and while a scan is running it stops
                                // the scan and returns without reloading.
                                if (cancelController.getMode() == CancelMode.Cancel) {
                                    cancelController.setMode(CancelMode.None);
                                } else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }

                                break;

                            case 80:

                                // Code 80 expects exactly the code and an array of BARCODE and
                                // RESULT pairs; any other length shows nothing.
                                if (tmpReturnValue.length() == 2) {
                                    JSONArray tmpJSonResultArray = tmpReturnValue.getJSONArray(1);

                                    for (int i = 0; i < tmpJSonResultArray.length(); i++) {

                                        JSONObject tmpBarcodeResult = tmpJSonResultArray.getJSONObject(i);

                                        BarcodeResult tmpResult = new BarcodeResult();
                                        tmpResult.barcode = tmpBarcodeResult.getString("BARCODE");
                                        tmpResult.result = tmpBarcodeResult.getInt("RESULT");
                                        tmpBarcodeResults.add(tmpResult);
                                    }

                                    showBarcodeErrors(tmpBarcodeResults, scanResult.barcode);
                                }
                                break;

                            default:
                                tmpResetScanMode = false;
                                DialogHelper.showResultDialogThen(hostActivity, tmpValue, () -> startScanListener());
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (prmTaskEntry.message != null) {
                tmpResetScanMode = false;
                DialogHelper.showMessageWithAction(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, prmTaskEntry.message, () -> startScanListener());
            }

            // Every path that did not return early reloads the lines and, unless a dialog took
            // over, restarts scanning.
            reloadOrderLines();
            if (tmpResetScanMode) {
                startScanListener();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.loading), hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.please_wait), true, false);
        }
    }

    /**
     * Deletes a plain barcode; the response is a single value rather than an array.
     */
    protected class BarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(String... prmBarcode) {

            // The item and variant references come from the activity's current scanResult, not
            // from the barcode argument.
            ConfigEntry tmpEntry = new ConfigEntry();
            try {

                tmpEntry = ApiClient.postForm("itemtransferorder/barcodedelete", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("itorderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("trcode", Integer.toString(mode)),
                        new NameValue("barcode", prmBarcode[0]),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                });

            } catch (Exception e) {
                e.printStackTrace();
                tmpEntry.message = e.toString();
            }

            return tmpEntry;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry prmTaskEntry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean tmpResetScanMode = true;
            if (prmTaskEntry.success) {

                final Object tmpReturnValue = prmTaskEntry.data;
                if (tmpReturnValue != null) {

                    // The result's text is parsed as a whole number, so the server must return a
                    // bare code on this route.
                    int tmpValue = Integer.parseInt(tmpReturnValue.toString());
                    switch (tmpValue) {

                        // Case 0 follows the same cancel mode rules as the packet delete.
                        case 0:

                            needsRefresh = true;
                            if (cancelController.getMode() == CancelMode.Cancel) {
                                cancelController.setMode(CancelMode.None);
                            } else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
                                launchBarcodeScan();
                                return;
                            }

                            break;

                        // Case 5 opens item selection with scanResult.barcode.
                        case 5:

                            openItemSelectionWithBarcode(scanResult.barcode);
                            break;

                        default:

                            tmpResetScanMode = false;
                            DialogHelper.showResultDialogThen(hostActivity, tmpValue, () -> startScanListener());
                            break;

                    }
                }

            } else if (prmTaskEntry.message != null) {

                tmpResetScanMode = false;
                DialogHelper.showMessageWithAction(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, prmTaskEntry.message, () -> startScanListener());
            }

            reloadOrderLines();
            if (tmpResetScanMode) {
                startScanListener();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.loading), hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.please_wait), true, false);
        }
    }

    /**
     * Marks the whole order completed; started only from the complete dialog.
     */
    protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry prmTaskEntry) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (prmTaskEntry.success) {

                Object tmpReturnValue = prmTaskEntry.data;
                if (tmpReturnValue != null) {

                    int tmpValue = Integer.parseInt(tmpReturnValue.toString());
                    // Code 0 returns ResultCodes.SUCCESS with the intent that launched this screen
                    // and closes it; any other code shows an error and keeps the screen open.
                    if (tmpValue == 0) {

                        setResult(ResultCodes.SUCCESS, hostActivity.getIntent());
                        finish();

                    } else {
                        DialogHelper.showResultDialog(hostActivity, tmpValue);
                    }

                }

            } else if (prmTaskEntry.message != null) {
                // A failed call with a message shows a warning and the screen stays open; without
                // a message nothing is shown.
                DialogHelper.showMessage(hostActivity, tr.com.zentanex.pronicdeysdroid.R.string.warning, prmTaskEntry.message);
            }
        }

        @Override
        protected ConfigEntry doInBackground(Object... prmParams) {

            ConfigEntry tmpEntry = new ConfigEntry();
            try {

                // Sends OrderStatus.COMPLETED as the new status for the current order fiche.
                tmpEntry = ApiClient.postForm("itemtransferorder/statusupdate", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("itorderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("status", Integer.toString(OrderStatus.COMPLETED)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                });

            } catch (Exception e) {
                e.printStackTrace();
                tmpEntry.message = e.toString();
            }

            return tmpEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.loading), hostActivity.getResources().getString(tr.com.zentanex.pronicdeysdroid.R.string.please_wait), true, false);
        }
    }

    /**
     * Keeps the source or target mode for the seek bar; a new controller starts in source mode.
     */
    protected class ModeController {

        private int mode;

        public ModeController() {
            setSourceMode();
        }

        public int getMode() {
            return this.mode;
        }

        /**
         * 0 selects source and 1 selects target; any other value keeps the current mode but still
         * resets cancel mode and dismisses the progress dialog.
         */
        public void setMode(int prmMode) {
            switch (prmMode) {
                case 0:
                    setSourceMode();
                    break;
                case 1:
                    setTargetMode();
                    break;
            }

            // Switching modes always leaves cancel mode, so a cancel armed in one mode does not
            // carry over to deletes in the other.
            cancelController.setMode(CancelMode.None);
            // Also dismisses whatever progress dialog the shared field holds at the moment of the
            // switch.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        public void setSourceMode() {
            this.mode = CheckTypes.SOURCE;
        }

        public void setTargetMode() {
            this.mode = CheckTypes.TARGET;
        }
    }
}
