/*
 * Sets up the planned consume order list by filling in the list view name, module reference, title
 * and transaction code that the base list screen reads. When an order is chosen, it opens the
 * planned consume detail screen for a result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Consume;

import android.content.Intent;
import android.os.Bundle;

import app.core.client.shared.ui.activities.orders.BaseOrderListActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Planlı Tüketim Listesi
 */
public class PlannedConsumeOrderListActivity extends BaseOrderListActivity {

    @Override
    protected void initViews() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initListViewName() {
        listViewName = "PlannedConsumeOrderListActivity-ListView";
    }
    @Override
    protected void initModuleRef() {
        // The module reference is sent to the detail screen as the "Moduleref" extra.
        moduleRef = 114;
    }
    @Override
    protected void initTitleId() {
        titleId = R.string.planning_consume;
    }
    @Override
    protected void initTrCode() {
        trCode = CheckTypes.PLANNED_CONSUME;
    }

    /**
     * editMode is not forwarded to the detail screen. Only the other arguments and the inherited
     * prompt are sent.
     */
    @Override
    protected void openDetailActivity(int pprodordref, int producedItemRef, int productOrderFicheRef, String itemName, int status,
                                      boolean editMode, boolean singleScreenMode, int requestType)
    {
        Intent intent = new Intent(hostActivity, PlannedConsumeOrderDetailActivity.class);
        intent.putExtra("Trcode", trCode);
        intent.putExtra("TitleId", titleId);
        intent.putExtra("Moduleref", moduleRef);
        intent.putExtra("Pprodordref", pprodordref);
        intent.putExtra("ProducedItemref", producedItemRef);
        intent.putExtra("Pprodordficheref", productOrderFicheRef);
        intent.putExtra("Itemname", itemName);
        intent.putExtra("Status", status);
        intent.putExtra("SingleScreenMode", singleScreenMode);
        intent.putExtra("Prompt", prompt);
        // requestType is used as the request code, so the base class can tell which request a
        // returned result belongs to.
        startActivityForResult(intent, requestType);
    }
}
