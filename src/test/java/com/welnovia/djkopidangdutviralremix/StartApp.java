/*
 * Launches the player screen chosen by the screen system property through AndroidHost, then
 * advances the main looper so that work the screen started can deliver its results. It prints the
 * title and the rows that AudioplayerTest.rows reads from the screen. When real graphics are on,
 * it draws the window's decor view into a bitmap and writes a PNG under target.
 */
package com.welnovia.djkopidangdutviralremix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts a player screen as its launcher entry would, under Robolectric (the Android host), lets
 * the services it starts run and prints what it lists; with native graphics on it saves a screenshot:
 * mvn -q test -Dtest=StartApp [-Dscreen=1609385211_2363b4d2ad] [-Drobolectric.graphicsMode=NATIVE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without -Dscreen, the first player screen is used.
        String id = System.getProperty("screen", "1609384351_ad978f9d16");
        AndroidHost host = new AndroidHost();
        // asSubclass throws if the named class is not an AudioplayerActivity.
        AudioplayerActivity screen = host.start(Class.forName(
                "com.welnovia.djkopidangdutviralremix.Audioplayer_" + id).asSubclass(AudioplayerActivity.class)).get();
        // Moves the clock forward 100 ms, running every main-looper task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println(screen.getTitle());
        for (String row : AudioplayerTest.rows(screen)) {
            // Row fields are separated by '|' and printed with two spaces between them.
            System.out.println("  " + row.replace("|", "  "));
        }
        // Drawing gives real pixels only in native graphics mode, so the screenshot is skipped
        // otherwise.
        if (ShadowView.useRealGraphics()) {
            File png = new File("target/screenshot-" + id + ".png");
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }
}
