/*
 * Initialises NetworkChecker once, when the application process starts.
 */
package com.mivorio.dev137436.app218339;

import android.app.Application;

public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
