/*
 * Robolectric tests that drive MainActivity through its real views. They cover the recipe grid,
 * the detail page, the drawer items, text and ingredient search, favourites, the rate and feedback
 * dialogs, back handling, the recipeId extra, the banner, and configuration changes. The static
 * helpers are also used by AppLauncher and WebServicesTest. launch sets an activity up and then
 * calls settle, which idles the main looper so posted work and fragment transactions finish before
 * any assertion. The card helpers read only the RecyclerView's attached children, so they see only
 * the cards that are currently laid out.
 */
package com.dornetec.sandwiches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetec.sandwiches.utils.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The unfiltered list in asset order. Ids used elsewhere in the tests: Club Sandwich 1, Ham
     * and Cheese Toastie 2, BLT 3, Tuna Melt 5.
     */
    static final ArrayList<String> ALL = new ArrayList<>(Arrays.asList("Club Sandwich",
            "Ham and Cheese Toastie", "BLT", "Egg Salad Sandwich", "Tuna Melt", "Avocado Egg Toast"));

    static MainActivity launch() {
        return launch(Robolectric.buildActivity(MainActivity.class));
    }

    static MainActivity launch(ActivityController<MainActivity> controller) {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the looper is idled.
        MainActivity activity = controller.setup().get();
        settle();
        return activity;
    }

    static void settle() {
        // Runs the main-looper tasks that fall due within one second of simulated time, which
        // covers posted and short-delayed UI work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the background tasks run while the main looper settles, until done or 20 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, which is 20 s. The real sleep lets background threads
        // progress, and settle then delivers their results on the main looper. The final assert
        // fails the test if the condition never became true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    static ArrayList<String> cardTexts(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.list);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // A hidden text is recorded as null instead of being skipped, so the list keeps one
            // entry per card and its positions match the child indexes.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    static ArrayList<String> cardTitles(MainActivity activity) {
        // The card title lives in recipe_list_preview_text.
        return cardTexts(activity, R.id.recipe_list_preview_text);
    }

    static View card(MainActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.list);
        // If the title is not on screen, indexOf gives -1; getChildAt(-1) then gives null, and
        // callers such as open fail on it.
        return list.getChildAt(cardTitles(activity).indexOf(title));
    }

    static void open(MainActivity activity, String title) {
        card(activity, title).performClick();
        settle();
    }

    static void drawer(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fires the drawer item as a tap would, without opening the drawer first.
        nav.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    static int favouriteIcon(MainActivity activity) {
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        // Reads which drawable resource the button's icon was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    static ArrayList<String> texts(View root, int id) {
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<View> views = new ArrayList<>();
        collect(root, id, views);
        for (View view : views) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * Walks the tree depth-first, adding each view before its children, so texts() returns matches
     * in layout order.
     */
    static void collect(View view, int id, ArrayList<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void startShowsTheRecipesFromTheAssetAndCountsTheLaunch() {
        MainActivity activity = launch();

        assertEquals("Sandwich Recipes", activity.getTitle().toString());
        assertEquals(ALL, cardTitles(activity));
        // The launch counter lives in the activity's own preferences and is 1 after the first
        // start.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("launchCount", 0));
    }

    @Test
    public void openRecipeShowsTheDetailAndUpOrBackReturnToTheList() {
        MainActivity activity = launch();
        open(activity, "BLT");

        View detail = activity.findViewById(R.id.single_container);
        assertEquals("BLT", activity.getTitle().toString());
        assertEquals(Arrays.asList("BLT"), texts(detail, R.id.page_title));
        assertEquals(Arrays.asList("Bread", "Bacon", "Lettuce", "Tomato", "Mayonnaise"), texts(detail, R.id.ingredient_title));
        assertEquals(Arrays.asList("2 slices", "4 rashers", "2 leaves", "3 slices", "1 tbsp"), texts(detail, R.id.ingredient_amount));
        assertEquals(Arrays.asList("Step 1", "Step 2"), texts(detail, R.id.step_title));
        ArrayList<View> stepImages = new ArrayList<>();
        collect(detail, R.id.step_image, stepImages);
        // BLT has two steps but only one step_image view in the tree.
        assertEquals(1, stepImages.size());
        assertNotNull(detail.findViewById(R.id.single_share_button));
        ArrayList<String> similar = texts(detail, R.id.similar_recipe_title);
        // Three similar recipes are shown, and the one already open is never among them.
        assertEquals(3, similar.size());
        assertFalse(similar.contains("BLT"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // Up and Back must both return to the full list; the favourite button is visible only on
        // the detail page.
        activity.onSupportNavigateUp();
        settle();
        assertEquals(ALL, cardTitles(activity));
        assertEquals("Sandwich Recipes", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.fab).getVisibility() != View.VISIBLE);

        open(activity, "Tuna Melt");
        activity.onBackPressed();
        settle();
        assertEquals(ALL, cardTitles(activity));
        // Back from a detail page returns to the list and does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void favouriteTogglesTheIconAndMarksTheCardAcrossLaunches() {
        MainActivity activity = launch();
        open(activity, "Club Sandwich");
        // An empty-heart icon means not a favourite; a tap switches it to the filled heart and
        // marks the card on the list.
        assertEquals(R.drawable.ic_favorite_border_white, favouriteIcon(activity));

        activity.findViewById(R.id.fab).performClick();
        settle();
        assertEquals(R.drawable.ic_favorite_white, favouriteIcon(activity));
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, card(activity, "Club Sandwich").findViewById(R.id.favorite_item).getVisibility());
        assertEquals(View.GONE, card(activity, "BLT").findViewById(R.id.favorite_item).getVisibility());

        // With the cache cleared, the second activity must learn the favourite from preferences;
        // tapping again removes it, and Club Sandwich has id 1.
        MyApplication.getInstance().favorites = null;
        MainActivity again = launch();
        open(again, "Club Sandwich");
        assertEquals(R.drawable.ic_favorite_white, favouriteIcon(again));
        again.findViewById(R.id.fab).performClick();
        settle();
        assertEquals(R.drawable.ic_favorite_border_white, favouriteIcon(again));
        assertFalse(DataHelper.isFavorite(1, again));
    }

    @Test
    public void drawerShowsFavouritesThenAllRecipes() {
        MainActivity activity = launch();
        // Marks id 2, Ham and Cheese Toastie, directly, so the favourites list must show only that
        // card.
        DataHelper.toggleFavorite(2, activity);

        drawer(activity, R.id.nav_favorite);
        assertEquals("Favourites", activity.getTitle().toString());
        assertEquals(Arrays.asList("Ham and Cheese Toastie"), cardTitles(activity));

        drawer(activity, R.id.nav_gallery);
        assertEquals("Sandwich Recipes", activity.getTitle().toString());
        assertEquals(ALL, cardTitles(activity));
    }

    @Test
    public void textSearchFiltersByTitleOrIngredientAndClearingRestores() throws Exception {
        final MainActivity activity = launch();
        // The SearchView exists only once the action view is expanded.
        activity.searchItem.expandActionView();
        final SearchView searchView = (SearchView) activity.searchItem.getActionView();

        // Submitting applies the filter asynchronously, so the test waits for the title to change.
        // "bacon" is in no title, so the two cards are found by ingredient.
        searchView.setQuery("bacon", true);
        waitFor(() -> activity.getTitle().toString().equals("Search: bacon"));
        assertEquals(Arrays.asList("Club Sandwich", "BLT"), cardTitles(activity));

        searchView.setQuery("nothing like it", true);
        waitFor(() -> activity.getTitle().toString().equals("Search: nothing like it"));
        // A query with no matches still shows the search title, but with every recipe listed.
        assertEquals(ALL, cardTitles(activity));

        // Clearing the query without submitting restores the list and the normal title.
        searchView.setQuery("", false);
        waitFor(() -> activity.getTitle().toString().equals("Sandwich Recipes"));
        assertEquals(ALL, cardTitles(activity));
    }

    @Test
    public void ingredientSearchShowsMostMatchesFirstWithEntries() {
        MainActivity activity = launch();
        drawer(activity, R.id.nav_search);

        ListView list = activity.findViewById(R.id.ingredient_list);
        // The list's row count equals the application's cached ingredients, so indexOf in that
        // cache gives the row position to tick.
        assertEquals(MyApplication.getInstance().ingredients.size(), list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.adBannerView).getVisibility());
        list.setItemChecked(MyApplication.getInstance().ingredients.indexOf("cheese"), true);
        list.setItemChecked(MyApplication.getInstance().ingredients.indexOf("ham"), true);
        activity.findViewById(R.id.ingredient_search_button).performClick();
        settle();

        // Ham and Cheese Toastie has both ingredients and shows "2 of 2"; Tuna Melt has only
        // cheese and shows "1 of 2". Recipes with no hits are not listed.
        assertEquals(Arrays.asList("Ham and Cheese Toastie", "Tuna Melt"), cardTitles(activity));
        assertEquals(Arrays.asList("2 of 2", "1 of 2"), cardTexts(activity, R.id.recipe_list_preview_text_entries));

        // A search with nothing ticked falls back to the full list.
        drawer(activity, R.id.nav_search);
        activity.findViewById(R.id.ingredient_search_button).performClick();
        settle();
        assertEquals(ALL, cardTitles(activity));
    }

    @Test
    public void aReusedCardShowsTheEntriesLineAgain() {
        MainActivity activity = launch();
        // Tuna Melt found by searching "tuna" alone carries counts of 1 and 1; Club Sandwich
        // fetched by id carries none.
        RecipeEntity club = DataHelper.getRecipeById(activity, 1);
        RecipeEntity tuna = DataHelper.getRecipes(activity, null, new ArrayList<>(Arrays.asList("tuna"))).get(0);
        RecipeViewAdapter adapter = new RecipeViewAdapter(new ArrayList<>(Arrays.asList(club, tuna)), activity, activity);
        // A single holder is bound twice, as a recycled card would be.
        RecipeViewAdapter.MasonryView holder = adapter.onCreateViewHolder((ViewGroup) activity.findViewById(R.id.list), 0);

        adapter.onBindViewHolder(holder, 0);
        // Without search counts the entries line is hidden; rebinding with counts must make it
        // visible again and show "1 of 1".
        assertEquals(View.GONE, holder.entries.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.entries.getVisibility());
        assertEquals("1 of 1", holder.entries.getText().toString());
    }

    @Test
    public void similarRecipeReplacesTheCurrentDetail() {
        MainActivity activity = launch();
        open(activity, "Club Sandwich");
        View detail = activity.findViewById(R.id.single_container);
        ArrayList<View> blocks = new ArrayList<>();
        collect(detail, R.id.similar_recipe_title, blocks);
        String similar = ((TextView) blocks.get(0)).getText().toString();

        ((View) blocks.get(0).getParent().getParent()).performClick();
        settle();
        assertEquals(similar, activity.getTitle().toString());
        // Only one page title exists after the click, and one Back returns to the list, so the
        // similar recipe replaced the detail page instead of stacking on it.
        assertEquals(Arrays.asList(similar), texts(activity.findViewById(R.id.single_container), R.id.page_title));

        activity.onBackPressed();
        settle();
        assertEquals(ALL, cardTitles(activity));
    }

    @Test
    public void rateUsOpensTheStoreOrTheWebPage() {
        MainActivity activity = launch();
        drawer(activity, R.id.nav_rate_us);
        // With activity checking off, startActivity records the intent even if nothing resolves,
        // so the market: link is seen first.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.dornetec.sandwiches", market.getDataString());

        // With checking on, only intents with a resolver can start. Registering just the web page
        // makes the market: attempt fail, so the activity falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dornetec.sandwiches")),
                new ResolveInfo());
        drawer(activity, R.id.nav_rate_us);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.dornetec.sandwiches", web.getDataString());
    }

    static SharedPreferences activityPreferences() {
        // Activity.getPreferences uses a file named after the activity class, so the test can edit
        // the same values before a launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Launches, opens a recipe and returns the rate dialog when it shows. */
    static Dialog rateDialogOnOpen() {
        // Every call builds a new activity, so each call also adds one to launchCount.
        open(launch(), "BLT");
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void rateDialogShowsFromTheFourthLaunchAndRemembersEachChoice() {
        // Seeded at 2, this launch makes 3 and shows no dialog; the next makes 4 and shows it.
        activityPreferences().edit().putInt("launchCount", 2).commit();
        assertNull(rateDialogOnOpen());

        rateDialogOnOpen().findViewById(R.id.rate_dialog_button_later).performClick();
        // After "later", the next launch shows nothing. Backdating the last showing by three days
        // brings the dialog back.
        assertTrue(activityPreferences().getBoolean("rateLater", false));
        assertNull(rateDialogOnOpen());

        activityPreferences().edit().putLong("rateDialogLastShown", System.currentTimeMillis() - 3L * 24 * 3600 * 1000).commit();
        rateDialogOnOpen().findViewById(R.id.rate_dialog_button_never).performClick();
        assertTrue(activityPreferences().getBoolean("neverShowRateDialog", false));
        assertNull(rateDialogOnOpen());

        // Resetting "never" and the last-shown time lets the dialog return, so the "rate" branch
        // can be checked. That branch opens the store and records rateDone, after which no dialog
        // appears.
        activityPreferences().edit().putBoolean("neverShowRateDialog", false).putLong("rateDialogLastShown", 0).commit();
        rateDialogOnOpen().findViewById(R.id.rate_dialog_button_rate).performClick();
        assertEquals("market://details?id=com.dornetec.sandwiches",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(activityPreferences().getBoolean("rateDone", false));
        assertNull(rateDialogOnOpen());
    }

    @Test
    public void feedbackSendsTheTypedText() {
        MainActivity activity = launch();
        drawer(activity, R.id.nav_send);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txtMessage)).setText("More toasties please");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // The typed text becomes EXTRA_TEXT of a send intent, wrapped in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("More toasties please", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backOnTheListAsksOnceThenLeaves() {
        MainActivity activity = launch();
        activity.onBackPressed();
        settle();
        // The first Back on the list only shows a snackbar; the second finishes the activity.
        assertEquals(Arrays.asList("Press back again to exit"), texts(activity.getWindow().getDecorView(), R.id.snackbar_text));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deeplinkOpensTheRecipeOnce() {
        // A positive recipeId extra opens that recipe (5 is Tuna Melt) directly; 0 leaves the
        // plain list.
        MainActivity activity = launch(Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("recipeId", 5)));
        assertEquals("Tuna Melt", activity.getTitle().toString());
        assertEquals(Arrays.asList("Tuna Melt"), texts(activity.findViewById(R.id.single_container), R.id.page_title));

        MainActivity plain = launch(Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("recipeId", 0)));
        assertEquals(ALL, cardTitles(plain));
    }

    @Test
    public void bannerShowsOnListsAndHidesWithTheDrawer() {
        MainActivity activity = launch();
        View banner = activity.findViewById(R.id.adBannerView);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The drawer opens and closes without animation. The banner is hidden while the drawer is
        // open and shown again once it closes.
        drawerLayout.openDrawer(GravityCompat.START, false);
        settle();
        assertEquals(View.GONE, banner.getVisibility());
        drawerLayout.closeDrawer(GravityCompat.START, false);
        settle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The banner must still be visible after four trips to a detail page and back.
        for (int i = 0; i < 4; i++) {
            open(activity, "BLT");
            activity.onBackPressed();
            settle();
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void rotationChangesTheColumnCountInPlace() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = launch(controller);
        RecyclerView list = activity.findViewById(R.id.list);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        settle();
        // Landscape gives 3 columns and portrait gives 2. The same activity instance remains
        // afterwards, so the change is handled in place without recreation.
        assertEquals(3, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        settle();
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(activity == controller.get());
    }

    @Test
    public void aRecreatedActivityStillOpensAndClosesARecipe() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        launch(controller);
        // recreate() replaces the activity, so controller.get() is read afterwards; the new
        // instance must still open a recipe and return from it.
        controller.recreate();
        settle();
        MainActivity activity = controller.get();

        open(activity, "BLT");
        assertEquals("BLT", activity.getTitle().toString());
        activity.onBackPressed();
        settle();
        assertEquals(ALL, cardTitles(activity));
    }
}
