/*
 * Checks that each tab of the main screen's pager shows only the menu cards whose permission codes
 * the user holds, in TABS order, and that clicking a card starts its screen. Each TABS row holds a
 * grid view id followed by pairs of permission code and activity class. The test runs twice: once
 * granting the 1st, 3rd, 5th... pair of every tab and once the 2nd, 4th... pair. A fresh
 * MainActivity is built after each change of permissions. For each tab the test selects the page,
 * waits for the grid, counts its children and clicks each one in turn.
 */
package app.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.services.monitor.ConnectionMonitor;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.BarcodeDetailDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CreateLabelDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.SerialBarcodeLotNumberLinkDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.MainActivities.MainActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.Buying.BuyingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingReturn.BuyingReturnOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Counting.CountingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransferControl.DepotTransferControlListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding.LocationFeedingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationTransfer.LocationTransferDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.MissingLabel.MissingLabelOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Packing.PackingDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.PriceInformation.PriceInformationActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Wastage.WastageOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Consume.PlannedConsumeOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.DepotTransfer.PlannedDepotTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Operation.PlannedOperationOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production.PlannedProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage.PlannedWastageOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Consume.ConsumeOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.ItemTransfer.ItemTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Production.ProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.QuickProduction.QuickProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSales.BulkSalesOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSalesControl.BulkSalesControlOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.OrderPicking.OrderPickingListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.QuickSales.QuickSalesOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesControl.SalesControlOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking.SalesPackingTypeListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking.SalesPickingListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesReturn.SalesReturnOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.ShippingFromEscrow.ShippingOrderFromEscrowListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentsTest {

    /** The tabs in their fixed order: grid, then the cards as permission code and screen. */
    private static final Object[][] TABS = {
            {R.id.buyingGridLayout, 101, BuyingOrderListActivity.class, 102, BuyingReturnOrderListActivity.class},
            {R.id.salesGridLayout, 116, QuickSalesOrderListActivity.class, 104, SalesReturnOrderListActivity.class,
                    119, OrderPickingListActivity.class, 120, SalesControlOrderListActivity.class,
                    121, SalesPackingTypeListActivity.class, 122, SalesPickingListActivity.class,
                    125, BulkSalesOrderListActivity.class, 126, ShippingOrderFromEscrowListActivity.class,
                    129, BulkSalesControlOrderListActivity.class},
            {R.id.productionGridLayout, 109, ProductionOrderListActivity.class, 110, QuickProductionOrderListActivity.class,
                    107, ConsumeOrderListActivity.class, 130, ItemTransferOrderListActivity.class},
            {R.id.planningProductionGridLayout, 113, PlannedProductionOrderListActivity.class,
                    114, PlannedConsumeOrderListActivity.class, 117, PlannedWastageOrderListActivity.class,
                    118, PlannedDepotTransferOrderListActivity.class, 123, PlannedOperationOrderListActivity.class},
            {R.id.generalGridLayout, 105, DepotTransferOrderListActivity.class, 124, DepotTransferControlListActivity.class,
                    901, LocationTransferDetailActivity.class, 108, CountingOrderListActivity.class,
                    106, WastageOrderListActivity.class, 902, PackingDetailActivity.class,
                    128, CreateLabelDialogActivity.class, 112, MissingLabelOrderListActivity.class,
                    900, BarcodeDetailDialogActivity.class, 903, SerialBarcodeLotNumberLinkDialogActivity.class,
                    127, LocationFeedingOrderListActivity.class, 904, PriceInformationActivity.class},
    };

    @Test
    public void eachTabShowsTheCardsItsCodesAllowAndACardOpensItsScreen() throws Exception {
        TestSupport.loggedIn();
        // The scanner setting is filled before MainActivity is built, with a bare Activity as the
        // monitor's context.
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        // every other card of each tab, then the others
        for (int first = 1; first <= 3; first += 2) {
            // Code slots sit at odd indexes, with the class at i+1, so stepping 4 from first takes
            // every other pair: with first = 1 the buying tab grants 101, and with first = 3 it
            // grants 102.
            List<Integer> codes = new ArrayList<>();
            for (Object[] tab : TABS)
                for (int i = first; i < tab.length; i += 4)
                    codes.add((Integer) tab[i]);
            // A new list each pass replaces the previous permissions outright, so the second pass
            // sees none of the first pass's codes.
            OrderSelectionState.permissions = new ArrayList<>(codes);
            // A fresh activity is built after the permissions are set, and each pass checks only
            // this new activity.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = main.findViewById(R.id.container);

            // Page t of the pager is expected to hold the grid of TABS row t, so the rows must
            // stay in the pager's order.
            for (int t = 0; t < TABS.length; t++) {
                Object[] tab = TABS[t];
                pager.setCurrentItem(t);
                // The pager creates page views as it needs them, so the grid may not be findable
                // until page t exists; the test waits for it before looking it up.
                TestSupport.waitFor(() -> main.findViewById((Integer) tab[0]) != null);
                ViewGroup grid = main.findViewById((Integer) tab[0]);
                // Granted cards in a row are the slots first, first+4, ... below tab.length, a
                // count that rounds up to (length - first + 3) / 4. The sales row has 19 entries:
                // first = 1 gives 21 / 4 = 5 cards (116, 119, 121, 125, 129), and first = 3 gives
                // 19 / 4 = 4 (104, 120, 122, 126).
                assertEquals((tab.length - first + 3) / 4, grid.getChildCount());
                // i walks the granted code slots while card counts grid children, so the grid's
                // children must come in TABS order with no ungranted cards between them.
                for (int i = first, card = 0; i < tab.length; i += 4, card++) {
                    grid.getChildAt(card).performClick();
                    // getNextStartedActivity takes the next started intent off the shadow's queue,
                    // so each click is checked against the start it caused and an earlier click's
                    // intent is never matched twice.
                    assertEquals(((Class<?>) tab[i + 1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
    }
}
