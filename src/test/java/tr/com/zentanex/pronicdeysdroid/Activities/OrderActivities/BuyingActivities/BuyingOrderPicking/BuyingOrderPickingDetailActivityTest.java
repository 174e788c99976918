package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.orders.model.UnitCodeInfo;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The picking screen on the detail base: a read without a price goes through the price screen. */
@RunWith(RobolectricTestRunner.class)
public class BuyingOrderPickingDetailActivityTest {

    @Test
    public void theChosenPriceGoesBackToTheCheckAndIsBookedOnThePickedOrder() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        AppSettings.responseListener = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyingOrderPickingDetailActivity.class)
                .putExtra("Orficheref", 63).putExtra("Clientref", 3).putExtra("Ficheno", "SAT-0063").putExtra("ClientName", "Cari");
        BuyingOrderPickingDetailActivity detail = Robolectric.buildActivity(BuyingOrderPickingDetailActivity.class, intent).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);

        // Typed barcodes are taken with the Enter key.
        EditText barcode = detail.findViewById(R.id.barcodeEditText);
        barcode.setText("8690000000035");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent price = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(BuyingOrderPickingPriceActivity.class.getName(), price.getComponent().getClassName());
        assertEquals(63, price.getIntExtra("Orficheref", 0));
        assertEquals(2, price.getIntExtra("Itemref", 0));
        ArrayList<UnitCodeInfo> units = price.getParcelableArrayListExtra("UnitCodeInfos");

        shadowOf(detail).receiveResult(price, Activity.RESULT_OK, new Intent().putExtra("Amount", 2.0).putExtra("Price", 7.5)
                .putExtra("CurType", Integer.valueOf(1)).putExtra("Priceref", Integer.valueOf(4)).putExtra("UnitCodeInfo", units.get(1)));
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject order = null;
        for (int i = 0; order == null; i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == 63)
                order = orders.getJSONObject(i);
        JSONObject line = order.getJSONArray("LINES").getJSONObject(0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 100);
        assertEquals(7.5, line.getDouble("PRICE"), 0);
        assertEquals("4", line.getString("PRICEREF"));
    }
}
