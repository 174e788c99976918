package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** Steps the sales detail tests share: the intent a list passes, typed reads and the stand-in's orders. */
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

    /** Starts the detail screen and waits for its lines. */
    public static <T extends Activity> T open(Class<T> detail, Intent intent) {
        T activity = Robolectric.buildActivity(detail, intent).setup().get();
        ListView lines = activity.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
        return activity;
    }

    /** Types the barcode and presses Enter. */
    public static void type(Activity detail, String barcode) {
        EditText field = detail.findViewById(R.id.barcodeEditText);
        field.setText(barcode);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Presses the complete button and Yes in the dialog it opens. */
    public static void complete(Activity detail) {
        detail.findViewById(R.id.complateButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
