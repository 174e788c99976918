/*
 * Sales picking order list screen built on BaseOrderListActivity. The init hooks fill fields held
 * by the base class (title, transaction code, scan mode, result code, paging value, list view
 * name), and openOrder reads several of them when it builds the detail intent. An order is opened
 * either from a scanned or typed fiche number in submitEntry or from the selected row in
 * openSelectedItem. Both paths call openOrder, which starts SalesPickingDetailActivity for a
 * result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.Intervals;
import app.constants.Limits;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.model.OrderListItem;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;

public class SalesPickingListActivity extends BaseOrderListActivity {
    @Override
    protected void openOrder(int orderBranch, int orderRef, int tradingGroup, int division,
                             int branch, String ficheNo, String prompt, String truckList,
                             String barcode, int destinationListRef) {
        // The extras mix inherited fields set by the init hooks with some parameters. orderRef,
        // branch and barcode are never read, and truckList is stored under the Barcode key, so
        // both callers, which pass null, send a null Barcode extra.
        Intent activityIntent = new Intent(activity, SalesPickingDetailActivity.class);
        activityIntent.putExtra("Trcode", trCode);
        activityIntent.putExtra("Iocode", pageNumber);
        activityIntent.putExtra("Moduleref", resultCode);
        activityIntent.putExtra("TitleId", titleRes);
        activityIntent.putExtra("Salespickingref", orderBranch);
        activityIntent.putExtra("Ficheno", ficheNo);
        activityIntent.putExtra("Prompt", prompt);
        activityIntent.putExtra("Branch", tradingGroup);
        activityIntent.putExtra("Sourceindex", division);
        activityIntent.putExtra("Barcode", truckList);
        // destinationListRef becomes the request code that comes back with this activity's result.
        startActivityForResult(activityIntent, destinationListRef);
    }

    @Override
    protected void initSelectors() {
        titleRes = tr.com.zentanex.pronicdeysdroid.R.string.sales_picking;
    }

    @Override
    protected void submitEntry(final String searchValue) {
        boolean scanValue = false;
        // The first item whose ficheNo exactly equals the entry is opened, and the break stops a
        // duplicate fiche number from opening a second detail screen.
        for (OrderListItem orderListItem : items) {
            if (orderListItem.ficheNo.equals(searchValue)) {
                scanValue = true;
                openOrder(orderListItem.logicalRef, orderListItem.orderRef, orderListItem.branch,
                        orderListItem.sourceIndex, orderListItem.lineRef,
                        orderListItem.ficheNo, orderListItem.prompt, null, null, RequestCodes.orderDetail);
                break;
            }
        }
        if (!scanValue) {
            // The field reset and the dialog are posted to the UI thread so the views are touched
            // there whichever thread calls submitEntry.
            runOnUiThread(() -> {
                barcodeEditText.setText(null);
                // The dialog's action reconnects the scanner, so scanning resumes once the warning
                // is acknowledged.
                DialogHelper.showMessageWithAction(activity,
                        tr.com.zentanex.pronicdeysdroid.R.string.warning,
                        tr.com.zentanex.pronicdeysdroid.R.string.message_19,
                        () -> connectScanner()
                );
            });
        }
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.salesPicking;
        scanMode = Limits.minValue;
    }

    @Override
    protected void initAdapters() {
        resultCode = PermissionCodes.reserved122;
    }

    @Override
    protected void initViews() {
        documentKind = 0;
        moduleType = 0;
    }

    @Override
    protected void updateVisibility() {
        super.updateVisibility();
        barcodeEditText.setHint(tr.com.zentanex.pronicdeysdroid.R.string.search);
    }

    @Override
    protected void initState() {
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initIntentData() {
        listViewName = "SalesPickingOrderListActivity-ListView";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void openSelectedItem() {
        OrderListItem selectedItem = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
        if (selectedItem != null) {
            // Zeros go into the orderRef and branch slots, which openOrder ignores, so these
            // extras match those sent from submitEntry for the same item.
            openOrder(selectedItem.logicalRef, 0, selectedItem.branch, selectedItem.sourceIndex, 0,
                    selectedItem.ficheNo, selectedItem.prompt, null, null, RequestCodes.orderDetail);
        }
    }
}
