/*
 * Builds the general operations menu page from twelve cards. onCreateView inflates
 * fragment_general, and then findViews fills the card fields, setClickListeners gives each card an
 * intent for its own activity, and addCards puts back only the permitted cards. All three steps
 * share rootView, context and the card fields, so findViews has to come first. Permissions are
 * checked once per view creation, so a later change to OrderSelectionState.permissions shows only
 * when the view is created again.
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
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.BarcodeDetailDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CreateLabelDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.SerialBarcodeLotNumberLinkDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Counting.CountingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransferControl.DepotTransferControlListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding.LocationFeedingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationTransfer.LocationTransferDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.MissingLabel.MissingLabelOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Packing.PackingDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.PriceInformation.PriceInformationActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Wastage.WastageOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Menu page for general operations: each card opens one activity, and addCards shows a card only
 * when its PermissionCodes value is in OrderSelectionState.permissions.
 */
public class GeneralFragment extends Fragment {

    /**
     * Inflated page that findViews searches, so it must be assigned before findViews runs.
     */
    private View rootView;
    /**
     * Context taken from the inflater; every click listener builds its Intent from it.
     */
    private Context context;
    private GridLayout gridLayout;

    /**
     * Twelve cards across these two declarations: each is looked up in findViews, given a
     * listener, and added to the grid only when permitted.
     */
    private CardView depotTransferCard,depotTransferControlCard,locationTransferCard,
            countingCard,wastageCard,packetingCard,createLabelCard,missingLabelCard,barcodeInfoCard;
    private CardView  lotNumberLinkCard, locationFeedingCard, priceInformationCard;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // attaching it here as well would add it to the container twice.
        rootView = inflater.inflate(R.layout.fragment_general, container, false);
        context=inflater.getContext();
        // findViews must come before the next two calls, which dereference the card fields it
        // fills.
        findViews();
        setClickListeners();
        addCards();

