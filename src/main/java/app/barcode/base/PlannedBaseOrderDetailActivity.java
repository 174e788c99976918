/*
 * Runs the detail screen of a planned production order on a scanner terminal. It reads the order
 * reference, status and title from the launching intent, loads a column design from the server and
 * then the order lines, and shows them in a list whose selected row drives the amount, cancel and
 * menu actions. Each camera scan, typed barcode or scan-app result goes through handleBarcode.
 * That builds a BarcodeEntry and either passes it to the subclass hooks onAmountUpdated or
 * onLabelAmountSet or deletes it on the server. Follow-up dialogs return through onActivityResult,
 * which fills the same currentEntry and calls the hooks again. Most server calls run in AsyncTask
 * subclasses that share the base progressDialog field and reload the lines when they finish.
 */
package app.barcode.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import app.orders.model.CustomerBarcodeInfo;
import app.orders.model.LocationInfo;
import app.model.Invoice;
import app.orders.model.OrderLine;
import app.orders.model.BarcodeResult;
import app.model.Setting;
import app.orders.model.UnitCodeInfo;

import app.orders.enums.CancelMode;
import app.orders.enums.BarcodeMode;
import app.constants.Intervals;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.constants.ResultCodes2;
import app.constants.WaitTimes;

import app.orders.adapter.DetailAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.BarcodeDetailDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CreateLabelDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CustomerBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.EnterAmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemLocationDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemWarehouseDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.PacketDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ResourceUsageActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.StopTransactionActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.UnitTotalsDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage.PlannedWastageOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * TR
 * Planlı üretim emri detaylarının gösterildiği aktivitedir.
 *
 */
public abstract class PlannedBaseOrderDetailActivity extends ScannerBaseActivity {

    /**
     * status is compared against WaitTimes constants to choose which of the complete and continue
     * buttons shows. orderRef is sent with every server call. selectedIndex stays -1 while no row
     * is selected, and getSelectedLine and getCurrentLine pass it straight to getItemAtPosition.
     */
    protected int status, titleId, orderRef = 0, selectedIndex = -1;

    /**
     * Set on the UI thread by showModeText whenever the barcode mode changes, and copied into each
     * new BarcodeEntry by handleBarcode. Both are null after the general, packet or serial-lot
     * mode is chosen with null arguments.
     */
    protected Integer itemRef, variantRef;
    protected Button completeButton, continueButton, partialButton;
    protected Button enterAmountButton, cancelAmountButton;
    protected Button cancelButton, readModeButton, lockLocationButton, lockPacketButton;
    protected CheckBox checkBox;
    protected SwipeRefreshLayout refreshLayout;
    protected ListView detailListView;
    protected TextView barcodeModeTextView;
    protected EditText barcodeEditText;
    /**
     * lines is replaced by a fresh list on every successful DetailFillTask, and selectLine
     * searches it. loadedInfos holds the parsed column design; DetailAdapter receives it, and the
     * lines are only loaded once it has at least one entry.
     */
    protected ArrayList<OrderLine> lines;
    protected ArrayList<Invoice> loadedInfos;
    /**
     * gs1128Mode can only be true while the useGs1128 parameter equals 1, because applyGs1128Mode
     * ANDs the two. checkedOnly follows the checkbox and makes the line request send a record
     * count of 0. checkAmount is forwarded to the enter-amount dialog, stopAllowed gates the stop
     * menu item, and useSpecode is forwarded to the customer barcode dialog.
     */
    protected boolean gs1128Mode, checkedOnly, checkAmount, stopAllowed, useSpecode;
    /**
     * Boxed, and cycleMode unboxes it in an if test, so it has to be set before the first tap on
     * the mode text; onCreate sets it through allowContinuous.
     */
    protected Boolean packetModeEnabled;
    /**
     * While a location or packet is locked, its value is copied into every new BarcodeEntry in
     * handleBarcode, so consecutive scans reuse it without asking again.
     */
    protected String itemName, listViewName, lockedLocation, lockedPacket;
    /**
     * canExceedAmount travels with each itemcheck request and completeParameterRef with each
     * statusupdate request. selectedLineRef is the lineRef of the tapped row and drops to 0 when
     * the row is deselected.
     */
    protected int partialVisibility, canExceedAmount, completeParameterRef, selectedLineRef;
    /**
     * needsRefresh is raised after a successful item check, cancel check or barcode delete, and
     * cleared after the lines reload successfully. The catch-all branch of onActivityResult
     * reloads while it is still raised. amountMode decides in initControllers whether the
     * enter-amount and cancel-amount buttons appear.
     */
    protected boolean needsRefresh, locationLocked, packetLocked, amountMode;
    protected PartialModeController partialMode;
    protected CancelModeController cancelMode;
    protected BarcodeModeController barcodeMode;
    /**
     * The barcode being processed. handleBarcode replaces it on every scan, and the dialog results
     * in onActivityResult write into it, which is why those branches check it for null first.
     */
    protected BarcodeEntry currentEntry;
    /**
     * Set from the IsCsnoEntry extra: label scans of non-product barcodes then ask for the label
     * values instead of an amount.
     */
    protected boolean csnoEntry;

    /**
     * With the parameter at 0 the result stays false whatever isChecked says, so the hint is
     * cleared. With the parameter at 1 the hint follows isChecked; a double tap passes the negated
     * current value to toggle it.
     */
    private void applyGs1128Mode(Boolean isChecked) {
        gs1128Mode = ParameterCache.getParameter(ResultCodes.useGs1128) == 1 && isChecked;
        if (gs1128Mode) barcodeEditText.setHint(R.string.gs1128);
        else
            barcodeEditText.setHint("");
    }

    /**
     * A created result comes back under RequestCodes.newOrderWizard, where onActivityResult starts
     * WastageCreateTask with the returned branch and source index.
     */
    protected void openNewOrderWizard() {
        Intent wizard = new Intent(activity, NewOrderWizardActivity.class);
        wizard.putExtra("Warehouse", true);
        startActivityForResult(wizard, RequestCodes.newOrderWizard);
    }

    protected abstract void setupHeader();

    protected abstract void setupTitle();

    /**
     * Reads currentEntry.locationCode when locked, so locationLocked may only be set while
     * currentEntry exists. The dialog-result branches set both together. When unlocked, the button
     * is hidden and its text cleared through the null lockedLocation.
     */
    protected void updateLockLocationButton() {
        if (locationLocked) {
            lockLocationButton.setVisibility(View.VISIBLE);
            lockedLocation = currentEntry.locationCode;
        } else {
            lockLocationButton.setVisibility(View.GONE);
            lockedLocation = null;
        }
        lockLocationButton.setText(lockedLocation);
    }

    /**
     * Like the location lock, this reads currentEntry when packetLocked is true. The button shows
     * a shortened form of the packet barcode.
     */
    protected void updateLockPacketButton() {
        if (packetLocked) {
            lockPacketButton.setVisibility(View.VISIBLE);
            lockedPacket = currentEntry.packetBarcode;
            String temp = lockedPacket;
            // Barcodes of up to six characters are shown whole. A ten-character "ABCDEFGHIJ"
            // becomes "AB..GHIJ": the first two characters, two dots, and the last four.
            if (temp.length() > 6)
                temp = temp.substring(0, 2) + ".." + temp.substring(temp.length() - 4);
            lockPacketButton.setText(temp);
        } else {
            lockPacketButton.setVisibility(View.GONE);
            lockedPacket = null;
            lockPacketButton.setText("");
        }
    }

    protected abstract void setupModeButtons();

    /**
     * Turns on the packet step of cycleMode; onCreate calls it before the controllers are built.
     */
    protected void allowContinuous() {
        packetModeEnabled = true;
    }

    /**
     * Only stores the visibility; initControllers applies it to partialButton, so this has to run
     * first, as it does in onCreate.
     */
    protected void resetPartialButton() {
        partialVisibility = View.VISIBLE;
    }

