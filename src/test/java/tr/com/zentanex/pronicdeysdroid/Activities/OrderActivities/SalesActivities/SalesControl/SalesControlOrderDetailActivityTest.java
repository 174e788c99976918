package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.orders.model.OrderLine;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The sales module: a row of the sales control list opens its order's lines, where reads are checked. */
@RunWith(RobolectricTestRunner.class)
public class SalesControlOrderDetailActivityTest {

    private SalesControlOrderDetailActivity detail;

    @Before
    public void openTheListsRow() throws Exception {
        TestSupport.loggedIn();
        SalesControlOrderListActivity list = Robolectric.buildActivity(SalesControlOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        list.findViewById(R.id.startButton).performClick();
        detail = SalesDetails.open(SalesControlOrderDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        ListView lines = detail.findViewById(R.id.detailListView);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("HM-001", ((OrderLine) lines.getAdapter().getItem(0)).code);
        assertEquals(detail.getString(R.string.sales_control) + " - SAT-0073", detail.getTitle().toString());
    }

    @Test
    public void anItemReadIsBookedOnTheOrder() throws Exception {
        SalesDetails.type(detail, "8690000000011");
        JSONObject line = SalesDetails.line(73, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }
}
