package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** Steps the sales tests share: a list's row opened, the dialogs a detail starts, typed reads and the stand-in's orders. */
public final class SalesDetails {

    /** The stand-in's order. */
    public static JSONObject order(int ref) throws Exception {
        JSONArray orders = TestSupport.server().data().getJSONArray("orders");
        for (int i = 0; ; i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == ref)
                return orders.getJSONObject(i);
    }

    /** The stand-in's line of the order, by its place. */
    public static JSONObject line(int orderRef, int index) throws Exception {
        return order(orderRef).getJSONArray("LINES").getJSONObject(index);
    }

    /** The order header a sales list puts on its detail's intent. */
    public static Intent intent(Class<?> detail, int moduleRef, int titleId, int orderRef) throws Exception {
        JSONObject order = order(orderRef);
        return new Intent(RuntimeEnvironment.getApplication(), detail).putExtra("Moduleref", moduleRef).putExtra("TitleId", titleId)
                .putExtra("Orderficheref", orderRef).putExtra("Stficheref", order.optInt("STFICHEREF"))
                .putExtra("Clientref", order.optInt("CLIENTREF")).putExtra("Ficheno", order.getString("FICHENO"))
                .putExtra("Branch", order.getInt("BRANCH")).putExtra("Sourceindex", order.getInt("SOURCEINDEX"));
    }

    /** Starts the list (intent null: as its menu card does), waits for its rows and presses Start on one: the intent it starts. */
    public static Intent start(Class<? extends Activity> list, Intent intent, int rows, int row) {
        Activity screen = Robolectric.buildActivity(list, intent).setup().get();
        ListView orders = screen.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == rows);
        shadowOf(orders).performItemClick(row);
        screen.findViewById(R.id.startButton).performClick();
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the dialog the screen started for a result as the user does (use), and hands its result back. */
    public static <T extends Activity> void relay(Activity screen, Class<T> dialog, Consumer<T> use) {
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(dialog.getName(), started.intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(dialog, started.intent).setup().get();
        use.accept(opened);
        shadowOf(screen).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** Starts the detail screen and waits for its lines. */
    public static <T extends Activity> T open(Class<T> detail, Intent intent) {
        T activity = Robolectric.buildActivity(detail, intent).setup().get();
        ListView lines = activity.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
        return activity;
    }

    /** Types the barcode and presses Enter. */
    public static void type(Activity detail, String barcode) {
        type((EditText) detail.findViewById(R.id.barcodeEditText), barcode);
    }

    /** Types the text into the field and presses Enter. */
    public static void type(EditText field, String barcode) {
        field.setText(barcode);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Presses the complete button, which the screen shows, and Yes in the dialog it opens. */
    public static void complete(Activity detail) {
        assertEquals(View.VISIBLE, detail.findViewById(R.id.complateButton).getVisibility());
        detail.findViewById(R.id.complateButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
