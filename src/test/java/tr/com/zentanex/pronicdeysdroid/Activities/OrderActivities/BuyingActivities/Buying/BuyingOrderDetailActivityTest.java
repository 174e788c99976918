/*
 * Tests the purchase order detail screen for order SAS-0001, which is opened before each test
 * through the list's Start button. After barcode reads it checks that line amounts change in the
 * server's data and that helper screens start with the expected extras. The helper screens are
 * amount, item selection, multi-barcode, unit totals and ERP transfer fields. It also checks that
 * Complete sets the order's status. SalesDetails.type feeds a barcode into a screen, and
 * SalesDetails.line(order, index) gives a line's JSON object, so asserts check the stored
 * STLAMOUNT as well as the list. Each check waits by polling, because the screen's results arrive
 * after the click that triggers them.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.Buying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import app.orders.enums.KeyCodes;
import app.orders.enums.OrderStatus;
import app.orders.model.BarcodeResult;
import app.orders.model.OrderLine;
import app.orders.model.WeightRecord;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErpTransferExtensionDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.MultiBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.UnitTotalsDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingScreens;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** Purchase order SAS-0001, opened with the list's Start button; reads go to buyingorder/barcodecheck. */
@RunWith(RobolectricTestRunner.class)
public class BuyingOrderDetailActivityTest {

    private BuyingOrderDetailActivity detail;

    /**
     * Waits until the list has at least one order, starts the selected one, then waits until the
     * detail shows its two lines; every test begins from that state.
     */
    @Before
    public void openTheFirstOrderOfTheList() throws Exception {
        TestSupport.loggedIn();
        BuyingOrderListActivity list = Robolectric.buildActivity(BuyingOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.buyingListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        list.findViewById(R.id.startButton).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(BuyingOrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        detail = Robolectric.buildActivity(BuyingOrderDetailActivity.class, opened).setup().get();
        TestSupport.waitFor(() -> lines().getAdapter() != null && lines().getAdapter().getCount() == 2);
    }

    private ListView lines() {
        return detail.findViewById(R.id.detailListView);
    }

    @Test
    public void theOrdersLinesAreShown() {
        // The first line has reference 101, and the title joins the buying label with the fiche
        // number.
        assertEquals(101, ((OrderLine) lines().getItemAtPosition(0)).lineRef);
        assertEquals(detail.getString(R.string.buying) + " - SAS-0001", detail.getTitle().toString());
    }

    @Test
    public void aReadRaisesItsLineAndAPartialReadIsBookedWithTheAmountDialogsAmount() throws Exception {
        SalesDetails.type(detail, "8690000000011");
        JSONObject screws = SalesDetails.line(1, 0);
        TestSupport.waitFor(() -> screws.optDouble("STLAMOUNT") == 1);
        TestSupport.waitFor(() -> ((OrderLine) lines().getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 1);

        // Partial: the check asks for the amount, up to what is still open on the line (200 - 50).
        detail.findViewById(R.id.partialButton).performClick();
        // With Partial on, this read of the nuts barcode starts the amount dialog instead of
        // adding at once.
        SalesDetails.type(detail, "8690000000035");
        Intent amount = BuyingScreens.started(detail).intent;
        assertEquals(AmountDialogActivity.class.getName(), BuyingScreens.screen(amount));
        assertEquals(150, amount.getDoubleExtra("MaxAmount", 0), 0);
        // Two boxes of 50.
        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 22)
                .putExtra("Amount", 2.0).putExtra("Convfact1", 50.0).putExtra("Convfact2", 1.0));
        // Amount 2 of unit 22 at factors 50 and 1 makes 2 × 50 = 100, which goes onto the 50
        // already read: 50 + 100 = 150.
        JSONObject nuts = SalesDetails.line(1, 1);
        TestSupport.waitFor(() -> nuts.optDouble("STLAMOUNT") == 150);
    }

    @Test
    public void aBarcodeOfTwoItemsAsksForTheItemAndAnUnknownOneShowsItsError() throws Exception {
        SalesDetails.type(detail, "8690000000066");
        Intent selection = BuyingScreens.started(detail).intent;
        assertEquals(ItemSelectionWithBarcodeDialogActivity.class.getName(), BuyingScreens.screen(selection));
        shadowOf(detail).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("Itemref", 1).putExtra("Variantref", 0));
        JSONObject screws = SalesDetails.line(1, 0);
        TestSupport.waitFor(() -> screws.optDouble("STLAMOUNT") == 1);

        SalesDetails.type(detail, "1234567890128");
        // An unknown barcode gives result 77, shown in a dialog as the result_77 string.
        assertEquals(detail.getString(R.string.result_77), BuyingScreens.dialogMessage());
    }

