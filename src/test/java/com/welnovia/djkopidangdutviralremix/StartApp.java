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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts a player screen as its launcher entry would, under Robolectric (the Android host), lets
 * the services it starts run, prints what it lists and saves a screenshot:
 * mvn -q test -Dtest=StartApp [-Dscreen=1609385211_2363b4d2ad]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String id = System.getProperty("screen", "1609384351_ad978f9d16");
        AndroidHost host = new AndroidHost();
        AudioplayerActivity screen = host.start(Class.forName(
                "com.welnovia.djkopidangdutviralremix.Audioplayer_" + id).asSubclass(AudioplayerActivity.class)).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot-" + id + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen.getTitle());
        for (String row : AudioplayerTest.rows(screen)) {
            System.out.println("  " + row.replace("|", "  "));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
