/*
 * Tests of the quick sales list and its detail. Most tests call open(row), which starts the list,
 * waits for its two rows, presses Start on the given row and opens the detail from the started
 * intent. Row 0 is order 4 (SAT-0001) and row 1 is order 77 (SAT-0077). Tests type barcodes, relay
 * the dialogs a read starts, and poll the test server's orders for the booked result. The vehicle
 * lock is kept in static AppState fields, which outlive a test, so they are reset after each one.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.QuickSales;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.constants.ResultCodes;
import app.orders.enums.KeyCodes;
import app.orders.model.BarcodeResult;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.Vehicle.VehicleListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Common.AppState;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** Quick sales: its list (SAT-0001, SAT-0077 with a plate) opens an order with the warehouse's shipping area. */
@RunWith(RobolectricTestRunner.class)
public class QuickSalesOrderDetailActivityTest {

    private QuickSalesOrderDetailActivity detail;

    /**
     * Only login is shared here. Each test opens its own row, because some tests change parameters
     * or data before the list is built.
     */
    @Before
    public void loggedIn() throws Exception {
        TestSupport.loggedIn();
    }

    /**
     * AppState is static, so a vehicle locked by one test would otherwise still show in the next
     * test's list.
     */
    @After
    public void unlockTheVehicle() {
        AppState.vehicleLocked = false;
        AppState.vehicleRef = 0;
        AppState.plate = "";
    }

    /**
     * SalesDetails.start only proceeds once the list shows exactly 2 rows; row selects which order
     * the detail opens.
     */
    private void open(int row) {
        detail = SalesDetails.open(QuickSalesOrderDetailActivity.class, SalesDetails.start(QuickSalesOrderListActivity.class, null, 2, row));
    }

