/*
 * Keeps a single live rotation-vector listener and publishes its latest heading and accuracy
 * through static volatile fields, so any thread can poll them without holding a reference. start
 * tears down any earlier listener, then registers a new one and resets the heading to -1 until the
 * first event arrives. stop unregisters the listener and resets both fields. Each sensor event is
 * turned into a rotation matrix and then into an azimuth in degrees.
 */
package com.midavo.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Compass via the fused rotation-vector sensor. */
public class Compass implements SensorEventListener {

    private static volatile float heading = -1;   // degrees, -1 = none yet
    /**
     * Holds the last value given to onAccuracyChanged; start and stop reset it to
     * SENSOR_STATUS_UNRELIABLE.
     */
    private static volatile int accuracy = 0;

    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    /**
     * Scratch arrays reused on every event so callbacks allocate nothing.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    /**
     * The registered instance, or null while stopped.
     */
    private static Compass live;

    private Compass(Context c) {
        sensorManager = (SensorManager) c.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager == null
                ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public static float heading() { return heading; }
    public static int accuracy() { return accuracy; }

    /** Start the compass feed. Returns false if the device has no sensor. */
    public static boolean start(Context c) {
        try {
            // Stopping first means repeated start calls never leave two listeners registered.
            stop();
            Compass cm = new Compass(c);
            if (cm.sensorManager == null || cm.rotationSensor == null) return false;
            heading = -1;
            accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
            cm.sensorManager.registerListener(cm, cm.rotationSensor,
                    SensorManager.SENSOR_DELAY_UI);
            live = cm;
            return true;
        } catch (Throwable t) { return false; }
    }

    public static void stop() {
        try {
            if (live != null && live.sensorManager != null)
                live.sensorManager.unregisterListener(live);
        } catch (Throwable ignored) { }
        live = null;
        heading = -1;
        accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        try {
            if (e == null || e.values == null || e.values.length < 3) return;
            SensorManager.getRotationMatrixFromVector(rotationMatrix, e.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            // azimuth normalised to 0..360
            float deg = (float) Math.toDegrees(orientation[0]);
            // Example: an azimuth of -90 becomes (-90+360)%360 = 270, while 30 stays 30.
            heading = (deg + 360f) % 360f;
        } catch (Throwable ignored) { }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) { accuracy = a; }
}
