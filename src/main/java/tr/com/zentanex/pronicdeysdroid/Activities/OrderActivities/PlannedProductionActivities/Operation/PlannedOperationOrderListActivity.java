/*
 * Lists planned operation orders by filling in the base list activity's settings through its init
 * hooks. There is no operation detail screen of its own: a picked order opens the planned
 * production detail screen for a result, with this list's module reference, title and
 * transaction code.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Operation;

import android.content.Intent;

import app.barcode.base.OrderListBaseActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production.PlannedProductionOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Planlı Operasyon Listesi
 */
public class PlannedOperationOrderListActivity extends OrderListBaseActivity {

    @Override
    protected void initViews() {
    }

    @Override
    protected void setupAdapter() {
        listViewName = "PlannedOperationOrderListActivity-ListView";
    }

    @Override
    protected void readArguments() {
        // The menu card code; the detail screen gets it as the "Moduleref" extra.
        resultCode = 123;
    }

    @Override
    protected void setupToolbar() {
        titleResId = R.string.planning_operation;
    }

    @Override
    protected void setupData() {
        trCode = CheckTypes.PLANNED_OPERATION;
    }

    @Override
    protected void openOrder(int pprodOrdRef, int producedItemRef, int pprodOrdFicheRef, String itemName, int status,
                             boolean csnoEntry, boolean singleScreenMode, int requestCode) {
        Intent detail = new Intent(activity, PlannedProductionOrderDetailActivity.class);
        detail.putExtra("Trcode", trCode);
        detail.putExtra("TitleId", titleResId);
        detail.putExtra("Moduleref", resultCode);
        detail.putExtra("Pprodordref", pprodOrdRef);
        detail.putExtra("ProducedItemref", producedItemRef);
        detail.putExtra("Pprodordficheref", pprodOrdFicheRef);
        detail.putExtra("Itemname", itemName);
        detail.putExtra("Status", status);
        detail.putExtra("IsCsnoEntry", csnoEntry);
        detail.putExtra("SingleScreenMode", singleScreenMode);
        detail.putExtra("Prompt", scanPrompt);
        startActivityForResult(detail, requestCode);
    }
}
