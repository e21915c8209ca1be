/*
 * Turns touches and mouse clicks on a full-screen overlay into a pad button bitmask and one analog
 * steering X value, and passes them to the native side through static Redriver2Activity methods. A
 * main-thread poll reads the native UI mode every 33 ms. From it, updateUiMode hides or shows the
 * driving and on-foot controls and sends touches to the menu pointer path instead when a menu or
 * the pause screen is up. In gameplay, per-pointer maps are combined by recomputePadState into one
 * state that goes to native code after every event. A layout editor lets the user drag, resize and
 * fade each control, stores the result per control in SharedPreferences, and
 * applySavedLayoutPosition reapplies it over the default bias-based positions.
 */
package org.taltaria.redriver2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns all touch state for the virtual pad, and must be used from the main thread: the Handler,
 * the pointer maps and the shared scratch rect are touched without locking.
 */
public final class MobileControlsLayout extends FrameLayout {
    /**
     * Length of the eased slide of the analog value back to centre (128) after the last steering
     * pointer lifts, driven by analogReturnStep.
     */
    private static final long ANALOG_RETURN_DURATION_MS = 90L;
    /**
     * Fixed key for the mouse in the pointer maps; MotionEvent pointer ids are never negative, so
     * it cannot collide with a finger.
     */
    private static final int MOUSE_POINTER_ID = -1000;

    // Transparency settings are stored as "higher = more transparent".
    private static final float CONTROL_ALPHA = 0.60f;
    /**
     * Per-control opacity set in the editor is kept within 20..100 percent and moved in steps of
     * 5.
     */
    private static final float CONTROL_PRESSED_ALPHA = 0.90f;
    private static final int CUSTOM_OPACITY_MIN = 20;
    private static final int CUSTOM_OPACITY_MAX = 100;
    private static final int CUSTOM_OPACITY_STEP = 5;

    /**
     * Per-control size set in the editor is a scale percentage kept within 50..160 and moved in
     * steps of 5.
     */
    private static final int CUSTOM_SIZE_MIN = 50;
    private static final int CUSTOM_SIZE_MAX = 160;
    private static final int CUSTOM_SIZE_STEP = 5;

    /**
     * A finger that touched no control and moved no further than this many dp between down and up
     * counts as a gameplay tap.
     */
    private static final float GAMEPLAY_TAP_SLOP_DP = 24f;
    /**
     * Fraction of the analog strip's half-width around its centre that reads as straight ahead;
     * analogValueForScreenX rescales the rest so output still reaches full lock.
     */
    private static final float ANALOG_DEADZONE = 0.10f;

    // Reference canvas the default layout biases were designed against. Live positioning
    // anchors each control to the nearest edge of the actual canvas.
    private static final float EDITOR_REFERENCE_WIDTH_DP = 731f;
    /**
     * Converted to pixels with the display density at each use, so the reference canvas matches
     * the layout's dp-based biases on any screen.
     */
    private static final float EDITOR_REFERENCE_HEIGHT_DP = 411f;

    /**
     * Per-control preference keys are these prefixes plus the control's resource entry name from
     * layoutKey; X and Y hold the centre as a 0..1 fraction of the canvas.
     */
    private static final String LAYOUT_PREF_X_PREFIX = "layout_x_";
    private static final String LAYOUT_PREF_Y_PREFIX = "layout_y_";
    private static final String LAYOUT_PREF_SCALE_PREFIX = "layout_scale_";
    private static final String LAYOUT_PREF_OPACITY_PREFIX = "layout_opacity_";

    /**
     * Posts modePoll, the analog return animation, and nothing else; both run on the main thread
     * alongside touch handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Copied from the activity's settings by refreshVirtualControlSettings; the defaults below
     * only apply until that first runs.
     */
    private int steeringMode = Redriver2Activity.VC_STEERING_ARROWS;
    private int buttonTheme = Redriver2Activity.VC_THEME_DEFAULT;
    /**
     * Global size and transparency percentages for driving and on-foot controls, used when a
     * control has no saved per-control value.
     */
    private int drivingSize = 100;
    private int drivingTransparency = 40;
    private int onFootSize = 100;
    private int onFootTransparency = 40;

    /**
     * The view whose background goes black during layout editing; set by bindViews, which may be
     * passed a root other than this layout.
     */
    private View overlayRoot;
    private View gameplayControls;

    private View steerLeft;
    private View steerRight;
    private View analogSteer;

    private View gas;
    private View brake;
    private View handbrake;
    private View action;
    private View burnout;
    private View rear;
    private View camera;
    private View lookLeft;
    private View lookRight;
    private View horn;

    private View onFootDpad;
    private View onFootLeftIcon;
    private View onFootRightIcon;
    private View onFootSteps;

    private View editLayoutToolbar;
    private TextView editLayoutSelected;
    private View editLayoutSizeMinus;
    private View editLayoutSizePlus;
    private View editLayoutOpacityMinus;
    private View editLayoutOpacityPlus;
    private View editLayoutReset;
    private View editLayoutDone;
    private SharedPreferences virtualPrefs;

    /**
     * True between beginLayoutEdit and finishLayoutEdit; while set, touches go to
     * handleLayoutEditTouch and the mode poll leaves visibility alone.
     */
    private boolean layoutEditActive;
    /**
     * Set when a touch went down on Done; the editor only closes if that same touch is released
     * inside Done.
     */
    private boolean layoutEditDonePressed;
    private boolean layoutEditToolPressed;
    /**
     * The control under the current editing finger, or null; it is saved and cleared on release.
     */
    private View layoutEditDragView;
    /**
     * Stays set after the finger lifts so the toolbar's size, opacity and reset buttons know which
     * control to change.
     */
    private View layoutEditSelectedView;
    /**
     * Last editing-touch position, so each move event shifts the dragged control by the change
     * since the previous event.
     */
    private float layoutEditLastRawX;
    private float layoutEditLastRawY;

    /**
     * OR of all held button bits, rebuilt by recomputePadState and sent to native code.
     */
    private int pressedMask;
    /**
     * Button bits held by each pointer id; a pointer on the analog strip has no entry here.
     */
    private final Map<Integer, Integer> pointerMasks = new HashMap<>();
    /**
     * Analog value (0..255, 128 centred) for each pointer steering with the analog strip.
     */
    private final Map<Integer, Integer> pointerAnalogX = new HashMap<>();
    /**
     * The control each pointer is pressing, used for the pressed look and to keep an analog
     * pointer captured while it slides.
     */
    private final Map<Integer, View> pointerViews = new HashMap<>();
    /**
     * Down position of each pointer, compared with its up position to detect a tap.
     */
    private final Map<Integer, Float> pointerDownX = new HashMap<>();
    private final Map<Integer, Float> pointerDownY = new HashMap<>();
    /**
     * Whether a pointer touched a control at any time since going down; such a pointer never
     * produces a tap.
     */
    private final Map<Integer, Boolean> pointerHadControl = new HashMap<>();
    /**
     * Shared scratch rect filled by every getGlobalVisibleRect call in this class; each caller
     * reads it right after filling it.
     */
    private final Rect gameplayHitRect = new Rect();

    /**
     * Analog value sent while no pointer steers; it moves from analogReturnStartX back to 128
     * during the return animation.
     */
    private int analogReturnX = 128;
    private int analogReturnStartX = 128;
    private long analogReturnStartMs;
    /**
     * True while analogReturnStep is still easing the value back to centre.
     */
    private boolean analogReturnActive;
    /**
     * Guards against posting modePoll twice when the view is attached more than once.
     */
    private boolean modePollPosted;

    /**
     * One frame of the return animation; it reposts itself about every 16 ms until the value
     * reaches centre.
     */
    private final Runnable analogReturnStep = new Runnable() {
        @Override
        public void run() {
            // A new steering touch takes over the value, so the animation stops without touching
            // analogReturnX.
            if (!analogReturnActive || !pointerAnalogX.isEmpty()) {
                return;
            }

            // t is the elapsed fraction of the 90 ms, held within 0..1.
            float t = Math.min(1.0f, Math.max(0, SystemClock.uptimeMillis() - analogReturnStartMs)
                    / (float) ANALOG_RETURN_DURATION_MS);
            // Ease-out curve: at t = 0.5, eased = 1 - 0.25 = 0.75, so most of the return happens
            // early.
            float eased = 1.0f - ((1.0f - t) * (1.0f - t));
            // Example: starting at 255, at t = 0.5 this gives round(255 - 127 * 0.75) =
            // round(159.75) = 160.
            analogReturnX = Math.round(analogReturnStartX + ((128 - analogReturnStartX) * eased));

            recomputePadState();

            // The last frame snaps to exactly 128 so rounding cannot leave the value one step off
            // centre.
            if (t < 1.0f) {
                handler.postDelayed(this, 16);
            } else {
                analogReturnX = 128;
                analogReturnActive = false;
                recomputePadState();
            }
        }
    };

    /**
     * Last values seen by updateUiMode; -1 is never a real UI mode, so setting lastUiMode to -1
     * forces the next call to reapply visibility.
     */
    private int lastUiMode = -1;
    private boolean lastOnFoot = false;
    private boolean lastControllerMode = false;
    private boolean lastGyroscopeMode = false;
    private boolean lastMainMenu = false;
    /**
     * Becomes true the first time updateUiMode runs when the mode is not gameplay or the startup
     * window has passed; after that the window is never checked again.
     */
    private boolean startupUiSettled;
    /**
     * Controls stay hidden during gameplay for the first 2.5 s after this view is created.
     */
    private final long startupHideUntilMs = SystemClock.uptimeMillis() + 2500;

