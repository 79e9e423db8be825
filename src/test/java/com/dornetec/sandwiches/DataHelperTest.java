/*
 * Robolectric tests of DataHelper against the packaged recipe asset. They cover case-insensitive
 * title filtering, data in a language that has no asset, ingredient hit counting with its
 * most-first order, and favourites written to SharedPreferences. Expected titles are given in
 * asset order, as in MainActivityTest.ALL. MyApplication.onCreate assigns lng again each time the
 * application is created.
 */
package com.dornetec.sandwiches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dornetec.sandwiches.utils.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reduces recipes to their titles so that both order and content can be checked with a single
     * assertEquals.
     */
    static List<String> titles(List<RecipeEntity> recipes) {
        ArrayList<String> titles = new ArrayList<>();
        for (RecipeEntity recipe : recipes) {
            titles.add(recipe.getTitle());
        }
        return titles;
    }

    @Test
    public void textFilterMatchesTitlesFromThreeCharacters() {
        // "TOAST" matches "Toastie" and "Toast" regardless of case. Results stay in asset order.
        assertEquals(Arrays.asList("Ham and Cheese Toastie", "Avocado Egg Toast"),
                titles(DataHelper.getRecipes(context, "TOAST", null)));
        // "bl" has only two characters, so no filter is applied and all six recipes come back,
        // even though "BLT" would match.
        assertEquals(MainActivityTest.ALL, titles(DataHelper.getRecipes(context, "bl", null)));
        // No recipe has id 99, so the lookup gives null rather than throwing.
        assertNull(DataHelper.getRecipeById(context, 99));
    }

    @Test
    public void unreadableRecipeDataGivesAnEmptyList() {
        // No data directory exists for "xx", so reading fails; the expected result is an empty
        // list, not an exception.
        MyApplication.lng = "xx";
        assertTrue(DataHelper.getRecipes(context, null, null).isEmpty());
    }

    @Test
    public void ingredientSearchCountsHitsAndSortsMostFirst() {
        List<RecipeEntity> found = DataHelper.getRecipes(context, null, new ArrayList<>(Arrays.asList("egg", "bread")));

        // Recipes with both hits come first (Egg Salad, then Avocado, in asset order). The one-hit
        // recipes follow in asset order: Club, Ham and Cheese, BLT, Tuna Melt. This is the
        // descending stable sort from RecipeEntity.compareTo.
        assertEquals(Arrays.asList("Egg Salad Sandwich", "Avocado Egg Toast", "Club Sandwich",
                "Ham and Cheese Toastie", "BLT", "Tuna Melt"), titles(found));
        assertEquals(2, found.get(0).includes_search_ingredients);
        assertEquals(1, found.get(5).includes_search_ingredients);
        assertEquals(2, found.get(5).all_search_ingredients);
    }

    @Test
    public void favouritesRoundTripThroughPreferences() {
        // Toggling 3, then 5, then 3 adds and removes 3, leaving only 5. It is stored as a JSON
        // string array under a key that names both the preferences file and the entry.
        DataHelper.toggleFavorite(3, context);
        DataHelper.toggleFavorite(5, context);
        DataHelper.toggleFavorite(3, context);
        String key = context.getString(R.string.preference_favorite_key);
        assertEquals("{\"favorites\":[\"5\"]}",
                context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null));

        // Clearing the cache forces getFavoriteList to read back from preferences, which proves
        // the write persisted; id 5 is Tuna Melt.
        MyApplication.getInstance().favorites = null;
        assertEquals(Arrays.asList(5), DataHelper.getFavoriteList(context));
        assertEquals(Arrays.asList("Tuna Melt"), titles(DataHelper.getFavoriteRecipes(context, null, null)));
    }
}
