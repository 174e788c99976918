/*
 * Tests the buying picking detail screen for order 63 (SAT-0063), built directly from the extras
 * its list passes rather than through the list. A read of an item with no price starts
 * BuyingOrderPickingPriceActivity, and that screen's result goes back to the detail, which books
 * the amount and price. A packet barcode books its items and sends those not on the order to
 * ErrorDialogActivity. A barcode of two items goes through item selection and then the price
 * screen. The @Before method waits for the one order line and keeps its JSON object so tests can
 * poll its stored values.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.orders.model.BarcodeResult;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingScreens;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The picking screen on the detail base, opened with the extras its list passes for order SAT-0063. */
@RunWith(RobolectricTestRunner.class)
public class BuyingOrderPickingDetailActivityTest {

    private BuyingOrderPickingDetailActivity detail;
    /**
     * The order's only line as stored on the server, polled for STLAMOUNT, PRICE and PRICEREF.
     */
    private JSONObject line;

    @Before
    public void openTheOrder() throws Exception {
        TestSupport.loggedIn();
        // These are the same extras that BuyingOrderPickingListActivityTest checks on the list's
        // Start intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyingOrderPickingDetailActivity.class)
                .putExtra("Orficheref", 63).putExtra("Clientref", 3).putExtra("Ficheno", "SAT-0063").putExtra("ClientName", "Cari");
        detail = Robolectric.buildActivity(BuyingOrderPickingDetailActivity.class, intent).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        line = SalesDetails.line(63, 0);
    }

    @Test
    public void aReadWithoutAPriceGoesThroughThePriceScreenAndTheChosenPriceIsBooked() throws Exception {
        SalesDetails.type(detail, "8690000000035");
        Intent price = BuyingScreens.started(detail).intent;
        assertEquals(BuyingOrderPickingPriceActivity.class.getName(), BuyingScreens.screen(price));
        BuyingOrderPickingPriceActivity screen = Robolectric.buildActivity(BuyingOrderPickingPriceActivity.class, price).setup().get();
        ListView prices = screen.findViewById(R.id.itemPriceListView);
        // The price screen offers one price row for the item read.
        TestSupport.waitFor(() -> prices.getAdapter() != null && prices.getAdapter().getCount() == 1);
        ((TextView) screen.findViewById(R.id.amountEditText)).setText("3");
        // OK confirms amount 3 with the single price row.
        screen.findViewById(R.id.okButton).performClick();

        // Robolectric does not pass results between separately built activities, so the price
        // screen's result is handed to the detail here.
        shadowOf(detail).receiveResult(price, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 3);
        // Price 1.2 and reference "11" come from the chosen price row, not from the read.
        assertEquals(1.2, line.getDouble("PRICE"), 0);
        assertEquals("11", line.getString("PRICEREF"));
    }

    @Test
    public void aPacketsItemsAreBookedAndThoseNotOnTheOrderAreListed() throws Exception {
        SalesDetails.type(detail, "PK0001");
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // Not every item in the packet is on the order, so the detail opens the error list instead
        // of finishing quietly.
        Intent errors = shadowOf(detail).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), BuyingScreens.screen(errors));
        ArrayList<BarcodeResult> results = errors.getParcelableArrayListExtra("BarcodeResults");
        assertEquals(1, results.size());
        assertEquals("8690000000011", results.get(0).barcode);
        // Only 8690000000011 is missing from the order; the item that is on it leaves the line at
        // 4.
        assertEquals(4, line.getDouble("STLAMOUNT"), 0);
    }

    @Test
    public void aBarcodeOfTwoItemsAsksForTheItemAndAnUnknownOneShowsItsError() throws Exception {
        SalesDetails.type(detail, "8690000000066");
        Intent selection = BuyingScreens.started(detail).intent;
        assertEquals(ItemSelectionWithBarcodeDialogActivity.class.getName(), BuyingScreens.screen(selection));
        // The chosen item goes back to the check, which asks for its price.
        shadowOf(detail).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("Itemref", 3).putExtra("Variantref", 0));
        // Once item 3 is chosen, the check goes on to the price screen, which carries that item's
        // reference.
        Intent price = BuyingScreens.started(detail).intent;
        assertEquals(3, price.getIntExtra("Itemref", 0));

        SalesDetails.type(detail, "1234567890128");
        // An unknown barcode shows result 77 as the result_77 string.
        assertEquals(detail.getString(R.string.result_77), BuyingScreens.dialogMessage());
    }
}
