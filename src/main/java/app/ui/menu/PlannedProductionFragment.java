/*
 * Builds the planned production menu page from five cards. onCreateView inflates the layout,
 * findViews fills the grid and card fields, setClickListeners makes each card start its order list
 * activity, and addCards puts back only the cards whose codes are in
 * OrderSelectionState.permissions. findViews has to run first because both later steps use its
 * fields. Permissions are read once per view creation.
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

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Consume.PlannedConsumeOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.DepotTransfer.PlannedDepotTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Operation.PlannedOperationOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production.PlannedProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage.PlannedWastageOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Menu page for planned production: five cards, each shown only when its code is in
 * OrderSelectionState.permissions.
 */
public class PlannedProductionFragment  extends Fragment {

    private View rootView;
    private Context context;
    private GridLayout gridLayout;

    /**
     * Five cards, each looked up in findViews, wired to one order list activity in
     * setClickListeners, and shown by addCards only when permitted.
     */
    private CardView plannedProductionCard, plannedConsumeCard, plannedWastageCard, plannedDepotTransferCard, plannedOperationCard;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_plannig_production, container, false);
        // Kept so the click listeners can build their intents from it.
        context=inflater.getContext();
        findViews();
        setClickListeners();
        addCards();
        return rootView;
    }
    /**
     * Cards are added in the order of these checks, so the grid order follows this method and not
     * the layout.
     */
    private void addCards() {
        // Clearing detaches the children inflated into the grid so each permitted card can be
        // re-added; with no matching codes the page shows no cards.
        gridLayout.removeAllViews();
        // Example: permissions holding 114 and 113 show production first and consume second.
        if (OrderSelectionState.permissions.contains(PermissionCodes.plannedProductionCode)) {
            gridLayout.addView(plannedProductionCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.plannedConsumeCode)) {
            gridLayout.addView(plannedConsumeCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.plannedWastageCode)) {
            gridLayout.addView(plannedWastageCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.plannedDepotTransferCode)) {
            gridLayout.addView(plannedDepotTransferCard);
        }

        // The operation card appears only when 123 (reserved123) is in permissions;
        // plannedOperationCode (104) is not checked here.
        if (OrderSelectionState.permissions.contains(PermissionCodes.reserved123)) {
            gridLayout.addView(plannedOperationCard);
        }
  }

    /**
     * All five cards get a listener whether or not they are shown; a card absent from the grid
     * cannot be tapped. Each click uses startActivity without a request code, so no result returns
     * here.
     */
    private void setClickListeners() {

        plannedProductionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, PlannedProductionOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedConsumeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, PlannedConsumeOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedWastageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, PlannedWastageOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedDepotTransferCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, PlannedDepotTransferOrderListActivity.class);
                startActivity(intent);
            }
        });

        plannedOperationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The operation card opens the planned operation order list.
                Intent intent = new Intent(context, PlannedOperationOrderListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Every id must exist in the inflated layout; a lookup that finds nothing leaves a null field
     * that setClickListeners then dereferences.
     */
    private void findViews() {
        gridLayout = rootView.findViewById(R.id.planningProductionGridLayout);

        plannedProductionCard=rootView.findViewById(R.id.planningProductionOrderCardView);
        plannedConsumeCard=rootView.findViewById(R.id.planningConsumeOrderCardView);
        plannedWastageCard=rootView.findViewById(R.id.planningWastageOrderCardView);
        plannedDepotTransferCard=rootView.findViewById(R.id.planningDepotTransferOrderCardView);
        plannedOperationCard=rootView.findViewById(R.id.planningOperationOrderCardView);

    }
}
