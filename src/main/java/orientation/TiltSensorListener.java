/*
 * Turns accelerometer events into pitch and roll angles and keeps exponentially smoothed copies of
 * them and of the raw vector. It counts the samples taken while accuracy is usable. When the count
 * reaches targetSamples, onSensorChanged calls finishMeasurement. That method unregisters the
 * listener, logs a warning unless at least half the samples were accurate, and briefly wakes the
 * screen through the notifier's service if the smoothed tilt is under 30 degrees.
 */
package orientation;

import app.dialog.ContextHolderBase;

import app.notification2.AlertNotifier;

import app.scan2.FloatRange2;

import app.archive.Logger2;

import app.sensor.Angles;

import app.ui.util2.FileUtils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.dorsaza.app.digistatmobile.service.DGMService;

public final class TiltSensorListener extends ContextHolderBase implements SensorEventListener {
    public int sampleCount;
    public boolean accuracyOk;
    public Angles smoothedAngles;
    public FloatRange2 smoothedVector;
    public SensorManager sensorManager;
    /**
     * Sample count that triggers finishMeasurement; -1 means no automatic finish, and the
     * evaluation in finishMeasurement is skipped.
     */
    public int targetSamples;
    public AlertNotifier service;
    public boolean running;
    public PowerManager.WakeLock wakeLock;
    public int accurateSamples;
    /**
     * Holds the smoothed absolute roll, atan2 of y over z, in degrees; the roll field below holds
     * the smoothed absolute pitch.
     */
    public float tilt;
    public float roll;
    /**
     * Weight kept from the previous value in the tilt and roll blends: 0 uses only the new sample,
     * 1 keeps the first one.
     */
    public float smoothingFactor;

    public TiltSensorListener(Context context) {
        super(context);
    }

    public final void finishMeasurement() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this, this.sensorManager.getDefaultSensor(1, false));
        }

        if (this.service != null && this.targetSamples != -1) {
            float tilt = this.tilt;

            int sampleCount = this.sampleCount;
            int totalSamples = this.targetSamples == -1 ? sampleCount : this.targetSamples;
            boolean accurateEnough = false;
            // Integer halving: with 10 target samples 5 accurate ones suffice, with 9 only 4.
            if (this.accurateSamples >= totalSamples / 2) {
                accurateEnough = true;
            }

            if (!accurateEnough) {
                Logger2.info("b", "Warning: sensor is not accurate!");
            }

            // Example: y 0 and z 9.81 give roll 0, so a tilt near 0 takes this branch; y 9.81 and
            // z 0 give 90.
            if (tilt < 30.0F) {
                Logger2.info("b", "Is down!");
                DGMService service = (DGMService) this.service.holder;
                if (service != null) {
                    PowerManager powerManager = (PowerManager) service.getSystemService("power");
                    // This lock turns the screen on and times out after 1000 ms on its own; it is
                    // separate from the wakeLock field released below.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE,
                            "Notification:Orientation");
                    wakeLock.acquire(1000L);
                }
            } else {
                Logger2.info("b", "Is not down!");
            }
        }

        this.running = false;
        // Releases only a lock still held, then clears the field so a repeat call does nothing.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            Logger2.info("a", "Stop: " + System.currentTimeMillis());
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Low, medium and high accuracy count as usable, unreliable and no-contact do not; any
        // other value leaves the flag unchanged.
        switch (accuracy) {
            case 1:
            case 2:
            case 3:
                this.accuracyOk = true;
                break;
            case -1:
            case 0:
                this.accuracyOk = false;
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Type 1 is the accelerometer; events from other sensors are ignored.
        if (event.sensor.getType() != 1) return;

        float[] values = event.values;

        FloatRange2 floatRange = new FloatRange2(0);
        floatRange.minValue = values[0]; // accelerationX
        floatRange.maxValue = values[1]; // accelerationY
        floatRange.value = values[2]; // accelerationZ

        // Pitch lies in -90..90 degrees; roll from atan2 spans -180..180, e.g. y 0 and z -9.81
        // give 180.
        float pitch = (float) (Math.atan2(-floatRange.minValue,
                Math.sqrt(floatRange.maxValue * floatRange.maxValue
                        + floatRange.value * floatRange.value)) * 180.0 / Math.PI);
        float roll = (float) (Math.atan2(floatRange.maxValue, floatRange.value) * 180.0 / Math.PI);

        Angles angles = new Angles(pitch, roll);

        // The first sample's objects become the smoothed state and are then updated in place.
        if (this.sampleCount == 0) {
            this.smoothedAngles = angles;
            this.smoothedVector = floatRange;
            this.tilt = Math.abs(roll);
            this.roll = Math.abs(pitch);
        } else {
            this.smoothedVector.minValue = FileUtils.smooth(floatRange.minValue, this.smoothedVector.minValue, this.smoothingFactor);
            this.smoothedVector.maxValue = FileUtils.smooth(floatRange.maxValue, this.smoothedVector.maxValue, this.smoothingFactor);
            this.smoothedVector.value = FileUtils.smooth(floatRange.value, this.smoothedVector.value, this.smoothingFactor);
            this.smoothedAngles.x = FileUtils.smooth(angles.x, this.smoothedAngles.x, this.smoothingFactor);
            this.smoothedAngles.y = FileUtils.smooth(angles.y, this.smoothedAngles.y, this.smoothingFactor);

            // Example with factor 0.8: previous 10 and new 20 give 10*0.8 + 20*0.2 = 12.
            this.tilt = Math.abs(this.tilt) * this.smoothingFactor
                    + Math.abs(Math.abs(angles.y)) * (1.0f - this.smoothingFactor);
            this.roll = Math.abs(this.roll) * this.smoothingFactor
                    + Math.abs(Math.abs(angles.x)) * (1.0f - this.smoothingFactor);
        }

        if (this.accuracyOk) {
            this.accurateSamples++;
        }

        this.sampleCount++;
        // Equality fires once, when the count reaches the target; a target of -1 is never reached,
        // so only an explicit finishMeasurement call ends that run.
        if (this.sampleCount == this.targetSamples) {
            this.finishMeasurement();
        }
    }
}
