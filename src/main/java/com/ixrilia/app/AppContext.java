/*
 * Finds the running Application by reflecting on the hidden ActivityThread class, keeps it in a
 * static field, and uses it to reach another package's private preferences and files.
 * getPreferenceInt and openStoredFile both go through getApplication and catch every exception,
 * returning a sentinel instead. When the caller's thread has no Looper, the lookup is posted to
 * the main thread and the caller blocks on an InitLatch until it completes; on a thread with a
 * Looper it runs inline.
 */
package com.ixrilia.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;


/**
 * Static helper that finds the running Application without a Context being passed in. It also
 * reads files and preferences of the com.ixrilia.android.js1.quickstart package.
 */
public final class AppContext
{
    /* ************************************************************************ */
    /* Constants                                                                */
    /* ************************************************************************ */

    private static final String TAG =
            AppContext.class.getSimpleName();

    /* ************************************************************************ */
    /* Fields                                                                   */
    /* ************************************************************************ */

    private static Application application = null;

    /* ************************************************************************ */
    /* AppContext methods                                                       */
    /* ************************************************************************ */

    /**
     * Gets current application
     *
     * @return application or <code>null</code>
     */
    public static final Application getApplication()
    {
        // The cached value is reused once set; while it stays null, every call repeats the
        // reflective lookup.
        if (application == null) {

            // No Looper on this thread: run the lookup on the main thread, and wait with no time
            // limit until it has run.
            if (Looper.myLooper() == null) {

                Looper mainLooper = Looper.getMainLooper();

                Handler h = new Handler(mainLooper);

                final InitLatch latch = new InitLatch();

                h.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        try {
                            initApplicationReflectively();

                            synchronized (latch) {
                                try {
                                    // Set under the latch lock before notify, so the waiter's
                                    // isPending check sees the change.
                                    latch.markDone();

                                    latch.notify();
                                } catch (Exception e) {
                                    /* Ignored */
                                }
                            }
                        } catch (Exception e) {
                            /* Ignored */
                        }
                    }
                });

                synchronized (latch) {
                    // Pending is checked under the same lock that markDone uses, so a notify sent
                    // before this thread starts waiting is not lost; the 100 ms timed wait also
                    // rechecks the flag without any notify.
                    while (latch.isPending()) {
                        try {
                            latch.wait(100L);
                        } catch (Exception e) {
                            /* Ignored */
                        }
                    }
                }
            } else {
                // On a thread with a Looper, including the main thread, the lookup runs directly.
                initApplicationReflectively();
            }
        }

        // Null when the reflective lookup threw or itself returned null.
        return application;
    }

    private static final void initApplicationReflectively()
    {
        try {
            /* We need to do this by reflection */
            Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread");

            /* Get the current activity thread */
            Method method =
                    activityThreadClass.getMethod("currentActivityThread");

            // currentActivityThread is static, so reflection ignores the object passed to invoke.
            Object activityThread =
                    method.invoke(activityThreadClass);

            /* We need to get the application by reflection too from the above object */
            method = activityThreadClass.getMethod("getApplication");

            // Left unchanged if any step above throws; the catch blocks below only log.
            application = (Application)method.invoke(activityThread);

        } catch (ExceptionInInitializerError eiie) {
            Log.e(TAG, eiie.toString());
        } catch (LinkageError le) {
            Log.e(TAG, le.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Gets integer preference value.
     *
     * @param key preference key
     *
     * @return value, -1 if not set or -2 on error
     */
    public static int getPreferenceInt(String key)
    {
        // Sentinels: -2 when anything fails, for example a NullPointerException from a null
        // application or a missing package, and -1 when the key is absent, since -1 is getInt's
        // default.
        int value = -2;

        try {
            // The preferences file named "preference" is read from the other package through a
            // restricted package context.
            value = getApplication()
                    .createPackageContext("com.ixrilia.android.js1.quickstart", Context.CONTEXT_RESTRICTED)
                    .getSharedPreferences("preference", Context.MODE_PRIVATE)
                    .getInt(key, -1);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return value;
    }

    /**
     * Opens file for reading.
     *
     * @param fileName file name
     *
     * @return file input stream
     */
    public static FileInputStream openStoredFile(String fileName)
    {
        // Returns null when the file does not exist or any step fails; the caller owns and must
        // close a returned stream.
        FileInputStream in = null;

        try {
            Context c =
                    getApplication()
                    .createPackageContext("com.ixrilia.android.js1.quickstart", Context.CONTEXT_RESTRICTED);

            File f =
                    c.getFileStreamPath(fileName);

            // getFileStreamPath resolves the name inside that package's files directory; the
            // existence check keeps a missing file from reaching openFileInput.
            if (f.exists()) {
                in = c.openFileInput(f.getName());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return in;
    }

    /* ************************************************************************ */
    /* Utilities                                                                */
    /* ************************************************************************ */

    /**
     * Application initialization latch
     */
    static class InitLatch
    {
        /** State */
        private boolean pending;

        /* ************************************************************************ */
        /* Constructors                                                             */
        /* ************************************************************************ */

        /**
         * Default constructor  
         */
        public InitLatch()
        {
            // A new latch starts pending; markDone is its only transition, and there is no way
            // back.
            pending = true;
        }

        /**
         * Marks latch as done
         */
        public void markDone()
        {
            pending = false;
        }

        /**
         * Gets is pending state
         *
         * @return boolean
         */
        public boolean isPending()
        {
            // Read only under the latch's lock in getApplication, which gives the needed
            // visibility without volatile.
            return pending;
        }
    }

}
