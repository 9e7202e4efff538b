/*
 * Shows a bottom sheet offering ways to reach the author of a lost-and-found post, with each
 * option shown only when the post allows it and holds the matching contact detail. The post comes
 * in through newInstance, and onViewCreated reads it back from the arguments if the field is empty
 * before either setup method runs. Tapping an option first enqueues a background update that
 * raises the post's contact_count by one, then launches an external app through an intent, then
 * dismisses the sheet.
 */
package com.app.campusconnect.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.model.LostFoundPost;
import com.app.campusconnect.utils.TokenManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Passed as the first argument of the update call and used as the bearer fallback when no
     * access token is stored.
     */
    private static final String API_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    /**
     * Shared by every setup and open method, which all assume it is non-null once onViewCreated
     * has passed its check.
     */
    private LostFoundPost post;

    public static ContactBottomSheetFragment newInstance(LostFoundPost post) {
        ContactBottomSheetFragment fragment = new ContactBottomSheetFragment();
        fragment.post = post;
        // Kept in the arguments too, which outlive a rotation or a process restore.
        Bundle args = new Bundle();
        args.putString("post", new Gson().toJson(post));
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_contact_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fragment recreated by the system reads the post back from the arguments newInstance
        // set. Without them it stays null; closing here keeps the setup methods from
        // dereferencing it.
        if (post == null && getArguments() != null) {
            post = new Gson().fromJson(getArguments().getString("post"), LostFoundPost.class);
        }
        if (post == null) {
            dismiss();
            return;
        }

        setupOptions(view);
        setupNotes(view);
    }

    private void setupOptions(View view) {
        // WhatsApp
        View btnWhatsApp = view.findViewById(R.id.btnWhatsApp);
        View dividerWhatsApp = view.findViewById(R.id.dividerWhatsApp);
        // A button is made visible and given a listener only when its allow flag is set and its
        // contact field is non-null and non-empty; otherwise it keeps the visibility the layout
        // gives it.
        if (post.isAllowWhatsapp() && post.getContactPhone() != null && !post.getContactPhone().isEmpty()) {
            btnWhatsApp.setVisibility(View.VISIBLE);
            dividerWhatsApp.setVisibility(View.VISIBLE);
            btnWhatsApp.setOnClickListener(v -> {
                trackContact();
                openWhatsApp();
            });
        }

        // Call
        View btnCall = view.findViewById(R.id.btnCall);
        View dividerCall = view.findViewById(R.id.dividerCall);
        if (post.isAllowCall() && post.getContactPhone() != null && !post.getContactPhone().isEmpty()) {
            btnCall.setVisibility(View.VISIBLE);
            dividerCall.setVisibility(View.VISIBLE);
            btnCall.setOnClickListener(v -> {
                trackContact();
                openDialer();
            });
        }

        // Email
        View btnEmail = view.findViewById(R.id.btnEmail);
        View dividerEmail = view.findViewById(R.id.dividerEmail);
        if (post.isAllowEmail() && post.getContactEmail() != null && !post.getContactEmail().isEmpty()) {
            btnEmail.setVisibility(View.VISIBLE);
            dividerEmail.setVisibility(View.VISIBLE);
            btnEmail.setOnClickListener(v -> {
                trackContact();
                openEmail();
            });
        }

        // Telegram
        View btnTelegram = view.findViewById(R.id.btnTelegram);
        // Telegram has no divider, unlike the other three options.
        if (post.isAllowTelegram() && post.getContactTelegram() != null && !post.getContactTelegram().isEmpty()) {
            btnTelegram.setVisibility(View.VISIBLE);
            btnTelegram.setOnClickListener(v -> {
                trackContact();
                openTelegram();
            });
        }
    }

    private void setupNotes(View view) {
        TextView tvNotes = view.findViewById(R.id.tvContactNotes);
        // The trim check hides notes made only of whitespace, but the untrimmed text is what gets
        // shown.
        if (post.getContactNotes() != null && !post.getContactNotes().trim().isEmpty()) {
            tvNotes.setText(post.getContactNotes());
            tvNotes.setVisibility(View.VISIBLE);
        } else {
            tvNotes.setVisibility(View.GONE);
        }
    }

    /**
     * The update runs asynchronously and both callbacks are empty, so its result is ignored and
     * the chosen app opens whatever the server replies.
     */
    private void trackContact() {
        TokenManager tokenManager = new TokenManager(requireContext());
        String accessToken = tokenManager.getAccessToken();
        // A stored, non-empty access token is used; otherwise the request is authorised with the
        // same key passed as the first argument.
        String authHeader = (accessToken != null && !accessToken.isEmpty())
                ? ("Bearer " + accessToken)
                : ("Bearer " + API_KEY);

        // Increment contact_count
        Map<String, Object> updates = new HashMap<>();
        // The new value comes from the local copy of the post, which is never updated here: a post
        // loaded with count 4 sends 5 on each tap.
        updates.put("contact_count", post.getContactCount() + 1);

        RetrofitClient.getDatabaseApi().updateLostFoundPost(
                API_KEY,
                authHeader,
                "application/json",
                "eq." + post.getId(),
                updates
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    private void openWhatsApp() {
        try {
            String message = "Hi, I'm contacting you regarding your lost item: " + post.getTitle();
            // The message is URL-encoded for the text parameter and the phone reduced to digits
            // for the wa.me path.
            String url = "https://wa.me/" + sanitizePhone(post.getContactPhone()) + "?text=" + URLEncoder.encode(message, "UTF-8");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Could not open WhatsApp", Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not the app opened, so the sheet closes after any single tap.
        dismiss();
    }

    private void openDialer() {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only prefills the dialer and places no call; the number is passed as
            // stored, without sanitizePhone.
            intent.setData(Uri.parse("tel:" + post.getContactPhone()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Could not open dialer", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void openEmail() {
        try {
            // SENDTO with a bare mailto: URI limits the handlers to email apps, while the
            // recipient goes in EXTRA_EMAIL as an array.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ post.getContactEmail() });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Regarding Lost Item");
            intent.putExtra(Intent.EXTRA_TEXT, "Hi, I'm contacting you regarding your lost item: " + post.getTitle());
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Could not open email app", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void openTelegram() {
        try {
            String username = post.getContactTelegram().replace("@", "");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + username));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Could not open Telegram", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private String sanitizePhone(String phone) {
        if (phone == null) return "";
        // Drops every non-digit: "+1 (555) 010-2030" becomes "15550102030", and null gives an
        // empty string.
        return phone.replaceAll("[^0-9]", "");
    }
}
