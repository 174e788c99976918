/*
 * Runs the screen for one order's lines. It reads the order header from the launching intent,
 * loads the list's column design in the background and, once columns exist, posts order/detailfill
 * and rebuilds the list from its JSON rows. Barcodes from the Enter key, the hardware scanner
 * callback and the camera result all go through processScannedCode, which builds a ScanResult and
 * either hands it to the subclass's check route or, in cancel mode, posts order/barcodedelete.
 * CheckTask turns each numeric reply into a follow-up dialog, and onActivityResult uses that
 * dialog's result to fill in the same ScanResult and confirm it again. The partial, cancel and
 * barcode modes, the location and packet locks and the item/variant preset are fields shared by
 * the controllers, the tasks and the dialogs, and onCreate fixes the order in which they are set
 * up.
 */
package app.order.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.adapters.JsonDetailAdapter;
import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.constants.ResultCodes2;
import app.model.Invoice;
import app.model.Setting;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeMode;
import app.orders.enums.BarcodeType;
import app.orders.enums.CancelMode;
import app.orders.enums.OrderStatus;
import app.orders.enums.ScanMode;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.LocationInfo;
import app.orders.model.OrderLine;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.BarcodeDetailDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.EnterDispatchNoActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErpTransferExtensionDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemLocationDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemLocationsDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemWarehouseDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.LocationDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemImageListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.MultiBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderQualityControl.OrderQualityControlImageListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderRotaByFefoFifoDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderRotaDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderRotaForPacketBarcodesDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderRotaForReservedBarcodesDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.PacketDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.UnitTotalsDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.Vehicle.VehicleListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * TR
 * Sipariş detaylarının gösterildiği ve barkod okutulduğu ekranların temel aktivitesidir.
 *
 * Base screen for one order's lines (buying, general, production and sales details); the planned
 * twin is app.barcode.base.PlannedBaseOrderDetailActivity. Subclasses name the list design,
 * read their settings, and post each scan to their own check route in onScanConfirmed; the base
 * reads the order header from the launching intent, fills the lines from order/detailfill,
 * takes barcodes from the Enter key, the hardware scanner and the camera, keeps the partial,
 * cancel and barcode modes, opens the dialogs and completes the order.
 */
public abstract class OrderDetailBaseActivity extends BaseScanActivity {

    /**
     * Order header taken from the launching intent by readIntentExtras, except vehicleRef, which
     * only a vehicle list result sets and TransRefUpdateTask sends as transref. Each int defaults
     * to 0 when its extra is missing.
     */
    protected int orderFicheRef, stFicheRef, clientRef, branch, sourceIndex, titleId, vehicleRef;
    /**
     * lockedLocation and packetBarcode hold the current locks that processScannedCode copies into
     * each scan; refreshLocationButton and refreshPacketButton keep them and their buttons in
     * step. subItemName is added to the title only while listType is Sub.
     */
    protected String ficheNo, groupCode, plate, lockedLocation, packetBarcode, subItemName;
    /**
     * Design name sent both to DesignLoader.fetchDesign and as listViewName to order/detailfill.
     * If initData leaves it null, both receive null.
     */
    protected String listViewName;
    /**
     * Columns parsed from the design. If this list is empty, LoadSettingsTask never fills the
     * lines; a later swipe or reload still does.
     */
    protected ArrayList<Invoice> listViewSettings;
    /**
     * Rebuilt from scratch by every successful DetailFillTask. It stays null until the first fill,
     * which is why selectOrderLine checks it for null.
     */
    protected ArrayList<OrderLine> orderLines;
    /**
     * Only Main and Sub are tested here. Sub makes updateTitle append subItemName.
     */
    protected ScanMode listType = ScanMode.Main;
    /** -1 while no row is selected. */
    protected int selectedIndex = -1, selectedOrderLineRef, parameterRef;
    /**
     * needsRefresh is set after a successful check or delete that relaunches the camera instead of
     * reloading; the camera result branch of onActivityResult then reloads, and DetailFillTask
     * clears the flag. locationLocked and packetLocked decide whether the lock buttons show and
     * whether scans take the locked values.
     */
    protected boolean showAllItems, needsRefresh, locationLocked, packetLocked;
    /** The item/variant preset that a code-92 answer sets; copied into every new ScanResult. */
    protected Integer itemRefFilter, variantRefFilter;
    /**
     * sortEnabled makes a code-0 check reply open the ERP transfer dialog for the returned line
     * refs, and it is also sent to the rota dialogs as ErpTransferExtensionValueEntryParam.
     * printEnabled adds the Print button to the complete dialog.
     */
    protected boolean printOnComplete, printEnabled, sortEnabled, gs1128Enabled;
    /**
     * Visibility of each options menu item, read once in onCreateOptionsMenu. Changing a flag
     * later has no effect until the menu is built again.
     */
    protected boolean barcodeEnabled, multiBarcodeEnabled, enterDispatchEnabled, locationAmountEnabled,
            warehouseAmountEnabled, unitTotalsEnabled, priceTotalsEnabled, orderRotaEnabled,
            orderRotaFefoFifoEnabled, orderRotaReservedEnabled, orderRotaPacketEnabled, itemLocationsEnabled,
            qualityControlEnabled, vehicleListEnabled, erpTransferEnabled, addItemEnabled, printPacketEnabled;
    /**
     * Stored visibilities, applied to the four buttons only inside initControllers. A setter
     * called after that point changes the field but not the button, so subclasses must call the
     * setters from initData or initState.
     */
    protected int completeVisibility = View.VISIBLE, partialVisibility = View.VISIBLE,
            cancelVisibility = View.VISIBLE, subVisibility = View.VISIBLE;

    /**
     * Set to InputType.TYPE_NULL so that no soft keyboard opens and scanner keystrokes arrive as
     * key events. A real tap switches it to text input until hideKeyboard reverts it.
     */
    protected EditText barcodeEditText;
    protected TextView barcodeModeTextView;
    protected CheckBox showAllCheckBox;
    /**
     * completeButton is bound to R.id.complateButton in findViews.
     */
    protected Button readModeButton, completeButton, partialButton, cancelButton, subButton, backButton;
    protected Button lockLocationButton, lockPacketButton;
    /**
     * Row positions in this list index orderLines directly, because the adapter is built from that
     * list.
     */
    protected ListView detailListView;
    /**
     * A pull-to-refresh calls reloadOrderLines; DetailFillTask stops the spinner whether the
     * request succeeds or fails.
     */
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Created in initControllers; each one writes to views, so they are null until findViews and
     * initControllers have run.
     */
    protected PartialController partialController;
    protected CancelController cancelController;
    protected BarcodeModeController barcodeModeController;
    /**
     * The barcode being processed. Each new scan replaces it, and the dialog results in
     * onActivityResult apply to it only while it is non-null.
     */
    protected ScanResult scanResult;
    /** The line that a code-120 answer selects once the lines have reloaded. */
    private Integer pendingItemRef, pendingVariantRef;

    /** Sets listViewName. */
    protected abstract void initData();

    /** Posts the scan held in scanResult to the screen's check route. */
    protected abstract void onScanConfirmed(boolean isPartial, boolean isLocation);

    /** Sets parameterRef, which CompleteOrderTask sends. */
    protected void initState() {
    }

    /**
     * Called from onActivityResult for a customer barcode result with a positive LabelAmount,
     * after amount, expiry date and specode have been written into scanResult. The base does
     * nothing.
     */
    protected void onLabelConfirmed(boolean isPartial, boolean isLocation) {
    }

    /**
     * Hook for the screen's own extras. It is called for the barcode detail and multi barcode
     * dialogs, and through putOrderFicheExtras for every rota dialog.
     */
    protected void putActivityExtras(Intent intent) {
    }

    /**
     * Runs before pairBarcodeParameters, so a subclass must put a "RestParameters" list here for
     * the barcode pairing to have anything to edit.
     */
    protected void putMultiBarcodeExtras(Intent intent) {
    }

    /**
     * Receives the item selection dialog's answer. Any missing extra arrives as 0, including the
     * amount and both conversion factors.
     */
    protected void onItemAmountSelected(int itemref, int variantref, int usref, int uomref, double amount, double convfact1, double convfact2) {
    }

    /**
     * Every menu item is shown unless its flag is off; the rota, vehicle, ERP-transfer and add-item
     * items are off until a subclass turns them on.
     */
    protected void initMenuFlags() {
        // An override that does not call super leaves every one of these flags false and hides the
        // matching menu items.
        barcodeEnabled = true;
        multiBarcodeEnabled = true;
        enterDispatchEnabled = true;
        locationAmountEnabled = true;
        warehouseAmountEnabled = true;
        unitTotalsEnabled = true;
        priceTotalsEnabled = true;
        itemLocationsEnabled = true;
        qualityControlEnabled = true;
    }

