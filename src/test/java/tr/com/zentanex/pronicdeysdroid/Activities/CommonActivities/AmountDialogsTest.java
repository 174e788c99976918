/*
 * Drives three amount dialogs and checks what they show and what they hand back.
 * AmountDialogActivity is opened with an intent like the one a detail screen builds, carrying two
 * units and a maximum of 100. The tests type or scan an amount and a unit, press OK, then read the
 * extras of the result intent, or the toast when the amount is refused. EnterAmountDialogActivity
 * and CustomerBarcodeDialogActivity are each opened with their own extras and checked the same
 * way.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.constants.ResultCodes;
import app.orders.model.LocationInfo;
import app.orders.model.UnitCodeInfo;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AmountDialogsTest {

    @Before
    public void login() throws Exception {
        TestSupport.loggedIn();
        HardwareScanner.connect();
    }

    /**
     * Builds a unit record. main is written both as the main-unit flag and as the default flag, so
     * a unit given 1 is both the main unit and the default one.
     */
    private static UnitCodeInfo unit(int ref, String code, int main, double convFact1, double convFact2) {
        UnitCodeInfo unit = new UnitCodeInfo();
        unit.logicalRef = ref;
        unit.code = code;
        unit.mainUnit = (short) main;
        unit.defaultUnit = main;
        unit.convFact1 = convFact1;
        unit.convFact2 = convFact2;
        return unit;
    }

    private static LocationInfo location(int ref, String code, String barcode, double amount) {
        LocationInfo location = new LocationInfo();
        location.logicalRef = ref;
        location.code = code;
        location.barcode = barcode;
        location.amount = amount;
        return location;
    }

    /** As a detail screen opens it for code 11: an item barcode, its units, at most 100 in main units. */
    private static Intent amountIntent() {
        ArrayList<UnitCodeInfo> units = new ArrayList<>();
        // ADET is the main and default unit at 1:1. KOLI is not main and has factors 1 and 50, so
        // 2 KOLI shows as 100 ADET, exactly the maximum.
        units.add(unit(21, "ADET", 1, 1, 1));
        units.add(unit(22, "KOLI", 0, 1, 50));
        return new Intent(RuntimeEnvironment.getApplication(), AmountDialogActivity.class)
                .putExtra("CheckAmount", true).putExtra("MaxAmount", 100d).putExtra("BarcodeKind", 3)
                .putExtra("BarcodeType", 1).putExtra("CheckType", 1).putExtra("UnitCodeInfos", units);
    }

    /**
     * Sets the text before the unit, then idles the main looper so that work posted by the
     * spinner's selection change has run before the test reads any field.
     */
    private static void enterInUnit(Activity dialog, String amount, int unitIndex) {
        ((EditText) dialog.findViewById(R.id.labelUnitAmountEditText)).setText(amount);
        ((Spinner) dialog.findViewById(R.id.labelUnitsSpinner)).setSelection(unitIndex);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAmountComesBackWithItsUnitAndReducedFactors() {
        Activity dialog = Robolectric.buildActivity(AmountDialogActivity.class, amountIntent()).setup().get();
        // the maximum is offered in the default unit
        assertEquals(100, Double.parseDouble(((EditText) dialog.findViewById(R.id.labelUnitAmountEditText)).getText().toString()), 0);

        // 2 in KOLI (index 1) becomes 2 × 50 / 1 = 100 main units, right at the limit, so OK is
        // accepted.
        enterInUnit(dialog, "2", 1);
        assertEquals(100, Double.parseDouble(((EditText) dialog.findViewById(R.id.mainUnitAmountEditText)).getText().toString()), 0);
        dialog.findViewById(R.id.okButton).performClick();

        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        // The result keeps the amount in the chosen unit, 2, together with KOLI's ref 22 and its
        // factors, rather than the 100 main units.
        assertEquals(22, result.getIntExtra("Uomref", 0));
        assertEquals(2, result.getDoubleExtra("Amount", 0), 0);
        assertEquals(1, result.getDoubleExtra("Convfact1", 0), 0);
        assertEquals(50, result.getDoubleExtra("Convfact2", 0), 0);
        // With no special code entered, the extra holds the text NULL, not a null reference.
        assertEquals("NULL", result.getStringExtra("Specode"));
    }

    @Test
    public void fractionalAmountsAreReducedByTheScaledDivisorAndAStrayCommaIsNoNumber() throws Exception {
        // With this parameter at 1, entering 1.5 KOLI still returns factors 1 and 50; they share
        // no divisor above 1, so reducing them changes nothing.
        TestSupport.parameter(ResultCodes.GCD_METHOD_PARAMETER, 1);
        Activity dialog = Robolectric.buildActivity(AmountDialogActivity.class, amountIntent()).setup().get();
        // A lone comma becomes a lone point and parses to no number, so the main amount field is
        // left empty.
        enterInUnit(dialog, ",", 1);
        assertEquals("", ((EditText) dialog.findViewById(R.id.mainUnitAmountEditText)).getText().toString());

        enterInUnit(dialog, "1.5", 1);
        dialog.findViewById(R.id.okButton).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(1, result.getDoubleExtra("Convfact1", 0), 0);
        assertEquals(50, result.getDoubleExtra("Convfact2", 0), 0);
    }

    @Test
    public void moreThanTheMaximumIsRefused() {
        Activity dialog = Robolectric.buildActivity(AmountDialogActivity.class, amountIntent()).setup().get();
        // 3 KOLI is 150 main units, over the maximum of 100, so OK must keep the dialog open.
        enterInUnit(dialog, "3", 1);
        dialog.findViewById(R.id.okButton).performClick();

        assertFalse(dialog.isFinishing());
        // the limit is told in the chosen unit: 100 main units are 2 boxes
        assertEquals(dialog.getString(R.string.message_15, 2.0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScannedLocationIsChosenAndItsAmountBecomesTheLimit() {
        ArrayList<LocationInfo> locations = new ArrayList<>();
        // The entry with ref -1 and no barcode sits at position 0, so LOC-2 is at position 2.
        locations.add(location(-1, "Seçiniz..", null, 0));
        locations.add(location(1, "A-01-01", "LOC-1", 80));
        locations.add(location(2, "A-01-02", "LOC-2", 30));
        Intent intent = amountIntent().putExtra("LocationOut", true).putExtra("LocationInfos", locations);
        Activity dialog = Robolectric.buildActivity(AmountDialogActivity.class, intent).setup().get();

        // A scan is matched against the location barcodes; choosing LOC-2 fills the main amount
        // with its 30.
        HardwareScanner.read("LOC-2");
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.locationsSpinner)).getSelectedItemPosition());
        assertEquals(30, Double.parseDouble(((EditText) dialog.findViewById(R.id.mainUnitAmountEditText)).getText().toString()), 0);

        // typed: the code and Enter
        EditText barcode = dialog.findViewById(R.id.barcodeEditText);
        // Typed text is matched on the location code A-01-01, not on a barcode, once Enter is
        // dispatched.
        barcode.setText("A-01-01");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.okButton).performClick();

        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals("A-01-01", result.getStringExtra("LocationCode"));
        // The 80 of A-01-01 comes back in the default unit ADET, ref 21.
        assertEquals(80, result.getDoubleExtra("Amount", 0), 0);
        assertEquals(21, result.getIntExtra("Uomref", 0));
    }

    @Test
    public void theEnteredAmountIsCheckedAgainstTheMaximum() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterAmountDialogActivity.class)
                .putExtra("Pprodlineref", 7).putExtra("ItemCode", "HM-001").putExtra("ItemName", "Vida M6")
                .putExtra("OrlUnitCode", "ADET").putExtra("OrlAmount", 80d).putExtra("StlUnitCode", "ADET")
                .putExtra("StlAmount", 20d).putExtra("CheckAmount", true).putExtra("MaxAmount", 60d);
        Activity dialog = Robolectric.buildActivity(EnterAmountDialogActivity.class, intent).setup().get();
        EditText amount = dialog.findViewById(R.id.amountEditText);
        // The amount field starts at the maximum, printed as the double 60.0.
        assertEquals("60.0", amount.getText().toString());

        // An empty field gives message_11 and 61 gives message_15 with the 60.0 limit; neither one
        // closes the dialog.
        amount.setText("");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(dialog.getString(R.string.message_11), ShadowToast.getTextOfLatestToast());
        amount.setText("61");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(dialog.getString(R.string.message_15, 60.0), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        // A comma decimal is accepted, so 12,5 comes back as 12.5, with Pprodlineref 7 passed back
        // unchanged.
        amount.setText("12,5");
        dialog.findViewById(R.id.okButton).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(7, result.getIntExtra("Pprodlineref", 0));
        assertEquals(12.5, result.getDoubleExtra("Amount", 0), 0);
    }

    @Test
    public void theCustomerBarcodeLabelAmountStartsAtWhatIsLeft() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerBarcodeDialogActivity.class)
                .putExtra("Moduleref", 109).putExtra("Barcode", "CB-1").putExtra("ItemCode", "MM-001")
                .putExtra("ItemName", "Masa").putExtra("UnitCode", "ADET").putExtra("OrlAmount", 10d)
                .putExtra("StlAmount", 7.5).putExtra("UseSpecode", true).putExtra("BarcodeType", 2);
        Activity dialog = Robolectric.buildActivity(CustomerBarcodeDialogActivity.class, intent).setup().get();
        assertEquals("CB-1", ((TextView) dialog.findViewById(R.id.barcodeTextView)).getText().toString());
        EditText amount = dialog.findViewById(R.id.labelAmountEditText);
        // OrlAmount 10 minus StlAmount 7.5 leaves 2.5. The test turns a comma into a point before
        // parsing in case the field shows the number with a comma.
        assertEquals(2.5, Double.parseDouble(amount.getText().toString().replace(',', '.')), 0);

        ((EditText) dialog.findViewById(R.id.transactionSpecialCodeEditText)).setText("S1");
        ((EditText) dialog.findViewById(R.id.expirationDateEditText)).setText("31.12.2026");
        dialog.findViewById(R.id.okButton).performClick();

        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The label amount, expiration date and special code come back as entered, and BarcodeType
        // 2 is passed through.
        assertEquals(2.5, result.getDoubleExtra("LabelAmount", 0), 0);
        assertEquals("31.12.2026", result.getStringExtra("ExpirationDate"));
        assertEquals("S1", result.getStringExtra("Specode"));
        assertEquals(2, result.getIntExtra("BarcodeType", 0));
    }
}
