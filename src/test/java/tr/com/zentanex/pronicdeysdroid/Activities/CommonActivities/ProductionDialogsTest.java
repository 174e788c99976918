/*
 * Checks two production order screens that are opened with only a pprodordficheref extra. Resource
 * usage shows an order's planned, occupied and editable amounts and dates, and posts the edited
 * amount and end time. The stop screen loads stop causes into a spinner and posts a stop record.
 * Results are read back from erp's occupations and stops arrays, and one test checks that a cause
 * ref above 32767, the largest short, passes through unchanged.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.orders.model.TextEntry;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProductionDialogsTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
    }

    private static <T extends Activity> T open(Class<T> screen, int ficheRef) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("pprodordficheref", ficheRef)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theResourceUsageOfAnOrderIsShownAndTheEditedAmountCommitted() throws Exception {
        ResourceUsageActivity screen = open(ResourceUsageActivity.class, 1014);
        // The wait is on the item code because the fields fill in only after the order loads; the
        // other fields are checked once it shows.
        TestSupport.waitFor(() -> text(screen, R.id.itemCodeTextView).equals("MM-001"));
        assertEquals("20", text(screen, R.id.plnAmountTextView));
        assertEquals("12", text(screen, R.id.occAmountTextView));
        // The amount field opens at 8, which equals the planned 20 less the occupied 12.
        assertEquals("8", text(screen, R.id.amountEditText));
        assertEquals("10.03.2025", text(screen, R.id.startDateEditText));
        assertEquals("16:30", text(screen, R.id.endTimeEditText));

        ((EditText) screen.findViewById(R.id.amountEditText)).setText("9,5");
        ((EditText) screen.findViewById(R.id.endTimeEditText)).setText("17:15");
        // The amount typed with a decimal comma, 9,5, reaches erp as 9.5, and the new end time
        // 17:15 is joined with the shown day into ENDDATE.
        screen.findViewById(R.id.okButton).performClick();
        TestSupport.waitFor(screen::isFinishing);
        JSONObject occupation = erp.data().getJSONArray("occupations").getJSONObject(0);
        assertEquals(9.5, occupation.getDouble("AMOUNT"), 0);
        assertEquals("2025-03-10T17:15:00.000", occupation.getString("ENDDATE"));
    }

    @Test
    public void aStopIsRecordedWithTheChosenCauseAndReportedToTheOrder() throws Exception {
        StopTransactionActivity screen = open(StopTransactionActivity.class, 1015);
        Spinner causes = screen.findViewById(R.id.stopCausesSpinner);
        TestSupport.waitFor(() -> causes.getAdapter() != null);
        // Three causes are listed; position 2 is the one chosen below, and it is sent as CAUSEREF
        // 2.
        assertEquals(3, causes.getCount());
        assertEquals("Malzeme Bekleme", ((TextEntry) causes.getItemAtPosition(2)).name);

        // without a cause nothing is sent
        screen.findViewById(R.id.okButton).performClick();
        // The screen stays open while no cause is chosen.
        assertFalse(screen.isFinishing());

        causes.setSelection(2);
        TestSupport.waitFor(() -> true);
        ((EditText) screen.findViewById(R.id.explanationEditText)).setText("Hammadde yok");
        screen.findViewById(R.id.okButton).performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject stop = erp.data().getJSONArray("stops").getJSONObject(0);
        assertEquals(1015, stop.getInt("PPRODORDFICHEREF"));
        assertEquals(2, stop.getInt("CAUSEREF"));
        assertEquals("Hammadde yok", stop.getString("EXPLANATION"));
        // STOPDATE is the screen's date and time fields joined by one space, whatever values the
        // screen filled in.
        assertEquals(text(screen, R.id.stopDateEditText) + " " + text(screen, R.id.stopTimeEditText), stop.getString("STOPDATE"));
    }

    @Test
    public void aCauseRefAbove32767IsSentWhole() throws Exception {
        // The ref is raised before the screen opens, so the spinner loads 40000, and the chosen
        // cause must come back as 40000 rather than cut down to a short.
        erp.data().getJSONArray("stopCauses").getJSONObject(1).put("LOGICALREF", 40000);
        StopTransactionActivity screen = open(StopTransactionActivity.class, 1015);
        Spinner causes = screen.findViewById(R.id.stopCausesSpinner);
        TestSupport.waitFor(() -> causes.getAdapter() != null);
        causes.setSelection(2);
        TestSupport.waitFor(() -> true);
        screen.findViewById(R.id.okButton).performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(40000, erp.data().getJSONArray("stops").getJSONObject(0).getInt("CAUSEREF"));
    }
}
