package com.app.campusconnect.repository;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.profile.model.UserProfile;

import java.util.List;

import retrofit2.Callback;

/**
 * Lists a department's profiles by contribution points, highest first, so a user's rank is their
 * position in the list.
 */
public class ContributionRepository {

    private final SupabaseDatabaseApi api;
    private static final String API_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    public ContributionRepository() {
        this.api = RetrofitClient.getDatabaseApi();
    }

    /**
     * authHeader is the whole Authorization value ("Bearer ..."). Only ids are fetched.
     */
    public void getDepartmentRank(String department, String authHeader, Callback<List<UserProfile>> callback) {
        api.getDepartmentProfiles(API_KEY, authHeader, "eq." + department, "id", "contribution_points.desc")
                .enqueue(callback);
    }
}
