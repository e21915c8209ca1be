/*
 * Tests the launch path from splash to game. The splash test drives focus, asset readiness, pause
 * and resume by hand. It checks that the game intent is sent once, only after 650 ms shown while
 * resumed, with a fade-in and a later finish. The bootstrap test checks what the asset thread does
 * to the files directory. NoDataApplication swaps the packed assets for a temporary APK holding
 * only config.ini, so the last test can check the error dialog, the kept stamp and the failure of
 * a direct game launch.
 */
package org.taltaria.redriver2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** An app packed with config.ini but without the DRIVER2 data. */
    public static class NoDataApplication extends Application {
        /**
         * Built on the first call and reused for every call after it.
         */
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            if (assets == null) {
                try {
                    // A temporary zip with an assets/ entry serves as an APK that addAssetPath can
                    // mount.
                    File apk = File.createTempFile("nodata", ".apk");
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                        zip.putNextEntry(new ZipEntry("assets/config.ini"));
                        // Only config.ini is packed, so the app finds its settings file but no
                        // DRIVER2 data.
                        zip.write("; settings\n".getBytes());
                    }
                    assets = new AssetManager();
                    assets.addAssetPath(apk.getPath());
                } catch (Exception e) {
                    // Rethrown unchecked because getAssets cannot declare checked exceptions.
                    throw new RuntimeException(e);
                }
            }
            return assets;
        }
    }

    @Test
    public void splashFadesInAndHandsOverOnceReadyFocusedAndShownLongEnough() throws Exception {
        ActivityController<BootstrapActivity> controller =
                Robolectric.buildActivity(BootstrapActivity.class).setup();
        BootstrapActivity splash = controller.get();
        // The splash's content root carries the black background and holds the logo as its first
        // child.
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        ImageView logo = (ImageView) root.getChildAt(0);
        assertEquals(R.drawable.splash_driver2_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                splash.getWindow().getInsetsController().getSystemBarsBehavior());

        // Focus, the finished asset thread and 300 ms of fade bring the logo to full alpha before
        // the minimum show time has passed.
        controller.windowFocusChanged(true);
        AppStart.joinAssetThread();
        Game.idle(300);
        assertEquals(1f, logo.getAlpha(), 0f);
        ShadowActivity shadow = shadowOf(splash);
        assertNull("the splash stays 650 ms", shadow.peekNextStartedActivity());
        // Pausing blocks the hand-over even though 300 + 400 = 700 ms have now passed.
        controller.pause();
        Game.idle(400);
        assertNull("no launch while paused", shadow.peekNextStartedActivity());

        // Resume plus one looper turn is enough to launch, since every other condition already
        // holds.
        controller.resume();
        Game.idle(0);
        // getNextStartedActivity consumes the intent, so the later peek would see only a second
        // launch.
        Intent launch = shadow.getNextStartedActivity();
        assertEquals(Redriver2Activity.class.getName(), launch.getComponent().getClassName());
        assertEquals(android.R.anim.fade_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertFalse(splash.isFinishing());
        // The splash finishes only after a further 250 ms, not in the same turn as the launch.
        Game.idle(250);
        assertTrue(splash.isFinishing());
        // Focus regained after the hand-over must not start the game again.
        controller.windowFocusChanged(true);
        Game.idle(1000);
        assertNull("launched once", shadow.peekNextStartedActivity());
    }

    @Test
    public void bootstrapCopiesConfigAndDeletesTheOldDataFolderAndStamp() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File old = new File(files, "DRIVER2/GFX/OLD.BIN");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        File stamp = new File(files, ".redriver2_asset_stamp");
        Files.write(stamp.toPath(), new byte[]{1});
        File config = new File(files, "config.ini");
        // A stale copy longer than the packed config checks that the whole file is replaced, not
        // just overwritten from the start.
        Files.write(config.toPath(), "a longer stale copy of the settings\n".getBytes());

        Robolectric.buildActivity(BootstrapActivity.class).setup();
        AppStart.joinAssetThread();

        byte[] packed;
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.ini")) {
            packed = in.readAllBytes();
        }
        assertEquals(new String(packed), new String(Files.readAllBytes(config.toPath())));
        // The same bootstrap run removes the old DRIVER2 folder and the stamp file.
        assertFalse(new File(files, "DRIVER2").exists());
        assertFalse(stamp.exists());
    }

    @Test
    @Config(application = NoDataApplication.class)
    public void withoutTheDataBothActivitiesStopAndKeepTheOldFiles() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File stamp = new File(files, ".redriver2_asset_stamp");
        Files.write(stamp.toPath(), new byte[]{1});

        BootstrapActivity splash = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        AppStart.joinAssetThread();
        // The failure appears as the latest dialog, and its message names the assets folder the
        // data belongs in.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("src/main/assets/DRIVER2/"));
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue("a failed check leaves the stamp", stamp.exists());
        // Only the dialog's button ends the splash, and no game activity is started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle(0);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        try {
            // Building the game directly also runs the asset check. Its failure arrives wrapped,
            // so the cause chain is walked for the bootstrap failure message.
            Robolectric.buildActivity(Redriver2Activity.class).setup();
            fail("direct launch without data");
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause != null && !"REDRIVER2 asset bootstrap failed".equals(cause.getMessage())) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(e), cause != null);
        }
    }
}
