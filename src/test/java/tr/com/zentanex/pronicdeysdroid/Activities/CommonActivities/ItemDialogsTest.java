/*
 * Runs the item selection dialog with a page size of three. It checks the paging, a text search,
 * and the extras returned for the picked item.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Item;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ItemDialogsTest {

    @Before
    public void login() throws Exception {
        TestSupport.loggedIn();
        // Set after login, so this size is in force when the dialog loads. With four items in
        // total, the first page shows three rows and the next page shows the one left, MM-001.
        AppSettings.pageSize = 3;
    }

    private static ListView loaded(Activity dialog, int rows) {
        ListView list = dialog.findViewById(R.id.itemListView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static String code(ListView list, int row) {
        return ((Item) list.getAdapter().getItem(row)).itemCode;
    }

    @Test
    public void itemsArePagedSearchedAndThePickedOneReturned() {
        Activity dialog = Robolectric.buildActivity(ItemSelectionDialogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ItemSelectionDialogActivity.class).putExtra("EnterAmount", false)).setup().get();
        ListView list = loaded(dialog, 3);
        assertEquals(View.GONE, dialog.findViewById(R.id.amountLinearLayout).getVisibility());
        // The page text must match page_record_info filled with 4, 1 and 3, the same formatting
        // the dialog is expected to use.
        assertEquals(dialog.getString(R.string.page_record_info, 4, 1, 3), ((TextView) dialog.findViewById(R.id.pageTextView)).getText().toString());

        dialog.findViewById(R.id.nextButton).performClick();
        list = loaded(dialog, 1);
        assertEquals("MM-001", code(list, 0));

        EditText search = dialog.findViewById(R.id.searchEditText);
        search.setText("somun");
        // An Enter key press on the search field runs the search. "somun" narrows the list to one
        // row, which is then picked and confirmed with OK.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list = loaded(dialog, 1);
        shadowOf(list).performItemClick(0);
        dialog.findViewById(R.id.okButton).performClick();

        // The result intent carries the item's ref, code and name, together with its DefaultUsref
        // 2 and DefaultUomref 21.
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(2, result.getIntExtra("Itemref", 0));
        assertEquals("HM-002", result.getStringExtra("ItemCode"));
        assertEquals("Somun M6", result.getStringExtra("ItemName"));
        assertEquals(2, result.getIntExtra("DefaultUsref", 0));
        assertEquals(21, result.getIntExtra("DefaultUomref", 0));
    }
}
