package com.velmelio.mapi.api;

import android.app.Application;
import android.content.Context;

/**
 * The application: hands its context to the library before any screen runs
 */
public class ContextHolder extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
