/*
 * Runs the app's single screen: a navigation drawer switches the container between the recipe
 * list, the favorites list and an ingredient search, and a list click pushes a recipe detail onto
 * the back stack. The back stack count drives enableViews through onBackStackChanged. A non-empty
 * stack locks the drawer, shows the Up arrow and a favorite button placed above the ad banner. An
 * empty stack restores the hamburger and resets currentRecipeId to -1, which both list clicks and
 * search clearing check. Launch counts and rate-dialog choices persist in the activity's private
 * preferences, and a recipe id from a deeplink waits until the options menu exists before it
 * opens.
 */
package com.dornetec.sandwiches;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.ads.AdView;
import com.dornetec.sandwiches.utils.AdHelper;
import com.dornetec.sandwiches.utils.DataHelper;
import com.dornetec.sandwiches.utils.PromoAppLoaderTask;
import com.dornetec.sandwiches.utils.ShareTask;
import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener,
        NavigationView.OnNavigationItemSelectedListener,
        RecipeFragment.OnListFragmentInteractionListener,
        SingleItemFragment.OnFavoritesListener, IngredientSearchFragment.OnSearchFragmentInteractionListener {

  /**
   * True while the toggle holds the Up-arrow click listener, so enableViews registers it once per
   * detail session and clears it when the stack empties.
   */
  private boolean mToolBarNavigationListenerIsRegistered = false;
  Toolbar toolbar;
  DrawerLayout drawerLayout;
  ActionBarDrawerToggle mDrawerToggle;
  FloatingActionButton fab;
  MenuItem searchItem;
  /**
   * Id of the recipe shown in the detail screen, or -1 when none is open; enableViews resets it to
   * -1 when the back stack empties.
   */
  int currentRecipeId = -1;
  /**
   * Recipe id taken from the launch intent or the deferred deeplink parameters, or -1;
   * onCreateOptionsMenu consumes it and sets it back to -1.
   */
  int deeplinkRecipeId = -1;
  boolean currentRecipeIsFavorite = false;
  /**
   * Tracks whether the container shows the favorites list, so choosing the same drawer entry twice
   * does not rebuild the fragment.
   */
  boolean isFavoriteCurrentList = false;
  /**
   * True while the ingredient search screen is in the container; it forces a list rebuild on the
   * next drawer choice and keeps the search action hidden.
   */
  boolean isSearchingFragment = false;
  /**
   * Set by a first back press on an empty stack and cleared 1300 ms later by a worker thread; a
   * second press inside that window exits.
   */
  private boolean backIsPressed = false;
  /**
   * Last submitted query, or the empty string after the user clears the field; a non-null value is
   * put back into the search view when it expands.
   */
  String searchText = null;

  /**
   * Marks that the search view is being refilled from searchText, so the resulting text-change
   * event is not taken for the user clearing the field.
   */
  boolean restoreSearchString = false;

  SharedPreferences sharedPref;

  /**
   * Launch count including this launch; showRateDialog stays silent while it is below 4.
   */
  int launchCount = 0;

  /**
   * In memory this becomes true as soon as the dialog is shown, but only the "later" button
   * persists it; when true, the dialog waits two days after rateDialogLastShown.
   */
  boolean rateLater = false;
  boolean neverShowRateDialog = false;
  boolean rateDone = false;
  /**
   * Wall-clock millis when the rate dialog last appeared, or -1 if never.
   */
  long rateDialogLastShown = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Reads every stored counter and flag first, then writes the incremented count back. The first
    // launch therefore reads 0 and stores 1.
    sharedPref = getPreferences(Context.MODE_PRIVATE);
    launchCount = sharedPref.getInt("launchCount", 0);
    launchCount++;
    rateLater = sharedPref.getBoolean("rateLater", false);
    neverShowRateDialog = sharedPref.getBoolean("neverShowRateDialog", false);
    rateDone = sharedPref.getBoolean("rateDone", false);
    rateDialogLastShown = sharedPref.getLong("rateDialogLastShown", -1);
    sharedPref.edit().putInt("launchCount", launchCount).apply();

    // Starts the promo loader with this activity, and does so on every create, restored or fresh.
    new PromoAppLoaderTask().execute(this);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    fab = findViewById(R.id.fab);
    // Toggles the stored favorite, then reads the stored state back, so the icon follows storage
    // and not the old in-memory flag. It does nothing when no detail is open.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (currentRecipeId > -1) {
          DataHelper.toggleFavorite(currentRecipeId, MainActivity.this);

          ArrayList<Integer> savedFavorites = DataHelper.getFavoriteList(MainActivity.this);
          Log.e("SAVED", savedFavorites.toString());

          // The icon is swapped between a hide and a show, and the analytics event is sent only
          // when the recipe became a favorite.
          currentRecipeIsFavorite = DataHelper.isFavorite(currentRecipeId, MainActivity.this);
          RecipeEntity currentRecipe = DataHelper.getRecipeById(MainActivity.this, currentRecipeId);
          currentRecipe.favorite = !currentRecipe.favorite;
          if (currentRecipeIsFavorite) {
            fab.hide();
            fab.setImageResource(R.drawable.ic_favorite_white);
            fab.show();
            YandexMetrica.reportEvent("Put in favorites");
          } else {
            fab.hide();
            fab.setImageResource(R.drawable.ic_favorite_border_white);
            fab.show();
          }
        }
      }
    });

    // Hidden at start; enableViews shows it only while a recipe detail fragment is in the
    // container.
    fab.hide();

    drawerLayout = findViewById(R.id.drawer_layout);
    mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawerLayout.addDrawerListener(mDrawerToggle);

    // Hides the ad banner while the drawer is open. On close it shows the banner again unless the
    // ingredient search fragment is present, so that screen stays without a banner.
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

      }

      @Override
      public void onDrawerOpened(@NonNull View drawerView) {
        AdHelper.getInstance().hideBanner();
      }

      @Override
      public void onDrawerClosed(@NonNull View drawerView) {
        if (getSupportFragmentManager().findFragmentByTag(IngredientSearchFragment.TAG) == null) {
          AdHelper.getInstance().showBanner();
        }
      }

      @Override
      public void onDrawerStateChanged(int newState) {

      }
    });
    mDrawerToggle.syncState();

    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    getSupportFragmentManager().addOnBackStackChangedListener(this);
    shouldDisplayHomeUp();

    AdHelper.getInstance().init(this);

    // The views and listeners above are set up on every create, since a restored activity has new
    // views. The deeplinks and the first RecipeFragment wait for a fresh start, so a restored
    // activity does not add a second list fragment.
    if (savedInstanceState == null) {
      // The deferred parameters arrive through a callback, so a recipeId there counts only if it
      // lands before onCreateOptionsMenu reads deeplinkRecipeId. A non-numeric value makes
      // parseInt throw.
      YandexMetrica.requestDeferredDeeplinkParameters(new DeferredDeeplinkParametersListener() {
        @Override
        public void onParametersLoaded(Map<String, String> parameters) {
          if (parameters.containsKey("recipeId")) {
            String recipeId = parameters.get("recipeId");
            if (recipeId != null && !recipeId.isEmpty()) {
              deeplinkRecipeId = Integer.parseInt(recipeId);
            }
          }
        }

        @Override
        public void onError(DeferredDeeplinkParametersListener.Error error, String referrer) {
          Log.e("Deeplink Error!", error.getDescription());
        }
      });

      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        // Bundle.getInt returns 0 for a missing key, so only positive ids count as a deeplink.
        int deepRecipeId = extras.getInt("recipeId");
        if (deepRecipeId > 0) {
          deeplinkRecipeId = deepRecipeId;
        }
      }

      try {
        // A refused commit is swallowed, which leaves the container empty rather than crashing.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, RecipeFragment.newInstance(false), RecipeFragment.TAG)
                .commit();
      } catch (IllegalStateException e) {

      }
    }
  }


  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public void onBackPressed() {
    // Back presses close an open drawer first; with entries on the back stack they pop one; with
    // an empty stack they need two presses within 1300 ms to leave.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    }
    else if (backIsPressed && getSupportFragmentManager().getBackStackEntryCount() == 0) {
      super.onBackPressed();
    }
    else {
      if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
        backIsPressed = true;
        // Shows the exit prompt as a top snackbar in white on the dark primary color.
        TSnackbar snackbar = TSnackbar.make(findViewById(R.id.container), getString(R.string.confirm_exit), TSnackbar.LENGTH_SHORT);
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();

        // A plain thread clears the flag after the delay; an interrupt only skips the wait, and
        // the flag is still cleared.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              Thread.sleep(1300);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            backIsPressed = false;
          }
        }).start();
      }
      else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
        super.onBackPressed();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    // Wires the search action to the system searchable config, then adds listeners that route
    // queries into the RecipeFragment tagged RecipeFragment.TAG through SearchTask.
    searchItem = menu.findItem(R.id.action_search);
    SearchManager searchManager =
            (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    final SearchView searchView =
            (SearchView) searchItem.getActionView();
    searchView.setSearchableInfo(
            searchManager.getSearchableInfo(getComponentName()));

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      // Kept per listener instance, it records that a query was submitted since the last clear.
      boolean wasSearched = false;

      @Override
      public boolean onQueryTextSubmit(String query) {
        wasSearched = true;
        searchText = query;
        Fragment fr = getSupportFragmentManager().findFragmentByTag(RecipeFragment.TAG);

        if (fr != null) {
          (new SearchTask()).execute(query, fr);
        }
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // An emptied field counts as a clear only after a search, only when no restore is in
        // progress, and only when no detail is open. SearchTask is then run with a null query to
        // reload the unfiltered list.
        if (newText.isEmpty() && (wasSearched || searchText != null) && !restoreSearchString && currentRecipeId == -1) {
          wasSearched = false;
          searchText = newText;
          Fragment fr = getSupportFragmentManager().findFragmentByTag(RecipeFragment.TAG);
          if (fr != null) {
            (new SearchTask()).execute(null, fr);
          }
          return false;
        }
        else if (restoreSearchString) {
          restoreSearchString = false;
          searchText = null;
        }
        return false;
      }
    });

    // On expand, a remembered query is written back into the field without submitting it;
    // returning true lets the view expand and collapse normally.
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        // For example, after searching "tuna" and opening the search again, the field shows "tuna"
        // and restoreSearchString keeps the change event from clearing it.
        if (searchText != null) {
          restoreSearchString = true;
          searchView.onActionViewExpanded();
          searchView.setQuery(searchText, false);
        }
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
      }
    });

    // The deeplink opens here because openDeeplinkRecipe needs searchItem; resetting the id keeps
    // a rebuilt menu from opening the recipe a second time.
    if (deeplinkRecipeId > -1) {

      openDeeplinkRecipe(DataHelper.getRecipeById(this, deeplinkRecipeId));
      deeplinkRecipeId = -1;
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    final Context context = getApplicationContext();
    final String appPackageName = context.getPackageName();

    switch (id) {
      case R.id.nav_favorite:
        try {
          // The fragment is replaced only when coming from the full list or the search screen. The
          // flags are updated even when nothing was replaced.
          if (!isFavoriteCurrentList || isSearchingFragment) {
            searchItem.setVisible(true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left
                    , R.animator.slide_in_left, R.animator.slide_out_right);
            ft.replace(R.id.container, RecipeFragment.newInstance(true), RecipeFragment.TAG);
            ft.commit();
          }
          isFavoriteCurrentList = true;
          isSearchingFragment = false;
        } catch (IllegalStateException e) {

        }
        break;
      // The search screen hides the search action and replaces the container without a back-stack
      // entry.
      case R.id.nav_search:
        try {
          searchItem.collapseActionView();
          searchItem.setVisible(false);
          FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
          ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left
                  , R.animator.slide_in_left, R.animator.slide_out_right);
          ft.replace(R.id.container, IngredientSearchFragment.newInstance(), IngredientSearchFragment.TAG);
          ft.commit();
          isSearchingFragment = true;
        } catch (IllegalStateException e) {

        }
        break;
      case R.id.nav_gallery:
        try {
          // Mirrors the favorites case: it rebuilds the full list only when leaving favorites or
          // the search screen.
          if (isFavoriteCurrentList || isSearchingFragment) {
            searchItem.setVisible(true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left
                    , R.animator.slide_in_left, R.animator.slide_out_right);
            ft.replace(R.id.container, RecipeFragment.newInstance(false), RecipeFragment.TAG);
            ft.commit();
          }
          isFavoriteCurrentList = false;
          isSearchingFragment = false;
        } catch (IllegalStateException e) {

        }
        break;
      case R.id.nav_share:
        new ShareTask(this, null).execute();
        break;
      case R.id.nav_rate_us:
        try {
          // Tries the store app's market scheme first and falls back to the store web page when no
          // activity can handle it.
          context.startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException anfe) {
          context.startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        break;
      case R.id.nav_send:
        // The send button reads the message typed into the dialog's own layout and hands it to a
        // chooser as an email-type share.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat);

        dialogBuilder.setTitle(R.string.feedback_title)
                .setView(R.layout.alert_contact_developer);
        dialogBuilder.setPositiveButton(getString(R.string.feedback_send), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The view is looked up on the dialog, since the custom layout is inflated into the
            // dialog and not into the activity.
            EditText eMessage = ((AlertDialog) dialog).findViewById(R.id.txtMessage);
            String message = eMessage.getText().toString();

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.feedback_via)));
          }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        break;
      default:
        break;
    }

    drawerLayout.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Pushes a detail fragment for the given recipe, much like a list click. It leaves the fab's
   * visibility to enableViews, which shows the fab once the back stack changes.
   */
  public void openDeeplinkRecipe(RecipeEntity val) {
    try {
      searchItem.collapseActionView();
      searchItem.setVisible(false);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.container, SingleItemFragment.newInstance(val), SingleItemFragment.TAG);
      ft.addToBackStack(null);
      ft.commit();
      setTitle(val.title);
      // Setting currentRecipeId makes later list clicks be ignored until the back stack empties
      // again.
      currentRecipeId = val.id;
      currentRecipeIsFavorite = DataHelper.isFavorite(currentRecipeId, MainActivity.this);

      if (currentRecipeIsFavorite) {
        fab.setImageResource(R.drawable.ic_favorite_white);
      }

      else {
        fab.setImageResource(R.drawable.ic_favorite_border_white);
      }
    } catch (IllegalStateException e) {

    }
  }

  @Override
  public void onListFragmentInteraction(RecipeEntity val, boolean isSimilar) {
    try {
      // When a recipe is already open, or the menu is not built yet, only similar-recipe requests
      // go through; other list clicks are ignored.
      if (currentRecipeId > -1 || searchItem == null) {
        // This empty branch lets a similar-recipe request fall through to open, while any other
        // request returns.
        if (isSimilar) {

        }
        else {
          return;
        }
      }

      if (searchItem != null) {
        searchItem.collapseActionView();
        searchItem.setVisible(false);
      }

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      // The pop is queued on the manager before the replace is committed, so both run in that
      // order.
      if (isSimilar) {
        // A similar-recipe request pops the open detail first, so the new detail replaces it
        // instead of stacking a second level.
        fm.popBackStack();
      }
      ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left
              , R.animator.slide_in_left, R.animator.slide_out_right);
      ft.replace(R.id.container, SingleItemFragment.newInstance(val), SingleItemFragment.TAG);
      ft.addToBackStack(null);
      ft.commit();
      // Set only after a commit that went through, so a refused one leaves list clicks working.
      currentRecipeId = val.id;
      // Runs the queued pop and replace at once, so onBackStackChanged and enableViews act on the
      // new detail before the fab is set up below.
      fm.executePendingTransactions();
      setTitle(val.title);

      currentRecipeIsFavorite = DataHelper.isFavorite(val.id, MainActivity.this);
      if (currentRecipeIsFavorite) {
        fab.hide();
        fab.setImageResource(R.drawable.ic_favorite_white);
        fab.show();
      }

      else {
        fab.hide();
        fab.setImageResource(R.drawable.ic_favorite_border_white);
        fab.show();
      }

      // Each opened recipe is a chance to show the rate dialog, subject to its launch and timing
      // checks.
      showRateDialog();
    } catch (IllegalStateException e) {

    }
  }

  @Override
  public void onBackStackChanged() {
    shouldDisplayHomeUp();
  }

  /**
   * Called from onCreate and on every back stack change, so chrome and detail state always follow
   * the stack count.
   */
  public void shouldDisplayHomeUp() {
    //Enable Up button only  if there are entries in the back stack
    boolean canGoBack = getSupportFragmentManager().getBackStackEntryCount() > 0;
    enableViews(canGoBack);
  }

  @Override
  public boolean onSupportNavigateUp() {
    getSupportFragmentManager().popBackStack();
    return true;
  }

  /**
   * true means the detail mode: drawer locked closed, Up arrow shown and toolbar navigation sent
   * to onBackPressed. false restores list mode and clears the detail state.
   */
  private void enableViews(boolean enable) {

    if(enable){
      //Remove hamburger

      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      mDrawerToggle.setDrawerIndicatorEnabled(false);
      // Places the fab above the banner only when a detail fragment is present.
      Fragment fr = getSupportFragmentManager().findFragmentByTag(SingleItemFragment.TAG);
      if (fr != null) {
        ViewGroup.MarginLayoutParams fabLayoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        AdView adView = findViewById(R.id.adBannerView);
        int adViewHeight = adView.getHeight();

        //Fab margin bottom
        int fabMarginBot = 0;
        // The bottom margin is the banner height plus 16dp, or just 16dp when the banner is gone.
        // For example, a 150px banner with 16dp converting to 48px gives 198px.
        fabMarginBot += adViewHeight;
        fabMarginBot += MyApplication.dpToPx(this, 16);
        if (adView.getVisibility() == View.GONE) {
          fabMarginBot = MyApplication.dpToPx(this, 16);
        }
        fabLayoutParams.setMargins(MyApplication.dpToPx(this, 16)
                , MyApplication.dpToPx(this, 16)
                , MyApplication.dpToPx(this, 16)
                , fabMarginBot);
        fab.setLayoutParams(fabLayoutParams);
        fab.show();
        if (searchItem != null) {
          searchItem.setVisible(false);
        }
      }

      // With the drawer indicator turned off, the toggle's Up arrow is shown, and its clicks go to
      // the listener registered below.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      //Show back button
      if(!mToolBarNavigationListenerIsRegistered) {
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });

        mToolBarNavigationListenerIsRegistered = true;
      }

    } else {
      // The search action comes back in list mode except on the ingredient search screen.
      if (searchItem != null && !isSearchingFragment) {
        searchItem.setVisible(true);
      }
      fab.hide();
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

      //Remove back button
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);

      //Show hamburger
      mDrawerToggle.setDrawerIndicatorEnabled(true);
      mDrawerToggle.setToolbarNavigationClickListener(null);

      //Remove the listener you previously added
      mToolBarNavigationListenerIsRegistered = false;

      // Clearing these re-enables list clicks and search clearing, and resets the icon for the
      // next detail.
      currentRecipeId = -1;
      currentRecipeIsFavorite = false;
      fab.setImageResource(R.drawable.ic_favorite_border_white);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onFavoritesInteraction(RecipeEntity val) {

  }

  /**
   * Shows a recipe list filtered by the ingredient names that the search fragment picked. No
   * back-stack entry is added, so back then behaves as on a top-level list.
   */
  @Override
  public void onSearchListener(ArrayList<String> names) {
    System.out.println("Search in action");
      searchItem.collapseActionView();
      searchItem.setVisible(false);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left
              , R.animator.slide_in_left, R.animator.slide_out_right);
      ft.replace(R.id.container, RecipeFragment.newInstance(names), RecipeFragment.TAG);
      ft.commit();
  }

  /**
   * Shows the rate dialog only from the fourth launch on, never after "rate" or "never". After
   * "later", it waits two days from the last showing.
   */
  private void showRateDialog() {
    // Any one of the three conditions suppresses the dialog for good, or until the count reaches
    // 4.
    if (neverShowRateDialog || launchCount < 4 || rateDone) {
      return;
    }
    else {
      // 1000 * 60 * 60 * 24 * 2 is 172,800,000 ms, two days, which still fits in an int. If the
      // dialog was shown at time T, it stays hidden until T + 172,800,000.
      if (rateLater && rateDialogLastShown + 1000 * 60 * 60 * 24 * 2 > System.currentTimeMillis()) {
        return;
      }

      // The time is stored before the dialog appears, so the two-day window counts from the
      // showing and not from a button press.
      rateDialogLastShown = System.currentTimeMillis();
      sharedPref.edit().putLong("rateDialogLastShown", rateDialogLastShown).apply();



      //Dialog to rate
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Get the layout inflater
      LayoutInflater inflater = getLayoutInflater();

      // Inflate and set the layout for the dialog
      // Pass null as the parent view because its going in the dialog layout
      final View viewDialogContent = inflater.inflate(R.layout.rate_dialog, null);


      final View button_rate = viewDialogContent.findViewById(R.id.rate_dialog_button_rate);
      final View button_later = viewDialogContent.findViewById(R.id.rate_dialog_button_later);
      final View button_never = viewDialogContent.findViewById(R.id.rate_dialog_button_never);

      builder.setView(viewDialogContent);

      final AlertDialog dialog = builder.create();
      dialog.show();
      // Once the dialog has been shown, it is held back by the two-day window for the rest of this
      // session, even if no button is pressed.
      rateLater = true;

      // Opens the store listing the same way as the drawer entry, then persists rateDone so the
      // dialog never shows again.
      button_rate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Context context = getApplicationContext();
          final String appPackageName = context.getPackageName();
          try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }

          rateDone = true;
          sharedPref.edit().putBoolean("rateDone", rateDone).apply();
          dialog.dismiss();
          YandexMetrica.reportEvent("Rate Dialog Done");
        }
      });

      // Persists rateLater so the two-day wait also holds across launches.
      button_later.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          rateLater = true;
          sharedPref.edit().putBoolean("rateLater", rateLater).apply();
          dialog.dismiss();
          YandexMetrica.reportEvent("Rate Dialog Later");
        }
      });

      // Persists the opt-out, which showRateDialog checks first.
      button_never.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          neverShowRateDialog = true;
          sharedPref.edit().putBoolean("neverShowRateDialog", neverShowRateDialog).apply();
          dialog.dismiss();
          YandexMetrica.reportEvent("Rate Dialog NEVER SHOW");
        }
      });

    }
  }

  /**
   * Returns true only when an active network exists and reports itself connected.
   */
  public boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager
            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * params[0] is the query string (null clears the filter), and params[1] is the list fragment to
   * refresh. onPreExecute fades that fragment's loading out and onPostExecute fades it back in.
   */
  class SearchTask extends AsyncTask {
    RecipeFragment currentFr;

    /**
     * Posts the update and returns right away, so onPostExecute may run before the posted work.
     */
    @Override
    protected Object doInBackground(final Object[] params) {
      // Fragments belong to the main thread, so the change is posted there.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Bundle b = ((Fragment) params[1]).getArguments();

          // Fragments without arguments are left as they are. For others, the query goes into
          // ARG_SEARCH, and the detach and attach rebuild the fragment's view so it reads the new
          // filter.
          if (b != null) {
            b.putString(RecipeFragment.ARG_SEARCH, (String) params[0]);
            ((Fragment) params[1]).setArguments(b);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.detach((Fragment)params[1]);
            ft.attach((Fragment)params[1]);
            ft.commit();
          }
        }
      });
      return null;
    }

    /**
     * Looks up the fragment by tag again on the main thread, and onPostExecute uses that same
     * instance.
     */
    @Override
    protected void onPreExecute() {
      currentFr = (RecipeFragment) getSupportFragmentManager().findFragmentByTag(RecipeFragment.TAG);
      currentFr.setFadeOutLoading();
    }

    @Override
    protected void onPostExecute(Object o) {
      currentFr.setFadeInLoading();
    }
  }
}
