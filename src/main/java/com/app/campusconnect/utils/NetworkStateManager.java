package com.app.campusconnect.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Process-wide connectivity monitor. networkStatus starts with the current state and then follows
 * the system's default network; it never holds null.
 */
public class NetworkStateManager {

    private static NetworkStateManager instance;

    private final ConnectivityManager connectivityManager;
    private final MutableLiveData<Boolean> status;
    public final LiveData<Boolean> networkStatus;
    private boolean observing;

    private NetworkStateManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        status = new MutableLiveData<>(isCurrentlyConnected());
        networkStatus = status;
    }

    /** Keeps the application context, so any context may be passed. */
    public static synchronized NetworkStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStateManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isCurrentlyConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Registers the callback once; later calls do nothing. */
    public synchronized void startObserving() {
        if (observing) return;
        observing = true;
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                status.postValue(true);
            }

            @Override
            public void onLost(@NonNull Network network) {
                status.postValue(false);
            }
        });
    }
}
