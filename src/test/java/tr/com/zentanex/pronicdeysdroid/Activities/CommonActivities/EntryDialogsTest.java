/*
 * Covers three entry dialogs. The dispatch number dialog is reached from a depot transfer detail
 * screen's menu for order 11. It loads the order's DISPATCHNO into its field, and on OK it closes
 * and writes the new number back; with no number stored, the field stays empty. The GS1-128 dialog
 * is given a parsed barcode and resolves its item and unit. On OK it returns them with the lot and
 * amount, and records the lot in the ERP data.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EntryDialogsTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
    }

    @Test
    public void theDispatchNumberIsShownAndChanged() throws Exception {
        // The order's JSON is changed in place before the screen opens, so the dialog's fetch
        // finds IRS-1.
        JSONObject order = Openers.order(11);
        order.put("DISPATCHNO", "IRS-1");
        Activity dialog = Openers.fromMenu(Openers.detail(DepotTransferOrderDetailActivity.class, 105, R.string.depot_transfer, 11),
                R.id.enterDispatchNoMenuItem, EnterDispatchNoActivity.class);
        EditText number = dialog.findViewById(R.id.dispatchNoEditText);
        TestSupport.waitFor(() -> number.getText().toString().equals("IRS-1"));

        number.setText("IRS-2");
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog closes at once on OK while the save lands later, so the order is polled until
        // it shows IRS-2.
        TestSupport.waitFor(() -> "IRS-2".equals(order.optString("DISPATCHNO")));
    }

    @Test
    public void theDispatchNumberFieldIsEmptyWhenTheOrderHasNone() throws Exception {
        Activity dialog = Openers.fromMenu(Openers.detail(DepotTransferOrderDetailActivity.class, 105, R.string.depot_transfer, 11),
                R.id.enterDispatchNoMenuItem, EnterDispatchNoActivity.class);
        // AsyncTask runs its tasks one after another: this one ends after the dialog's fetch
        AtomicBoolean fetched = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
        TestSupport.waitFor(fetched::get);
        // This is checked only after the fetch, so the empty field is the fetch's answer and not
        // the state before it.
        assertEquals("", ((EditText) dialog.findViewById(R.id.dispatchNoEditText)).getText().toString());
    }

    @Test
    public void aGs1LotBarcodeIsResolvedRegisteredAndReturned() throws Exception {
        // The GS1 text carries (01) the trade item number, (10) the lot and (30) a count of 5.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GS1128EnteringDialogActivity.class)
                .putExtra("Prompt", "SAS-0001").putExtra("Barcode", BarcodeParser.parse("(01)08690000000042(10)LOT-9(30)5"));
        Activity dialog = Robolectric.buildActivity(GS1128EnteringDialogActivity.class, intent).setup().get();
        TextView itemCode = dialog.findViewById(R.id.codeTextView);
        // The item is looked up after the dialog starts, and the code field fills only when that
        // answer arrives.
        TestSupport.waitFor(() -> itemCode.getText().length() > 0);
        assertEquals("HM-003", itemCode.getText().toString());
        assertEquals("LT", ((TextView) dialog.findViewById(R.id.unitCodeTextView)).getText().toString());
        assertEquals(dialog.getString(R.string.lotNumber), ((TextView) dialog.findViewById(R.id.barcodeTypeTextView)).getText().toString());
        // The (30) count is shown as the double 5.0.
        assertEquals("5.0", ((TextView) dialog.findViewById(R.id.amountEditText)).getText().toString());

        dialog.findViewById(R.id.okButton).performClick();
        TestSupport.waitFor(dialog::isFinishing);
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(3, result.getIntExtra("Itemref", 0));
        assertEquals(31, result.getIntExtra("Uomref", 0));
        // The returned Barcode is the lot, not the full GS1 text, and BarcodeKind 1 comes back as
        // an Integer extra.
        assertEquals("LOT-9", result.getStringExtra("Barcode"));
        assertEquals(5, result.getDoubleExtra("Amount", 0), 0);
        assertEquals(Integer.valueOf(1), result.getSerializableExtra("BarcodeKind"));
        JSONObject registered = erp.data().getJSONArray("gs1Numbers").getJSONObject(0);
        assertEquals("LOT-9", registered.getString("LOTNUMBER"));
        assertEquals("3", registered.getString("ITEMREF"));
    }
}
