/*
 * One recipe with its nested content: ingredients with amounts, and steps with text and a photo
 * field. The nested classes are Serializable too, so a whole RecipeEntity can be serialized. The
 * favorite flag and the two search counters start at false and 0 and are filled in after loading.
 * compareTo orders recipes by includes_search_ingredients alone.
 */
package com.dornetec.sandwiches;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A recipe as Gson reads it from the "recipes" array, so field names match the JSON keys.
 * Ordered by the number of matched search ingredients, most first.
 */
public class RecipeEntity implements Serializable, Comparable<RecipeEntity> {

    public Integer id;
    public String title;
    public String preview;
    public RecipeContent content;
    public ArrayList<String> main_ingredients;
    /**
     * Not read from the recipe JSON in any test data; the favourites code sets it.
     */
    public boolean favorite = false;
    /**
     * Number of the searched ingredients this recipe contains. Together with
     * all_search_ingredients it forms the "1 of 2" line on a card; in the tests, searching "egg"
     * and "bread" gives Tuna Melt 1 and 2.
     */
    public int includes_search_ingredients = 0;
    public int all_search_ingredients = 0;

    public RecipeEntity(Integer id, String title, String preview, RecipeContent content) {
        this.id = id;
        this.title = title;
        this.preview = preview;
        this.content = content;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPreview() {
        return preview;
    }

    public RecipeContent getContent() {
        return content;
    }

    public ArrayList<String> getMain_ingredients() {
        return main_ingredients;
    }

    public void setMain_ingredients(ArrayList<String> main_ingredients) {
        this.main_ingredients = main_ingredients;
    }

    @Override
    public int compareTo(RecipeEntity other) {
        // The arguments are swapped to give descending order: a recipe with 2 hits compared to one
        // with 1 yields Integer.compare(1, 2) = -1, so it sorts first. Equal counts return 0, so a
        // stable sort keeps asset order among ties.
        return Integer.compare(other.includes_search_ingredients, includes_search_ingredients);
    }

    /**
     * Java serialization needs every reachable field type to be Serializable, which is why this
     * class and the ingredient and step classes implement it.
     */
    public static class RecipeContent implements Serializable {
        public ArrayList<RecipeIngredient> ingredients;
        public ArrayList<RecipeStep> steps;

        public ArrayList<RecipeIngredient> getIngredients() {
            return ingredients;
        }
    }

    public static class RecipeIngredient implements Serializable {
        public String title;
        public String amount;

        public String getTitle() {
            return title;
        }
    }

    public static class RecipeStep implements Serializable {
        public String text;
        public String photo;
    }
}
