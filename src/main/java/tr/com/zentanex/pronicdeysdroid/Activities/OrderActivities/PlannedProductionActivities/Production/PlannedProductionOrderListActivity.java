/*
 * Lists planned production orders by filling in the base list activity's settings through its init
 * hooks. When an order is picked, it starts PlannedProductionOrderDetailActivity for a result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.OrderListBaseActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.R;

public class PlannedProductionOrderListActivity extends OrderListBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void setupAdapter() {
        listViewName = "PlannedProductionOrderListActivity-ListView";
    }

    @Override
    protected void readArguments() {
        // This number is passed unchanged to the detail screen as the Moduleref extra.
        resultCode = 113;
    }

    @Override
    protected void setupToolbar() {
        titleResId = R.string.planning_production;
    }

    @Override
    protected void setupData() {
        trCode = CheckTypes.PPROD_ORDER;
    }

    /**
     * The generic parameters are forwarded under production keys: ficheRef as Pprodordref,
     * customerRef as ProducedItemref, disposalRef as Pprodordficheref and orderCode as Itemname.
     */
    @Override
    protected void openOrder(int ficheRef, int customerRef, int disposalRef, String orderCode, int complitionStatus, boolean csnoEntry, boolean singleScreenMode, int selectRequestCode) {
        Intent detail = new Intent(activity, PlannedProductionOrderDetailActivity.class);
        detail.putExtra("Trcode", trCode);
        detail.putExtra("TitleId", titleResId);
        detail.putExtra("Moduleref", resultCode);
        detail.putExtra("Pprodordref", ficheRef);
        detail.putExtra("ProducedItemref", customerRef);
        detail.putExtra("Pprodordficheref", disposalRef);
        detail.putExtra("Itemname", orderCode);
        detail.putExtra("Status", complitionStatus);
        detail.putExtra("IsCsnoEntry", csnoEntry);
        detail.putExtra("SingleScreenMode", singleScreenMode);
        detail.putExtra("Prompt", scanPrompt);

        // The detail screen is started with startActivityForResult using the caller's
        // selectRequestCode.
        startActivityForResult(detail, selectRequestCode);
    }
}
