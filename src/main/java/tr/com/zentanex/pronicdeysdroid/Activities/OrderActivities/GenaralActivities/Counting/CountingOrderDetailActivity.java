package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Counting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.order.base.OrderDetailBaseActivity;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Detail screen of a counting fiche, opened from CountingOrderListActivity with Cntficheref.
 * Each scan is checked against countingorder/barcodecheck; the base handles the reply.
 */
public class CountingOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        listViewName = "CountingOrderDetailActivity-ListView";
    }

    @Override
    protected void initState() {
        titleId = R.string.main_counting;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        orderFicheRef = getIntent().getIntExtra("Cntficheref", 0);
        // The counting fiche is the fiche the item locations menu sends as stficheref.
        stFicheRef = orderFicheRef;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSubVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        new CheckTask("countingorder/barcodecheck", isPartial, isLocation).execute();
    }

    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        intent.putExtra("Route", "countingorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", checkParameters(partialController.isPartial(), true));
    }
}
