/*
 * Fills the base order detail screen's hooks for a location feeding order. It sets the list name
 * and title, takes the order reference and the locked source location from the intent, and hides
 * the sub view before the base is created. It sends each confirmed scan to the location feeding
 * check route, and it puts that same route and check parameters on the intents the base starts.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.order.base.OrderDetailBaseActivity;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Detail screen of a location feeding order, opened from LocationFeedingOrderListActivity with
 * Locorderficheref and the order's source location, which stays locked for the scans. Each scan
 * is checked against locationfeedingorder/barcodecheck; the base handles the reply.
 */
public class LocationFeedingOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        listViewName = "LocationFeedingOrderDetailActivity-ListView";
    }

    @Override
    protected void initState() {
        titleId = R.string.main_location_feeding;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void readIntentExtras() {
        // The base reads its extras first, and the fiche reference and lock below are set after
        // it.
        super.readIntentExtras();
        orderFicheRef = getIntent().getIntExtra("Locorderficheref", 0);
        lockedLocation = getIntent().getStringExtra("SourceLocationCode");
        // With no SourceLocationCode extra, getStringExtra gives null and the location stays
        // unlocked.
        locationLocked = lockedLocation != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so the hidden state is in place when the base's create runs.
        setSubVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        new CheckTask("locationfeedingorder/barcodecheck", isPartial, isLocation).execute();
    }

    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", hostActivity.getTitle());
        // Null when nothing has been scanned yet.
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        intent.putExtra("Route", "locationfeedingorder/barcodecheck");
        // The location flag is always passed as true; the partial flag is the controller's current
        // state.
        intent.putParcelableArrayListExtra("RestParameters", checkParameters(partialController.isPartial(), true));
    }
}
