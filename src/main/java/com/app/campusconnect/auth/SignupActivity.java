package com.app.campusconnect.auth;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.auth.model.AuthRequest;

/**
 * Account creation: name, email and password, then a student/teacher choice. The backend creates
 * the profile row from the sign-up data; the session is then saved as at login.
 */
public class SignupActivity extends AppCompatActivity {

    private EditText etName, etEmail, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        etName = findViewById(R.id.etName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btnCreateAccount).setOnClickListener(v -> {
            if (text(etName).isEmpty() || text(etEmail).isEmpty() || etPassword.getText().toString().isEmpty()) {
                Toast.makeText(this, "Fill in your name, email and password", Toast.LENGTH_SHORT).show();
                return;
            }
            showRoleChoice();
        });
        findViewById(R.id.tvLogin).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    private void showRoleChoice() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_teacher_role_choice);
        dialog.findViewById(R.id.btn_student).setOnClickListener(v -> {
            dialog.dismiss();
            signUp("student");
        });
        dialog.findViewById(R.id.btn_teacher).setOnClickListener(v -> {
            dialog.dismiss();
            signUp("teacher");
        });
        dialog.show();
    }

    private void signUp(String role) {
        AuthRequest request = new AuthRequest(text(etEmail), etPassword.getText().toString(), text(etName), role);
        RetrofitClient.getAuthApi().signUp(getString(R.string.supabase_api_key), request)
                .enqueue(LoginActivity.sessionCallback(this, "Could not create the account (email already registered?)"));
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }
}
