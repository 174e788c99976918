/*
 * Checks the bulk sales detail, which works on a whole group of orders rather than on one order.
 * Helpers in SalesDetails produce the group's intent, build the detail from it, enter barcodes and
 * look up order lines. Each test logs in, then opens the detail for group G-01. Single and packet
 * reads are checked on the group's orders and then taken back with the cancel button. The two rota
 * dialogs are opened from menu items, and their rows are checked as formatted strings.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSales;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.orders.model.ItemRow;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderRotaByFefoFifoDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderRotaForReservedBarcodesDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The bulk sales detail works on the group of orders (group code, branch, warehouse) of its list's row: G-01 holds SAT-0002 and SAT-0003. */
@RunWith(RobolectricTestRunner.class)
public class BulkSalesOrderDetailActivityTest {

    private BulkSalesOrderDetailActivity open() {
        // SalesDetails.start is given the bulk sales list class and the arguments null, 2 and 0,
        // and returns the intent that opens the detail.
        Intent group = SalesDetails.start(BulkSalesOrderListActivity.class, null, 2, 0);
        // Checking GroupCode first makes a wrong row fail here and not later in the booking
        // checks.
        assertEquals("G-01", group.getStringExtra("GroupCode"));
        return SalesDetails.open(BulkSalesOrderDetailActivity.class, group);
    }

    @Test
    public void aReadIsBookedOnTheGroupsOrderAndACancelReadTakesItBack() throws Exception {
        TestSupport.loggedIn();
        BulkSalesOrderDetailActivity detail = open();
        assertEquals(detail.getString(R.string.bulk_sales) + " - G-01", detail.getTitle().toString());

        // Barcodes are entered through SalesDetails.type and not sent as broadcasts.
        // SalesDetails.line(7, 0) is the line this read is expected to land on.
        SalesDetails.type(detail, "8690000000028");
        JSONObject line = SalesDetails.line(7, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        detail.findViewById(R.id.cancelButton).performClick();
        SalesDetails.type(detail, "8690000000028");
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 0);
    }

    /** PK0001's ten HM-001 go to SAT-0002 and its four HM-002 to SAT-0003; a cancel read of the packet takes both back. */
    @Test
    public void aPacketReadIsBookedOnTheGroupsOrdersAndACancelReadTakesItBack() throws Exception {
        TestSupport.loggedIn();
        BulkSalesOrderDetailActivity detail = open();
        SalesDetails.type(detail, "PK0001");
        JSONObject first = SalesDetails.line(6, 0), second = SalesDetails.line(7, 0);
        // Both lines are polled in one condition, since the two items of the packet book on
        // different orders of the group.
        TestSupport.waitFor(() -> first.optDouble("STLAMOUNT") == 10 && second.optDouble("STLAMOUNT") == 4);
        detail.findViewById(R.id.cancelButton).performClick();
        SalesDetails.type(detail, "PK0001");
        // The cancel read of the packet is expected to bring both lines back to 0, so no part of
        // the packet stays booked.
        TestSupport.waitFor(() -> first.optDouble("STLAMOUNT") == 0 && second.optDouble("STLAMOUNT") == 0);
    }

    private static String row(ListView rota, int position) {
        ItemRow row = (ItemRow) rota.getItemAtPosition(position);
        // Joins location code, the BARCODE field of the row's JSON and the amount with spaces; a
        // double amount of 120 prints as 120.0.
        return row.locationCode + " " + row.json.optString("BARCODE") + " " + row.amount;
    }

    private static ListView rota(BulkSalesOrderDetailActivity detail, int item, Class<? extends android.app.Activity> dialog, int rows) {
        // Opens a rota dialog from a menu item. It checks that the for-result intent targets the
        // expected class, builds that dialog and waits until its list holds exactly the given
        // number of rows. Both rota dialogs use the unitTotalListView id.
        shadowOf(detail).clickMenuItem(item);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(dialog.getName(), started.getComponent().getClassName());
        ListView rota = Robolectric.buildActivity(dialog, started).setup().get().findViewById(R.id.unitTotalListView);
        TestSupport.waitFor(() -> rota.getAdapter() != null && rota.getCount() == rows);
        return rota;
    }

    /**
     * The group's rota takes its lots first expiring first, in location order; a picking terminal
     * also has the rota of the lots reserved for the group's orders (MM-001's LOT-004-A for SAT-0002).
     */
    @Test
    public void theGroupsRotasListItsStockAndItsReservedLots() throws Exception {
        TestSupport.loggedIn();
        // Static state, set to 1 before open so the detail reads it as it starts; as the doc above
        // says, a picking terminal is what adds the reserved barcode rota.
        OrderSelectionState.pickingType = 1;
        BulkSalesOrderDetailActivity detail = open();
        ListView fefo = rota(detail, R.id.orderRotaByFefoFifoMenuItem, OrderRotaByFefoFifoDialogActivity.class, 4);
        // Four rows are awaited but three are checked. Rows go by location first, so both A-01-01
        // lots come before A-01-02's.
        assertEquals("A-01-01 LOT-001-A 120.0", row(fefo, 0));
        assertEquals("A-01-01 PK0001 150.0", row(fefo, 1));
        assertEquals("A-01-02 LOT-001-B 30.0", row(fefo, 2));

        ListView reserved = rota(detail, R.id.orderRotaForReservedBarcodes, OrderRotaForReservedBarcodesDialogActivity.class, 1);
        // Only one reserved lot is listed for the group: LOT-004-A at A-01-02 with 5.0.
        assertEquals("A-01-02 LOT-004-A 5.0", row(reserved, 0));
    }
}
