/*
 * Collects accelerometer and gyroscope readings while the activity held in AppActivity.instance is
 * active, and hands them to native code. Lifecycle callbacks for that activity register the
 * listener on create or resume and unregister it on pause. The listener only stores the latest
 * readings in the shared arrays and raises an update flag. sendSensorValues forwards a sensor's
 * values, together with the current display rotation, only when that sensor's flag is set, and
 * then clears the flag.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;

public class SensorTracker
implements Application.ActivityLifecycleCallbacks
{
	private Context				context 			= null;
	/**
	 * Holds only 0 or 1, because resumeSensors increments only while it is not 1 and pauseSensors
	 * decrements only while it is not 0.
	 */
	private int					resumeCount			= 0;
	/**
	 * Fetched on the first resume and reused on later resumes.
	 */
	private SensorManager 		sensorManager 		= null;
    private int 				rotation;
	/**
	 * Layout for both arrays: x, y, z, then (accelerometer only) previous and latest event timestamps
	 * in nanoseconds. A float holds those coarsely, so the gyroscope keeps its own in gyroscopeTimestamps.
	 */
	public float[] 				gyroscopeValues 	= new float[5];
	/** Previous and latest gyroscope event timestamps in nanoseconds; 0 until events arrive after a resume. */
	private final long[]		gyroscopeTimestamps	= new long[2];
	public float[] 				accelerometerValues	= new float[5];
	/**
	 * Set to 1 by the listener and reset to 0 by sendSensorValues, so values are forwarded only
	 * when an event has arrived since the last send.
	 */
	public int 					accelerometerUpdated = 0;
	public int  				gyroscopeUpdated	= 0;
	
	public SensorTracker (Context ctx) {
		context = ctx;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		if (activity == AppActivity.instance) {
           resumeSensors();
        }
	}

	@Override
	public void onActivityDestroyed(Activity activity) {}
	@Override
	public void onActivityPaused(Activity activity) {
		if (activity == AppActivity.instance) {
           pauseSensors();
        }
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity == AppActivity.instance) {
           resumeSensors();
        }
    }

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
	@Override
	public void onActivityStarted(Activity activity) {}
	@Override
	public void onActivityStopped(Activity act) {}


    private final SensorEventListener sensorListener = new SensorEventListener() {

 	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	 
	    // Stores x, y, z, the previous timestamp and the latest timestamp
	    @Override
	    public void onSensorChanged(SensorEvent event) {
	    	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	    		accelerometerValues[0] = event.values[0];
	    		accelerometerValues[1] = event.values[1];
	    		accelerometerValues[2] = event.values[2];
	    		// The latest timestamp moves into the previous slot before the new one overwrites
	    		// it, keeping the pair ordered as previous then latest.
	    		accelerometerValues[3] = accelerometerValues[4];
	    		accelerometerValues[4] = event.timestamp;
	    		accelerometerUpdated = 1;
	    	} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
	    		gyroscopeValues[0] = event.values[0];
	    		gyroscopeValues[1] = event.values[1];
	    		gyroscopeValues[2] = event.values[2];
	    		gyroscopeTimestamps[0] = gyroscopeTimestamps[1];
	    		gyroscopeTimestamps[1] = event.timestamp;
	    		gyroscopeUpdated = 1;
	    	}
	    }
	};
        
    public void sendSensorValues()
    {
        // Read on every call, so the native side gets the orientation current at the moment of
        // sending.
        rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (accelerometerUpdated != 0) {
            accelerometerUpdated = 0;
            // Only x, y and z are passed; the timestamps in slots 3 and 4 are not sent.
            AppActivity.native_onAccelerometerValues(rotation, accelerometerValues[0], accelerometerValues[1], accelerometerValues[2]);
        }
        if (gyroscopeUpdated != 0) {
            gyroscopeUpdated = 0;
            // The timestamp gap in nanoseconds becomes seconds; for example, 20,000,000 ns times
            // 1e-9 gives 0.02 s. The first sample after a resume has no gap and sends 0 s.
            AppActivity.native_onGyroscopeValues(rotation, gyroscopeValues[0], gyroscopeValues[1], gyroscopeValues[2],
                                                              gyroscopeTimestamps[0] == 0 ? 0 : (gyroscopeTimestamps[1] - gyroscopeTimestamps[0]) * 0.000000001f);
        }
    }
       
    private void pauseSensors() {
    	// Extra pauses with nothing registered do nothing, so the count never goes below 0.
    	if (resumeCount != 0) {
    		resumeCount--;
    		Logger.v("SensorEventAPI", "pauseSensors");
    		sensorManager.unregisterListener(sensorListener);
    	}
    }
    	
	private void resumeSensors() {
		// A create followed by a resume registers the listener once: the first call raises the
		// count from 0 to 1, and the second call is skipped.
		if (resumeCount != 1) {
			Logger.v("SensorEventAPI", "resumeSensors");
			resumeCount++;
			// Clearing both timestamps keeps the first gap after a resume from spanning the time
			// the sensors were paused.
			gyroscopeTimestamps[0] = gyroscopeTimestamps[1] = 0;
			if (sensorManager == null) {
				sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			}
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// A sensor the device lacks is skipped, so the listener receives events only from the
			// sensors that exist.
			if (sensor != null) {
				Logger.v("SensorEventAPI", "Sensor.TYPE_ACCELEROMETER");
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (sensor != null) {
				Logger.v("SensorEventAPI", "Sensor.TYPE_GYROSCOPE");
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}
}
