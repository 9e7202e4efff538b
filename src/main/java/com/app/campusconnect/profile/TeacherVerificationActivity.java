/*
 * Adapts the shared verification screen to teachers: onCreate relabels the inherited title and
 * description, and updateProfileStatus stores the given image URL in id_url and sets
 * teacher_verification_status to "pending". It writes the same id_url column as the student
 * screen, so a later submission of either kind replaces the stored link. dbApi, tokenManager,
 * SUPABASE_KEY, loadingOverlay and onSubmissionSuccess come from BaseVerificationActivity.
 */
package com.app.campusconnect.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.campusconnect.R;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeacherVerificationActivity extends BaseVerificationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // These ids must come from the layout set in super.onCreate; otherwise the lookups return
        // null and setText fails.
        TextView tvTitle = findViewById(R.id.tvVerificationTitle);
        TextView tvDesc = findViewById(R.id.tvVerificationDescription);
        
        tvTitle.setText("Teacher Identity Verification");
        tvDesc.setText("To verify your faculty status, please upload a clear photo of your official Faculty ID card. This helps us maintain a secure community of educators.");
    }

    @Override
    protected void updateProfileStatus(String imageUrl) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("id_url", imageUrl);
        updates.put("teacher_verification_status", "pending");

        // The filter value is "eq." plus the current user id, so only that user's profile row
        // changes; "return=minimal" means no row comes back.
        dbApi.updateProfile(SUPABASE_KEY, "Bearer " + tokenManager.getAccessToken(), "application/json", "return=minimal", "eq." + tokenManager.getUserId(), updates).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    onSubmissionSuccess();
                } else {
                    // Both error paths hide the overlay and show a toast, and
                    // teacher_verification_status keeps whatever value it had before.
                    loadingOverlay.setVisibility(View.GONE);
                    Toast.makeText(TeacherVerificationActivity.this, "Failed to update profile", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingOverlay.setVisibility(View.GONE);
                Toast.makeText(TeacherVerificationActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
