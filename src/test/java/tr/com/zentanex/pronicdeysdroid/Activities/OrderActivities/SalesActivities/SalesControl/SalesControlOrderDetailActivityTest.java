/*
 * Tests of the sales control detail, opened from row 0 of its list, which must show exactly one
 * row (order 73). They check the loaded lines and title, and the row's client name passed on as
 * the camera scan prompt. They also check that a read is booked, and that a read of an item
 * missing from the order shows a dialog and adds nothing. The shown helper scans every dialog
 * Robolectric has recorded for a visible one whose message text equals the given string.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.orders.model.OrderLine;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Common.ResultMessages;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The sales module: a row of the sales control list opens its order's lines, where reads are checked. */
@RunWith(RobolectricTestRunner.class)
public class SalesControlOrderDetailActivityTest {

    private SalesControlOrderDetailActivity detail;

    @Before
    public void openTheListsRow() throws Exception {
        TestSupport.loggedIn();
        detail = SalesDetails.open(SalesControlOrderDetailActivity.class, SalesDetails.start(SalesControlOrderListActivity.class, null, 1, 0));
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        ListView lines = detail.findViewById(R.id.detailListView);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("HM-001", ((OrderLine) lines.getAdapter().getItem(0)).code);
        assertEquals(detail.getString(R.string.sales_control) + " - SAT-0073", detail.getTitle().toString());
    }

    /** The list hands its row's client name on: the detail's camera scan shows it as its prompt. */
    @Test
    public void theCameraScanPromptsWithTheRowsClient() {
        // readModeButton starts the camera scanner. Its zxing PROMPT_MESSAGE extra must hold the
        // client name the list handed to the detail.
        detail.findViewById(R.id.readModeButton).performClick();
        Intent scan = shadowOf(detail).getNextStartedActivity();
        assertEquals("Akın Yapı Ltd.", scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
    }

    @Test
    public void anItemReadIsBookedOnTheOrder() throws Exception {
        SalesDetails.type(detail, "8690000000011");
        JSONObject line = SalesDetails.line(73, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /**
     * Dismissed dialogs stay in ShadowDialog's list, so isShowing is checked too. The message view
     * can be null for dialogs built without one, hence the null check.
     */
    private static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText()))
                return true;
        }
        return false;
    }

    /** HM-002 is not on the order (1): the reason is shown and nothing is booked. */
    @Test
    public void aReadOfAnItemNotOnTheOrderShowsWhy() throws Exception {
        SalesDetails.type(detail, "8690000000028");
        // The expected text comes from ResultMessages for result code 1, so the test follows the
        // app's wording instead of a fixed string.
        TestSupport.waitFor(() -> shown(ResultMessages.getResultMessage(detail, 1)));
        // A missing SCANS key on order 73 shows the rejected read wrote nothing.
        assertFalse(SalesDetails.order(73).has("SCANS"));
    }
}
