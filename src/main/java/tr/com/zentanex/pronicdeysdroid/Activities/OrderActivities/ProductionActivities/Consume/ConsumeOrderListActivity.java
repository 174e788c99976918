/*
 * Sets up the generic order list for consumption orders. The init hooks fill base-class fields:
 * the title, the transaction code, the IO code, the scan mode, the list view name and a settings
 * value read from the consume-orders key. startDetailActivity forwards those fields and the picked
 * order's keys to ConsumeOrderDetailActivity. startNewOrderWizard opens the shared wizard for
 * creating a new order.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Consume;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.RequestCodes;
import app.orders.enums.CheckTypes;
import app.orders.enums.KeyCodes;
import app.orders.enums.ScanSettings;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class ConsumeOrderListActivity extends BaseOrderListActivity {
    @Override
    protected void initSelectors() {
        titleRes = R.string.consume;
    }

    @Override
    protected void initHeader() {
        trCode = CheckTypes.consume;
    }

    @Override
    protected void openOrder(int orderficheref, int stficheref, int branch, int tracking, int clientref, String ficheno, String prompt, String barcode, String plateno, int requestCode) {
        Intent intent = new Intent(activity, ConsumeOrderDetailActivity.class);
        // Trcode, Iocode, Moduleref and TitleId must already be set by the init hooks before a row
        // is opened, or the detail screen gets their unset defaults.
        intent.putExtra("Trcode", trCode);
        intent.putExtra("Iocode", pageNumber);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("TitleId", titleRes);
        intent.putExtra("Orderficheref", orderficheref);
        intent.putExtra("Stficheref", stficheref);
        intent.putExtra("Clientref", clientref);
        intent.putExtra("Ficheno", ficheno);
        intent.putExtra("Prompt", prompt);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", tracking);
        intent.putExtra("Barcode", barcode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initViews() {
        // The value comes from the stored setting under KeyCodes.consumeOrders, so changing that
        // setting changes how the base class behaves for this list.
        moduleType = ParameterCache.getParameter(KeyCodes.consumeOrders);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void openNewOrderWizard() {
        Intent intent = new Intent(activity, NewOrderWizardActivity.class);
        // The wizard opens with the Warehouse flag set to true.
        intent.putExtra("Warehouse", true);
        startActivityForResult(intent, RequestCodes.NEW_ORDER);
    }

    @Override
    protected void initState() {
        pageNumber = ScanSettings.ioCode;
    }

    @Override
    protected void initIntentData() {
        listViewName = "ConsumeOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = 107;
    }
}
