/*
 * Shows recipes from DataHelper in a staggered grid, either all recipes or only favorites,
 * optionally narrowed by a search term or a list of ingredients. Filters arrive through the
 * arguments bundle: setArguments reads them and may query at once, onCreate reads the favorite
 * flag and queries again, and onCreateView hands the resulting list to a RecipeViewAdapter
 * together with the host activity's listener. The column count follows the screen orientation,
 * both when the view is created and on later configuration changes. The two fade methods work as a
 * pair: fade-out blocks touches on the window, and fade-in unblocks them once its animation ends.
 */
package com.dornetec.sandwiches;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dornetec.sandwiches.utils.AdHelper;
import com.dornetec.sandwiches.utils.DataHelper;
import com.dornetec.sandwiches.utils.FragmentLoaderAnimations;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class RecipeFragment extends Fragment implements FragmentLoaderAnimations {

    public static final String TAG = "RecipeFragment";

    private static final String ARG_FAVORITE = "favorite";
    /**
     * Package-visible so other classes in the package can build a bundle that carries a search
     * term.
     */
    static final String ARG_SEARCH = "search";
    private static final String ARG_SEARCH_INGREDIENTS = "search_ingredients";
    private String search = null;
    /**
     * Filled by setArguments and passed to every DataHelper query; an empty list means no
     * ingredient filter.
     */
    private ArrayList<String> ingredients_for_search = new ArrayList<>();
    /**
     * Two columns in portrait and three in any other orientation; recomputed in onCreateView and
     * onConfigurationChanged.
     */
    private int mColumnCount = 2;
    private OnListFragmentInteractionListener mListener;
    private boolean mFavorite = false;
    ArrayList<RecipeEntity> recipes;
    RecipeViewAdapter adapter;
    View currentView;
    StaggeredGridLayoutManager manager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecipeFragment() {
    }

    @SuppressWarnings("unused")
    public static RecipeFragment newInstance(boolean favorite) {
        // Only the favorite flag is stored, so setArguments finds no search term and leaves search
        // null.
        RecipeFragment fragment = new RecipeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FAVORITE,favorite);
        fragment.setArguments(args);
        return fragment;
    }

    public static RecipeFragment newInstance(ArrayList<String> ingredients) {
        RecipeFragment fragment = new RecipeFragment();
        Bundle args = new Bundle();
        // A null or empty list stores no key, which leaves the ingredient filter off.
        if (ingredients != null && !ingredients.isEmpty()) {
            args.putStringArray(ARG_SEARCH_INGREDIENTS, ingredients.toArray(new String[]{}));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Read here rather than in setArguments, because newInstance calls setArguments before
            // the flag is known, while mFavorite still holds its default false.
            mFavorite = getArguments().getBoolean(ARG_FAVORITE);
        }
        // Uses whatever setArguments stored; when both are empty the query has no filter at all.
        if (mFavorite) {
            recipes = DataHelper.getFavoriteRecipes(getActivity(), search, ingredients_for_search);
        } else {
            recipes = DataHelper.getRecipes(getActivity(), search, ingredients_for_search);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipe_list, container, false);

        // Titles are set in order of priority, with each later one overriding the earlier: app
        // name, then favorites, then the search-results title.
        getActivity().setTitle(R.string.app_name);
        if (mFavorite) {
            getActivity().setTitle(R.string.menu_favorite);
        }

        AdHelper.getInstance().showBanner();

        int orientation = getResources().getConfiguration().orientation;
        // Check whether landscape or portrait
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mColumnCount = 2;
        } else {
            mColumnCount = 3;
        }

        if (search != null) {
            getActivity().setTitle(getString(R.string.search_results, search));
        }

        currentView = view;

        // Set the adapter
        if (view instanceof RecyclerView) {
            // The adapter is only attached when the layout root is itself the RecyclerView.
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            manager = new StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);
            // The adapter is given the same list instance that the queries filled, plus the
            // listener that onAttach set, since onAttach runs before onCreateView.
            adapter = new RecipeViewAdapter(recipes, mListener, context);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new SpacesItemDecoration(16));
        }
        return view;
    }

    @Override
    public void setFadeInLoading() {
        Animation fade_in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // Keeps the final alpha after the animation ends, so the view does not snap back.
        fade_in.setFillAfter(true);
        fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores touch input once the fade-in completes, undoing the flag that
                // setFadeOutLoading added.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        currentView.startAnimation(fade_in);
    }

    @Override
    public void setFadeOutLoading() {
        // Blocks touches for the whole window while the view fades out, so nothing can be tapped
        // mid-transition.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Animation fade_out  = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fade_out.setFillAfter(true);
        currentView.startAnimation(fade_out);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to the old activity.
        mListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mColumnCount = 2;
        } else {
            mColumnCount = 3;
        }
        // Changes the span count on the existing layout manager, so the grid lays out again
        // without a new adapter.
        manager.setSpanCount(mColumnCount);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        if (args != null) {
            // Taken before the fields are overwritten, so a search that is being cleared can be
            // detected below.
            boolean hadSearchBefore = search != null && !search.isEmpty();
            boolean hadIngredientsBefore = !ingredients_for_search.isEmpty();
            // A bundle without this key sets search back to null.
            search = args.getString(ARG_SEARCH);
            String[] ingredients_array = args.getStringArray(ARG_SEARCH_INGREDIENTS);
            if (ingredients_array != null && ingredients_array.length > 0) {
                // Appends to the list already held rather than replacing it.
                Collections.addAll(ingredients_for_search, ingredients_array);
            }

            // The search query passes null ingredients, so only the term filters the result.
            if (search != null) {
                if (mFavorite) {
                    recipes = DataHelper.getFavoriteRecipes(getActivity(), search, null);
                } else {
                    recipes = DataHelper.getRecipes(getActivity(), search, null);
                }
            } else if (hadSearchBefore) {
                if (mFavorite) {
                    recipes = DataHelper.getFavoriteRecipes(getActivity(), search, null);
                } else {
                    recipes = DataHelper.getRecipes(getActivity(), search, null);
                }
            }

            // Runs last, so when ingredients are present their result replaces any search result;
            // it is skipped while the fragment has no activity, and onCreate then does the query.
            if (!ingredients_for_search.isEmpty() && getActivity() != null) {
                if (mFavorite) {
                    recipes = DataHelper.getFavoriteRecipes(getActivity(), null, ingredients_for_search);
                } else {
                    recipes = DataHelper.getRecipes(getActivity(), null, ingredients_for_search);
                }
            }
        }
        // Stored only after parsing, so getArguments in onCreate returns this same bundle.
        super.setArguments(args);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(RecipeEntity item, boolean similar);
    }
}
