/*
 * Application subclass whose startup hook only runs the framework's default onCreate.
 */
package com.prilator.app;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
