package com.cj.lib.app.core;

import android.content.Context;

/**
 * Holds the application context for library helpers that are called without one.
 */
public class AppCore {

    private static final AppCore instance = new AppCore();

    private Context context;

    public static AppCore getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
