/*
 * Drives a ShakeDetector with accelerometer events sent through Robolectric's sensor manager and
 * counts how often its listener fires. Each test starts from a zero reading sent in listen, then
 * moves the main looper's clock between readings, so the time between samples is set exactly.
 */
package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The detector's threshold. Instrumenting it puts its clock on the test's looper, so time passes exactly. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cydero.seeklove2.widget.ShakeDetector")
public class ShakeDetectorTest {

    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * Number of onShake calls in the current test; a new test instance starts it at 0.
     */
    private int shakes;

    @Before
    public void listen() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        new ShakeDetector(RuntimeEnvironment.getApplication()).setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                shakes++;
            }
        });
        // This first reading at time zero is the reference from which both tests measure elapsed
        // time and change.
        sample(0);
    }

    @Test
    public void aShakeIsAChangeOfAtLeast30InATenthOfASecond() {
        // After 100 ms, 0 to 29.5 is a change of 29.5, just under 30, so there is no shake.
        pass(100);
        sample(29.5f);
        assertEquals(0, shakes);
        // After another 100 ms, 29.5 to 59.5 is exactly 30 from the previous sample, which counts.
        pass(100);
        sample(59.5f);
        assertEquals(1, shakes);
    }

    @Test
    public void samplesCloserThan70msToTheLastCountedOneAreIgnored() {
        // At 69 ms after the reading at zero, a jump of 100 is still dropped.
        pass(69);
        sample(100);
        assertEquals(0, shakes);
        // One more millisecond makes 70, and the same reading now counts as a shake.
        pass(1);
        sample(100);
        assertEquals(1, shakes);
    }

    private void pass(long millis) {
        // Advances the main looper's clock by exactly millis and runs whatever falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only the x axis varies; y and z stay 0.
     */
    private void sample(float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, 0f, 0f}).build());
    }
}