    /**
     * The two buttons are always in opposite states: with status longDelay or noDelay only
     * continue shows, and with any other status only complete shows.
     */
    protected void updateModeButtons() {
        continueButton.setVisibility((status == WaitTimes.longDelay || status == WaitTimes.noDelay) ? View.VISIBLE : View.GONE);
        completeButton.setVisibility((status == WaitTimes.longDelay || status == WaitTimes.noDelay) ? View.GONE : View.VISIBLE);
    }

    /**
     * A stopped result under RequestCodes.stopTransaction makes onActivityResult finish this
     * screen.
     */
    protected void openStopTransaction() {
        Intent stop = new Intent(activity, StopTransactionActivity.class);
        stop.putExtra("pprodordficheref", orderRef);
        startActivityForResult(stop, RequestCodes.stopTransaction);
    }

    /**
     * The int and double are boxed into the task's Object parameters, and ItemCheckTask casts them
     * back in the same order: line reference first, then amount.
     */
    protected void checkItemAmount(int detailref, double amount) {
        new ItemCheckTask().execute(detailref, amount);
    }

    /**
     * AddLineTask casts indexes 4 to 6 to Double, so the amount and both conversion factors must
     * arrive boxed as Double; the double parameters here guarantee that. onActivityResult calls
     * this only after every value except variantref has passed a positive check.
     */
    protected void addProductionLine(int itemref, int variantref, int usref, int uomref, double amount, double convfact1, double convfact2) {
        new AddLineTask().execute(itemref, variantref, usref, uomref, amount, convfact1, convfact2);
    }

    /**
     * Started without a result, so nothing here reacts when the wastage screen closes. Trcode,
     * TitleId and Moduleref are fixed for wastage, and the given reference and name fill
     * Pprodordficheref and Itemname.
     */
    protected void openWastageDetail(int pprodordficheref, String itemname) {
        Intent wst = new Intent(activity, PlannedWastageOrderDetailActivity.class);
        wst.putExtra("Pprodordficheref", pprodordficheref);
        wst.putExtra("Itemname", itemname);
        wst.putExtra("Trcode", Intervals.wastageTrCode);
        wst.putExtra("TitleId", R.string.planning_wastage);
        wst.putExtra("Moduleref", PermissionCodes.plannedWastageCode);
        startActivity(wst);
    }

    /**
     * The dialog must hand back Pprodlineref and Amount under RequestCodes.enterAmount. Only when
     * both are positive does onActivityResult start ItemCheckTask.
     */
    protected void openEnterAmountDialog(int detailref, String code, String name, String unitcode, Double amount, String stlunit, Double orlamount, boolean checkamount, double maxamount) {
        Intent amount_ = new Intent(activity, EnterAmountDialogActivity.class);
        amount_.putExtra("Pprodlineref", detailref);
        amount_.putExtra("ItemCode", code);
        amount_.putExtra("ItemName", name);
        amount_.putExtra("OrlUnitCode", unitcode);
        amount_.putExtra("OrlAmount", amount);
        amount_.putExtra("StlUnitCode", stlunit);
        amount_.putExtra("StlAmount", orlamount);
        amount_.putExtra("CheckAmount", checkamount);
        amount_.putExtra("MaxAmount", maxamount);
        startActivityForResult(amount_, RequestCodes.enterAmount);
    }

    /**
     * The dialog's keys are filled from the CustomerBarcodeInfo fields. The label amount,
     * expiration date and specode come back under RequestCodes.customerBarcode.
     */
    protected void openCustomerBarcodeDialog(CustomerBarcodeInfo delivery) {
        // Uses currentEntry.barcode, so this must only be opened while a scan is being processed.
        // Moduleref carries the module reference read from the intent into resultCode.
        Intent cusbar = new Intent(activity, CustomerBarcodeDialogActivity.class);
        cusbar.putExtra("Moduleref", resultCode);
        cusbar.putExtra("Barcode", currentEntry.barcode);
        cusbar.putExtra("ItemCode", delivery.itemCode);
        cusbar.putExtra("ItemName", delivery.itemName);
        cusbar.putExtra("UnitCode", delivery.unitCode);
        cusbar.putExtra("OrlAmount", delivery.orlAmount);
        cusbar.putExtra("StlAmount", delivery.stlAmount);
        cusbar.putExtra("UseSpecode", useSpecode);
        cusbar.putExtra("BarcodeType", delivery.barcodeType);
        cusbar.putExtra("AmountIsOne", delivery.amountIsOne);
        startActivityForResult(cusbar, RequestCodes.customerBarcode);
    }

    /**
     * Walks the lines in list order and stops at the first row whose item and variant match. It
     * records the row's position, scrolls the list to it and stores its lineRef. When nothing
     * matches, the previous selection is left as it was.
     */
    protected void selectLine(Integer itemref, Integer variantref) {
        int i = -1;
        for (OrderLine line : lines) {
            // The counter is advanced before the test, so on a match it holds the position of the
            // current line: 0 for the first row, 1 for the second, and so on.
            i++;
            if (line.itemRef == itemref && line.variantRef == variantref) {
                selectedIndex = i;
                detailListView.setSelection(selectedIndex);
                selectedLineRef = line.lineRef;
                break;
            }
        }
    }

    /**
     * Resets the edit field first: soft keyboard hidden, text selected, focus requested. The
     * scanned value is then handled as if it had been typed.
     */
    @Override
    protected void onScanned(String barcodeData) {
        prepareBarcodeInput();
        handleBarcode(barcodeData);
    }

