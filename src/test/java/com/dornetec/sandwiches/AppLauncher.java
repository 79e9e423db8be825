package com.dornetec.sandwiches;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.WebStandIn;

/**
 * The start command's launcher, run only by `mvn test -Dtest=AppLauncher`: brings up the web
 * stand-in, starts MainActivity as the manifest's launcher, prints what the screen shows and writes
 * target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        WebStandIn.start();
        MainActivity activity = MainActivityTest.launch();
        System.out.println("Title: " + activity.getTitle());
        for (String title : MainActivityTest.cardTitles(activity)) {
            System.out.println("Recipe: " + title);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/app.png");
    }
}
