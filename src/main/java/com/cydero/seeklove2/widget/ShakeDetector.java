/*
 * Turns accelerometer samples into shake callbacks. The constructor registers for samples right
 * away at game rate. Each sample arriving at least 70 ms after the last accepted one is compared
 * with the previous reading, and a scaled change rate of 3000 or more fires onShake. stopListening
 * unregisters, and startListening registers again.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private OnShakeListener listener;
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * The last readings start at zero, so the first accepted sample is compared against a zero
     * vector, and lastTime 0 makes its delta very large.
     */
    private long lastTime;

    public ShakeDetector(Context context) {
        this.context = context;
        // Registration happens here, so samples can arrive before setListener is called.
        startListening();
    }

    public void startListening() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (null != sensorManager) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
    }

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long nowTime = System.currentTimeMillis();
        long delta = nowTime - lastTime;
        // Ignore samples that arrive less than 70 ms after the previous one
        if (delta < 70) {
            return;
        }

        // lastTime and the last readings update only for accepted samples, so the delta is
        // measured between accepted samples.
        lastTime = nowTime;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float dx = x - lastX;
        float dy = y - lastY;
        float dz = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Change magnitude is divided by the elapsed milliseconds and scaled by 10000. For
        // example, at 70 ms a magnitude of 21 gives exactly 3000, while a change of 0.5 over 100
        // ms gives only 50.
        double speed = Math.sqrt(dx*dx + dy*dy + dz*dz) / delta * 10000;
        if (speed >= 3000) {
            // onShake is called without a null check, so a listener must be set before movement is
            // detected.
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface OnShakeListener {
        void onShake();
    }
}
