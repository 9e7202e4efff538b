package com.app.campusconnect.api;

import com.app.campusconnect.auth.model.AuthRequest;
import com.app.campusconnect.auth.model.AuthResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Supabase auth (GoTrue) endpoints: sign-up and password sign-in. Bad credentials answer 400
 * with error "invalid_grant".
 */
public interface SupabaseAuthApi {

    @POST("auth/v1/signup")
    Call<AuthResponse> signUp(
            @Header("apikey") String apikey,
            @Body AuthRequest request);

    @POST("auth/v1/token?grant_type=password")
    Call<AuthResponse> signIn(
            @Header("apikey") String apikey,
            @Body AuthRequest request);
}
