/*
 * Runs the app's launch under Robolectric with native graphics and saves each screen as a PNG. It
 * builds and focuses the splash activity, waits for the asset thread and the main looper, and
 * saves the splash. It then takes the intent the splash started and builds the game activity from
 * it in main-menu mode, and saves that screen too. joinAssetThread is reused by LaunchTest for the
 * same wait. save draws the decor view into an ARGB bitmap.
 */
package org.taltaria.redriver2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android's launcher would, under Robolectric with the stand-ins of stubs/:
 * BootstrapActivity first, then the activity that it starts. Each screen is saved as a PNG
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Focus is given because the splash hands over only once it is focused, as LaunchTest
        // checks.
        Activity splash = Robolectric.buildActivity(BootstrapActivity.class).setup()
                .windowFocusChanged(true).get();
        joinAssetThread();
        // 300 ms lets the logo fade-in finish before the capture; LaunchTest expects full alpha at
        // this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        save(splash, "target/screen-splash.png");
        // The extra second passes the splash's minimum show time, so getNextStartedActivity below
        // returns the game intent rather than null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent launch = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started " + launch.getComponent().getClassName()
                + ", finishing: " + splash.isFinishing());
        // Set before the build so that the first mode the game sees is the main menu.
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_MAINMENU;
        Activity game = Robolectric.buildActivity(Redriver2Activity.class, launch).setup()
                .windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        save(game, "target/screen-game.png");
    }

    /**
     * Matches by thread name, so it returns at once if the thread has already ended. The closing
     * idle runs whatever that thread posted to the main looper.
     */
    static void joinAssetThread() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("redriver2-assets")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
