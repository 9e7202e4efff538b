/*
 * Reads a user's profile and stores a push-messaging token for them through the Supabase database
 * API, using a fixed API key. The read hands the caller's callback to Retrofit, while the token
 * update is fire-and-forget.
 */
package com.app.campusconnect.repository;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.profile.model.UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileRepository {

    private final SupabaseDatabaseApi api;
    private static final String API_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    public ProfileRepository() {
        this.api = RetrofitClient.getDatabaseApi();
    }

    /**
     * The result is a list because the REST endpoint returns matching rows as an array, and "*"
     * selects every column.
     */
    public void getUserProfile(String userId, String authHeader, Callback<List<UserProfile>> callback) {
        api.getUserProfile(API_KEY, authHeader, userId, "*")
                .enqueue(callback);
    }

    /**
     * With return=minimal the server sends no row back. Both callback methods are empty, so a
     * failed or rejected update is dropped and the caller never learns of it.
     */
    public void updateFcmToken(String userId, String authHeader, String fcmToken) {
        Map<String, Object> body = new HashMap<>();
        body.put("fcm_token", fcmToken);

        api.updateProfile(API_KEY, authHeader, "application/json", "return=minimal", "eq." + userId, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
    }
}
