package com.app.campusconnect.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.auth.model.AuthRequest;
import com.app.campusconnect.auth.model.AuthResponse;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.utils.TokenManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Password sign-in. On success the session is saved and a signed-in MainActivity replaces the
 * screens below, with "fromLogin" set.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
        findViewById(R.id.tvSignUp).setOnClickListener(v -> {
            startActivity(new Intent(this, SignupActivity.class));
            finish();
        });
    }

    private void login() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter your email and password", Toast.LENGTH_SHORT).show();
            return;
        }
        RetrofitClient.getAuthApi().signIn(getString(R.string.supabase_api_key), new AuthRequest(email, password))
                .enqueue(sessionCallback(this, "Invalid email or password"));
    }

    /**
     * Saves the answered session and opens a signed-in MainActivity; otherwise shows failMessage.
     * Shared by sign-up.
     */
    static Callback<AuthResponse> sessionCallback(AppCompatActivity activity, String failMessage) {
        return new Callback<AuthResponse>() {
            @Override
            public void onResponse(@NonNull Call<AuthResponse> call, @NonNull Response<AuthResponse> response) {
                AuthResponse body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Toast.makeText(activity, failMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                new TokenManager(activity).saveSession(body.accessToken, body.user.id,
                        body.user.userMetadata.name, body.user.userMetadata.role);
                openMain(activity, true);
            }

            @Override
            public void onFailure(@NonNull Call<AuthResponse> call, @NonNull Throwable t) {
                Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /** Restarts MainActivity as the only screen, so it reads the session afresh. */
    public static void openMain(Context context, boolean fromLogin) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("fromLogin", fromLogin);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
