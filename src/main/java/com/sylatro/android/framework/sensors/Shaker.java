/*
 * Detects shakes from accelerometer readings and reports each one to a registered callback.
 * Creating the object registers it with the sensor service at once, and pause and resume detach
 * and reattach it. Each reading that arrives more than 100 ms after the last processed one yields
 * a speed from the change in the summed axes. Three fast readings, each within 500 ms of the
 * previous fast one, fire a shake, and shakes are kept at least one second apart.
 */
package com.sylatro.android.framework.sensors;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

public class Shaker implements SensorListener {
    private SensorManager manager = null;
    private static final int FORCE_THRESHOLD = 700;
    private static final int TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_COUNT = 3;
  
    /**
     * These start at -1 and lastTime starts at -1, so the first reading divides by the whole clock
     * value and gives a speed near zero.
     */
    private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
    private long lastTime = -1;
    private OnShakeListener listener = null;
    private Context context = null;
    private int count = 0;
    private long lastShake = -1;
    private long lastForce = -1;
  
    public interface OnShakeListener {  
        public void onShake();  
    }  
  
    public Shaker(Context context) {  
        this.context = context;  
        resume();  
    }  
  
    public void setOnShakeListener(OnShakeListener listener) {  
        this.listener = listener;  
    }  
  
    /**
     * Throws UnsupportedOperationException when there is no sensor service or the accelerometer
     * cannot be registered; in the second case the registration attempt is undone first.
     */
    public void resume() {  
        manager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);  
        if (manager == null) {  
            throw new UnsupportedOperationException("Sensors not supported");  
        }  
        boolean supported = manager.registerListener(this,
                SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);  
        if (!supported) {  
            manager.unregisterListener(this,
                    SensorManager.SENSOR_ACCELEROMETER);  
            throw new UnsupportedOperationException("Accelerometer not supported");  
        }  
    }  
  
    public void pause() {  
        if (manager != null) {  
            manager.unregisterListener(this,
                    SensorManager.SENSOR_ACCELEROMETER);  
            // Clearing the manager makes a second pause a no-op until resume is called again.
            manager = null;  
        }  
    }  
  
    public void onAccuracyChanged(int sensor, int accuracy) { }  

    public void onSensorChanged(int sensor, float[] values) {  
        if (sensor != SensorManager.SENSOR_ACCELEROMETER) return; 
        long now = System.currentTimeMillis();  
        // A gap of more than 500 ms since the last fast reading starts the count over, so the fast
        // readings must come in one quick run.
        if ((now - lastForce) > SHAKE_TIMEOUT) { 
            count = 0;  
        }  
        if ((now - lastTime) > TIME_THRESHOLD) {  
            long diff = now - lastTime;  
            // Example: if the axis sum moves by 10 over 120 ms, the speed is 10 / 120 * 10000 ≈
            // 833, which is above the 700 threshold.
            float speed = Math.abs(values[0] + values[1]  
                    + values[2] - lastX - lastY - lastZ)  
                    / diff * 10000;
            if (speed > FORCE_THRESHOLD) {  
                // The count still rises while the one-second gap blocks a shake, so a fast reading
                // just after the gap, still within 500 ms of the previous one, fires at once.
                if ((++count >= SHAKE_COUNT)
                        && (now - lastShake > SHAKE_DURATION)) {  
                    lastShake = now;  
                    count = 0;  
                    if (listener != null) {
                        listener.onShake();  
                    }  
                }  
                lastForce = now;  
            }  
            // The baseline moves only for processed readings, so speed is always measured against
            // a reading more than 100 ms older.
            lastTime = now;  
            lastX = values[0];  
            lastY = values[1];  
            lastZ = values[2];  
        }  
    }
}
