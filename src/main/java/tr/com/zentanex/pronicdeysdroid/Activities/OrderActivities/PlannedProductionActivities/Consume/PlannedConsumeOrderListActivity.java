/*
 * Sets up the planned consume order list by filling in the list view name, module reference, title
 * and transaction code that the base list screen reads. When an order is chosen, it opens the
 * planned consume detail screen for a result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Consume;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.OrderListBaseActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Planlı Tüketim Listesi
 */
public class PlannedConsumeOrderListActivity extends OrderListBaseActivity {

    @Override
    protected void initViews() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupAdapter() {
        listViewName = "PlannedConsumeOrderListActivity-ListView";
    }
    @Override
    protected void readArguments() {
        // The module reference is sent to the detail screen as the "Moduleref" extra.
        resultCode = 114;
    }
    @Override
    protected void setupToolbar() {
        titleResId = R.string.planning_consume;
    }
    @Override
    protected void setupData() {
        trCode = CheckTypes.PLANNED_CONSUME;
    }

    /**
     * editMode is not forwarded to the detail screen. Only the other arguments and the inherited
     * prompt are sent.
     */
    @Override
    protected void openOrder(int pprodordref, int producedItemRef, int productOrderFicheRef, String itemName, int status,
                                      boolean editMode, boolean singleScreenMode, int requestType)
    {
        Intent intent = new Intent(activity, PlannedConsumeOrderDetailActivity.class);
        intent.putExtra("Trcode", trCode);
        intent.putExtra("TitleId", titleResId);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("Pprodordref", pprodordref);
        intent.putExtra("ProducedItemref", producedItemRef);
        intent.putExtra("Pprodordficheref", productOrderFicheRef);
        intent.putExtra("Itemname", itemName);
        intent.putExtra("Status", status);
        intent.putExtra("SingleScreenMode", singleScreenMode);
        intent.putExtra("Prompt", scanPrompt);
        // requestType is used as the request code, so the base class can tell which request a
        // returned result belongs to.
        startActivityForResult(intent, requestType);
    }
}
