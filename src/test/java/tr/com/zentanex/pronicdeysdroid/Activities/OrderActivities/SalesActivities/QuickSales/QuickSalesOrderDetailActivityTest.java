package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.QuickSales;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.orders.enums.KeyCodes;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The quick sales detail, started with the order header its list passes. */
@RunWith(RobolectricTestRunner.class)
public class QuickSalesOrderDetailActivityTest {

    private QuickSalesOrderDetailActivity detail;

    @Before
    public void loggedIn() throws Exception {
        TestSupport.loggedIn();
    }

    private void open() throws Exception {
        detail = SalesDetails.open(QuickSalesOrderDetailActivity.class,
                SalesDetails.intent(QuickSalesOrderDetailActivity.class, 116, R.string.quick_sales, 4));
    }

    @Test
    public void anItemReadIsBookedOnTheOrder() throws Exception {
        open();
        SalesDetails.type(detail, "8690000000011");
        JSONObject line = SalesDetails.line(4, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /** With the complete-without-confirm parameter and no printing, complete asks nothing. */
    @Test
    public void completeWithoutConfirmCompletesTheOrderAtOnce() throws Exception {
        TestSupport.parameter(KeyCodes.COMPLETE_WITHOUT_CONFIRM, 1);
        open();
        detail.findViewById(R.id.complateButton).performClick();
        // The screen closes once the reply is read.
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(2, SalesDetails.order(4).getInt("STATUS"));
    }
}
