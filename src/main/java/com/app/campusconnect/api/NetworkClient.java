package com.app.campusconnect.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's one shared OkHttpClient (30 s timeouts), used by Retrofit and for raw downloads.
 */
public final class NetworkClient {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private NetworkClient() {}

    public static OkHttpClient getClient() {
        return CLIENT;
    }
}
