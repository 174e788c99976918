/*
 * Shows the wastage order list on top of the shared order-list base activity by filling its fields
 * from the overridden init hooks and opening a wastage detail screen or the new-order wizard. The
 * values set in initSelectors, initHeader, initState and initAdapters are the ones openOrder later
 * packs into its intent, so those hooks must run before an order is opened.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Wastage;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.Intervals;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.constants.ResultCodes;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class WastageOrderListActivity extends BaseOrderListActivity {

    @Override
    protected void initSelectors() {
        titleRes = R.string.wastage;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.wastageTrCode;
    }

    @Override
    protected void openOrder(int orderFicheRef, int stFicheRef, int branch, int sourceIndex, int clientRef, String ficeNo, String description, String clientCode, String specode, int userRef) {
        Intent serviceIntent = new Intent(activity, WastageOrderDetailActivity.class);
        serviceIntent.putExtra("Trcode", trCode);
        serviceIntent.putExtra("Iocode", pageNumber);
        serviceIntent.putExtra("Moduleref", resultCode);
        serviceIntent.putExtra("TitleId", titleRes);
        serviceIntent.putExtra("Orderficheref", orderFicheRef);
        serviceIntent.putExtra("Stficheref", stFicheRef);
        serviceIntent.putExtra("Clientref", clientRef);
        serviceIntent.putExtra("Ficheno", ficeNo);
        serviceIntent.putExtra("Prompt", description);
        serviceIntent.putExtra("Branch", branch);
        serviceIntent.putExtra("Sourceindex", sourceIndex);
        serviceIntent.putExtra("Barcode", clientCode);
        // userRef is the request code, so the result comes back to onActivityResult tagged with
        // that value.
        startActivityForResult(serviceIntent, userRef);
    }

    @Override
    protected void initViews() {
        moduleType = ParameterCache.getParameter(ResultCodes.moduleTypeParam);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void openNewOrderWizard() {
        Intent wizardIntent = new Intent(activity, NewOrderWizardActivity.class);
        // The wizard is opened in warehouse mode.
        wizardIntent.putExtra("Warehouse", true);
        // The NEW_ORDER request code lets the result handler tell a wizard result apart from a
        // detail-screen result.
        startActivityForResult(wizardIntent, RequestCodes.NEW_ORDER);
    }

    @Override
    protected void initState() {
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initIntentData() {
        listViewName = "WastageOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = PermissionCodes.wastageCode;
    }
}
