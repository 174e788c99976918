package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The screens that open the dialogs: a detail screen as its list starts it, and what its menu or a reply starts. */
final class Openers {

    /** The detail of the stand-in's order with the header its list passes, once its lines are shown. */
    static <T extends Activity> T detail(Class<T> screen, int moduleRef, int titleId, int orderRef) throws Exception {
        return SalesDetails.open(screen, SalesDetails.intent(screen, moduleRef, titleId, orderRef));
    }

    /** The stand-in's order, with what the app has posted. */
    static JSONObject order(int ref) {
        try {
            return SalesDetails.order(ref);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The amount the stand-in has booked on the order's first line. */
    static double booked(int ref) {
        return order(ref).optJSONArray("LINES").optJSONObject(0).optDouble("STLAMOUNT");
    }

    /** The dialog the opener has started, started with the opener's intent. */
    static <T extends Activity> T started(Activity opener, Class<T> dialog) {
        TestSupport.waitFor(() -> shadowOf(opener).peekNextStartedActivity() != null);
        Intent intent = shadowOf(opener).getNextStartedActivity();
        assertEquals(dialog.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(dialog, intent).setup().get();
    }

    static <T extends Activity> T fromMenu(Activity opener, int menuItem, Class<T> dialog) {
        shadowOf(opener).clickMenuItem(menuItem);
        return started(opener, dialog);
    }

    /** Hands the finished dialog's result to the screen that opened it. */
    static void back(Activity opener, Activity dialog) {
        shadowOf(opener).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }
}
