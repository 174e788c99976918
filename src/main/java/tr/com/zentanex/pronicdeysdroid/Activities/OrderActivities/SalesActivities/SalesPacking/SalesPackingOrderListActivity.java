/*
 * Lists the sales-packing orders for one packet type, which the caller passes in the
 * SalesPacketType, SalesPacketName and SalesPacketActionName extras. The three values are read
 * before the base activity's onCreate and kept in fields. Each order opened in
 * SalesPackingOrderDetailActivity receives them unchanged, along with the inherited header values
 * that the init hooks set. An order opens from the list selection or from an entry matched against
 * the loaded fiche numbers; an unmatched entry clears the field and shows a warning that can
 * reconnect the scanner.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking;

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

public class SalesPackingOrderListActivity extends BaseOrderListActivity {
    /**
     * Stays 0 when the caller sent no "SalesPacketType" extra.
     */
    private int packetType;
    private String packetName;
    private String actionName;

    /**
     * getStringExtra yields null for a missing key, so packetName and actionName can be null and
     * are then forwarded as null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        packetType = intent.getIntExtra("SalesPacketType", 0);
        packetName = intent.getStringExtra("SalesPacketName");
        actionName = intent.getStringExtra("SalesPacketActionName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reading the extras before super.onCreate means the three fields are already set for
        // anything the base onCreate triggers.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the caller's action name is set after everything the
        // base onCreate does.
        activity.setTitle(actionName);
    }

    @Override
    protected void initIntentData() {
        listViewName = "SalesPackingOrderListActivity-ListView";
    }

    @Override
    protected void initViews() {
        moduleType = ScanResult.warning;
        documentKind = 0;
    }

    @Override
    protected void initState() {
        // The detail screen receives this as the "Iocode" extra.
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initSelectors() {
        titleRes = R.string.sales_packing;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.trCode;
        scanMode = Limits.minValue;
    }

    @Override
    protected void initAdapters() {
        resultCode = PermissionCodes.reserved121;
    }

    @Override
    protected void openSelectedItem() {
        OrderListItem selectedItem = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
        if (selectedItem != null)
            openOrder(selectedItem.logicalRef, selectedItem.stFicheRef, selectedItem.branch, selectedItem.sourceIndex, selectedItem.clientRef, selectedItem.ficheNo, selectedItem.prompt, null, null, RequestCodes.detail);
    }

    @Override
    protected void openOrder(int orderficheref, int stficheref, int branch, int sourceindex, int clientref, String ficheno, String prompt, String barcode, String output, int requestCode) {
        Intent intent = new Intent(activity, SalesPackingOrderDetailActivity.class);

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
        // The packet values go with every order, so the detail screen gets the same type this list
        // was opened for.
        intent.putExtra("SalesPacketType", packetType);
        intent.putExtra("SalesPacketName", packetName);
        intent.putExtra("SalesPacketActionName", actionName);

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void submitEntry(final String entry) {
        // The first item whose ficheNo equals the entry exactly is opened; unlike the no-match
        // path, the field text is not cleared here.
        boolean isExist = false;
        for (OrderListItem item : items) {
            if (item.ficheNo.equals(entry)) {
                openOrder(item.logicalRef, item.stFicheRef, item.branch, item.sourceIndex, item.clientRef, item.ficheNo, item.prompt, null, null, RequestCodes.detail);
                isExist = true;
                break;
            }
        }

        if (!isExist) {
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
