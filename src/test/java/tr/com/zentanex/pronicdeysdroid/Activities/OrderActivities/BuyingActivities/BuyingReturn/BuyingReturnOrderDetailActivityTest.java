package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingReturn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.constants.ParameterKeys;
import app.constants.ScanResult;
import app.orders.enums.OrderStatus;
import app.orders.model.OrderLine;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingScreens;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The purchase return list as the Buying tab's card starts it, and return SIA-0001 opened from it. */
@RunWith(RobolectricTestRunner.class)
public class BuyingReturnOrderDetailActivityTest {

    /**
     * Returned by loggedIn; the tests read the orders the app posted from its data.
     */
    private ErpStandIn erp;
    /**
     * Built fresh for each test by openTheList, so every test starts from the unopened list.
     */
    private BuyingReturnOrderListActivity list;

    @Before
    public void openTheList() throws Exception {
        erp = TestSupport.loggedIn();
        // module type 1: New is shown
        TestSupport.parameter(ParameterKeys.moduleType, ScanResult.success);
        // The list loads asynchronously, so the tests only proceed once rows() has an adapter.
        list = Robolectric.buildActivity(BuyingReturnOrderListActivity.class).setup().get();
        TestSupport.waitFor(() -> rows().getAdapter() != null);
    }

    private ListView rows() {
        return list.findViewById(R.id.orderListView);
    }

    private static ListView lines(Activity detail) {
        return detail.findViewById(R.id.detailListView);
    }

    /**
     * Start makes the list start the detail for a result. The test builds the detail itself from
     * that intent, because Robolectric does not launch started activities. It then waits for both
     * lines of SIA-0001.
     */
    private BuyingReturnOrderDetailActivity openTheReturn() {
        list.findViewById(R.id.startButton).performClick();
        BuyingReturnOrderDetailActivity detail = Robolectric.buildActivity(BuyingReturnOrderDetailActivity.class,
                BuyingScreens.started(list).intent).setup().get();
        TestSupport.waitFor(() -> lines(detail).getAdapter() != null && lines(detail).getAdapter().getCount() == 2);
        return detail;
    }

    @Test
    public void theReturnsAreListedAndNewAddsOneFromTheWizard() throws Exception {
        assertEquals(1, rows().getAdapter().getCount());
        assertEquals(list.getString(R.string.buying_return), list.getTitle().toString());
        list.findViewById(R.id.newButton).performClick();
        // Runs the wizard with the client search text "Kaya" and delivers its result to the list,
        // which should then reload with a second row.
        BuyingScreens.newOrderFor(list, "Kaya");
        TestSupport.waitFor(() -> rows().getAdapter().getCount() == 2);
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals(102, order.getInt("MODULEREF"));
        assertEquals(6, order.getInt("TRCODE"));
        assertEquals(3, order.getInt("CLIENTREF"));
    }

    @Test
    public void mainReadsGoToTheItemsLineSubReadsToTheChosenLineAndCompleteClosesTheReturn() throws Exception {
        BuyingReturnOrderDetailActivity detail = openTheReturn();
        JSONObject first = SalesDetails.line(3, 0), second = SalesDetails.line(3, 1);
        assertEquals(detail.getString(R.string.buying_return) + " - SIA-0001", detail.getTitle().toString());
        // A main read with no line chosen is expected to land on the first line, raising its
        // amount to 1.
        SalesDetails.type(detail, "8690000000028");
        TestSupport.waitFor(() -> first.optDouble("STLAMOUNT") == 1);

        // Sub: the second line is chosen, then read against.
        shadowOf(lines(detail)).performItemClick(1);
        // Sub narrows the screen to the chosen line's item; the title gains its name, "Somun M6".
        detail.findViewById(R.id.subButton).performClick();
        assertEquals(detail.getString(R.string.buying_return) + " - SIA-0001 - Somun M6", detail.getTitle().toString());
        TestSupport.waitFor(() -> lines(detail).getAdapter().getCount() == 2);
        // After Sub the list is rebuilt, so the line is clicked again before reading.
        shadowOf(lines(detail)).performItemClick(1);
        SalesDetails.type(detail, "8690000000028");
        TestSupport.waitFor(() -> second.optDouble("STLAMOUNT") == 1);
        // The first line stays at 1, showing the sub read went only to the chosen second line.
        assertEquals(1, first.getDouble("STLAMOUNT"), 0);
        TestSupport.waitFor(() -> ((OrderLine) lines(detail).getItemAtPosition(1)).json.optDouble("STLAMOUNT") == 1);

        SalesDetails.complete(detail);
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(OrderStatus.COMPLETED, SalesDetails.order(3).getInt("STATUS"));
    }

    @Test
    public void aPartialReadAsksForTheAmountAndAnUnknownBarcodeShowsItsError() throws Exception {
        BuyingReturnOrderDetailActivity detail = openTheReturn();
        JSONObject first = SalesDetails.line(3, 0);
        // Partial is pressed before the read, so the read opens the amount dialog instead of
        // counting 1.
        detail.findViewById(R.id.partialButton).performClick();
        SalesDetails.type(detail, "8690000000028");
        Intent amount = BuyingScreens.started(detail).intent;
        assertEquals(AmountDialogActivity.class.getName(), BuyingScreens.screen(amount));
        // The dialog's reply is delivered by hand: amount 5 with both conversion factors 1 is
        // expected to add 5 to the first line.
        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 21)
                .putExtra("Amount", 5.0).putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        TestSupport.waitFor(() -> first.optDouble("STLAMOUNT") == 5);

        SalesDetails.type(detail, "1234567890128");
        assertEquals(detail.getString(R.string.result_77), BuyingScreens.dialogMessage());
    }
}
