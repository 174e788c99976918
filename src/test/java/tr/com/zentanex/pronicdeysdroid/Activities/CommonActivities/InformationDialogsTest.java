/*
 * Opens information dialogs from the menu of depot transfer AMB-0001: an item's locations, its
 * stock per warehouse, and the fiche's read amounts totalled per unit. Each test opens the detail
 * screen, reaches a dialog with Openers.fromMenu and reads the dialog's rows through its adapter.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Stock;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InformationDialogsTest {

    @Before
    public void login() throws Exception {
        TestSupport.loggedIn();
    }

    /**
     * Waits only for an adapter to be set. Each caller then checks row counts itself.
     */
    private static ListView loaded(Activity dialog, int listId) {
        ListView list = dialog.findViewById(listId);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Builds the row view from the adapter with no recycled view and reads one TextView from it,
     * so an assertion sees the text the list would render.
     */
    private static String text(ListView list, int row, int viewId) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    /** AMB-0001 as the depot transfer list opens it. */
    private static DepotTransferOrderDetailActivity depotTransfer() throws Exception {
        return Openers.detail(DepotTransferOrderDetailActivity.class, 105, R.string.depot_transfer, 11);
    }

    @Test
    public void theSelectedLinesItemShowsItsLocationsWithTheirBlocksAndItsWarehousesStock() throws Exception {
        DepotTransferOrderDetailActivity detail = depotTransfer();
        shadowOf((ListView) detail.findViewById(R.id.detailListView)).performItemClick(0);
        Activity dialog = Openers.fromMenu(detail, R.id.locationAmountMenuItem, ItemLocationDialogActivity.class);
        ListView list = loaded(dialog, R.id.resultListView);
        assertEquals(2, list.getAdapter().getCount());
        // The first location row joins code, amount and unit as "A-01-01 400.0 ADET". The second
        // location is blocked, so its code cell carries the is_blocked text in parentheses.
        assertEquals("A-01-01 400.0 ADET", text(list, 0, R.id.codeTextView) + " " + text(list, 0, R.id.amountTextView)
                + " " + text(list, 0, R.id.unitCodeTextView));
        assertEquals("A-01-02 (" + dialog.getString(R.string.is_blocked) + ")", text(list, 1, R.id.codeTextView));

        Activity warehouses = Openers.fromMenu(detail, R.id.warehouseAmountMenuItem, ItemWarehouseDialogActivity.class);
        Stock main = (Stock) loaded(warehouses, R.id.resultListView).getAdapter().getItem(0);
        assertEquals("Ana Depo", main.location);
        // Compared with a delta of 0, so onHand must be exactly 700.
        assertEquals(700, main.onHand, 0);
        // the open order lines from it wait for more, AMB-0001's 100 among them
        assertTrue(main.reserved >= 100);
    }

    @Test
    public void theReadAmountsOfTheFicheAreTotalledPerUnit() throws Exception {
        // Setting STLAMOUNT to 50 on the first line of order 11 before the dialog opens makes the
        // ADET total 50.0. The single row shows that only one unit has a read amount.
        Openers.order(11).getJSONArray("LINES").getJSONObject(0).put("STLAMOUNT", 50);
        Activity dialog = Openers.fromMenu(depotTransfer(), R.id.unitTotalsMenuItem, UnitTotalsDialogActivity.class);
        ListView list = loaded(dialog, R.id.unitTotalListView);
        assertEquals(dialog.getString(R.string.unit_totals) + " - AMB-0001", dialog.getTitle().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ADET 50.0", text(list, 0, R.id.unitCodeTextView) + " " + text(list, 0, R.id.amountTextView));
    }
}