    public MobileControlsLayout(Context context) {
        super(context);
        init();
    }

    public MobileControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MobileControlsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors.
     */
    private void init() {
        // Clickable so the layout receives the full touch stream even where no child control lies
        // under the finger.
        setClickable(true);
        setFocusable(false);
        // Children are not clipped, so controls scaled above 100 percent or moved near an edge
        // still draw in full.
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bindViews(this);
    }

    /**
     * Looks up every control under root once; controls missing from that layout stay null, and
     * every method that uses them checks for null.
     */
    void bindViews(View root) {
        overlayRoot = root;

        // gameplayControls is the canvas all positions are measured against, both for the
        // reference layout and for saved centres.
        gameplayControls = root.findViewById(R.id.gameplay_controls);

        steerLeft = root.findViewById(R.id.btn_steer_left);
        steerRight = root.findViewById(R.id.btn_steer_right);
        analogSteer = root.findViewById(R.id.btn_steer_analog);

        gas = root.findViewById(R.id.btn_gas);
        brake = root.findViewById(R.id.btn_brake);
        handbrake = root.findViewById(R.id.btn_handbrake);
        action = root.findViewById(R.id.btn_action);
        burnout = root.findViewById(R.id.btn_burnout);
        rear = root.findViewById(R.id.btn_rear);
        camera = root.findViewById(R.id.btn_camera);
        lookLeft = root.findViewById(R.id.btn_look_left);
        lookRight = root.findViewById(R.id.btn_look_right);
        horn = root.findViewById(R.id.btn_horn);

        onFootDpad = root.findViewById(R.id.btn_onfoot_dpad);
        onFootLeftIcon = root.findViewById(R.id.img_onfoot_left);
        onFootRightIcon = root.findViewById(R.id.img_onfoot_right);
        onFootSteps = root.findViewById(R.id.btn_onfoot_steps);

        editLayoutToolbar = root.findViewById(R.id.edit_layout_toolbar);
        editLayoutSelected = root.findViewById(R.id.edit_layout_selected);
        editLayoutSizeMinus = root.findViewById(R.id.edit_layout_size_minus);
        editLayoutSizePlus = root.findViewById(R.id.edit_layout_size_plus);
        editLayoutOpacityMinus = root.findViewById(R.id.edit_layout_opacity_minus);
        editLayoutOpacityPlus = root.findViewById(R.id.edit_layout_opacity_plus);
        editLayoutReset = root.findViewById(R.id.edit_layout_reset);
        editLayoutDone = root.findViewById(R.id.edit_layout_done);
        // The preferences file named by the activity holds the per-control positions, sizes and
        // opacities written by the editor.
        virtualPrefs = getContext().getSharedPreferences(Redriver2Activity.VIRTUAL_CONTROLS_PREFS, Context.MODE_PRIVATE);

        // In the layout preview tool the controls are forced visible and no listener or
        // positioning runs.
        if (isInEditMode() && gameplayControls != null) {
            gameplayControls.setVisibility(VISIBLE);
        }

        // Removing before adding keeps one listener even when bindViews runs again on the same
        // view.
        if (!isInEditMode() && gameplayControls != null) {
            gameplayControls.removeOnLayoutChangeListener(editorCanvasLayoutListener);
            gameplayControls.addOnLayoutChangeListener(editorCanvasLayoutListener);
            // Posted so it runs after the first layout pass, when the views have sizes;
            // positionFromEditorReference skips views that are still 0 wide or high.
            gameplayControls.post(this::applyEditorReferencePositions);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) {
            if (gameplayControls != null) {
                gameplayControls.setVisibility(VISIBLE);
            }
            return;
        }

        // Applies the current mode at once instead of waiting for the first poll.
        updateUiMode();

        if (!modePollPosted) {
            modePollPosted = true;
            handler.post(modePoll);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the poll so it does not keep running after the view leaves the window; the poll
        // itself also stops reposting once detached.
        handler.removeCallbacks(modePoll);
        modePollPosted = false;

        if (!isInEditMode()) {
            // Releases any held buttons and recentres steering so no input stays stuck after
            // detach.
            resetTouches();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Mode poll: about 30 times a second it asks native code for the UI state and updates
     * visibility when it changed.
     */
    private final Runnable modePoll = new Runnable() {
        @Override
        public void run() {
            // Cleared first so the flag stays false if the view is no longer attached and the loop
            // ends here.
            modePollPosted = false;

            if (!isInEditMode()) {
                updateUiMode();
            }

            if (isAttachedToWindow() && !isInEditMode()) {
                modePollPosted = true;
                handler.postDelayed(this, 33);
            }
        }
    };

    /**
     * Reloads steering mode, theme, sizes and transparencies from the activity and applies them;
     * does nothing unless the context is a Redriver2Activity.
     */
    void refreshVirtualControlSettings() {
        if (isInEditMode()) {
            return;
        }

        Redriver2Activity activity = getContext() instanceof Redriver2Activity
                ? (Redriver2Activity) getContext()
                : null;

        if (activity == null) {
            return;
        }

        steeringMode = activity.getVirtualControlSetting(Redriver2Activity.VC_STEERING);
        buttonTheme = activity.getVirtualControlSetting(Redriver2Activity.VC_THEME);
        drivingSize = activity.getVirtualControlSetting(Redriver2Activity.VC_DRIVING_SIZE);
        drivingTransparency = activity.getVirtualControlSetting(Redriver2Activity.VC_DRIVING_TRANSPARENCY);
        onFootSize = activity.getVirtualControlSetting(Redriver2Activity.VC_ONFOOT_SIZE);
        onFootTransparency = activity.getVirtualControlSetting(Redriver2Activity.VC_ONFOOT_TRANSPARENCY);

        // Icons and alpha use lastOnFoot, the mode seen by the previous poll, until updateUiMode
        // runs again below.
        updateModeSpecificIcons(lastOnFoot);
        applyCurrentScaleAndAlpha();

        // Forces the next updateUiMode to redo visibility, since steering mode may have switched
        // between arrows and analog.
        lastUiMode = -1;

        if (gameplayControls != null) {
            // Posted so positions use the sizes after the new scale has been laid out.
            gameplayControls.post(() -> {
                applyEditorReferencePositions();
                updateUiMode();
            });
        }
    }

    /**
     * Opens the layout editor; does nothing if it is already open or there is no canvas.
     */
    void beginLayoutEdit() {
        if (isInEditMode() || gameplayControls == null || layoutEditActive) {
            return;
        }

        // Releases every held button and resets native input, so nothing stays pressed while
        // touches are used for dragging.
        releaseTransientInputState();
        // Runs before layoutEditActive is set, because applyEditorReferencePositions returns early
        // once editing is active.
        applyEditorReferencePositions();

        // From here updateUiMode and applyEditorReferencePositions return early, so the poll
        // cannot hide controls during editing.
        layoutEditActive = true;
        layoutEditDragView = null;
        layoutEditSelectedView = null;
        layoutEditToolPressed = false;
        layoutEditDonePressed = false;

        if (overlayRoot != null) {
            // Hide the game/menu preview behind the controls while editing.
            overlayRoot.setBackgroundColor(Color.BLACK);
        }

        gameplayControls.setVisibility(VISIBLE);

        if (editLayoutToolbar != null) {
            editLayoutToolbar.setVisibility(VISIBLE);
        }

        // Shows the "Tap + drag a control" prompt, since nothing is selected yet.
        refreshLayoutEditorToolbar();

        // Show every control while editing, even buttons that are normally hidden in foot/car modes.
        setVisible(steerLeft, steeringMode == Redriver2Activity.VC_STEERING_ARROWS);
        setVisible(steerRight, steeringMode == Redriver2Activity.VC_STEERING_ARROWS);
        setVisible(analogSteer, steeringMode == Redriver2Activity.VC_STEERING_ANALOG);

        setVisible(gas, true);
        setVisible(brake, true);
        setVisible(handbrake, true);
        setVisible(action, true);
        setVisible(burnout, true);
        setVisible(rear, true);
        setVisible(camera, true);
        setVisible(lookLeft, true);
        setVisible(lookRight, true);
        setVisible(horn, true);
        setVisible(onFootDpad, true);
        setVisible(onFootSteps, true);

        // Edit mode always shows the driving-style icons for the rear and look buttons.
        updateModeSpecificIcons(false);
        // With layoutEditActive set, usesOnFootDefaults gives on-foot defaults only to the d-pad
        // and steps buttons and driving defaults to the rest.
        applyEditModeScaleAndAlpha();
        updateAnalogVisual(128);
    }

    /**
     * Closes the editor, saves any drag still in progress and hands control back to the mode poll.
     */
    private void finishLayoutEdit() {
        if (!layoutEditActive) {
            return;
        }

        // Covers a close through system back while a finger is still dragging, which would
        // otherwise lose that move.
        if (layoutEditDragView != null) {
            saveSingleLayoutPosition(layoutEditDragView);
        }

        layoutEditActive = false;
        layoutEditDragView = null;
        layoutEditSelectedView = null;
        layoutEditToolPressed = false;
        layoutEditDonePressed = false;

        if (editLayoutToolbar != null) {
            editLayoutToolbar.setVisibility(GONE);
        }

        if (overlayRoot != null) {
            overlayRoot.setBackgroundColor(Color.TRANSPARENT);
        }

        // Resetting these makes updateUiMode treat the state as changed and reapply visibility and
        // on-foot alpha.
        lastUiMode = -1;
        lastOnFoot = false;
        applyCurrentScaleAndAlpha();
        updateAnalogVisual(128);
        updateUiMode();
    }

    /**
     * Returns true when back was used to close the editor, so the caller should not act on it
     * further.
     */
    boolean handleSystemBack() {
        if (layoutEditActive) {
            finishLayoutEdit();
            return true;
        }

        return false;
    }

    /**
     * Passes the bit straight to native code; which bits apply is set by the caller.
     */
    void pulseSystemButton(int maskBit) {
        Redriver2Activity.nativePulseButton(maskBit);
    }

    /**
     * Clears every pointer record and the pressed look, then has native code reset its input state
     * too; unlike resetTouches it does not redraw the analog knob or send a neutral touch state.
     */
    void releaseTransientInputState() {
        pointerMasks.clear();
        pointerAnalogX.clear();
        cancelAnalogReturn();
        pointerViews.clear();
        pointerDownX.clear();
        pointerDownY.clear();
        pointerHadControl.clear();
        pressedMask = 0;
        updatePressedVisuals();
        Redriver2Activity.nativeResetInputState();
    }

    /**
     * Reads the native UI state and, only when it changed, sets which controls are visible, their
     * icons and alpha, then repositions them.
     */
    private void updateUiMode() {
        if (isInEditMode() || layoutEditActive) {
            return;
        }

        // Read on every call, so the mode stays current even while the startup window hides the
        // controls.
        int mode = Redriver2Activity.nativeGetUiMode();

        // During the first 2.5 s of gameplay the controls stay hidden and touches are released,
        // and the change check below is skipped.
        if (!startupUiSettled) {
            if (mode == Redriver2Activity.UI_GAMEPLAY && SystemClock.uptimeMillis() < startupHideUntilMs) {
                resetTouches();
                if (gameplayControls != null) {
                    gameplayControls.setVisibility(GONE);
                }
                return;
            }

            // Settles as soon as the mode is not gameplay or the window has passed; a menu shown
            // at startup settles it at once.
            startupUiSettled = true;
        }

        // On-foot only counts during gameplay, so menus never switch to on-foot icons.
        boolean onFoot = mode == Redriver2Activity.UI_GAMEPLAY && Redriver2Activity.nativeIsOnFoot();
        boolean controllerMode = Redriver2Activity.nativeIsControllerModeEnabled();
        boolean gyroscopeMode = Redriver2Activity.nativeIsGyroscopeModeEnabled();
        boolean mainMenu = mode == Redriver2Activity.UI_MAINMENU;

        // Nothing changed since the last poll, so views are left alone and held touches are kept.
        if (mode == lastUiMode
                && onFoot == lastOnFoot
                && controllerMode == lastControllerMode
                && gyroscopeMode == lastGyroscopeMode
                && mainMenu == lastMainMenu) {
            return;
        }

        lastUiMode = mode;
        lastOnFoot = onFoot;
        lastControllerMode = controllerMode;
        lastGyroscopeMode = gyroscopeMode;
        lastMainMenu = mainMenu;

        Redriver2Activity activity = getContext() instanceof Redriver2Activity
                ? (Redriver2Activity) getContext()
                : null;

        if (activity != null) {
            activity.setDiscordButtonVisible(mainMenu);
        }

        // Any mode change drops all held buttons, so a button held when the mode changes does not
        // stay pressed.
        resetTouches();

        if (gameplayControls != null) {
            // The whole control canvas is only shown in gameplay with controller mode off; every
            // hit test fails while it is gone, because isShown checks ancestors.
            gameplayControls.setVisibility(mode == Redriver2Activity.UI_GAMEPLAY && !controllerMode ? VISIBLE : GONE);
        }

        // Steering controls are hidden on foot and in gyroscope mode.
        boolean showSteering = !onFoot && !gyroscopeMode;

        setVisible(steerLeft, showSteering && steeringMode == Redriver2Activity.VC_STEERING_ARROWS);
        setVisible(steerRight, showSteering && steeringMode == Redriver2Activity.VC_STEERING_ARROWS);
        setVisible(analogSteer, showSteering && steeringMode == Redriver2Activity.VC_STEERING_ANALOG);

        // The driving buttons are hidden on foot; action, rear and the look buttons are not
        // changed here and keep whatever visibility they last had.
        setVisible(gas, !onFoot);
        setVisible(brake, !onFoot);
        setVisible(handbrake, !onFoot);
        setVisible(burnout, !onFoot);
        setVisible(horn, !onFoot);

        setVisible(onFootDpad, onFoot && !gyroscopeMode);
        setVisible(onFootSteps, onFoot);

        // The camera button is shown in both car and on-foot modes.
        setVisible(camera, true);

        // Icons and alpha are applied after lastOnFoot was updated above, so usesOnFootDefaults
        // sees the new mode.
        updateModeSpecificIcons(onFoot);
        applyCurrentScaleAndAlpha();

        // Posted so the reference positions use sizes after visibility changes have been laid out.
        if (gameplayControls != null) {
            gameplayControls.post(this::applyEditorReferencePositions);
        }
    }

    /**
     * Picks each control's image from the theme; the rear and look buttons also swap between
     * driving and on-foot images.
     */
    private void updateModeSpecificIcons(boolean onFoot) {
        boolean hipOnite = buttonTheme == Redriver2Activity.VC_THEME_HIPONITE;

        setImageResource(steerLeft, hipOnite ? R.drawable.touch_hiponite_label_left : R.drawable.touch_label_left);
        setImageResource(steerRight, hipOnite ? R.drawable.touch_hiponite_label_right : R.drawable.touch_label_right);

        setImageResource(gas, hipOnite ? R.drawable.touch_hiponite_label_gas : R.drawable.touch_label_gas);
        setImageResource(brake, hipOnite ? R.drawable.touch_hiponite_label_brake : R.drawable.touch_label_brake);
        setImageResource(handbrake, hipOnite ? R.drawable.touch_hiponite_label_handbrake : R.drawable.touch_label_handbrake);
        setImageResource(action, hipOnite ? R.drawable.touch_hiponite_label_action : R.drawable.touch_label_action);
        setImageResource(burnout, hipOnite ? R.drawable.touch_hiponite_label_burnout : R.drawable.touch_label_burnout);
        setImageResource(camera, hipOnite ? R.drawable.touch_hiponite_label_camera : R.drawable.touch_label_camera);
        setImageResource(horn, hipOnite ? R.drawable.touch_hiponite_label_horn : R.drawable.touch_label_horn);

        setImageResource(onFootLeftIcon, hipOnite ? R.drawable.touch_hiponite_onfoot_left : R.drawable.touch_onfoot_left);
        setImageResource(onFootRightIcon, hipOnite ? R.drawable.touch_hiponite_onfoot_right : R.drawable.touch_onfoot_right);
        setImageResource(onFootSteps, hipOnite ? R.drawable.touch_hiponite_onfoot_steps : R.drawable.touch_onfoot_steps);

        // Only these three buttons have separate on-foot images; the others keep one image per
        // theme.
        if (onFoot) {
            setImageResource(rear, hipOnite ? R.drawable.touch_hiponite_onfoot_rear : R.drawable.touch_onfoot_rear);
            setImageResource(lookLeft, hipOnite ? R.drawable.touch_hiponite_onfoot_look_left : R.drawable.touch_onfoot_look_left);
            setImageResource(lookRight, hipOnite ? R.drawable.touch_hiponite_onfoot_look_right : R.drawable.touch_onfoot_look_right);
        } else {
            setImageResource(rear, hipOnite ? R.drawable.touch_hiponite_label_rear : R.drawable.touch_label_rear);
            setImageResource(lookLeft, hipOnite ? R.drawable.touch_hiponite_label_look_left : R.drawable.touch_label_look_left);
            setImageResource(lookRight, hipOnite ? R.drawable.touch_hiponite_label_look_right : R.drawable.touch_label_look_right);
        }
    }

    /**
     * Controls that are not ImageViews keep their layout image.
     */
    private static void setImageResource(View view, int resource) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resource);
        }
    }

