package com.app.campusconnect.auth.model;

import com.google.gson.annotations.SerializedName;

/**
 * Session returned by sign-up and password sign-in: the access token and the signed-in user.
 */
public class AuthResponse {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("user")
    public User user;

    /** The auth user. */
    public static class User {
        @SerializedName("id")
        public String id;

        @SerializedName("user_metadata")
        public Metadata userMetadata;
    }

    /** Sign-up data kept with the user. */
    public static class Metadata {
        @SerializedName("name")
        public String name;

        @SerializedName("role")
        public String role;
    }
}
