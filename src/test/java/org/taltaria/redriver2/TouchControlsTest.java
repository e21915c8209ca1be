/*
 * Drives the game's touch overlay under Robolectric and checks what reaches the native side, read
 * from the static lists of ShadowRedriver2Activity, which reset() empties before each test.
 * Touches go through the Game helper as single or multi-pointer events and mouse input through
 * dispatchGenericMotionEvent, while the UI mode and on-foot flag are set on the shadow before the
 * touches they should affect. Masks seen here are gas 16384, brake 32768 and handbrake 4096, the
 * analog axes rest at 128 and run from 1 to 255, and pointer positions arrive in ten-thousandths
 * of the overlay layout's width and height.
 */
package org.taltaria.redriver2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private static final int DOWN = MotionEvent.ACTION_DOWN;
    private static final int MOVE = MotionEvent.ACTION_MOVE;
    private static final int UP = MotionEvent.ACTION_UP;

    @Before
    public void resetEngine() {
        ShadowRedriver2Activity.reset();
    }

    @Test
    public void heldControlsSendTheirMasksTogetherAndFollowASlidingFinger() {
        Game game = new Game();
        float[] gas = game.centre(R.id.btn_gas);
        float[] brake = game.centre(R.id.btn_brake);
        float[] handbrake = game.centre(R.id.btn_handbrake);

        game.fingers(DOWN, 0, gas);
        // One finger on gas sends that bit alone, with both analog axes at their resting 128.
        assertArrayEquals(new int[]{16384, 128, 128}, ShadowRedriver2Activity.lastTouchState());
        View gasView = game.view(R.id.btn_gas);
        assertTrue(gasView.isPressed());
        assertEquals("pressed look", 0.85f, gasView.getAlpha(), 0.001f);

        // Pointer 1 lands on brake while gas is still held, so both bits go out in one state.
        game.fingers(MotionEvent.ACTION_POINTER_DOWN, 1, gas, brake);
        assertEquals(16384 | 32768, Game.lastButtons());
        // Finger 0 slides from gas onto handbrake: the control under each pointer is found again
        // on every move, so gas is released and unpressed while brake stays held.
        game.fingers(MOVE, 0, handbrake, brake);
        assertEquals(4096 | 32768, Game.lastButtons());
        assertFalse(gasView.isPressed());
        // Lifting pointer 1 drops only brake.
        game.fingers(MotionEvent.ACTION_POINTER_UP, 1, handbrake, brake);
        assertEquals(4096, Game.lastButtons());
        game.fingers(UP, 0, handbrake);
        assertEquals(0, Game.lastButtons());
        // With every finger up the handbrake is back at its resting 0.6 alpha, against 0.85 while
        // held.
        assertEquals(0.6f, game.view(R.id.btn_handbrake).getAlpha(), 0.001f);
        // A gesture that starts on a control is never also sent as a gameplay tap.
        assertTrue("no tap from a control", ShadowRedriver2Activity.gameplayTaps.isEmpty());
    }

    @Test
    public void analogSteeringMapsAcrossItsWidthWithADeadZoneAndALargerHitArea() {
        Game game = new Game();
        ImageView analog = analogSteering(game);
        Rect r = Game.rect(analog);
        float y = r.exactCenterY();
        float half = r.width() / 2f;

        // These values fit a dead zone of a tenth of the half-width with the rest scaled to ±127
        // around 128: 9% out stays 128, 64% out gives (0.64 − 0.1) / 0.9 × 127 ≈ 76, so 204, and
        // the left edge gives 128 − 127 = 1.
        assertEquals(128, analogAt(game, r.exactCenterX() + half * 0.09f, y));
        assertEquals(204, analogAt(game, r.exactCenterX() + half * 0.64f, y));
        assertEquals(1, analogAt(game, r.left, y));
        // 9 px past the right edge still lands in the extra hit margin and clamps to full right,
        // 255.
        float outside = r.right + 9;
        assertEquals("10 dp outside still steers", 255, analogAt(game, outside, y));
        // Analog steering never sets button bits.
        assertEquals(0, Game.lastButtons());
    }

    /**
     * Switches the virtual steering control to its analog style and returns that control's view.
     */
    private static ImageView analogSteering(Game game) {
        game.activity.setVirtualControlSetting(Redriver2Activity.VC_STEERING, Redriver2Activity.VC_STEERING_ANALOG);
        Game.poll();
        return game.view(R.id.btn_steer_analog);
    }

    /**
     * Presses at (x, y), reads analogX (index 1 of the last state), then cancels, so every probe
     * is a separate gesture and the next DOWN is not taken as a move.
     */
    private static int analogAt(Game game, float x, float y) {
        game.touch(DOWN, x, y);
        int value = ShadowRedriver2Activity.lastTouchState()[1];
        game.touch(MotionEvent.ACTION_CANCEL, x, y);
        return value;
    }

    @Test
    public void analogKnobFollowsTheFingerAndEasesBackToCentreOnRelease() {
        Game game = new Game();
        ImageView analog = analogSteering(game);
        Rect r = Game.rect(analog);
        float middle = analog.getWidth() / 2f;

        game.touch(DOWN, r.exactCenterX(), r.exactCenterY());
        // The knob is layer 1 of the control's LayerDrawable, and its bounds are in the view's own
        // coordinates: a centred knob has its centre at half the view width, and one at the right
        // end has its right edge at the view width.
        Drawable knob = ((LayerDrawable) analog.getDrawable()).getDrawable(1);
        assertEquals("34 dp knob", Math.round(34 * analog.getResources().getDisplayMetrics().density),
                knob.getBounds().width());
        assertEquals("centred", middle, knob.getBounds().exactCenterX(), 1f);
        // Dragging to the right edge gives full right and pins the knob against the view's right
        // side, so it never leaves the control.
        game.touch(MOVE, r.right, r.exactCenterY());
        assertEquals(255, ShadowRedriver2Activity.lastTouchState()[1]);
        assertEquals("at the right end", analog.getWidth(), knob.getBounds().right);
        // A finger that started on the analog control keeps steering until it lifts, even far
        // outside the control.
        game.touch(MOVE, r.right + 200, r.top - 100);
        assertEquals("a steering finger keeps steering off the control",
                255, ShadowRedriver2Activity.lastTouchState()[1]);

        // Cleared before the release so the list holds only the easing samples.
        ShadowRedriver2Activity.touchStates.clear();
        game.touch(UP, r.right + 200, r.top - 100);
        Game.idle(48);
        int eased = ShadowRedriver2Activity.lastTouchState()[1];
        // 48 ms after release the value is between 128 and 160, more than halfway back from 255
        // but not yet centred.
        assertTrue("eased out, past the middle at 48 ms: " + eased, eased > 128 && eased < 160);
        Game.idle(50);
        List<Integer> values = new ArrayList<>();
        for (int[] state : ShadowRedriver2Activity.touchStates) {
            values.add(state[1]);
        }
        // The easing only ever moves towards centre: each sample is no greater than the one
        // before, and after 98 ms in all it has settled on 128.
        for (int i = 1; i < values.size(); i++) {
            assertTrue(values.toString(), values.get(i) <= values.get(i - 1));
        }
        assertEquals(128, (int) values.get(values.size() - 1));
        assertEquals("centred again", middle, knob.getBounds().exactCenterX(), 1f);
    }

    @Test
    public void onFootTheDpadHalvesAndStepsDriveAndIconsSwap() {
        ShadowRedriver2Activity.onFoot = true;
        Game game = new Game();
        // On foot the driving controls are hidden, and the rear and look-left buttons show on-foot
        // icons.
        assertEquals(View.GONE, game.view(R.id.btn_steer_left).getVisibility());
        assertEquals(View.GONE, game.view(R.id.btn_gas).getVisibility());
        assertEquals(R.drawable.touch_onfoot_rear, GameScreenTest.iconOf(game.view(R.id.btn_rear)));
        assertEquals(R.drawable.touch_onfoot_look_left, GameScreenTest.iconOf(game.view(R.id.btn_look_left)));

        Rect dpad = Game.rect(game.view(R.id.btn_onfoot_dpad));
        // 5 px inside the dpad's left edge presses 128.
        game.touch(DOWN, dpad.left + 5, dpad.exactCenterY());
        assertEquals(128, Game.lastButtons());
        game.touch(MOVE, dpad.exactCenterX(), dpad.exactCenterY());
        // The dpad splits into halves and its exact centre falls on the right half, 32.
        assertEquals("the centre is right", 32, Game.lastButtons());
        float[] steps = game.centre(R.id.btn_onfoot_steps);
        // The same finger sliding onto the steps button switches to 16384, the bit gas uses when
        // driving.
        game.touch(MOVE, steps[0], steps[1]);
        assertEquals(16384, Game.lastButtons());
    }

    @Test
    public void aTapOffTheControlsIsSentAsAFractionOfTheView() {
        Game game = new Game();
        View layout = game.overlay().getChildAt(0);
        // A short drag off every control is one tap at the UP point, scaled to ten-thousandths of
        // the layout: x = round(310 × 10000 / width).
        game.touch(DOWN, 300, 150);
        game.touch(UP, 310, 160);
        assertEquals(1, ShadowRedriver2Activity.gameplayTaps.size());
        assertArrayEquals(new int[]{Math.round(3100000f / layout.getWidth()), Math.round(1600000f / layout.getHeight())},
                ShadowRedriver2Activity.gameplayTaps.get(0));

        game.touch(DOWN, 300, 150);
        // 18 px on both axes is about 25.5 px diagonally, past the tap limit, so no second tap is
        // sent.
        game.touch(UP, 300 + 18, 150 + 18);
        assertEquals("moved past 24 dp", 1, ShadowRedriver2Activity.gameplayTaps.size());
        float[] horn = game.centre(R.id.btn_horn);
        // A gesture that passes over the horn and returns to where it began is not a tap either.
        game.touch(DOWN, 300, 150);
        game.touch(MOVE, horn[0], horn[1]);
        game.touch(MOVE, 300, 150);
        game.touch(UP, 300, 150);
        assertEquals("crossed a control", 1, ShadowRedriver2Activity.gameplayTaps.size());
    }

    @Test
    public void menusGetThePointerWithItsAction() {
        Game game = new Game();
        View layout = game.overlay().getChildAt(0);
        // Same scaling as for taps: (200, 100) becomes round(2000000 / width) and round(1000000 /
        // height).
        int x = Math.round(2000000f / layout.getWidth());
        int y = Math.round(1000000f / layout.getHeight());
        for (int mode : new int[]{Redriver2Activity.UI_FRONTEND, Redriver2Activity.UI_MAINMENU, Redriver2Activity.UI_PAUSE}) {
            ShadowRedriver2Activity.uiMode = mode;
            ShadowRedriver2Activity.menuPointers.clear();
            game.touch(DOWN, 200, 100);
            game.touch(MOVE, 200, 100);
            game.touch(UP, 200, 100);
            game.touch(MotionEvent.ACTION_CANCEL, 200, 100);
            // In every menu mode DOWN and MOVE both send action 0, UP sends 1 and CANCEL 2, all at
            // the touch's position.
            assertArrayEquals("mode " + mode, new int[][]{{x, y, 0}, {x, y, 0}, {x, y, 1}, {x, y, 2}},
                    ShadowRedriver2Activity.menuPointers.toArray(new int[0][]));
        }
        // Touches in menu modes are never sent as gameplay taps.
        assertTrue(ShadowRedriver2Activity.gameplayTaps.isEmpty());
    }

    @Test
    public void anIntroTapPulsesCrossOncePerGestureAndGoesNoFurther() {
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_INTRO;
        Game game = new Game();
        ShadowRedriver2Activity.touchStates.clear();
        // The kind of gesture is fixed at its DOWN: the intro DOWN pulses cross once, and after
        // the switch to frontend its MOVE and UP send no menu pointer and no touch state.
        game.touch(DOWN, 200, 100);
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_FRONTEND;
        game.touch(MOVE, 210, 100);
        game.touch(UP, 210, 100);
        assertEquals(List.of(Redriver2Activity.BTN_CROSS), ShadowRedriver2Activity.pulses);
        assertTrue(ShadowRedriver2Activity.menuPointers.isEmpty());
        assertTrue(ShadowRedriver2Activity.touchStates.isEmpty());

        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_INTRO;
        // A new DOWN in the intro pulses cross again, so each gesture gives exactly one pulse.
        game.touch(DOWN, 200, 100);
        assertEquals(2, ShadowRedriver2Activity.pulses.size());
    }

    /**
     * Builds a one-pointer mouse event, with tool type and source both mouse, carrying the given
     * button state and action button, and returns whether the activity's generic motion handler
     * consumed it.
     */
    private static boolean mouse(Game game, int action, int actionButton, int buttons, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        // Arguments in order: down time, event time, action, pointer count, properties, coords,
        // meta state, button state, x and y precision, device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, props, coords, 0, buttons,
                1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        event.setActionButton(actionButton);
        return game.activity.dispatchGenericMotionEvent(event);
    }

    @Test
    public void thePrimaryMouseButtonActsAsATouch() {
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_FRONTEND;
        Game game = new Game();
        int primary = MotionEvent.BUTTON_PRIMARY;
        // Press, hover with the primary button still down, and release map to menu actions 0, 0
        // and 1.
        assertTrue(mouse(game, MotionEvent.ACTION_BUTTON_PRESS, primary, primary, 200, 100));
        assertTrue(mouse(game, MotionEvent.ACTION_HOVER_MOVE, 0, primary, 210, 100));
        // A hover with no button held is only motion and sends no menu pointer, which is why just
        // three actions are recorded.
        mouse(game, MotionEvent.ACTION_HOVER_MOVE, 0, 0, 220, 100);
        assertTrue(mouse(game, MotionEvent.ACTION_BUTTON_RELEASE, primary, 0, 210, 100));
        int[] actions = ShadowRedriver2Activity.menuPointers.stream().mapToInt(p -> p[2]).toArray();
        assertArrayEquals(new int[]{0, 0, 1}, actions);

        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_GAMEPLAY;
        Game.poll();
        float[] gas = game.centre(R.id.btn_gas);
        float[] brake = game.centre(R.id.btn_brake);
        // In gameplay the held primary button works like a finger: hovering onto brake with it
        // held moves the press from gas to brake.
        mouse(game, MotionEvent.ACTION_BUTTON_PRESS, primary, primary, gas[0], gas[1]);
        assertEquals(16384, Game.lastButtons());
        mouse(game, MotionEvent.ACTION_HOVER_MOVE, 0, primary, brake[0], brake[1]);
        assertEquals(32768, Game.lastButtons());
        mouse(game, MotionEvent.ACTION_BUTTON_RELEASE, primary, 0, brake[0], brake[1]);
        assertEquals(0, Game.lastButtons());

        game.activity.requestVirtualControlLayoutEdit();
        Game.idle(0);
        // Cleared after opening the layout editor, so only what the press itself sends is checked.
        ShadowRedriver2Activity.touchStates.clear();
        gas = game.centre(R.id.btn_gas);
        mouse(game, MotionEvent.ACTION_BUTTON_PRESS, primary, primary, gas[0], gas[1]);
        assertTrue("the editor presses nothing", ShadowRedriver2Activity.touchStates.isEmpty());
    }
}