    /** GS1-128 input is on when the parameter is 1; subclasses turn it off. */
    protected void enableGs1128() {
        // Runs before initControllers in onCreate, so BarcodeModeController's constructor, the
        // GS1128 switch step and the hint all see the final value.
        gs1128Enabled = ParameterCache.getParameter(ResultCodes.useGs1128) == 1;
    }

    protected void setCompleteVisibility(int visibility) {
        completeVisibility = visibility;
    }

    protected void setPartialVisibility(int visibility) {
        partialVisibility = visibility;
    }

    protected void setCancelVisibility(int visibility) {
        cancelVisibility = visibility;
    }

    protected void setSubVisibility(int visibility) {
        subVisibility = visibility;
    }

    /**
     * Önceki ekrandan açılırken gönderilen sipariş bilgilerini okur.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        // Stored in the inherited scanMode, which is later sent as moduleref or Moduleref to the
        // server and to dialogs. It is 0 when the extra is missing.
        scanMode = intent.getIntExtra("Moduleref", 0);
        titleId = intent.getIntExtra("TitleId", 0);
        orderFicheRef = intent.getIntExtra("Orderficheref", 0);
        stFicheRef = intent.getIntExtra("Stficheref", 0);
        clientRef = intent.getIntExtra("Clientref", 0);
        // May be null when the extra is missing. updateTitle then shows only the plate or sub item
        // part, or "null" when titleId is positive.
        ficheNo = intent.getStringExtra("Ficheno");
        // Kept in the inherited scanTitle field.
        scanTitle = intent.getStringExtra("Prompt");
        branch = intent.getIntExtra("Branch", 0);
        sourceIndex = intent.getIntExtra("Sourceindex", 0);
        groupCode = intent.getStringExtra("GroupCode");
        plate = intent.getStringExtra("Plate");
        lockedLocation = intent.getStringExtra("LockedLocation");
        // Any non-null locked location passed in starts the screen with the location lock on; the
        // lock button shows it after initControllers.
        locationLocked = lockedLocation != null;
    }

    protected void setLayout() {
        // A subclass may use another layout, but findViews still needs every id it looks up.
        setContentView(R.layout.activity_base_order_detail);
    }

    protected void findViews() {
        barcodeModeTextView = findViewById(R.id.barcodeModeTextView);
        barcodeEditText = findViewById(R.id.barcodeEditText);
        readModeButton = findViewById(R.id.readModeButton);
        showAllCheckBox = findViewById(R.id.showAllCheckBox);
        lockLocationButton = findViewById(R.id.lockLocationButton);
        lockPacketButton = findViewById(R.id.lockPacketButton);
        refreshLayout = findViewById(R.id.refreshLayout);
        detailListView = findViewById(R.id.detailListView);
        backButton = findViewById(R.id.backButton);
        cancelButton = findViewById(R.id.cancelButton);
        partialButton = findViewById(R.id.partialButton);
        subButton = findViewById(R.id.subButton);
        // Any view missing from the layout stays null, and setupListeners and initControllers then
        // call methods on it.
        completeButton = findViewById(R.id.complateButton);
    }

    /**
     * Must run after findViews: the controllers write the buttons and the mode label, and the
     * stored visibilities are applied here.
     */
    protected void initControllers() {
        // The inherited inputMethodManager must be set before any tap on the barcode field or call
        // to hideKeyboard.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        partialController = new PartialController();
        cancelController = new CancelController();
        barcodeModeController = new BarcodeModeController();
        // Scanner input mode from the start, so hardware scans land as key events without raising
        // the keyboard.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        completeButton.setVisibility(completeVisibility);
        partialButton.setVisibility(partialVisibility);
        cancelButton.setVisibility(cancelVisibility);
        subButton.setVisibility(subVisibility);
        // Both refresh calls read scanResult, which is still null here, so they only show or hide
        // the buttons from the lock flags set by readIntentExtras.
        refreshLocationButton();
        refreshPacketButton();
        applyGs1128Hint();
    }

    private void applyGs1128Hint() {
        // The hint shows whenever GS1-128 input is allowed, even after the mode label has been
        // switched away from GS1128.
        barcodeEditText.setHint(gs1128Enabled ? getString(R.string.gs1128) : "");
    }

