// Stand-in for com.google.zxing.client.android.AmbientLightManager of ZXing's Barcode Scanner app (on
// no registry; obfuscated name d.a.a.q.a.a), not a port: a = start(CameraManager), b = stop(). While
// started it listens to the light sensor, if the device has one, and turns the torch on when it is
// dark and off when it is bright again (the camera manager acts on this only in AUTO mode).
package d.a.a.q.a;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class a implements SensorEventListener {
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final Context context;
    private d.a.a.q.a.f.c_2 cameraManager;

    public a(Context context) { this.context = context; }

    /** start(CameraManager) */
    public void a(d.a.a.q.a.f.c_2 cameraManager) {
        this.cameraManager = cameraManager;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /** stop() */
    public void b() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        if (cameraManager != null) {
            if (lux <= TOO_DARK_LUX) {
                cameraManager.f(true);
            } else if (lux >= BRIGHT_ENOUGH_LUX) {
                cameraManager.f(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
