/*
 * Checks, under Robolectric, how the activity turns device tilt into a steering value for the
 * engine. Fake sensors are added to the shadowed SensorManager, a Game brings up the activity, and
 * send() pushes one sample to the registered listeners and returns what ShadowRedriver2Activity
 * recorded from nativeSetGyroscopeSteering. All state lives in the shadow's static fields, which
 * are reset before each test with gyroscope mode switched on. The on-foot, controller-mode and
 * UI-mode fields are flipped between samples to check when tilt is ignored.
 */
package org.taltaria.redriver2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TiltSteeringTest {
    /**
     * The application's sensor manager; its Robolectric shadow holds the fake sensors and delivers
     * events to whoever registered.
     */
    private SensorManager sensors;

    @Before
    public void resetEngine() {
        ShadowRedriver2Activity.reset();
        ShadowRedriver2Activity.gyroscopeMode = true;
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Every test adds its sensors before creating Game, so they already exist when the activity
     * registers its listeners.
     */
    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** Sends one sample and returns what reached the engine. */
    private List<Float> send(Sensor sensor, float... values) {
        // Cleared first so the returned list holds only what this one sample produced; an empty
        // list means the activity sent nothing for it.
        ShadowRedriver2Activity.steering.clear();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        // Copied because the next send clears the shadow's list.
        return List.copyOf(ShadowRedriver2Activity.steering);
    }

    /**
     * Game rotation vector for a turn about the z axis, as a unit quaternion (x, y, z, w):
     * twist(30) is (0, 0, sin 15°, cos 15°) ≈ (0, 0, 0.259, 0.966).
     */
    private static float[] twist(double degrees) {
        double half = Math.toRadians(degrees) / 2;
        return new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)};
    }

    /**
     * Gravity of 9.8 m/s² in the x-y plane whose angle atan2(x, y) equals the argument: gravity(0)
     * is (0, 9.8, 0) and gravity(90) is about (9.8, 0, 0).
     */
    private static float[] gravity(double degrees) {
        double a = Math.toRadians(degrees);
        return new float[]{(float) (9.8 * Math.sin(a)), (float) (9.8 * Math.cos(a)), 0f};
    }

    @Test
    public void rotationVectorTwistSteersFromTheFirstSampleWithFullLockAt14Degrees() {
        Sensor gravity = add(Sensor.TYPE_GRAVITY);
        Sensor rotation = add(Sensor.TYPE_GAME_ROTATION_VECTOR);
        Game game = new Game();
        // With both sensors present the activity listens to the game rotation vector only.
        assertTrue(shadowOf(sensors).hasListener(game.activity, rotation));
        assertFalse(shadowOf(sensors).hasListener(game.activity, gravity));

        // The first sample sets neutral and sends 0. 44° is 14° from it, which is full lock (−1),
        // and output is smoothed as previous × 0.72 + target × 0.28, giving −0.28; 58° is 28° out,
        // clamped to −1, giving −0.28 × 0.72 − 0.28 ≈ −0.48.
        assertEquals(List.of(0f), send(rotation, twist(30)));
        assertEquals(-0.28f, send(rotation, twist(44)).get(0), 0.001f);
        assertEquals("clamped at full lock, smoothed", -0.28f * 0.72f - 0.28f,
                send(rotation, twist(58)).get(0), 0.001f);
    }

    @Test
    public void gravityAngleWrapsAcrossTheSeamAndIgnoresTremor() {
        Sensor gravity = add(Sensor.TYPE_GRAVITY);
        new Game();
        // 170° becomes neutral; −175° is −345° from it, which wraps to +15°, past full lock, so
        // the first smoothed step is −0.28.
        assertEquals(List.of(0f), send(gravity, gravity(170)));
        assertEquals("-345 degrees is 15 the other way", -0.28f, send(gravity, gravity(-175)).get(0), 0.001f);

        // With gyroscope mode off, the first sample sends a single 0 and later samples send
        // nothing.
        ShadowRedriver2Activity.gyroscopeMode = false;
        assertEquals(List.of(0f), send(gravity, gravity(0)));
        assertEquals("zeroed once", List.of(), send(gravity, gravity(0)));
        ShadowRedriver2Activity.gyroscopeMode = true;
        // Switching the mode back on takes the next sample, 90°, as a fresh neutral; half a degree
        // from it falls in the dead zone and sends 0.
        assertEquals("a new neutral", List.of(0f), send(gravity, gravity(90)));
        assertEquals("inside the dead zone", List.of(0f), send(gravity, gravity(90.5)));
    }

    @Test
    public void tiltIsOnlyUsedInGameplayInACar() {
        Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
        new Game();
        // On foot, in controller mode and outside gameplay, tilt sends no steering value at all.
        ShadowRedriver2Activity.onFoot = true;
        send(accelerometer, gravity(0));
        assertEquals(List.of(), send(accelerometer, gravity(20)));
        ShadowRedriver2Activity.onFoot = false;
        ShadowRedriver2Activity.controllerMode = true;
        assertEquals(List.of(), send(accelerometer, gravity(20)));
        ShadowRedriver2Activity.controllerMode = false;
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_PAUSE;
        assertEquals(List.of(), send(accelerometer, gravity(20)));
        ShadowRedriver2Activity.uiMode = Redriver2Activity.UI_GAMEPLAY;
        // Back in gameplay, −20° from this 0° sample is past full lock the other way (+1), so the
        // first smoothed step is +0.28.
        send(accelerometer, gravity(0));
        assertEquals(0.28f, send(accelerometer, gravity(-20)).get(0), 0.001f);
    }
}