    /**
     * The controllers call this when the mode changes. On the UI thread, as during onCreate,
     * runOnUiThread runs the body at once, so itemRef and variantRef are already updated when the
     * caller continues; from other threads it is posted.
     */
    public void showModeText(final String text, final Integer itemref, final Integer variantref) {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                barcodeModeTextView.setText(text);
                PlannedBaseOrderDetailActivity.this.itemRef = itemref;
                PlannedBaseOrderDetailActivity.this.variantRef = variantref;
            }
        }));
    }

    /**
     * Opened without a result; the error dialog gets the failed barcode list and a caption, and
     * this screen does not wait for it.
     */
    protected void showBarcodeErrors(ArrayList<BarcodeResult> failedResults, String caption) {
        Intent barRes = new Intent(activity, ErrorDialogActivity.class);
        barRes.putExtra("BarcodeResults", failedResults);
        barRes.putExtra("Caption", caption);
        startActivity(barRes);
    }

    /**
     * Shares RequestCodes.amountDialog with openAmountDialog, so both come back through the same
     * onActivityResult branch. That branch reads Uomref, Amount, both conversion factors, Specode,
     * LocationCode and IsLocked. This variant also sends the location list, the LocationOut flag
     * and AmountIsOne.
     */
    protected void openAmountDialogWithLocations(boolean tryCheckAmount, double orderAmount,
                                                 int barcodeKind,
                                                 int barcodeType, boolean isQuantity,
                                                 int defOrderUomRef, boolean useSpecode,
                                                 int checkAmount, boolean confirmedLocation,
                                                 ArrayList<UnitCodeInfo> unitCodeInfos,
                                                 ArrayList<LocationInfo> locationInfos,
                                                 String barcode, String itemCode, String itemName) {
        Intent intent = new Intent(activity, AmountDialogActivity.class);
        intent.putExtra("CheckAmount", tryCheckAmount);
        intent.putExtra("MaxAmount", orderAmount);
        intent.putExtra("BarcodeKind", barcodeKind);
        intent.putExtra("BarcodeType", barcodeType);
        intent.putExtra("AmountIsOne", isQuantity);
        intent.putExtra("OrderUomref", defOrderUomRef);
        intent.putExtra("UseSpecode", useSpecode);
        intent.putExtra("CheckType", checkAmount);
        intent.putExtra("LocationOut", confirmedLocation);
        intent.putExtra("UnitCodeInfos", unitCodeInfos);
        intent.putExtra("LocationInfos", locationInfos);
        startActivityForResult(intent, RequestCodes.amountDialog);
    }

    /**
     * Same result path as openAmountDialogWithLocations, but without location data. If the dialog
     * returns no LocationCode, hasLocation there is false and the hook is called with
     * startServices false.
     */
    protected void openAmountDialog(boolean tryCheckAmount, double orderAmount,
                                    ArrayList<UnitCodeInfo> unitCodeInfos,
                                    int barcodeKind, int barcodeType,
                                    int defOrderUomRef, boolean useSpecode, int checkAmount,
                                    String barcode, String itemCode, String itemName) {
        Intent intent = new Intent(activity, AmountDialogActivity.class);
        intent.putExtra("CheckAmount", tryCheckAmount);
        intent.putExtra("MaxAmount", orderAmount);
        intent.putExtra("UnitCodeInfos", unitCodeInfos);
        intent.putExtra("BarcodeKind", barcodeKind);
        intent.putExtra("BarcodeType", barcodeType);
        intent.putExtra("OrderUomref", defOrderUomRef);
        intent.putExtra("UseSpecode", useSpecode);
        intent.putExtra("CheckType", checkAmount);
        startActivityForResult(intent, RequestCodes.amountDialog);
    }

    /**
     * Subclass step that processes currentEntry once its amount or item is known. handleBarcode
     * calls it with the partial flag and true; the dialog results call it with false and, for the
     * amount dialog, whether a location came back.
     */
    protected abstract void onAmountUpdated(boolean sendToCustomer, boolean startServices);

    /**
     * The first argument is the status just sent to the server, or 0 if none. A new status of
     * mediumDelay always closes the screen with ResultCodes2.statusChanged. Otherwise the current
     * field decides: shortDelay changes nothing; longDelay or noDelay switch to shortDelay and
     * swap the buttons; any other value also closes with statusChanged. For example, confirming
     * continue while status is noDelay leaves the screen open with only complete visible.
     */
    protected void handleStatusChange(Integer... statuses) {
        int newStatus = statuses.length > 0 ? statuses[0] : 0;
        if (newStatus == WaitTimes.mediumDelay) {
            setResult(ResultCodes2.statusChanged, activity.getIntent());
            finish();
        } else if (status == WaitTimes.shortDelay) {
            return;
        } else if (status == WaitTimes.longDelay || status == WaitTimes.noDelay) {
            status = WaitTimes.shortDelay;
            updateModeButtons();
        } else {
            setResult(ResultCodes2.statusChanged, activity.getIntent());
            finish();
        }
    }

    /**
     * Subclass step for label scans. handleBarcode calls it with the partial flag and true in csno
     * orders, and the customer barcode result calls it with false and true after storing the label
     * amount.
     */
    protected abstract void onLabelAmountSet(boolean showAmountDialog, boolean startServices);

    /**
     * Runs DeleteLineTask, which reloads the list when the server answers 0.
     */
    protected void deleteLine(int pprodlineref) {
        new DeleteLineTask().execute(pprodlineref);
    }

    /**
     * Subclass fills the extras of the barcode detail dialog; whatever that dialog returns, its
     * close triggers a reload of the lines.
     */
    protected abstract void fillBarcodeDetailIntent(Intent detail);

    /**
     * Runs BarcodeDeleteTask. Its result also steps the cancel mode: single cancel returns to
     * None, and continuous cancel relaunches the scan when one was started.
     */
    protected void deleteBarcode(String barcode) {
        new BarcodeDeleteTask().execute(barcode);
    }

    protected void checkItemCancel(int detailref) {
        new CheckCancelTask().execute(detailref);
    }

    /**
     * Extras used by the unit totals dialog; Ficheno receives the itemName value read from the
     * intent.
     */
    protected void putOrderExtras(Intent intent) {
        intent.putExtra("Stficheref", orderRef);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("Ficheno", itemName);
    }

    /**
     * In GS1-128 mode only the code parsed out of the scanned text is kept. When the parser finds
     * none, the field is cleared, the scanner reconnected, and currentEntry keeps its previous
     * value. Other modes use the text unchanged.
     */
    protected void handleBarcode(String barcode) {
        if (barcodeMode.getMode() == BarcodeMode.GS1128) {
            String bc = BarcodeParser.parse(barcode).getCode();
            if (bc == null) {
                barcodeEditText.setText(null);
                connectScanner();
                return;
            } else
                currentEntry = new BarcodeEntry(bc);
        } else
            currentEntry = new BarcodeEntry(barcode);

        // Copies the item and variant picked with the current barcode mode, so the hooks can tie
        // the scan to that line.
        currentEntry.itemRef = itemRef;
        currentEntry.variantRef = variantRef;

        // A locked value overrides whatever the entry holds; the null checks keep a lock flag
        // without a stored value from blanking the field.
        if (locationLocked && lockedLocation != null) currentEntry.locationCode = lockedLocation;
        if (packetLocked && lockedPacket != null) currentEntry.packetBarcode = lockedPacket;
        // Outside cancel mode the entry goes on to be added, as partial when that toggle is on. In
        // either cancel mode the same barcode is deleted instead. An order with customer numbers
        // (csnoEntry) checks every scan as a customer label.
        if (cancelMode.getMode() == CancelMode.None && csnoEntry)
            onLabelAmountSet(partialMode.isPartial(), true);
        else if (cancelMode.getMode() == CancelMode.None)
            onAmountUpdated(partialMode.isPartial(), true);
        else deleteBarcode(currentEntry.barcode);
        // Cleared after the hook or delete has started, so the next scan starts from an empty
        // field. The hooks read currentEntry, not this text.
        barcodeEditText.setText(null);
    }

    /**
     * A result under RequestCodes.itemSelectionWithBarcode puts the chosen item and variant into
     * currentEntry, then adds or deletes the barcode depending on the cancel mode.
     */
    protected void openItemSelectionWithBarcode(String barcode) {
        Intent selectItem = new Intent(activity, ItemSelectionWithBarcodeDialogActivity.class);
        selectItem.putExtra("Barcode", barcode);
        startActivityForResult(selectItem, RequestCodes.itemSelectionWithBarcode);
    }

    /**
     * Asks for the packet the scanned item goes into; the result comes back under
     * RequestCodes.packetSelection.
     */
    protected void startPacketDialog() {
        Intent packet = new Intent(activity, PacketDialogActivity.class);
        startActivityForResult(packet, RequestCodes.packetSelection);
    }

    /**
     * Each branch matches one request code, and most also need an ok result. Branches that touch
     * the scan also need currentEntry to exist. A result that matches no branch, including a
     * cancelled dialog, falls through to the scan-app handling at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base class sees the result first, before any branch here acts on it.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RequestCodes.amountDialog && resultCode == ResultCodes2.ok && currentEntry != null) {
            // The defaults stand for a missing extra: -1 for the unit and NaN for the decimals.
            Integer uomRef = intent.getIntExtra("Uomref", -1);
            Double amount = intent.getDoubleExtra("Amount", Double.NaN);
            Double convfact1 = intent.getDoubleExtra("Convfact1", Double.NaN);
            Double convfact2 = intent.getDoubleExtra("Convfact2", Double.NaN);
            // A missing unit, returned as -1, is stored as null; any other value is stored as its
            // decimal string.
            currentEntry.uomRef = uomRef == -1 ? null : Integer.toString(uomRef);
            currentEntry.amount = amount == Double.NaN ? null : Double.toString(amount);
            currentEntry.convFact1 = convfact1 == Double.NaN ? null : Double.toString(convfact1);
            currentEntry.convFact2 = convfact2 == Double.NaN ? null : Double.toString(convfact2);
            currentEntry.specode = intent.getStringExtra("Specode");
            currentEntry.locationCode = intent.getStringExtra("LocationCode");
            // The dialog may lock the chosen location; updateLockLocationButton then copies it
            // from currentEntry so later scans reuse it.
            locationLocked = intent.getBooleanExtra("IsLocked", false);
            updateLockLocationButton();
            // Whether the dialog returned a location becomes the startServices flag passed to
            // onAmountUpdated.
            boolean hasLocation = currentEntry.locationCode != null;
            // The hook runs only when the unit, amount and both conversion factors are all filled
            // in.
            if (currentEntry.uomRef != null && currentEntry.amount != null
                    && currentEntry.convFact1 != null && currentEntry.convFact2 != null)
                onAmountUpdated(false, hasLocation);
        } else if (requestCode == RequestCodes.customerBarcode && resultCode == ResultCodes2.ok && currentEntry != null) {
            // A missing LabelAmount reads as NaN, and NaN > 0 is false, so such a result, like a
            // zero or negative amount, leaves currentEntry unchanged and calls nothing.
            Double amount = intent.getDoubleExtra("LabelAmount", Double.NaN);
            String date = intent.getStringExtra("ExpirationDate");
            String specode = intent.getStringExtra("Specode");
            if (amount > 0) {
                currentEntry.amount = amount == Double.NaN ? null : Double.toString(amount);
                currentEntry.expirationDate = date;
                currentEntry.specode = specode;
                onLabelAmountSet(false, true);
            }
        } else if (requestCode == RequestCodes.locationSelection && resultCode == ResultCodes2.ok && currentEntry != null) {
            // An empty or missing location leaves the entry without one and skips the hook, but
            // the lock flag and button are still updated.
            currentEntry.locationCode = intent.getStringExtra("LocationCode");
            locationLocked = intent.getBooleanExtra("IsLocked", false);
            updateLockLocationButton();
            if (currentEntry.locationCode != null && currentEntry.locationCode.length() > 0)
                onAmountUpdated(false, true);
        } else if (requestCode == RequestCodes.enterAmount && resultCode == ResultCodes2.ok) {
            // Both values default to 0 when absent, so a missing line reference or amount fails
            // the positive check and nothing is sent.
            int detailref = intent.getIntExtra("Pprodlineref", 0);
            double enteredAmount = intent.getDoubleExtra("Amount", 0);
            if (detailref > 0 && enteredAmount > 0)
                checkItemAmount(detailref, enteredAmount);
        } else if (requestCode == RequestCodes.barcodeDetail || requestCode == RequestCodes.detailRefresh) {
            // Reloads whatever result code the detail dialogs return, since they may have changed
            // the lines.
            loadDetailLines();
        } else if (requestCode == RequestCodes.stopTransaction && resultCode == ResultCodes2.stopped) {
            finish();
        } else if (requestCode == RequestCodes.itemSelection && resultCode == ResultCodes2.ok) {
            // Missing extras default to 0. Item, unit set, unit, amount and both factors must be
            // positive, but variantref may be 0, so an item without variants is still added.
            int itemref = intent.getIntExtra("Itemref", 0);
            int variantref = intent.getIntExtra("Variantref", 0);
            int usref = intent.getIntExtra("Usref", 0);
            int uomref = intent.getIntExtra("Uomref", 0);
            double amount = intent.getDoubleExtra("Amount", 0);
            double convfact1 = intent.getDoubleExtra("Convfact1", 0);
            double convfact2 = intent.getDoubleExtra("Convfact2", 0);

            if (itemref > 0 && usref > 0 && uomref > 0 && amount > 0
                    && convfact1 > 0 && convfact2 > 0)
                addProductionLine(itemref, variantref, usref, uomref, amount, convfact1, convfact2);
        } else if (requestCode == RequestCodes.itemSelectionWithBarcode && resultCode == ResultCodes2.ok && currentEntry != null) {
            currentEntry.itemRef = intent.getIntExtra("Itemref", 0);
            // The -1 default marks a missing variant; the test accepts 0 and up, so a result
            // without Variantref is ignored while variant 0 is accepted.
            currentEntry.variantRef = intent.getIntExtra("Variantref", -1);
            if (currentEntry.itemRef > 0 && currentEntry.variantRef > -1)
                if (cancelMode.getMode() == CancelMode.None)
                    onAmountUpdated(false, true);
                else deleteBarcode(currentEntry.barcode);
        } else if (requestCode == RequestCodes.packetSelection && resultCode == ResultCodes2.ok && currentEntry != null) {
            // Same pattern as the location branch: the lock flag follows the dialog, and the hook
            // runs only for a non-empty packet barcode.
            currentEntry.packetBarcode = intent.getStringExtra("PacketBarcode");
            packetLocked = intent.getBooleanExtra("IsLocked", false);
            updateLockPacketButton();
            if (currentEntry.packetBarcode != null && currentEntry.packetBarcode.length() > 0)
                onAmountUpdated(false, true);
        } else if (requestCode == RequestCodes.newOrderWizard && resultCode == ResultCodes2.created) {
            // A missing branch or source index, -1, is sent as the text "null", and the order
            // reference always as its number.
            Integer branchref = intent.getIntExtra("Branch", -1);
            Integer sourceindex = intent.getIntExtra("Sourceindex", -1);
            new WastageCreateTask().execute(Integer.toString(orderRef), branchref == -1 ? "null" :
                    Integer.toString(branchref), sourceindex == -1 ? "null" : Integer.toString(sourceindex));
        } else {
            // No intent means the scan app returned nothing, so scanStarted is cleared.
            // IntentIntegrator.parseActivityResult returns null for request codes other than its
            // own, so cancelled dialogs of this screen reach only the refresh check.
            if (intent != null) {
                IntentResult results = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (results != null && results.getContents() != null)
                    handleBarcode(results.getContents());
            } else
                scanStarted = false;
            if (needsRefresh) loadDetailLines();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the extras must be read before the title, the views found before
        // listeners and controllers use them, and the controllers built before the design load
        // starts.
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // Trcode or TitleId absent from the intent, so read as 0, closes the screen before any
        // layout is set.
        if (trCode <= 0 || titleId <= 0) finish();
        else {
            setContentView(R.layout.activity_planned_base_order_detail);
            setupTitle();
            // The title joins the screen's title string and the itemName extra; setupTitle runs
            // first and may change titleId.
            activity.setTitle(String.format("%1s - %2s", getString(titleId), itemName));
            setupHeader();
            setupModeButtons();
            findViews();
            setupListeners();
            allowContinuous();
            resetPartialButton();
            initControllers();
            loadListViewInfo();
            // Both lock flags are false at this point, so the buttons start hidden and the stored
            // lock values are set to null.
            updateLockLocationButton();
            updateLockPacketButton();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_planned_order_detail, menu);
        return true;
    }

    /**
     * Every branch ends by returning the base class's answer. The location, warehouse and label
     * branches need a selected row whose itemRef is positive; without one the tap does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.barcodeDetailMenuItem) {
            Intent barcodeDetail = new Intent(this, BarcodeDetailDialogActivity.class);
            fillBarcodeDetailIntent(barcodeDetail);
            startActivityForResult(barcodeDetail, RequestCodes.barcodeDetail);
        } else if (id == R.id.locationAmountMenuItem) {
            final OrderLine line = getCurrentLine();
            if (line != null)
                if (line.itemRef > 0) {
                    Intent locationAmount = new Intent(this, ItemLocationDialogActivity.class);
                    locationAmount.putExtra("itemref", line.itemRef);
                    locationAmount.putExtra("variantref", line.variantRef);
                    startActivity(locationAmount);
                }
        } else if (id == R.id.warehouseAmountMenuItem) {
            final OrderLine line = getCurrentLine();
            if (line != null)
                if (line.itemRef > 0) {
                    Intent warehouseAmount = new Intent(this, ItemWarehouseDialogActivity.class);
                    warehouseAmount.putExtra("itemref", line.itemRef);
                    warehouseAmount.putExtra("variantref", line.variantRef);
                    startActivity(warehouseAmount);
                }
        } else if (id == R.id.unitTotalsMenuItem) {
            Intent totals = new Intent(this, UnitTotalsDialogActivity.class);
            putOrderExtras(totals);
            startActivity(totals);
        } else if (id == R.id.resourceUsageMenuItem) {
            Intent usage = new Intent(this, ResourceUsageActivity.class);
            usage.putExtra("pprodordficheref", orderRef);
            startActivity(usage);
        } else if (id == R.id.wastageOrderCreateOpenMenuItem) {
            openNewOrderWizard();
        } else if (id == R.id.addItemMenuItem) {
            Intent selectItem = new Intent(this, ItemSelectionDialogActivity.class);
            selectItem.putExtra("EnterAmount", true);
            startActivityForResult(selectItem, RequestCodes.itemSelection);
        } else if (id == R.id.removeItemMenuItem) {
            final OrderLine selected = getCurrentLine();
            if (selected != null)
                if (selected.lineRef > 0) {
                    // The confirmation message is filled with the selected line's code; only the
                    // positive button deletes, through DeleteLineTask with that lineRef.
                    DialogHelper.prepareDialog(activity, R.string.remove_item, String.format(getString(R.string.message_24), selected.code), R.drawable.cancel);
                    DialogHelper.dialogBuilder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    deleteLine(selected.lineRef);
                                    arg0.dismiss();
                                }
                            }).setNegativeButton(R.string.abort,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    DialogHelper.showPendingDialog();
                }
        } else if (id == R.id.stopMenuItem) {
            // Stopping is refused with a toast when stopAllowed is false or the status is
            // longDelay.
            if (stopAllowed && status != WaitTimes.longDelay)
                openStopTransaction();
            else
                Toast.makeText(activity, R.string.result_14, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.printLabelMenuItem) {
            OrderLine line = getCurrentLine();
            if (line != null)
                if (line.itemRef > 0) {
                    Intent labelCreate = new Intent(this, CreateLabelDialogActivity.class);
                    labelCreate.putExtra("Itemref", line.itemRef);
                    labelCreate.putExtra("Variantref", line.variantRef);
                    labelCreate.putExtra("ItemCode", line.code);
                    labelCreate.putExtra("ItemName", line.name);
                    labelCreate.putExtra("CloseAfterPrint", true);
                    startActivity(labelCreate);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On yes, sends status mediumDelay; when the server answers 0, handleStatusChange closes the
     * screen with ResultCodes2.statusChanged.
     */
    protected void confirmComplete() {
        DialogHelper.prepareDialog(activity, R.string.complate, R.string.message_2, R.drawable.complate);
        DialogHelper.dialogBuilder
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                new StatusUpdateTask().execute(WaitTimes.mediumDelay);
                                arg0.dismiss();
                            }
                        })
                .setNegativeButton(R.string.abort,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        DialogHelper.showPendingDialog();
    }

    /**
     * On yes, sends status shortDelay; with a 0 answer, handleStatusChange switches a longDelay or
     * noDelay order to shortDelay and swaps the buttons, and otherwise keeps the screen or closes
     * it depending on the current status.
     */
    protected void confirmContinue() {
        DialogHelper.prepareDialog(activity, R.string.continue_, R.string.message_26, R.drawable.start);
        DialogHelper.dialogBuilder
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                new StatusUpdateTask().execute(WaitTimes.shortDelay);
                                arg0.dismiss();
                            }
                        })
                .setNegativeButton(R.string.abort,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        DialogHelper.showPendingDialog();
    }

    /**
     * AdapterView.getItemAtPosition returns null for a negative position or a missing adapter, so
     * -1 gives null and callers check for that. getCurrentLine below does the same lookup.
     */
    protected OrderLine getSelectedLine() {
        return (OrderLine) detailListView.getItemAtPosition(selectedIndex);
    }

    protected void setupListeners() {
        barcodeModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the mode text steps through the barcode modes; see cycleMode for the
                // order.
                barcodeMode.cycleMode();
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // Each change reloads at once; while checked the request's record count is 0
                // instead of the page size.
                checkedOnly = isChecked;
                loadDetailLines();
            }
        });
        readModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // scanStarted is raised before the scan starts; continuous cancel in
                // BarcodeDeleteTask relaunches the scan only while it is set.
                scanStarted = true;
                startScan();
                launchScan();
            }
        });
        completeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmComplete();
            }
        });
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmContinue();
            }
        });
        partialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean val = partialMode.isPartial();
                partialMode.setPartial(!val);
            }
        });
        enterAmountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The maximum offered is the order amount less what has already been entered. For
                // example, amount 10 and stlAmount 4 give 6; stlAmount 12 leaves 10, because the
                // subtraction only happens when the amount is larger; a null amount gives 0.
                final OrderLine line = getSelectedLine();
                if (line == null) return;
                double maxAmount = line.amount == null ? 0 : line.amount;
                if (maxAmount > 0 && line.stlAmount != null && maxAmount > line.stlAmount)
                    maxAmount -= line.stlAmount;
                openEnterAmountDialog(line.lineRef, line.code, line.itemName, line.unitCode, line.amount, line.unitCode, line.stlAmount, checkAmount, maxAmount);
            }
        });
        cancelAmountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final OrderLine line = getSelectedLine();
                if (line == null) return;
                // Sends the selected line to CheckCancelTask, which reloads the list afterwards
                // whatever the answer.
                checkItemCancel(line.lineRef);
            }
        });
        lockLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a visible lock button releases the lock and hides the button.
                locationLocked = false;
                updateLockLocationButton();
            }
        });
        lockPacketButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                packetLocked = false;
                updateLockPacketButton();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves None to Cancel, Cancel to ContinuousCancel, and ContinuousCancel
                // back to None.
                if (cancelMode.getMode() == CancelMode.None)
                    cancelMode.setMode(CancelMode.Cancel);
                else if (cancelMode.getMode() == CancelMode.Cancel)
                    cancelMode.setMode(CancelMode.ContinuousCancel);
                else cancelMode.setMode(CancelMode.None);
            }
        });
        // scanButton is bound to the back button view in findViews, so this tap closes the screen.
        scanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Tapping the selected row again deselects it. selectedLineRef then falls to 0,
                // because position -1 gives no line.
                if (selectedIndex == position)
                    selectedIndex = -1;
                else selectedIndex = position;
                if (selectedIndex >= 0)
                    view.setSelected(true);
                OrderLine line = ((OrderLine) detailListView.getItemAtPosition(selectedIndex));
                selectedLineRef = (line != null && view.isSelected()) ? line.lineRef : 0;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // this is the call that is executed when user performs swipe to refresh
                loadDetailLines();
            }
        });
        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hands the typed text to handleBarcode and consumes the key; Enter on an
                // empty field, and any other key, goes through.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && barcodeEditText.getText().length() > 0) {
                    handleBarcode(barcodeEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        barcodeEditText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only a real press switches the field to text input, selects its content and
                // forces the soft keyboard; prepareBarcodeInput switches it back for scanning.
                if (v.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        // A double tap toggles GS1-128 parsing. Returning false, like the detector's other
        // defaults, leaves the touch to the EditText's own handling.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                applyGs1128Mode(!gs1128Mode);
                return false;
            }
        });
        barcodeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Must run before setupListeners and initControllers, which use these fields. scanButton is
     * bound to the backButton id.
     */
    protected void findViews() {
        checkBox = (CheckBox) findViewById(R.id.checkedTextView);
        completeButton = (Button) findViewById(R.id.complateButton);
        continueButton = (Button) findViewById(R.id.continueButton);
        enterAmountButton = (Button) findViewById(R.id.enterAmountButton);
        cancelAmountButton = (Button) findViewById(R.id.cancelAmountButton);
        lockLocationButton = (Button) findViewById(R.id.lockLocationButton);
        lockPacketButton = (Button) findViewById(R.id.lockPacketButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        scanButton = (Button) findViewById(R.id.backButton);
        detailListView = (ListView) findViewById(R.id.detailListView);
        barcodeModeTextView = (TextView) findViewById(R.id.barcodeModeTextView);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        readModeButton = (Button) findViewById(R.id.readModeButton);
        refreshLayout = findViewById(R.id.refreshLayout);
        partialButton = findViewById(R.id.partialButton);
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening while a hardware scanner types into the
     * field. Selecting all text makes the next input replace the old barcode.
     */
    protected void prepareBarcodeInput() {
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    /**
     * Açılan liste tasarım bilgilerini sunucudan başlatmak için çalıştırılır.
     */
    protected void loadListViewInfo() {
        new LoadInfoTask().execute();
    }

    /**
     * Liste verisini sunucudan başlatmak için çalıştırılır.
     */
    protected void loadDetailLines() {
        new DetailFillTask().execute();
    }

    /**
     * Önceki ekrandan açılırken gönderilen gerekli bilgilerin yüklenmesi için gerekli
     * değişkenlerin içini doldurur.
     */
    protected void readIntentExtras() {
        // Fills the base fields trCode, resultCode and scanPrompt too. Moduleref goes into
        // resultCode, which later becomes the moduleref of barcode deletes and the Moduleref extra
        // of dialogs.
        Intent intent = getIntent();
        trCode = intent.getIntExtra("Trcode", 0);
        titleId = intent.getIntExtra("TitleId", 0);
        resultCode = intent.getIntExtra("Moduleref", 0);
        orderRef = intent.getIntExtra("Pprodordficheref", 0);
        itemName = intent.getStringExtra("Itemname");
        status = intent.getIntExtra("Status", 0);
        scanPrompt = intent.getStringExtra("Prompt");
        lockedLocation = intent.getStringExtra("LockedLocation");
        csnoEntry = intent.getBooleanExtra("IsCsnoEntry", false);
    }

    protected OrderLine getCurrentLine() {
        return (OrderLine) detailListView.getItemAtPosition(selectedIndex);
    }

    /**
     * Needs findViews to have run, because the BarcodeModeController constructor writes the mode
     * text and the rest sets button visibility. inputManager is set here for prepareBarcodeInput
     * and the edit field's click handler.
     */
    protected void initControllers() {
        partialMode = new PartialModeController();
        cancelMode = new CancelModeController();
        barcodeMode = new BarcodeModeController();
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        enterAmountButton.setVisibility(amountMode ? View.VISIBLE : View.GONE);
        cancelAmountButton.setVisibility(amountMode ? View.VISIBLE : View.GONE);
        partialButton.setVisibility(partialVisibility);
        updateModeButtons();
        // Starts with GS1-128 parsing on whenever the parameter allows it.
        applyGs1128Mode(true);
    }


    /**
     * Holds the cancel mode that handleBarcode and the barcode-mode result check. Any mode other
     * than None highlights the cancel button.
     */
    public class CancelModeController {
        private CancelMode mode;

        public CancelModeController() {
            mode = CancelMode.None;
        }

        public CancelMode getMode() {
            return mode;
        }

        /**
         * Also updates the button's colour; the two cancel modes each show their own toast.
         */
        public void setMode(CancelMode value) {
            mode = value;
            cancelButton.setBackground(activity.getDrawable(mode == CancelMode.None ? R.color.colorWhite : R.color.colorSelected));
            if (mode == CancelMode.Cancel)
                Toast.makeText(activity, R.string.cancel_mode, Toast.LENGTH_SHORT).show();
            else if (mode == CancelMode.ContinuousCancel)
                Toast.makeText(activity, R.string.cancel_continuous_mode, Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns to None and whitens the button; PartialModeController calls it when partial mode
         * is switched on.
         */
        public void resetMode() {
            mode = CancelMode.None;
            cancelButton.setBackground(activity.getDrawable(mode == CancelMode.None ? R.color.colorWhite : R.color.colorSelected));
            if (mode == CancelMode.Cancel)
                Toast.makeText(activity, R.string.cancel_mode, Toast.LENGTH_SHORT).show();
            else if (mode == CancelMode.ContinuousCancel)
                Toast.makeText(activity, R.string.cancel_continuous_mode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Partial mode and cancel mode exclude each other: switching partial on resets any active
     * cancel mode, and the flag is passed to onAmountUpdated and onLabelAmountSet for each scan.
     */
    public class PartialModeController {
        private boolean partial;

        public PartialModeController() {
            partial = false;
        }

        public void setPartial(boolean value) {
            partial = value;
            partialButton.setBackground(getDrawable(partial ? R.color.colorSelected : R.color.colorWhite));
            if (partial) {
                if (cancelMode.getMode() != CancelMode.None)
                    cancelMode.resetMode();
                Toast.makeText(activity, R.string.partial_mode, Toast.LENGTH_SHORT).show();
            }
        }

        public boolean isPartial() {
            return partial;
        }
    }

    /**
     * The GS1-128 parameter is read once here, so a change to it takes effect only on the next
     * screen. General, packet and serial-lot clear the mode's item and variant; GS1-128 keeps the
     * current ones.
     */
    public class BarcodeModeController {
        private BarcodeMode mode;

        private Boolean gs1128Setting;

        public BarcodeModeController() {
            gs1128Setting = ParameterCache.getParameter(ResultCodes.useGs1128) == 1;
            if (gs1128Setting) setGs1128Mode(itemRef, variantRef);
            else setGeneralMode(null, null);
        }

        public BarcodeMode getMode() {
            return mode;
        }

        public void setGeneralMode(Integer itemref, Integer variantref) {
            mode = BarcodeMode.General;
            showModeText(getString(R.string.barcode_mode_general), itemref, variantref);
        }

        public void setPacketMode(Integer itemref, Integer variantref) {
            mode = BarcodeMode.Packet;
            showModeText(getString(R.string.barcode_mode_packet), itemref, variantref);
        }

        public void setGs1128Mode(Integer itemref, Integer variantref) {
            mode = BarcodeMode.GS1128;
            showModeText(getString(R.string.barcode_mode_gs1128), itemref, variantref);
        }

        public void setSerialLotMode(Integer itemref, Integer variantref) {
            mode = BarcodeMode.SerialLot;
            showModeText(getString(R.string.barcode_mode_serial_lot), itemref, variantref);
        }

        /**
         * General moves to GS1-128 when the parameter allows it, else to Packet when packet mode
         * is enabled, else stays. GS1-128 moves to Packet or General. Packet and SerialLot return
         * to General. SerialLot is reached only through setSerialLotMode.
         */
        public void cycleMode() {
            switch (mode) {
                case General:
                    if (gs1128Setting)
                        setGs1128Mode(itemRef, variantRef);
                    else if (packetModeEnabled)
                        setPacketMode(null, null);
                    else return;
                    break;
                case GS1128:
                    if (packetModeEnabled)
                        setPacketMode(null, null);
                    else setGeneralMode(null, null);
                    break;
                case Packet:
                case SerialLot:
                    setGeneralMode(null, null);
                    break;
            }
        }
    }

    /**
     * One scan's data. handleBarcode sets the barcode, item, variant and any locks, and the dialog
     * results add the unit, amount, factors, location, packet, expiration date and specode as
     * strings.
     */
    public class BarcodeEntry {
        public String barcode, amount, uomRef, convFact1, convFact2, locationCode, expirationDate, specode, packetBarcode;
        public Integer itemRef, variantRef;

        public BarcodeEntry(String barcode) {
            this.barcode = barcode;
            this.locationCode = null;
            this.amount = null;
            this.uomRef = null;
            this.convFact1 = null;
            this.convFact2 = null;
            this.expirationDate = null;
            this.specode = null;
            this.packetBarcode = null;
            this.itemRef = null;
            this.variantRef = null;
        }
    }

    /**
     * Liste tasarım bilgilerini yükler; sütun bilgisi gelirse liste verisini doldurur.
     */
    protected class LoadInfoTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... params) {
            return DesignLoader.fetchDesign(listViewName);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting res) {
            // Lines are loaded only when the design has at least one column; with an empty design
            // the list stays empty.
            loadedInfos = DesignLoader.parseColumns(activity, res);
            if (loadedInfos.size() > 0) {
                loadDetailLines();
            }
        }
    }

    /**
     * Liste verisini alan ve listeyi dolduran {@link AsyncTask asenkron görevdir}.
     */
    public class DetailFillTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(Object... params) {
            // Starts as an empty Setting, so a failed request still reaches onPostExecute with a
            // non-null object.
            Setting detailList = new Setting();
            try {
                // Any exception leaves the Setting created above, which onPostExecute handles
                // through its success and message checks. A checked-only list sends 0 as the record
                // count, and otherwise AppSettings.pageSize.
                detailList = ApiClient.postWithParams("order/detailfill",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("orderficheref", Integer.toString(orderRef)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValuePair("reccount", Integer.toString(checkedOnly ? 0 : AppSettings.pageSize)),
                                new NameValuePair("listViewName", listViewName)});
            } catch (Exception e) {
                e.printStackTrace();
                detailList.message = e.toString();
            }
            return detailList;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            // Stops the progress dialog left by an earlier task and the swipe spinner, whatever
            // the outcome.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            refreshLayout.setRefreshing(false);
            if (result.success) {
                // Each field is read only when present and non-null; otherwise OrderLine keeps its
                // default. The whole JSON object is kept for the adapter. A JSONException stops
                // parsing and keeps the rows read so far.
                lines = new ArrayList<>();
                if (result.data != null) {
                    JSONArray detailArr = ((JSONArray) result.data);
                    try {
                        for (int i = 0; i < detailArr.length(); i++) {
                            OrderLine o = new OrderLine();
                            JSONObject object = detailArr.getJSONObject(i);
                            if (!object.isNull("PPRODLINEREF")) o.lineRef = object.getInt("PPRODLINEREF");
                            if (!object.isNull("ITEMREF")) o.itemRef = object.getInt("ITEMREF");
                            if (!object.isNull("VARIANTREF")) o.variantRef = object.getInt("VARIANTREF");
                            if (!object.isNull("CODE")) o.code = object.getString("CODE");
                            if (!object.isNull("NAME")) o.name = object.getString("NAME");
                            if (!object.isNull("ITEMNAME")) o.itemName = object.getString("ITEMNAME");
                            if (!object.isNull("UNITCODE")) o.unitCode = object.getString("UNITCODE");
                            if (!object.isNull("AMOUNT")) o.amount = object.getDouble("AMOUNT");
                            if (!object.isNull("STLAMOUNT")) o.stlAmount = object.getDouble("STLAMOUNT");
                            o.json = object;
                            lines.add(o);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The adapter is replaced, so any old position no longer points at the same row;
                // the selection is cleared along with it.
                selectedIndex = -1;
                DetailAdapter detailAdapter = new DetailAdapter(activity, R.layout.adapter_order_listview, lines, loadedInfos);
                detailListView.setAdapter(detailAdapter);
                prepareBarcodeInput();
                // A successful load satisfies any pending refresh; on failure the flag stays set
                // for the next scan-result check.
                needsRefresh = false;
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    protected class DeleteLineTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(Object... params) {

            // Unboxes the Integer that deleteLine passed in.
            int pprodlineref = ((int) params[0]);

            Setting result = new Setting();
            try {
                result = ApiClient.postWithParams("plannedproductionorder/deletepprodline",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("pprodordficheref", Integer.toString(orderRef)),
                                new NameValuePair("pprodlineref", Integer.toString(pprodlineref)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }


        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.success) {
                if (result.data != null) {
                    JSONArray jsonRes = (JSONArray) result.data;
                    try {
                        // The first array element is the result code: 0 reloads the list, and any
                        // other value shows the result dialog, which reconnects the scanner when
                        // it closes.
                        int res = jsonRes.getInt(0);
                        if (res == 0) {
                            loadDetailLines();
                        } else {
                            DialogHelper.showResultDialogThen(activity, res, () -> connectScanner());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                // Not cancelable, so the user waits for onPostExecute to dismiss it; the reference
                // is stored in the shared field, which a later task overwrites.
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);

        }
    }

    protected class AddLineTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(Object... params) {

            int itemref = ((int) params[0]);
            int variantref = ((int) params[1]);
            int usref = (int) params[2];
            int uomref = ((int) params[3]);
            // These casts need boxed Double values, which addProductionLine provides by autoboxing
            // its double parameters.
            Double amount = ((Double) params[4]);
            Double convfact1 = ((Double) params[5]);
            Double convfact2 = ((Double) params[6]);

            Setting result = new Setting();
            try {
                result = ApiClient.postWithParams("plannedproductionorder/addpprodline",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("pprodordficheref", Integer.toString(orderRef)),
                                new NameValuePair("itemref", Integer.toString(itemref)),
                                new NameValuePair("variantref", Integer.toString(variantref)),
                                new NameValuePair("usref", Integer.toString(usref)),
                                new NameValuePair("uomref", Integer.toString(uomref)),
                                new NameValuePair("amount", Double.toString(amount)),
                                new NameValuePair("convfact1", Double.toString(convfact1)),
                                new NameValuePair("convfact2", Double.toString(convfact2)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }


        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.success) {
                if (result.data != null) {
                    JSONArray jsonRes = (JSONArray) result.data;
                    try {
                        // Same handling as line deletion: 0 reloads, and any other code shows its
                        // result dialog before the scanner is reconnected.
                        int res = jsonRes.getInt(0);
                        if (res == 0) {
                            loadDetailLines();
                        } else {
                            DialogHelper.showResultDialogThen(activity, res, () -> connectScanner());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);
        }
    }

    protected class ItemCheckTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(Object... params) {
            Setting result = new Setting();
            int detailref = ((int) params[0]);
            // Casting the Object to double unboxes the Double that checkItemAmount passed.
            double amount = ((double) params[1]);
            try {
                result = ApiClient.postWithParams("plannedproductionorder/itemcheck",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("pprodordficheref", Integer.toString(orderRef)),
                                new NameValuePair("pprodlineref", Integer.toString(detailref)),
                                new NameValuePair("amount", Double.toString(amount)),
                                new NameValuePair("canExceedAmountParam", Integer.toString(canExceedAmount)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }


        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.success) {
                if (result.data != null) {
                    JSONArray jsonRes = (JSONArray) result.data;
                    try {
                        int res = jsonRes.getInt(0);
                        // A 0 answer only raises needsRefresh; the reload below runs in every case
                        // and clears the flag when it succeeds.
                        if (res == 0) {
                            needsRefresh = true;
                        } else {
                            DialogHelper.showResultDialogThen(activity, res, () -> connectScanner());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
            }
            // Reloads after every check, including failures, so the list shows the server's
            // current amounts.
            loadDetailLines();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);
        }
    }

    protected class CheckCancelTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(Object... params) {
            Setting result = new Setting();
            // Unboxes the line reference from checkItemCancel.
            int detailref = ((int) params[0]);
            try {
                result = ApiClient.postWithParams("plannedproductionorder/itemcheckcancel",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("pprodordficheref", Integer.toString(orderRef)),
                                new NameValuePair("pprodlineref", Integer.toString(detailref)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.success) {
                if (result.data != null) {
                    JSONArray jsonRes = (JSONArray) result.data;
                    try {
                        int res = jsonRes.getInt(0);
                        // As in ItemCheckTask, 0 raises needsRefresh and the reload below runs
                        // whatever the outcome.
                        if (res == 0) {
                            needsRefresh = true;
                        } else {
                            DialogHelper.showResultDialogThen(activity, res, () -> connectScanner());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
            }
            loadDetailLines();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);
        }
    }

    protected class WastageCreateTask extends AsyncTask<String, Void, Setting> {
        /**
         * Filled from the server reply and passed to openWastageDetail as the new order's
         * reference and number.
         */
        protected int ficheref = 0;
        protected String fichno = null;

        @Override
        protected Setting doInBackground(String... param) {
            String pprodordficheref = param.length >= 0 ? param[0] : "null";
            String branchref = param.length >= 1 ? param[1] : "null";
            String sourceindex = param.length >= 2 ? param[2] : "null";

            Setting result = new Setting();
            try {
                // Posts only the three strings given by onActivityResult, where "null" marks a
                // missing branch or source index.
                result = ApiClient.postWithParams("plannedproductionorder/wastagecreate",
                        new NameValuePair[]{
                                new NameValuePair("pprodordficheref", pprodordficheref),
                                new NameValuePair("branch", branchref),
                                new NameValuePair("sourceindex", sourceindex),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }


        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.success) {
                if (result.data != null) {
                    // Here the data is a JSON object: RESULT holds the code, and PPRODORDFICHEREF
                    // and FICHENO are read when present.
                    JSONObject jsonRes = (JSONObject) result.data;
                    try {
                        int res = jsonRes.getInt("RESULT");
                        if (!jsonRes.isNull("PPRODORDFICHEREF"))
                            ficheref = jsonRes.getInt("PPRODORDFICHEREF");
                        if (!jsonRes.isNull("FICHENO"))
                            fichno = jsonRes.getString("FICHENO");
                        // Code 0 opens the new wastage order; any other code shows its result
                        // dialog and the screen stays as is.
                        if (res == 0)
                            openWastageDetail(ficheref, fichno);
                        else
                            DialogHelper.showResultDialog(activity, res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);
        }
    }

    protected class StatusUpdateTask extends AsyncTask<Object, Void, Setting> {
        /**
         * Shadows the activity's status; it holds the requested status from doInBackground until
         * onPostExecute passes it to handleStatusChange. AsyncTask makes fields set in
         * doInBackground visible in onPostExecute.
         */
        int status;

        @Override
        protected Setting doInBackground(Object... params) {
            status = ((int) params[0]);
            Setting result = new Setting();
            try {
                result = ApiClient.postWithParams("plannedproductionorder/statusupdate",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("pprodordficheref", Integer.toString(orderRef)),
                                new NameValuePair("status", Integer.toString(status)),
                                new NameValuePair("complateparameterref", Integer.toString(completeParameterRef)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }


        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.success) {
                if (result.data != null) {
                    // The result code arrives as the string form of the data. A value that does
                    // not parse throws NumberFormatException on the UI thread.
                    int res = Integer.parseInt(result.data.toString());
                    if (res == 0) {
                        handleStatusChange(status);
                    } else {
                        DialogHelper.showResultDialog(activity, res);
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);
        }
    }

    public class BarcodeDeleteTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... barcode) {
            Setting result = new Setting();
            try {
                // Deletes by barcode within this production order; the stock fiche and the
                // selected item and variant are sent as the text "null".
                result = ApiClient.postWithParams("order/barcodedelete",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("moduleref", Integer.toString(resultCode)),
                                new NameValuePair("stficheref", "null"),
                                new NameValuePair("pprodordficheref", Integer.toString(orderRef)),
                                new NameValuePair("barcode", barcode[0]),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValuePair("selectedItemref", "null"),
                                new NameValuePair("selectedVariantref", "null"),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }


        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // reconnect the scanner after reloading unless a dialog will do it
            boolean reconnect = false;
            // After a 0 answer, single cancel returns to None. Continuous cancel with a started
            // scan launches the next scan and returns before the reload, leaving needsRefresh set.
            // Otherwise the scanner reconnects after the reload. Error answers show a dialog that
            // reconnects when it closes.
            if (result.success) {
                if (result.data != null) {
                    int res = Integer.parseInt(result.data.toString());
                    if (res == 0) {
                        needsRefresh = true;
                        if (cancelMode.getMode() == CancelMode.Cancel)
                            cancelMode.setMode(CancelMode.None);
                        else if (cancelMode.getMode() == CancelMode.ContinuousCancel && scanStarted) {
                            launchScan();
                            return;
                        }
                        reconnect = true;
                    } else {
                        DialogHelper.showResultDialogThen(activity, res == 0 ? 19 : res, () -> connectScanner());
                    }
                } else reconnect = true;
            } else if (result.message != null) {
                DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
            } else reconnect = true;
            // Runs on every path except the continuous-cancel return above.
            loadDetailLines();
            if (reconnect) connectScanner();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);
        }

    }

    public class PacketBarcodeDeleteTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... arg0) {
            Setting result = new Setting();
            try {
                // Same request as BarcodeDeleteTask minus the selected item and variant, sent to
                // the packet delete endpoint.
                result = ApiClient.postWithParams("order/packetbarcodedelete",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("moduleref", Integer.toString(resultCode)),
                                new NameValuePair("stficheref", "null"),
                                new NameValuePair("pprodordficheref", Integer.toString(orderRef)),
                                new NameValuePair("barcode", arg0[0]),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }


        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // reconnect the scanner after reloading unless a dialog will do it
            boolean reconnect = false;
            if (result.success) {
                ArrayList<BarcodeResult> errors = new ArrayList<>();
                if (result.data != null) {
                    JSONArray jsonRes = (JSONArray) result.data;
                    boolean resultDialogShown = false;
                    try {
                        // 0 behaves as in BarcodeDeleteTask. 80 may carry a per-barcode error
                        // list. Any other code shows its result dialog, which reconnects the
                        // scanner itself.
                        int res = jsonRes.getInt(0);
                        if (res == 0) {
                            needsRefresh = true;
                            if (cancelMode.getMode() == CancelMode.Cancel)
                                cancelMode.setMode(CancelMode.None);
                            else if (cancelMode.getMode() == CancelMode.ContinuousCancel && scanStarted) {
                                launchScan();
                                return;
                            }
                            reconnect = true;
                        } else if (res == 80) {
                            // Only a two-element answer carries the list. Each item's BARCODE and
                            // RESULT go into a BarcodeResult's barcode and result.
                            if (jsonRes.length() == 2) {
                                JSONArray resArr = jsonRes.getJSONArray(1);
                                for (int i = 0; i < resArr.length(); i++) {
                                    JSONObject object = resArr.getJSONObject(i);
                                    BarcodeResult q = new BarcodeResult();
                                    q.barcode = object.getString("BARCODE");
                                    q.result = object.getInt("RESULT");
                                    errors.add(q);
                                }
                                // Captions the error list with the scanned barcode, so
                                // currentEntry must still be set when this answer arrives.
                                showBarcodeErrors(errors, currentEntry.barcode);
                            }
                            reconnect = true;
                        } else {
                            resultDialogShown = true;
                            DialogHelper.showResultDialogThen(activity, res, () -> connectScanner());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed answer reconnects directly unless a result dialog was
                        // already opened and will reconnect when it closes.
                        reconnect = !resultDialogShown;
                    }
                } else reconnect = true;
            } else {
                if (result.message != null) {
                    DialogHelper.showMessageWithAction(activity, R.string.warning, result.message, () -> connectScanner());
                } else reconnect = true;
            }
            // Reloads after every answer except the continuous-cancel return, then reconnects only
            // on the paths where no dialog will.
            loadDetailLines();
            if (reconnect) connectScanner();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = ProgressDialog.show(activity,
                        activity.getResources().getString(R.string.loading),
                        activity.getResources().getString(R.string.please_wait), true,
                        false);
        }

    }

}
