package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSales;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The bulk sales detail works on a group of orders (group code, branch, warehouse) its list passes. */
@RunWith(RobolectricTestRunner.class)
public class BulkSalesOrderDetailActivityTest {

    @Test
    public void aReadIsBookedOnTheGroupsOrderAndACancelReadTakesItBack() throws Exception {
        TestSupport.loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BulkSalesOrderDetailActivity.class).putExtra("Moduleref", 125)
                .putExtra("TitleId", R.string.bulk_sales).putExtra("GroupCode", "G-01").putExtra("Branch", 0).putExtra("Sourceindex", 0);
        BulkSalesOrderDetailActivity detail = SalesDetails.open(BulkSalesOrderDetailActivity.class, intent);
        assertEquals(detail.getString(R.string.bulk_sales) + " - G-01", detail.getTitle().toString());

        SalesDetails.type(detail, "8690000000028");
        JSONObject line = SalesDetails.line(7, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        detail.findViewById(R.id.cancelButton).performClick();
        SalesDetails.type(detail, "8690000000028");
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 0);
    }
}
