/*
 * Lists sales-control orders on top of BaseOrderListActivity. Each init hook fills one inherited
 * field, and openOrder sends those fields as extras to SalesControlOrderDetailActivity. An order
 * opens either from the list selection or from a typed or scanned entry that matches a loaded
 * fiche number. An entry with no match clears the field and shows a warning whose action
 * reconnects the scanner.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesControl;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.Intervals;
import app.constants.Limits;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.constants.ScanResult;
import app.model.OrderListItem;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

public class SalesControlOrderListActivity extends BaseOrderListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initIntentData() {
        listViewName = "SalesControlOrderListActivity-ListView";
    }

    @Override
    protected void initViews() {
        moduleType = ScanResult.warning;
        documentKind = 0;
    }

    @Override
    protected void initState() {
        // pageNumber reaches the detail screen as the "Iocode" extra in openOrder.
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initSelectors() {
        titleRes = R.string.sales_control;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.trCode;
        scanMode = Limits.minValue;
    }

    @Override
    protected void initAdapters() {
        // openOrder sends resultCode as the "Moduleref" extra.
        resultCode = PermissionCodes.reserved120;
    }

    @Override
    protected void openSelectedItem() {
        // AdapterView.getItemAtPosition gives null for a negative position or a missing adapter,
        // and the null check then makes this do nothing.
        OrderListItem selectedItem = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
        if (selectedItem != null)
            openOrder(selectedItem.logicalRef, selectedItem.stFicheRef, selectedItem.branch, selectedItem.sourceIndex, selectedItem.clientRef, selectedItem.ficheNo, selectedItem.prompt, null, null, RequestCodes.detail);
    }

    /**
     * The init-hook values go in as "Trcode", "Iocode", "Moduleref" and "TitleId", followed by the
     * row's own references; both callers in this class pass null as barcode, so "Barcode" is null
     * for them.
     */
    @Override
    protected void openOrder(int orderficheref, int stficheref, int branch, int sourceindex, int clientref, String ficheno, String prompt, String barcode, String output, int requestCode) {
        Intent intent = new Intent(activity, SalesControlOrderDetailActivity.class);

        intent.putExtra("Trcode", trCode);
        intent.putExtra("Iocode", pageNumber);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("TitleId", titleRes);
        intent.putExtra("Orderficheref", orderficheref);
        intent.putExtra("Stficheref", stficheref);
        intent.putExtra("Clientref", clientref);
        intent.putExtra("Ficheno", ficheno);
        intent.putExtra("Prompt", prompt);
        intent.putExtra("Branch", branch);
        intent.putExtra("Sourceindex", sourceindex);
        intent.putExtra("Barcode", barcode);

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void submitEntry(final String entry) {
        // Matching is an exact, case-sensitive equals on ficheNo, and the break opens only the
        // first hit: with two items both numbered "A12", only the earlier one in items opens. The
        // field is cleared before the detail screen starts.
        boolean isExist = false;
        for (OrderListItem item : items) {
            if (item.ficheNo.equals(entry)) {
                isExist = true;
                barcodeEditText.setText(null);
                openOrder(item.logicalRef, item.stFicheRef, item.branch, item.sourceIndex, item.clientRef, item.ficheNo, item.prompt, null, null, RequestCodes.detail);
                break;
            }
        }

        if (!isExist) {
            // The no-match path touches the edit text and shows a dialog, so it is posted to the
            // UI thread; connectScanner runs as the dialog's action.
            runOnUiThread(() -> {
                barcodeEditText.setText(null);
                DialogHelper.showMessageWithAction(activity, R.string.warning, tr.com.zentanex.pronicdeysdroid.R.string.message_19, this::connectScanner);
            });
        }
    }

    @Override
    protected void updateVisibility() {
        super.updateVisibility();
        barcodeEditText.setHint(R.string.search);
    }
}
