/*
 * Tests of the order picking detail, opened the way its list opens it. SalesDetails.start builds
 * the list, waits for exactly one row, presses Start on row 0, and the intent it starts opens the
 * detail for order 72. One test checks the loaded lines and the title. The other reads a barcode
 * with no price, drives the price screen the read starts, and checks the amount and price booked
 * on the line.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.OrderPicking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.orders.model.OrderLine;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The order picking detail (written new), opened from a row of its list as the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class OrderPickingDetailActivityTest {

    private OrderPickingDetailActivity detail;

    @Before
    public void openTheListsRow() throws Exception {
        TestSupport.loggedIn();
        // The wait in start only passes when the list shows exactly 1 row; row 0 is the one
        // pressed.
        detail = SalesDetails.open(OrderPickingDetailActivity.class, SalesDetails.start(OrderPickingListActivity.class, null, 1, 0));
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        ListView lines = detail.findViewById(R.id.detailListView);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("HM-001", ((OrderLine) lines.getAdapter().getItem(0)).code);
        // The title is the module's string, " - ", and the order's fiche number.
        assertEquals(detail.getString(R.string.main_order_picking) + " - STS-0072", detail.getTitle().toString());
    }

    /** A read without a price (82) opens the price screen with the item's prices; the chosen amount and price are booked. */
    @Test
    public void theChosenPriceIsBookedOnTheOrder() throws Exception {
        SalesDetails.type(detail, "8690000000011");
        SalesDetails.relay(detail, OrderPickingPriceActivity.class, prices -> {
            ListView rows = prices.findViewById(R.id.itemPriceListView);
            // The price rows fill asynchronously, so the test waits for an adapter and both rows
            // before it clicks.
            TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getCount() == 2);
            shadowOf(rows).performItemClick(1);
            // Clicking the second price row (index 1) fills the price field with that row's price,
            // 2.1.
            assertEquals("2.1", ((TextView) prices.findViewById(R.id.priceEditText)).getText().toString());
            ((EditText) prices.findViewById(R.id.amountEditText)).setText("3");
            prices.findViewById(R.id.okButton).performClick();
        });
        JSONObject line = SalesDetails.line(72, 0);
        // The typed amount 3 must reach STLAMOUNT. The price is compared with delta 0, so 2.1 has
        // to arrive unchanged.
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 3);
        assertEquals(2.1, line.getDouble("PRICE"), 0);
    }
}
