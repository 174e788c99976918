/*
 * Sets up a shared order list screen for buying returns by filling fields the base class declares:
 * the row layout, title, transaction code, list view name and two values passed on to the detail
 * screen. Opening an order starts BuyingReturnOrderDetailActivity with those fields plus the
 * chosen order's identifiers as extras. Whether the new button and barcode entry appear depends on
 * two cached parameters read in initViews and tested in updateVisibility.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingReturn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.barcode.base.BaseOrderListActivity;
import app.constants.Intervals;
import app.constants.ListPaging;
import app.constants.ModuleRefs;
import app.constants.ParameterKeys;
import app.constants.RetryCount;
import app.constants.ScanResult;

import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class BuyingReturnOrderListActivity extends BaseOrderListActivity {

    @Override
    protected void initAdapterLayout() {
        adapterLayoutRes = R.layout.adapter_order_listview;
    }

    @Override
    protected void initSelectors() {
        titleRes = R.string.buying_return;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.buyingReturn;
    }

    @Override
    protected void openOrder(
            int orderFicheRef, int stFicheRef, int branch, int sourceIndex,
            int clientRef, String ficheNo, String clientName, String barcode,
            String prompt, int requestCode) {
        // Iocode carries pageNumber set in initState and Moduleref carries resultCode set in
        // initAdapters, so the detail screen receives whatever those hooks stored, or zero if they
        // have not run.
        Intent intent = new Intent(activity, BuyingReturnOrderDetailActivity.class);
        intent.putExtra("Trcode", trCode);
        intent.putExtra("Iocode", pageNumber);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("TitleId", titleRes);
        intent.putExtra("Orderficheref", orderFicheRef);
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("Clientref", clientRef);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("Prompt", clientName);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceIndex);
        intent.putExtra("Barcode", barcode);
        // The result returns through onActivityResult with the caller's requestCode.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initViews() {
        // Both values are read once here from ParameterCache and are only compared later in
        // updateVisibility.
        moduleType = ParameterCache.getParameter(ParameterKeys.moduleType);
        entryMode = ParameterCache.getParameter(ParameterKeys.entryMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateVisibility() {
        // The new button is shown only when moduleType equals one of the two ScanResult constants;
        // otherwise its visibility is left as it was.
        if (moduleType == ScanResult.success || moduleType == ScanResult.failure) {
            newButton.setVisibility(View.VISIBLE);
        }
        // Barcode entry is shown for every entryMode except RetryCount.maxRetries.
        if (entryMode != RetryCount.maxRetries) {
            barcodeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initState() {
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initIntentData() {
        listViewName = "BuyingReturnOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = ModuleRefs.buyingReturnCode;
    }
}
