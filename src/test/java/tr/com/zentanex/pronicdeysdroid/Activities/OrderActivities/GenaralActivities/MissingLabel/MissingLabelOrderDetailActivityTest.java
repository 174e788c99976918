package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.MissingLabel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.orders.model.OrderLine;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MissingLabelOrderDetailActivityTest {

    /**
     * Sets the text and sends an Enter key-down to the field, submitting a read through the
     * keyboard path with no scanner broadcast.
     */
    private static void type(MissingLabelOrderDetailActivity detail, String barcode) {
        EditText field = detail.findViewById(R.id.barcodeEditText);
        field.setText(barcode);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void theListsOrderOpensAndAReadBarcodeIsCheckedOnItWhileAnotherItemsIsRefused() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        MissingLabelOrderListActivity list = Robolectric.buildActivity(MissingLabelOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        list.findViewById(R.id.startButton).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        MissingLabelOrderDetailActivity detail = Robolectric.buildActivity(MissingLabelOrderDetailActivity.class, opened).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getCount() == 1);
        assertEquals(detail.getString(R.string.missing_label) + " - EKE-0001", detail.getTitle().toString());

        type(detail, "8690000000011");
        TestSupport.waitFor(() -> ((OrderLine) lines.getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 1);
        JSONArray stored = erp.data().getJSONArray("orders").getJSONObject(1).getJSONArray("LINES");
        assertEquals(1, stored.getJSONObject(0).getDouble("STLAMOUNT"), 0);

        // HM-002 is not on the order
        type(detail, "8690000000028");
        // The newest dialog can be the progress dialog of a reload, so the wait holds until a
        // different dialog is the latest.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(detail.getString(R.string.result_1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
