/*
 * Lists planned production orders by filling in the base list activity's settings through its init
 * hooks. When an order is picked, it starts PlannedProductionOrderDetailActivity for a result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production;

import android.content.Intent;
import android.os.Bundle;

import app.terminal.client.core.activities.orders.base.PlannedOrderListActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.R;

public class PlannedProductionOrderListActivity extends PlannedOrderListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initListViewKey() {
        listViewName = "PlannedProductionOrderListActivity-ListView";
    }

    @Override
    protected void initModuleRef() {
        // This number is passed unchanged to the detail screen as the Moduleref extra.
        moduleRef = 113;
    }

    @Override
    protected void initTitle() {
        titleId = R.string.planning_production;
    }

    @Override
    protected void initTransactionCode() {
        transactionCode = CheckTypes.PPROD_ORDER;
    }

    /**
     * The generic parameters are forwarded under production keys: ficheRef as Pprodordref,
     * customerRef as ProducedItemref, disposalRef as Pprodordficheref and orderCode as Itemname.
     */
    @Override
    protected void openOrderDetail(int ficheRef, int customerRef, int disposalRef, String orderCode, int complitionStatus, boolean csnoEntry, boolean singleScreenMode, int selectRequestCode) {
        Intent detail = new Intent(hostActivity, PlannedProductionOrderDetailActivity.class);
        detail.putExtra("Trcode", transactionCode);
        detail.putExtra("TitleId", titleId);
        detail.putExtra("Moduleref", moduleRef);
        detail.putExtra("Pprodordref", ficheRef);
        detail.putExtra("ProducedItemref", customerRef);
        detail.putExtra("Pprodordficheref", disposalRef);
        detail.putExtra("Itemname", orderCode);
        detail.putExtra("Status", complitionStatus);
        detail.putExtra("IsCsnoEntry", csnoEntry);
        detail.putExtra("SingleScreenMode", singleScreenMode);
        detail.putExtra("Prompt", scanTitle);

        // The detail screen is started with startActivityForResult using the caller's
        // selectRequestCode.
        startActivityForResult(detail, selectRequestCode);
    }
}
