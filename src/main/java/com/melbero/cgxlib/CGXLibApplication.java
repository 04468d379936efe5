/*
 * Application subclass whose onCreate passes the application context to Initialize, which does
 * nothing here.
 */
package com.melbero.cgxlib;

import android.app.Application;
import android.content.Context;

public class CGXLibApplication extends Application {
    /** Called when the application is created. */
    @Override
    public void onCreate() {        
    	super.onCreate();
    	Initialize(getApplicationContext());
    }
    
    public void Initialize(Context context) {
    }
}
