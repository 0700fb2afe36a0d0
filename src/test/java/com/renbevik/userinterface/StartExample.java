/*
 * Renders the first-launch screen with Robolectric's native graphics on a fixed 411 x 891 dp
 * screen. Drawing the decor view into an ARGB bitmap therefore yields real pixels, which are then
 * written as a lossless PNG.
 */
package com.renbevik.userinterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (the normal test run leaves it out): does what a phone does when the app's
 * icon is tapped on a clean install - launches GuildActivity - and saves what shows as
 * target/start-screen.png. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        // Clean first launch: no stored settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE)
                .edit().clear().commit();
        GuildActivity guide = Robolectric.buildActivity(GuildActivity.class).setup().get();

        View screen = guide.getWindow().getDecorView();
        // setup has laid out the window, so the decor view has a size; a width or height of 0
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "start-screen.png");
        // The target folder may not exist on a clean checkout, and the relative path resolves
        // against the working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
