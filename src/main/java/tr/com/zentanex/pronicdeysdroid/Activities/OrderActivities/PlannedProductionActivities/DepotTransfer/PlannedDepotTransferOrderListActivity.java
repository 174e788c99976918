/*
 * Sets up the planned depot-transfer order list by filling in the list view name, module
 * reference, title and transaction code used by the base list screen. When an order is chosen, it
 * starts PlannedDepotTransferOrderDetailActivity for a result and passes the order, item and fiche
 * refs as extras.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.DepotTransfer;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.OrderListBaseActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Planlı Ambar Transferi Listesi
 */
public class PlannedDepotTransferOrderListActivity extends OrderListBaseActivity {

    @Override
    protected void initViews() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupAdapter() {
        listViewName = "PlannedDepotTransferOrderListActivity-ListView";
    }
    @Override
    protected void readArguments() {
        // The module reference is forwarded to the detail screen as the "Moduleref" extra.
        resultCode = 118;
    }
    @Override
    protected void setupToolbar() {
        titleResId = R.string.planning_depot_transfer;
    }
    @Override
    protected void setupData() {
        trCode = CheckTypes.PLANNED_DEPOT_TRANSFER;
    }

    /**
     * editMode is not forwarded. The other arguments plus the inherited trCode, titleId, moduleRef
     * and prompt are sent as extras.
     */
    @Override
    protected void openOrder(int pprodordref, int producedItemRef, int productOrderFicheRef, String itemName, int status,
                                      boolean editMode, boolean singleScreenMode, int requestType)
    {
        Intent intent = new Intent(activity, PlannedDepotTransferOrderDetailActivity.class);
        intent.putExtra("Trcode", trCode);
        intent.putExtra("TitleId", titleResId);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("Pprodordref", pprodordref);
        intent.putExtra("ProducedItemref", producedItemRef);
        // The detail screen scopes its barcode checks to the fiche ref passed in this extra.
        intent.putExtra("Pprodordficheref", productOrderFicheRef);
        intent.putExtra("Itemname", itemName);
        intent.putExtra("Status", status);
        intent.putExtra("SingleScreenMode", singleScreenMode);
        intent.putExtra("Prompt", scanPrompt);
        // requestType becomes the request code, so the base class can match the returned result to
        // this request.
        startActivityForResult(intent, requestType);
    }
}
