package com.app.campusconnect;

import android.app.Application;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.utils.AppLifecycleManager;

/**
 * Application class: reads the backend setting, then starts watching the app's foreground state.
 */
public class CampusConnectApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RetrofitClient.init(this);
        AppLifecycleManager.init(this);
    }
}
