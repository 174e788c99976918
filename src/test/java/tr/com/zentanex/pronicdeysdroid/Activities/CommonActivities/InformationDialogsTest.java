package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.model.Stock;
import app.orders.model.BarcodeResult;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InformationDialogsTest {

    @Before
    public void login() throws Exception {
        TestSupport.loggedIn();
    }

    private static ListView loaded(Activity dialog, int listId) {
        ListView list = dialog.findViewById(listId);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String text(ListView list, int row, int viewId) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    private static Intent itemIntent(Class<?> screen) {
        // as a detail screen opens it for the selected line
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("itemref", 1).putExtra("variantref", 0);
    }

    @Test
    public void theItemsLocationsShowTheirAmountsAndBlocks() {
        Activity dialog = Robolectric.buildActivity(ItemLocationDialogActivity.class, itemIntent(ItemLocationDialogActivity.class)).setup().get();
        ListView list = loaded(dialog, R.id.resultListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("A-01-01", text(list, 0, R.id.codeTextView));
        assertEquals("120.0", text(list, 0, R.id.amountTextView));
        assertEquals("ADET", text(list, 0, R.id.unitCodeTextView));
        assertEquals("A-01-02 (" + dialog.getString(R.string.is_blocked) + ")", text(list, 1, R.id.codeTextView));
    }

    @Test
    public void theItemsLocationsInTheCountingWarehouseAreListed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemLocationsDialogActivity.class)
                .putExtra("itemref", 1).putExtra("stficheref", 13);
        Activity dialog = Robolectric.buildActivity(ItemLocationsDialogActivity.class, intent).setup().get();
        ListView list = loaded(dialog, R.id.resultListView);
        // the third location holding the item is in another warehouse
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("A-01-02", text(list, 1, R.id.locationCodeTextView));
        assertEquals("HM-001", text(list, 1, R.id.itemCodeTextView));
        assertEquals("Vida M6", text(list, 1, R.id.itemNameTextView));
    }

    @Test
    public void theItemsWarehousesShowStockAndWhatOrdersWaitFor() {
        Activity dialog = Robolectric.buildActivity(ItemWarehouseDialogActivity.class, itemIntent(ItemWarehouseDialogActivity.class)).setup().get();
        ListAdapter rows = loaded(dialog, R.id.resultListView).getAdapter();
        Stock main = (Stock) rows.getItem(0);
        assertEquals("Ana Depo", main.location);
        // A-01-01 and A-01-02; the open order lines from it wait for more
        assertEquals(150, main.onHand, 0);
        assertTrue(main.reserved >= 900);
        assertEquals("Mamul Depo", ((Stock) rows.getItem(1)).location);
    }

    @Test
    public void theReadAmountsAreTotalledPerUnit() throws Exception {
        // six litres of paint read for SAT-0001
        JSONArray orders = TestSupport.server().data().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == 4)
                orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(1).put("STLAMOUNT", 6);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitTotalsDialogActivity.class)
                .putExtra("Stficheref", 4).putExtra("Moduleref", 116).putExtra("Ficheno", "SAT-0001");
        Activity dialog = Robolectric.buildActivity(UnitTotalsDialogActivity.class, intent).setup().get();
        ListView list = loaded(dialog, R.id.unitTotalListView);
        assertEquals(dialog.getString(R.string.unit_totals) + " - SAT-0001", dialog.getTitle().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("LT", text(list, 1, R.id.unitCodeTextView));
        assertEquals("6.0", text(list, 1, R.id.amountTextView));
    }

    @Test
    public void failedBarcodesAreListedWithTheirMessages() {
        ArrayList<BarcodeResult> results = new ArrayList<>();
        for (String[] row : new String[][]{{"PKT-1", "67"}, {"PKT-2", "70"}}) {
            BarcodeResult result = new BarcodeResult();
            result.barcode = row[0];
            result.result = Integer.parseInt(row[1]);
            results.add(result);
        }
        // as the packet barcode rota opens it for code 80
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorDialogActivity.class)
                .putExtra("Caption", "SAT-0001").putParcelableArrayListExtra("BarcodeResults", results);
        Activity dialog = Robolectric.buildActivity(ErrorDialogActivity.class, intent).setup().get();

        assertEquals(dialog.getString(R.string.error_messages) + " - SAT-0001", dialog.getTitle().toString());
        ListView list = dialog.findViewById(R.id.resultListView);
        assertEquals("PKT-2", text(list, 1, R.id.barcodeTextView));
        assertEquals(dialog.getString(R.string.result_70), text(list, 1, R.id.resultTextView));
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getString(R.string.result_80), ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }
}
