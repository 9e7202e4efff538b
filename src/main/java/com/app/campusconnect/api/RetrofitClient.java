package com.app.campusconnect.api;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Hands out the backend API interfaces over one Retrofit instance. The base URL is the string
 * resource backend_url, read once by init. Callbacks are delivered on the main thread.
 */
public final class RetrofitClient {

    /** The backend's base URL, ending in "/". Set by init before any screen starts. */
    public static String BASE_URL;

    private static Retrofit retrofit;

    private RetrofitClient() {}

    /** Reads backend_url by name, since the committed R class has no field for it. */
    public static void init(Context context) {
        Resources res = context.getResources();
        BASE_URL = res.getString(res.getIdentifier("backend_url", "string", context.getPackageName()));
    }

    private static synchronized Retrofit get() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(NetworkClient.getClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }

    public static SupabaseDatabaseApi getDatabaseApi() {
        return get().create(SupabaseDatabaseApi.class);
    }

    public static SupabaseStorageApi getStorageApi() {
        return get().create(SupabaseStorageApi.class);
    }

    public static SupabaseAuthApi getAuthApi() {
        return get().create(SupabaseAuthApi.class);
    }
}
