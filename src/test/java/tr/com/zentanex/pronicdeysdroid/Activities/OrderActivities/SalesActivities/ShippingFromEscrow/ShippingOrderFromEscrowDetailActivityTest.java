package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.ShippingFromEscrow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The shipping from escrow detail, opened from the one row (SAT-0004) of its list. */
@RunWith(RobolectricTestRunner.class)
public class ShippingOrderFromEscrowDetailActivityTest {

    /** The order's item is tracked by lot, so the read asks for the amount; a cancel read takes it back. */
    @Test
    public void theAmountAskedForIsBookedAndACancelReadTakesItBack() throws Exception {
        TestSupport.loggedIn();
        ShippingOrderFromEscrowDetailActivity detail = SalesDetails.open(ShippingOrderFromEscrowDetailActivity.class,
                SalesDetails.start(ShippingOrderFromEscrowListActivity.class, null, 1, 0));
        assertEquals(detail.getString(R.string.shipping_from_escrow) + " - SAT-0004", detail.getTitle().toString());
        SalesDetails.type(detail, "8690000000042");
        // peek leaves the started intent in place, so the get on the next line still returns this
        // same amount dialog request.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent amount = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AmountDialogActivity.class.getName(), amount.getComponent().getClassName());
        // Hands the detail the dialog's answer directly: amount 6.0 in unit 31, with both
        // conversion factors 1.0.
        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 31).putExtra("Amount", 6.0)
                .putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        JSONObject line = SalesDetails.line(8, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 6);

        // With cancel mode on, the same barcode takes the whole read back: STLAMOUNT drops from 6
        // to 0, not to 5.
        detail.findViewById(R.id.cancelButton).performClick();
        SalesDetails.type(detail, "8690000000042");
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 0);
    }
}
