package com.dornetec.sandwiches;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static ArrayList<String> cardTitles(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.recipe_list_preview_text)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsTheRecipesFromTheAsset() {
        MainActivity activity = launch();

        assertEquals("Sandwich Recipes", activity.getTitle().toString());
        assertEquals(Arrays.asList("Club Sandwich", "Ham and Cheese Toastie", "BLT", "Egg Salad Sandwich",
                "Tuna Melt", "Avocado Egg Toast"), cardTitles(activity));
    }
}