        return rootView;
    }

    /**
     * Grid order follows the order of these checks, not the layout. A card whose code is absent
     * from permissions is never shown, and nothing else hides it.
     */
    private void addCards() {
        // Clearing detaches the children inflated into the grid, so each permitted card has no
        // parent when it is added back. An empty permission set leaves the page with no cards.
        gridLayout.removeAllViews();
        // Example: permissions holding 108 and 105 give the depot transfer card first and the
        // counting card second, whatever order the set holds them in.
        if (OrderSelectionState.permissions.contains(PermissionCodes.depotTransferCode)) {
            gridLayout.addView(depotTransferCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.depotTransferControlCode)) {
            gridLayout.addView(depotTransferControlCard);
        }

        // This card is gated on locationTransferReq (901), not on locationTransferCode (130).
        if (OrderSelectionState.permissions.contains(PermissionCodes.locationTransferReq)) {
            gridLayout.addView(locationTransferCard);
        }


        if (OrderSelectionState.permissions.contains(PermissionCodes.countingCode)) {
            gridLayout.addView(countingCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.wastageCode)) {
            gridLayout.addView(wastageCard);
        }

        // The packeting card is gated on packetingCode (902), while its click opens
        // PackingDetailActivity.
        if (OrderSelectionState.permissions.contains(PermissionCodes.packetingCode)) {
            gridLayout.addView(packetingCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.createLabelCode)) {
            gridLayout.addView(createLabelCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.missingLabelCode)) {
            gridLayout.addView(missingLabelCard);
        }

        // The barcode info card needs code 900 from the separate 900 to 904 range.
        if (OrderSelectionState.permissions.contains(PermissionCodes.barcodeInfoCode)) {
            gridLayout.addView(barcodeInfoCard);
        }

        // The lot number link card needs code 903.
        if (OrderSelectionState.permissions.contains(PermissionCodes.lotNumberLinkCode)) {
            gridLayout.addView(lotNumberLinkCard);
        }

        // The location feeding card needs code 127.
        if (OrderSelectionState.permissions.contains(PermissionCodes.locationFeedingCode)) {
            gridLayout.addView(locationFeedingCard);
        }
        // The price information card needs code 904; it is the last card added, so it sits at the
        // end of the grid.
        if (OrderSelectionState.permissions.contains(PermissionCodes.priceInformationCode)) {
            gridLayout.addView(priceInformationCard);
        }
    }

    /**
     * Listeners are set on all twelve cards, shown or not; a card left out of the grid cannot be
     * tapped, so its listener runs only after addCards adds it. Each click uses startActivity with
     * no request code, so no result comes back to this fragment.
     */
    private void setClickListeners() {
        depotTransferCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, DepotTransferOrderListActivity.class);
                startActivity(intent);
            }
        });

        depotTransferControlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, DepotTransferControlListActivity.class);
                startActivity(intent);
            }
        });

        locationTransferCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // This card opens a detail activity directly rather than an order list.
                Intent intent = new Intent(context, LocationTransferDetailActivity.class);
                startActivity(intent);
            }
        });


        countingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, CountingOrderListActivity.class);
                startActivity(intent);
            }
        });

        wastageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, WastageOrderListActivity.class);
                startActivity(intent);
            }
        });

        barcodeInfoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The barcode detail dialog is opened here without a request code, so its result
                // is not delivered to this page.
                Intent intent = new Intent(context, BarcodeDetailDialogActivity.class);
                startActivity(intent);
            }
        });

        packetingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The packeting card opens PackingDetailActivity directly, with no order list in
                // between.
                Intent intent = new Intent(context, PackingDetailActivity.class);
                startActivity(intent);
            }
        });

        createLabelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The create label card opens a dialog activity directly.
                Intent intent = new Intent(context, CreateLabelDialogActivity.class);
                startActivity(intent);
            }
        });

        missingLabelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, MissingLabelOrderListActivity.class);
                startActivity(intent);
            }
        });

        lotNumberLinkCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The lot number link card opens the serial barcode lot number dialog.
                Intent intent = new Intent(context, SerialBarcodeLotNumberLinkDialogActivity.class);
                startActivity(intent);
            }
        });

        locationFeedingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The location feeding card opens its order list.
                Intent intent = new Intent(context, LocationFeedingOrderListActivity.class);
                startActivity(intent);
            }
        });

        priceInformationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The price information card opens PriceInformationActivity.
                Intent intent = new Intent(context, PriceInformationActivity.class);
                startActivity(intent);
            }
        });

    }
    /**
     * Each lookup expects its id in the inflated layout; an id that is not found leaves the field
     * null, and the later setOnClickListener call on it throws NullPointerException.
     */
    private void findViews() {
        gridLayout = rootView.findViewById(R.id.generalGridLayout);

        depotTransferCard=rootView.findViewById(R.id.depotTransferOrderCardView);
        depotTransferControlCard=rootView.findViewById(R.id.depotTransferControlCardView);
        locationTransferCard=rootView.findViewById(R.id.locationTransferCardView);
        countingCard=rootView.findViewById(R.id.countingOrderCardView);
        wastageCard=rootView.findViewById(R.id.wastageOrderCardView);
        packetingCard=rootView.findViewById(R.id.packetingCardView);
        createLabelCard=rootView.findViewById(R.id.createLabelCardView);
        missingLabelCard=rootView.findViewById(R.id.missingLabelCardView);
        barcodeInfoCard=rootView.findViewById(R.id.barcodeInfoCardView);
        packetingCard=rootView.findViewById(R.id.packetingCardView);
        lotNumberLinkCard=rootView.findViewById(R.id.lotNumberLinkCardView);
        locationFeedingCard=rootView.findViewById(R.id.locationFeedingCardView);
        priceInformationCard=rootView.findViewById(R.id.priceInformationCardView);

    }
}
