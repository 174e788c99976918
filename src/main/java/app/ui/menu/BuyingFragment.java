/*
 * Builds the buying menu page. onCreateView inflates the layout, looks up the grid and two cards,
 * wires each card to start its list activity, and then rebuilds the grid from the permission set.
 * findViews must run first, because the other two steps dereference the fields it fills.
 * Permissions are read once per view creation, so a change to OrderSelectionState.permissions
 * shows only after the view is recreated.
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
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.Buying.BuyingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingReturn.BuyingReturnOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Menu page for buying: two cards, each shown only when its PermissionCodes value is in
 * OrderSelectionState.permissions.
 */
public class BuyingFragment extends Fragment {

    private View rootView;
    private Context context;
    private GridLayout gridLayout;

    private CardView buyingOrderCard,buyingReturnCard;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_buying, container, false);
        // The inflater's context is kept for the click listeners, which build their intents from
        // it.
        context=inflater.getContext();
        findViews();
        setClickListeners();
        addCards();
        return rootView;
    }

    private void addCards() {
        // Clearing first detaches the inflated children, so a card inflated inside the grid has no
        // parent when addView takes it, which addView requires. With an empty permission set the
        // grid stays empty.
        gridLayout.removeAllViews();
        if (OrderSelectionState.permissions.contains(PermissionCodes.buyingOrderCode)) {
            gridLayout.addView(buyingOrderCard);
        }

        if (OrderSelectionState.permissions.contains(PermissionCodes.buyingReturnCode)) {
            gridLayout.addView(buyingReturnCard);
        }
    }


    private void setClickListeners() {
        buyingOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, BuyingOrderListActivity.class);
                startActivity(intent);
            }
        });

        buyingReturnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                Intent intent = new Intent(context, BuyingReturnOrderListActivity.class);
                startActivity(intent);
            }
        });
    }
    private void findViews() {
        gridLayout = rootView.findViewById(R.id.buyingGridLayout);

        buyingOrderCard=rootView.findViewById(R.id.buyingOrderCardView);
        buyingReturnCard=rootView.findViewById(R.id.buyingReturnOrderCardView);
    }
}
