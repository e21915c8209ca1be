/*
 * Test helper shared by the screen and layout-editor tests. The constructor builds, focuses and
 * idles the game activity. The other methods find views, measure their on-window rectangles and
 * centres, and send single- or multi-pointer touch events through dispatchTouchEvent, so they take
 * the route of real input. Time moves only when idle or poll advance the main looper, so tests
 * call them after changing engine shadow state. lastButtons reads the first element of the
 * shadow's last touch state, which tests compare with button masks.
 */
package org.taltaria.redriver2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The game screen as the launcher's intent starts it, with the stand-in engine. */
final class Game {
    final ActivityController<Redriver2Activity> controller;
    final Redriver2Activity activity;

    /** Starts the game in the engine's current mode and waits out the start-up hide. */
    Game() {
        controller = Robolectric.buildActivity(Redriver2Activity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // 2600 ms outlasts the start-up hide of the gameplay controls, which GameScreenTest shows
        // still in force after 1000 ms.
        idle(2600);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the mode poll see a change in the engine. */
    static void poll() {
        // Tests rely on 40 ms of looper time being enough for the poll to run once.
        idle(40);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The overlay that onCreate adds above the SDL surface. */
    ViewGroup overlay() {
        return (ViewGroup) view(R.id.gameplay_controls).getParent();
    }

    static Rect rect(View view) {
        Rect rect = new Rect();
        // Global visible coordinates are window coordinates, which is what dispatchTouchEvent on
        // the activity takes.
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    float[] centre(int id) {
        Rect rect = rect(view(id));
        return new float[]{rect.exactCenterX(), rect.exactCenterY()};
    }

    boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single pointer with meta state 0; down and up built here share one timestamp per call.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        return activity.dispatchTouchEvent(event);
    }

    void tap(int id) {
        float[] c = centre(id);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
    }

    /** A touch event with one point per finger; the finger that acts is given by index. */
    boolean fingers(int action, int index, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal array positions, so finger i keeps id i across events built from
            // the same point order.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // The acting pointer's index goes above ACTION_POINTER_INDEX_SHIFT. For example,
        // ACTION_POINTER_DOWN with index 1 marks the second finger, while plain DOWN and UP use
        // index 0.
        int masked = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, masked, points.length,
                props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    static int lastButtons() {
        return ShadowRedriver2Activity.lastTouchState()[0];
    }
}
