/*
 * Configures the shared order list screen for sales returns by filling fields of
 * OrderListBaseActivity through its hook overrides, and opens SalesReturnOrderDetailActivity for a
 * chosen order. The request code, result code, scan mode and title set by the hooks are read back
 * by openDetail, which copies them into the detail intent. Whether the filter bar and barcode
 * field are shown depends on the view mode and client type that initViews reads from stored
 * settings.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesReturn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.barcode.base.BaseOrderListActivity;
import app.orders.enums.CheckTypes;
import app.orders.core.common.enums.ClientTypes;
import app.orders.enums.KeyCodes;
import app.orders.enums.ScanSettings;
import app.orders.enums.ViewModes;

import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class SalesReturnOrderListActivity extends BaseOrderListActivity {

    @Override
    protected void initAdapterLayout() {  adapterLayoutRes = R.layout.adapter_order_listview; }

    @Override
    protected void initSelectors() { titleRes = R.string.sales_return;}

    @Override
    protected void initHeader() {
        trCode = CheckTypes.SALES_RETURN;
    }

    @Override
    protected void openOrder(int clientCode, int billNo, int billType, int subType, int billNoReference, String referenceNo, String billName, String barcode, String guid, int detailActivityResult) {
        // The arguments go under extra keys that differ from their parameter names: clientCode
        // under "Orderficheref", billNo under "Stficheref", billNoReference under "Clientref",
        // billType under "Branch" and subType under "Sourceindex", and the detail screen has to
        // read these same keys.
        Intent intent = new Intent(activity, SalesReturnOrderDetailActivity.class);
        intent.putExtra("Trcode",trCode);
        intent.putExtra("Iocode",pageNumber);
        intent.putExtra("Moduleref",resultCode);
        intent.putExtra("TitleId",titleRes);
        intent.putExtra("Orderficheref",clientCode);
        intent.putExtra("Stficheref",billNo);
        intent.putExtra("Clientref",billNoReference);
        intent.putExtra("Ficheno",referenceNo);
        intent.putExtra("Prompt",billName);
        intent.putExtra("Branch",billType);
        intent.putExtra("Sourceindex",subType);
        intent.putExtra("Barcode",barcode);

        // The detail screen's result comes back to this activity under detailActivityResult as its
        // request code.
        startActivityForResult(intent, detailActivityResult);
    }

    @Override
    protected void initViews() {
        moduleType = ParameterCache.getParameter(KeyCodes.VIEW_MODE);
        documentKind = ParameterCache.getParameter(KeyCodes.CLIENT_TYPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateVisibility() {
        // The filter bar is only ever made visible here, in list or detail mode; in other modes
        // its visibility is left as it already was.
        if(moduleType == ViewModes.LIST || moduleType == ViewModes.DETAIL)
        {
            barcodeLayout.setVisibility(View.VISIBLE);
        }

        // Every client type other than DEFAULT gets the barcode field.
        if(documentKind != ClientTypes.DEFAULT)
            barcodeEditText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initState() {
        pageNumber = ScanSettings.RETURN;
    }

    @Override
    protected void initIntentData() {
        listViewName = "SalesReturnOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = 104;
    }
}
