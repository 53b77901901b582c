/*
 * Tracks how strongly the device is moving by listening to the linear-acceleration sensor and
 * keeping the latest magnitude in a field that callers poll. start must run before any reading
 * arrives; stop unregisters the listener and resets the reading to zero.
 */
package app.face.capture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerationMonitor {
    private AccelerationListener listener;
    private SensorManager sensorManager;
    private boolean active = false;
    /**
     * Magnitude of the last sensor vector; 0 before any event, after stop, or when the device has
     * no such sensor.
     */
    private float acceleration = 0;

    public float getAcceleration() {
        return acceleration;
    }

    public void start(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Without a linear-acceleration sensor the monitor stays inactive, so getAcceleration
        // keeps returning 0 and stop does nothing.
        if (sensor != null) {
            listener = new AccelerationListener();
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            active = true;
        }
    }

    public void stop() {
        if (active && sensorManager != null && listener != null) {
            active = false;
            sensorManager.unregisterListener(listener);
            listener = null;
            acceleration = 0;
        }
    }

    private class AccelerationListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.values != null && event.values.length == 3) {
                // Euclidean length of the three axes; for example (3, 4, 0) gives 5.
                acceleration = (float) Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) +
                        Math.pow(event.values[2], 2));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
