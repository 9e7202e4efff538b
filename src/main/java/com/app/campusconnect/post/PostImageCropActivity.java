package com.app.campusconnect.post;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.canhub.cropper.CropImageView;

/**
 * Crops a portrait image picked for a post. The image Uri comes in as intent data; the cropped
 * JPEG's Uri goes back as result data with RESULT_OK. Back or a failed crop leaves RESULT_CANCELED.
 */
public class PostImageCropActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_image_crop);

        CropImageView cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setImageUriAsync(getIntent().getData());
        // The library writes the crop to its cache and hands back a content Uri for it.
        cropImageView.setOnCropImageCompleteListener((view, result) -> {
            if (result.isSuccessful()) {
                setResult(RESULT_OK, new Intent().setData(result.getUriContent()));
            } else {
                Toast.makeText(this, "Failed to crop image", Toast.LENGTH_SHORT).show();
            }
            finish();
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnDone).setOnClickListener(v -> cropImageView.croppedImageAsync(
                Bitmap.CompressFormat.JPEG, 90, 0, 0, CropImageView.RequestSizeOptions.NONE, null));
    }
}
