package com.selrezo.packersmovers;

import android.app.Application;

/**
 * The application: holds what the screens share while the app runs.
 */
public class AppController extends Application {
    public static AppController instance;

    public String signUpFrom = "";
    public String termsUrl;
    public String countryCode;
    public int countryFlagRes;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Records that the user is logged in.
     */
    public void onUserLoggedIn() {
        getSharedPreferences("session", MODE_PRIVATE).edit().putBoolean("loggedIn", true).apply();
    }
}
