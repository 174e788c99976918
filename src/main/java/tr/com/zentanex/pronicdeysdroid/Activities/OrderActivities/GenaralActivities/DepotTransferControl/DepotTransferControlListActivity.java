/*
 * Lists depot-transfer control orders on the shared order-list base. The init hooks give it the
 * depot-transfer transaction code, but its own title, list view name and the control permission
 * code, and openOrder forwards the chosen order to the control detail screen. It overrides only
 * the init hooks, openOrder and onCreate, and it fixes module type and document kind at 0 instead
 * of reading them from the parameter cache.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransferControl;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.constants.Intervals;
import app.constants.ListPaging;
import app.constants.PermissionCodes;

import tr.com.zentanex.pronicdeysdroid.R;

public class DepotTransferControlListActivity extends BaseOrderListActivity {


    @Override
    protected void openOrder(int orderFicheRef, int stFicheRef, int branch, int sourceIndex, int clientRef, String ficheNo, String prompt, String barcode, String documentNum, int requestCode) {
        // The extras use the same keys as the depot-transfer list, so the detail screen reads the
        // same names. Here "Moduleref" carries depotTransferControlCode and "Iocode" carries
        // pageNumber.
        Intent i = new Intent(activity, DepotTransferControlDetailActivity.class);
        i.putExtra("Trcode", trCode);
        i.putExtra("Iocode", pageNumber);
        i.putExtra("Moduleref", this.resultCode);
        i.putExtra("TitleId", titleRes);
        i.putExtra("Orderficheref", orderFicheRef);
        i.putExtra("Stficheref", stFicheRef);
        i.putExtra("Clientref", clientRef);
        i.putExtra("Ficheno", ficheNo);
        i.putExtra("Prompt", prompt);
        i.putExtra("Branch", branch);
        i.putExtra("Sourceindex", sourceIndex);
        i.putExtra("Barcode", barcode);
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.depotTransfer;
    }

    @Override
    protected void initSelectors() {
        titleRes = R.string.depot_transfer_control;
    }

    @Override
    protected void initViews() {
        // Both are fixed at 0 rather than taken from cached parameters.
        this.moduleType = 0;
        this.documentKind = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initState() {
        pageNumber = ListPaging.pageSize;
    }

    @Override
    protected void initIntentData() {
        listViewName = "DepotTransferControlOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = PermissionCodes.depotTransferControlCode;
    }
}
