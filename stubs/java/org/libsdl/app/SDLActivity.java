// Stand-in for SDL2's Java side, which no registry here serves: an Activity with the members that
// Redriver2Activity overrides. It loads no native library; its content is a plain surface view,
// where the game's surface would be.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub only logs these names; SDL's own activity loads the listed libraries and later
        // passes the arguments to the native main function.
        Log.i(TAG, "Libraries " + Arrays.toString(getLibraries())
                + ", arguments " + Arrays.toString(getArguments()));
        setContentView(new SurfaceView(this));
    }
}
