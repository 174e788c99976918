/*
 * Lists bulk sales control orders and opens the chosen one in BulkSalesControlOrderDetailActivity.
 * Hook methods set the shared base-class fields: title, sales transaction code, scan mode, page
 * value, list view name and permission code. When a row is selected, its branch, source index,
 * prompt and group code go through openOrder into the detail intent, together with those shared
 * fields. Apart from the title, detail screen and permission code, the setup matches bulk sales.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSalesControl;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.Intervals;
import app.constants.Limits;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.model.OrderListItem;

import tr.com.zentanex.pronicdeysdroid.R;

public class BulkSalesControlOrderListActivity  extends BaseOrderListActivity {
    @Override
    protected void initSelectors() {
        titleRes = R.string.bulk_sales_control;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.salesTrCode;
        // Scan mode is set to Limits.minValue, the same as for bulk sales.
        scanMode = Limits.minValue;
    }

    @Override
    protected void openOrder(int orderRef, int genderRef, int branchRef, int soorcIndxRef, int sourceRef, String ficheNo, String prompt, String barcodeValue, String groupCodesValue, int requestCode) {
        // Order reference, gender, source reference, fiche number and barcode are accepted but
        // never put into the intent.
        Intent activityChangeIntent = new Intent(activity, BulkSalesControlOrderDetailActivity.class);

        activityChangeIntent.putExtra("Trcode", trCode);
        activityChangeIntent.putExtra("Iocode", pageNumber);
        activityChangeIntent.putExtra("Moduleref", resultCode);
        activityChangeIntent.putExtra("TitleId", titleRes);
        activityChangeIntent.putExtra("Prompt", prompt);
        activityChangeIntent.putExtra("GroupCode", groupCodesValue);
        activityChangeIntent.putExtra("Branch", branchRef);
        activityChangeIntent.putExtra("Sourceindex", soorcIndxRef);

        startActivityForResult(activityChangeIntent, requestCode);
    }

    @Override
    protected void openSelectedItem() {
        OrderListItem item = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
        if (item != null) {
            // The unused parameters are filled with zeros and empty strings; null from
            // getItemAtPosition, such as a position of -1, skips the call.
            openOrder(0, 0, item.branch, item.sourceIndex, 0, "", item.prompt, "", item.groupCode, RequestCodes.orderRequestCode);
        }
    }

    @Override
    protected void initViews() {
        moduleType = 0;
        documentKind = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initState() {
        // The page value is ListPaging.pageSize and reaches the detail screen as Iocode.
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initIntentData() {
        listViewName = "BulkSalesControlOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        // This code goes to the detail screen as Moduleref.
        resultCode = PermissionCodes.reserved129;
    }

}
