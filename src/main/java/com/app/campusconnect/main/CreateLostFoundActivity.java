/*
 * Collects a lost or found report and stores it in three chained asynchronous steps. submit checks
 * the title, disables the button and starts uploadPhoto. uploadPhoto sends the photos one at a
 * time and gathers their public URLs in imageUrls. It then hands off to insertPost, which builds
 * the row and reads the new id from the returned representation. moderate requests review and
 * closes the screen. A failure at any step before moderation goes through fail, which shows the
 * message and re-enables the button so the user can retry from the start. The photos and imageUrls
 * lists are the state shared by these steps.
 */
package com.app.campusconnect.main;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.model.LostFoundPost;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports a lost or found item. The picked photos are uploaded to the "lost_found" bucket, the post
 * is inserted pending moderation, and moderateLostFound is asked to review it; the screen then
 * closes. The optional extra "post_type" ("lost" or "found") preselects the type, lost otherwise.
 */
public class CreateLostFoundActivity extends AppCompatActivity {

    private static final String API_KEY = "YOUR_SUPABASE_API_KEY";
    private static final String BUCKET = "lost_found";

    private MaterialButtonToggleGroup toggleGroup;
    private EditText etTitle, etDescription, etLocation, etRewardAmount;
    private EditText etContactPhone, etContactEmail, etContactTelegram, etContactNotes;
    private MaterialCheckBox cbUrgent, cbAllowWhatsapp, cbAllowCall, cbAllowTelegram;
    private ImageView ivPreview;
    private View btnSubmit;

    private TokenManager tokenManager;
    private String authHeader;
    /**
     * Replaced wholesale on each gallery pick; read by uploadPhoto by index.
     */
    private final List<Uri> photos = new ArrayList<>();
    /**
     * Filled in photo order as uploads succeed, and sent as image_urls.
     */
    private final List<String> imageUrls = new ArrayList<>();