    /**
     * Applies size and alpha to every editable control from saved per-control values or the global
     * defaults.
     */
    private void applyCurrentScaleAndAlpha() {
        for (View view : editableControls()) {
            applyScaleAndAlphaForView(view);
        }
    }

    /**
     * Gives the same result as the non-edit version only through state: layoutEditActive changes
     * which defaults usesOnFootDefaults picks.
     */
    private void applyEditModeScaleAndAlpha() {
        for (View view : editableControls()) {
            applyScaleAndAlphaForView(view);
        }
    }

    /**
     * A new array on each call, in a fixed order; entries are null for controls missing from the
     * layout, and callers skip nulls.
     */
    private View[] editableControls() {
        return new View[]{
                steerLeft,
                steerRight,
                analogSteer,
                gas,
                brake,
                handbrake,
                action,
                burnout,
                rear,
                camera,
                lookLeft,
                lookRight,
                horn,
                onFootDpad,
                onFootSteps
        };
    }

    /**
     * Example: outside the editor on foot, gas uses the on-foot defaults; in the editor only the
     * d-pad and steps buttons do.
     */
    private boolean usesOnFootDefaults(View view) {
        return view == onFootDpad || view == onFootSteps || (!layoutEditActive && lastOnFoot);
    }

    /**
     * A saved per-control size wins and is held to 50..160; otherwise the global size is returned
     * as set, without clamping.
     */
    private int sizePercentForView(View view) {
        String key = layoutKey(view);
        // contains is checked first so the 100 default of getInt is only a fallback for a stored
        // value of another type.
        if (virtualPrefs != null && key != null && virtualPrefs.contains(LAYOUT_PREF_SCALE_PREFIX + key)) {
            return Math.max(CUSTOM_SIZE_MIN, Math.min(CUSTOM_SIZE_MAX,
                    virtualPrefs.getInt(LAYOUT_PREF_SCALE_PREFIX + key, 100)));
        }
        return usesOnFootDefaults(view) ? onFootSize : drivingSize;
    }

