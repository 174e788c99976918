package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** Steps the buying tests share: the wizard a New button opens, screens started for a result, result dialogs. */
public final class BuyingScreens {

    /** Runs the wizard the list started (first warehouse, then the client the text finds) and hands its result back. */
    public static void newOrderFor(Activity list, String client) {
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        NewOrderWizardActivity wizard = Robolectric.buildActivity(NewOrderWizardActivity.class, started.intent).setup().get();
        TestSupport.waitFor(() -> ((TextView) wizard.findViewById(R.id.warehousesSpinner)).getText().length() > 0);
        wizard.findViewById(R.id.nextButton).performClick();
        TestSupport.waitFor(() -> wizard.findViewById(R.id.searchEditText) != null);
        EditText search = wizard.findViewById(R.id.searchEditText);
        search.setText(client);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView clients = wizard.findViewById(R.id.selectionListView);
        TestSupport.waitFor(() -> clients.getAdapter() != null);
        shadowOf(clients).performItemClick(0);
        wizard.findViewById(R.id.startButton).performClick();
        shadowOf(list).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
    }

    /** The screen the activity started for a result, once a reply has led to it. */
    public static ShadowActivity.IntentForResult started(Activity activity) {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The text of the result dialog a reply has opened. */
    public static String dialogMessage() {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The started screen's class name. */
    public static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }
}
