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

import app.mobile.client.core.ui.order.base.OrderListBaseActivity;
import app.orders.enums.CheckTypes;
import app.orders.enums.KeyCodes;
import app.orders.enums.ScanSettings;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class ConsumeOrderListActivity extends OrderListBaseActivity {
    @Override
    protected void initTitle() {
        titleRes = R.string.consume;
    }

    @Override
    protected void initBarcodeRequestCode() {
        barcodeRequestCode = CheckTypes.consume;
    }

    @Override
    protected void startDetailActivity(int orderficheref, int stficheref, int branch, int tracking, int clientref, String ficheno, String prompt, String barcode, String plateno, int requestCode) {
        Intent intent = new Intent(hostActivity, ConsumeOrderDetailActivity.class);
        // Trcode, Iocode, Moduleref and TitleId must already be set by the init hooks before a row
        // is opened, or the detail screen gets their unset defaults.
        intent.putExtra("Trcode", barcodeRequestCode);
        intent.putExtra("Iocode", barcodeResultCode);
        intent.putExtra("Moduleref", scanMode);
        intent.putExtra("TitleId", titleRes);
        intent.putExtra("Orderficheref", orderficheref);
        intent.putExtra("Stficheref", stficheref);
        intent.putExtra("Clientref", clientref);
        intent.putExtra("Ficheno", ficheno);
        intent.putExtra("Prompt", prompt);
        intent.putExtra("Branch", branch);
        intent.putExtra("Barcode", barcode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initState() {
        // The value comes from the stored setting under KeyCodes.consumeOrders, so changing that
        // setting changes how the base class behaves for this list.
        settingsValue = ParameterCache.getParameter(KeyCodes.consumeOrders);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void startNewOrderWizard() {
        Intent intent = new Intent(hostActivity, NewOrderWizardActivity.class);
        // The wizard opens with the Warehouse flag set to true, and its result comes back under
        // request code 1.
        intent.putExtra("Warehouse", true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void initIoCode() {
        barcodeResultCode = ScanSettings.ioCode;
    }

    @Override
    protected void initListViewName() {
        listViewName = "ConsumeOrderListActivity-ListView";
    }

    @Override
    protected void initScanMode() {
        scanMode = 107;
    }
}
