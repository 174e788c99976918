/*
 * Lists production orders and sets up the shared list base through its init hooks: module ref,
 * default scan setting, production title, list view name and the production-order check type. Only
 * the LIST_SETTING value is loaded. Opening a row starts ProductionOrderDetailActivity with the
 * row's fiche refs, branch, source index, prompt and csno flag. The add action starts the
 * new-order wizard in warehouse mode.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Production;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.orders.enums.CheckTypes;
import app.orders.enums.KeyCodes;
import app.orders.enums.RequestCodes;
import app.orders.enums.ScanSettings;
import app.model.OrderListItem;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;

public class ProductionOrderListActivity extends BaseOrderListActivity {

    @Override
    protected void initAdapters() {
        // Forwarded to the detail screen as the Moduleref extra.
        resultCode = 109;
    }

    @Override
    protected void initState() {
        pageNumber = ScanSettings.DEFAULT;
    }

    @Override
    protected void initSelectors() {
        titleRes = R.string.production;
    }

    @Override
    protected void initIntentData() {
        listViewName = "ProductionOrderListActivity-ListView";
    }

    @Override
    protected void initHeader() {
        trCode = CheckTypes.PRODUCTION_ORDER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        moduleType = ParameterCache.getParameter(KeyCodes.LIST_SETTING);
    }

    @Override
    protected void openSelectedItem() {
        // If no item is found at selectedPosition, nothing opens.
        OrderListItem item = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
        if (item != null) {
            // Calls the overload with the csno flag and a request code, passing null for both
            // barcode arguments.
            openOrderDetail(item.logicalRef, item.stFicheRef, item.branch, item.sourceIndex,
                    item.clientRef, item.ficheNo, item.prompt, item.csNoEntry, null, null, RequestCodes.ORDER_DETAIL);
        }
    }

    @Override
    protected void openNewOrderWizard() {
        Intent intent = new Intent(activity, NewOrderWizardActivity.class);
        // Opens the wizard in warehouse mode; its result comes back under RequestCodes.NEW_ORDER.
        intent.putExtra("Warehouse", true);
        startActivityForResult(intent, RequestCodes.NEW_ORDER);
    }

    /**
     * This overload is left empty; openSelectedItem uses the one below.
     */
    @Override
    protected void openOrder(int id, int ref, int branch, int srcindx, int clientref,
                                   String ficheNo, String docTitle, String barcode, String customerCode, int isCsnoEntry) {
    }

    /**
     * fullBarcode is accepted but never put in the intent. IsCsnoEntry is the extra the detail
     * screen reads to choose its label route.
     */
    protected void openOrderDetail(int id, int ref, int branch, int srcindx, int clientref,
                                   String ficheNo, String docTitle, Boolean isCsnoEntry, String barcode, String fullBarcode, int requestId) {
        Intent intent = new Intent(activity, ProductionOrderDetailActivity.class);
        intent.putExtra("Trcode", trCode);
        intent.putExtra("Iocode", pageNumber);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("TitleId", titleRes);
        intent.putExtra("Orderficheref", id);
        intent.putExtra("Stficheref", ref);
        intent.putExtra("Clientref", clientref);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("Prompt", docTitle);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", srcindx);
        intent.putExtra("Barcode", barcode);
        intent.putExtra("IsCsnoEntry", isCsnoEntry);
 
        startActivityForResult(intent, requestId);
    }
}
