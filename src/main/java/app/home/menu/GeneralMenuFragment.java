/*
 * Builds the general-tasks menu as a grid of thirteen cards, each tied to one right code in the
 * static OrderSelectionState.permissions and to one target activity class. The overridden onCreateView inflates the
 * layout and keeps the inflater's context. It then looks up every card, attaches a click handler
 * to each one, and finally rebuilds the grid so that only the cards the user has rights for
 * remain. The rights check runs only while the view is being built, so later changes to userRights
 * are not reflected until the view is created again.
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
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.BarcodeDetailDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CreateLabelDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.SerialBarcodeLotNumberLinkDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Counting.CountingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Demand.DemandOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransferControl.DepotTransferControlListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding.LocationFeedingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationTransfer.LocationTransferDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.MissingLabel.MissingLabelOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Packing.PackingDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.PriceInformation.PriceInformationActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Wastage.WastageOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class GeneralMenuFragment extends Fragment {

    private View rootView;
    private Context context;

    private GridLayout cardGrid;
    /**
     * Each field refers to one menu entry. Every card gets a click listener, but only the cards
     * whose right code the user holds are put back into the grid.
     */
    private CardView
            depotTransferOrderCard,
            depotTransferControlCard,
            locationTransferCard,
            countingOrderCard,
            wastageOrderCard,
            demandOrderCard,
            packingCard,
            createLabelCard,
            missingLabelCard,
            barcodeInfoCard,
            lotNumberLinkCard,
            locationFeedingCard,
            priceInformationCard;


    /**
     * Clears the grid, then adds each card whose right code is in OrderSelectionState.permissions, so the
     * on-screen order is the order of these checks, not the layout's. For example, rights {108,
     * 900, 105} show the depot transfer order card, then the counting card, then the barcode info
     * card, because 105 is checked before 108 and 900. Codes are matched exactly, and a duplicate
     * code in userRights has no extra effect because each check runs once.
     */
    private void showAllowedCards() {
        cardGrid.removeAllViews();

        if (OrderSelectionState.permissions.contains(105))
            cardGrid.addView(depotTransferOrderCard);
        if (OrderSelectionState.permissions.contains(124))
            cardGrid.addView(depotTransferControlCard);
        if (OrderSelectionState.permissions.contains(901))
            cardGrid.addView(locationTransferCard);
        if (OrderSelectionState.permissions.contains(108))
            cardGrid.addView(countingOrderCard);
        if (OrderSelectionState.permissions.contains(106))
            cardGrid.addView(wastageOrderCard);
        if (OrderSelectionState.permissions.contains(133))
            cardGrid.addView(demandOrderCard);
        if (OrderSelectionState.permissions.contains(902))
            cardGrid.addView(packingCard);
        if (OrderSelectionState.permissions.contains(128))
            cardGrid.addView(createLabelCard);
        if (OrderSelectionState.permissions.contains(112))
            cardGrid.addView(missingLabelCard);
        if (OrderSelectionState.permissions.contains(900))
            cardGrid.addView(barcodeInfoCard);
        if (OrderSelectionState.permissions.contains(903))
            cardGrid.addView(lotNumberLinkCard);
        if (OrderSelectionState.permissions.contains(127))
            cardGrid.addView(locationFeedingCard);
        if (OrderSelectionState.permissions.contains(904))
            cardGrid.addView(priceInformationCard);
    }

    /**
     * Every card gets a listener whether or not it is shown. A hidden card is not in the grid, so
     * its listener cannot fire. Each handler builds an explicit intent from the saved context and
     * its target class and passes it to a. The order of listeners here is unrelated to the grid
     * order.
     */
    private void setClickListeners() {
        // To add a menu entry, add a card field, its lookup in findViews, a listener here and a
        // rights check in showAllowedCards; missing any one of these leaves the entry unreachable
        // or causes a null dereference.
        depotTransferOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context is read when the card is tapped, not when the listener is attached, so
                // it must already hold the inflater's context; a assigns it before this method
                // runs.
                Intent intent = new Intent(context, DepotTransferOrderListActivity.class);
                startActivity(intent);
            }
        });

        depotTransferControlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DepotTransferControlListActivity.class);
                startActivity(intent);
            }
        });

        locationTransferCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LocationTransferDetailActivity.class);
                startActivity(intent);
            }
        });


        countingOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CountingOrderListActivity.class);
                startActivity(intent);
            }
        });

        wastageOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WastageOrderListActivity.class);
                startActivity(intent);
            }
        });

        demandOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DemandOrderListActivity.class);
                startActivity(intent);
            }
        });

        barcodeInfoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BarcodeDetailDialogActivity.class);
                startActivity(intent);
            }
        });

        packingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PackingDetailActivity.class);
                startActivity(intent);
            }
        });

        createLabelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateLabelDialogActivity.class);
                startActivity(intent);
            }
        });

        missingLabelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MissingLabelOrderListActivity.class);
                startActivity(intent);
            }
        });

        lotNumberLinkCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SerialBarcodeLotNumberLinkDialogActivity.class);
                startActivity(intent);
            }
        });

        locationFeedingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LocationFeedingOrderListActivity.class);
                startActivity(intent);
            }
        });

        priceInformationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PriceInformationActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Must run before setClickListeners and showAllowedCards, which dereference these fields. An
     * id that is not in fragment_general makes findViewById return null, which leaves its field
     * null and makes those later calls throw NullPointerException.
     */
    private void findViews() {
        cardGrid = rootView.findViewById(R.id.generalGridLayout);
        depotTransferOrderCard = rootView.findViewById(R.id.depotTransferOrderCardView);
        depotTransferControlCard = rootView.findViewById(R.id.depotTransferControlCardView);
        locationTransferCard = rootView.findViewById(R.id.locationTransferCardView);
        countingOrderCard = rootView.findViewById(R.id.countingOrderCardView);
        wastageOrderCard = rootView.findViewById(R.id.wastageOrderCardView);
        demandOrderCard = rootView.findViewById(R.id.demandOrderCardView);
        packingCard = rootView.findViewById(R.id.packetingCardView);
        createLabelCard = rootView.findViewById(R.id.createLabelCardView);
        missingLabelCard = rootView.findViewById(R.id.missingLabelCardView);
        barcodeInfoCard = rootView.findViewById(R.id.barcodeInfoCardView);
        packingCard = rootView.findViewById(R.id.packetingCardView);
        lotNumberLinkCard = rootView.findViewById(R.id.lotNumberLinkCardView);
        locationFeedingCard = rootView.findViewById(R.id.locationFeedingCardView);
        priceInformationCard = rootView.findViewById(R.id.priceInformationCardView);
    }

    /**
     * Inflates fragment_general and keeps the inflater's context for the click handlers. It then
     * runs the three setup steps in their required order and returns the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Passing container with false lets the inflated root take its layout parameters from the
        // parent while leaving the attaching to the caller.
        rootView = inflater.inflate(R.layout.fragment_general, container, false);

        context = inflater.getContext();

        findViews();
        setClickListeners();
        // Runs last because it needs the card and grid fields found by findViews. It does not
        // depend on the listeners, so swapping it with setClickListeners would change nothing.
        showAllowedCards();

        return rootView;
    }
}