    /**
     * A saved per-control opacity wins and is held to 20..100; otherwise the global transparency
     * is turned into an opacity.
     */
    private int opacityPercentForView(View view) {
        String key = layoutKey(view);
        if (virtualPrefs != null && key != null && virtualPrefs.contains(LAYOUT_PREF_OPACITY_PREFIX + key)) {
            return Math.max(CUSTOM_OPACITY_MIN, Math.min(CUSTOM_OPACITY_MAX,
                    virtualPrefs.getInt(LAYOUT_PREF_OPACITY_PREFIX + key, 100)));
        }

        int transparency = usesOnFootDefaults(view) ? onFootTransparency : drivingTransparency;
        // Example: transparency 40 gives opacity 60; transparency 90 gives 10, raised to the floor
        // of 20 so the control stays visible.
        return Math.max(CUSTOM_OPACITY_MIN, Math.min(CUSTOM_OPACITY_MAX, 100 - transparency));
    }

    /**
     * Scale pivots about the view's centre by default, so a resized control grows or shrinks
     * around the same centre point.
     */
    private void applyScaleAndAlphaForView(View view) {
        if (view == null) {
            return;
        }

        float scale = sizePercentForView(view) / 100.0f;
        view.setScaleX(scale);
        view.setScaleY(scale);
        // Keeps the pressed look when a control is held while settings are reapplied.
        view.setAlpha(view.isPressed() ? pressedAlphaForView(view) : normalAlphaForView(view));
    }

    private float normalAlphaForView(View view) {
        return opacityPercentForView(view) / 100.0f;
    }

    /**
     * Example: normal 0.60 becomes 0.85 when pressed; 0.90 becomes 1.0 because of the cap.
     */
    private float pressedAlphaForView(View view) {
        return Math.min(1.0f, normalAlphaForView(view) + 0.25f);
    }

