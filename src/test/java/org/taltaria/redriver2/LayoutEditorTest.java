/*
 * Tests the virtual-control layout editor. editing starts the game and opens the editor with one
 * looper turn. Drags and toolbar presses then change the selected control, and each change goes at
 * once to the virtual_controls preferences under keys built from the control's resource entry
 * name. Those keys hold the centre as a fraction of the controls area and size and opacity as
 * percentages. The tests check that the values survive a new activity, stop at their bounds and
 * reset to defaults, and that saved and default positions stay on screen.
 */
package org.taltaria.redriver2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
    /**
     * Every control the editor shows at once, driving and on-foot alike, even while the engine
     * reports on foot.
     */
    private static final int[] CONTROLS = {R.id.btn_steer_left, R.id.btn_steer_right, R.id.btn_gas,
            R.id.btn_brake, R.id.btn_handbrake, R.id.btn_action, R.id.btn_burnout, R.id.btn_rear,
            R.id.btn_camera, R.id.btn_look_left, R.id.btn_look_right, R.id.btn_horn,
            R.id.btn_onfoot_dpad, R.id.btn_onfoot_steps};

    @Before
    public void resetEngine() {
        ShadowRedriver2Activity.reset();
    }

    private static SharedPreferences prefs() {
        // Reads the same application-wide preferences the activity writes, without needing an
        // activity.
        return RuntimeEnvironment.getApplication().getSharedPreferences("virtual_controls", Context.MODE_PRIVATE);
    }

    private static Game editing() {
        Game game = new Game();
        game.activity.requestVirtualControlLayoutEdit();
        Game.idle(0);
        return game;
    }

    /**
     * Taps a toolbar tool at its centre; the tool acts on the currently selected control.
     */
    private static void press(Game game, int tool) {
        float[] c = game.centre(tool);
        game.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        game.touch(MotionEvent.ACTION_UP, c[0], c[1]);
    }

    private static float centreX(View view) {
        // Centre from position and unscaled width; with the default centre pivot, scaling does not
        // move it.
        return view.getX() + view.getWidth() / 2f;
    }

    private static float centreY(View view) {
        return view.getY() + view.getHeight() / 2f;
    }

    @Test
    public void editedLayoutIsSavedAndHoldsAfterARestart() {
        ShadowRedriver2Activity.onFoot = true;
        Game game = editing();
        assertEquals(View.VISIBLE, game.view(R.id.edit_layout_toolbar).getVisibility());
        // While editing, the overlay background is black; it turns transparent again when editing
        // ends.
        assertEquals(Color.BLACK, ((ColorDrawable) game.overlay().getBackground()).getColor());
        for (int id : CONTROLS) {
            assertEquals(game.activity.getResources().getResourceEntryName(id),
                    View.VISIBLE, game.view(id).getVisibility());
        }

        View gas = game.view(R.id.btn_gas);
        float[] start = game.centre(R.id.btn_gas);
        // Dragging gas selects it and moves it by -100 in x and -50 in y.
        game.touch(MotionEvent.ACTION_DOWN, start[0], start[1]);
        game.touch(MotionEvent.ACTION_MOVE, start[0] - 100, start[1] - 50);
        game.touch(MotionEvent.ACTION_UP, start[0] - 100, start[1] - 50);
        int width = game.view(R.id.gameplay_controls).getWidth();
        int height = game.view(R.id.gameplay_controls).getHeight();
        // The saved x is the centre as a fraction of the controls width. y is compared with the
        // drag point under a looser tolerance.
        assertEquals(centreX(gas) / width, prefs().getFloat("layout_x_btn_gas", -1), 0.001f);
        assertEquals((start[1] - 50) / height, prefs().getFloat("layout_y_btn_gas", -1), 0.01f);

        // One step of 5 each: size from 100 to 105, opacity from the default 60 to 55.
        press(game, R.id.edit_layout_size_plus);
        press(game, R.id.edit_layout_opacity_minus);
        assertEquals(105, prefs().getInt("layout_scale_btn_gas", 0));
        assertEquals(55, prefs().getInt("layout_opacity_btn_gas", 0));
        assertEquals("Gas  Size 105%  Opacity 55%",
                ((TextView) game.view(R.id.edit_layout_selected)).getText().toString());
        float savedX = centreX(gas);
        float savedY = centreY(gas);

        float[] done = game.centre(R.id.edit_layout_done);
        game.touch(MotionEvent.ACTION_DOWN, done[0], done[1]);
        // Done is released 2 px from where it was pressed, still on it, so it counts as a press.
        game.touch(MotionEvent.ACTION_UP, done[0] + 2, done[1]);
        Game.idle(100);
        assertEquals(View.GONE, game.view(R.id.edit_layout_toolbar).getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) game.overlay().getBackground()).getColor());
        // With onFoot still set, leaving the editor hides the driving gas button again.
        assertEquals("on foot again", View.GONE, gas.getVisibility());
        ShadowRedriver2Activity.onFoot = false;

        // A new Game reads the saved layout back: centre within 1 px, scale 1.05 and alpha 0.55.
        View restarted = new Game().view(R.id.btn_gas);
        assertEquals(savedX, centreX(restarted), 1f);
        assertEquals(savedY, centreY(restarted), 1f);
        assertEquals(1.05f, restarted.getScaleX(), 0.001f);
        assertEquals(0.55f, restarted.getAlpha(), 0.001f);
    }

    @Test
    public void sizeAndOpacityStopAtTheirBoundsAndResetRestoresTheDefault() {
        Game game = editing();
        View gas = game.view(R.id.btn_gas);
        float defaultX = gas.getX();
        // Tapping gas selects it without moving it.
        game.tap(R.id.btn_gas);
        // Twelve steps of 5 would take size to 40 and opacity to 0; they stop at 50 and 20.
        for (int i = 0; i < 12; i++) {
            press(game, R.id.edit_layout_size_minus);
            press(game, R.id.edit_layout_opacity_minus);
        }
        assertEquals(50, prefs().getInt("layout_scale_btn_gas", 0));
        assertEquals(20, prefs().getInt("layout_opacity_btn_gas", 0));
        // Twenty-five steps up from 50 and 20 would reach 175 and 145; they stop at 160 and 100.
        for (int i = 0; i < 25; i++) {
            press(game, R.id.edit_layout_size_plus);
            press(game, R.id.edit_layout_opacity_plus);
        }
        assertEquals(160, prefs().getInt("layout_scale_btn_gas", 0));
        assertEquals(100, prefs().getInt("layout_opacity_btn_gas", 0));
        int width = game.view(R.id.gameplay_controls).getWidth();
        // At scale 1.6, half the scaled width is 0.8 of the width, so this checks that the scaled
        // right edge stays within the area, allowing half a pixel of rounding.
        assertTrue("the larger control is kept inside", centreX(gas) + gas.getWidth() * 0.8f <= width + 0.5f);

        // Reset removes the control's saved keys and returns its scale and position to the
        // defaults.
        press(game, R.id.edit_layout_reset);
        assertFalse(prefs().contains("layout_scale_btn_gas"));
        assertFalse(prefs().contains("layout_x_btn_gas"));
        assertEquals(1f, gas.getScaleX(), 0f);
        assertEquals(defaultX, gas.getX(), 0.5f);

        // The tap lands on rear rather than on a tool, so rear becomes selected with its default
        // 100% and 60%, and gas gains no opacity key.
        game.tap(R.id.btn_rear);
        assertEquals("the toolbar leaves the top row free", "Rear View  Size 100%  Opacity 60%",
                ((TextView) game.view(R.id.edit_layout_selected)).getText().toString());
        assertFalse("no tool acted", prefs().contains("layout_opacity_btn_gas"));

        float[] done = game.centre(R.id.edit_layout_done);
        game.touch(MotionEvent.ACTION_DOWN, done[0], done[1]);
        // Releasing 200 px below Done does not end editing.
        game.touch(MotionEvent.ACTION_UP, done[0], done[1] + 200);
        assertEquals("Done released outside", View.VISIBLE, game.view(R.id.edit_layout_toolbar).getVisibility());
    }

    @Test
    @Config(qualifiers = "w900dp-h411dp-land")
    public void controlsKeepTheirEdgeDistanceFromTheBiasesAndSavedCentresAreClamped() {
        // Horn is saved at the right edge with a NaN y, and action with an x but no y.
        prefs().edit().putFloat("layout_x_btn_horn", 1.0f).putFloat("layout_y_btn_horn", Float.NaN)
                .putFloat("layout_x_btn_action", 0.1f).commit();
        Game game = new Game();
        View gas = game.view(R.id.btn_gas);
        // Gas (96 dp, bias 0.98) keeps its 12.7 dp right margin from the 731 dp reference.
        assertEquals(900 - 96 - 0.02f * (731 - 96), gas.getX(), 0.5f);
        // Steer left sits at bias 0.03 of the free width 731 - 88 = 643, that is about 19.3 dp.
        assertEquals(0.03f * (731 - 88), game.view(R.id.btn_steer_left).getX(), 0.5f);

        View horn = game.view(R.id.btn_horn);
        // Horn's saved x of 1.0 is clamped so its centre is half a width from the right edge. The
        // NaN y gives the vertical middle, 205.5.
        assertEquals(900 - horn.getWidth() / 2f, centreX(horn), 0.5f);
        assertEquals(411 / 2f, centreY(horn), 0.5f);
        View action = game.view(R.id.btn_action);
        // Action keeps its default place, 900 - 72 - 0.16 × 659, about 722.6.
        assertEquals("x alone is not applied", 900 - 72 - 0.16f * (731 - 72), action.getX(), 0.5f);
    }
}
