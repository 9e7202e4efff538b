/*
 * Lets the user pick a four-level folder path (department, then semester, subject and resource
 * type) and submit a Google Drive link as a new resource under the chosen type folder. Each picker
 * level is filled by fetchFolders from the folders table, filtered on parent_id, into one of the
 * shared list fields. Choosing a level clears every level below it and loads the next one. Upload
 * inserts the resource row first and, only once the server returns its id, calls the moderation
 * endpoint before closing the screen.
 */
package com.app.campusconnect.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.model.Folder;
import com.app.campusconnect.model.Resource;
import com.app.campusconnect.post.SelectionBottomSheetFragment;
import com.app.campusconnect.utils.TokenManager;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadResourceActivity extends AppCompatActivity {

    /**
     * Sent as the apikey header on every request, and used as the bearer token whenever
     * TokenManager has no access token.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
    private EditText etTitle, etDescription, etDriveLink, etDept, etSem, etSub, etType;
    private MaterialButton btnUploadHeader;
    private FrameLayout loadingOverlay;

    /**
     * Each list holds the children of the currently selected parent. fetchFolders refills it in
     * place, so an empty list means "not loaded yet" to the click handlers in setupPickers.
     */
    private List<Folder> departments = new ArrayList<>();
    private List<Folder> semesters = new ArrayList<>();
    private List<Folder> subjects = new ArrayList<>();
    private List<Folder> resourceTypes = new ArrayList<>();

    /**
     * Ids of the chosen folder at each level. selectedTypeId is the only one sent on upload, as
     * folder_id, and it is null until the full path is chosen.
     */
    private String selectedDeptId, selectedSemId, selectedSubId, selectedTypeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws under the system bars, so the header listener below has to push its
        // content down by itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_upload_resource);

        View header = findViewById(R.id.header);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the top padding changes, to the status bar height, so the header's own side and
            // bottom padding are kept.
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        etTitle = findViewById(R.id.et_title);
        etDescription = findViewById(R.id.et_description);
        etDriveLink = findViewById(R.id.et_drive_link);
        etDept = findViewById(R.id.et_department);
        etSem = findViewById(R.id.et_semester);
        etSub = findViewById(R.id.et_subject);
        etType = findViewById(R.id.et_resource_type);
        btnUploadHeader = findViewById(R.id.btnUploadHeader);
        loadingOverlay = findViewById(R.id.loading_overlay);

        setupPickers();
        // Starts fetching root folders at once, so the department picker usually has data by the
        // time it is tapped.
        loadDepartments();

        btnUploadHeader.setOnClickListener(v -> validateAndUpload());
    }

    /**
     * Every level follows the same pattern. A missing parent gives a toast, and an empty list
     * triggers a fetch without opening the picker, so the user must tap again once data arrives. A
     * choice resets all deeper levels.
     */
    private void setupPickers() {
        etDept.setOnClickListener(v -> {
            if (departments.isEmpty()) {
                loadDepartments();
                return;
            }
            showFolderPicker(departments, "Select Department", folder -> {
                selectedDeptId = folder.getId();
                etDept.setText(folder.getName());
                // Clearing the deeper ids, texts and lists stops a semester, subject or type from
                // an earlier department from being submitted or shown. Clearing the lists also
                // forces a fresh fetch for the new parent.
                selectedSemId = null;
                etSem.setText("");
                semesters.clear();
                selectedSubId = null;
                etSub.setText("");
                subjects.clear();
                selectedTypeId = null;
                etType.setText("");
                resourceTypes.clear();
                // Only the next level is fetched here. Deeper levels load when their own parent is
                // chosen.
                loadSemesters(selectedDeptId);
            });
        });

        etSem.setOnClickListener(v -> {
            if (selectedDeptId == null) {
                showCustomToast("Please select a department first");
                return;
            }
            if (semesters.isEmpty()) {
                loadSemesters(selectedDeptId);
                return;
            }
            showFolderPicker(semesters, "Select Semester", folder -> {
                selectedSemId = folder.getId();
                etSem.setText(folder.getName());
                selectedSubId = null;
                etSub.setText("");
                subjects.clear();
                selectedTypeId = null;
                etType.setText("");
                resourceTypes.clear();
                loadSubjects(selectedSemId);
            });
        });

        etSub.setOnClickListener(v -> {
            if (selectedSemId == null) {
                showCustomToast("Please select a semester first");
                return;
            }
            if (subjects.isEmpty()) {
                loadSubjects(selectedSemId);
                return;
            }
            showFolderPicker(subjects, "Select Subject", folder -> {
                selectedSubId = folder.getId();
                etSub.setText(folder.getName());
                selectedTypeId = null;
                etType.setText("");
                resourceTypes.clear();
                loadResourceTypes(selectedSubId);
            });
        });

        etType.setOnClickListener(v -> {
            if (selectedSubId == null) {
                showCustomToast("Please select a subject first");
                return;
            }
            if (resourceTypes.isEmpty()) {
                loadResourceTypes(selectedSubId);
                return;
            }
            // The last level resets nothing. Its id is what validateAndUpload needs.
            showFolderPicker(resourceTypes, "Select Type", folder -> {
                selectedTypeId = folder.getId();
                etType.setText(folder.getName());
            });
        });
    }

    /**
     * The sheet works with display names only, so a chosen name is mapped back to its Folder by a
     * linear scan.
     */
    private void showFolderPicker(List<Folder> folderList, String title, OnFolderSelectedListener listener) {
        List<String> names = new ArrayList<>();
        for (Folder f : folderList) names.add(f.getName());
        
        SelectionBottomSheetFragment fragment = SelectionBottomSheetFragment.newInstance(names, "");
        fragment.setOnOptionSelectedListener(name -> {
            for (Folder item : folderList) {
                // Matching is by name. If two folders at one level share a name, the first in list
                // order is always returned.
                if (item.getName().equals(name)) {
                    listener.onFolderSelected(item);
                    break;
                }
            }
        });
        fragment.show(getSupportFragmentManager(), "FolderPicker");
    }

    private void loadDepartments() {
        Map<String, String> filters = new HashMap<>();
        // PostgREST filter syntax: "is.null" selects root folders with no parent, and the loaders
        // below use "eq.<id>" to select the children of one folder.
        filters.put("parent_id", "is.null");
        fetchFolders(filters, departments, "Departments");
    }

    private void loadSemesters(String deptId) {
        Map<String, String> filters = new HashMap<>();
        filters.put("parent_id", "eq." + deptId);
        fetchFolders(filters, semesters, "Semesters");
    }

    private void loadSubjects(String semId) {
        Map<String, String> filters = new HashMap<>();
        filters.put("parent_id", "eq." + semId);
        fetchFolders(filters, subjects, "Subjects");
    }

    private void loadResourceTypes(String subId) {
        Map<String, String> filters = new HashMap<>();
        filters.put("parent_id", "eq." + subId);
        fetchFolders(filters, resourceTypes, "Types");
    }

    /**
     * Shared by all four loaders. The target list is passed in, so the response lands directly in
     * the field that the matching picker reads.
     */
    private void fetchFolders(Map<String, String> filters, List<Folder> list, String label) {
        showLoading(true);
        TokenManager tm = new TokenManager(this);
        // With no stored access token, the request is made with the key as bearer instead of a
        // user token.
        String authHeader = "Bearer " + (tm.getAccessToken() != null ? tm.getAccessToken() : SUPABASE_KEY);

        // Results come back sorted by name ascending, which sets the order shown in the picker.
        RetrofitClient.getDatabaseApi().getFolders(SUPABASE_KEY, authHeader, filters, "name.asc")
                .enqueue(new Callback<List<Folder>>() {
                    @Override
                    public void onResponse(Call<List<Folder>> call, Response<List<Folder>> response) {
                        showLoading(false);
                        // A non-2xx reply or an empty body leaves the list unchanged and shows no
                        // toast. Only a transport failure reaches onFailure.
                        if (response.isSuccessful() && response.body() != null) {
                            list.clear();
                            list.addAll(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Folder>> call, Throwable t) {
                        showLoading(false);
                        showCustomToast("Failed to load " + label);
                    }
                });
    }

    /**
     * Description is optional. Title, link and a chosen type folder are required.
     */
    private void validateAndUpload() {
        String title = etTitle.getText().toString().trim();
        String description = etDescription.getText().toString().trim();
        String driveLink = etDriveLink.getText().toString().trim();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(driveLink) || selectedTypeId == null) {
            showCustomToast("Please fill all required fields");
            return;
        }

        // The link is rejected before any network call when no file id can be found in it.
        String fileId = extractFileId(driveLink);
        if (fileId == null) {
            showCustomToast("Invalid Google Drive link");
            return;
        }

        // The preview URL is built from the extracted id, not from the link as typed.
        String previewUrl = "https://drive.google.com/thumbnail?id=" + fileId + "&sz=w1000";
        TokenManager tm = new TokenManager(this);
        String userId = tm.getUserId();

        Map<String, Object> resource = new HashMap<>();
        resource.put("title", title);
        resource.put("description", description);
        resource.put("folder_id", selectedTypeId);
        resource.put("drive_link", driveLink);
        resource.put("drive_file_id", fileId);
        resource.put("preview_url", previewUrl);
        resource.put("uploaded_by", userId);
        // Every new row starts with this status, and the moderation call that follows is given the
        // row's id.
        resource.put("status", "pending_ai");

        showLoading(true);
        String authHeader = "Bearer " + (tm.getAccessToken() != null ? tm.getAccessToken() : SUPABASE_KEY);
        // The return=representation preference makes the server send back the inserted row.
        // Without it the body would be empty and the id check below would fail.
        RetrofitClient.getDatabaseApi().insertResource(SUPABASE_KEY, authHeader, "application/json", "return=representation", resource)
                .enqueue(new Callback<List<Resource>>() {
                    @Override
                    public void onResponse(Call<List<Resource>> call, Response<List<Resource>> response) {
                        // The overlay stays visible on success, because the moderation request is
                        // still to come and callModeration hides it.
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            String resourceId = response.body().get(0).getId();
                            callModeration(resourceId, title, description, driveLink);
                        } else {
                            showLoading(false);
                            handleErrorResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Resource>> call, Throwable t) {
                        showLoading(false);
                        showCustomToast("Upload failed: " + t.getMessage());
                    }
                });
    }

    /**
     * Runs only after a successful insert. Either outcome finishes the activity, since the
     * resource row already exists.
     */
    private void callModeration(String resourceId, String title, String description, String driveLink) {
        Map<String, Object> body = new HashMap<>();
        body.put("resourceId", resourceId);
        body.put("title", title);
        body.put("description", description);
        body.put("driveLink", driveLink);

        TokenManager tm = new TokenManager(this);
        String authHeader = "Bearer " + (tm.getAccessToken() != null ? tm.getAccessToken() : SUPABASE_KEY);
        RetrofitClient.getDatabaseApi().moderateHub(SUPABASE_KEY, authHeader, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any HTTP response, whatever its status code, is reported to the user as
                        // success.
                        showLoading(false);
                        showCustomToast("Resource uploaded and sent for moderation");
                        finish();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showLoading(false);
                        showCustomToast("Uploaded but moderation trigger failed");
                        finish();
                    }
                });
    }

    /**
     * Any insert rejected by the server ends here with a generic message. The error body's text is
     * not shown to the user.
     */
    private void handleErrorResponse(Response<List<Resource>> response) {
        try {
            if (response.errorBody() != null) {
                response.errorBody().string();
                showCustomToast("Upload failed");
            }
        } catch (IOException e) {
            showCustomToast("Upload failed");
        }
    }

    // Pulls the file id out of a Drive link of the form ".../d/<id>" or "...id=<id>"
    private String extractFileId(String url) {
        // Group 1 keeps a run of 25 or more letters, digits, underscores or hyphens after "/d/" or
        // "id=". For ".../file/d/<33 chars>/view", the run stops at the next "/". A run of only 20
        // characters does not match, and the method returns null.
        String pattern = "(?:/d/|id=)([-\\w]{25,})";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Disabling the upload button while the overlay is shown blocks a second insert while a
     * request is in flight.
     */
    private void showLoading(boolean show) {
        loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        btnUploadHeader.setEnabled(!show);
    }

    /**
     * Inflates a custom layout for each message, so every toast shows the same styled view in the
     * center of the screen.
     */
    public void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_custom_toast, findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 800);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Callback used by showFolderPicker to hand the matched Folder back to the level-specific
     * handler in setupPickers.
     */
    interface OnFolderSelectedListener {
        void onFolderSelected(Folder folder);
    }
}