    /**
     * Uses GONE, not INVISIBLE, so hidden controls also fail the hit tests.
     */
    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Whenever the canvas is laid out again, for example after rotation or resize, defaults and
     * saved positions are applied again; posting defers that until after the layout pass.
     */
    private final OnLayoutChangeListener editorCanvasLayoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (!isInEditMode()) {
                    v.post(this::applyEditorReferencePositions);
                }
            };

    /**
     * Places every control from its layout bias and then from any saved position; skipped while
     * editing so a layout pass cannot move a control the user is dragging.
     */
    private void applyEditorReferencePositions() {
        if (isInEditMode() || gameplayControls == null || layoutEditActive) {
            return;
        }

        int canvasWidth = gameplayControls.getWidth();
        int canvasHeight = gameplayControls.getHeight();
        // Before the first layout the canvas has no size and no position can be worked out.
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        // Reference canvas in pixels; the layout's biases describe positions within this size.
        float referenceWidth = EDITOR_REFERENCE_WIDTH_DP * density;
        float referenceHeight = EDITOR_REFERENCE_HEIGHT_DP * density;

        positionFromEditorReference(steerLeft, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(steerRight, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(analogSteer, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(gas, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(brake, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(handbrake, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(action, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(burnout, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(rear, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(camera, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(lookLeft, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(lookRight, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(horn, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(onFootDpad, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
        positionFromEditorReference(onFootSteps, canvasWidth, canvasHeight, referenceWidth, referenceHeight);
    }

    /**
     * Turns a ConstraintLayout bias into a distance from the nearest edge on the reference canvas
     * and keeps that distance on the real canvas, then lets a saved position override it.
     */
    private void positionFromEditorReference(View view,
                                             int canvasWidth,
                                             int canvasHeight,
                                             float referenceWidth,
                                             float referenceHeight) {
        // A view that has not been laid out yet has no size to place.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }

        // Only controls laid out by a ConstraintLayout have biases; others keep their layout
        // position and get no saved position either.
        if (!(view.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        // Biases are held to 0..1 so slack fractions stay on the reference canvas.
        float horizontalBias = Math.max(0f, Math.min(1f, params.horizontalBias));
        float verticalBias = Math.max(0f, Math.min(1f, params.verticalBias));

        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();

        // Slack is the free space on the reference canvas; the bias splits it into a gap before
        // the view and a gap after it.
        float referenceSlackX = Math.max(0f, referenceWidth - viewWidth);
        float referenceSlackY = Math.max(0f, referenceHeight - viewHeight);
        float referenceLeft = horizontalBias * referenceSlackX;
        float referenceTop = verticalBias * referenceSlackY;
        float referenceRight = referenceSlackX - referenceLeft;
        float referenceBottom = referenceSlackY - referenceTop;

        // Example at density 2: reference width 1462 px, view 100 px, bias 0.9 gives slack 1362
        // and a right gap of 136.2; bias above 0.5 anchors right, so on a 2000 px canvas left =
        // 2000 - 100 - 136.2 = 1763.8.
        float targetLeft = horizontalBias <= 0.5f
                ? referenceLeft
                : canvasWidth - viewWidth - referenceRight;
        float targetTop = verticalBias <= 0.5f
                ? referenceTop
                : canvasHeight - viewHeight - referenceBottom;

        // Keeps the view on the canvas; if the view is wider than the canvas, left becomes 0.
        targetLeft = Math.max(0f, Math.min(Math.max(0f, canvasWidth - viewWidth), targetLeft));
        targetTop = Math.max(0f, Math.min(Math.max(0f, canvasHeight - viewHeight), targetTop));

        // Done with translation relative to the laid-out position, so the layout params are never
        // changed and translation always holds the full offset.
        view.setTranslationX(targetLeft - view.getLeft());
        view.setTranslationY(targetTop - view.getTop());

        // Runs after the default is set, so a saved position replaces it and a control without one
        // keeps the default.
        applySavedLayoutPosition(view, canvasWidth, canvasHeight);
    }

    /**
     * Builds the preference suffix from the view's id resource name, for example btn_gas; views
     * without an id, or whose name cannot be found, get null and are never saved.
     */
    private String layoutKey(View view) {
        if (view == null || view.getId() == View.NO_ID) {
            return null;
        }

        try {
            // Any failure in the lookup gives null, so that control is simply left out of saving
            // and loading.
            return getResources().getResourceEntryName(view.getId());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Moves a control so its centre sits at the saved fraction of the canvas, holding it on the
     * canvas at its current scale; if only one of X or Y is saved nothing happens.
     */
    private void applySavedLayoutPosition(View view, int canvasWidth, int canvasHeight) {
        if (virtualPrefs == null || view == null) {
            return;
        }

        String key = layoutKey(view);
        if (key == null
                || !virtualPrefs.contains(LAYOUT_PREF_X_PREFIX + key)
                || !virtualPrefs.contains(LAYOUT_PREF_Y_PREFIX + key)) {
            return;
        }

        // The 0.5 defaults are not reached in practice, because both keys were checked above.
        float normalizedX = virtualPrefs.getFloat(LAYOUT_PREF_X_PREFIX + key, 0.5f);
        float normalizedY = virtualPrefs.getFloat(LAYOUT_PREF_Y_PREFIX + key, 0.5f);

        // A NaN or infinite stored value would make the translation invalid, so it falls back to
        // the canvas centre.
        if (Float.isNaN(normalizedX) || Float.isInfinite(normalizedX)) {
            normalizedX = 0.5f;
        }

        if (Float.isNaN(normalizedY) || Float.isInfinite(normalizedY)) {
            normalizedY = 0.5f;
        }

        normalizedX = Math.max(0f, Math.min(1f, normalizedX));
        normalizedY = Math.max(0f, Math.min(1f, normalizedY));

        // Bounds use the scaled size since that is what is drawn; the 0.01 floor stops a zero or
        // negative scale from collapsing the limits.
        float scaledViewWidth = view.getWidth() * Math.max(0.01f, view.getScaleX());
        float scaledViewHeight = view.getHeight() * Math.max(0.01f, view.getScaleY());
        float minCenterX = scaledViewWidth * 0.5f;
        float maxCenterX = Math.max(minCenterX, canvasWidth - (scaledViewWidth * 0.5f));
        float minCenterY = scaledViewHeight * 0.5f;
        float maxCenterY = Math.max(minCenterY, canvasHeight - (scaledViewHeight * 0.5f));

        // Example: canvas 2000 wide, X 0.9, view 200 wide at scale 1.2: scaled half-width 120, so
        // the centre may be 120..1880 and lands at 1800.
        float targetCenterX = Math.max(minCenterX,
                Math.min(maxCenterX, canvasWidth * normalizedX));
        float targetCenterY = Math.max(minCenterY,
                Math.min(maxCenterY, canvasHeight * normalizedY));

        // Left is found from the unscaled width because scale pivots about the centre; in the
        // example left = 1800 - 100 = 1700.
        float targetLeft = targetCenterX - (view.getWidth() * 0.5f);
        float targetTop = targetCenterY - (view.getHeight() * 0.5f);

        view.setTranslationX(targetLeft - view.getLeft());
        view.setTranslationY(targetTop - view.getTop());
    }

    /**
     * Writes the control's current centre as 0..1 fractions of the canvas into the given editor;
     * the caller commits it.
     */
    private void saveLayoutPosition(SharedPreferences.Editor editor, View view) {
        if (editor == null || view == null || gameplayControls == null) {
            return;
        }

        String key = layoutKey(view);
        int canvasWidth = gameplayControls.getWidth();
        int canvasHeight = gameplayControls.getHeight();

        if (key == null || canvasWidth <= 0 || canvasHeight <= 0) {
            return;
        }

        // getX includes the translation, so this is the current drawn centre, which scaling about
        // the centre does not move.
        float centerX = view.getX() + (view.getWidth() * 0.5f);
        float centerY = view.getY() + (view.getHeight() * 0.5f);
        // Example: centre 1700 on a 2000 px canvas stores 0.85, which reloads to the same spot on
        // a canvas of another size.
        float normalizedX = centerX / canvasWidth;
        float normalizedY = centerY / canvasHeight;

        editor.putFloat(LAYOUT_PREF_X_PREFIX + key, Math.max(0f, Math.min(1f, normalizedX)));
        editor.putFloat(LAYOUT_PREF_Y_PREFIX + key, Math.max(0f, Math.min(1f, normalizedY)));
    }

    /**
     * Saves every control's position in one preferences commit.
     */
    private void saveAllLayoutPositions() {
        if (virtualPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = virtualPrefs.edit();
        for (View view : editableControls()) {
            saveLayoutPosition(editor, view);
        }
        editor.apply();
    }

    /**
     * Touch handling calls this on each final finger lift; it always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Entry point for touch events handed over by the activity; layout editing takes them first,
     * then gameplay and menu handling.
     */
    boolean handleActivityTouchEvent(MotionEvent event) {
        if (isInEditMode()) {
            return false;
        }

        if (layoutEditActive) {
            return handleLayoutEditTouch(event);
        }

        return handlePointerEvent(event, false);
    }

    /**
     * Editor touch handling uses only the pointer the event reports, and consumes every event so
     * nothing reaches the game while editing.
     */
    private boolean handleLayoutEditTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Clamped so an action index past the pointer count cannot throw.
        int index = Math.min(event.getActionIndex(), event.getPointerCount() - 1);
        float x = event.getX(index);
        float y = event.getY(index);

        // Coordinates are compared directly with each control's global visible rect, both here and
        // in the hit tests.
        if (action == MotionEvent.ACTION_DOWN) {
            // A toolbar press is handled here and the rest of that gesture is ignored, so it never
            // selects or drags a control.
            if (handleLayoutEditorToolDown(x, y)) {
                layoutEditToolPressed = true;
                return true;
            }

            // Picks the control nearest to the finger; tapping empty canvas clears the selection.
            layoutEditToolPressed = false;
            layoutEditDragView = findClosestEditableControl(x, y);
            layoutEditSelectedView = layoutEditDragView;
            layoutEditLastRawX = x;
            layoutEditLastRawY = y;

            refreshLayoutEditorToolbar();

            // The pressed alpha shows which control is being dragged.
            if (layoutEditDragView != null) {
                layoutEditDragView.setPressed(true);
                layoutEditDragView.setAlpha(pressedAlphaForView(layoutEditDragView));
            }

            return true;
        }

        // Moves by the change since the last event, not from the down point, so clamping at an
        // edge does not make the control jump when the finger comes back.
        if (action == MotionEvent.ACTION_MOVE) {
            if (layoutEditToolPressed) {
                return true;
            }

            if (layoutEditDragView != null) {
                float dx = x - layoutEditLastRawX;
                float dy = y - layoutEditLastRawY;
                moveEditableView(layoutEditDragView, dx, dy);
                layoutEditLastRawX = x;
                layoutEditLastRawY = y;
            }

            return true;
        }

        // Up and cancel share a path; cancel can release Done but never closes the editor.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (layoutEditDonePressed) {
                // Done acts on release and only if the finger is still inside it, so sliding off
                // Done cancels the close.
                boolean releasedInsideDone = action == MotionEvent.ACTION_UP && hit(editLayoutDone, x, y);
                layoutEditDonePressed = false;
                layoutEditToolPressed = false;

                if (editLayoutDone != null) {
                    editLayoutDone.setPressed(false);
                }

                if (releasedInsideDone) {
                    finishLayoutEdit();
                }

                return true;
            }

            // The drag is saved on up or cancel, so a move is kept even if the gesture is
            // cancelled.
            layoutEditToolPressed = false;

            if (layoutEditDragView != null) {
                layoutEditDragView.setPressed(false);
                layoutEditDragView.setAlpha(normalAlphaForView(layoutEditDragView));
                saveSingleLayoutPosition(layoutEditDragView);
                layoutEditDragView = null;
            }

            return true;
        }

        return true;
    }

    /**
     * Checks the toolbar buttons in order; every button except Done acts at once on touch down.
     */
    private boolean handleLayoutEditorToolDown(float x, float y) {
        if (hit(editLayoutDone, x, y)) {
            layoutEditDonePressed = true;
            if (editLayoutDone != null) {
                editLayoutDone.setPressed(true);
            }
            return true;
        }

        if (hit(editLayoutReset, x, y)) {
            resetSelectedLayoutControl();
            return true;
        }

        if (hit(editLayoutSizeMinus, x, y)) {
            adjustSelectedSize(-CUSTOM_SIZE_STEP);
            return true;
        }

        if (hit(editLayoutSizePlus, x, y)) {
            adjustSelectedSize(CUSTOM_SIZE_STEP);
            return true;
        }

        if (hit(editLayoutOpacityMinus, x, y)) {
            adjustSelectedOpacity(-CUSTOM_OPACITY_STEP);
            return true;
        }

        if (hit(editLayoutOpacityPlus, x, y)) {
            adjustSelectedOpacity(CUSTOM_OPACITY_STEP);
            return true;
        }

        // A press on the toolbar background is also consumed, so it cannot grab a control lying
        // beneath.
        return hit(editLayoutToolbar, x, y);
    }

    /**
     * Changes the selected control's saved size by delta; example 100 + 5 = 105, while 160 + 5
     * stays 160.
     */
    private void adjustSelectedSize(int delta) {
        if (layoutEditSelectedView == null || virtualPrefs == null) {
            return;
        }

        String key = layoutKey(layoutEditSelectedView);
        if (key == null) {
            return;
        }

        // The current value may come from the global setting, so the first step from a global 100
        // saves 105 as a per-control value.
        int current = sizePercentForView(layoutEditSelectedView);
        int next = Math.max(CUSTOM_SIZE_MIN, Math.min(CUSTOM_SIZE_MAX, current + delta));
        virtualPrefs.edit().putInt(LAYOUT_PREF_SCALE_PREFIX + key, next).apply();
        applyScaleAndAlphaForView(layoutEditSelectedView);
        // A larger control may now cross the canvas edge; a zero move pulls it back inside.
        clampEditableView(layoutEditSelectedView);
        // Saved again because the clamp may have moved the centre.
        saveSingleLayoutPosition(layoutEditSelectedView);
        refreshLayoutEditorToolbar();
    }

    /**
     * Changes the selected control's saved opacity by delta; example 60 + 5 = 65, and 20 - 5 stays
     * 20.
     */
    private void adjustSelectedOpacity(int delta) {
        if (layoutEditSelectedView == null || virtualPrefs == null) {
            return;
        }

        String key = layoutKey(layoutEditSelectedView);
        if (key == null) {
            return;
        }

        // Starts from the effective opacity, so the first step from a global transparency of 40
        // saves 65.
        int current = opacityPercentForView(layoutEditSelectedView);
        int next = Math.max(CUSTOM_OPACITY_MIN, Math.min(CUSTOM_OPACITY_MAX, current + delta));
        virtualPrefs.edit().putInt(LAYOUT_PREF_OPACITY_PREFIX + key, next).apply();
        applyScaleAndAlphaForView(layoutEditSelectedView);
        refreshLayoutEditorToolbar();
    }

    /**
     * Removes every saved value for the selected control, bringing back the global size and
     * opacity and the bias-based position.
     */
    private void resetSelectedLayoutControl() {
        if (layoutEditSelectedView == null || virtualPrefs == null || gameplayControls == null) {
            return;
        }

        String key = layoutKey(layoutEditSelectedView);
        if (key == null) {
            return;
        }

        // All four keys go in one commit, so position, size and opacity come back together.
        virtualPrefs.edit()
                .remove(LAYOUT_PREF_X_PREFIX + key)
                .remove(LAYOUT_PREF_Y_PREFIX + key)
                .remove(LAYOUT_PREF_SCALE_PREFIX + key)
                .remove(LAYOUT_PREF_OPACITY_PREFIX + key)
                .apply();

        // Scale is reapplied first so positionFromEditorReference places the control at its
        // default size.
        applyScaleAndAlphaForView(layoutEditSelectedView);

        float density = getResources().getDisplayMetrics().density;
        // Called directly because applyEditorReferencePositions returns early while editing; with
        // the saved keys gone, the saved-position step inside it changes nothing.
        positionFromEditorReference(
                layoutEditSelectedView,
                gameplayControls.getWidth(),
                gameplayControls.getHeight(),
                EDITOR_REFERENCE_WIDTH_DP * density,
                EDITOR_REFERENCE_HEIGHT_DP * density
        );
        refreshLayoutEditorToolbar();
    }

    /**
     * Saves one control's position in its own preferences commit.
     */
    private void saveSingleLayoutPosition(View view) {
        if (virtualPrefs == null || view == null) {
            return;
        }

        SharedPreferences.Editor editor = virtualPrefs.edit();
        saveLayoutPosition(editor, view);
        editor.apply();
    }

    /**
     * Label text for the editor toolbar; a view outside the editable set gets the prompt text
     * instead.
     */
    private String editableControlName(View view) {
        if (view == steerLeft) return "Steer Left";
        if (view == steerRight) return "Steer Right";
        if (view == analogSteer) return "Analog Steering";
        if (view == gas) return "Gas";
        if (view == brake) return "Brake";
        if (view == handbrake) return "Handbrake";
        if (view == action) return "Action";
        if (view == burnout) return "Burnout";
        if (view == rear) return "Rear View";
        if (view == camera) return "Camera";
        if (view == lookLeft) return "Look Left";
        if (view == lookRight) return "Look Right";
        if (view == horn) return "Horn";
        if (view == onFootDpad) return "On-Foot Steering";
        if (view == onFootSteps) return "On-Foot Steps";
        return "Tap a control";
    }

    /**
     * Shows the selected control's name with its effective size and opacity, or a prompt when
     * nothing is selected.
     */
    private void refreshLayoutEditorToolbar() {
        if (editLayoutSelected == null) {
            return;
        }

        if (layoutEditSelectedView == null) {
            editLayoutSelected.setText("Tap + drag a control");
            return;
        }

        editLayoutSelected.setText(editableControlName(layoutEditSelectedView)
                + "  Size " + sizePercentForView(layoutEditSelectedView) + "%"
                + "  Opacity " + opacityPercentForView(layoutEditSelectedView) + "%");
    }

    /**
     * Of the controls under the point, returns the one whose visible centre is nearest, so where
     * controls overlap the tap picks the one aimed at.
     */
    private View findClosestEditableControl(float rawX, float rawY) {
        View[] views = editableControls();
        View best = null;
        float bestDistance = Float.MAX_VALUE;

        for (View view : views) {
            // hit fills the scratch rect; it is filled again here, which also gives the rect used
            // for the centre.
            if (!hit(view, rawX, rawY) || !view.getGlobalVisibleRect(gameplayHitRect)) {
                continue;
            }

            float dx = rawX - gameplayHitRect.exactCenterX();
            float dy = rawY - gameplayHitRect.exactCenterY();
            // Squared distance is enough to compare candidates and needs no square root.
            float distance = (dx * dx) + (dy * dy);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = view;
            }
        }

        return best;
    }

    /**
     * Shifts a control's centre by dx, dy and holds its scaled outline inside the canvas, changing
     * only its translation.
     */
    private void moveEditableView(View view, float dx, float dy) {
        if (view == null || gameplayControls == null) {
            return;
        }

        // Limits use the drawn, scaled size so an enlarged control cannot be pushed partly off
        // screen.
        float scaledWidth = view.getWidth() * Math.max(0.01f, view.getScaleX());
        float scaledHeight = view.getHeight() * Math.max(0.01f, view.getScaleY());

        // getX is the unscaled left plus translation, and adding half the unscaled width gives the
        // centre that scaling leaves fixed.
        float centerX = view.getX() + (view.getWidth() * 0.5f);
        float centerY = view.getY() + (view.getHeight() * 0.5f);

        centerX += dx;
        centerY += dy;

        // If the scaled control is wider than the canvas, max falls below min and the clamp below
        // returns the min.
        float minCenterX = scaledWidth * 0.5f;
        float maxCenterX = gameplayControls.getWidth() - (scaledWidth * 0.5f);
        float minCenterY = scaledHeight * 0.5f;
        float maxCenterY = gameplayControls.getHeight() - (scaledHeight * 0.5f);

        centerX = Math.max(minCenterX, Math.min(maxCenterX, centerX));
        centerY = Math.max(minCenterY, Math.min(maxCenterY, centerY));

        // The unscaled left and top that put the view's centre at the clamped point.
        float targetLeft = centerX - (view.getWidth() * 0.5f);
        float targetTop = centerY - (view.getHeight() * 0.5f);

        // Adds the difference to the current translation instead of setting it outright, keeping
        // any offset already applied.
        view.setTranslationX(view.getTranslationX() + targetLeft - view.getX());
        view.setTranslationY(view.getTranslationY() + targetTop - view.getY());
    }

    /**
     * A zero move only applies the clamp, keeping a resized control inside the canvas.
     */
    private void clampEditableView(View view) {
        moveEditableView(view, 0f, 0f);
    }

    /**
     * Handles mouse events: a primary-button press, its release and hover moves while it is held
     * act like a single touch pointer; other generic events return false for normal handling.
     */
    boolean handleActivityGenericMotionEvent(MotionEvent event) {
        if (isInEditMode() || layoutEditActive) {
            return false;
        }

        int source = event.getSource();
        // All bits of the mouse source must be set, so other sources fall through.
        if ((source & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE) {
            return false;
        }

        int uiMode = Redriver2Activity.nativeGetUiMode();
        int action = event.getActionMasked();
        boolean leftButtonDown = (event.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0;

        // Press and release are matched on the button that changed, not on the overall button
        // state.
        if (action == MotionEvent.ACTION_BUTTON_PRESS
                && event.getActionButton() == MotionEvent.BUTTON_PRIMARY) {
            return handleMousePoint(event.getX(), event.getY(), event.getRawX(), event.getRawY(),
                    true, false, uiMode);
        }

        if (action == MotionEvent.ACTION_BUTTON_RELEASE
                && event.getActionButton() == MotionEvent.BUTTON_PRIMARY) {
            return handleMousePoint(event.getX(), event.getY(), event.getRawX(), event.getRawY(),
                    false, true, uiMode);
        }

        // With the button held, mouse movement may arrive as hover moves; treating them as presses
        // lets a held click slide across controls and drag the analog strip.
        if (action == MotionEvent.ACTION_HOVER_MOVE && leftButtonDown) {
            return handleMousePoint(event.getX(), event.getY(), event.getRawX(), event.getRawY(),
                    true, false, uiMode);
        }

        // Other generic motion, such as wheel or hover without the button, is left to the
        // framework.
        return false;
    }

    /**
     * Same routing as handleActivityTouchEvent for events delivered to this view directly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layoutEditActive) {
            return handleLayoutEditTouch(event);
        }

        return handlePointerEvent(event, false);
    }

    /**
     * Mouse handling from the activity path gets the first chance; anything it declines goes to
     * the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (handleActivityGenericMotionEvent(event)) {
            return true;
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * Gameplay touch handling: each pointer is tracked by id and pad state goes to native code
     * after each event; the fromActivity flag does not change behaviour.
     */
    private boolean handlePointerEvent(MotionEvent event, boolean fromActivity) {
        int uiMode = Redriver2Activity.nativeGetUiMode();

        // Menus and pause take touches as a pointer instead of pad buttons.
        if (Redriver2Activity.isFrontendUiMode(uiMode) || uiMode == Redriver2Activity.UI_PAUSE) {
            return forwardMenuTouch(event);
        }

        // Any other non-gameplay mode releases everything and swallows the touch.
        if (uiMode != Redriver2Activity.UI_GAMEPLAY) {
            resetTouches();
            return true;
        }

        // With controller mode on, touches send no pad input, and anything held is released.
        if (Redriver2Activity.nativeIsControllerModeEnabled()) {
            resetTouches();
            return true;
        }

        int action = event.getActionMasked();
        int index = event.getActionIndex();

        // Only the pointer that went down is checked; the others keep their current controls.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int pointerId = event.getPointerId(index);
            pointerDownX.put(pointerId, event.getX(index));
            pointerDownY.put(pointerId, event.getY(index));
            updatePointer(event, index);
            // Read after updatePointer, so it records whether the down landed on a control.
            pointerHadControl.put(pointerId, pointerViews.containsKey(pointerId));
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Every pointer is checked again on each move, so a finger sliding from one button to
            // another switches buttons without lifting.
            for (int i = 0; i < event.getPointerCount(); i++) {
                int pointerId = event.getPointerId(i);
                updatePointer(event, i);
                // Once a pointer has touched any control it can no longer count as a tap, even
                // after sliding off.
                if (pointerViews.containsKey(pointerId)) {
                    pointerHadControl.put(pointerId, true);
                }
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            // Tap detection runs before the records are removed, since it needs the down position.
            int pointerId = event.getPointerId(index);
            maybeSendGameplayTap(pointerId, event.getX(index), event.getY(index));

            // The lifted pointer's analog value is read first so the return animation can start
            // from it.
            Integer returningAnalogX = pointerAnalogX.get(pointerId);
            pointerMasks.remove(pointerId);
            pointerAnalogX.remove(pointerId);
            pointerViews.remove(pointerId);
            pointerDownX.remove(pointerId);
            pointerDownY.remove(pointerId);
            pointerHadControl.remove(pointerId);
            // The return starts only when no other finger is still steering; otherwise that finger
            // keeps the value.
            if (returningAnalogX != null && pointerAnalogX.isEmpty()) {
                startAnalogReturn(returningAnalogX.intValue());
            }

            // Only the final lift counts as a click.
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture drops all pointers and sends a neutral state right away.
            resetTouches();
            return true;
        }

        recomputePadState();
        updatePressedVisuals();
        return true;
    }

    /**
     * Mouse version of updatePointer under the fixed mouse pointer id; it does no tap detection,
     * and in menus the release becomes a pointer-up.
     */
    private boolean handleMousePoint(float localX, float localY, float rawX, float rawY,
                                     boolean down, boolean up, int uiMode) {
        // Local coordinates are used for menus, where sendMenuPoint scales by this view's size.
        if (Redriver2Activity.isFrontendUiMode(uiMode) || uiMode == Redriver2Activity.UI_PAUSE) {
            sendMenuPoint(up ? 1 : 0, localX, localY);
            return true;
        }

        if (uiMode != Redriver2Activity.UI_GAMEPLAY) {
            return true;
        }

        // Release clears the mouse entry and lets steering return to centre if the mouse was the
        // last steering pointer.
        if (up) {
            Integer returningAnalogX = pointerAnalogX.get(MOUSE_POINTER_ID);
            pointerMasks.remove(MOUSE_POINTER_ID);
            pointerAnalogX.remove(MOUSE_POINTER_ID);
            pointerViews.remove(MOUSE_POINTER_ID);
            if (returningAnalogX != null && pointerAnalogX.isEmpty()) {
                startAnalogReturn(returningAnalogX.intValue());
            }
        } else if (down) {
            // Like a finger, the mouse stays on the analog strip once it grabs it, even when moved
            // off the strip.
            if (pointerViews.get(MOUSE_POINTER_ID) == analogSteer
                    && pointerAnalogX.containsKey(MOUSE_POINTER_ID)) {
                pointerMasks.remove(MOUSE_POINTER_ID);
                pointerAnalogX.put(MOUSE_POINTER_ID,
                        analogValueForScreenX(localX));
            } else {
                View view = findGameplayControl(localX, localY);
                if (view == analogSteer) {
                    beginAnalogPointer(MOUSE_POINTER_ID, localX);
                } else {
                    int mask = view == onFootDpad
                            ? maskForOnFootDpad(localX, localY)
                            : maskForView(view);
                    pointerAnalogX.remove(MOUSE_POINTER_ID);
                    if (mask != 0) {
                        pointerMasks.put(MOUSE_POINTER_ID, mask);
                        pointerViews.put(MOUSE_POINTER_ID, view);
                    } else {
                        pointerMasks.remove(MOUSE_POINTER_ID);
                        pointerViews.remove(MOUSE_POINTER_ID);
                    }
                }
            }
        }

        recomputePadState();
        updatePressedVisuals();
        return true;
    }

    /**
     * Maps one pointer to a control at its current position and updates its entries in the maps.
     */
    private void updatePointer(MotionEvent event, int index) {
        int pointerId = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);

        // A pointer that started steering keeps steering wherever it moves, and its value is
        // clamped to full lock past the strip's ends.
        if (pointerViews.get(pointerId) == analogSteer
                && pointerAnalogX.containsKey(pointerId)) {
            pointerMasks.remove(pointerId);
            pointerAnalogX.put(pointerId,
                    analogValueForScreenX(x));
            return;
        }

        // Otherwise the pointer is tested again, so it may now be over another control or over
        // none.
        View view = findGameplayControl(x, y);
        if (view == analogSteer) {
            beginAnalogPointer(pointerId, x);
            return;
        }

        // The d-pad gives left or right depending on the half touched; other controls give a fixed
        // bit.
        int mask = view == onFootDpad
                ? maskForOnFootDpad(x, y)
                : maskForView(view);

        // A pointer that leaves every control loses its mask and pressed look but stays in the
        // down and had-control records.
        pointerAnalogX.remove(pointerId);
        if (mask != 0) {
            pointerMasks.put(pointerId, mask);
            pointerViews.put(pointerId, view);
        } else {
            pointerMasks.remove(pointerId);
            pointerViews.remove(pointerId);
        }
    }

    /**
     * Sends a tap to native code in gameplay when a pointer never touched a control and moved less
     * than the slop.
     */
    private void maybeSendGameplayTap(int pointerId, float x, float y) {
        Float startX = pointerDownX.get(pointerId);
        Float startY = pointerDownY.get(pointerId);
        boolean hadButton = Boolean.TRUE.equals(pointerHadControl.get(pointerId));

        // A pointer with no down record or one that pressed a control never produces a tap.
        if (startX == null || startY == null || hadButton) {
            return;
        }

        // Example at density 2: slop is 48 px, so any move over 48 px, squared 2304, cancels the
        // tap.
        float slopPx = GAMEPLAY_TAP_SLOP_DP * getResources().getDisplayMetrics().density;
        float dx = x - startX;
        float dy = y - startY;
        // Squared distances are compared, so no square root is needed.
        if ((dx * dx) + (dy * dy) > slopPx * slopPx) {
            return;
        }

        // Position is scaled to 0..10000 of this view's size; example x 540 on a 1080 px width
        // gives 5000. A zero size sends 0.
        int px = getWidth() > 0 ? Math.round((x * 10000f) / getWidth()) : 0;
        int py = getHeight() > 0 ? Math.round((y * 10000f) / getHeight()) : 0;
        Redriver2Activity.nativeSetGameplayTap(px, py);
    }

    /**
     * In menu and pause modes, passes the reported pointer to native code as a menu pointer: 0
     * while down or moving, 1 on lift, 2 on cancel.
     */
    private boolean forwardMenuTouch(MotionEvent event) {
        // Clears any gameplay input first, so nothing stays held once a menu opens.
        resetTouches();

        int action = event.getActionMasked();
        int index = Math.min(event.getActionIndex(), event.getPointerCount() - 1);
        float x = event.getX(index);
        float y = event.getY(index);

        // A second finger going down moves the menu pointer to it.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE) {
            sendMenuPoint(0, x, y);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            sendMenuPoint(1, x, y);
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // The cancel code lets native code drop a press in progress without treating it as a
            // release.
            sendMenuPoint(2, x, y);
        }

        return true;
    }

    /**
     * Scales a local point to 0..10000 of this view's size and sends it with the action code.
     */
    private void sendMenuPoint(int action, float x, float y) {
        // Example: y 360 on a 720 px height gives 5000; a view without a size yet sends 0.
        int px = getWidth() > 0 ? Math.round((x * 10000f) / getWidth()) : 0;
        int py = getHeight() > 0 ? Math.round((y * 10000f) / getHeight()) : 0;
        Redriver2Activity.nativeSetMenuPointer(px, py, action);
    }

    /**
     * Returns the first visible control under the point in a fixed order, so where controls
     * overlap the earlier one in the list wins.
     */
    private View findGameplayControl(float rawX, float rawY) {
        // Foot buttons are checked first so they win where their hit areas
        // overlap the steering zones in a custom layout.
        if (hit(onFootDpad, rawX, rawY)) return onFootDpad;
        if (hit(onFootSteps, rawX, rawY)) return onFootSteps;

        if (hit(gas, rawX, rawY)) return gas;
        if (hit(brake, rawX, rawY)) return brake;
        if (hit(handbrake, rawX, rawY)) return handbrake;
        if (hit(action, rawX, rawY)) return action;
        if (hit(burnout, rawX, rawY)) return burnout;
        if (hit(rear, rawX, rawY)) return rear;
        if (hit(camera, rawX, rawY)) return camera;
        if (hit(lookLeft, rawX, rawY)) return lookLeft;
        if (hit(lookRight, rawX, rawY)) return lookRight;
        if (hit(horn, rawX, rawY)) return horn;

        // Analog steering uses a slightly enlarged hit area.
        if (hitAnalogSteer(rawX, rawY)) return analogSteer;

        if (hit(steerLeft, rawX, rawY)) return steerLeft;
        if (hit(steerRight, rawX, rawY)) return steerRight;

        return null;
    }

    /**
     * True when the point is inside the view's visible global rect, edges included; hidden views,
     * and views whose ancestors are hidden, never match.
     */
    private boolean hit(View view, float rawX, float rawY) {
        // isShown also covers the case where gameplayControls is GONE, so nothing hits outside
        // gameplay.
        if (view == null || view.getVisibility() != VISIBLE || !view.isShown()) {
            return false;
        }
        if (!view.getGlobalVisibleRect(gameplayHitRect)) {
            return false;
        }
        // Bounds are inclusive, so a point on a shared edge hits the control checked first.
        return rawX >= gameplayHitRect.left
                && rawX <= gameplayHitRect.right
                && rawY >= gameplayHitRect.top
                && rawY <= gameplayHitRect.bottom;
    }

    /**
     * Same test as hit, but with the strip's rect grown by 10 dp on every side.
     */
    private boolean hitAnalogSteer(float rawX, float rawY) {
        if (analogSteer == null || analogSteer.getVisibility() != VISIBLE
                || !analogSteer.isShown()) {
            return false;
        }
        if (!analogSteer.getGlobalVisibleRect(gameplayHitRect)) {
            return false;
        }

        // Example at density 2: the rect grows by 20 px each way; a negative inset enlarges the
        // rect.
        int tolerance = Math.round(10f * getResources().getDisplayMetrics().density);
        gameplayHitRect.inset(-tolerance, -tolerance);
        return rawX >= gameplayHitRect.left
                && rawX <= gameplayHitRect.right
                && rawY >= gameplayHitRect.top
                && rawY <= gameplayHitRect.bottom;
    }

    /**
     * Starts steering for a pointer: stops any return animation and hands the pointer's value
     * over, so the knob does not fight the finger.
     */
    private void beginAnalogPointer(int pointerId, float screenX) {
        // The pointer's value takes over at once, so the animation is stopped here.
        cancelAnalogReturn();
        pointerMasks.remove(pointerId);
        pointerAnalogX.put(pointerId,
                analogValueForScreenX(screenX));
        pointerViews.put(pointerId, analogSteer);
    }

    /**
     * Turns a screen X into 0..255 around 128 using the strip's visible rect, with a dead zone in
     * the middle; returns 128 when the strip is not visible.
     */
    private int analogValueForScreenX(float screenX) {
        if (analogSteer == null || !analogSteer.getGlobalVisibleRect(gameplayHitRect)) {
            return 128;
        }

        // A floor of 1 px stops a division by zero on a collapsed strip.
        float halfWidth = Math.max(1f, gameplayHitRect.width() * 0.5f);
        float value = (screenX - gameplayHitRect.exactCenterX()) / halfWidth;
        value = Math.max(-1f, Math.min(1f, value));

        float magnitude = Math.abs(value);
        // Example: rect 200 px wide centred at 500; x 505 gives 0.05, within the 0.10 dead zone,
        // so 0.
        if (magnitude <= ANALOG_DEADZONE) {
            value = 0f;
        } else {
            // Rescales the rest so just past the dead zone is near 0 and the strip's end is 1;
            // example x 550 gives 0.5, then 0.4 / 0.9 = 0.444.
            value = Math.copySign((magnitude - ANALOG_DEADZONE) / (1f - ANALOG_DEADZONE), value);
        }

        // 0.444 gives round(56.4) + 128 = 184; full left gives 1 and full right 255.
        return Math.max(0, Math.min(255, Math.round(value * 127f) + 128));
    }

    /**
     * Starts the eased return from the last steering value; within 1 of centre it snaps without
     * animating.
     */
    private void startAnalogReturn(int lastValue) {
        handler.removeCallbacks(analogReturnStep);
        analogReturnStartX = Math.max(0, Math.min(255, lastValue));
        analogReturnX = analogReturnStartX;

        // Values of 127, 128 or 129 are too close to centre to be worth animating.
        if (Math.abs(analogReturnStartX - 128) <= 1) {
            analogReturnX = 128;
            analogReturnActive = false;
            return;
        }

        analogReturnStartMs = SystemClock.uptimeMillis();
        analogReturnActive = true;
        handler.post(analogReturnStep);
    }

    /**
     * Stops any return in progress and sets the idle value back to centre.
     */
    private void cancelAnalogReturn() {
        handler.removeCallbacks(analogReturnStep);
        analogReturnActive = false;
        analogReturnX = 128;
    }

    /**
     * Moves the knob layer inside the analog strip's layer drawable to match a 0..255 value; does
     * nothing before layout or if the image is not a layer drawable.
     */
    private void updateAnalogVisual(int xValue) {
        if (!(analogSteer instanceof ImageView) || analogSteer.getWidth() <= 0
                || analogSteer.getHeight() <= 0) {
            return;
        }

        Drawable background = ((ImageView) analogSteer).getDrawable();
        if (!(background instanceof LayerDrawable)) {
            return;
        }

        // mutate keeps the inset changes from spreading to other drawables that share the same
        // resource state.
        LayerDrawable layerDrawable = (LayerDrawable) background.mutate();
        if (layerDrawable.getNumberOfLayers() < 2) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        // Knob is 34 dp square but no taller than the strip; example: 200 x 80 px at density 2
        // gives a 68 px knob.
        int knobSize = Math.min(
                analogSteer.getHeight(),
                Math.max(1, Math.round(34f * density))
        );
        // In that example travel is 132 px, so value 255 puts the knob 132 px in with 0 px on the
        // right.
        int travel = Math.max(0, analogSteer.getWidth() - knobSize);
        int clamped = Math.max(0, Math.min(255, xValue));
        // Value 128 gives round(128 / 255 * 132) = 66, about the middle of the travel.
        int left = Math.round((clamped / 255f) * travel);
        int right = Math.max(0, analogSteer.getWidth() - left - knobSize);
        // Vertical insets centre the knob; in the example (80 - 68) / 2 = 6 above and 6 below.
        int vertical = Math.max(0, (analogSteer.getHeight() - knobSize) / 2);
        int bottom = Math.max(0, analogSteer.getHeight() - vertical - knobSize);

        // Layer 1 is the layer moved as the knob, which is why at least two layers are required
        // above. A layer-list lays its layers out from their insets only when its own bounds
        // change, so the knob's bounds are set from the same insets here.
        layerDrawable.setLayerInset(1, left, vertical, right, bottom);
        Rect bounds = layerDrawable.getBounds();
        layerDrawable.getDrawable(1).setBounds(bounds.left + left, bounds.top + vertical,
                bounds.right - right, bounds.bottom - bottom);
        analogSteer.invalidate();
    }

    // Pad button bits passed to nativeSetTouchState.
    private int maskForView(View view) {
        if (view == null) {
            return 0;
        }
        // These bits are OR'd across pointers in recomputePadState. Rear sets both look bits.
        // onFootSteps shares the gas bit.
        if (view == steerLeft) return Redriver2Activity.BTN_LEFT;
        if (view == steerRight) return Redriver2Activity.BTN_RIGHT;
        if (view == gas) return Redriver2Activity.BTN_CROSS;
        if (view == brake) return Redriver2Activity.BTN_SQUARE;
        if (view == handbrake) return Redriver2Activity.BTN_TRIANGLE;
        if (view == action) return Redriver2Activity.BTN_R3;
        if (view == burnout) return Redriver2Activity.BTN_CIRCLE;
        if (view == rear) return Redriver2Activity.BTN_L2 | Redriver2Activity.BTN_R2;
        if (view == camera) return Redriver2Activity.BTN_SELECT;
        if (view == lookLeft) return Redriver2Activity.BTN_L2;
        if (view == lookRight) return Redriver2Activity.BTN_R2;
        if (view == horn) return Redriver2Activity.BTN_R1;
        if (view == onFootSteps) return Redriver2Activity.BTN_CROSS;
        return 0;
    }

    /**
     * Splits the d-pad at its visible centre: left of the centre gives BTN_LEFT, and the centre
     * line and right of it give BTN_RIGHT.
     */
    private int maskForOnFootDpad(float rawX, float rawY) {
        if (onFootDpad == null || onFootDpad.getVisibility() != VISIBLE || !onFootDpad.isShown()) {
            return 0;
        }
        if (!onFootDpad.getGlobalVisibleRect(gameplayHitRect)) {
            return 0;
        }

        return rawX < gameplayHitRect.exactCenterX() ? Redriver2Activity.BTN_LEFT : Redriver2Activity.BTN_RIGHT;
    }

    /**
     * Builds the full pad state from every pointer, draws the knob and sends the state to native
     * code.
     */
    private void recomputePadState() {
        int mask = 0;
        // Example: one finger on gas and one on look left give BTN_CROSS | BTN_L2.
        for (Integer value : pointerMasks.values()) {
            mask |= value.intValue();
        }

        pressedMask = mask;
        // With no steering pointer the idle or returning value is used; otherwise the first value
        // the map yields is taken, and with two steering pointers which one comes first is not
        // fixed.
        int analogX = pointerAnalogX.isEmpty() ? analogReturnX : 128;
        for (Integer value : pointerAnalogX.values()) {
            analogX = value.intValue();
            break;
        }

        // The knob is redrawn on every change, so it follows the value the game receives.
        updateAnalogVisual(analogX);
        pushPadState(analogX);
    }

    /**
     * Clears every pressed look and then sets it again for each control held by a pointer, so
     * alpha always matches the maps.
     */
    private void updatePressedVisuals() {
        setPressed(steerLeft, false);
        setPressed(steerRight, false);
        setPressed(analogSteer, false);
        setPressed(gas, false);
        setPressed(brake, false);
        setPressed(handbrake, false);
        setPressed(action, false);
        setPressed(burnout, false);
        setPressed(rear, false);
        setPressed(camera, false);
        setPressed(lookLeft, false);
        setPressed(lookRight, false);
        setPressed(horn, false);
        setPressed(onFootDpad, false);
        setPressed(onFootSteps, false);

        // A control held by two pointers is just set pressed twice.
        for (View view : pointerViews.values()) {
            setPressed(view, true);
        }
    }

    /**
     * Keeps the pressed flag and the alpha in step for one control.
     */
    private void setPressed(View view, boolean pressed) {
        if (view == null) {
            return;
        }
        view.setPressed(pressed);
        view.setAlpha(pressed ? pressedAlphaForView(view) : normalAlphaForView(view));
    }

    /**
     * Only the left stick X is driven; the last argument is always 128.
     */
    private void pushPadState(int analogLeftX) {
        Redriver2Activity.nativeSetTouchState(pressedMask, analogLeftX, 128);
    }

    /**
     * Drops all touch records and the return animation, draws the knob centred and sends native
     * code an empty button mask with both analog values at 128.
     */
    private void resetTouches() {
        pointerMasks.clear();
        pointerAnalogX.clear();
        cancelAnalogReturn();
        pointerViews.clear();
        pointerDownX.clear();
        pointerDownY.clear();
        pointerHadControl.clear();
        pressedMask = 0;
        updatePressedVisuals();
        updateAnalogVisual(128);
        // Sent directly instead of through recomputePadState, so native code gets an all-released,
        // centred state even when the maps were already empty.
        Redriver2Activity.nativeSetTouchState(0, 128, 128);
    }
}
