/*
 * Exercises the planned production detail screen against the ErpStandIn through the paths that
 * book or change an order. These are plain, amount-asking, failing and packet scans,
 * customer-number labels, lines added and removed from the menu, entered and cancelled amounts,
 * continue and complete, resource usage and stop. login sets the scanner before any screen exists;
 * open builds the list, selects a row and builds the detail from the intent Start produced, so the
 * detail gets the extras the list gives it. Dialogs started for a result are taken with started,
 * built from their intent when their own UI matters, and answered through answer. Bookings are
 * read back with order and read.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.constants.ScannerBrand;
import app.orders.enums.KeyCodes;
import app.orders.model.UnitCodeInfo;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CustomerBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.EnterAmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ResourceUsageActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.StopTransactionActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/**
 * The planned detail base (PlannedBaseOrderDetailActivity) through the planned production screen,
 * opened from a row of its list: UEP-0001 (status 0) or UEP-0002 (customer numbers, status 1).
 */
@RunWith(RobolectricTestRunner.class)
public class PlannedProductionOrderDetailActivityTest {

    /**
     * detail stays null until open runs, so each test calls open before lines, started or answer.
     */
    private ErpStandIn erp;
    private PlannedProductionOrderDetailActivity detail;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
    }

    /** Opens the list's row as the list opens it. */
    private void open(int row) {
        // A new list is built on each call; the row is selected by item click before Start, so in
        // these tests open(0) gives order 1014 and open(1) gives order 1015.
        PlannedProductionOrderListActivity list = Robolectric.buildActivity(PlannedProductionOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        shadowOf(rows).performItemClick(row);
        list.findViewById(R.id.startButton).performClick();
        detail = Robolectric.buildActivity(PlannedProductionOrderDetailActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // Returns only after the detail's lines are loaded, so callers can scan or click a line at
        // once.
        TestSupport.waitFor(() -> lines().getAdapter() != null);
    }

    private ListView lines() {
        return detail.findViewById(R.id.detailListView);
    }

    /** A read of the hardware scanner, as the scanner app broadcasts it. */
    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT).putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The stand-in's order with this PPRODORDFICHEREF. */
    private JSONObject order(int ficheRef) {
        // erp.order declares a checked exception; rethrowing it as AssertionError fails the test
        // and lets read and the waitFor lambdas call this without handling it.
        try {
            return erp.order(ficheRef);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the stand-in has booked on the order's line so far. */
    private double read(int ficheRef, int index) {
        // org.json's optDouble gives NaN for a missing STLAMOUNT, and NaN never equals a target,
        // so a wait on it keeps going instead of passing; a missing LINES array or line gives a
        // NullPointerException instead.
        return order(ficheRef).optJSONArray("LINES").optJSONObject(index).optDouble("STLAMOUNT");
    }

    /** The dialog the screen started for a result, once it is started. */
    private Intent started() {
        // peek leaves the start queued so the wait can poll it; get then removes it, so the next
        // call looks at the next start.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        return shadowOf(detail).getNextStartedActivityForResult().intent;
    }

    /** Hands the dialog's answer back to the screen. */
    private void answer(Intent started, Activity dialog) {
        // Uses the result code and data the dialog set on itself, so the screen's result handling
        // runs on what the dialog really produced.
        shadowOf(detail).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /**
     * Confirmations here are androidx AlertDialogs, reached through ShadowDialog; the error in the
     * reply-code test is a framework AlertDialog, read through ShadowAlertDialog instead.
     */
    private void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scansAreBookedOnTheOrderAndTheListReloadsReadyForTheNextScan() throws Exception {
        open(0);
        scan("8690000000011");
        TestSupport.waitFor(() -> detail.findViewById(R.id.complateButton).getVisibility() == View.VISIBLE);
        assertEquals(1, read(1014, 0), 0);
        // The reply 0 moved the order on (continue gives way to complete) and re-armed the scanner.
        assertEquals(View.GONE, detail.findViewById(R.id.continueButton).getVisibility());
        scan("8690000000011");
        TestSupport.waitFor(() -> read(1014, 0) == 2);
    }

    @Test
    public void replyCodeElevenAsksForTheAmountAndOtherCodesShowTheirError() throws Exception {
        open(0);
        scan("8690000000042");
        Intent amountDialog = started();
        assertEquals(AmountDialogActivity.class.getName(), amountDialog.getComponent().getClassName());
        ArrayList<UnitCodeInfo> units = amountDialog.getParcelableArrayListExtra("UnitCodeInfos");
        assertEquals("LT", units.get(0).code);
        assertEquals(0, read(1014, 1), 0);

        shadowOf(detail).receiveResult(amountDialog, Activity.RESULT_OK, new Intent().putExtra("Uomref", 31)
                .putExtra("Amount", 3.0).putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        TestSupport.waitFor(() -> read(1014, 1) == 3);

        scan("4000000000000");
        // A ProgressDialog is itself an AlertDialog and can be the latest one while a request
        // runs, so the wait skips it and takes the next other alert, which must show the result_77
        // text.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(detail.getString(R.string.result_77),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    /** PK0001 holds 10 of the order's HM-001 and 4 of HM-002, which the order lacks. */
    @Test
    public void aPacketIsBookedAndTheBarcodesThatFailedAreListed() {
        open(0);
        scan("PK0001");
        Intent errors = started();
        assertEquals(ErrorDialogActivity.class.getName(), errors.getComponent().getClassName());
        assertEquals("PK0001", errors.getStringExtra("Caption"));
        assertEquals(10, read(1014, 0), 0);
    }

    @Test
    public void onAnOrderWithCustomerNumbersALabelOfTheChosenLineIsBookedWithTheLabelAmount() {
        open(1);
        shadowOf(lines()).performItemClick(0);
        scan("8690000000011");
        Intent label = started();
        assertEquals(CustomerBarcodeDialogActivity.class.getName(), label.getComponent().getClassName());
        // The dialog receives the chosen line's order amount, 20, as OrlAmount.
        assertEquals(20, label.getDoubleExtra("OrlAmount", 0), 0);
        Activity dialog = Robolectric.buildActivity(CustomerBarcodeDialogActivity.class, label).setup().get();
        ((EditText) dialog.findViewById(R.id.labelAmountEditText)).setText("5");
        dialog.findViewById(R.id.okButton).performClick();
        answer(label, dialog);
        TestSupport.waitFor(() -> read(1015, 0) == 13);
    }

    @Test
    public void linesAreAddedAndRemovedThroughTheMenu() {
        open(0);
        // The add menu starts ItemSelectionDialogActivity for a result; its list is waited on
        // until it has more than one item, so position 1 exists.
        shadowOf(detail).clickMenuItem(R.id.addItemMenuItem);
        Intent selection = started();
        Activity dialog = Robolectric.buildActivity(ItemSelectionDialogActivity.class, selection).setup().get();
        ListView items = dialog.findViewById(R.id.itemListView);
        TestSupport.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 1);
        // Clicking position 1 with id 1 picks the second item; with amount 6 it becomes the
        // order's third line, whose ITEMREF reads 2.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText("6");
        dialog.findViewById(R.id.okButton).performClick();
        answer(selection, dialog);
        TestSupport.waitFor(() -> lines().getAdapter().getCount() == 3);
        assertEquals(2, order(1014).optJSONArray("LINES").optJSONObject(2).optInt("ITEMREF"));

        shadowOf(lines()).performItemClick(0);
        shadowOf(detail).clickMenuItem(R.id.removeItemMenuItem);
        confirm();
        TestSupport.waitFor(() -> lines().getAdapter().getCount() == 2);
        assertEquals(1402, order(1014).optJSONArray("LINES").optJSONObject(0).optInt("PPRODLINEREF"));
    }

    @Test
    public void anAmountEnteredForTheChosenLineIsBookedAndCancelledAgain() throws Exception {
        // The enter-amount flow is switched on through this parameter before open builds the
        // screen.
        TestSupport.parameter(KeyCodes.SHOW_ENTER_AMOUNT, 1);
        open(0);
        shadowOf(lines()).performItemClick(0);
        detail.findViewById(R.id.enterAmountButton).performClick();
        Intent enter = started();
        Activity dialog = Robolectric.buildActivity(EnterAmountDialogActivity.class, enter).setup().get();
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText("7");
        dialog.findViewById(R.id.okButton).performClick();
        answer(enter, dialog);
        TestSupport.waitFor(() -> read(1014, 0) == 7);

        shadowOf(lines()).performItemClick(0);
        detail.findViewById(R.id.cancelAmountButton).performClick();
        TestSupport.waitFor(() -> read(1014, 0) == 0);
    }

    @Test
    public void continueAndCompleteUpdateTheOrdersStatus() {
        open(0);
        // Continue asks for confirmation; once confirmed, STATUS becomes 1 and Complete is shown.
        // Complete, also confirmed, sets STATUS to 2, finishes the screen and returns RESULT_OK.
        detail.findViewById(R.id.continueButton).performClick();
        confirm();
        TestSupport.waitFor(() -> detail.findViewById(R.id.complateButton).getVisibility() == View.VISIBLE);
        assertEquals(1, order(1014).optInt("STATUS"));

        detail.findViewById(R.id.complateButton).performClick();
        confirm();
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(2, order(1014).optInt("STATUS"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void theMenuShowsTheResourceUsageAndStopsTheOrderWhenStopsAreAllowed() throws Exception {
        // Stops are allowed through STOP_ALLOWED before the screen is built.
        TestSupport.parameter(KeyCodes.STOP_ALLOWED, 1);
        open(0);
        shadowOf(detail).clickMenuItem(R.id.resourceUsageMenuItem);
        // Resource usage is read with getNextStartedActivity rather than through started; its
        // screen is built and waited on until it shows item MM-001.
        Activity usage = Robolectric.buildActivity(ResourceUsageActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> ((TextView) usage.findViewById(R.id.itemCodeTextView)).getText().toString().equals("MM-001"));

        shadowOf(detail).clickMenuItem(R.id.stopMenuItem);
        Intent stop = started();
        Activity dialog = Robolectric.buildActivity(StopTransactionActivity.class, stop).setup().get();
        // Cause position 1 is chosen once the spinner has its adapter, and OK finishes the dialog.
        // Its answer makes the detail finish and records a stop for order 1014 as the first entry
        // of the stops array.
        Spinner causes = dialog.findViewById(R.id.stopCausesSpinner);
        TestSupport.waitFor(() -> causes.getAdapter() != null);
        causes.setSelection(1);
        TestSupport.waitFor(() -> true);
        dialog.findViewById(R.id.okButton).performClick();
        TestSupport.waitFor(dialog::isFinishing);
        answer(stop, dialog);
        assertTrue(detail.isFinishing());
        assertEquals(1014, erp.data().getJSONArray("stops").getJSONObject(0).getInt("PPRODORDFICHEREF"));
    }
}
