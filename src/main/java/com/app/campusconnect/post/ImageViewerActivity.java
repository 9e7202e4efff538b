/*
 * Shows one remote image full screen: onCreate inflates the layout and hands the image_url extra
 * to Glide, which fetches and decodes it off the main thread and then sets it on the view.
 */
package com.app.campusconnect.post;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.bumptech.glide.Glide;

/**
 * Shows the image at the extra image_url full screen.
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ImageView ivFullImage = findViewById(R.id.ivFullImage);
        Glide.with(this).load(getIntent().getStringExtra("image_url")).into(ivFullImage);
    }
}
