/*
 * Checks that BarcodeResultAdapter builds a row showing a result's barcode and the text for its
 * numeric result. One BarcodeResult with barcode PK0001 and result 80 is put in a list and row 0
 * is built. The row's two text views must then read PK0001 and the result_80 string.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.orders.adapter.BarcodeResultAdapter;
import app.orders.model.BarcodeResult;
import tr.com.zentanex.pronicdeysdroid.R;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

    @Test
    public void barcodeResultRowShowsTheBarcodeAndItsResult() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        BarcodeResult result = new BarcodeResult();
        result.barcode = "PK0001";
        result.result = 80;
        ArrayList<BarcodeResult> results = new ArrayList<>();
        results.add(result);

        // No view is offered for reuse, so the row comes from the adapter's own layout.
        View row = new BarcodeResultAdapter(context, R.layout.adapter_barcode_result, results)
                .getView(0, null, new FrameLayout(context));

        assertEquals("PK0001", ((TextView) row.findViewById(R.id.barcodeTextView)).getText().toString());
        assertEquals(context.getString(R.string.result_80),
                ((TextView) row.findViewById(R.id.resultTextView)).getText().toString());
    }
}
