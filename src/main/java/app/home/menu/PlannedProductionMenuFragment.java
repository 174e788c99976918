/*
 * Builds the planned-production menu, a grid of five cards that each open one planned-order
 * activity when tapped. Cards are filtered by right codes found in the static
 * OrderSelectionState.permissions. The overridden onCreateView inflates the layout and saves the inflater's context
 * for later intents. It then calls findViews, setClickListeners and showAllowedCards in that
 * order, since the last two dereference the fields the first one fills. Because the filter runs
 * only during view creation, a user whose rights change sees the new set of cards only after the
 * view is rebuilt.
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
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Consume.PlannedConsumeOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.DepotTransfer.PlannedDepotTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Operation.PlannedOperationOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production.PlannedProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage.PlannedWastageOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class PlannedProductionMenuFragment extends Fragment {

    private View rootView;

    private Context context;
    private GridLayout cardGrid;
    /**
     * Looked up once per view creation. The fields keep all five cards, while the grid holds only
     * the permitted subset.
     */
    private CardView
            plannedProductionCard,
            plannedConsumeCard,
            plannedWastageCard,
            plannedDepotTransferCard,
            plannedOperationCard;

    /**
     * Rebuilding from an empty grid means the on-screen order is fixed by the order of the checks
     * below, not by the layout file. For example, rights {123, 113} show the production card first
     * and the operation card second. If none of 113, 114, 117, 118 or 123 is present, the grid is
     * left empty.
     */
    private void showAllowedCards() {
        // Remove all cards from menu
        cardGrid.removeAllViews();

        // If user has right to planned production order choose, add card to layout
        if (OrderSelectionState.permissions.contains(113))
            cardGrid.addView(plannedProductionCard);

        // If user has right to planned consume order choose, add card to layout
        if (OrderSelectionState.permissions.contains(114))
            cardGrid.addView(plannedConsumeCard);

        // If user has right to planned wastage order choose, add card to layout
        if (OrderSelectionState.permissions.contains(117))
            cardGrid.addView(plannedWastageCard);

        // If user has right to planned depot transfer order choose, add card to layout
        if (OrderSelectionState.permissions.contains(118))
            cardGrid.addView(plannedDepotTransferCard);

        // If user has right to planned operation order choose, add card to layout
        if (OrderSelectionState.permissions.contains(123))
            cardGrid.addView(plannedOperationCard);
    }

    /**
     * Attaches one handler per card, whether the card is visible or not. Each handler builds an
     * explicit intent from the saved context and its target class and passes it to a. The context
     * field is read at tap time, so it must already be set by then.
     */
    private void setClickListeners() {
        plannedProductionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlannedProductionOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedConsumeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlannedConsumeOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedWastageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlannedWastageOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedDepotTransferCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlannedDepotTransferOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedOperationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlannedOperationOrderListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Fills the card fields from the inflated view. Any id missing from
     * fragment_plannig_production leaves its field null, and the next two setup calls would then
     * throw NullPointerException.
     */
    private void findViews() {
        cardGrid = rootView.findViewById(R.id.planningProductionGridLayout);
        plannedProductionCard = rootView.findViewById(R.id.planningProductionOrderCardView);
        plannedConsumeCard = rootView.findViewById(R.id.planningConsumeOrderCardView);
        plannedWastageCard = rootView.findViewById(R.id.planningWastageOrderCardView);
        plannedDepotTransferCard = rootView.findViewById(R.id.planningDepotTransferOrderCardView);
        plannedOperationCard = rootView.findViewById(R.id.planningOperationOrderCardView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching to container; the container only supplies layout parameters,
        // and the caller attaches the returned root.
        rootView = inflater.inflate(R.layout.fragment_plannig_production, container, false);

        context = inflater.getContext();

        findViews();
        setClickListeners();
        showAllowedCards();

        return rootView;
    }
}
