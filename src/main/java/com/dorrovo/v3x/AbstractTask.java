package com.dorrovo.v3x;

import android.app.Application;

import java.io.IOException;

/**
 * Task carrying a data payload; subclasses run execute2 and report completion through isDone.
 */
public abstract class AbstractTask implements Application.ActivityLifecycleCallbacks {
	public byte[] data;
	public long timestamp;
	public String label;
	public boolean complete;
	public abstract void execute2() throws IOException;
	public abstract boolean isDone();

	/**
	 * Loads the existing save at start, so the task holds it from the beginning.
	 */
	public void init() {
		isDone();
	}
	
	
}
