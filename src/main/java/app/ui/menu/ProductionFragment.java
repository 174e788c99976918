/*
 * Menu page for production work: a grid of cards, each opening its own list activity. onCreateView
 * inflates the layout, looks up the grid and the four cards, attaches a click handler to each,
 * then empties the grid and puts back only the cards whose permission code is in the shared
 * OrderSelectionState.permissions collection. findViews has to come first, because the other two
 * steps use the fields it fills. Permissions are read only when the view is created, so a change
 * to them shows after the view is built again.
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

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Consume.ConsumeOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.ItemTransfer.ItemTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Production.ProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.QuickProduction.QuickProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class ProductionFragment extends Fragment {

    private View rootView;
    private Context context;

    private GridLayout gridLayout;

    /**
     * All four get listeners, but only those passing the permission checks are placed in the grid.
     */
    private CardView productionOrderCard, quickProductionCard, consumeOrderCard, itemTransferOrderCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_production, container, false);
        // Kept for building the explicit intents in the click handlers.
        context = inflater.getContext();

        findViews();
        // Listeners are attached before the permission check, so a card keeps its handler
        // whichever way the check goes.
        setCardClickListeners();
        addPermittedCards();

        return rootView;
    }

    // Only cards whose code is in the current selection are shown
    private void addPermittedCards() {
        // Clearing first means the grid holds exactly the permitted cards, in the order of the
        // checks below.
        gridLayout.removeAllViews();

        // Each check stands alone; with only labelCode present, the grid shows just the quick
        // production card, and with none it is empty.
        if (OrderSelectionState.permissions.contains(PermissionCodes.scanCode))
            gridLayout.addView(productionOrderCard);
        if (OrderSelectionState.permissions.contains(PermissionCodes.labelCode))
            gridLayout.addView(quickProductionCard);
        if (OrderSelectionState.permissions.contains(PermissionCodes.packingCode))
            gridLayout.addView(consumeOrderCard);
        if (OrderSelectionState.permissions.contains(PermissionCodes.locationTransferCode))
            gridLayout.addView(itemTransferOrderCard);
    }

    private void setCardClickListeners() {
        productionOrderCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // No extras are added, so the opened list activity gets no data from this menu.
                Intent intent = new Intent(context, ProductionOrderListActivity.class);
                startActivity(intent);
            }
        });
        quickProductionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, QuickProductionOrderListActivity.class);
                startActivity(intent);
            }
        });
        consumeOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ConsumeOrderListActivity.class);
                startActivity(intent);
            }
        });
        itemTransferOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ItemTransferOrderListActivity.class);
                startActivity(intent);
            }
        });
    }

    private void findViews() {
        // The cards are looked up across the whole inflated layout, not inside the grid.
        gridLayout = rootView.findViewById(R.id.productionGridLayout);

        productionOrderCard = rootView.findViewById(R.id.productionOrderCardView);
        quickProductionCard = rootView.findViewById(R.id.quickProductionOrderCardView);
        consumeOrderCard = rootView.findViewById(R.id.consumeOrderCardView);
        itemTransferOrderCard = rootView.findViewById(R.id.itemTransferOrderCardView);
    }

}
