/*
 * Prepares the app's files directory before the game starts. It copies config.ini out of the APK
 * assets, overwriting any existing copy, then checks that two files under the DRIVER2 asset folder
 * can be opened. Only after both checks pass does it delete any DRIVER2 directory and the stamp
 * file from the files directory.
 */
package org.taltaria.redriver2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class AssetBootstrap {
    private static final String LEGACY_STAMP_FILE = ".redriver2_asset_stamp";

    private AssetBootstrap() {
    }

    /**
     * Any IOException reaches the caller. A failed asset check leaves config.ini already
     * rewritten, but the DRIVER2 directory in the files directory is left as it was.
     */
    static void prepare(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        File filesDir = context.getFilesDir();

        copyAssetFile(assets, "config.ini", new File(filesDir, "config.ini"));
        requireAssetFile(assets, "DRIVER2/DATA/FEFONT.BNK");
        requireAssetFile(assets, "DRIVER2/GFX/FONT2.FNT");

        File driver2Dir = new File(filesDir, "DRIVER2");
        if (driver2Dir.exists()) {
            deleteRecursively(driver2Dir);
        }

        File stamp = new File(filesDir, LEGACY_STAMP_FILE);
        // Checking exists first means an absent stamp is not an error. Only a stamp that is
        // present but cannot be removed makes this fail.
        if (stamp.exists() && !stamp.delete()) {
            throw new IOException("Cannot delete obsolete " + stamp);
        }
    }

    /**
     * Opens a stream and closes it at once without reading, so the check shows only that the entry
     * can be opened. The thrown message is the text BootstrapActivity puts in its error dialog.
     */
    private static void requireAssetFile(AssetManager assets, String path) throws IOException {
        // Opens the exact asset file instead of listing APK directories.
        try (InputStream ignored = assets.open(path, AssetManager.ACCESS_STREAMING)) {
            // File exists and is readable.
        } catch (IOException e) {
            throw new IOException(
                    "The APK was built without a complete DRIVER2 data folder.\n\n" +
                            "Copy your extracted Driver 2 files into:\n" +
                            "src/main/assets/DRIVER2/\n\n" +
                            "Then rebuild the APK. No folder picker or storage permission is required.", e);
        }
    }

    private static void copyAssetFile(AssetManager assets, String path, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("Cannot create " + parent);

        try (InputStream in = assets.open(path, AssetManager.ACCESS_STREAMING);
             FileOutputStream out = new FileOutputStream(dst, false)) {
            // Uses a 64 KiB buffer (1 << 16 = 65536). The false flag truncates dst, so each run
            // replaces config.ini instead of appending to it.
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory.
     */
    private static void deleteRecursively(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
