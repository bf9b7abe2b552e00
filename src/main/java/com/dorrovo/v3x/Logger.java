/*
 * Gates android.util.Log output by one static level: 0 shows errors only, 1 adds warnings and
 * exception stack traces, 2 adds info, 3 adds debug and 4 adds verbose. A negative level silences
 * everything, including errors. The level is shared process-wide and is not synchronized.
 */
package com.dorrovo.v3x;

import android.util.Log;

public class Logger {
	/**
	 * The default of 0 lets only e() through until setLogLevel raises it.
	 */
	protected static int logLevel = 0;

	public static final void setLogLevel(int logLevel) {
		Logger.logLevel = logLevel;
	}
	
	public static final int getLoglevel() {
		return logLevel;
	}

	public static final void logException(Exception e) {
		if(logLevel >= 1)
			e.printStackTrace();
	}
		
	public static final void v(String TAG, String message)  { 
		if(logLevel >= 4)
			Log.v(TAG, message); 
	}

	public static final void d(String TAG, String message)  { 
		if(logLevel >= 3)
			Log.d(TAG, message); 
	}

	public static final void i(String TAG, String message)  { 
		if(logLevel >= 2)
			Log.i(TAG, message); 
	}

	public static final void w(String TAG, String message)  { 
		if(logLevel >= 1)
			Log.w(TAG, message); 
	}

	public static final void e(String TAG, String message)  { 
		if(logLevel >= 0)
			Log.e(TAG, message); 
	}
}
