/*
 * Lets input controllers register as Android activity lifecycle callbacks; it adds no members.
 */
package com.dorrovo.v3x.input;

import android.app.Application;

public abstract class LifecycleCallbackBase implements Application.ActivityLifecycleCallbacks {}
