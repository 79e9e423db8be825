/*
 * Sets up the process-wide state when the application starts. It publishes itself for getInstance,
 * picks the data language stored in the static lng, and activates AppMetrica. Other classes reach
 * the public cache fields and adIsRemoved through getInstance().
 */
package com.dornetec.sandwiches;

import android.app.Application;
import android.content.Context;

import com.dornetec.sandwiches.utils.PromoAppEntity;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds the process-wide caches that DataHelper, PromoAppLoaderTask and AdHelper fill and read.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * The device language when an asset data/<language> ships, else "en".
     */
    public static String lng = "en";

    public ArrayList<RecipeEntity> recipes;
    public ArrayList<String> ingredients;
    public ArrayList<Integer> favorites;
    public ArrayList<PromoAppEntity> promoApps;
    public boolean adIsRemoved = false;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance() returns non-null for anything that runs after onCreate;
        // before that it returns null.
        instance = this;

        String language = Locale.getDefault().getLanguage();
        try {
            // For example, a device set to "de" with an assets/data/de entry gets lng "de"; any
            // language without such an entry, or a failure to list assets, falls back to "en".
            lng = Arrays.asList(getAssets().list("data")).contains(language) ? language : "en";
        } catch (IOException e) {
            lng = "en";
        }

        YandexMetrica.activate(getApplicationContext(),
                YandexMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000000").build());
    }

    public static int dpToPx(Context context, int dp) {
        // Multiplies by the screen density and rounds, for example 8 dp at density 2.0 is 16 px
        // and 3 dp at 1.5 is 4.5, rounded to 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
