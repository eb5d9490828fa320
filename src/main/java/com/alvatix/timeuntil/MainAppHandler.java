/*
 * Loads a native library during class initialization so that the application's onCreate, declared
 * native, can be bound and run.
 */
package com.alvatix.timeuntil;

import android.app.Application;

public class MainAppHandler extends Application {

    static
    {
        System.loadLibrary("wbi");
    }

    @Override
    public final native void onCreate();
}
