/*
 * Lets the signed-in user pick an image from the gallery, crop it to the on-screen banner shape,
 * and save it as their profile banner. The picker opens as soon as the screen is created; the Done
 * button crops and scales the image on a worker thread, uploads the JPEG to a storage bucket, and,
 * only after that upload succeeds, writes its public URL into the user's profile row. On success
 * the activity returns RESULT_OK with the URL in "new_banner_url" and finishes. Every failure step
 * hides the loading overlay and re-enables Done so the user can retry, and the overlay's
 * visibility also decides whether Back is allowed.
 */
package com.app.campusconnect.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.api.SupabaseStorageApi;
import com.app.campusconnect.utils.TokenManager;
import com.canhub.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BannerCropActivity extends AppCompatActivity {

    private static final String TAG = "BannerCropActivity";
    private static final String BASE_URL = RetrofitClient.BASE_URL;
    /**
     * Sent as the first argument of both the storage upload and the profile update.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
    /**
     * The bucket name appears both in the upload call and in the public URL built after it, so the
     * two always point at the same object.
     */
    private static final String BUCKET_NAME = "profile-banners";

    private TokenManager tokenManager;
    private CropImageView cropImageView;
    private View loadingOverlay;

    // Launcher to open gallery and accept the URI
    private final ActivityResultLauncher<String> getContent =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // Cancelling the picker finishes without calling setResult, so the caller receives
                // the default RESULT_CANCELED and no URL.
                if (uri != null) {
                    // Set the image to the view once user picks it
                    cropImageView.setImageUriAsync(uri);
                } else {
                    // User cancelled picking image
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_crop);

        tokenManager = new TokenManager(this);

        // Ensure user is logged in
        if (tokenManager.getUserId() == null) {
            // There is no user id to name the file or select the profile row with, so the screen
            // closes before any views are set up.
            Toast.makeText(this, "User not authenticated", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        cropImageView = findViewById(R.id.cropImageView);
        loadingOverlay = findViewById(R.id.loading_overlay);

        // Calculate dynamic aspect ratio to match the screen width and the 150dp height.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Crop ratio example: on a 1080 px wide screen with density 2.625, 150 dp is 393.75 px,
        // which the int casts cut to a 1080:393 crop box.
        float screenWidth = dm.widthPixels;
        float bannerHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, dm);
        cropImageView.setAspectRatio((int) screenWidth, (int) bannerHeightPx);
        cropImageView.setFixedAspectRatio(true); // Lock the crop box ratio

        findViewById(R.id.btnDone).setOnClickListener(v -> cropAndUpload());

        // Back is ignored while an upload is in progress
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // hideLoading sets the overlay to GONE only after its 200 ms fade ends, so Back
                // stays blocked during the fade-out as well. Otherwise this callback disables
                // itself and dispatches again, so the default Back handling runs instead of
                // calling this callback a second time.
                if (loadingOverlay.getVisibility() != View.VISIBLE) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // Immediately launch the gallery picker, on the first start only: a recreated activity
        // gets its picked image back from the crop view's saved state, or the picker's answer.
        if (savedInstanceState == null) getContent.launch("image/*");
    }

    private void cropAndUpload() {
        // The crop is taken from the view on the main thread; only the scaling, compressing and
        // upload after it run on the worker thread.
        Bitmap cropped = cropImageView.getCroppedImage();
        if (cropped == null) {
            Toast.makeText(this, "Failed to crop image", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();
        // Done stays disabled until a failure step turns it back on or the activity finishes on
        // success.
        findViewById(R.id.btnDone).setEnabled(false); // prevent double clicks

        // Execute resizing and upload in a background thread to avoid blocking the UI
        new Thread(() -> {
            try {
                // Scale to a fixed width, keeping the crop's aspect ratio
                int targetWidth = 1200;
                // The width is always 1200 and the height keeps the crop's ratio: a 2160x786 crop
                // gives 786/2160 ≈ 0.364, and 1200 × 0.364 ≈ 436.7, cut to 436 px. Crops narrower
                // than 1200 px are scaled up.
                int targetHeight = (int) (targetWidth * ((float) cropped.getHeight() / cropped.getWidth()));

                Bitmap resized = Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compress as JPEG at 80% quality
                resized.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] data = baos.toByteArray();

                // Safety check: Ensure file size is under 5MB
                if (data.length > 5 * 1024 * 1024) {
                    // The limit is 5,242,880 bytes; these UI changes are posted to the main thread
                    // because this code runs on the worker thread.
                    runOnUiThread(() -> {
                        hideLoading();
                        findViewById(R.id.btnDone).setEnabled(true);
                        Toast.makeText(this, "Image size too large", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // Generate a unique filename
                String fileName = tokenManager.getUserId() + "_banner_" + System.currentTimeMillis() + ".jpg";
                // The same fileName is passed through to build the public URL, so the stored
                // object and the saved URL match.
                uploadToSupabase(data, fileName);

            } catch (Exception e) {
                // Any exception while scaling or compressing restores the UI here; errors from the
                // network call come back through its callbacks instead.
                Log.e(TAG, "Error processing image", e);
                runOnUiThread(() -> {
                    hideLoading();
                    findViewById(R.id.btnDone).setEnabled(true);
                    Toast.makeText(this, "Error processing image", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void uploadToSupabase(byte[] data, String fileName) {
        SupabaseStorageApi storageApi = RetrofitClient.getStorageApi();
        String authHeader = "Bearer " + tokenManager.getAccessToken();
        // The byte array goes into the request body unchanged, tagged image/jpeg to match the
        // compression format used above.
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), data);

        storageApi.uploadFile(SUPABASE_KEY, authHeader, "image/jpeg", BUCKET_NAME, fileName, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // Construct the public URL for the bucket
                            String publicUrl = BASE_URL + "storage/v1/object/public/" + BUCKET_NAME + "/" + fileName;
                            // The profile is updated only after the upload succeeds, so the saved
                            // banner_url never points at an object the upload rejected.
                            updateBannerUrlInDatabase(publicUrl);
                        } else {
                            runOnUiThread(() -> {
                                hideLoading();
                                findViewById(R.id.btnDone).setEnabled(true);
                                Toast.makeText(BannerCropActivity.this, "Upload failed", Toast.LENGTH_LONG).show();
                            });
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // runOnUiThread keeps the view updates on the main thread whichever thread
                        // the callback runs on.
                        runOnUiThread(() -> {
                            hideLoading();
                            findViewById(R.id.btnDone).setEnabled(true);
                            Toast.makeText(BannerCropActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    private void updateBannerUrlInDatabase(String url) {
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String authHeader = "Bearer " + tokenManager.getAccessToken();

        Map<String, Object> updates = new HashMap<>();
        updates.put("banner_url", url);

        // The "eq." prefix is PostgREST equality syntax, used here to match the signed-in user's
        // id, and return=representation asks the server to send back the updated row. The response
        // body is never read.
        dbApi.updateProfile(SUPABASE_KEY, authHeader, "application/json", "return=representation", "eq." + tokenManager.getUserId(), updates)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            runOnUiThread(() -> {
                                hideLoading();
                                // Send the new URL back to the caller
                                Intent resultIntent = new Intent();
                                // The caller reads the new URL from the "new_banner_url" extra.
                                resultIntent.putExtra("new_banner_url", url);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            });
                        } else {
                            runOnUiThread(() -> {
                                hideLoading();
                                findViewById(R.id.btnDone).setEnabled(true);
                                // The uploaded file stays in the bucket even when this profile
                                // update fails.
                                Toast.makeText(BannerCropActivity.this, "Database update failed", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        runOnUiThread(() -> {
                            hideLoading();
                            findViewById(R.id.btnDone).setEnabled(true);
                            Toast.makeText(BannerCropActivity.this, "Database error", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    private void showLoading() {
        // The overlay is made VISIBLE before its fade-in starts, because the Back callback checks
        // visibility and not alpha.
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * The view is set to GONE only in the end action, so it keeps taking touches until the
     * fade-out completes.
     */
    private void hideLoading() {
        loadingOverlay.animate().alpha(0f).setDuration(200).withEndAction(() ->
                loadingOverlay.setVisibility(View.GONE)
        ).start();
    }
}
