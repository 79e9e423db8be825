/*
 * Builds a single recipe page in code by inflating small layouts and appending them to one
 * container in a fixed order: header with title and preview, ingredient list, numbered steps,
 * share button, an optional promotion for another app, and up to three similar recipes. The recipe
 * travels as a serialized argument set by newInstance and is read back in onCreate, and
 * onCreateView needs it to be present. Taps on share, promotion and similar recipes also report
 * analytics events, and a similar-recipe tap routes back through the host activity with the
 * similar flag set. The fade pair blocks window touches on fade-out and unblocks them when the
 * fade-in ends, and detaching shows an interstitial ad.
 */
package com.dornetec.sandwiches;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornetec.sandwiches.utils.AdHelper;
import com.dornetec.sandwiches.utils.DataHelper;
import com.dornetec.sandwiches.utils.FragmentLoaderAnimations;
import com.dornetec.sandwiches.utils.PromoAppEntity;
import com.dornetec.sandwiches.utils.ShareTask;
import com.yandex.metrica.YandexMetrica;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SingleItemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SingleItemFragment extends Fragment implements FragmentLoaderAnimations {

    public static final String TAG = "SingleItemFragment";

    // the fragment initialization parameter
    private static final String ARG_RECIPE = "recipeEntity";

    /**
     * Set only from the arguments in onCreate; onCreateView dereferences it without a null check.
     */
    private RecipeEntity recipeEntity;
    private OnFavoritesListener mListener;
    View currentView;
    /**
     * Written by onConfigurationChanged; any orientation other than portrait counts as landscape.
     */
    private boolean isLandscape = false;

    public SingleItemFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recipeEntity Recipe to show.
     * @return A new instance of fragment SingleItemFragment.
     */
    public static SingleItemFragment newInstance(RecipeEntity recipeEntity) {
        SingleItemFragment fragment = new SingleItemFragment();
        Bundle args = new Bundle();
        // Serialized into the bundle so the recipe can be restored with the arguments when the
        // fragment is recreated.
        args.putSerializable(ARG_RECIPE, recipeEntity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recipeEntity = (RecipeEntity) getArguments().getSerializable(ARG_RECIPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_item, container, false);

        // Prints the current time in milliseconds to standard output each time the view is built.
        System.out.println(System.currentTimeMillis());

        // Every section below is appended to this container, so the order of the addView calls is
        // the order on screen.
        ViewGroup layout = view.findViewById(R.id.single_container);

        LinearLayout item_header = (LinearLayout) View.inflate(getContext(), R.layout.single_page_header, null);
        TextView header = item_header.findViewById(R.id.page_title);

        header.setText(recipeEntity.title);

        AssetManager assetManager = getActivity().getAssets();
        Drawable img = null;
        // A missing preview asset is logged and leaves the header image empty, while the title
        // stays.
        try (InputStream stream = assetManager.open(recipeEntity.preview)) {
            img = Drawable.createFromStream(stream, null);
            ((ImageView) item_header.findViewById(R.id.page_main_view)).setImageDrawable(img);
        } catch (IOException e) {
            e.printStackTrace();
        }
        layout.addView(item_header);

        // One row per ingredient goes into the inner wrapper, then the whole block is added once.
        LinearLayout item_ingredients = (LinearLayout) View.inflate(getContext(), R.layout.single_page_ingredients, null);
        ViewGroup wrapper = item_ingredients.findViewById(R.id.ingredient_wrapper);

        for(RecipeEntity.RecipeIngredient ingredient : recipeEntity.content.ingredients) {
            LinearLayout ingredient_block = (LinearLayout) View.inflate(getContext(), R.layout.single_page_ingredient_item, null);
            TextView ingredient_title = ingredient_block.findViewById(R.id.ingredient_title);
            ingredient_title.setText(ingredient.title);
            TextView ingredient_amount = ingredient_block.findViewById(R.id.ingredient_amount);
            ingredient_amount.setText(ingredient.amount);
            wrapper.addView(ingredient_block);
        }
        layout.addView(item_ingredients);


        // Incremented before use, so the first step is labelled 1.
        int i = 0;
        for(RecipeEntity.RecipeStep step : recipeEntity.content.steps) {
            i++;
            LinearLayout step_item = (LinearLayout) View.inflate(getContext(), R.layout.single_page_step, null);
            TextView step_title = step_item.findViewById(R.id.step_title);
            step_title.setText(getString(R.string.step_title, i));
            TextView step_paragraph = step_item.findViewById(R.id.step_paragraph);
            step_paragraph.setText(step.text);

            // The img variable is reused for every image loaded on the page.
            try (InputStream stream = assetManager.open(step.photo)) {
                img = Drawable.createFromStream(stream, null);
                ((ImageView) step_item.findViewById(R.id.step_image)).setImageDrawable(img);
            } catch (IOException e) {
                e.printStackTrace();
                // A step without a readable photo loses its image view, so only the title and text
                // remain.
                step_item.removeView(step_item.findViewById(R.id.step_image));
            }

            layout.addView(step_item);
        }

        LinearLayout item_share = (LinearLayout) View.inflate(getContext(), R.layout.single_page_share_button, null);
        View share_button = item_share.findViewById(R.id.single_share_button);

        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new ShareTask for this recipe.
                new ShareTask(getContext(), recipeEntity).execute();
                YandexMetrica.reportEvent("share_recipe_click");
            }
        });

        layout.addView(item_share);

        // May return null, in which case the promotion block is left out.
        final PromoAppEntity promoAppEntity = DataHelper.getRandomPromoApp(getActivity());
        if (promoAppEntity != null) {
            LinearLayout cross_promo_item = (LinearLayout) View.inflate(getContext(), R.layout.single_page_cross_promo_block, null);
            TextView cross_promo_text = cross_promo_item.findViewById(R.id.cross_promo_text);
            cross_promo_text.setText(R.string.cross_promo_title);
            TextView cross_promo_app_title = cross_promo_item.findViewById(R.id.cross_promo_app_title);
            cross_promo_app_title.setText(promoAppEntity.getTitle());

            // The icon is read from the app's private files directory, under the promoted package
            // name plus ".png".
            try (FileInputStream in = new FileInputStream(getActivity().getFileStreamPath(promoAppEntity.getPkg() + ".png"))) {
                img = Drawable.createFromStream(in, null);
                ((ImageView) cross_promo_item.findViewById(R.id.cross_promo_image)).setImageDrawable(img);
            } catch (IOException e) {
                e.printStackTrace();
            }

            cross_promo_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tries the store app first through a market URI; if no activity can
                        // handle it, the catch below opens the same page as a web URL.
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoAppEntity.getPkg()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException anfe) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + promoAppEntity.getPkg()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    // The attribute string is a one-field JSON object holding the promoted package
                    // name.
                    YandexMetrica.reportEvent("cross_promo_click",
                            "{" +
                                    "\"target_app\":\""+ promoAppEntity.getPkg() + "\"" +
                            "}");
                }
            });

            layout.addView(cross_promo_item);
        }

        LinearLayout similar_entries = (LinearLayout) View.inflate(getContext(), R.layout.single_page_similar_layout, null);
        // Entries are filtered below, and only those that pass are counted toward the limit of
        // three.
        ArrayList<RecipeEntity> recipeEntities = DataHelper.getSimilarRecipes(recipeEntity);
        int amount = 0;

        if (recipeEntities != null && !recipeEntities.isEmpty()) {
            for(final RecipeEntity rcp : recipeEntities) {
                // The current recipe can appear in its own similar list and is skipped.
                if (rcp.id.equals(recipeEntity.id)) {
                    continue;
                }
                // Entries without main ingredients are skipped without counting toward the limit.
                if (rcp.main_ingredients != null) {
                    amount++;
                    LinearLayout similar_item = (LinearLayout) View.inflate(getContext(), R.layout.single_page_similar_block, null);
                    TextView similar_title = similar_item.findViewById(R.id.similar_recipe_title);
                    similar_title.setText(rcp.title);
                    TextView similar_ings = similar_item.findViewById(R.id.similar_recipe_ings);
                    // Joins the names with ", " and then cuts at the last comma; for example bread
                    // and ham give "bread, ham, ", which becomes "bread, ham".
                    StringBuilder builder = new StringBuilder();
                    for(String s : rcp.main_ingredients) {
                        builder.append(s).append(", ");
                    }
                    String ingredient_string = builder.toString();
                    similar_ings.setText(ingredient_string.substring(0, ingredient_string.lastIndexOf(",")));

                    try (InputStream stream = assetManager.open(rcp.preview)) {
                        img = Drawable.createFromStream(stream, null);
                        ((ImageView) similar_item.findViewById(R.id.similar_recipe_image)).setImageDrawable(img);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    similar_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).onListFragmentInteraction(DataHelper.getRecipeById(getActivity(), rcp.id), true);

                            YandexMetrica.reportEvent("similar_recipe_click");
                        }
                    });

                    similar_entries.addView(similar_item);

                    // Show at most three similar recipes
                    if (amount == 3) {
                        // Stops after the third shown entry.
                        break;
                    }
                }
            }
            // Added whenever the helper returned a non-empty list, even if every entry was
            // skipped.
            layout.addView(similar_entries);
        }

        // Kept for the fade methods, which animate this view and need onCreateView to have run
        // first.
        currentView = view;

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else {
            isLandscape = true;
        }
    }

    public void onButtonPressed() {
        // Forwards this recipe to the host activity only while the fragment is attached.
        if (mListener != null) {
            mListener.onFavoritesInteraction(recipeEntity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFavoritesListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFavoritesListener) {
            mListener = (OnFavoritesListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFavoritesListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // An interstitial ad is requested every time this page is detached.
        AdHelper.getInstance().showInterstitialAd();
    }

    @Override
    public void setFadeInLoading() {
        Animation fade_in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fade_in.setFillAfter(true);
        fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Re-enables touch input that setFadeOutLoading blocked, but only once the fade-in
                // has finished.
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
        // Touches stay blocked until a later setFadeInLoading call reaches the end of its
        // animation.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Animation fade_out  = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fade_out.setFillAfter(true);
        currentView.startAnimation(fade_out);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFavoritesListener {
        void onFavoritesInteraction(RecipeEntity rcp);
    }
}
