/*
 * Samples the device's default accelerometer, magnetometer and gyroscope into static maps that
 * hold x, y and z values for each sensor. start gets the sensor service, puts a zeroed map for
 * each sensor, and registers one shared listener at the UI delay rate for each sensor the device
 * has. The listener then overwrites the matching map on each event. getReadings returns a copy of
 * the outer map, and stop unregisters the listener from the collected sensors.
 */
package com.ishumei.mirror.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SensorSampler {
    private static final String accKey = "acc";
    private static final String magKey = "mag";
    private static final String gyroKey = "gyr";

    private static SensorManager sensorManager;

    /**
     * Keyed by acc, mag and gyr. The inner maps are put by start and then written in place by the
     * listener, so this map is empty until start reaches a sensor service.
     */
    private static final Map<String, Map<String, Float>> readings = new HashMap<String, Map<String, Float>>(5);
    /**
     * Holds only the sensors that were found. stop unregisters exactly these.
     */
    private static final List<Sensor> sensors = new ArrayList<Sensor>(3);

    private static SensorEventListener listener = new SensorEventListener() {
        @Override
        public final void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;

            try {
                // Each event overwrites all three axes of its sensor, and other sensor types
                // change nothing. Any exception, such as one from a values array shorter than
                // three, is swallowed so the callback never throws.
                switch (sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER: {
                        readings.get(accKey).put("x", event.values[0]);
                        readings.get(accKey).put("y", event.values[1]);
                        readings.get(accKey).put("z", event.values[2]);
                        break;
                    }
                    case Sensor.TYPE_GYROSCOPE: {
                        readings.get(gyroKey).put("x", event.values[0]);
                        readings.get(gyroKey).put("y", event.values[1]);
                        readings.get(gyroKey).put("z", event.values[2]);
                        break;
                    }
                    case Sensor.TYPE_MAGNETIC_FIELD: {
                        readings.get(magKey).put("x", event.values[0]);
                        readings.get(magKey).put("y", event.values[1]);
                        readings.get(magKey).put("z", event.values[2]);
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    public static void start(Context context) {
        // The do-while(false) lets a null context or a null sensor service break out early, before
        // any map is put or any listener is registered.
        do {
            if (context == null) {
                break;
            }

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                break;
            }

            // Because the maps start at zero, a sensor the device lacks still reports 0 for x, y
            // and z.
            readings.put(accKey, createAxisMap());
            readings.put(magKey, createAxisMap());
            readings.put(gyroKey, createAxisMap());

            Sensor acc  = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor mag  = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

            if (acc != null) {
                sensors.add(acc);
            }

            if (mag != null) {
                sensors.add(mag);
            }

            if (gyro != null) {
                sensors.add(gyro);
            }

            // The first failed registration ends the loop silently, so the sensors after it in the
            // list get no listener.
            try {
                for (Sensor s : sensors) {
                    sensorManager.registerListener(listener, s, SensorManager.SENSOR_DELAY_UI);
                }
            } catch (Exception ignored) {}
        } while (false);
    }

    private static Map<String, Float> createAxisMap() {
        Map<String, Float> value = new HashMap<String, Float>(5);

        value.put("x", 0f);
        value.put("y", 0f);
        value.put("z", 0f);

        return value;
    }

    /**
     * Does nothing if start never got a sensor service. The sensor list and the readings are kept,
     * so the values stay at their last samples.
     */
    public static void stop() {
        try {
            if (sensorManager != null) {
                for (Sensor s : sensors) {
                    sensorManager.unregisterListener(listener, s);
                }
            }
        } catch (Exception ignored) {}
    }

    public static Map<String, Map<String, Float>> getReadings() {
        // Copies only the outer map. The inner maps are the same ones the listener writes, so
        // callers keep seeing later samples through them.
        return new HashMap<>(readings);
    }
}
