/*
 * Runs the ID-card upload shared by the verification screens. onCreate wires the upload button to
 * the system content picker. The picked Uri is decoded, re-encoded as JPEG at quality 90 and
 * uploaded to the id-cards bucket under a per-user, time-stamped name. On upload success the
 * public URL goes to the subclass's updateProfileStatus, which completes the flow through
 * onSubmissionSuccess. Each failure along the way shows a toast, and the upload failures also hide
 * the overlay.
 */
package com.app.campusconnect.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.utils.TokenManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared ID-card flow of the verification screens: the user picks a photo of the card, it is
 * uploaded as a JPEG to the storage bucket, and the subclass stores its public URL with the
 * pending status in updateProfileStatus. Success returns RESULT_OK to the profile.
 */
public abstract class BaseVerificationActivity extends AppCompatActivity {

    private static final String TAG = "BaseVerificationActivity";
    protected static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
    private static final String BUCKET_NAME = "id-cards";

    protected SupabaseDatabaseApi dbApi;
    protected TokenManager tokenManager;
    /**
     * Shown from just before the upload until the upload fails or the subclass hides it.
     */
    protected View loadingOverlay;

    /**
     * Registered in a field initializer, because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A null Uri means the picker closed without a choice, so nothing happens.
                if (uri != null) uploadIdImage(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        dbApi = RetrofitClient.getDatabaseApi();
        tokenManager = new TokenManager(this);
        loadingOverlay = findViewById(R.id.loading_overlay);

        findViewById(R.id.btnUploadImage).setOnClickListener(v -> pickImage.launch("image/*"));
    }

    /**
     * Stores the ID image, the owner's pending status and its URL in the profile row, then calls
     * onSubmissionSuccess (or hides the overlay on failure).
     */
    protected abstract void updateProfileStatus(String imageUrl);

    protected void onSubmissionSuccess() {
        Toast.makeText(this, "Verification submitted", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    private void uploadIdImage(Uri uri) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode; compress then throws on it, and
            // the catch turns that into the same toast.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        } catch (Exception e) {
            Log.e(TAG, "Error reading image", e);
            Toast.makeText(this, "Could not read the image", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingOverlay.setVisibility(View.VISIBLE);
        // The name is the user id, "_id_", the current epoch millis and ".jpg". For example, user
        // u1 at 1000 ms gives u1_id_1000.jpg, so repeated submissions by one user get distinct
        // objects.
        String fileName = tokenManager.getUserId() + "_id_" + System.currentTimeMillis() + ".jpg";
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray());
        // The access token goes as a Bearer credential, so the upload runs as the signed-in user;
        // the body is the whole compressed byte array held in memory.
        RetrofitClient.getStorageApi()
                .uploadFile(SUPABASE_KEY, "Bearer " + tokenManager.getAccessToken(), "image/jpeg", BUCKET_NAME, fileName, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Retrofit on Android delivers these callbacks on the main thread, so
                        // views and toasts are touched directly.
                        if (response.isSuccessful()) {
                            // The public URL is assembled locally from BASE_URL, the bucket and
                            // the file name, for example BASE_URL +
                            // storage/v1/object/public/id-cards/u1_id_1000.jpg.
                            updateProfileStatus(RetrofitClient.BASE_URL + "storage/v1/object/public/" + BUCKET_NAME + "/" + fileName);
                        } else {
                            loadingOverlay.setVisibility(View.GONE);
                            Toast.makeText(BaseVerificationActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        loadingOverlay.setVisibility(View.GONE);
                        Toast.makeText(BaseVerificationActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
