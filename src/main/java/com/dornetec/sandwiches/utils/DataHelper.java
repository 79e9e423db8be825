/*
 * Loads and caches the app's data: an encrypted, gzip-compressed recipe asset, the user's favorite
 * recipe ids in SharedPreferences, and the cross-promotion app list that PromoAppLoaderTask saves
 * in preferences. Decoded data is kept in fields of the MyApplication singleton, so a loader reads
 * storage only while its cache is null or empty, and later calls reuse the same lists and objects.
 * getRecipes is the main entry point: it fills the cache, refreshes each recipe's favorite flag
 * and search counters, then filters by a text query or by an ingredient list. Lookups of favorite
 * and similar recipes work on those same cached lists.
 */
package com.dornetec.sandwiches.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dornetec.sandwiches.MyApplication;
import com.dornetec.sandwiches.R;
import com.dornetec.sandwiches.RecipeEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper {

    private static final String recipesFileName = "recipe.json";
    /**
     * Its bytes become the AES key in generateKey, and AES accepts only 16-, 24- or 32-byte keys,
     * so the byte length of this string must be one of those.
     */
    private static final String pass = "PLACEHOLDER_KEY_";
    private static final String promoAppsFileName = "cross_promo/apps.json";

    /**
     * Returns the asset text decoded as UTF-8, or null when it cannot be read. With crypted set,
     * the bytes are AES-decrypted and then gunzipped; otherwise fileName is read as plain text.
     */
    private static String loadJSONFromAsset(Context context, String fileName, boolean crypted) {
        String json = null;
        try {
            if (crypted) {
                // In the encrypted branch the asset is chosen by the current language code under
                // data/, not by fileName.
                byte[] fileBytes = IOUtils.readInputStreamFully(context.getAssets().open("data/" + MyApplication.lng));
                byte[] decodedBytes = decryptFile(fileBytes, generateKey());
                // The decrypted bytes are a gzip stream, so they must be decompressed before being
                // decoded as text.
                ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
                GZIPInputStream gzipInputStream = new GZIPInputStream(bais);
                byte[] content = IOUtils.readInputStreamFully(gzipInputStream);
                json = new String(content, "UTF-8");
            } else {
                byte[] fileBytes = IOUtils.readInputStreamFully(context.getAssets().open(fileName));
                json = new String(fileBytes, "UTF-8");
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            // Gzip format errors are also IOExceptions, so a wrong or corrupt stream ends here
            // with null.
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        // Crypto exceptions fall through to this line with json still null, so the caller gets
        // null in that case as well.
        return json;
    }

    /**
     * Returns all recipes, those matching filter, or those sharing searchIngredients, with filter
     * taking precedence. A filter counts only when it is empty or at least 3 characters long; a
     * shorter non-empty filter is ignored and searchIngredients is tried instead. When a search
     * matches nothing, the full list is returned rather than an empty one.
     */
    public static ArrayList<RecipeEntity> getRecipes(Context context, String filter, ArrayList<String> searchIngredients) {
        ArrayList<RecipeEntity> recipes = new ArrayList<>();
        ArrayList<String> ingredients = new ArrayList<>();
        // The cached list object itself is returned to callers and shared between them. An empty
        // cache is treated as not loaded, so the asset is read again.
        if (MyApplication.getInstance().recipes != null && !MyApplication.getInstance().recipes.isEmpty()) {
            recipes = MyApplication.getInstance().recipes;
        } else {
            try {
                String json = loadJSONFromAsset(context, recipesFileName, true);
                // Data that could not be read or decrypted is handled like data that does not parse.
                if (json == null) throw new JSONException("Recipe data could not be read");
                JSONObject obj = new JSONObject(json);
                JSONArray recipesJSONArray = obj.getJSONArray("recipes");
                Gson gson = new Gson();
                for (int i = 0; i < recipesJSONArray.length(); i++) {
                    // Each entry is turned back into a string so that Gson can map it onto
                    // RecipeEntity.
                    RecipeEntity recipe = gson.fromJson(recipesJSONArray.getJSONObject(i).toString(), RecipeEntity.class);
                    recipes.add(recipe);
                }
                // A parse error here or later keeps the recipes already added and leaves
                // ingredients empty or partial. Both are still cached below.
                JSONArray ingredientsArray = obj.getJSONArray("ingredients");
                for (int i = 0; i < ingredientsArray.length(); i++) {
                    ingredients.add(ingredientsArray.getString(i));
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty list is cached too, but it fails the check above, so the next call tries
            // the asset again.
            MyApplication.getInstance().recipes = recipes;
            MyApplication.getInstance().ingredients = ingredients;
        }
        // The counters are reset on every call because the cached objects are shared, and an
        // earlier ingredient search leaves its counts on them. favorite is refreshed from the
        // stored ids.
        for (RecipeEntity recipe : recipes) {
            recipe.includes_search_ingredients = 0;
            recipe.all_search_ingredients = 0;
            recipe.favorite = isFavorite(recipe.getId(), context);
        }

        // An empty filter is contained in every title, so all recipes match. A filter of "ch"
        // skips this branch, while "che" keeps recipes whose title or any ingredient title
        // contains it, ignoring case.
        if (filter != null && (filter.isEmpty() || filter.length() >= 3)) {
            ArrayList<RecipeEntity> newRecipes = new ArrayList<>();
            for (RecipeEntity recipe : recipes) {
                if (recipe.getTitle().toLowerCase().contains(filter.toLowerCase())) {
                    newRecipes.add(recipe);
                } else {
                    for (RecipeEntity.RecipeIngredient ingredient : recipe.getContent().getIngredients()) {
                        if (ingredient.getTitle().toLowerCase().contains(filter.toLowerCase())) {
                            newRecipes.add(recipe);
                            break;
                        }
                    }
                }
            }
            // If nothing matched, the whole cached list is returned instead of an empty result.
            return (newRecipes.isEmpty()) ? recipes : newRecipes;
        } else if (searchIngredients != null && !searchIngredients.isEmpty()) {
            ArrayList<RecipeEntity> newRecipes = new ArrayList<>();
            for (RecipeEntity recipe : recipes) {
                // i counts hits across all search terms, and one term can hit several ingredients.
                // For ["egg","ham"] against main ingredients ["eggs","ham","egg yolk"], "egg" hits
                // twice and "ham" once, so i is 3 and all_search_ingredients is 2.
                int i = 0;
                for (String ingredient : searchIngredients) {
                    // Recipes without main_ingredients are matched against the titles of their
                    // full ingredient list instead.
                    if (recipe.getMain_ingredients() != null) {
                        for (String mainIngredient : recipe.getMain_ingredients()) {
                            if (mainIngredient.toLowerCase().contains(ingredient.toLowerCase())) {
                                i++;
                            }
                        }
                    } else {
                        for (RecipeEntity.RecipeIngredient recipeIngredient : recipe.getContent().getIngredients()) {
                            if (recipeIngredient.getTitle().toLowerCase().contains(ingredient.toLowerCase())) {
                                i++;
                            }
                        }
                    }
                }
                if (i > 0) {
                    recipe.includes_search_ingredients = i;
                    recipe.all_search_ingredients = searchIngredients.size();
                    newRecipes.add(recipe);
                }
            }

            if (newRecipes.isEmpty()) {
                return recipes;
            } else {
                // Matches are ordered by RecipeEntity's natural ordering; the counters set above
                // are on the objects being sorted.
                Collections.sort(newRecipes);
                return newRecipes;
            }
        }

        return recipes;
    }

    /**
     * Loads the recipes through getRecipes without a search if needed, then returns the first
     * recipe whose id equals id, or null if none does.
     */
    public static RecipeEntity getRecipeById(Context context, int id) {
        ArrayList<RecipeEntity> recipes = getRecipes(context, null, null);
        for (RecipeEntity recipe : recipes) {
            if (recipe.getId().equals(id)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Uses only the cached recipes and never loads them. Returns null when the cache is null or
     * empty, when the selected recipe has no main ingredients, or when nothing matches. The
     * selected recipe is not excluded, so if it is in the cache it matches itself.
     */
    public static ArrayList<RecipeEntity> getSimilarRecipes(RecipeEntity selectedRecipe) {
        ArrayList<RecipeEntity> recipes = MyApplication.getInstance().recipes;
        ArrayList<RecipeEntity> similarRecipes = new ArrayList<>();
        if (recipes != null && !recipes.isEmpty() && selectedRecipe.getMain_ingredients() != null && !selectedRecipe.getMain_ingredients().isEmpty()) {
            for (RecipeEntity source : recipes) {
                int i = 0;
                // A new RecipeEntity is built per recipe so the counters set below do not
                // overwrite those on the shared cached objects.
                RecipeEntity recipe = new RecipeEntity(source.getId(), source.getTitle(), source.getPreview(), source.getContent());
                recipe.setMain_ingredients(source.getMain_ingredients());
                for (String ingredient : selectedRecipe.getMain_ingredients()) {
                    if (recipe.getMain_ingredients() != null) {
                        for (String mainIngredient : recipe.getMain_ingredients()) {
                            if (mainIngredient.toLowerCase().contains(ingredient.toLowerCase())) {
                                i++;
                            }
                        }
                    } else {
                        for (RecipeEntity.RecipeIngredient recipeIngredient : recipe.getContent().getIngredients()) {
                            if (recipeIngredient.getTitle().toLowerCase().contains(ingredient.toLowerCase())) {
                                i++;
                            }
                        }
                    }
                }
                if (i > 0) {
                    recipe.includes_search_ingredients = i;
                    recipe.all_search_ingredients = selectedRecipe.getMain_ingredients().size();
                    similarRecipes.add(recipe);
                }

                // The loop stops once a sixth match is added, so at most 6 recipes come back,
                // taken in cache order; the shuffle only randomizes their order.
                if (similarRecipes.size() > 5) break;
            }
        }

        if (similarRecipes.isEmpty()) return null;

        Collections.shuffle(similarRecipes);
        return similarRecipes;
    }

    /**
     * Runs the same search as getRecipes and keeps only the favorites. A search that matches
     * nothing falls back to the full list there, so it yields all favorites here. With no stored
     * favorites the result is a new empty list.
     */
    public static ArrayList<RecipeEntity> getFavoriteRecipes(Context context, String filter, ArrayList<String> searchIngredients) {
        System.out.println(System.currentTimeMillis());
        ArrayList<RecipeEntity> allRecipes = getRecipes(context, filter, searchIngredients);
        ArrayList<Integer> favoriteList = getFavoriteList(context);
        if (favoriteList.isEmpty()) return new ArrayList<>();

        ArrayList<RecipeEntity> recipes = new ArrayList<>();
        for (RecipeEntity recipe : allRecipes) {
            // Either test is enough, since getRecipes set favorite from this same id list.
            if (recipe.favorite || favoriteList.contains(recipe.getId())) {
                recipes.add(recipe);
            }
        }
        System.out.println(System.currentTimeMillis());
        return recipes;
    }

    /**
     * Adds recipeId if absent and removes it if present, updates the cache, and writes the whole
     * list back as JSON to the preferences file named by the favorite key, under that same key.
     */
    public static void toggleFavorite(int recipeId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_favorite_key), Context.MODE_PRIVATE);

        ArrayList<Integer> favoriteList = getFavoriteList(context);
        if (!favoriteList.isEmpty()) {
            int index = -1;
            for (int i = 0; i < favoriteList.size(); i++) {
                // The Integer is unboxed here, so this compares values, not references.
                if (favoriteList.get(i) == recipeId) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                // index is an int, so this removes by position, not by value.
                favoriteList.remove(index);
            } else {
                favoriteList.add(recipeId);
            }
        } else {
            favoriteList.add(recipeId);
        }
        // getFavoriteList may return the cached list itself, already changed above; this line also
        // covers a freshly built list.
        MyApplication.getInstance().favorites = favoriteList;

        JSONObject favoriteRecipesJSON = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (Integer recipe : favoriteList) {
                // Ids are stored as strings, for example {"favorites":["4","17"]}, and
                // getFavoriteList parses them back to Integers.
                jsonArray.put(Integer.toString(recipe));
            }
            favoriteRecipesJSON.put("favorites", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String prefs = favoriteRecipesJSON.toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_favorite_key), prefs);
        // apply writes in the background; the cache already holds the new list, so reads in this
        // process see it at once.
        editor.apply();

    }

    /**
     * An empty cached list counts as not loaded, so once the last favorite is removed each call
     * reads preferences again. The default "{}" has no favorites array, so getJSONArray throws and
     * the catch returns an empty list.
     */
    public static ArrayList<Integer> getFavoriteList(Context context) {
        if (MyApplication.getInstance().favorites != null && !MyApplication.getInstance().favorites.isEmpty()) {
            return MyApplication.getInstance().favorites;
        }
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_favorite_key), Context.MODE_PRIVATE);
        String prefs = preferences.getString(context.getString(R.string.preference_favorite_key), "{}");

        ArrayList<Integer> favorites = new ArrayList<>();
        Gson gson = new Gson();
        try {
            JSONObject favoriteRecipesJSON = new JSONObject(prefs);
            JSONArray jsonArray = favoriteRecipesJSON.getJSONArray("favorites");

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    favorites.add(gson.fromJson(jsonArray.getString(i), Integer.class));
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing key, returns a new empty list that is not cached.
            return new ArrayList<>();
        }

        MyApplication.getInstance().favorites = favorites;
        return favorites;
    }

    public static boolean isFavorite(int recipeId, Context context) {
        ArrayList<Integer> favoriteList = getFavoriteList(context);
        if (!favoriteList.isEmpty()) {
            for (int i = 0; i < favoriteList.size(); i++) {
                if (favoriteList.get(i) == recipeId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whatever the last asset load in getRecipes stored; context is not used.
     */
    public static ArrayList<String> getIngredients(Context context) {

        return MyApplication.getInstance().ingredients;
    }

    public static SecretKey generateKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // getBytes uses the platform default charset to turn the string into key bytes.
        return new SecretKeySpec(pass.getBytes(), "AES");
    }

    public static byte[] decryptFile(byte[] encrypted, SecretKey key)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException {
        // Decrypts with AES in ECB mode and PKCS5 padding, with no IV. A wrong key or corrupt data
        // usually ends in BadPaddingException, which loadJSONFromAsset turns into null.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(encrypted);
    }

    /**
     * Reads the JSON that PromoAppLoaderTask saved under crosspromo_json. getPreferences uses a
     * file named after the Activity class, so context must be an Activity of the class that ran
     * the task. Apps whose package is already installed are dropped, and the result is cached.
     */
    public static ArrayList<PromoAppEntity> getPromoApps(Context context) {
        ArrayList<PromoAppEntity> promoApps = new ArrayList<>();
        if (MyApplication.getInstance().promoApps != null && !MyApplication.getInstance().promoApps.isEmpty()) {
            return MyApplication.getInstance().promoApps;
        } else {
            try {
                SharedPreferences preferences = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
                // Before the task has saved anything, "{}" has no apps array; the JSONException is
                // caught and an empty list is cached, which the check above treats as not loaded.
                String json = preferences.getString("crosspromo_json", "{}");

                JSONObject obj = new JSONObject(json);
                JSONArray appsJSONArray = obj.getJSONArray("apps");
                Gson gson = new Gson();
                PackageManager pm = context.getPackageManager();
                for (int i = 0; i < appsJSONArray.length(); i++) {
                    PromoAppEntity app = gson.fromJson(appsJSONArray.getJSONObject(i).toString(), PromoAppEntity.class);
                    boolean installed = true;
                    try {
                        // getPackageInfo throws NameNotFoundException for a package that is not
                        // installed; only those apps are kept.
                        pm.getPackageInfo(app.getPkg(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        installed = false;
                    }
                    if (!installed) {
                        promoApps.add(app);
                    }

                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // PromoAppLoaderTask also replaces this cache after each successful download.
            MyApplication.getInstance().promoApps = promoApps;
        }

        return promoApps;
    }

    public static PromoAppEntity getRandomPromoApp(Context context) {
        ArrayList<PromoAppEntity> list = getPromoApps(context);
        if (list.isEmpty()) return null;
        // Picks an entry uniformly at random; with an empty list it returns null before nextInt
        // would reject a bound of 0.
        return list.get((new Random()).nextInt(list.size()));
    }

    public static RecipeEntity copyRecipe(RecipeEntity recipe) {
        Gson gson = new Gson();
        // Makes a deep copy through a Gson round trip, so lists inside the copy are new objects,
        // not shared with the source.
        return gson.fromJson(gson.toJson(recipe), RecipeEntity.class);
    }
}
