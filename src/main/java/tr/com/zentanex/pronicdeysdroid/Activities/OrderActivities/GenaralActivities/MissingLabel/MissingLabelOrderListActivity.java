/*
 * Lists missing-label orders and opens the chosen one in MissingLabelOrderDetailActivity for a
 * result, or starts the new order wizard. Each init hook sets a single field of the shared list
 * base: title, transaction code, first page, list view name, module type or permission code.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.MissingLabel;

import android.content.Intent;
import android.os.Bundle;

import app.constants.Intervals;
import app.constants.ListPaging;
import app.constants.PermissionCodes;
import app.constants.RequestCodes;
import app.barcode.base.BaseOrderListActivity;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.R;

public class MissingLabelOrderListActivity extends BaseOrderListActivity {

    @Override
    protected void initSelectors() {
        titleRes = R.string.missing_label;
    }

    @Override
    protected void initHeader() {
        trCode = Intervals.defaultInterval;
    }

    @Override
    protected void openOrder(int i, int i2, int i3, int i4, int i5, String str, String str2, String str3, String str4, int i6) {
        // The extras carry list state plus the chosen order's references. Iocode receives
        // pageNumber, and Moduleref receives resultCode, which initAdapters sets to the
        // missing-label permission code. The caller's i6 is passed through unchanged as the
        // request code.
        Intent intent = new Intent(activity, MissingLabelOrderDetailActivity.class);
        intent.putExtra("Trcode", trCode);
        intent.putExtra("Iocode", pageNumber);
        intent.putExtra("Moduleref", resultCode);
        intent.putExtra("TitleId", titleRes);
        intent.putExtra("Orderficheref", i);
        intent.putExtra("Stficheref", i2);
        intent.putExtra("Clientref", i5);
        intent.putExtra("Ficheno", str);
        intent.putExtra("Prompt", str2);
        intent.putExtra("Branch", i3);
        intent.putExtra("Sourceindex", i4);
        intent.putExtra("Barcode", str3);
        startActivityForResult(intent, i6);
    }

    @Override
    protected void initViews() {
        moduleType = 1;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void openNewOrderWizard() {
        Intent intent = new Intent(activity, NewOrderWizardActivity.class);
        // The wizard is opened with Warehouse set to true, and its result comes back under
        // RequestCodes.newOrderWizard.
        intent.putExtra("Warehouse", true);
        startActivityForResult(intent, RequestCodes.newOrderWizard);
    }

    @Override
    protected void initState() {
        pageNumber = ListPaging.firstPage;
    }

    @Override
    protected void initIntentData() {
        listViewName = "MissingLabelOrderListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = PermissionCodes.missingLabelCode;
    }
}
