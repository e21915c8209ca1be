/*
 * Hosts the native game inside the SDL activity: assets are prepared before the SDL base class
 * sets up, then a touch overlay and a hidden invite button are layered above the game surface.
 * Touch, key, back and generic motion events go first to this overlay logic and reach the SDL base
 * class only when nothing else consumes them. Rotation or gravity readings become a steering value
 * in -1..1, measured from a neutral pose captured on the first reading after each reset, and are
 * sent to native code only during gameplay with gyro mode on. Virtual control settings are kept in
 * a private preferences file and clamped on both read and write. Pause, resume and focus loss each
 * clear calibration and transient input, so no button or steering value stays held.
 */
package org.taltaria.redriver2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

/**
 * Registers itself as the sensor listener in onResume and unregisters in onPause, so sensor
 * callbacks arrive only while the activity is resumed.
 */
public class Redriver2Activity extends SDLActivity implements SensorEventListener {

    private static final String TAG = "REDRIVER2";
    /**
     * Ids 0 to 5 (VC_STEERING, VC_THEME, two sizes, two transparencies) select a stored setting;
     * VC_STEERING_ARROWS/ANALOG and VC_THEME_DEFAULT/HIPONITE are values those two settings can
     * hold, not ids.
     */
    static final int VC_STEERING = 0;
    static final int VC_STEERING_ARROWS = 0;
    static final int VC_STEERING_ANALOG = 1;
    static final int VC_DRIVING_SIZE = 2;
    static final int VC_DRIVING_TRANSPARENCY = 3;
    static final int VC_ONFOOT_SIZE = 4;
    static final int VC_ONFOOT_TRANSPARENCY = 5;
    static final int VC_THEME = 1;
    static final int VC_THEME_DEFAULT = 0;
    static final int VC_THEME_HIPONITE = 1;
    static final String VIRTUAL_CONTROLS_PREFS = "virtual_controls";

    /**
     * Opened with ACTION_VIEW when a tap that began on the invite button is released inside it.
     */
    private static final String DISCORD_INVITE_URL = "https://discord-invite.example/community";

    /**
     * Each button is one bit, so several can be OR-ed into one mask; the pulse calls in this class
     * pass one bit at a time.
     */
    static final int BTN_SELECT = 1 << 0;
    static final int BTN_L3     = 1 << 1;
    static final int BTN_R3     = 1 << 2;
    static final int BTN_START  = 1 << 3;
    static final int BTN_UP     = 1 << 4;
    static final int BTN_RIGHT  = 1 << 5;
    static final int BTN_DOWN   = 1 << 6;
    static final int BTN_LEFT   = 1 << 7;
    static final int BTN_L2     = 1 << 8;
    static final int BTN_R2     = 1 << 9;
    static final int BTN_L1     = 1 << 10;
    static final int BTN_R1     = 1 << 11;
    static final int BTN_TRIANGLE = 1 << 12;
    static final int BTN_CIRCLE = 1 << 13;
    static final int BTN_CROSS = 1 << 14;
    static final int BTN_SQUARE = 1 << 15;

    /**
     * Values returned by nativeGetUiMode; they gate intro tap capture, the back action and gyro
     * steering.
     */
    static final int UI_GAMEPLAY  = 0;
    static final int UI_FRONTEND  = 1;
    static final int UI_PAUSE     = 2;
    static final int UI_LOADING   = 3;
    static final int UI_INTRO     = 4;
    static final int UI_MAINMENU  = 5;

    /**
     * Implemented in the libraries listed by getLibraries; several callers catch
     * UnsatisfiedLinkError, so a call made before those libraries are usable yields no input
     * rather than a crash.
     */
    public static native void nativeSetTouchState(int buttons, int analogX, int analogY);
    public static native void nativeSetMenuPointer(int x, int y, int action);
    public static native void nativeSetGameplayTap(int x, int y);
    public static native void nativePulseButton(int button);
    public static native void nativeSetGyroscopeSteering(float steering);
    public static native int nativeGetUiMode();
    public static native boolean nativeIsGyroscopeModeEnabled();
    public static native boolean nativeIsControllerModeEnabled();
    public static native boolean nativeIsFrontend();
    public static native boolean nativeIsOnFoot();
    public static native void nativeSetAppBackgrounded(boolean backgrounded);
    public static native void nativeResetInputState();

