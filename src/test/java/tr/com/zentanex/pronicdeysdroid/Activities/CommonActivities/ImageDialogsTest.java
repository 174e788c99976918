/*
 * Drives two image screens after a login: the item photo list opened from a sales picking detail
 * line, and the quality control photo list opened from a depot transfer line. Each test opens a
 * detail screen and clicks a line so the line's menu items apply to it. It then opens the image
 * screen through Openers.fromMenu and checks both the shown list and erp.data(), which those
 * screens read from and write to. The loaded helper is where each test waits after a load or
 * reload.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import app.orders.model.ThumbnailItem;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking.SalesPickingDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderQualityControl.OrderQualityControlImageListActivity;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageDialogsTest {

    /**
     * Set by login before each test. The second test reads its itemImages array to get real photo
     * bytes, and its oqcImages array to see what the upload and the delete stored.
     */
    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
    }

    /**
     * Returns the list only once its adapter exists and holds exactly rows entries. A call with
     * zero therefore confirms an empty list, not a list that has not loaded yet.
     */
    private static ListView loaded(Activity screen, int id, int rows) {
        ListView list = screen.findViewById(id);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void thePhotosOfASalesPickingLinesItemAreListedAndATappedOneOpensFullscreen() throws Exception {
        // Fiche ref 75 goes both into SalesDetails.intent and into the Salespickingref extra the
        // picking detail screen is given.
        Intent intent = SalesDetails.intent(SalesPickingDetailActivity.class, 122, R.string.sales_picking, 75).putExtra("Salespickingref", 75);
        SalesPickingDetailActivity detail = SalesDetails.open(SalesPickingDetailActivity.class, intent);
        // Clicking the second row selects that line. The menu check that follows expects the image
        // menu item to be visible for it, and the title of the opened list to end with its item
        // code HM-001.
        shadowOf((ListView) detail.findViewById(R.id.detailListView)).performItemClick(1);
        Menu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.itemImageListMenuItem).isVisible());
        Activity screen = Openers.fromMenu(detail, R.id.itemImageListMenuItem, ItemImageListActivity.class);
        ListView list = loaded(screen, R.id.resultListView, 2);
        assertEquals(screen.getString(R.string.photos) + " - HM-001", screen.getTitle().toString());

        // Tapping the second photo shows an ItemImageDialog, which ShadowDialog.getLatestDialog
        // returns; the dialog must hold the fullscreen image view.
        shadowOf(list).performItemClick(1);
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image instanceof ItemImageDialog && image.isShowing());
        assertTrue(image.findViewById(R.id.fullscreenImageView) != null);
    }

    @Test
    public void qualityControlPhotosOfADepotTransfersLineAreAddedFromTheGalleryAndDeleted() throws Exception {
        DepotTransferOrderDetailActivity detail = Openers.detail(DepotTransferOrderDetailActivity.class, 105, R.string.depot_transfer, 11);
        shadowOf((ListView) detail.findViewById(R.id.detailListView)).performItemClick(0);
        OrderQualityControlImageListActivity screen = Openers.fromMenu(detail, R.id.orderQualityControlImageListMenuItem,
                OrderQualityControlImageListActivity.class);
        assertEquals(screen.getString(R.string.photos) + " - AMB-0001 - HM-002", screen.getTitle().toString());
        // The depot transfer line starts with no quality control photos, so the list has to settle
        // at zero rows before the gallery pick.
        loaded(screen, R.id.imageListView, 0);

        // The bytes come from the first itemImages entry decoded from Base64. They are registered
        // on the content resolver for the picked uri, so the screen reads real image data when the
        // pick result arrives.
        byte[] photo = Base64.decode(erp.data().getJSONArray("itemImages").getJSONObject(0).getString("LDATA"), Base64.DEFAULT);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        screen.findViewById(R.id.galleryButton).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // receiveResult hands the pick back as the gallery would. The screen then stores the image
        // and reloads the list to one row.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        ListView list = loaded(screen, R.id.imageListView, 1);
        JSONObject image = erp.data().getJSONArray("oqcImages").getJSONObject(1);
        assertEquals(Base64.encodeToString(photo, Base64.NO_WRAP), image.getString("IMAGE"));
        assertEquals("11 1101 1", image.getInt("ORDERFICHEREF") + " " + image.getInt("ORDERLINEREF") + " " + image.getInt("TERMINALREF"));
        assertEquals(2, ((ThumbnailItem) list.getAdapter().getItem(0)).id);

        // A long press opens an AlertDialog, and its positive button deletes the photo. The list
        // falls back to zero rows and oqcImages to its one earlier record.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(screen, R.id.imageListView, 0);
        assertEquals(1, erp.data().getJSONArray("oqcImages").length());
    }
}
