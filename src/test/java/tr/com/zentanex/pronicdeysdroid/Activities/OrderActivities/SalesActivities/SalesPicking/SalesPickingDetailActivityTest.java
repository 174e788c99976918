package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The sales picking detail, started with the picking reference its list passes. */
@RunWith(RobolectricTestRunner.class)
public class SalesPickingDetailActivityTest {

    /** The order's item is tracked by lot, so the read asks for the amount, which is then booked. */
    @Test
    public void theAmountAskedForIsBookedOnThePicking() throws Exception {
        TestSupport.loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalesPickingDetailActivity.class).putExtra("Moduleref", 122)
                .putExtra("TitleId", R.string.sales_picking).putExtra("Salespickingref", 75).putExtra("Ficheno", "STP-0075");
        SalesPickingDetailActivity detail = SalesDetails.open(SalesPickingDetailActivity.class, intent);
        SalesDetails.type(detail, "8690000000042");
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent amount = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AmountDialogActivity.class.getName(), amount.getComponent().getClassName());

        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 31).putExtra("Amount", 4.0)
                .putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        JSONObject line = SalesDetails.line(75, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 4);
    }
}