    /**
     * Decodes a frontend PNG into {width, height, ARGB pixels...}.
     * Paths containing "DRIVER2/" are read from APK assets, others from disk
     * (relative paths resolve against the app files directory).
     */
    public int[] loadFrontendPngArgb(String driverRelativePng) {
        // Declared outside the try so the catch can recycle a bitmap that was decoded before a
        // later step threw.
        Bitmap bmp = null;
        try {
            // Backslashes become slashes so native-style paths match the DRIVER2 test; null
            // becomes empty, finds no DRIVER2 and falls to the disk branch, where new File(null)
            // throws and the catch returns null.
            String path = driverRelativePng == null ? "" : driverRelativePng.replace('\\', '/');
            // Strips any number of leading "./", e.g. "././DRIVER2/A.PNG" becomes "DRIVER2/A.PNG".
            while (path.startsWith("./")) {
                path = path.substring(2);
            }
            // 0 when the path starts with DRIVER2/, otherwise the index of "/DRIVER2/"; e.g.
            // "data/DRIVER2/GFX/A.PNG" gives 4 and the asset path "DRIVER2/GFX/A.PNG".
            int idx = path.startsWith("DRIVER2/") ? 0 : path.indexOf("/DRIVER2/");
            if (idx < 0) {
                // The disk branch uses the caller's original string, not the normalised path, and
                // resolves a relative one under getFilesDir().
                File f = new File(driverRelativePng);
                if (!f.isAbsolute()) {
                    f = new File(getFilesDir(), driverRelativePng);
                }
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            } else {
                String assetPath = idx > 0 ? path.substring(idx + 1) : path;
                // try-with-resources closes the asset stream even if decoding throws.
                try (InputStream in = getAssets().open(assetPath, AssetManager.ACCESS_BUFFER)) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            }
            // Both decoders return null for a missing or undecodable image, which callers see as
            // "no HD image".
            if (bmp == null) {
                return null;
            }
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // The 4096 limit keeps w*h at most 16,777,216, so the product cannot overflow and the
            // array stays at or under about 64 MiB.
            if (w <= 0 || h <= 0 || w > 4096 || h > 4096) {
                Log.w(TAG, "Frontend HD PNG rejected (invalid/too large): " + driverRelativePng);
                bmp.recycle();
                return null;
            }
            // Layout is {w, h, then row-major ARGB from offset 2 with stride w}; a 2x1 image gives
            // an array of length 4.
            int[] out = new int[2 + w * h];
            out[0] = w;
            out[1] = h;
            bmp.getPixels(out, 2, w, 0, 0, w, h);
            bmp.recycle();
            return out;
        } catch (Throwable t) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            Log.w(TAG, "Frontend HD PNG load failed: " + driverRelativePng, t);
            return null;
        }
    }

    /**
     * Loaded in this order, so SDL2 and openal are present before main.
     */
    @Override
    protected String[] getLibraries() {
        return new String[]{"SDL2", "openal", "main"};
    }

    /**
     * Passed to the native program as its command-line arguments.
     */
    @Override
    protected String[] getArguments() {
        return new String[]{"-nointro"};
    }

    /**
     * Chosen once in onCreate; null when the device has none of the four sensor types tried, and
     * then nothing is registered.
     */
    private SensorManager sensorManager;
    private Sensor steeringSensor;
    /**
     * True for the two rotation-vector sensors, which use the quaternion path; false for gravity
     * or accelerometer, which use the tilt-angle path.
     */
    private boolean steeringUsesRotationVector;
    /**
     * False means the next accepted reading becomes the neutral pose instead of producing
     * steering.
     */
    private boolean gyroCalibrated;
    /**
     * Quaternions in w, x, y, z order, reused on every event to avoid allocation.
     */
    private final float[] gyroNeutralQuaternion = new float[4];
    private final float[] gyroQuaternion = new float[4];
    /**
     * Neutral tilt angle in radians for the gravity/accelerometer path.
     */
    private float fallbackNeutralAngle;
    /**
     * Smoothed steering last sent to native code; reset to 0 together with calibration.
     */
    private float filteredGyroSteering;
    private MobileControlsLayout touchControls;
    private DiscordMenuButtonView discordMenuButton;
    /**
     * Set on the DOWN that starts a captured gesture and cleared on its UP or CANCEL, so the rest
     * of that gesture stays consumed even if the screen changes meanwhile.
     */
    private boolean introTapCaptured;
    private boolean discordTapCaptured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window starts out in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Runs before super.onCreate so assets exist before the SDL base class setup; failure is
        // rethrown so the activity does not continue without them.
        try {
            AssetBootstrap.prepare(getApplicationContext());
            Log.i(TAG, "Asset bootstrap complete (direct launch)");
        } catch (Exception e) {
            Log.e(TAG, "Asset bootstrap failed", e);
            throw new RuntimeException("REDRIVER2 asset bootstrap failed", e);
        }

        super.onCreate(savedInstanceState);
        enterImmersiveMode();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Preference order: game rotation vector, rotation vector, gravity, accelerometer; only
        // the first two take the quaternion path.
        if (sensorManager != null) {
            steeringSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            steeringUsesRotationVector = steeringSensor != null;
            if (steeringSensor == null) {
                steeringSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                steeringUsesRotationVector = steeringSensor != null;
            }
            if (steeringSensor == null) {
                steeringSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                steeringUsesRotationVector = false;
            }
            if (steeringSensor == null) {
                steeringSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                steeringUsesRotationVector = false;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // The overlay layout is inflated without a parent; touchControls goes in at index 0, below
        // the layout's own children, and bindViews runs whether or not it was added.
        View overlayView = inflater.inflate(R.layout.game_controls, null, false);
        touchControls = new MobileControlsLayout(this);
        if (overlayView instanceof FrameLayout) {
            ((FrameLayout) overlayView).addView(touchControls, 0,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        touchControls.bindViews(overlayView);
        touchControls.refreshVirtualControlSettings();
        // Added over the SDL content; bringToFront and a Z of 100 keep the overlay above the game
        // surface.
        addContentView(overlayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView.bringToFront();
        overlayView.setZ(100f);

        if (overlayView instanceof FrameLayout) {
            FrameLayout overlay = (FrameLayout) overlayView;
            discordMenuButton = new DiscordMenuButtonView(this);
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // The button is 11.5% of the shorter screen side, at least 56 px; for 2400x1080 that
            // is 124 px, with margins of 60 px from the start and 27 px from the bottom.
            int discordButtonSize = Math.max(56, Math.round(Math.min(screenW, screenH) * 0.115f));
            int marginStart = Math.max(16, Math.round(screenW * 0.025f));
            int marginBottom = Math.max(12, Math.round(screenH * 0.025f));
            FrameLayout.LayoutParams discordParams =
                    new FrameLayout.LayoutParams(discordButtonSize, discordButtonSize);
            discordParams.gravity = Gravity.BOTTOM | Gravity.START;
            discordParams.leftMargin = marginStart;
            discordParams.bottomMargin = marginBottom;
            // Starts hidden; setDiscordButtonVisible shows it, and being added last puts it above
            // the touch controls.
            discordMenuButton.setVisibility(View.GONE);
            overlay.addView(discordMenuButton, discordParams);
            discordMenuButton.bringToFront();
        }

        // From API 33 back arrives through this callback; older versions go through
        // dispatchKeyEvent and onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleGameBack);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Before API 33, a back key from a non-gamepad source is always consumed and acted on only
        // at ACTION_UP, so one press gives one back; gamepad or joystick back goes to the SDL base
        // class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            int source = event.getSource();
            boolean sourceIsControllerOrJoystick =
                    (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                            || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            if (!sourceIsControllerOrJoystick) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleGameBack();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Priority order: intro tap capture, invite button, touch controls, then the SDL base
        // class.
        int action = event.getActionMasked();
        boolean introActive;
        // If the native call is unavailable the intro is treated as inactive, so touches pass on.
        try {
            introActive = nativeGetUiMode() == UI_INTRO;
        } catch (UnsatisfiedLinkError error) {
            introActive = false;
        }
        // While the intro is active every event is consumed; only the first DOWN of a gesture
        // pulses CROSS, and later pointers or moves do nothing.
        if (introTapCaptured || introActive) {
            if (!introTapCaptured && action == MotionEvent.ACTION_DOWN) {
                introTapCaptured = true;
                // One CROSS pulse per intro tap gesture.
                nativePulseButton(BTN_CROSS);
            }
            if (introTapCaptured && (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL)) {
                introTapCaptured = false;
            }
            return true;
        }
        // Hit testing is done here rather than in the view, which is not clickable, using the
        // button's hit rectangle.
        if (discordMenuButton != null && discordMenuButton.getVisibility() == View.VISIBLE) {
            Rect hitRect = new Rect();
            discordMenuButton.getHitRect(hitRect);
            boolean inside = hitRect.contains((int) event.getX(), (int) event.getY());
            // A DOWN outside the button is not captured and falls through to the touch controls.
            if (!discordTapCaptured && action == MotionEvent.ACTION_DOWN && inside) {
                discordTapCaptured = true;
                discordMenuButton.setPressed(true);
                return true;
            }
            // Once captured, every event is consumed; UP opens the invite only if the finger is
            // still inside, so sliding off before release cancels it.
            if (discordTapCaptured) {
                if (action == MotionEvent.ACTION_UP) {
                    discordMenuButton.setPressed(false);
                    discordTapCaptured = false;
                    if (inside) {
                        openDiscordInvite();
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_CANCEL) {
                    discordMenuButton.setPressed(false);
                    discordTapCaptured = false;
                    return true;
                }
                return true;
            }
        }
        if (touchControls != null && touchControls.handleActivityTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * No-op when visibility already matches; on a change it clears capture and pressed state so a
     * hidden button cannot keep consuming a gesture.
     */
    void setDiscordButtonVisible(boolean visible) {
        if (discordMenuButton == null) {
            return;
        }
        int target = visible ? View.VISIBLE : View.GONE;
        if (discordMenuButton.getVisibility() == target) {
            return;
        }
        discordTapCaptured = false;
        discordMenuButton.setPressed(false);
        discordMenuButton.setVisibility(target);
    }

    private void openDiscordInvite() {
        try {
            // Throwable is caught so a device with no handler for the link only logs.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DISCORD_INVITE_URL)));
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to open Discord invite", throwable);
        }
    }

    /**
     * Purely drawn; it is neither clickable nor focusable because dispatchTouchEvent does its hit
     * testing and sets its pressed state.
     */
    private static final class DiscordMenuButtonView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path logo = new Path();

        DiscordMenuButtonView(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            // All geometry scales with the shorter side, so the drawing fits any square size.
            float side = Math.min(w, h);
            float cx = w * 0.5f;
            float cy = h * 0.5f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(88, 101, 242));
            // Pressed state lowers alpha from 245 to 205 as tap feedback.
            paint.setAlpha(isPressed() ? 205 : 245);
            canvas.drawCircle(cx, cy, side * 0.470f, paint);

            // Simplified Discord logo glyph with eye cutouts.
            logo.reset();
            // The glyph spans 0.54 of the side across and runs from 0.17 above to 0.19 below
            // centre; five cubic segments trace the left edge up, the top arc, the right edge
            // down, then two curves meeting at a notch 0.12 below centre.
            float left = cx - side * 0.27f;
            float right = cx + side * 0.27f;
            float top = cy - side * 0.17f;
            float bottom = cy + side * 0.19f;
            logo.moveTo(left + side * 0.06f, bottom);
            logo.cubicTo(left - side * 0.01f, cy + side * 0.05f,
                    left + side * 0.01f, top + side * 0.04f,
                    left + side * 0.12f, top);
            logo.cubicTo(cx - side * 0.08f, top - side * 0.035f,
                    cx + side * 0.08f, top - side * 0.035f,
                    right - side * 0.12f, top);
            logo.cubicTo(right - side * 0.01f, top + side * 0.04f,
                    right + side * 0.01f, cy + side * 0.05f,
                    right - side * 0.06f, bottom);
            logo.cubicTo(cx + side * 0.12f, bottom - side * 0.02f,
                    cx + side * 0.08f, cy + side * 0.09f,
                    cx, cy + side * 0.12f);
            logo.cubicTo(cx - side * 0.08f, cy + side * 0.09f,
                    cx - side * 0.12f, bottom - side * 0.02f,
                    left + side * 0.06f, bottom);
            logo.close();

            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            canvas.drawPath(logo, paint);

            // The eyes are painted in the fill colour over the white glyph, which gives the cutout
            // look without path operations.
            paint.setColor(Color.rgb(88, 101, 242));
            canvas.drawCircle(cx - side * 0.095f, cy + side * 0.005f, side * 0.035f, paint);
            canvas.drawCircle(cx + side * 0.095f, cy + side * 0.005f, side * 0.035f, paint);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Controller or pointer motion is offered to the touch controls first.
        if (touchControls != null && touchControls.handleActivityGenericMotionEvent(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Pre-33 back path; routes to the same handler as the API 33 callback.
     */
    @Override
    public void onBackPressed() {
        handleGameBack();
    }

    /**
     * Re-hides system bars, then lets the touch controls consume back first; otherwise it pulses
     * TRIANGLE in frontend modes, START in other modes, and nothing during loading or intro.
     */
    private void handleGameBack() {
        enterImmersiveMode();
        if (touchControls != null && !touchControls.handleSystemBack()) {
            int uiMode = nativeGetUiMode();
            if (uiMode != UI_LOADING && uiMode != UI_INTRO) {
                touchControls.pulseSystemButton(isFrontendUiMode(uiMode) ? BTN_TRIANGLE : BTN_START);
            }
        }
    }

    /**
     * Both UI_FRONTEND and UI_MAINMENU count as frontend for the back mapping.
     */
    static boolean isFrontendUiMode(int uiMode) {
        return uiMode == UI_FRONTEND || uiMode == UI_MAINMENU;
    }

    /**
     * Sizes default to 100 and transparencies to 40; steering, theme and unknown ids default to 0,
     * which is arrows and the default theme.
     */
    private static int defaultVirtualControlSetting(int setting) {
        switch (setting) {
            case VC_DRIVING_SIZE:
                return 100;
            case VC_DRIVING_TRANSPARENCY:
                return 40;
            case VC_ONFOOT_SIZE:
                return 100;
            case VC_ONFOOT_TRANSPARENCY:
                return 40;
            default:
                return 0;
        }
    }

    /**
     * Steering and theme collapse to 0 or 1 (e.g. 7 becomes 1); sizes clamp to 70..130 (150
     * becomes 130); transparencies to 0..70 (-5 becomes 0); unknown ids pass through unchanged.
     */
    private static int clampVirtualControlSetting(int setting, int value) {
        switch (setting) {
            case VC_STEERING:
            case VC_THEME:
                return value != 0 ? VC_STEERING_ANALOG : VC_STEERING_ARROWS;
            case VC_DRIVING_SIZE:
            case VC_ONFOOT_SIZE:
                return Math.max(70, Math.min(130, value));
            case VC_DRIVING_TRANSPARENCY:
            case VC_ONFOOT_TRANSPARENCY:
                return Math.max(0, Math.min(70, value));
            default:
                return value;
        }
    }

    /**
     * One private preferences file holds all settings, keyed "setting_" plus the id.
     */
    private SharedPreferences virtualControlPrefs() {
        return getSharedPreferences(VIRTUAL_CONTROLS_PREFS, MODE_PRIVATE);
    }

    /**
     * Clamped on read too, so a stored out-of-range value is returned corrected, e.g. a stored
     * size of 200 reads back as 130.
     */
    public int getVirtualControlSetting(int setting) {
        int defaultValue = defaultVirtualControlSetting(setting);
        int value = virtualControlPrefs().getInt("setting_" + setting, defaultValue);
        return clampVirtualControlSetting(setting, value);
    }

    /**
     * apply() writes asynchronously; the refresh is posted to the UI thread because this may be
     * called from another thread.
     */
    public void setVirtualControlSetting(int setting, int value) {
        int clamped = clampVirtualControlSetting(setting, value);
        virtualControlPrefs().edit().putInt("setting_" + setting, clamped).apply();
        runOnUiThread(() -> {
            if (touchControls != null) {
                touchControls.refreshVirtualControlSettings();
            }
        });
    }

    /**
     * Posted to the UI thread for the same reason as the settings refresh.
     */
    public void requestVirtualControlLayoutEdit() {
        runOnUiThread(() -> {
            if (touchControls != null) {
                touchControls.beginLayoutEdit();
            }
        });
    }

    /**
     * Unregisters first so no sensor event arrives after steering is zeroed; input is released and
     * native code told it is backgrounded before super.onPause.
     */
    @Override
    protected void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        gyroCalibrated = false;
        filteredGyroSteering = 0f;
        try {
            nativeSetGyroscopeSteering(0f);
        } catch (UnsatisfiedLinkError ignored) {
        }
        try {
            if (touchControls != null) {
                touchControls.releaseTransientInputState();
            } else {
                nativeResetInputState();
            }
            nativeSetAppBackgrounded(true);
        } catch (UnsatisfiedLinkError ignored) {
        }
        super.onPause();
    }

    /**
     * Calibration is cleared before registering, so the first reading after resume becomes the new
     * neutral pose.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (touchControls != null) {
                touchControls.releaseTransientInputState();
            } else {
                nativeResetInputState();
            }
            nativeSetAppBackgrounded(false);
        } catch (UnsatisfiedLinkError ignored) {
        }
        gyroCalibrated = false;
        filteredGyroSteering = 0f;
        if (sensorManager != null && steeringSensor != null) {
            sensorManager.registerListener(this, steeringSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        enterImmersiveMode();
    }

    /**
     * Any UnsatisfiedLinkError in the gating calls returns without touching state or sending
     * steering.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean gyroAllowed;
        try {
            gyroAllowed = nativeIsGyroscopeModeEnabled()
                    && !nativeIsControllerModeEnabled()
                    && nativeGetUiMode() == UI_GAMEPLAY
                    && !nativeIsOnFoot();
        } catch (UnsatisfiedLinkError ignored) {
            return;
        }
        if (!gyroAllowed) {
            // Zeroes and clears calibration once when gyro becomes disallowed, so re-entry
            // recalibrates to the pose at that time and repeated events skip the native call.
            if (gyroCalibrated || filteredGyroSteering != 0f) {
                gyroCalibrated = false;
                filteredGyroSteering = 0f;
                nativeSetGyroscopeSteering(0f);
            }
            return;
        }

        float steering;
        if (steeringUsesRotationVector) {
            SensorManager.getQuaternionFromVector(gyroQuaternion, event.values);
            // The first allowed reading becomes neutral and sends 0 instead of steering.
            if (!gyroCalibrated) {
                System.arraycopy(gyroQuaternion, 0, gyroNeutralQuaternion, 0, 4);
                gyroCalibrated = true;
                filteredGyroSteering = 0f;
                nativeSetGyroscopeSteering(0f);
                return;
            }

            float nw = gyroNeutralQuaternion[0];
            float nx = gyroNeutralQuaternion[1];
            float ny = gyroNeutralQuaternion[2];
            float nz = gyroNeutralQuaternion[3];
            float cw = gyroQuaternion[0];
            float cx = gyroQuaternion[1];
            float cy = gyroQuaternion[2];
            float cz = gyroQuaternion[3];

            // W and Z of conj(neutral) * current, the rotation from the neutral pose to the
            // present one.
            float relativeW = nw * cw + nx * cx + ny * cy + nz * cz;
            float relativeZ = nw * cz - nx * cy + ny * cx - nz * cw;
            // q and -q are the same rotation; forcing W >= 0 keeps atan2 within ±90°, so the
            // doubled angle stays in ±180°.
            if (relativeW < 0f) {
                relativeW = -relativeW;
                relativeZ = -relativeZ;
            }

            // Twist about the device z axis; for a pure 7° z rotation, w = cos 3.5° and z = sin
            // 3.5°, so yaw = 7°.
            float yaw = 2f * (float) Math.atan2(relativeZ, relativeW);

            // 14° is full lock and the sign is inverted: 7° gives -0.5, and 20° gives -1.43,
            // clamped to -1 below.
            float maxTiltRadians = (float) Math.toRadians(14.0);
            steering = -(yaw / maxTiltRadians);
        } else {
            // Angle of the gravity vector in the device x/y plane, compared with the angle
            // captured at calibration.
            float angle = (float) Math.atan2(event.values[0], event.values[1]);
            if (!gyroCalibrated) {
                fallbackNeutralAngle = angle;
                gyroCalibrated = true;
                filteredGyroSteering = 0f;
                nativeSetGyroscopeSteering(0f);
                return;
            }
            float delta = angle - fallbackNeutralAngle;
            // Wraps delta into ±π so crossing the atan2 seam does not jump; neutral 3.1 and angle
            // -3.1 give -6.2, wrapped to about 0.083.
            while (delta > Math.PI) {
                delta -= 2f * (float) Math.PI;
            }
            while (delta < -Math.PI) {
                delta += 2f * (float) Math.PI;
            }
            float maxSteeringAngle = (float) Math.toRadians(14.0);
            steering = -(delta / maxSteeringAngle);
        }

        if (steering > 1f) steering = 1f;
        if (steering < -1f) steering = -1f;

        // Dead zone: below 0.06 of full lock, about 0.84°, steering is 0.
        float threshold = 0.060f;
        if (Math.abs(steering) < threshold) steering = 0f;
        // Exponential smoothing with weight 0.28; a steady input of 1 gives 0.28, 0.48, 0.63 over
        // three events.
        filteredGyroSteering = filteredGyroSteering * 0.72f + steering * 0.28f;
        // Snaps small remainders to exactly 0 so decay ends instead of tailing off.
        if (Math.abs(filteredGyroSteering) < 0.025f) filteredGyroSteering = 0f;
        nativeSetGyroscopeSteering(filteredGyroSteering);
    }

    /**
     * Accuracy changes are ignored; steering uses the values as delivered.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Focus loss releases input and forces recalibration but leaves the sensor registered and the
     * background flag unchanged; regaining focus re-hides system bars.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            try {
                gyroCalibrated = false;
                filteredGyroSteering = 0f;
                nativeSetGyroscopeSteering(0f);
                if (touchControls != null) {
                    touchControls.releaseTransientInputState();
                } else {
                    nativeResetInputState();
                }
            } catch (UnsatisfiedLinkError ignored) {
            }
        } else {
            enterImmersiveMode();
        }
    }

    /**
     * Uses a cutout mode from API 28, the insets controller from API 30 with bars shown briefly by
     * swipe, and sticky immersive flags on older versions.
     */
    private void enterImmersiveMode() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
