/*
 * Sets up the shared planned-order list screen for wastage. Each init hook fills one base-class
 * field: the list key, the scan mode, the title and the request code. startDetailActivity then
 * packs those fields, together with the chosen order's values, into extras for
 * PlannedWastageOrderDetailActivity.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage;

import android.content.Intent;
import android.os.Bundle;

import app.mobile.client.core.ui.order.base.PlannedOrderListBaseActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.R;

public class PlannedWastageOrderListActivity extends PlannedOrderListBaseActivity
{
	@Override
	protected void initViews() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initListViewKey() {
		// This key tells the base class which list view configuration to use, so it must stay
		// unique among the list screens.
		listViewName="PlannedWastageOrderListActivity-ListView";
	}

	@Override
	protected void initScanMode() {
		scanMode = 117;
	}

	@Override
	protected void initTitleRes() {
		titleId = R.string.planning_wastage;
	}

	@Override
	protected void initBarcodeRequestCode() {
		barcodeRequestCode = CheckTypes.plannedWastage;
	}

	@Override
	protected void startDetailActivity(int pprodOrderRef, int producedItemRef, int pprodFicheRef, String itemName, int status, boolean isCompleted, boolean singleScreenMode, int requestCode)
	{
		Intent intent = new Intent(hostActivity, PlannedWastageOrderDetailActivity.class);
		intent.putExtra("Trcode", barcodeRequestCode);
		intent.putExtra("TitleId", titleId);
		intent.putExtra("Moduleref", scanMode);
		intent.putExtra("Pprodordref", pprodOrderRef);
		intent.putExtra("ProducedItemref", producedItemRef);
		intent.putExtra("Pprodordficheref", pprodFicheRef);
		intent.putExtra("Itemname", itemName);
		intent.putExtra("Status", status);
		intent.putExtra("SingleScreenMode", singleScreenMode);
		// Prompt comes from the base-class scanTitle, not from an argument, and the caller's
		// requestCode decides how the result is routed back.
		intent.putExtra("Prompt", scanTitle);
		startActivityForResult(intent, requestCode);
	}
}
