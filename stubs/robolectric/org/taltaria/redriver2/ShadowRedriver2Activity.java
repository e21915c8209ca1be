// Stand-in for the game's native library under Robolectric: it answers Redriver2Activity's
// `native` methods. The UI mode and the on-foot, controller-mode and gyroscope-mode flags are
// set only by the start's or a test's own call; what the app sends is kept so a run can read it.
package org.taltaria.redriver2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(Redriver2Activity.class)
public class ShadowRedriver2Activity extends ShadowActivity {
    public static int uiMode;
    public static boolean onFoot;
    public static boolean controllerMode;
    public static boolean gyroscopeMode;

    /** Each call as {buttons, analogX, analogY}. */
    public static final List<int[]> touchStates = new ArrayList<>();
    /** Each call as {x, y, action}. */
    public static final List<int[]> menuPointers = new ArrayList<>();
    /** Each call as {x, y}. */
    public static final List<int[]> gameplayTaps = new ArrayList<>();
    public static final List<Integer> pulses = new ArrayList<>();
    public static final List<Float> steering = new ArrayList<>();
    public static final List<Boolean> backgrounded = new ArrayList<>();
    public static int inputResets;

    @Resetter
    public static void reset() {
        uiMode = Redriver2Activity.UI_GAMEPLAY;
        onFoot = false;
        controllerMode = false;
        gyroscopeMode = false;
        touchStates.clear();
        menuPointers.clear();
        gameplayTaps.clear();
        pulses.clear();
        steering.clear();
        backgrounded.clear();
        inputResets = 0;
    }

    /** The last touch state sent, or null. */
    public static int[] lastTouchState() {
        return touchStates.isEmpty() ? null : touchStates.get(touchStates.size() - 1);
    }

    @Implementation
    protected static void nativeSetTouchState(int buttons, int analogX, int analogY) {
        touchStates.add(new int[]{buttons, analogX, analogY});
    }

    @Implementation
    protected static void nativeSetMenuPointer(int x, int y, int action) {
        menuPointers.add(new int[]{x, y, action});
    }

    @Implementation
    protected static void nativeSetGameplayTap(int x, int y) {
        gameplayTaps.add(new int[]{x, y});
    }

    @Implementation
    protected static void nativePulseButton(int button) {
        Log.i("ENGINE", "pulse " + button);
        pulses.add(button);
    }

    @Implementation
    protected static void nativeSetGyroscopeSteering(float value) {
        steering.add(value);
    }

    @Implementation
    protected static int nativeGetUiMode() {
        return uiMode;
    }

    @Implementation
    protected static boolean nativeIsGyroscopeModeEnabled() {
        return gyroscopeMode;
    }

    @Implementation
    protected static boolean nativeIsControllerModeEnabled() {
        return controllerMode;
    }

    @Implementation
    protected static boolean nativeIsFrontend() {
        return Redriver2Activity.isFrontendUiMode(uiMode);
    }

    @Implementation
    protected static boolean nativeIsOnFoot() {
        return onFoot;
    }

    @Implementation
    protected static void nativeSetAppBackgrounded(boolean value) {
        Log.i("ENGINE", "backgrounded " + value);
        backgrounded.add(value);
    }

    @Implementation
    protected static void nativeResetInputState() {
        inputResets++;
    }
}
