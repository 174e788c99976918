package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.Buying;

import android.content.Intent;

import app.constants.PermissionCodes;
import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.KeyCodes;

import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Detail screen of a purchase order, opened from BuyingOrderListActivity. Each scan is checked
 * against buyingorder/barcodecheck; the base handles the reply, the lines and the dialogs.
 */
public class BuyingOrderDetailActivity extends OrderDetailBaseActivity {

    @Override
    protected void initData() {
        listViewName = "BuyingOrderDetailActivity-ListView";
    }

    /** The list sends no Moduleref: the purchase fiche's module is the buying order's. */
    @Override
    protected void initState() {
        scanMode = PermissionCodes.buyingOrderCode;
        titleId = R.string.buying;
        parameterRef = KeyCodes.parameterKey;
    }

    @Override
    protected void initViews() {
        printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
        sortEnabled = ParameterCache.getParameter(KeyCodes.SORT_ENABLED) == 1;
    }

    @Override
    protected void initMenuFlags() {
        super.initMenuFlags();
        erpTransferEnabled = sortEnabled;
    }

    /** The list sends the client's name as ClientName. */
    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        scanTitle = getIntent().getStringExtra("ClientName");
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        new CheckTask("buyingorder/barcodecheck", isPartial, isLocation).execute();
    }

    @Override
    protected void putActivityExtras(Intent intent) {
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);
        intent.putExtra("Route", "buyingorder/barcodecheck");
        intent.putParcelableArrayListExtra("RestParameters", checkParameters(partialController.isPartial(), true));
    }
}
