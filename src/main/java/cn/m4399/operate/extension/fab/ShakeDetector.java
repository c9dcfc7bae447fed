/*
 * Watches the gravity sensor for the device being flipped from face up to face down within two
 * seconds. On such a flip, and only while the popup is not visible, it notifies the FAB controller
 * that the hide-dialog source was dismissed and reports a stat. init must run first to find the
 * sensor. start registers the listener, or unregisters it while FabHideDialog reports hidden, and
 * stop unregisters it.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.provider.SdkFacade;

public class ShakeDetector implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Sensor timestamps are in nanoseconds, and multiplying by this factor converts them to
     * seconds.
     */
    private static final float NANO_TO_SECONDS = 1.0f / 1000_000_000;
    private long lastTimestamp = 0;
    /**
     * This flag is static, so once any instance finds the sensor, isSensorAvailable returns true
     * for every caller.
     */
    private static boolean sensorAvailable;
    private boolean registered;

    public static boolean isSensorAvailable() {
        return sensorAvailable;
    }

    public void init(Activity activity) {
        Logger2.errorMessage("Init, get sensor %s", Sensor.TYPE_GRAVITY);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) sensorManager = null;
        else sensorAvailable = true;
    }

    public void start() {
        if (FabHideDialog.isFabHidden()) {
            stop();
            return;
        }

        if (sensorAvailable && !registered) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            registered = true;
        }
    }

    public void stop() {
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(this, sensor);
            registered = false;
        }
    }

    /**
     * Set to false by a face-up reading. A face-down reading is acted on only while it is false,
     * and then it resets to true, so each flip triggers at most once.
     */
    private boolean ready = true;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GRAVITY) return;
        // Face up: remember the time
        if (event.values[SensorManager.DATA_Z] > 9.7 && event.values[SensorManager.DATA_Z] < 9.8) {
            lastTimestamp = event.timestamp;
            if (ready) ready = false;
        } else if (!ready && event.values[SensorManager.DATA_Z] < -9.77 && event.values[SensorManager.DATA_Z] > -9.8) {
            // Face down: flipped within 2 seconds
            ready = true;
            // E.g. face up at 1.0e9 ns and face down at 2.5e9 ns give dT = 1.5 s, which triggers.
            float dT = (event.timestamp - lastTimestamp) * NANO_TO_SECONDS;
            if (dT < 2 && !SdkFacade.getInstance().getFabController().isPopupVisible()) {
                SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                StatsReporter.report(144);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
