/*
 * Lists campus complaints under four tabs and lets the user file new ones through a dialog. The
 * activity reads the user id and access token once and builds a view model over a
 * ComplaintRepository. It routes every tab tap and pull-to-refresh through selectTab, which moves
 * the sliding indicator and asks the view model for a list with that tab's status or sort.
 * Results, loading state and errors come back through observers that fill the adapter, toggle the
 * empty state and end the refresh spinner. The create dialog shares selectedFile and the
 * attachment views with handleImageSelection, which the image picker calls.
 */
package com.app.campusconnect.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.campusconnect.R;
import com.app.campusconnect.main.adapter.ComplaintAdapter;
import com.app.campusconnect.model.Complaint;
import com.app.campusconnect.post.model.PostConstants;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.repository.ComplaintRepository;
import com.app.campusconnect.utils.TokenManager;
import com.app.campusconnect.viewmodel.ComplaintViewModel;
import com.app.campusconnect.viewmodel.ComplaintViewModelFactory;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ComplaintActivity extends AppCompatActivity implements ComplaintAdapter.OnComplaintActionListener {

    private RecyclerView rvComplaints;
    private ComplaintAdapter adapter;
    private ComplaintViewModel viewModel;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tabAll, tabMy, tabResolved, tabUrgent;
    private View tabIndicator;
    private FrameLayout tabsInnerContainer;
    private View emptyStateLayout;
    
    private TokenManager tokenManager;
    private String currentUserId;
    /**
     * Built once in onCreate, so every request from this activity carries the token read at
     * creation.
     */
    private String authHeader;
    
    // Dialog state
    private ImageView ivDialogAttachment;
    private TextView tvUploadLabel;
    /**
     * Cached copy of the picked image, where null means no attachment; it is cleared when a dialog
     * opens and after a submit.
     */
    private File selectedFile;
    /**
     * Index 0 to 3 into All, My, Resolved and Urgent, read by the layout listener, the refresh
     * handler and the complaints observer.
     */
    private int selectedTabPos = 0;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; a null uri, as when the picker is cancelled, is ignored.
     */
    private final ActivityResultLauncher<String> pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        if (uri != null) {
            handleImageSelection(uri);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_complaint);

        tokenManager = new TokenManager(this);
        currentUserId = tokenManager.getUserId();
        authHeader = "Bearer " + tokenManager.getAccessToken();

        // The factory hands this repository to the view model, and ViewModelProvider keeps one
        // instance per activity scope, so a recreated activity reuses it.
        ComplaintRepository repository = new ComplaintRepository(getString(R.string.supabase_api_key));
        viewModel = new ViewModelProvider(this, new ComplaintViewModelFactory(repository)).get(ComplaintViewModel.class);

        // Views must be found before the adapter and the observers use them, and the observers are
        // attached before the first load starts.
        initViews();
        setupRecyclerView();
        observeViewModel();

        setupTabs();
        findViewById(R.id.btnReportHeader).setOnClickListener(v -> showCreateComplaintDialog());
        // Pull-to-refresh reloads whichever tab is currently selected.
        swipeRefresh.setOnRefreshListener(() -> selectTab(selectedTabPos));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish()); 

        // Sync UI after initial layout
        tabsInnerContainer.post(() -> selectTab(0));
    }

    private void initViews() {
        rvComplaints = findViewById(R.id.rvComplaints);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        tabAll = findViewById(R.id.tab_all);
        tabMy = findViewById(R.id.tab_my);
        tabResolved = findViewById(R.id.tab_resolved);
        tabUrgent = findViewById(R.id.tab_urgent);
        tabIndicator = findViewById(R.id.tab_indicator);
        tabsInnerContainer = findViewById(R.id.tabs_inner_container);
        emptyStateLayout = findViewById(R.id.empty_state_layout);

        View header = findViewById(R.id.complaint_header_root);
        // Only the top padding follows the status bar height, so the header clears the bar under
        // edge-to-edge drawing.
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        // Size and place the indicator once the container has its first width
        tabsInnerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int containerWidth = right - left;
                // Layout passes with zero width are skipped, and the listener stays attached until
                // a real width arrives.
                if (containerWidth > 0) {
                    int innerWidth = containerWidth - v.getPaddingLeft() - v.getPaddingRight();
                    // Worked example: a width of 1000 with 20 px padding on each side leaves 960,
                    // so each tab is 240 wide and tab 2 sits at 480.
                    int tabWidth = innerWidth / 4;
                    ViewGroup.LayoutParams lp = tabIndicator.getLayoutParams();
                    lp.width = tabWidth;
                    tabIndicator.setLayoutParams(lp);
                    tabIndicator.setTranslationX(selectedTabPos * tabWidth);
                    // Removed after the first non-zero width, so from then on the indicator keeps
                    // this width and updateTabUI only animates its position.
                    v.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    private void setupRecyclerView() {
        adapter = new ComplaintAdapter(currentUserId, this);
        rvComplaints.setLayoutManager(new LinearLayoutManager(this));
        rvComplaints.setAdapter(adapter);
    }

    private void setupTabs() {
        tabAll.setOnClickListener(v -> selectTab(0));
        tabMy.setOnClickListener(v -> selectTab(1));
        tabResolved.setOnClickListener(v -> selectTab(2));
        tabUrgent.setOnClickListener(v -> selectTab(3));
    }

    /**
     * Single path for tab taps, refresh and the first load; it stores the position before
     * updateTabUI and the observer read it.
     */
    private void selectTab(int position) {
        selectedTabPos = position;
        updateTabUI();
        loadComplaintsByTab(position);
    }

    private void updateTabUI() {
        int totalWidth = tabsInnerContainer.getWidth() - tabsInnerContainer.getPaddingLeft() - tabsInnerContainer.getPaddingRight();
        // Before layout the width is 0, so the indicator and text styles are left as they are, but
        // selectTab still starts the load.
        if (totalWidth <= 0) return;
        
        int tabWidth = totalWidth / 4;
        // Uses the same per-tab width as the layout listener, so the indicator slides over 250 ms
        // to the position times a quarter of the inner width.
        tabIndicator.animate().translationX(selectedTabPos * tabWidth).setDuration(250).start();

        updateTextStyle(tabAll, selectedTabPos == 0);
        updateTextStyle(tabMy, selectedTabPos == 1);
        updateTextStyle(tabResolved, selectedTabPos == 2);
        updateTextStyle(tabUrgent, selectedTabPos == 3);
    }

    private void updateTextStyle(TextView tv, boolean isSelected) {
        tv.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        tv.setTextColor(isSelected ? Color.WHITE : ContextCompat.getColor(this, R.color.text_secondary));
    }

    private void loadComplaintsByTab(int pos) {
        // The spinner goes on first, which also keeps the progress bar hidden for this load (see
        // the loading observer).
        swipeRefresh.setRefreshing(true);
        // Tabs differ only in the status filter and sort passed on: tab 1 asks for the same list
        // as tab 0 and narrows it in the observer, tab 2 filters on resolved, and tab 3 sorts by
        // priority instead of latest.
        switch (pos) {
            case 0:
                viewModel.loadComplaints(authHeader, currentUserId, null, null, null, "latest", true);
                break;
            case 1:
                viewModel.loadComplaints(authHeader, currentUserId, null, null, null, "latest", true);
                break;
            case 2:
                viewModel.loadComplaints(authHeader, currentUserId, null, "resolved", null, "latest", true);
                break;
            case 3:
                viewModel.loadComplaints(authHeader, currentUserId, null, null, null, "priority", true);
                break;
        }
    }

    private void observeViewModel() {
        // selectedTabPos is read when results arrive. The view model drops the answer of a load
        // that a later tab's load replaced, so this is the tab that made the request.
        viewModel.getComplaints().observe(this, complaints -> {
            List<Complaint> finalData = complaints;
            // The My tab keeps only complaints whose isOwner() is true, and a null list becomes an
            // empty one here, so the empty state shows.
            if (selectedTabPos == 1) {
                List<Complaint> myComplaints = new ArrayList<>();
                if (complaints != null) {
                    for (Complaint c : complaints) {
                        if (c.isOwner()) myComplaints.add(c);
                    }
                }
                finalData = myComplaints;
            }

            adapter.setComplaints(finalData);
            if (emptyStateLayout != null) {
                // The empty state shows for a null or empty list on any tab.
                emptyStateLayout.setVisibility(finalData == null || finalData.isEmpty() ? View.VISIBLE : View.GONE);
            }
            // Each result ends the pull-to-refresh spinner started in loadComplaintsByTab.
            swipeRefresh.setRefreshing(false);
        });
        
        viewModel.getIsLoading().observe(this, loading -> {
            // The bar changes only while the swipe spinner is off, so the two indicators are not
            // both shown for one load.
            if (progressBar != null && !swipeRefresh.isRefreshing()) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });

        viewModel.getError().observe(this, error -> {
            // Null errors are ignored, and a shown error also ends the refresh spinner so a failed
            // load does not leave it running.
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Builds a fresh dialog each time, with no attachment. The attachment preview and label are
     * kept in fields so handleImageSelection can update whichever dialog was opened last.
     */
    private void showCreateComplaintDialog() {
        // An image picked in an earlier dialog that was closed without submitting is not carried over.
        selectedFile = null;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_create_complaint);
        // The transparent window background lets the layout's own background show, and the window
        // is stretched to full width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Layouts for errors
        TextInputLayout tilTitle = dialog.findViewById(R.id.tilTitle);
        TextInputLayout tilDescription = dialog.findViewById(R.id.tilDescription);
        TextInputLayout tilCategory = dialog.findViewById(R.id.tilCategory);
        TextInputLayout tilPriority = dialog.findViewById(R.id.tilPriority);
        TextInputLayout tilDepartment = dialog.findViewById(R.id.tilDepartment);

        TextInputEditText etTitle = dialog.findViewById(R.id.etTitle);
        TextInputEditText etDescription = dialog.findViewById(R.id.etDescription);
        TextInputEditText etLoc = dialog.findViewById(R.id.etLocation);
        TextInputEditText etSub = dialog.findViewById(R.id.etSubcategory);
        MaterialAutoCompleteTextView autoCat = dialog.findViewById(R.id.autoCategory);
        MaterialAutoCompleteTextView autoPriority = dialog.findViewById(R.id.autoPriority);
        MaterialAutoCompleteTextView autoDept = dialog.findViewById(R.id.autoDepartment);
        MaterialCheckBox cbAnonymous = dialog.findViewById(R.id.cbAnonymous);
        ivDialogAttachment = dialog.findViewById(R.id.ivAttachment);
        tvUploadLabel = dialog.findViewById(R.id.tvUploadLabel);

        // Setup Category Dropdown
        String[] categories = {"Hostel", "Academic", "Infrastructure", "Cleaning", "Security", "Other"};
        // The category text is sent as typed or picked, and the submit check only requires it to
        // be non-empty.
        autoCat.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, categories));

        // Setup Priority Dropdown
        String[] prioLabels = {"Low", "Medium", "High", "Critical"};
        autoPriority.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, prioLabels));

        // Setup Department Dropdown from Constants
        List<String> deptLabels = new ArrayList<>();
        // The dropdown shows each constant's label, so the department submitted is that label
        // text, not the constant itself.
        for (String d : PostConstants.DEPARTMENTS) {
            deptLabels.add(PostConstants.getLabel(d));
        }
        autoDept.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, deptLabels));

        // Opens the system picker for any image type, and the result arrives in
        // pickImageLauncher's callback, not here.
        dialog.findViewById(R.id.btnUpload).setOnClickListener(v -> pickImageLauncher.launch("image/*"));

        dialog.findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            // All inputs are trimmed, so whitespace-only text counts as empty and the length
            // checks ignore surrounding spaces.
            String title = etTitle.getText().toString().trim();
            String desc = etDescription.getText().toString().trim();
            String cat = autoCat.getText().toString().trim();
            String prio = autoPriority.getText().toString().trim();
            String loc = etLoc.getText().toString().trim();
            String sub = etSub.getText().toString().trim();
            String dept = autoDept.getText().toString().trim(); // Grab selected department

            // Every check runs, so all failing fields show their errors at once, and a passing
            // field has its old error cleared. The title needs at least 6 characters and the
            // description at least 11: "Broken" passes as a title while "Leak" fails. Department,
            // location, subcategory and the attachment are optional.
            boolean hasError = false;
            if (title.length() < 6) { tilTitle.setError("Title too short"); hasError = true; } else tilTitle.setError(null);
            if (desc.length() < 11) { tilDescription.setError("Description too short"); hasError = true; } else tilDescription.setError(null);
            if (cat.isEmpty()) { tilCategory.setError("Required"); hasError = true; } else tilCategory.setError(null);
            if (prio.isEmpty()) { tilPriority.setError("Required"); hasError = true; } else tilPriority.setError(null);

            if (!hasError) {
                // selectedFile may be null, meaning no attachment; the dialog closes right after
                // the call, and the field is cleared so the next dialog starts empty.
                viewModel.submitComplaint(authHeader, currentUserId, title, desc, cat, sub, dept, loc, prio, cbAnonymous.isChecked(), selectedFile);
                dialog.dismiss();
                selectedFile = null;
            }
        });

        dialog.show();
    }

    /**
     * Copies the picked content into a cache file so it can be uploaded as a File. The name
     * carries a timestamp and ends in .jpg whatever the source type. The file becomes the
     * attachment only once the copy is complete; on any exception the user is told, and the
     * attachment and preview stay as they were.
     */
    private void handleImageSelection(Uri uri) {
        // A millisecond timestamp in the name gives each pick its own file in the app cache.
        File file = new File(getCacheDir(), "complaint_" + System.currentTimeMillis() + ".jpg");
        // Both streams are closed however the copy ends.
        try (InputStream is = getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(file)) {
            // Copy the URI content to a temp file to upload
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            selectedFile = file;

            // The preview shows the picked URI itself, not the cached copy, and is updated only
            // when dialog views have been set.
            if (ivDialogAttachment != null) {
                ivDialogAttachment.setImageURI(uri);
                tvUploadLabel.setText("Attachment added");
            }
        } catch (Exception e) {
            // A null input stream from the resolver also lands here, through the
            // NullPointerException thrown on read.
            e.printStackTrace();
            Toast.makeText(this, "Could not attach image", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpvote(Complaint c) {
        // Upvote handling, including which way to toggle, is left to the view model, which gets
        // the complaint and the user id.
        viewModel.toggleUpvote(authHeader, currentUserId, c);
    }

    @Override
    public void onMenuClick(Complaint c, View v) {
        PopupMenu popup = new PopupMenu(this, v);
        // Owners see a Delete item and everyone else a Flag / Report item; selecting either is
        // consumed by returning true.
        if (c.isOwner()) popup.getMenu().add("Delete");
        else popup.getMenu().add("Flag / Report");
        popup.setOnMenuItemClickListener(item -> {
            if ("Delete".equals(item.getTitle())) {
            }
            return true;
        });
        popup.show();
    }

    @Override
    public void onProfileClick(String userId) {
        // A null id opens nothing; otherwise the id goes to UserProfileActivity under the user_id
        // extra.
        if (userId != null) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("user_id", userId);
            startActivity(intent);
        }
    }
}
