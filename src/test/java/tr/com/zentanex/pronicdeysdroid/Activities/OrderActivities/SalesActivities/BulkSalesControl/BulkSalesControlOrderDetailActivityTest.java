package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSalesControl;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The bulk sales control detail, started with the group its list passes. */
@RunWith(RobolectricTestRunner.class)
public class BulkSalesControlOrderDetailActivityTest {

    @Test
    public void aReadIsBookedOnTheGroupsOrder() throws Exception {
        TestSupport.loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BulkSalesControlOrderDetailActivity.class).putExtra("Moduleref", 129)
                .putExtra("TitleId", R.string.bulk_sales_control).putExtra("GroupCode", "G-02").putExtra("Branch", 0).putExtra("Sourceindex", 0);
        BulkSalesControlOrderDetailActivity detail = SalesDetails.open(BulkSalesControlOrderDetailActivity.class, intent);
        SalesDetails.type(detail, "8690000000011");
        JSONObject line = SalesDetails.line(76, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }
}
