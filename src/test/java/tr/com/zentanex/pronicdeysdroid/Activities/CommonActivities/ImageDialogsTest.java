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
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import app.orders.model.ThumbnailItem;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderQualityControl.OrderQualityControlImageListActivity;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageDialogsTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
    }

    private static ListView loaded(Activity screen, int id, int rows) {
        ListView list = screen.findViewById(id);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void anItemsPhotosAreListedAndATappedOneOpensFullscreen() {
        Activity screen = Robolectric.buildActivity(ItemImageListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ItemImageListActivity.class)
                .putExtra("Itemref", 1).putExtra("ItemCode", "HM-001")).setup().get();
        ListView list = loaded(screen, R.id.resultListView, 2);
        assertEquals(screen.getString(R.string.photos) + " - HM-001", screen.getTitle().toString());

        shadowOf(list).performItemClick(1);
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image instanceof ItemImageDialog && image.isShowing());
        assertTrue(image.findViewById(R.id.fullscreenImageView) != null);
    }

    @Test
    public void qualityControlPhotosOfAFicheAreAddedFromTheGalleryAndDeleted() throws Exception {
        OrderQualityControlImageListActivity screen = Robolectric.buildActivity(OrderQualityControlImageListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderQualityControlImageListActivity.class)
                        .putExtra("Orderficheref", 3).putExtra("Ficheno", "SIA-0001")).setup().get();
        loaded(screen, R.id.imageListView, 1);

        byte[] photo = Base64.decode(erp.data().getJSONArray("itemImages").getJSONObject(0).getString("LDATA"), Base64.DEFAULT);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        screen.findViewById(R.id.galleryButton).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        ListView list = loaded(screen, R.id.imageListView, 2);
        JSONArray images = erp.data().getJSONArray("oqcImages");
        assertEquals(Base64.encodeToString(photo, Base64.NO_WRAP), images.getJSONObject(1).getString("IMAGE"));
        assertEquals(1, images.getJSONObject(1).getInt("TERMINALREF"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list = loaded(screen, R.id.imageListView, 1);
        assertEquals(2, ((ThumbnailItem) list.getAdapter().getItem(0)).id);
        assertEquals(1, erp.data().getJSONArray("oqcImages").length());
    }
}
