package com.app.campusconnect.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;

/**
 * The "About Campus Connect" screen, opened from the Knowledge Hub card's icon and name in the
 * feed. It only shows fixed text: the app, its version, the developer and the copyright.
 */
public class AboutCampusConnectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_campus_connect);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }
}
