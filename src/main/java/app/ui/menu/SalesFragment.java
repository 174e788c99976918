/*
 * Menu page for sales work: a grid of nine cards, each opening its own list activity. onCreateView
 * inflates the layout, looks up the grid and all cards, gives each card a click handler, and then
 * rebuilds the grid with only the cards whose permission code appears in the shared
 * OrderSelectionState.permissions collection. findViews must run before the other two steps,
 * because both use the card fields it fills. Permissions are read once per view creation, so a
 * change shows only after the view is built again. Adding a card means a field, a lookup, a
 * listener and a permission check, each kept in the same order.
 */
package app.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.constants.PermissionCodes;

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSales.BulkSalesOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSalesControl.BulkSalesControlOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.OrderPicking.OrderPickingListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.QuickSales.QuickSalesOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesControl.SalesControlOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking.SalesPackingTypeListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking.SalesPickingListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesReturn.SalesReturnOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.ShippingFromEscrow.ShippingOrderFromEscrowListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class SalesFragment extends Fragment {

    private View rootView;
    private Context context;

    private GridLayout gridLayout;

    /**
     * Nine cards, one per sales list; their position in the grid follows the order of the checks
     * in addPermittedCards, not this declaration.
     */
    private CardView quickSalesOrderCard, salesReturnOrderCard, orderPickingCard, salesControlOrderCard, salesPackingOrderCard,
            salesPickingCard, bulkSalesCard, shippingFromEscrowCard, bulkSalesControlCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sales, container, false);
        // Kept for the explicit intents built in the click handlers.
        context = inflater.getContext();

        findViews();
        // Handlers go on every card before filtering, so a card keeps its handler whichever way
        // its check goes.
        setCardClickListeners();
        addPermittedCards();

        return rootView;
    }

    // Only cards whose code is in the current selection are shown
    private void addPermittedCards() {
        // The grid is emptied so that only permitted cards stay in it, and a card's slot depends
        // on which cards before it were allowed.
        gridLayout.removeAllViews();

        // Each card has its own code and the checks do not depend on each other; with only
        // reserved116 and reserved129 present, the grid shows the quick sales and bulk sales
        // control cards, in that order.
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved116))
            gridLayout.addView(quickSalesOrderCard);
        // The sales return card is governed by plannedOperationCode, not by a reserved code like
        // its neighbours.
        if (OrderSelectionState.permissions.contains(PermissionCodes.plannedOperationCode))
            gridLayout.addView(salesReturnOrderCard);
        // Order picking uses reserved119, which is a different code from the sales picking card
        // further down.
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved119))
            gridLayout.addView(orderPickingCard);
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved120))
            gridLayout.addView(salesControlOrderCard);
        // The packing card opens a type list rather than an order list.
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved121))
            gridLayout.addView(salesPackingOrderCard);
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved122))
            gridLayout.addView(salesPickingCard);
        // reserved123, reserved124, reserved127 and reserved128 are not checked here, so only
        // these nine codes affect this page.
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved125))
            gridLayout.addView(bulkSalesCard);
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved126))
            gridLayout.addView(shippingFromEscrowCard);
        // Last check, so when permitted this card always takes the final slot in the grid.
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved129))
            gridLayout.addView(bulkSalesControlCard);
    }

    private void setCardClickListeners() {
        quickSalesOrderCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Explicit intent with no extras, so the activity gets nothing from this menu; the
                // same holds for the handlers below.
                Intent intent = new Intent(context, QuickSalesOrderListActivity.class);
                startActivity(intent);
            }
        });
        salesReturnOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the return order list.
                Intent intent = new Intent(context, SalesReturnOrderListActivity.class);
                startActivity(intent);
            }
        });
        orderPickingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the order picking list.
                Intent intent = new Intent(context, OrderPickingListActivity.class);
                startActivity(intent);
            }
        });
        salesControlOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sales control order list.
                Intent intent = new Intent(context, SalesControlOrderListActivity.class);
                startActivity(intent);
            }
        });
        salesPackingOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This card leads to SalesPackingTypeListActivity, a type list, not an order list
                // like the others.
                Intent intent = new Intent(context, SalesPackingTypeListActivity.class);
                startActivity(intent);
            }
        });
        salesPickingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sales picking list, separate from the order picking list above.
                Intent intent = new Intent(context, SalesPickingListActivity.class);
                startActivity(intent);
            }
        });
        bulkSalesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the bulk sales order list.
                Intent intent = new Intent(context, BulkSalesOrderListActivity.class);
                startActivity(intent);
            }
        });
        shippingFromEscrowCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the list for shipping orders from escrow.
                Intent intent = new Intent(context, ShippingOrderFromEscrowListActivity.class);
                startActivity(intent);
            }
        });
        bulkSalesControlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the bulk sales control order list.
                Intent intent = new Intent(context, BulkSalesControlOrderListActivity.class);
                startActivity(intent);
            }
        });
    }

    private void findViews() {
        // The grid is the only container the permission step touches.
        gridLayout = rootView.findViewById(R.id.salesGridLayout);

        // Cards are found across the whole inflated layout by ID; a wrong ID would leave a field
        // null and make setCardClickListeners throw.
        quickSalesOrderCard = rootView.findViewById(R.id.quickSalesOrderCardView);
        salesReturnOrderCard = rootView.findViewById(R.id.salesReturnOrderCardView);
        orderPickingCard = rootView.findViewById(R.id.orderPickingCardView);
        salesControlOrderCard = rootView.findViewById(R.id.salesControlOrderCardView);
        salesPackingOrderCard = rootView.findViewById(R.id.salesPackingOrderCardView);
        salesPickingCard = rootView.findViewById(R.id.salesPickingCardView);
        bulkSalesCard = rootView.findViewById(R.id.bulkSalesCardView);
        shippingFromEscrowCard = rootView.findViewById(R.id.shippingFromEscrowCardView);
        // Last lookup; every field above must be filled here before setCardClickListeners runs.
        bulkSalesControlCard = rootView.findViewById(R.id.bulkSalesControlCardView);
    }


}
