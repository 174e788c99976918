/*
 * Builds the production menu as a grid of four cards, each shown only when its right code is in
 * the static OrderSelectionState.permissions and each building an intent for one production-related
 * activity. The overridden onCreateView inflates the layout, saves the inflater's context, and then calls
 * findViews, setClickListeners and showAllowedCards. That order is required because the latter two
 * read the fields findViews assigns. Rights are checked only during view creation, so a change in
 * userRights shows only when the view is built again.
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
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Consume.ConsumeOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.ItemTransfer.ItemTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Production.ProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.QuickProduction.QuickProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class ProductionMenuFragment extends Fragment {
    private View rootView;
    private Context context;

    private GridLayout cardGrid;
    private CardView productionOrderCard, quickProductionOrderCard, consumeOrderCard, itemTransferOrderCard;

    /**
     * The order of the checks, not the layout, sets the card order. Because 107 is checked after
     * 109, rights {107, 109} show the production card, then the consume card. Clearing the grid
     * first keeps out cards the user has no right for.
     */
    private void showAllowedCards() {
        cardGrid.removeAllViews();

        if(OrderSelectionState.permissions.contains(109))
                cardGrid.addView(productionOrderCard);

        if(OrderSelectionState.permissions.contains(110))
                cardGrid.addView(quickProductionOrderCard);


        if(OrderSelectionState.permissions.contains(107))
            cardGrid.addView(consumeOrderCard);

        if(OrderSelectionState.permissions.contains(130))
            cardGrid.addView(itemTransferOrderCard);
    }

    /**
     * Listeners go on all four cards, shown or not. Each handler builds an explicit intent from
     * the context saved in a and passes it to a.
     */
    private void setClickListeners() {
        productionOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProductionOrderListActivity.class);
                startActivity(intent);
            }
        });

        quickProductionOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuickProductionOrderListActivity.class);
                startActivity(intent);
            }
        });

        consumeOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConsumeOrderListActivity.class);
                startActivity(intent);
            }
        });

        itemTransferOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ItemTransferOrderListActivity.class);
                startActivity(intent);
            }
        });

    }

    private void findViews() {
        cardGrid = rootView.findViewById(R.id.productionGridLayout);
        productionOrderCard = rootView.findViewById(R.id.productionOrderCardView);
        quickProductionOrderCard = rootView.findViewById(R.id.quickProductionOrderCardView);
        consumeOrderCard = rootView.findViewById(R.id.consumeOrderCardView);
        itemTransferOrderCard = rootView.findViewById(R.id.itemTransferOrderCardView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_production, container, false);

        context = inflater.getContext();

        // findViews must come first. The two calls after it dereference the card and grid fields
        // it fills, and would throw NullPointerException if those fields were still null.
        findViews();
        setClickListeners();
        showAllowedCards();

        return rootView;
    }
}
