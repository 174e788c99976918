/*
 * Sets up the shared planned-order list screen for wastage. Each init hook fills one base-class
 * field: the list key, the scan mode, the title and the request code. startDetailActivity then
 * packs those fields, together with the chosen order's values, into extras for
 * PlannedWastageOrderDetailActivity.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.OrderListBaseActivity;
import app.orders.enums.CheckTypes;

import tr.com.zentanex.pronicdeysdroid.R;

public class PlannedWastageOrderListActivity extends OrderListBaseActivity
{
	@Override
	protected void initViews() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setupAdapter() {
		// This key tells the base class which list view configuration to use, so it must stay
		// unique among the list screens.
		listViewName="PlannedWastageOrderListActivity-ListView";
	}

	@Override
	protected void readArguments() {
		scanMode = 117;
	}

	@Override
	protected void setupToolbar() {
		titleResId = R.string.planning_wastage;
	}

	@Override
	protected void setupData() {
		trCode = CheckTypes.plannedWastage;
	}

	@Override
	protected void openOrder(int pprodOrderRef, int producedItemRef, int pprodFicheRef, String itemName, int status, boolean isCompleted, boolean singleScreenMode, int requestCode)
	{
		Intent intent = new Intent(activity, PlannedWastageOrderDetailActivity.class);
		intent.putExtra("Trcode", trCode);
		intent.putExtra("TitleId", titleResId);
		intent.putExtra("Moduleref", scanMode);
		intent.putExtra("Pprodordref", pprodOrderRef);
		intent.putExtra("ProducedItemref", producedItemRef);
		intent.putExtra("Pprodordficheref", pprodFicheRef);
		intent.putExtra("Itemname", itemName);
		intent.putExtra("Status", status);
		intent.putExtra("SingleScreenMode", singleScreenMode);
		// Prompt comes from the base-class scanTitle, not from an argument, and the caller's
		// requestCode decides how the result is routed back.
		intent.putExtra("Prompt", scanPrompt);
		startActivityForResult(intent, requestCode);
	}
}
