/*
 * Tests sharing and cross-promo against the local web server that WebStandIn.start() brings up
 * before each test. The share button on a detail page and the drawer share item both show a
 * ProgressDialog, then start a chooser whose text carries a short link. redirectOf follows that
 * link one hop and reads Location to check which recipeId it encodes; the app-wide share uses -1.
 * The cross-promo loader runs on AsyncTask's serial executor, saves the served JSON in
 * preferences, and writes an icon file only for apps that are not installed.
 */
package com.dornetec.sandwiches;

import static com.dornetec.sandwiches.MainActivityTest.launch;
import static com.dornetec.sandwiches.MainActivityTest.open;
import static com.dornetec.sandwiches.MainActivityTest.texts;
import static com.dornetec.sandwiches.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.WebStandIn;

/** Sharing and the cross-promo against the web stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    /**
     * Finds the short link inside the shared text.
     */
    static final Pattern LINK = Pattern.compile("https://clck\\.ru/\\w+");

    @Before
    public void startStandIn() throws Exception {
        WebStandIn.start();
    }

    static String sharedText(MainActivity activity) throws Exception {
        // The link is fetched off the main thread, so the test waits until a started activity is
        // recorded. peek leaves it in place for the get that follows.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static String redirectOf(String text) throws Exception {
        Matcher link = LINK.matcher(text);
        assertTrue(text, link.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(link.group()).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read
        // directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void shareARecipeOrTheAppSendsAShortLink() throws Exception {
        MainActivity activity = launch();
        open(activity, "BLT");
        activity.findViewById(R.id.single_share_button).performClick();
        // The progress dialog shows while the link is fetched and must be dismissed once the
        // chooser starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        String text = sharedText(activity);
        assertTrue(text, text.startsWith("BLT, a recipe from Sandwich Recipes: https://clck.ru/"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // recipeId 3 is BLT.
        assertEquals("https://redirect.appmetrica.yandex.com/serve/YOUR_APPMETRICA_TRACKING_ID?recipeId=3", redirectOf(text));

        // Back first returns to the list, then the drawer shares the app itself.
        activity.onBackPressed();
        MainActivityTest.drawer(activity, R.id.nav_share);
        text = sharedText(activity);
        assertTrue(text, text.startsWith("Try Sandwich Recipes: https://clck.ru/"));
        assertTrue(redirectOf(text).endsWith("?recipeId=-1"));
    }

    @Test
    public void shareOfflineShowsTheErrorDialog() throws Exception {
        MainActivity activity = launch();
        // A null active network makes the device offline. The progress dialog is then replaced by
        // a "Sharing failed" dialog, and nothing is started.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivityTest.drawer(activity, R.id.nav_share);

        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(Arrays.asList("Sharing failed"), texts(error.getWindow().getDecorView(), R.id.alertTitle));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void crossPromoLoadsAppsNotInstalledAndOpensTheirStorePage() throws Exception {
        // com.example.soups is registered as installed, so the loader skips it and writes no icon
        // for it.
        PackageInfo soups = new PackageInfo();
        soups.packageName = "com.example.soups";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(soups);
        MainActivity activity = launch();

        // The icon file appears after the JSON is stored, so the preference must already hold the
        // exact served file.
        waitFor(() -> activity.getFileStreamPath("com.example.salads.png").exists());
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/crosspromo/apps.json")), StandardCharsets.UTF_8),
                activity.getPreferences(Context.MODE_PRIVATE).getString("crosspromo_json", ""));
        assertFalse(activity.getFileStreamPath("com.example.soups.png").exists());

        open(activity, "BLT");
        View promo = activity.findViewById(R.id.cross_promo_app_title);
        assertEquals("Salad Recipes", ((TextView) promo).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.cross_promo_image)).getDrawable());

        ((View) promo.getParent().getParent()).performClick();
        assertEquals("market://details?id=com.example.salads", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Waits until the promo loader, on AsyncTask's serial executor, is done. */
    static void promoLoaderDone() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this latch task counts
        // down only after the loader queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aFailedIconDownloadLeavesNoFileAndIsFetchedOnTheNextLaunch() throws Exception {
        Path icon = Paths.get("stubs/crosspromo/com.example.salads.png");
        Path away = Paths.get("target/com.example.salads.png");
        // Moving the icon away makes its download fail. finally restores it even if the launch
        // throws, so later tests still find it.
        Files.move(icon, away, StandardCopyOption.REPLACE_EXISTING);
        MainActivity activity;
        try {
            activity = launch();
            promoLoaderDone();
        } finally {
            Files.move(away, icon);
        }
        File file = activity.getFileStreamPath("com.example.salads.png");
        // A failed download must leave no file behind, otherwise the next launch would treat the
        // icon as present.
        assertFalse(file.exists());

        launch();
        promoLoaderDone();
        // The second launch fetches the icon again, and a non-empty file shows that it was written
        // in full.
        assertTrue(file.length() > 0);
    }
}
