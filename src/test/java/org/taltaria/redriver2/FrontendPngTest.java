/*
 * Checks loadFrontendPngArgb, which returns an image as an int array of width, height, then ARGB
 * pixels row by row, or null. Paths into DRIVER2 come from the packed assets whatever their
 * leading folder or separator. Other relative paths resolve against the files directory, and
 * absolute paths are read as given. An image over 4096 pixels on a side gives null, as do
 * undecodable bytes, an absent file and a null path. png writes a solid-colour image to disk for
 * the on-disk cases.
 */
package org.taltaria.redriver2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrontendPngTest {
    /** TEST.PNG: red, green / blue, white. */
    private static final int[] TEST_PNG = {2, 2, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};

    @Before
    public void resetEngine() {
        // Engine shadow state is static, so it is cleared before each test.
        ShadowRedriver2Activity.reset();
    }

    private static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One opaque colour fills the image, so any pixel, such as the last one of the wide image,
        // can be checked against it.
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void driver2PathsComeFromTheAssetsWithTheirPixels() {
        Redriver2Activity activity = new Game().activity;
        assertArrayEquals(TEST_PNG, activity.loadFrontendPngArgb("DRIVER2/GFX/TEST.PNG"));
        assertArrayEquals(TEST_PNG, activity.loadFrontendPngArgb(".\\data\\DRIVER2\\GFX\\TEST.PNG"));
        assertNull(activity.loadFrontendPngArgb("DRIVER2/GFX/MISSING.PNG"));
    }

    @Test
    public void otherPathsComeFromDiskUpTo4096Pixels() throws Exception {
        Redriver2Activity activity = new Game().activity;
        png(new File(activity.getFilesDir(), "hd/wide.png"), 4096, 1);
        int[] wide = activity.loadFrontendPngArgb("hd/wide.png");
        // 4096 by 1 gives two size entries plus 4096 pixels, and index 2 + 4095 is the last pixel.
        assertEquals(2 + 4096, wide.length);
        assertEquals(0xFF336699, wide[2 + 4095]);

        // Width 1 and height 4097 shows that the limit applies to height as well. The file lives
        // in the cache directory and is passed as an absolute path.
        File tooWide = png(new File(activity.getCacheDir(), "too-wide.png"), 1, 4097);
        assertNull(activity.loadFrontendPngArgb(tooWide.getAbsolutePath()));
        File broken = new File(activity.getFilesDir(), "hd/broken.png");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        assertNull(activity.loadFrontendPngArgb("hd/broken.png"));
        assertNull(activity.loadFrontendPngArgb("hd/missing.png"));
        assertNull(activity.loadFrontendPngArgb(null));
    }
}
