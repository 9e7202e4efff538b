/*
 * A Gson-serialized body for an auth request. Email and password are always set, while the "data"
 * object holding name and role exists only for the sign-up constructors. The optional
 * "email_redirect_to" field is set separately after construction.
 */
package com.app.campusconnect.auth.model;

import com.google.gson.annotations.SerializedName;

public class AuthRequest {

    @SerializedName("email")
    private final String email;

    @SerializedName("password")
    private final String password;

    @SerializedName("data")
    private final UserMetadata userMetadata;

    @SerializedName("email_redirect_to")
    private String emailRedirectTo;

    /**
     * Constructor dành cho ĐĂNG NHẬP
     */
    public AuthRequest(String email, String password) {
        this.email = email;
        this.password = password;
        // Login sends no metadata; Gson leaves null fields out of the JSON by default, so no
        // "data" key appears.
        this.userMetadata = null;
    }

    /**
     * Constructor dành cho ĐĂNG KÝ (Không Role)
     */
    public AuthRequest(String email, String password, String name) {
        this.email = email;
        this.password = password;
        // Sign-up without a role still sends a "data" object, with only the name filled in.
        this.userMetadata = new UserMetadata(name, null);
    }

    /**
     * Constructor dành cho ĐĂNG KÝ (Có Role)
     */
    public AuthRequest(String email, String password, String name, String role) {
        this.email = email;
        this.password = password;
        this.userMetadata = new UserMetadata(name, role);
    }

    public void setEmailRedirectTo(String redirectUrl) {
        this.emailRedirectTo = redirectUrl;
    }

    /**
     * Nested under "data"; it can only be built through the outer constructors.
     */
    private static class UserMetadata {
        @SerializedName("name")
        private final String name;

        @SerializedName("role")
        private final String role;

        private UserMetadata(String name, String role) {
            this.name = name;
            this.role = role;
        }
    }
}
