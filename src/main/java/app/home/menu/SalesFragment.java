/*
 * Builds the sales menu screen: it inflates a grid of cards, gives each card a click handler that
 * opens its activity, and then rebuilds the grid so it holds only the cards whose code is in
 * OrderSelectionState.permissions. onCreateView sets the call order, because the listener setup and
 * the grid filter both need the card fields that findViews fills. The authorization check runs
 * once per view creation, so later changes to the set appear only after the view is rebuilt.
 */
package app.home.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSales.BulkSalesOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSalesControl.BulkSalesControlOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.PresalePacking.PresalePackingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.QuickSales.QuickSalesOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesControl.SalesControlOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesOrderPicking.SalesOrderPickingListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking.SalesPackingTypeListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking.SalesPickingListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesReturn.SalesReturnOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.ShippingFromEscrow.ShippingOrderFromEscrowListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class SalesFragment extends Fragment {
	/**
	 * Taken from the inflater in onCreateView and used as the source context for every Intent the
	 * cards start.
	 */
	private Context context;
	private View rootView;
	/**
	 * Container whose children decide which menu entries appear; addVisibleCards rebuilds its
	 * content.
	 */
	private GridLayout gridLayout;
	private CardView quickSalesCard;
	private CardView salesReturnCard;
	private CardView salesOrderPickingCard;
	private CardView salesControlCard;
	private CardView salesPackingCard;
	private CardView salesPickingCard;
	private CardView bulkSalesCard;
	private CardView shippingFromEscrowCard;
	private CardView bulkSalesControlCard;
	private CardView presalePackingCard;

	// Yalnızca yetkili olunan menü kartları eklenir.
	private void addVisibleCards() {
		// Detaching every child first means each card can be added again below, since addView
		// refuses a view that still has a parent. The card fields keep their references after
		// removal, so the cards stay available to re-add.
		gridLayout.removeAllViews();

		// The order of these checks sets the order of the cards in the grid. For example, a set
		// holding only 104 and 126 leaves salesReturnCard followed by shippingFromEscrowCard.
		if (OrderSelectionState.permissions.contains(116)) {
			gridLayout.addView(quickSalesCard);
		}
		if (OrderSelectionState.permissions.contains(104)) {
			gridLayout.addView(salesReturnCard);
		}
		if (OrderSelectionState.permissions.contains(119)) {
			gridLayout.addView(salesOrderPickingCard);
		}
		if (OrderSelectionState.permissions.contains(120)) {
			gridLayout.addView(salesControlCard);
		}
		if (OrderSelectionState.permissions.contains(121)) {
			gridLayout.addView(salesPackingCard);
		}
		if (OrderSelectionState.permissions.contains(122)) {
			gridLayout.addView(salesPickingCard);
		}
		if (OrderSelectionState.permissions.contains(125)) {
			gridLayout.addView(bulkSalesCard);
		}
		if (OrderSelectionState.permissions.contains(126)) {
			gridLayout.addView(shippingFromEscrowCard);
		}
		if (OrderSelectionState.permissions.contains(129)) {
			gridLayout.addView(bulkSalesControlCard);
		}
		if (OrderSelectionState.permissions.contains(131)) {
			gridLayout.addView(presalePackingCard);
		}
	}

	/**
	 * Every card gets a handler, whether or not it is authorized; a card left out of the grid
	 * simply never receives a click.
	 */
	private void setCardClickListeners() {
		quickSalesCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, QuickSalesOrderListActivity.class);
				// This is the fragment's own startActivity, so the fragment must still be attached
				// when the click arrives.
				startActivity(intent);
			}
		});

		salesReturnCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SalesReturnOrderListActivity.class);
				startActivity(intent);
			}
		});

		salesOrderPickingCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SalesOrderPickingListActivity.class);
				startActivity(intent);
			}
		});

		salesControlCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SalesControlOrderListActivity.class);
				startActivity(intent);
			}
		});

		salesPackingCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SalesPackingTypeListActivity.class);
				startActivity(intent);
			}
		});

		salesPickingCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SalesPickingListActivity.class);
				startActivity(intent);
			}
		});

		bulkSalesCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, BulkSalesOrderListActivity.class);
				startActivity(intent);
			}
		});

		shippingFromEscrowCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ShippingOrderFromEscrowListActivity.class);
				startActivity(intent);
			}
		});

		bulkSalesControlCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, BulkSalesControlOrderListActivity.class);
				startActivity(intent);
			}
		});

		presalePackingCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PresalePackingOrderListActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Must run before setCardClickListeners and addVisibleCards, which use every field set here.
	 * An ID that fragment_sales lacks would leave its field null and make those calls fail.
	 */
	private void findViews() {
		gridLayout = rootView.findViewById(R.id.salesGridLayout);
		quickSalesCard = rootView.findViewById(R.id.quickSalesOrderCardView);
		salesReturnCard = rootView.findViewById(R.id.salesReturnOrderCardView);
		salesOrderPickingCard = rootView.findViewById(R.id.salesOrderPickingCardView);
		salesControlCard = rootView.findViewById(R.id.salesControlOrderCardView);
		salesPackingCard = rootView.findViewById(R.id.salesPackingOrderCardView);
		salesPickingCard = rootView.findViewById(R.id.salesPickingCardView);
		bulkSalesCard = rootView.findViewById(R.id.bulkSalesCardView);
		shippingFromEscrowCard = rootView.findViewById(R.id.shippingFromEscrowCardView);
		bulkSalesControlCard = rootView.findViewById(R.id.bulkSalesControlCardView);
		presalePackingCard = rootView.findViewById(R.id.presalePackingControlCardView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_sales, container, false);
		context = inflater.getContext();

		// Listeners are set before filtering, so each card already has its handler when it goes
		// back into the grid.
		findViews();
		setCardClickListeners();
		// Runs last and only here, so the visible cards match the authorizations held when the
		// view is created.
		addVisibleCards();

		return rootView;
	}
}
