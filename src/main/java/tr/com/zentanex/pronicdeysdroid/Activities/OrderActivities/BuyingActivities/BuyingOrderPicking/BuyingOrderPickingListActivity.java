/*
 * Lists buying orders for picking and opens the picking detail screen for the order the user
 * chooses. The init overrides fill base-class fields from settings and constants: list mode,
 * ioCode, list name, module reference, title text and trCode.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking;

import android.content.Intent;
import android.os.Bundle;

import app.order.base.BaseOrderListActivity;
import app.orders.enums.KeyCodes;
import app.orders.enums.ListMode;
import app.orders.enums.ScanSettings;

import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class BuyingOrderPickingListActivity extends BaseOrderListActivity {

    //Order List
    @Override
    protected void onOrderPicked(int orderRef, int clientRef, String orderNo, String clientName, int requestCode) {
        // The chosen order's reference, client reference, order number and client name are passed
        // as extras. The base class's request code is reused, so the detail screen's result
        // returns to this list.
        Intent intent = new Intent(this.hostActivity, BuyingOrderPickingDetailActivity.class);
        intent.putExtra("Orficheref", orderRef);
        intent.putExtra("Clientref", clientRef);
        intent.putExtra("Ficheno", orderNo);
        intent.putExtra("ClientName", clientName);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //Initialization
    @Override
    protected void initExtras() {
        // listMode comes from stored settings, so changing that setting changes how the list
        // behaves without changing any code.
        this.listMode = ParameterCache.getParameter(KeyCodes.listModeKey);
    }

    @Override
    protected void initData() {
        this.ioCode = ScanSettings.ioCode;
    }

    @Override
    protected void initState() {
        this.listViewName = "BuyingOrderPickingListActivity-ListView";
    }

    @Override
    protected void initTitle() {
        // Although this override is named initTitle, it sets moduleRef, while titleRes is set in
        // initFilter below.
        this.moduleRef = 132;
    }

    @Override
    protected void initFilter() {
        this.titleRes = R.string.buying_order_picking;
    }

    @Override
    protected void initMode()
    {
        this.trCode = ListMode.defaultMode;
    }
}
