/*
 * Tests of the sales picking detail, reached by pressing Start on the single row of its list,
 * which must carry Salespickingref 75. The erp field keeps the test server returned by login, so
 * tests can read its rotaBlocks array. menu clicks a detail menu item, builds the screen it
 * started from that intent, and waits until the screen's list shows the given row count. blocks
 * turns a missing rotaBlocks into an empty array, so length checks start from 0 rather than
 * failing.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking;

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

import app.orders.model.ItemRow;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemLocationDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.SalesPickingRotaDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The sales picking detail, opened from the one row (STP-0075: paint by lot, HM-001) of its list. */
@RunWith(RobolectricTestRunner.class)
public class SalesPickingDetailActivityTest {

    /**
     * Assigned in setup from loggedIn. blocks reads it to see what the rota dialog's block and
     * unblock actions changed.
     */
    private ErpStandIn erp;
    private SalesPickingDetailActivity detail;

    @Before
    public void openTheListsRow() throws Exception {
        erp = TestSupport.loggedIn();
        Intent opened = SalesDetails.start(SalesPickingListActivity.class, null, 1, 0);
        // Checked before the detail opens, so a wrong row fails here rather than later in a read.
        assertEquals(75, opened.getIntExtra("Salespickingref", 0));
        detail = SalesDetails.open(SalesPickingDetailActivity.class, opened);
    }

    /** Opens the screen the menu item starts, with the intent it starts it with, and waits for its rows. */
    private Activity menu(int item, Class<? extends Activity> screen, int listId, int rows) {
        shadowOf(detail).clickMenuItem(item);
        // A plain start, not one for a result, is taken here. The class name check catches a menu
        // item that starts a different screen.
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, started).setup().get();
        ListView list = opened.findViewById(listId);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == rows);
        return opened;
    }

    private JSONArray blocks() {
        // optJSONArray returns null when the key is absent, which is the state before any block is
        // made.
        JSONArray blocks = erp.data().optJSONArray("rotaBlocks");
        return blocks == null ? new JSONArray() : blocks;
    }

    /** The paint is tracked by lot, so the read asks for the amount, which is then booked. */
    @Test
    public void theAmountAskedForIsBookedOnThePicking() throws Exception {
        SalesDetails.type(detail, "8690000000042");
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        // The amount dialog is never built. Its result is fed straight back with receiveResult
        // instead.
        Intent amount = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AmountDialogActivity.class.getName(), amount.getComponent().getClassName());

        // With both conversion factors 1.0 and Amount 4.0, the line's STLAMOUNT is expected to
        // become exactly 4.
        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 31).putExtra("Amount", 4.0)
                .putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        JSONObject line = SalesDetails.line(75, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 4);
    }

    /** The rota takes the ten HM-001 from A-01-01; a block holds that location for this picking, which still lists it, till it is unblocked. */
    @Test
    public void theRotaListsWhereToPickAndBlocksItsLocationForThePicking() throws Exception {
        Activity dialog = menu(R.id.orderRotaMenuItem, SalesPickingRotaDialogActivity.class, R.id.unitTotalListView, 1);
        ItemRow row = (ItemRow) ((ListView) dialog.findViewById(R.id.unitTotalListView)).getItemAtPosition(0);
        // Each rota row gives its location code, the lot held in its json's BARCODE, and the
        // amount, here 10.0 at A-01-01.
        assertEquals("A-01-01 LOT-001-A 10.0", row.locationCode + " " + row.json.optString("BARCODE") + " " + row.amount);
        shadowOf(dialog).clickMenuItem(R.id.blockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 1);
        // The single block records the FICHE "salespicking:75" and LOCATIONREF 1 for A-01-01.
        assertEquals("salespicking:75 1", blocks().getJSONObject(0).getString("FICHE") + " " + blocks().getJSONObject(0).getInt("LOCATIONREF"));
        ListView rota = dialog.findViewById(R.id.unitTotalListView);
        // The rota list reloads asynchronously. Its first row must still be listed but now carry
        // ISBLOCKED true.
        TestSupport.waitFor(() -> rota.getCount() > 0 && ((ItemRow) rota.getItemAtPosition(0)).json.optBoolean("ISBLOCKED"));
        shadowOf(dialog).clickMenuItem(R.id.unblockMenuItem);
        // Unblocking must remove the block, leaving rotaBlocks empty again.
        TestSupport.waitFor(() -> blocks().length() == 0);
    }

    /** HM-001 is kept in three locations (its photos: ImageDialogsTest). */
    @Test
    public void theChosenLinesItemShowsItsLocations() {
        // Clicking index 1 of the detail's lines chooses the line whose item the location menu
        // item then looks up, expecting three rows.
        shadowOf((ListView) detail.findViewById(R.id.detailListView)).performItemClick(1);
        menu(R.id.locationAmountMenuItem, ItemLocationDialogActivity.class, R.id.resultListView, 3);
    }
}