    @Test
    public void thePriceTotalsListTheReadAmountsTimesTheirPricesPerCurrency() {
        shadowOf(detail).clickMenuItem(R.id.priceTotalsMenuItem);
        // The totals screen is built from the intent the menu item started.
        UnitTotalsDialogActivity dialog = Robolectric.buildActivity(UnitTotalsDialogActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView totals = dialog.findViewById(R.id.unitTotalListView);
        TestSupport.waitFor(() -> totals.getAdapter() != null);
        assertEquals(dialog.getString(R.string.main_price_totals) + " - SAS-0001", dialog.getTitle().toString());
        assertEquals(2, totals.getCount());
        // none read yet of HM-001 at 0.5 USD; 50 of HM-002 at 1.2 TL
        WeightRecord usd = (WeightRecord) totals.getItemAtPosition(0), tl = (WeightRecord) totals.getItemAtPosition(1);
        // Totals are grouped per currency: 0 × 0.5 = 0.0 for USD and 50 × 1.2 = 60.0 for TL.
        assertEquals("USD 0.0, TL 60.0", usd.name + " " + usd.amount + ", " + tl.name + " " + tl.amount);
    }

    @Test
    public void completeClosesTheOrder() throws Exception {
        SalesDetails.complete(detail);
        // Complete finishes the screen, and the server then holds OrderStatus.COMPLETED for order
        // 1.
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(OrderStatus.COMPLETED, SalesDetails.order(1).getInt("STATUS"));
    }

    @Test
    public void theMultiBarcodeDialogBooksThePairOnTheOrderAndListsTheBarcodeThatFailed() throws Exception {
        shadowOf(detail).clickMenuItem(R.id.multiBarcodeMenuItem);
        // The multi-barcode dialog is built from the intent the menu started, and reads typed into
        // it are booked onto the same order.
        Activity pair = Robolectric.buildActivity(MultiBarcodeDialogActivity.class, BuyingScreens.started(detail).intent).setup().get();
        SalesDetails.type(pair, "8690000000011");
        SalesDetails.type(pair, "1234567890128");
        JSONObject screws = SalesDetails.line(1, 0);
        TestSupport.waitFor(() -> screws.optDouble("STLAMOUNT") == 1);
        ListView results = pair.findViewById(R.id.resultListView);
        TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        assertEquals("1234567890128", ((BarcodeResult) results.getItemAtPosition(0)).barcode);
        assertEquals(77, ((BarcodeResult) results.getItemAtPosition(0)).result);
    }

    @Test
    public void theErpTransferMenuListsThePurchaseFichesFields() throws Exception {
        // The parameter is set after @Before opened the screen, so the screen is rebuilt from its
        // own intent to be created with it.
        TestSupport.parameter(KeyCodes.SORT_ENABLED, 1);
        detail = Robolectric.buildActivity(BuyingOrderDetailActivity.class, detail.getIntent()).setup().get();
        Menu menu = new RoboMenu(detail);
        // A RoboMenu is filled by calling onCreateOptionsMenu directly, which lets the test read
        // the item's visibility.
        detail.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.erpTransferExtensionDialogListMenuItem).isVisible());
        shadowOf(detail).clickMenuItem(R.id.erpTransferExtensionDialogListMenuItem);
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity fields = Robolectric.buildActivity(ErpTransferExtensionDialogActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        LinearLayout form = fields.findViewById(R.id.parentLinearLayout);
        // The form is ready once a view tagged "5" shows up among the fields the transfer screen
        // adds.
        TestSupport.waitFor(() -> form.findViewWithTag("5") != null);
    }
}
