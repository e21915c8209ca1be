/*
 * Tests the game activity's screen against the engine shadow. Each test resets the shadow's static
 * fields, sets some of them (uiMode, onFoot, controllerMode, gyroscopeMode), and advances the
 * looper so the activity's mode poll reacts. It then checks visibility, icons, stored settings,
 * and the button masks, pulses, steering values and input resets the activity reported. Covered
 * are the start-up layout, mode-driven controls, themes, clamped settings, back handling before
 * and from API 33, the community button, and releasing input on pause and focus loss.
 */
package org.taltaria.redriver2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The button mask reported as the last touch state while only gas is held.
     */
    private static final int GAS = 16384;

    @Before
    public void resetEngine() {
        ShadowRedriver2Activity.reset();
    }

    @Test
    public void gameStartsWithTheControlsOverlayAboveTheSdlSurface() {
        Game game = new Game();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.activity.getRequestedOrientation());
        // Start-up is recognised by the SDL log line naming the loaded libraries and the -nointro
        // argument.
        boolean sdlStarted = ShadowLog.getLogsForTag("SDL").stream().anyMatch(
                log -> log.msg.equals("Libraries [SDL2, openal, main], arguments [-nointro]"));
        assertTrue(sdlStarted);

        ViewGroup content = game.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        ViewGroup overlay = game.overlay();
        assertEquals(overlay, content.getChildAt(content.getChildCount() - 1));
        // A Z of 100 keeps the overlay drawn above the surface view, which is the first child.
        assertEquals(100f, overlay.getZ(), 0f);
        assertTrue(overlay.getChildAt(0) instanceof MobileControlsLayout);
        // The community button is the overlay's last child and stays hidden outside the main menu.
        View community = overlay.getChildAt(overlay.getChildCount() - 1);
        assertEquals(View.GONE, community.getVisibility());
        assertEquals(View.VISIBLE, game.view(R.id.gameplay_controls).getVisibility());
    }

    @Test
    public void controlsFollowTheEngineMode() {
        Game game = new Game();
        View controls = game.view(R.id.gameplay_controls);
        View community = game.overlay().getChildAt(game.overlay().getChildCount() - 1);
        assertEquals(View.VISIBLE, game.view(R.id.btn_steer_left).getVisibility());
        assertEquals(View.GONE, game.view(R.id.btn_steer_analog).getVisibility());
        assertEquals(View.GONE, game.view(R.id.btn_onfoot_dpad).getVisibility());

        // Gyroscope mode hides the left steering button while gas stays visible.
        ShadowRedriver2Activity.gyroscopeMode = true;
        Game.poll();
        assertEquals(View.GONE, game.view(R.id.btn_steer_left).getVisibility());
        assertEquals(View.VISIBLE, game.view(R.id.btn_gas).getVisibility());

        // Controller mode hides the whole gameplay group. The gas centre is measured now, while it
        // is still laid out, for the touch in loading mode below.
        ShadowRedriver2Activity.controllerMode = true;
        Game.poll();
        assertEquals(View.GONE, controls.getVisibility());
        float[] gas = game.centre(R.id.btn_gas);
        ShadowRedriver2Activity.controllerMode = false;
        // The main menu keeps gameplay controls hidden and shows the community button.
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_MAINMENU;
        Game.poll();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, community.getVisibility());

        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_LOADING;
        Game.poll();
        assertEquals(View.GONE, community.getVisibility());
        // In loading mode the touch is consumed but reaches no button, so the last reported mask
        // stays 0.
        assertTrue("loading swallows touches", game.touch(MotionEvent.ACTION_DOWN, gas[0], gas[1]));
        assertEquals(0, Game.lastButtons());
    }

    @Test
    public void startUpHidesGameplayControlsOnlyUntilAnotherModeIsSeen() {
        // Unlike Game, this skips focus and the long idle, so the start-up hide still holds after
        // 1000 ms.
        Redriver2Activity activity = Robolectric.buildActivity(Redriver2Activity.class).setup().get();
        View controls = activity.findViewById(R.id.gameplay_controls);
        Game.idle(1000);
        assertEquals(View.GONE, controls.getVisibility());
        // Going through pause and back to gameplay is a mode change, which ends the hide.
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_PAUSE;
        Game.poll();
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_GAMEPLAY;
        Game.poll();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void themeSwapsEveryIconToTheAlternateSet() {
        Game game = new Game();
        // Theme 1 selects the alternate drawables; on foot, the rear button and on-foot images
        // switch to their on-foot variants in the same set.
        game.activity.setVirtualControlSetting(Redriver2Activity.VC_THEME, 1);
        Game.poll();
        assertEquals(R.drawable.touch_hiponite_label_gas, iconOf(game.view(R.id.btn_gas)));
        assertEquals(R.drawable.touch_hiponite_label_rear, iconOf(game.view(R.id.btn_rear)));
        ShadowRedriver2Activity.onFoot = true;
        Game.poll();
        assertEquals(R.drawable.touch_hiponite_onfoot_rear, iconOf(game.view(R.id.btn_rear)));
        assertEquals(R.drawable.touch_hiponite_onfoot_left, iconOf(game.view(R.id.img_onfoot_left)));
    }

    static int iconOf(View view) {
        // Identifies the drawable by the resource id it was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsAreClampedKeptAndAppliedAtOnce() {
        Game game = new Game();
        Redriver2Activity activity = game.activity;
        // Defaults in the index order the calls below use: steering 0, theme 0, driving size 100,
        // driving transparency 40, on-foot size 100, on-foot transparency 40.
        assertEquals(Arrays.asList(0, 0, 100, 40, 100, 40), settings(activity));

        activity.setVirtualControlSetting(Redriver2Activity.VC_STEERING, 7);
        activity.setVirtualControlSetting(Redriver2Activity.VC_THEME, -3);
        activity.setVirtualControlSetting(Redriver2Activity.VC_DRIVING_SIZE, 200);
        activity.setVirtualControlSetting(Redriver2Activity.VC_DRIVING_TRANSPARENCY, -5);
        activity.setVirtualControlSetting(Redriver2Activity.VC_ONFOOT_SIZE, 10);
        activity.setVirtualControlSetting(Redriver2Activity.VC_ONFOOT_TRANSPARENCY, 90);
        Game.poll();
        // Sizes are held to 70..130 and transparencies to 0..70, so 200 gives 130, 10 gives 70, -5
        // gives 0 and 90 gives 70. Steering 7 and theme -3 both end at 1.
        assertEquals(Arrays.asList(1, 1, 130, 0, 70, 70), settings(activity));
        SharedPreferences prefs = activity.getSharedPreferences("virtual_controls", Context.MODE_PRIVATE);
        // Each setting is stored under setting_ plus its index in the virtual_controls
        // preferences.
        assertEquals(130, prefs.getInt("setting_2", 0));

        View gas = game.view(R.id.btn_gas);
        // Driving size 130 scales gas by 1.3, and transparency 0 leaves it fully opaque.
        assertEquals(1.3f, gas.getScaleX(), 0.001f);
        assertEquals(1.0f, gas.getAlpha(), 0.001f);
        View steps = game.view(R.id.btn_onfoot_steps);
        assertEquals(0.7f, steps.getScaleX(), 0.001f);
        // On-foot size 70 gives scale 0.7, and transparency 70 gives alpha 1 - 0.7 = 0.3.
        assertEquals("opacity is at least 20 %", 0.3f, steps.getAlpha(), 0.001f);
        // Steering 1 shows the analog control in place of the left and right buttons.
        assertEquals(View.VISIBLE, game.view(R.id.btn_steer_analog).getVisibility());
        assertEquals(View.GONE, game.view(R.id.btn_steer_right).getVisibility());

        prefs.edit().putInt("setting_3", 500).commit();
        // A value of 500 written straight to preferences reads back as the transparency maximum,
        // 70.
        assertEquals("stored values are clamped on read", 70, activity.getVirtualControlSetting(3));
    }

    private static List<Integer> settings(Redriver2Activity activity) {
        Integer[] values = new Integer[6];
        for (int i = 0; i < 6; i++) {
            values[i] = activity.getVirtualControlSetting(i);
        }
        return Arrays.asList(values);
    }

    private static void back(Game game) {
        // Invokes the topmost registered back callback directly, the dispatcher route that exists
        // from API 33.
        game.activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
    }

    @Test
    public void backPulsesByModeAndEndsEditingFirst() {
        Game game = new Game();
        // Expected pulse for each uiMode from 0 to 5; an entry of 0 means back sends no pulse in
        // that mode.
        int[] expected = {Redriver2Activity.BTN_START, Redriver2Activity.BTN_TRIANGLE,
                Redriver2Activity.BTN_START, 0, 0, Redriver2Activity.BTN_TRIANGLE};
        for (int mode = 0; mode < expected.length; mode++) {
            ShadowRedriver2Activity.uiMode = mode;
            ShadowRedriver2Activity.pulses.clear();
            back(game);
            assertEquals("mode " + mode, expected[mode] == 0 ? List.of() : List.of(expected[mode]),
                    ShadowRedriver2Activity.pulses);
        }

        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_GAMEPLAY;
        ShadowRedriver2Activity.pulses.clear();
        // The editor needs one looper turn before its toolbar shows. Back then closes the editor
        // rather than pulsing.
        game.activity.requestVirtualControlLayoutEdit();
        Game.idle(0);
        back(game);
        assertEquals(View.GONE, game.view(R.id.edit_layout_toolbar).getVisibility());
        assertTrue("ending the editor sends nothing", ShadowRedriver2Activity.pulses.isEmpty());
    }

    @Test
    public void beforeApi33BackComesAsOneKeyPress() {
        Game game = new Game();
        // SDK_INT is lowered so back takes the key-event route, and set to 35 in finally so later
        // tests do not inherit 32.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // The down press is consumed without a pulse; only the up sends BTN_START.
            assertTrue(game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(ShadowRedriver2Activity.pulses.isEmpty());
            assertTrue(game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
            assertEquals(List.of(Redriver2Activity.BTN_START), ShadowRedriver2Activity.pulses);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void communityButtonOpensTheInviteOnlyForATapThatEndsOnIt() {
        // Main-menu mode is set before the build so the community button is visible from the
        // start.
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_MAINMENU;
        Game game = new Game();
        View button = game.overlay().getChildAt(game.overlay().getChildCount() - 1);
        android.graphics.Rect r = Game.rect(button);

        game.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        assertTrue(button.isPressed());
        // Dragging off the button and releasing there cancels the tap: nothing is started and the
        // press is not handed to the menu pointers.
        game.touch(MotionEvent.ACTION_MOVE, r.right + 50, r.top - 50);
        game.touch(MotionEvent.ACTION_UP, r.right + 50, r.top - 50);
        assertNull("dragged off", shadowOf(game.activity).getNextStartedActivity());
        assertTrue("the press reached no menu", ShadowRedriver2Activity.menuPointers.isEmpty());

        game.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        game.touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        // A down and up both on the button start a VIEW intent and clear the pressed state.
        Intent open = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://discord-invite.example/community", open.getDataString());
        assertFalse(button.isPressed());
    }

    @Test
    public void pauseAndFocusLossReleaseInputAndResumeRestoresIt() {
        Game game = new Game();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager)
                game.activity.getSystemService(Context.SENSOR_SERVICE);
        float[] gas = game.centre(R.id.btn_gas);
        game.touch(MotionEvent.ACTION_DOWN, gas[0], gas[1]);
        assertEquals(GAS, Game.lastButtons());
        int resets = ShadowRedriver2Activity.inputResets;

        // Pause adds background true after the false from start-up, sends zero steering, resets
        // input once, releases the held gas and unregisters the sensor listener.
        game.controller.pause();
        assertEquals(List.of(false, true), ShadowRedriver2Activity.backgrounded);
        assertEquals(0f, last(ShadowRedriver2Activity.steering), 0f);
        assertEquals(resets + 1, ShadowRedriver2Activity.inputResets);
        assertFalse(game.view(R.id.btn_gas).isPressed());
        assertFalse(shadowOf(sensors).hasListener(game.activity));

        // Resume reports the foreground again and resets input a second time.
        game.controller.resume();
        assertEquals(Boolean.FALSE, last(ShadowRedriver2Activity.backgrounded));
        assertEquals(resets + 2, ShadowRedriver2Activity.inputResets);

        game.touch(MotionEvent.ACTION_DOWN, gas[0], gas[1]);
        ShadowRedriver2Activity.steering.clear();
        // Focus loss alone, while still resumed, also zeroes steering, resets input and releases
        // gas.
        game.controller.windowFocusChanged(false);
        assertEquals(List.of(0f), ShadowRedriver2Activity.steering);
        assertEquals(resets + 3, ShadowRedriver2Activity.inputResets);
        assertFalse(game.view(R.id.btn_gas).isPressed());
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
