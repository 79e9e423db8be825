/*
 * Builds a multiple-choice list from DataHelper's ingredient names and, when the search button is
 * tapped, passes the ticked names to the host activity through
 * OnSearchFragmentInteractionListener. The host is captured in onAttach, which throws for any
 * context that does not implement the interface, and is cleared in onDetach. Because it can be
 * cleared, the click handler checks for null before calling it. Each time the view is built, the
 * banner is hidden through AdHelper before the list is filled.
 */
package com.dornetec.sandwiches;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dornetec.sandwiches.utils.AdHelper;
import com.dornetec.sandwiches.utils.DataHelper;

import java.util.ArrayList;

/**
 * Lists the data's ingredients to choose from; the search button hands the chosen names to the
 * {@link OnSearchFragmentInteractionListener}. The banner stays hidden on this screen.
 */
public class IngredientSearchFragment extends Fragment {

    public static final String TAG = "IngredientSearchFragment";

    private OnSearchFragmentInteractionListener mListener;

    public IngredientSearchFragment() {
    }

    public static IngredientSearchFragment newInstance() {
        return new IngredientSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ingredient_search, container, false);

        // Runs on every view creation, so returning to this screen hides the banner again; the
        // activity tests expect adBannerView to be GONE here.
        AdHelper.getInstance().hideBanner();

        // This one list is both the adapter's data and the lookup used on click, so a ListView
        // position is always the same index in ingredients.
        final ArrayList<String> ingredients = DataHelper.getIngredients(getActivity());
        final ListView list = view.findViewById(R.id.ingredient_list);
        list.setAdapter(new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_list_item_multiple_choice, ingredients));

        view.findViewById(R.id.ingredient_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> names = new ArrayList<>();
                // Positions that were never ticked read as false in the SparseBooleanArray, so
                // only ticked rows are added. Names come out in list order, not tick order:
                // ticking "ham" and then "cheese" still sends them in the order they appear in
                // ingredients. With nothing ticked, an empty list is sent.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < ingredients.size(); i++) {
                    if (checked.get(i)) {
                        names.add(ingredients.get(i));
                    }
                }
                // mListener is null between onDetach and the next onAttach, so a late click is
                // dropped instead of reaching a detached activity.
                if (mListener != null) {
                    mListener.onSearchListener(names);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host that cannot receive the search result never gets as far
        // as showing the list.
        if (context instanceof OnSearchFragmentInteractionListener) {
            mListener = (OnSearchFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once detached; the null check in the click handler
        // relies on this.
        mListener = null;
    }

    /**
     * Receives the ticked ingredient names, which may be an empty list.
     */
    public interface OnSearchFragmentInteractionListener {
        void onSearchListener(ArrayList<String> names);
    }
}