    protected void setupListeners() {
        barcodeModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each switch also clears the item/variant preset, because setMode is called with
                // null refs for every mode except SerialLot.
                barcodeModeController.switchMode();
            }
        });
        showAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // All lines are asked for with a record count of 0.
                showAllItems = isChecked;
                // The detailfill request reads showAllItems when it runs, so the new value takes
                // effect on this reload.
                reloadOrderLines();
            }
        });
        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startBarcodeScan prepares the camera scan and launchBarcodeScan launches it.
                scanRunning = true;
                startBarcodeScan();
                launchBarcodeScan();
            }
        });
        completeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is posted until a button of the dialog is chosen.
                showCompleteDialog();
            }
        });
        partialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only switching partial on clears the cancel mode; switching it off changes
                // nothing else.
                partialController.setPartial(!partialController.isPartial());
            }
        });
        lockLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping a lock button releases the lock, and the button hides itself.
                locationLocked = false;
                // refreshLocationButton also clears lockedLocation, so the next scans carry no
                // location.
                refreshLocationButton();
            }
        });
        lockPacketButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // refreshPacketButton also clears packetBarcode and the button text.
                packetLocked = false;
                refreshPacketButton();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // None -> Cancel -> ContinuousCancel -> None.
                if (cancelController.getMode() == CancelMode.None)
                    cancelController.setMode(CancelMode.Cancel);
                else if (cancelController.getMode() == CancelMode.Cancel)
                    cancelController.setMode(CancelMode.ContinuousCancel);
                else cancelController.setMode(CancelMode.None);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closing with no setResult leaves the caller the default cancelled result, 0.
                finish();
            }
        });
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Tapping the selected row again clears the selection.
                if (selectedIndex == position) {
                    // The row's own selected look is not reset here; only the index used by the
                    // menu actions is cleared.
                    selectedIndex = -1;
                } else {
                    selectedIndex = position;
                    // The position is kept, but selectedOrderLineRef is not; only selectOrderLine
                    // sets that field.
                    view.setSelected(true);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadOrderLines();
            }
        });
        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // processScannedCode clears the field, so the second Enter event passes through.
                if (keyCode == KeyEvent.KEYCODE_ENTER && barcodeEditText.getText().length() > 0) {
                    // The field's text, not the key event's character, is what is processed.
                    processScannedCode(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A real tap switches the field to text input and raises the keyboard;
                // hideKeyboard reverts this.
                if (v.isPressed()) {
                    // Selecting all text lets the next typed code replace the old one.
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // SHOW_FORCED keeps the keyboard up until hideKeyboard hides it.
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so what the base class sets up is in place before the
        // intent is read.
        super.onCreate(savedInstanceState);
        // initViews (settings) has run in super.onCreate; initMenuFlags reads what it set.
        readIntentExtras();
        // initData and initState run before the menu flags, the layout and the controllers, so
        // they can set listViewName, parameterRef and the stored visibilities.
        initData();
        initState();
        initMenuFlags();
        enableGs1128();
        // The layout must be set before findViews, and findViews before setupListeners and
        // initControllers, because all of them touch views.
        setLayout();
        findViews();
        setupListeners();
        // After setupListeners and enableGs1128: the controllers need the views and the GS1-128
        // flag, and the cancel and partial listeners need the controllers only once tapped.
        initControllers();
        // Sets the first title before any line is loaded.
        updateTitle();
        // The lines are first filled once their column design has loaded.
        new LoadSettingsTask().execute();
    }

    @Override
    protected void onBarcodeScanned(String data) {
        // Returns the field to scanner mode first, in case the user had opened the keyboard by
        // tapping it.
        hideKeyboard();
        processScannedCode(data);
    }

    /**
     * Every barcode comes through here. In GS1-128 mode only the parsed code is used, and a scan
     * that yields none is dropped. The item/variant preset and any locked location or packet are
     * copied in; outside cancel mode the scan is checked, in cancel mode it is deleted.
     */
    protected void processScannedCode(String value) {
        if (barcodeModeController.getMode() == BarcodeMode.GS1128) {
            // With the GS1128 mode on, the code extracted by BarcodeParser replaces the raw scan;
            // every other mode sends the text unchanged.
            String barcode = BarcodeParser.parse(value).getCode();
            if (barcode == null) {
                // A parse that yields no code is dropped: the field is cleared and the scanner
                // re-armed, and nothing is posted or deleted.
                barcodeEditText.setText(null);
                startScanListener();
                return;
            }
            scanResult = new ScanResult(barcode);
        } else
            scanResult = new ScanResult(value);
        // Both filters are null unless a code-92 reply has put the controller into SerialLot mode.
        scanResult.itemRef = itemRefFilter;
        scanResult.variantRef = variantRefFilter;
        // Both conditions are checked, so a lock flag with no stored value leaves the scan without
        // a location.
        if (locationLocked && lockedLocation != null) scanResult.locationCode = lockedLocation;
        if (packetLocked && packetBarcode != null) scanResult.packetBarcode = packetBarcode;
        // A check posts the scan under the current partial flag with isLocation true. Cancel mode
        // deletes by barcode instead, and then the location and packet locks copied above are not
        // sent.
        if (cancelController.getMode() == CancelMode.None)
            onScanConfirmed(partialController.isPartial(), true);
        else deleteBarcode(scanResult.barcode);
        // Clearing the field after the call is what lets a second Enter key event pass the length
        // check in the key listener.
        barcodeEditText.setText(null);
    }

    /** Like processScannedCode, with the given location locked for the following scans. */
    protected void applyScanWithLocation(String barcode, String locationCode) {
        // Unlike processScannedCode, no GS1-128 parsing, cancel mode check or packet lock is
        // applied here; the scan is always checked.
        scanResult = new ScanResult(barcode);
        scanResult.itemRef = itemRefFilter;
        scanResult.variantRef = variantRefFilter;
        // A given location turns the lock on, and refreshLocationButton then copies it from
        // scanResult into lockedLocation for the following scans.
        if (locationCode != null) {
            locationLocked = true;
            scanResult.locationCode = locationCode;
            refreshLocationButton();
        }
        onScanConfirmed(partialController.isPartial(), true);
        barcodeEditText.setText(null);
    }

    protected void deleteBarcode(String barcode) {
        // BarcodeDeleteTask reads scanResult's item/variant preset when it runs, not when it is
        // started.
        new BarcodeDeleteTask().execute(barcode);
    }

    /**
     * Liste verisini sunucudan yeniden yükler.
     */
    protected void reloadOrderLines() {
        // The title is refreshed first, so a plate or sub item name changed just before the reload
        // shows at once.
        updateTitle();
        new DetailFillTask().execute();
    }

    protected void updateTitle() {
        // The width flags only pad strings shorter than 1 and 2 characters, so titleId for "Sales"
        // and ficheNo "000123" give "Sales - 000123".
        String title = titleId > 0 ? String.format("%1s - %2s", getString(titleId), ficheNo) : ficheNo;
        // With plate "34 AB 123" the example becomes "Sales - 000123 - 34 AB 123".
        if (plate != null && plate.length() > 0) title += " - " + plate;
        if (listType == ScanMode.Sub && subItemName != null && subItemName.length() > 0)
            title += " - " + subItemName;
        // The title is set on the inherited hostActivity.
        hostActivity.setTitle(title);
    }

    protected void updateTransRef() {
        // TransRefUpdateTask reads vehicleRef when it runs, after onActivityResult has stored the
        // new vehicle.
        new TransRefUpdateTask().execute();
    }

    /**
     * Locking keeps the current scan's location for the following scans; the button shows it and
     * is hidden while nothing is locked.
     */
    protected void refreshLocationButton() {
        // When locked but the current scan has no location, the earlier lockedLocation is kept, so
        // a lock survives scans that bring no location of their own.
        if (locationLocked && scanResult != null && scanResult.locationCode != null)
            lockedLocation = scanResult.locationCode;
        else if (!locationLocked)
            lockedLocation = null;
        lockLocationButton.setVisibility(locationLocked ? View.VISIBLE : View.GONE);
        // When unlocked the text is set to null, which leaves the hidden button empty.
        lockLocationButton.setText(lockedLocation);
    }

    /** The button shows a packet longer than 6 characters shortened, as "12..7890". */
    protected void refreshPacketButton() {
        if (packetLocked && scanResult != null && scanResult.packetBarcode != null) {
            packetBarcode = scanResult.packetBarcode;
            // A packet of 6 characters or fewer, such as "PK0012", is shown unchanged.
            String text = packetBarcode.length() > 6 ? packetBarcode.substring(0, 2) + ".." + packetBarcode.substring(packetBarcode.length() - 4) : packetBarcode;
            lockPacketButton.setText(text);
        } else if (!packetLocked) {
            packetBarcode = null;
            lockPacketButton.setText("");
        }
        // Visibility follows only the flag, so a lock whose barcode is null still shows, with the
        // earlier text.
        lockPacketButton.setVisibility(packetLocked ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores scanner input: no soft keyboard, all text selected and focus on the field.
     */
    protected void hideKeyboard() {
        // TYPE_NULL brings back scanner mode after a tap has switched the field to text input.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        // Focus on the field makes the Enter key listener receive the next hardware scan.
        barcodeEditText.requestFocus();
    }

    protected OrderLine getSelectedOrderLine() {
        // AdapterView.getItemAtPosition returns null for a negative position, so this is null
        // while no row is selected, and the menu actions check for that.
        return (OrderLine) detailListView.getItemAtPosition(selectedIndex);
    }

    /** Selects and scrolls to the first line of the item and variant. */
    protected void selectOrderLine(int itemRef, int variantRef) {
        if (orderLines == null) return;
        // A linear search; the first line with the same item and variant refs wins.
        for (int i = 0; i < orderLines.size(); i++) {
            OrderLine line = orderLines.get(i);
            if (line.itemRef == itemRef && line.variantRef == variantRef) {
                selectedIndex = i;
                // setItemChecked marks the row and setSelection scrolls it into view. When nothing
                // matches, the previous selection and selectedOrderLineRef stay as they were.
                detailListView.setItemChecked(i, true);
                detailListView.setSelection(i);
                // This ref is sent later as orderlineref to order/detailfill.
                selectedOrderLineRef = line.lineRef;
                break;
            }
        }
    }

    /** Selects the line now and again once the lines have reloaded, as a code-120 answer asks. */
    protected void keepOrderLineSelected(int itemRef, int variantRef) {
        // The refs are kept because DetailFillTask resets selectedIndex and replaces the adapter.
        // The immediate call below only matches the lines already loaded.
        pendingItemRef = itemRef;
        pendingVariantRef = variantRef;
        selectOrderLine(itemRef, variantRef);
    }

    /** After a reload, selects the line that keepOrderLineSelected named. */
    protected void selectPendingOrderLine() {
        if (pendingItemRef != null) {
            // pendingVariantRef is read only while pendingItemRef is non-null, so clearing the
            // item ref alone ends the pending selection after a single use.
            selectOrderLine(pendingItemRef, pendingVariantRef);
            pendingItemRef = null;
        }
    }

    protected void openItemSelectionWithBarcode(String barcode) {
        // The result returns under itemSelectionWithBarcode, where the chosen item and variant are
        // checked or deleted depending on the cancel mode.
        Intent intent = new Intent(hostActivity, ItemSelectionWithBarcodeDialogActivity.class);
        intent.putExtra("Barcode", barcode);
        startActivityForResult(intent, RequestCodes.itemSelectionWithBarcode);
    }

    protected void openItemSelection() {
        Intent intent = new Intent(hostActivity, ItemSelectionDialogActivity.class);
        // EnterAmount asks the dialog for an amount too, which onItemAmountSelected later
        // receives.
        intent.putExtra("EnterAmount", true);
        startActivityForResult(intent, RequestCodes.itemSelection);
    }

    protected void openLocationDialog() {
        Intent intent = new Intent(hostActivity, LocationDialogActivity.class);
        // Branch and source index are passed so that the dialog can offer the matching locations;
        // its answer fills scanResult.locationCode.
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        startActivityForResult(intent, RequestCodes.locationSelection);
    }

    protected void openPacketDialog() {
        // The answer fills scanResult.packetBarcode and may turn the packet lock on.
        startActivityForResult(new Intent(hostActivity, PacketDialogActivity.class), RequestCodes.packetSelection);
    }

    protected void showBarcodeErrors(ArrayList<BarcodeResult> results, String caption) {
        Intent intent = new Intent(hostActivity, ErrorDialogActivity.class);
        intent.putExtra("BarcodeResults", results);
        intent.putExtra("Caption", caption);
        // Started without a result code, so closing the error list reloads nothing.
        startActivity(intent);
    }

    /** Opens the ERP transfer values for the given stock lines (FieldType 1). */
    protected void startErpTransferDialog(List<Integer> stLineRefs) {
        Intent intent = new Intent(hostActivity, ErpTransferExtensionDialogActivity.class);
        intent.putExtra("Stficheref", stFicheRef);
        // The refs are copied into an ArrayList because that is the type the extra is stored as.
        intent.putExtra("Stlinerefs", new ArrayList<>(stLineRefs));
        intent.putExtra("TerminalModuleref", scanMode);
        // FieldType 1 is used for the line refs of a checked scan; the menu opens the same dialog
        // with FieldType 0 and no refs.
        intent.putExtra("FieldType", 1);
        intent.putExtra("Ficheno", ficheNo);
        // When this dialog returns, the lines are reloaded whatever its result.
        startActivityForResult(intent, RequestCodes.ERP_TRANSFER_EXTENSION);
    }

    /**
     * Both overloads report back under RequestCodes.amountDialog; this one also sends the
     * warehouse amount.
     */
    protected void openAmountDialog(boolean checkAmount, double maxAmount, double whAmount, int barcodeKind,
                                    int barcodeType, boolean amountIsOne, int orderUomRef, boolean useSpecode,
                                    int checkType, boolean locationOut, List<UnitCodeInfo> unitCodeInfos,
                                    List<LocationInfo> locationInfos, String barcode, String itemCode, String itemName) {
        Intent intent = new Intent(hostActivity, AmountDialogActivity.class);
        // The warehouse amount goes under "LocationCheckAmount", which the other overload leaves
        // out.
        intent.putExtra("LocationCheckAmount", whAmount);
        putAmountExtras(intent, checkAmount, maxAmount, barcodeKind, barcodeType, amountIsOne, orderUomRef, useSpecode,
                checkType, locationOut, unitCodeInfos, locationInfos, barcode, itemCode, itemName);
    }

    protected void openAmountDialog(boolean checkAmount, double maxAmount, int barcodeKind,
                                    int barcodeType, boolean amountIsOne, int orderUomRef, boolean useSpecode,
                                    int checkType, boolean locationOut, List<UnitCodeInfo> unitCodeInfos,
                                    List<LocationInfo> locationInfos, String barcode, String itemCode, String itemName) {
        putAmountExtras(new Intent(hostActivity, AmountDialogActivity.class), checkAmount, maxAmount, barcodeKind,
                barcodeType, amountIsOne, orderUomRef, useSpecode, checkType, locationOut, unitCodeInfos, locationInfos,
                barcode, itemCode, itemName);
    }

    private void putAmountExtras(Intent intent, boolean checkAmount, double maxAmount, int barcodeKind,
                                 int barcodeType, boolean amountIsOne, int orderUomRef, boolean useSpecode,
                                 int checkType, boolean locationOut, List<UnitCodeInfo> unitCodeInfos,
                                 List<LocationInfo> locationInfos, String barcode, String itemCode, String itemName) {
        intent.putExtra("CheckAmount", checkAmount);
        intent.putExtra("MaxAmount", maxAmount);
        intent.putExtra("BarcodeKind", barcodeKind);
        intent.putExtra("BarcodeType", barcodeType);
        intent.putExtra("AmountIsOne", amountIsOne);
        intent.putExtra("OrderUomref", orderUomRef);
        intent.putExtra("UseSpecode", useSpecode);
        intent.putExtra("CheckType", checkType);
        intent.putExtra("LocationOut", locationOut);
        // unitCodeInfos must not be null, because it is copied unconditionally; locationInfos may
        // be null, and is then left out.
        intent.putExtra("UnitCodeInfos", new ArrayList<>(unitCodeInfos));
        if (locationInfos != null)
            intent.putExtra("LocationInfos", new ArrayList<>(locationInfos));
        intent.putExtra("Barcode", barcode);
        intent.putExtra("ItemCode", itemCode);
        intent.putExtra("ItemName", itemName);
        // A locked location is offered as the dialog's default, so the amount dialog starts on the
        // same location as the lock button.
        if (lockedLocation != null)
            intent.putExtra("DefaultLocation", lockedLocation);
        // The dialog's answer is read by the amountDialog branch of onActivityResult.
        startActivityForResult(intent, RequestCodes.amountDialog);
    }

    /** The order header that the rota dialogs read, with the screen's check route. */
    protected void putOrderFicheExtras(Intent intent) {
        // The subclass extras are put first, so any key that the lines below also write, such as
        // Stficheref or Moduleref, ends up with the header value.
        putActivityExtras(intent);
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("GroupCode", groupCode);
        // sortEnabled is what the rota dialogs receive under this key.
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
    }

    protected void putStockExtras(Intent intent) {
        // The base sends the same header as for the rota dialogs; a subclass can override this for
        // the packet rota only.
        putOrderFicheExtras(intent);
    }

    protected void putModuleExtras(Intent intent) {
        // The minimal header for the total dialogs: stock fiche, module and fiche number.
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("Ficheno", ficheNo);
    }

    /** Asks before completing; Print is offered only when printing is enabled. */
    protected void showCompleteDialog() {
        // prepareDialog fills DialogHelper.dialogBuilder, to which the buttons below are added
        // before showPendingDialog displays it.
        DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);
        if (printEnabled)
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Completing with printing sends print=true; the order is completed in the
                    // same request.
                    new CompleteOrderTask().execute(true);
                    dialog.dismiss();
                }
            });
        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes completes without printing.
                new CompleteOrderTask().execute(false);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Shows the dialog built on DialogHelper.dialogBuilder.
        DialogHelper.showPendingDialog();
    }

    /**
     * The multi barcode dialog fills only "barcode1" and "barcode2": they take the place of the
     * screen's own "barcode", so the pair goes to the screen's check route.
     */
    private void pairBarcodeParameters(Intent intent) {
        ArrayList<NameValuePair> params = intent.getParcelableArrayListExtra("RestParameters");
        if (params == null) return;
        // Walking backwards lets remove(i) drop every "barcode" entry without skipping the element
        // that shifts into the removed place.
        for (int i = params.size() - 1; i >= 0; i--)
            if ("barcode".equals(params.get(i).getName())) params.remove(i);
        // Example: [lgsetref, barcode, terminalref] becomes [lgsetref, terminalref, barcode1,
        // barcode2], and the two new values start empty for the dialog to fill.
        params.add(new NameValue("barcode1", null));
        params.add(new NameValue("barcode2", null));
        // The edited list is written back, so the dialog receives it instead of the one the
        // subclass put.
        intent.putParcelableArrayListExtra("RestParameters", params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item of the inflated menu is set from its flag below, so a flag that a subclass
        // changes before the menu is built decides whether the item shows.
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        menu.findItem(R.id.barcodeDetailMenuItem).setVisible(barcodeEnabled);
        menu.findItem(R.id.multiBarcodeMenuItem).setVisible(multiBarcodeEnabled);
        menu.findItem(R.id.enterDispatchNoMenuItem).setVisible(enterDispatchEnabled);
        menu.findItem(R.id.warehouseAmountMenuItem).setVisible(warehouseAmountEnabled);
        menu.findItem(R.id.locationAmountMenuItem).setVisible(locationAmountEnabled);
        menu.findItem(R.id.unitTotalsMenuItem).setVisible(unitTotalsEnabled);
        menu.findItem(R.id.priceTotalsMenuItem).setVisible(priceTotalsEnabled);
        menu.findItem(R.id.orderRotaMenuItem).setVisible(orderRotaEnabled);
        menu.findItem(R.id.orderRotaByFefoFifoMenuItem).setVisible(orderRotaFefoFifoEnabled);
        menu.findItem(R.id.orderRotaForReservedBarcodes).setVisible(orderRotaReservedEnabled);
        menu.findItem(R.id.orderRotaForPacketBarcodesMenuItem).setVisible(orderRotaPacketEnabled);
        menu.findItem(R.id.vehicleListMenuItem).setVisible(vehicleListEnabled);
        menu.findItem(R.id.itemLocationsListMenuItem).setVisible(itemLocationsEnabled);
        menu.findItem(R.id.orderQualityControlImageListMenuItem).setVisible(qualityControlEnabled);
        menu.findItem(R.id.erpTransferExtensionDialogListMenuItem).setVisible(erpTransferEnabled);
        menu.findItem(R.id.addItemMenuItem).setVisible(addItemEnabled);
        // Always hidden by this method.
        menu.findItem(R.id.itemImageListMenuItem).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Read once for all branches; it is null while no row is selected.
        OrderLine line = getSelectedOrderLine();
        Intent intent;
        if (id == R.id.barcodeDetailMenuItem) {
            intent = new Intent(this, BarcodeDetailDialogActivity.class);
            putActivityExtras(intent);
            // Closing the barcode detail dialog reloads the lines, as for detailRefresh.
            startActivityForResult(intent, RequestCodes.barcodeDetail);
        } else if (id == R.id.multiBarcodeMenuItem) {
            intent = new Intent(this, MultiBarcodeDialogActivity.class);
            putActivityExtras(intent);
            putMultiBarcodeExtras(intent);
            // Must run after putMultiBarcodeExtras, because it edits the RestParameters list that
            // the subclass puts there.
            pairBarcodeParameters(intent);
            // Under detailRefresh, so the lines reload when the dialog closes.
            startActivityForResult(intent, RequestCodes.detailRefresh);
        } else if (id == R.id.enterDispatchNoMenuItem) {
            intent = new Intent(this, EnterDispatchNoActivity.class);
            intent.putExtra("Moduleref", scanMode);
            intent.putExtra("Orderficheref", orderFicheRef);
            intent.putExtra("Ficheno", ficheNo);
            // Started without a result, so a dispatch number entered there does not reload the
            // lines.
            startActivity(intent);
        } else if (id == R.id.warehouseAmountMenuItem || id == R.id.locationAmountMenuItem) {
            // The amounts need a selected line with a positive itemRef.
            if (line != null && line.itemRef > 0) {
                // Warehouse and location amounts share one branch and differ only in the dialog
                // class.
                intent = new Intent(this, id == R.id.warehouseAmountMenuItem ? ItemWarehouseDialogActivity.class : ItemLocationDialogActivity.class);
                intent.putExtra("itemref", line.itemRef);
                intent.putExtra("variantref", line.variantRef);
                startActivity(intent);
            }
        } else if (id == R.id.unitTotalsMenuItem || id == R.id.priceTotalsMenuItem) {
            intent = new Intent(this, UnitTotalsDialogActivity.class);
            putModuleExtras(intent);
            if (id == R.id.priceTotalsMenuItem) {
                // Without FunctionName the dialog runs its own default, the unit totals; price
                // totals also replace the title.
                intent.putExtra("FunctionName", "pricetotals");
                intent.putExtra("Title", getString(R.string.main_price_totals));
            }
            startActivity(intent);
        } else if (id == R.id.orderRotaMenuItem || id == R.id.orderRotaByFefoFifoMenuItem || id == R.id.orderRotaForReservedBarcodes) {
            // All three rota dialogs get the same header and reload the lines when they close.
            intent = new Intent(this, id == R.id.orderRotaMenuItem ? OrderRotaDialogActivity.class
                    : id == R.id.orderRotaByFefoFifoMenuItem ? OrderRotaByFefoFifoDialogActivity.class
                    : OrderRotaForReservedBarcodesDialogActivity.class);
            putOrderFicheExtras(intent);
            startActivityForResult(intent, RequestCodes.detailRefresh);
        } else if (id == R.id.orderRotaForPacketBarcodesMenuItem) {
            intent = new Intent(this, OrderRotaForPacketBarcodesDialogActivity.class);
            // putStockExtras equals putOrderFicheExtras unless a subclass overrides it.
            putStockExtras(intent);
            startActivityForResult(intent, RequestCodes.detailRefresh);
        } else if (id == R.id.vehicleListMenuItem) {
            // The chosen vehicle comes back through the vehicleList branch of onActivityResult.
            startActivityForResult(new Intent(this, VehicleListActivity.class), RequestCodes.vehicleList);
        } else if (id == R.id.itemLocationsListMenuItem) {
            if (line != null && line.itemRef > 0) {
                intent = new Intent(this, ItemLocationsDialogActivity.class);
                intent.putExtra("itemref", line.itemRef);
                intent.putExtra("stficheref", stFicheRef);
                startActivity(intent);
            }
        } else if (id == R.id.orderQualityControlImageListMenuItem) {
            if (line != null) {
                intent = new Intent(this, OrderQualityControlImageListActivity.class);
                intent.putExtra("Orderficheref", orderFicheRef);
                // The order line ref comes from ORDERLINEREF of the selected row, and may be 0
                // when that column was null.
                intent.putExtra("Orderlineref", line.orderLineRef);
                intent.putExtra("Ficheno", ficheNo);
                intent.putExtra("ItemCode", line.code);
                startActivity(intent);
            }
        } else if (id == R.id.erpTransferExtensionDialogListMenuItem) {
            intent = new Intent(this, ErpTransferExtensionDialogActivity.class);
            intent.putExtra("Stficheref", stFicheRef);
            intent.putExtra("TerminalModuleref", scanMode);
            // FieldType 0 opens the dialog for the whole fiche, not for chosen stock lines.
            intent.putExtra("FieldType", 0);
            intent.putExtra("Ficheno", ficheNo);
            startActivity(intent);
        } else if (id == R.id.addItemMenuItem) {
            // The answer arrives through the itemSelection branch and onItemAmountSelected.
            openItemSelection();
        } else if (id == R.id.itemImageListMenuItem) {
            // Shown only where a screen inflates the menu itself; the selected line's item.
            if (line != null && line.itemRef > 0 && line.code != null && !line.code.isEmpty()) {
                intent = new Intent(this, ItemImageListActivity.class);
                intent.putExtra("Itemref", line.itemRef);
                intent.putExtra("ItemCode", line.code);
                startActivity(intent);
            }
        }
        // The menu item is always passed on to super as well, whatever branch ran above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // ResultCodes2.ok is -1, the value of Activity.RESULT_OK, so this is true only when a
        // dialog finished with OK.
        boolean ok = resultCode == ResultCodes2.ok;
        // Dialog results that refine a scan apply only while scanResult exists; they edit it and
        // resume through onScanConfirmed.
        if (requestCode == RequestCodes.amountDialog && ok && scanResult != null) {
            // -1 and NaN act as not-returned values and map to null in scanResult below; for
            // example Amount 5.0 becomes "5.0" while a missing Convfact2 stays null.
            int uomRef = intent.getIntExtra("Uomref", -1);
            double amount = intent.getDoubleExtra("Amount", Double.NaN);
            double convfact1 = intent.getDoubleExtra("Convfact1", Double.NaN);
            double convfact2 = intent.getDoubleExtra("Convfact2", Double.NaN);
            scanResult.uomRef = uomRef == -1 ? null : Integer.toString(uomRef);
            scanResult.amount = Double.isNaN(amount) ? null : Double.toString(amount);
            scanResult.convFact1 = Double.isNaN(convfact1) ? null : Double.toString(convfact1);
            scanResult.convFact2 = Double.isNaN(convfact2) ? null : Double.toString(convfact2);
            scanResult.specode = intent.getStringExtra("Specode");
            // The dialog's location replaces any location the scan already had, including a locked
            // one.
            scanResult.locationCode = intent.getStringExtra("LocationCode");
            // The lock follows the dialog's IsLocked answer, so a dialog can also turn the lock
            // off.
            locationLocked = intent.getBooleanExtra("IsLocked", false);
            refreshLocationButton();
            // The scan is confirmed again only when all four amount values came back; otherwise it
            // stays pending and nothing is posted.
            if (scanResult.uomRef != null && scanResult.amount != null
                    && scanResult.convFact1 != null && scanResult.convFact2 != null)
                onScanConfirmed(false, scanResult.locationCode != null);
        } else if (requestCode == RequestCodes.customerBarcode && ok && scanResult != null) {
            double amount = intent.getDoubleExtra("LabelAmount", Double.NaN);
            // A missing LabelAmount is NaN, and NaN > 0 is false, so only a positive amount
            // confirms the label.
            if (amount > 0) {
                scanResult.amount = Double.toString(amount);
                scanResult.expirationDate = intent.getStringExtra("ExpirationDate");
                scanResult.specode = intent.getStringExtra("Specode");
                onLabelConfirmed(false, true);
            }
        } else if (requestCode == RequestCodes.locationSelection && ok && scanResult != null) {
            // The chosen location replaces the scan's location, and the check is posted again only
            // when it is not empty.
            scanResult.locationCode = intent.getStringExtra("LocationCode");
            locationLocked = intent.getBooleanExtra("IsLocked", false);
            refreshLocationButton();
            if (scanResult.locationCode != null && scanResult.locationCode.length() > 0)
                onScanConfirmed(false, true);
        } else if (requestCode == RequestCodes.packetSelection && ok && scanResult != null) {
            // The packet barcode replaces the scan's packet, and the scan is posted again only
            // when one was chosen.
            scanResult.packetBarcode = intent.getStringExtra("PacketBarcode");
            packetLocked = intent.getBooleanExtra("IsLocked", false);
            refreshPacketButton();
            if (scanResult.packetBarcode != null && scanResult.packetBarcode.length() > 0)
                onScanConfirmed(false, true);
        } else if (requestCode == RequestCodes.itemSelectionWithBarcode && ok && scanResult != null) {
            // The variant defaults to -1; any value from 0 up counts as chosen.
            scanResult.itemRef = intent.getIntExtra("Itemref", 0);
            // Example: Itemref 345 with Variantref 0 passes the test below, while a missing
            // Itemref, read as 0, drops the answer.
            scanResult.variantRef = intent.getIntExtra("Variantref", -1);
            if (scanResult.itemRef > 0 && scanResult.variantRef > -1)
                if (cancelController.getMode() == CancelMode.None)
                    onScanConfirmed(false, true);
                else deleteBarcode(scanResult.barcode);
        } else if (requestCode == RequestCodes.priceRequest && ok && scanResult != null) {
            UnitCodeInfo unit = intent.getParcelableExtra("UnitCodeInfo");
            // Amount and Price default to 0, so a missing value is sent as "0.0", not left null.
            scanResult.amount = Double.toString(intent.getDoubleExtra("Amount", 0));
            scanResult.price = Double.toString(intent.getDoubleExtra("Price", 0));
            // String.valueOf of a missing key gives the text "null", which is then sent as is.
            scanResult.currType = String.valueOf(intent.getExtras().get("CurType"));
            scanResult.priceRef = String.valueOf(intent.getExtras().get("Priceref"));
            // Without a UnitCodeInfo the earlier unit values of the scan, possibly null, are kept.
            if (unit != null) {
                scanResult.uomRef = Integer.toString(unit.logicalRef);
                scanResult.convFact1 = Double.toString(unit.convFact1);
                scanResult.convFact2 = Double.toString(unit.convFact2);
            }
            // Price answers always post again, with partial and isLocation both false.
            onScanConfirmed(false, false);
        } else if (requestCode == RequestCodes.itemSelection && ok) {
            // Not tied to scanResult, so this works even when no scan is pending.
            onItemAmountSelected(intent.getIntExtra("Itemref", 0), intent.getIntExtra("Variantref", 0),
                    intent.getIntExtra("Usref", 0), intent.getIntExtra("Uomref", 0), intent.getDoubleExtra("Amount", 0),
                    intent.getDoubleExtra("Convfact1", 0), intent.getDoubleExtra("Convfact2", 0));
        } else if (requestCode == RequestCodes.vehicleList && ok) {
            // The vehicle becomes part of the title at once and is then posted to the server.
            vehicleRef = intent.getIntExtra("Vehicleref", 0);
            plate = intent.getStringExtra("Plate");
            updateTitle();
            updateTransRef();
        } else if (requestCode == RequestCodes.barcodeDetail || requestCode == RequestCodes.detailRefresh
                || requestCode == RequestCodes.ERP_TRANSFER_EXTENSION) {
            // These three dialogs reload the lines whatever their result code.
            reloadOrderLines();
        } else {
            // Any other result may be the camera scan; a missing intent ends the camera session.
            if (intent != null) {
                // IntentIntegrator.parseActivityResult returns null for request codes that are not
                // its own, so results of other activities pass through without effect.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null && result.getContents() != null)
                    processScannedCode(result.getContents());
            } else
                scanRunning = false;
            // Reloads here when a check or delete relaunched the camera instead of reloading, so
            // the list catches up once the camera returns.
            if (needsRefresh) reloadOrderLines();
        }
    }

    /**
     * Keeps the partial flag on the button's background. Switching it on clears any cancel mode.
     */
    public class PartialController {
        /**
         * Starts false; only the partial button and subclasses change it through setPartial.
         */
        private boolean partial;

        public boolean isPartial() {
            return partial;
        }

        public void setPartial(boolean value) {
            partial = value;
            // Each change repaints the button, so its color always shows the flag.
            partialButton.setBackground(getDrawable(partial ? R.color.colorSelected : R.color.colorWhite));
            if (partial) {
                // Entering partial mode leaves any cancel mode, so a partial scan is checked and
                // never deleted.
                if (cancelController.getMode() != CancelMode.None)
                    cancelController.setMode(CancelMode.None);
                Toast.makeText(hostActivity, R.string.partial_mode, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the cancel mode and shows it on the cancel button, with a toast when a cancel mode is
     * entered.
     */
    public class CancelController {
        /**
         * Starts at None, which makes processScannedCode check scans instead of deleting them.
         */
        private CancelMode mode = CancelMode.None;

        public CancelMode getMode() {
            return mode;
        }

        public void setMode(CancelMode value) {
            mode = value;
            // The button shows the selected color for both Cancel and ContinuousCancel.
            cancelButton.setBackground(getDrawable(mode == CancelMode.None ? R.color.colorWhite : R.color.colorSelected));
            if (mode == CancelMode.Cancel)
                Toast.makeText(hostActivity, R.string.cancel_mode, Toast.LENGTH_SHORT).show();
            else if (mode == CancelMode.ContinuousCancel)
                Toast.makeText(hostActivity, R.string.cancel_continuous_mode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The barcode mode shown on the mode label. It starts in GS1128 when GS1-128 input is on,
     * else in General; a code-92 answer switches to SerialLot with the item/variant preset.
     */
    public class BarcodeModeController {
        /**
         * Set by the constructor, so it is never null after initControllers.
         */
        private BarcodeMode mode;

        public BarcodeModeController() {
            // Reads gs1128Enabled and writes barcodeModeTextView, so enableGs1128 and findViews
            // must run before the controller is created.
            setMode(gs1128Enabled ? BarcodeMode.GS1128 : BarcodeMode.General, null, null);
        }

        public BarcodeMode getMode() {
            return mode;
        }

        /** General -> GS1128 (when allowed) -> Packet -> General; SerialLot goes back to General. */
        public void switchMode() {
            if (mode == BarcodeMode.General && gs1128Enabled)
                setMode(BarcodeMode.GS1128, null, null);
            else if (mode == BarcodeMode.General || mode == BarcodeMode.GS1128)
                setMode(BarcodeMode.Packet, null, null);
            else setMode(BarcodeMode.General, null, null);
        }

        public void selectItemVariant(int itemRef, int variantRef) {
            // A code-92 reply calls this, and processScannedCode then copies the two refs into
            // every scan until the mode is switched again.
            setMode(BarcodeMode.SerialLot, itemRef, variantRef);
        }

        private void setMode(BarcodeMode value, Integer itemRef, Integer variantRef) {
            mode = value;
            // These fields are the preset shared with processScannedCode and
            // applyScanWithLocation.
            itemRefFilter = itemRef;
            variantRefFilter = variantRef;
            // Any mode other than General, GS1128 or Packet is shown with the serial/lot label.
            barcodeModeTextView.setText(value == BarcodeMode.General ? R.string.barcode_mode_general
                    : value == BarcodeMode.GS1128 ? R.string.barcode_mode_gs1128
                    : value == BarcodeMode.Packet ? R.string.barcode_mode_packet : R.string.barcode_mode_serial_lot);
        }
    }

    /**
     * Data for one scan. Numbers are kept as text, and null means not yet provided; the dialogs
     * fill the fields in.
     */
    public class ScanResult {
        /**
         * Values are sent as text and a null means the field was not provided, so checkParameters
         * can pass them through directly; a missing amount, for example, goes out as a null
         * partialAmount.
         */
        public String barcode, amount, uomRef, convFact1, convFact2, locationCode, specode, packetBarcode,
                expirationDate, price, priceRef, currType;
        /**
         * Boxed, so null can mean no preset; checkParameters sends that as the text "null".
         */
        public Integer itemRef, variantRef;

        public ScanResult(String barcode) {
            this.barcode = barcode;
        }
    }

    private void showProgress() {
        // Indeterminate and not cancelable, so the user waits until dismissProgress runs in
        // onPostExecute. The dialog is kept in the inherited progressDialog field.
        progressDialog = ProgressDialog.show(hostActivity, getString(R.string.loading),
                getString(R.string.please_wait), true, false);
    }

    private void dismissProgress() {
        // The null check allows dismissing before any progress dialog was shown.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Liste tasarım bilgilerini yükler; sütun bilgisi gelirse liste verisini doldurur.
     */
    protected class LoadSettingsTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... params) {
            // Runs off the main thread; listViewName must be set by then, which initData does in
            // onCreate.
            return DesignLoader.fetchDesign(listViewName);
        }

        @Override
        protected void onPostExecute(Setting result) {
            // Parsed on the main thread, because it needs the activity context.
            listViewSettings = DesignLoader.parseColumns(hostActivity, result);
            if (listViewSettings.size() > 0)
                reloadOrderLines();
        }
    }

    /**
     * Liste verisini alan ve listeyi dolduran görevdir. The sub list sends the selected line.
     */
    public class DetailFillTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // On an exception the empty entry carries the exception text in message, so
            // onPostExecute shows it as a warning.
            ConfigEntry result = new ConfigEntry();
            try {
                // orderlineref is selectedOrderLineRef, which is 0 until a line has been selected
                // by selectOrderLine; reccount is the page size unless all items are shown.
                result = ApiClient.postForm("order/detailfill", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("orderlineref", Integer.toString(selectedOrderLineRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("reccount", Integer.toString(showAllItems ? 0 : AppSettings.pageSize)),
                        new NameValue("listViewName", listViewName)});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // Stops the pull spinner on both success and failure.
            refreshLayout.setRefreshing(false);
            if (result.success) {
                // A new list replaces the old one even when data is null, which leaves an empty
                // list.
                orderLines = new ArrayList<>();
                if (result.data != null) {
                    JSONArray rows = (JSONArray) result.data;
                    try {
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            OrderLine line = new OrderLine();
                            // Both lineRef and orderLineRef come from the same column; null
                            // columns leave each field at its default.
                            if (!row.isNull("ORDERLINEREF")) line.lineRef = line.orderLineRef = row.getInt("ORDERLINEREF");
                            if (!row.isNull("ITEMREF")) line.itemRef = row.getInt("ITEMREF");
                            if (!row.isNull("VARIANTREF")) line.variantRef = row.getInt("VARIANTREF");
                            if (!row.isNull("CODE")) line.code = row.getString("CODE");
                            if (!row.isNull("ITEMNAME")) line.itemName = row.getString("ITEMNAME");
                            // The whole row is kept for the adapter, which shows it through the
                            // parsed column design.
                            line.json = row;
                            orderLines.add(line);
                        }
                    } catch (JSONException e) {
                        // Rows parsed before a JSON error are still shown; the rest are lost.
                        e.printStackTrace();
                    }
                }
                // Positions of the old list mean nothing for the new adapter.
                selectedIndex = -1;
                // A new adapter each time, built from orderLines and the parsed column settings.
                detailListView.setAdapter(new JsonDetailAdapter(hostActivity, R.layout.adapter_order_listview, orderLines, listViewSettings));
                // Runs after the adapter is set, so the pending line is searched in the new list.
                selectPendingOrderLine();
                // Also puts the focus back on the barcode field for the next scan.
                hideKeyboard();
                // Cleared here, so the camera branch does not reload again.
                needsRefresh = false;
            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }
    }

    /**
     * Marks the order completed; the argument is the print flag. On 0 the screen closes with
     * ResultCodes2.statusChanged.
     */
    public class CompleteOrderTask extends AsyncTask<Boolean, Void, ConfigEntry> {
        @Override
        protected void onPreExecute() {
            // The progress dialog blocks the screen until the status update answers.
            showProgress();
        }

        @Override
        protected ConfigEntry doInBackground(Boolean... print) {
            ConfigEntry result = new ConfigEntry();
            try {
                // Sends status COMPLETED together with the parameterRef set in initState and the
                // print flag.
                result = ApiClient.postForm("order/statusupdate", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("moduleref", Integer.toString(scanMode)),
                        new NameValue("status", Integer.toString(OrderStatus.COMPLETED)),
                        new NameValue("parameterref", Integer.toString(parameterRef)),
                        new NameValue("print", Boolean.toString(print.length > 0 && print[0])),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            dismissProgress();
            if (result.success) {
                if (result.data != null) {
                    // The answer is a bare number in text; 0 means completed and any other value
                    // is shown through showResultDialog.
                    int res = Integer.parseInt(result.data.toString());
                    if (res == 0) {
                        // statusChanged is -1, so the caller receives RESULT_OK together with the
                        // launching intent, which still holds the order extras.
                        setResult(ResultCodes2.statusChanged, hostActivity.getIntent());
                        finish();
                    } else DialogHelper.showResultDialog(hostActivity, res);
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }
    }

    /**
     * The parameters of a barcode check: the order, the scan and its partial amount, the location
     * and the item/variant preset.
     */
    protected ArrayList<NameValue> checkParameters(boolean isPartial, boolean isLocation) {
        // A scan with an empty barcode is created when none exists, so the parameters below can
        // always read scanResult.
        if (scanResult == null) scanResult = new ScanResult("");
        ArrayList<NameValue> params = new ArrayList<>();
        // Every value is copied as text at this moment, so later changes to scanResult do not
        // alter a CheckTask already built.
        params.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
        params.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
        params.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
        params.add(new NameValue("barcode", scanResult.barcode));
        // The partial amount fields stay null until the amount dialog or price dialog fills them.
        params.add(new NameValue("isPartial", Boolean.toString(isPartial)));
        params.add(new NameValue("partialAmount", scanResult.amount));
        params.add(new NameValue("partialUomref", scanResult.uomRef));
        params.add(new NameValue("partialConvfact1", scanResult.convFact1));
        params.add(new NameValue("partialConvfact2", scanResult.convFact2));
        params.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
        params.add(new NameValue("eanSpecode", scanResult.specode));
        // isLocation is true for fresh scans and false after an amount dialog that returned no
        // location.
        params.add(new NameValue("isLocation", Boolean.toString(isLocation)));
        params.add(new NameValue("locationcode", scanResult.locationCode));
        // A missing preset is sent as the text "null", not as an empty value.
        params.add(new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)));
        params.add(new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef)));
        return params;
    }

    /**
     * Posts the current scan to a check route and acts on the reply [code, ...]: 0 done (its line
     * refs go to the ERP transfer dialog when sortEnabled), 5 item selection, 11/41 the amount
     * dialog, 92 the serial/lot preset, 120 selects the line, anything else an error. The lines
     * reload after every reply and the scanner is re-armed unless a dialog does it.
     */
    public class CheckTask extends AsyncTask<Void, Void, ConfigEntry> {
        private final String route;
        private final ArrayList<NameValue> params;

        public CheckTask(String route, boolean isPartial, boolean isLocation) {
            this.route = route;
            // Built at construction time on the calling thread, so the parameters match the scan
            // at the moment the task was created.
            this.params = checkParameters(isPartial, isLocation);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected ConfigEntry doInBackground(Void... none) {
            ConfigEntry result = new ConfigEntry();
            try {
                // The request runs in the background; the progress dialog shown in onPreExecute
                // blocks the screen meanwhile.
                result = ApiClient.postForm(route, params.toArray(new NameValue[0]));
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            dismissProgress();
            // Dialogs that re-arm the scanner when they close set this to false, so the scanner is
            // not started twice.
            boolean restart = true;
            if (result.success && result.data != null) {
                try {
                    JSONArray answer = (JSONArray) result.data;
                    int code = answer.getInt(0);
                    if (code == 0) {
                        if (sortEnabled && answer.length() > 1) {
                            ArrayList<Integer> refs = new ArrayList<>();
                            for (int i = 0; i < answer.getJSONArray(1).length(); i++)
                                refs.add(answer.getJSONArray(1).getInt(i));
                            if (refs.size() > 0) startErpTransferDialog(refs);
                            // Set even when the ref list is empty, so a code-0 reply with line
                            // refs never relaunches the camera and the lines reload instead.
                            scanRunning = false;
                        }
                        needsRefresh = true;
                        // A running camera scan is relaunched instead of reloading.
                        if (scanRunning) {
                            launchBarcodeScan();
                            // Returning skips the reload and the re-arm; needsRefresh makes the
                            // camera result branch reload later.
                            return;
                        }
                    } else if (code == 5) {
                        // Code 5 asks which item the barcode means; the dialog's choice is then
                        // checked again or deleted.
                        openItemSelectionWithBarcode(scanResult.barcode);
                    } else if ((code == 11 || code == 41) && answer.length() >= 3) {
                        restart = false;
                        // askAmount either opens the amount dialog or shows message_56, and either
                        // path handles the scanner itself.
                        askAmount(answer);
                    } else if (code == 92) {
                        // Example: [92, {ITEMREF: 345, VARIANTREF: 0}] switches the label to
                        // serial/lot and sets the preset 345/0 for the next scans.
                        barcodeModeController.selectItemVariant(answer.getJSONObject(1).getInt("ITEMREF"), answer.getJSONObject(1).getInt("VARIANTREF"));
                    } else if (code == 120) {
                        // The line is selected now and again after the reload below.
                        keepOrderLineSelected(answer.getJSONObject(1).getInt("ITEMREF"), answer.getJSONObject(1).getInt("VARIANTREF"));
                    } else if (code != 11 && code != 41) {
                        restart = false;
                        // Shows the result text for the code and re-arms the scanner when the
                        // dialog closes.
                        DialogHelper.showResultDialogThen(hostActivity, code, () -> startScanListener());
                    }
                } catch (JSONException e) {
                    // A malformed reply is logged, and the screen still reloads and re-arms the
                    // scanner.
                    e.printStackTrace();
                }
            } else if (!result.success && result.message != null) {
                restart = false;
                // The exception or server message is shown, and closing it re-arms the scanner.
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
            }
            // Every reply, including errors, reloads the lines unless the camera branch returned
            // early.
            reloadOrderLines();
            if (restart) startScanListener();
        }

        /**
         * [11|41, item, units, locations?]: opens the amount dialog when the item asks for an
         * amount, else shows message_56, which re-arms the scanner when it closes.
         */
        private void askAmount(JSONArray answer) throws JSONException {
            JSONObject item = answer.getJSONObject(1);
            ArrayList<UnitCodeInfo> units = new ArrayList<>();
            // The reply must have a unit array at index 2; a missing array throws JSONException,
            // which onPostExecute catches.
            JSONArray unitRows = answer.getJSONArray(2);
            for (int i = 0; i < unitRows.length(); i++) {
                JSONObject row = unitRows.getJSONObject(i);
                UnitCodeInfo unit = new UnitCodeInfo();
                unit.logicalRef = row.optInt("LOGICALREF");
                unit.code = row.optString("CODE");
                // MAINUNIT is read as an int and cast to short.
                unit.mainUnit = (short) row.optInt("MAINUNIT");
                unit.convFact1 = row.optDouble("CONVFACT1", 0);
                unit.convFact2 = row.optDouble("CONVFACT2", 0);
                unit.orderUnit = row.optInt("ORDERUNIT");
                unit.defaultUnit = row.optInt("DEFAULTUNIT");
                // Missing numeric columns default to 0 through optDouble and optInt.
                unit.oAmount = row.optDouble("OAMOUNT", 0);
                units.add(unit);
            }
            // The location list starts with an empty choice, so more than one row means a real one.
            ArrayList<LocationInfo> locations = new ArrayList<>();
            // The location list is built only for a four-element reply; otherwise it stays empty
            // and is still passed to the dialog.
            if (answer.length() == 4) {
                LocationInfo empty = new LocationInfo();
                // -1 marks the empty choice, which is shown with the select text.
                empty.logicalRef = -1;
                empty.code = getString(R.string.select);
                locations.add(empty);
                JSONArray locationRows = answer.getJSONArray(3);
                for (int i = 0; i < locationRows.length(); i++) {
                    JSONObject row = locationRows.getJSONObject(i);
                    LocationInfo location = new LocationInfo();
                    location.logicalRef = row.optInt("LOGICALREF");
                    location.code = row.optString("CODE");
                    location.barcode = row.optString("BARCODE");
                    location.amount = row.optDouble("AMOUNT", 0);
                    locations.add(location);
                }
            }
            // The line's remaining amount; 0 when the column is missing.
            double lstAmount = item.optDouble("LSTAMOUNT", 0);
            // The dialog opens when units exist and the item asks for an amount, or the scan is
            // partial with a remaining amount, or the barcode is amount-based with a remaining
            // amount or a real location. Example: units present, BARCODETYPE amount-based,
            // LSTAMOUNT 0 and three locations (the empty choice plus two) opens it.
            if (!units.isEmpty() && (item.optInt("BARCODEKIND") == BarcodeKind.ASK_AMOUNT
                    || partialController.isPartial() && lstAmount > 0
                    || item.optInt("BARCODETYPE") == BarcodeType.AMOUNT_BASED && (lstAmount > 0 || locations.size() > 1))) {
                // checkAmount is true and maxAmount is the remaining amount, so the dialog can
                // limit the entry to LSTAMOUNT.
                openAmountDialog(true, lstAmount, item.optDouble("LWHAMOUNT", 0), item.optInt("BARCODEKIND"),
                        item.optInt("BARCODETYPE"), item.optBoolean("AMOUNTISONE"), item.optInt("ORDERUOMREF"),
                        printOnComplete, item.optInt("CHECKTYPE"), item.optBoolean("LOCATIONOUT"), units, locations,
                        item.optString("BARCODE"), item.optString("ITEMCODE"), item.optString("ITEMNAME"));
            } else
                DialogHelper.showTextDialogThen(hostActivity, getString(R.string.message_56), () -> startScanListener());
        }
    }

    /** Posts the vehicle now assigned to the order. */
    protected class TransRefUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Object... params) {
            ConfigEntry result = new ConfigEntry();
            try {
                // Posts the vehicle ref set by the vehicle list; 0 is sent when no vehicle was
                // chosen.
                result = ApiClient.postForm("order/transrefupdate", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("transref", Integer.toString(vehicleRef)),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (result.success) {
                if (result.data != null) {
                    int res = Integer.parseInt(result.data.toString());
                    // Only a non-zero answer is shown; 0 means the vehicle was saved.
                    if (res != 0) DialogHelper.showResultDialog(hostActivity, res);
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
            }
        }
    }

    /**
     * After a successful delete a single Cancel returns to None, while ContinuousCancel stays on;
     * a running camera scan is relaunched instead of reloading.
     */
    private boolean afterDelete() {
        // Marks the list for a reload in case the camera relaunch below skips it.
        needsRefresh = true;
        // A single Cancel deletes one barcode and then returns to normal checking.
        if (cancelController.getMode() == CancelMode.Cancel)
            cancelController.setMode(CancelMode.None);
        else if (cancelController.getMode() == CancelMode.ContinuousCancel && scanRunning) {
            launchBarcodeScan();
            // False tells the caller to skip its reload and re-arm, because the camera is already
            // running again.
            return false;
        }
        return true;
    }

    /** Deletes one scanned barcode of the order; the answer is a bare code. */
    public class BarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected ConfigEntry doInBackground(String... barcode) {
            ConfigEntry result = new ConfigEntry();
            try {
                // Unlike the check, the delete sends moduleref and the preset refs but no location
                // or packet.
                result = ApiClient.postForm("order/barcodedelete", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("moduleref", Integer.toString(scanMode)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("barcode", barcode[0]),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValue("selectedItemref", scanResult == null || scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                        new NameValue("selectedVariantref", scanResult == null || scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            dismissProgress();
            // The dialogs restart the scanner themselves when they close.
            boolean restart = true;
            if (result.success) {
                if (result.data != null) {
                    // The answer is a bare number, not an array as in CheckTask.
                    int res = Integer.parseInt(result.data.toString());
                    if (res == 0) {
                        // afterDelete returns false only when ContinuousCancel has just relaunched
                        // the camera.
                        if (!afterDelete()) return;
                    } else if (res == 5) {
                        // Code 5 asks which item the barcode means; the dialog's choice is deleted
                        // again while a cancel mode is on.
                        openItemSelectionWithBarcode(scanResult.barcode);
                    } else {
                        restart = false;
                        DialogHelper.showResultDialogThen(hostActivity, res, () -> startScanListener());
                    }
                }
            } else if (result.message != null) {
                restart = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
            }
            // Reloads after every answer except the early return above.
            reloadOrderLines();
            if (restart) startScanListener();
        }
    }

    /** Deletes a packet barcode; code 80 lists the barcodes that failed. */
    public class PacketBarcodeDeleteTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected ConfigEntry doInBackground(String... barcode) {
            ConfigEntry result = new ConfigEntry();
            try {
                // Sends no item/variant preset, only the packet barcode and the order header.
                result = ApiClient.postForm("order/packetbarcodedelete", new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("moduleref", Integer.toString(scanMode)),
                        new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef)),
                        new NameValue("barcode", barcode[0]),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))});
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            dismissProgress();
            boolean restart = true;
            if (result.success) {
                if (result.data != null) {
                    try {
                        JSONArray answer = (JSONArray) result.data;
                        // The answer is an array whose first element is the result code.
                        int res = answer.getInt(0);
                        if (res == 0) {
                            if (!afterDelete()) return;
                        } else if (res == 80) {
                            // The error list is shown only when the reply carries exactly one list
                            // after the code; its caption is the packet barcode of the current
                            // scan.
                            if (answer.length() == 2) {
                                ArrayList<BarcodeResult> errors = new ArrayList<>();
                                JSONArray rows = answer.getJSONArray(1);
                                for (int i = 0; i < rows.length(); i++) {
                                    BarcodeResult error = new BarcodeResult();
                                    error.barcode = rows.getJSONObject(i).getString("BARCODE");
                                    // Each failed barcode keeps its own result code, which the
                                    // error dialog displays.
                                    error.result = rows.getJSONObject(i).getInt("RESULT");
                                    errors.add(error);
                                }
                                showBarcodeErrors(errors, scanResult.barcode);
                            }
                        } else {
                            restart = false;
                            DialogHelper.showResultDialogThen(hostActivity, res, () -> startScanListener());
                        }
                    } catch (JSONException e) {
                        // A malformed reply is logged, and the lines still reload and the scanner
                        // is re-armed.
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                restart = false;
                DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> startScanListener());
            }
            // As in the other tasks, every reply reloads the lines, and the scanner is re-armed
            // unless a dialog will do it.
            reloadOrderLines();
            if (restart) startScanListener();
        }
    }
}