    /**
     * Registered in a field initializer, which keeps the registration ahead of the activity being
     * started, as the result API requires.
     */
    private final ActivityResultLauncher<String> pickPhotos = registerForActivityResult(
            new ActivityResultContracts.GetMultipleContents(), uris -> {
                // A new pick replaces the earlier selection rather than adding to it; an empty
                // result clears the photos and hides the preview.
                photos.clear();
                photos.addAll(uris);
                // The first photo is the one the list shows, so it is the one previewed.
                ivPreview.setVisibility(uris.isEmpty() ? View.GONE : View.VISIBLE);
                if (!uris.isEmpty()) Glide.with(this).load(uris.get(0)).into(ivPreview);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_lost_found);

        tokenManager = new TokenManager(this);
        // Built once here, so every request from this screen uses the token present when it
        // opened.
        authHeader = "Bearer " + tokenManager.getAccessToken();

        toggleGroup = findViewById(R.id.toggleGroup);
        // Any value other than "found", including no extra, selects lost.
        toggleGroup.check("found".equals(getIntent().getStringExtra("post_type")) ? R.id.btnFound : R.id.btnLost);
        etTitle = findViewById(R.id.etTitle);
        etDescription = findViewById(R.id.etDescription);
        etLocation = findViewById(R.id.etLocation);
        etRewardAmount = findViewById(R.id.etRewardAmount);
        etContactPhone = findViewById(R.id.etContactPhone);
        etContactEmail = findViewById(R.id.etContactEmail);
        etContactTelegram = findViewById(R.id.etContactTelegram);
        etContactNotes = findViewById(R.id.etContactNotes);
        cbUrgent = findViewById(R.id.cbUrgent);
        cbAllowWhatsapp = findViewById(R.id.cbAllowWhatsapp);
        cbAllowCall = findViewById(R.id.cbAllowCall);
        cbAllowTelegram = findViewById(R.id.cbAllowTelegram);
        ivPreview = findViewById(R.id.ivPreview);
        btnSubmit = findViewById(R.id.btnSubmitHeader);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnGallery).setOnClickListener(v -> pickPhotos.launch("image/*"));
        btnSubmit.setOnClickListener(v -> submit());
    }

    private void submit() {
        // The title is trimmed first, so a title of only spaces is rejected.
        if (text(etTitle).isEmpty()) {
            Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until the report fails or the screen closes, so a second tap adds no duplicate.
        btnSubmit.setEnabled(false);
        // Cleared so that a retry after a failed upload rebuilds the URL list from the first
        // photo.
        imageUrls.clear();
        uploadPhoto(0);
    }

    /**
     * Uploads the photos one after another, collecting their public URLs, then inserts the post.
     */
    private void uploadPhoto(int index) {
        // Ends the chain once every index is done; with no photos, index 0 equals size 0 and the
        // post is inserted at once with an empty URL list.
        if (index == photos.size()) {
            insertPost();
            return;
        }
        // Each photo gets its own path under the user's id, with a fresh timestamp and its index;
        // the third photo becomes "<user id>/<millis>_2.jpg".
        String path = tokenManager.getUserId() + "/" + System.currentTimeMillis() + "_" + index + ".jpg";
        RequestBody body;
        try (InputStream in = getContentResolver().openInputStream(photos.get(index))) {
            // Reads the whole image into memory. Every upload is labelled image/jpeg with a .jpg
            // name, whatever the picked file's real format. The try block closes the stream.
            body = RequestBody.create(Okio.buffer(Okio.source(in)).readByteArray(), MediaType.parse("image/jpeg"));
        } catch (IOException e) {
            fail("Could not read the photo");
            return;
        }
        RetrofitClient.getStorageApi().uploadFile(API_KEY, authHeader, "image/jpeg", BUCKET, path, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // The public URL is assembled locally from the base URL, bucket and
                            // path, not read from the upload response.
                            imageUrls.add(RetrofitClient.BASE_URL + "storage/v1/object/public/" + BUCKET + "/" + path);
                            // The next upload starts only after this one succeeds, so the URLs
                            // keep the pick order, and the first failure stops the chain before
                            // any insert.
                            uploadPhoto(index + 1);
                        } else {
                            fail("Photo upload failed");
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        fail("Photo upload failed");
                    }
                });
    }

    private void insertPost() {
        String phone = text(etContactPhone), email = text(etContactEmail), telegram = text(etContactTelegram);
        // Email needs no checkbox: giving an address allows it.
        boolean allowEmail = !email.isEmpty();
        Map<String, Object> post = new HashMap<>();
        post.put("user_id", tokenManager.getUserId());
        // The type is read from the toggle when the post is sent, not when the screen opens.
        post.put("post_type", toggleGroup.getCheckedButtonId() == R.id.btnFound ? "found" : "lost");
        post.put("title", text(etTitle));
        post.put("description", text(etDescription));
        post.put("location_name", text(etLocation));
        post.put("image_urls", imageUrls);
        // The reward is left out when the field is blank, and otherwise sent as an integer.
        if (!text(etRewardAmount).isEmpty()) post.put("reward_amount", Integer.parseInt(text(etRewardAmount)));
        post.put("is_urgent", cbUrgent.isChecked());
        post.put("moderation_status", "pending");
        // True when any channel is open; for example, ticking only Telegram gives allow_contact
        // true and every other allow flag false.
        post.put("allow_contact", cbAllowWhatsapp.isChecked() || cbAllowCall.isChecked() || allowEmail || cbAllowTelegram.isChecked());
        post.put("allow_whatsapp", cbAllowWhatsapp.isChecked());
        post.put("allow_call", cbAllowCall.isChecked());
        post.put("allow_email", allowEmail);
        post.put("allow_telegram", cbAllowTelegram.isChecked());
        // The contact fields are sent even when empty, as empty strings.
        post.put("contact_phone", phone);
        post.put("contact_email", email);
        post.put("contact_telegram", telegram);
        post.put("contact_notes", text(etContactNotes));

        // "return=representation" makes the server answer with the inserted rows as a JSON array,
        // which is where the new id comes from.
        RetrofitClient.getDatabaseApi().insertLostFoundPost(API_KEY, authHeader, "application/json", "return=representation", post)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Only the first returned row is used; its id is what the moderation
                            // request names.
                            moderate(new Gson().fromJson(response.body().charStream(), LostFoundPost[].class)[0].getId());
                        } else {
                            fail("Failed to submit report");
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        fail("Network error");
                    }
                });
    }

    /**
     * The post is stored either way, so both outcomes close the screen.
     */
    private void moderate(String postId) {
        Map<String, Object> body = new HashMap<>();
        body.put("postId", postId);
        RetrofitClient.getDatabaseApi().moderateLostFound(API_KEY, authHeader, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // onResponse runs for any HTTP status, including errors, so a rejected
                        // review request still shows this message and closes the screen.
                        Toast.makeText(CreateLostFoundActivity.this, "Report submitted for review", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(CreateLostFoundActivity.this, "Reported, but review could not be requested", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Re-enabling the button lets the user retry; a retry runs the whole chain again, uploads
     * included.
     */
    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        btnSubmit.setEnabled(true);
    }

    private static String text(EditText et) {
        return et.getText().toString().trim();
    }
}