    /** The row's plate is shown, and its reads are booked in the shipping area (the warehouse's first location). */
    @Test
    public void aRowOpensItsOrderWithItsPlateAndReadsGoToTheShippingArea() throws Exception {
        open(1);
        // The title joins the module string, the fiche number and the row's plate.
        assertEquals(detail.getString(R.string.quick_sales) + " - SAT-0077 - 34 ABC 123", detail.getTitle().toString());
        SalesDetails.type(detail, "8690000000028");
        JSONObject line = SalesDetails.line(77, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        // The first scan's LOCATIONCODE must be A-01-01, the shipping area passed on by the list.
        assertEquals("A-01-01", SalesDetails.order(77).getJSONArray("SCANS").getJSONObject(0).getString("LOCATIONCODE"));
    }

    @Test
    public void anOrderFromAWarehouseWithoutShippingAreaOpensWithoutTheLastOrdersArea() throws Exception {
        // Moving order 4 to SOURCEINDEX 9, a warehouse without a shipping area in this data, means
        // its start should carry no LockedLocation.
        SalesDetails.order(4).put("SOURCEINDEX", 9);
        QuickSalesOrderListActivity list = Robolectric.buildActivity(QuickSalesOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 2);
        // Rows are started from 1 down to 0, so order 4 opens right after order 77. A null for row
        // 0 shows that A-01-01 from the previous start is not carried over.
        for (int row = 1; row >= 0; row--) {
            shadowOf(orders).performItemClick(row);
            list.findViewById(R.id.startButton).performClick();
            TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
            // getNextStartedActivity consumes the intent, so the next pass of the loop waits for a
            // fresh start rather than seeing this one.
            Intent opened = shadowOf(list).getNextStartedActivity();
            assertEquals(row == 1 ? "A-01-01" : null, opened.getStringExtra("LockedLocation"));
        }
    }

    @Test
    public void withBarcodeLookupAScannedFicheNumberOpensItsOrder() throws Exception {
        // With the barcode lookup parameter at 1, a fiche number typed into the list opens its
        // order directly, with no row click.
        TestSupport.parameter(ResultCodes.barcodeLookupParameter, 1);
        QuickSalesOrderListActivity list = Robolectric.buildActivity(QuickSalesOrderListActivity.class).setup().get();
        SalesDetails.type(list, "SAT-0077");
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent opened = shadowOf(list).getNextStartedActivity();
        // The started intent carries order 77's ref, the typed text as Barcode, and the shipping
        // area, just as a row start would.
        assertEquals(77, opened.getIntExtra("Orderficheref", 0));
        assertEquals("SAT-0077", opened.getStringExtra("Barcode"));
        assertEquals("A-01-01", opened.getStringExtra("LockedLocation"));
    }

    @Test
    public void anItemReadIsBookedOnTheOrder() throws Exception {
        open(0);
        SalesDetails.type(detail, "8690000000011");
        // Row 0 is order 4, whose first line holds the item read.
        JSONObject line = SalesDetails.line(4, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /** 8690000000066 is the barcode of HM-001 and of HM-003: the item chosen for it (5) is booked. */
    @Test
    public void aBarcodeOfTwoItemsIsBookedOnTheItemChosenForIt() throws Exception {
        open(0);
        SalesDetails.type(detail, "8690000000066");
        SalesDetails.relay(detail, ItemSelectionWithBarcodeDialogActivity.class, items -> {
            ListView list = items.findViewById(R.id.itemListView);
            // The selection dialog must list both items sharing the barcode before row 0 is
            // clicked and OK returns it.
            TestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
            shadowOf(list).performItemClick(0);
            items.findViewById(R.id.okButton).performClick();
        });
        JSONObject line = SalesDetails.line(4, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /** The sub list of the chosen line names it in the title; a read there is booked on that line. */
    @Test
    public void aReadInTheSubListIsBookedOnTheChosenLine() throws Exception {
        open(0);
        shadowOf((ListView) detail.findViewById(R.id.detailListView)).performItemClick(0);
        detail.findViewById(R.id.subButton).performClick();
        assertEquals(detail.getString(R.string.quick_sales) + " - SAT-0001 - Vida M6", detail.getTitle().toString());
        SalesDetails.type(detail, "8690000000011");
        JSONObject line = SalesDetails.line(4, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /** PK0001 holds ten HM-001, booked, and four HM-002, which the order lacks: that barcode is listed. */
    @Test
    public void aPacketReadBooksItsItemsAndListsThoseTheOrderLacks() throws Exception {
        open(0);
        SalesDetails.type(detail, "PK0001");
        JSONObject line = SalesDetails.line(4, 0);
        // STLAMOUNT reaching 10 is the packet's HM-001 count, booked in one read.
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 10);
        // The lacking items come back through a started ErrorDialogActivity. Its BarcodeResults
        // extra pairs each failed barcode with a result code, here 8690000000028 with 1.
        Intent errors = shadowOf(detail).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), errors.getComponent().getClassName());
        ArrayList<BarcodeResult> failed = errors.getParcelableArrayListExtra("BarcodeResults");
        assertEquals("8690000000028 1", failed.get(0).barcode + " " + failed.get(0).result);
    }

    /** The chosen vehicle goes on the order and in the title; locked, the list shows it until it is unlocked. */
    @Test
    public void aChosenVehicleIsPutOnTheOrderAndLockedForTheList() throws Exception {
        open(0);
        shadowOf(detail).clickMenuItem(R.id.vehicleListMenuItem);
        SalesDetails.relay(detail, VehicleListActivity.class, vehicles -> {
            // "34" narrows the vehicles to one. Checking the lock box keeps the choice in AppState
            // after the dialog closes.
            SalesDetails.type((EditText) vehicles.findViewById(R.id.searchEditText), "34");
            TestSupport.waitFor(() -> ((ListView) vehicles.findViewById(R.id.listView)).getCount() == 1);
            ((CheckBox) vehicles.findViewById(R.id.lockVehichleCheckBox)).setChecked(true);
            vehicles.findViewById(R.id.okButton).performClick();
        });
        JSONObject order = SalesDetails.order(4);
        // TRANSREF 1 on order 4 is the vehicle that "34" matched.
        TestSupport.waitFor(() -> order.optInt("TRANSREF") == 1);
        assertEquals(detail.getString(R.string.quick_sales) + " - SAT-0001 - 34 ABC 123", detail.getTitle().toString());

        // A fresh list reads the lock when it is set up, so it shows the plate until
        // unlockVehicleButton hides the layout.
        QuickSalesOrderListActivity list = Robolectric.buildActivity(QuickSalesOrderListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.lockedVehicleLayout).getVisibility());
        assertEquals("34 ABC 123", ((TextView) list.findViewById(R.id.lockedVehicleTextView)).getText().toString());
        list.findViewById(R.id.unlockVehicleButton).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.lockedVehicleLayout).getVisibility());
    }

    /** With the complete-without-confirm parameter and no printing, complete asks nothing. */
    @Test
    public void completeWithoutConfirmCompletesTheOrderAtOnce() throws Exception {
        // The parameter is set before open, so it is in place when the detail is created.
        TestSupport.parameter(KeyCodes.COMPLETE_WITHOUT_CONFIRM, 1);
        open(0);
        detail.findViewById(R.id.complateButton).performClick();
        // The screen closes once the reply is read.
        TestSupport.waitFor(detail::isFinishing);
        // STATUS 2 on order 4 is what a completed order is expected to hold.
        assertEquals(2, SalesDetails.order(4).getInt("STATUS"));
    }
}
