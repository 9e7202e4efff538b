/*
 * Lets a user write a new campus post or edit an existing one. The chosen category and visibility
 * decide which form sections are shown. onCreate binds the views and pickers and starts a profile
 * fetch; the returned role and verification flags decide which categories can be picked and
 * submitted. A post_id intent extra switches to edit mode, which prefills the form and locks some
 * fields. Submitting runs validateAndSubmit, then uploadFileToSupabase when a file is attached
 * (images are re-encoded as JPEG, and PDFs get a first-page PNG preview), then insertPostRecord or
 * updatePostRecord, and for polls createPollRecord. The fields selectedCategory,
 * selectedVisibility, selectedFileUri and postData carry state between these asynchronous steps.
 */
package com.app.campusconnect.post;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Selection;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.api.SupabaseStorageApi;
import com.app.campusconnect.main.adapter.PollHelper;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.post.model.PostConstants;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TokenManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CreatePostActivity extends AppCompatActivity {

    /**
     * Sent as the apikey header on the profile, storage upload, insert, update, poll and
     * moderation calls in this class.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
    /**
     * Bucket that receives both attachments and PDF preview images; the same name is also part of
     * each public URL built after an upload, so both uses must stay in step.
     */
    private static final String BUCKET_NAME = "posts";
    /**
     * Root of the public object URLs and of the poll Retrofit instance; paths such as
     * storage/v1/... are appended to it directly, so it has to end with a slash.
     */
    private static final String BASE_URL = RetrofitClient.BASE_URL;

    /**
     * Set in onCreate when the launching intent carries post_id. It blocks attachment changes,
     * keeps updateAttachmentVisibility from re-enabling the Add button, and makes the upload
     * callbacks and validateAndSubmit save through updatePostRecord instead of insertPostRecord.
     */
    private boolean isEditMode = false;
    /**
     * Id of the row being edited, used as the eq. filter in updatePostRecord and as the post id
     * sent to moderation after an update.
     */
    private String editingPostId = null;

    /**
     * Profile values filled in by fetchUserProfile; the department is lower-cased with Locale.ROOT
     * before it prefills the department picker.
     */
    private String userDepartment = null;
    private Integer userYear = null;
    /**
     * Stays null until a profile response succeeds; the category picker and validateAndSubmit both
     * refuse to continue and fetch the profile again while it is null.
     */
    private String userRole = null;
    /**
     * Together with userRole these flags decide which categories the picker disables and which
     * pass isCategoryAllowedForRole.
     */
    private boolean userTeacherVerified = false;
    private boolean userStudentVerified = false;

    // UI Components
    private TextInputLayout layoutTitle, layoutContent, layoutTags, layoutDepartment, layoutYear, layoutSemester, layoutType, layoutCategory, layoutVisibility, layoutExternalLink;
    /**
     * spinnerDepartment, spinnerYear, etSemester and spinnerType act as pickers: the chosen option
     * code is kept in the view tag and a label is shown as text, so validation and updates read
     * the tag, not the text.
     */
    private TextInputEditText etPostTitle, etPostDescription, spinnerDepartment, spinnerYear, etSemester, spinnerType, etCategory, etVisibility, etEventDate, etEventTime, etEventLocation, etExternalLink, etTags, etSubject;
    
    // Poll Components
    private TextInputLayout layoutPollQuestion;
    /**
     * Options 1 and 2 are required at submit; options 3 and 4 are sent only when they are not
     * blank.
     */
    private TextInputEditText etPollQuestion, etPollOption1, etPollOption2, etPollOption3, etPollOption4;
    
    private MaterialButton postButton, addButton;
    private View loadingOverlay;
    private TextView tvSelectedFileName, tvAttachmentStatus;
    private ImageView ivDebugPreview;
    
    // Targeting UI
    private View layoutTargeting, layoutStudyMaterial, layoutEvent, layoutPoll;
    
    /**
     * Attachment waiting to be uploaded, or null. It is set by the file picker or replaced by the
     * crop result, and cleared when the category becomes poll, when a crop is cancelled or when an
     * oversized PDF is dismissed.
     */
    private Uri selectedFileUri;
    /**
     * Rebuilt on every submit by validateAndSubmit and read later by the upload, insert, poll and
     * moderation callbacks. It is null before the first submit, which insertPostRecord checks for.
     */
    private Post postData;
    private TokenManager tokenManager;

    /**
     * Current visibility and category codes. handleCategoryChange and
     * enforceCategoryVisibilityRules overwrite selectedVisibility themselves, so it can change
     * without the user choosing it.
     */
    private String selectedVisibility = "department_only";
    private String selectedCategory = "discussion";

    /**
     * Result of the system file picker; a cancelled pick or a result without data leaves the
     * current attachment as it was.
     */
    private final ActivityResultLauncher<Intent> pickFileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    handleSelectedFile(result.getData().getData());
                }
            });

    /**
     * Result of PostImageCropActivity, which is launched only for portrait images. On success the
     * cropped Uri replaces the picked one; cancelling clears the attachment completely instead of
     * keeping the uncropped image.
     */
    private final ActivityResultLauncher<Intent> cropImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    selectedFileUri = result.getData().getData();
                    String fileName = getFileName(selectedFileUri);
                    tvSelectedFileName.setText(fileName);
                } else {
                    selectedFileUri = null;
                    tvSelectedFileName.setText("");
                }
            });

    /**
     * Order matters: views must be bound before the pickers, watchers and profile callback touch
     * them, and the edit prefill runs after setupSelectionFields so the category it applies
     * overrides the defaults set there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window draws edge to edge; the insets listener below pads only the header top by the
        // system bar height so the header content is not drawn under the status bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_create_post);

        // Resizes the window when the keyboard opens so the lower fields can still be scrolled
        // into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        tokenManager = new TokenManager(this);

        View header = findViewById(R.id.header);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
        // The insets are returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        initializeViews();
        setupSelectionFields();
        setupRealTimeValidation();
        // Asynchronous: until it answers, userRole is null and both category selection and
        // submission are held back.
        fetchUserProfile();
        applyAnimations();

        Intent intent = getIntent();
        // The presence of post_id alone selects edit mode; the other extras are optional and are
        // read in populatePostForEditing.
        if (intent != null && intent.hasExtra("post_id")) {
            isEditMode = true;
            editingPostId = intent.getStringExtra("post_id");

            populatePostForEditing(intent);

            postButton.setText("Update");

            // The header title is looked up with a null check; without it, only the button text
            // shows edit mode.
            TextView tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
            if (tvHeaderTitle != null) {
                tvHeaderTitle.setText("Edit Post");
            }
        }

        // Attachment picking is refused in edit mode and for polls; selectedCategory is read at
        // click time, so later category changes are respected.
        addButton.setOnClickListener(v -> {
            if (isEditMode) {
                showCustomToast("Attachment cannot be changed while editing");
                return;
            }
            if ("poll".equals(selectedCategory)) {
                showCustomToast("Attachments are not allowed for polls");
                return;
            }
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type can be picked; the PDF size limit and the portrait-image crop are
            // applied afterwards in handleSelectedFile.
            fileIntent.setType("*/*");
            pickFileLauncher.launch(fileIntent);
        });

        postButton.setOnClickListener(v -> validateAndSubmit());
        etEventDate.setOnClickListener(v -> showDatePicker());
        etEventTime.setOnClickListener(v -> showTimePicker());

        etExternalLink.setText("https://");
        Selection.setSelection(etExternalLink.getText(), etExternalLink.getText().length());
    }

    /**
     * Fills the form from the intent extras. The category is applied first because
     * handleCategoryChange resets visibility and can clear the semester; values set after it
     * therefore survive. Year and semester use -1 from getIntExtra as the "absent" marker, so a
     * missing semester extra leaves the field empty.
     */
    private void populatePostForEditing(Intent intent) {
        String category = intent.getStringExtra("category");
        if (category != null) {
            selectedCategory = category;
            etCategory.setText(PostConstants.getLabel(category));
            handleCategoryChange(category);
        }

        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String department = intent.getStringExtra("department");
        // The boxed values are compared below with the int literal -1, which unboxes them, so the
        // check is numeric.
        Integer year = intent.getIntExtra("year", -1);
        Integer semester = intent.getIntExtra("semester", -1);
        String subject = intent.getStringExtra("subject");
        String type = intent.getStringExtra("type");
        String fileUrl = intent.getStringExtra("file_url");

        if (title != null) etPostTitle.setText(title);
        if (content != null) etPostDescription.setText(content);
        // Department and type keep the option code in the tag and show its label; year and
        // semester use the same number string for both.
        if (department != null) {
            spinnerDepartment.setTag(department);
            spinnerDepartment.setText(PostConstants.getLabel(department));
        }
        if (year != -1) {
            spinnerYear.setTag(String.valueOf(year));
            spinnerYear.setText(String.valueOf(year));
        }
        if (semester != -1) {
            etSemester.setTag(String.valueOf(semester));
            etSemester.setText(String.valueOf(semester));
        }
        if (subject != null) etSubject.setText(subject);
        if (type != null) {
            spinnerType.setTag(type);
            spinnerType.setText(PostConstants.getLabel(type));
        }

        // The poll question and options are shown but disabled, so an edit cannot change them;
        // updatePostRecord does not send them either.
        if ("poll".equals(selectedCategory)) {
            String question = intent.getStringExtra("poll_question");
            String opt1 = intent.getStringExtra("poll_option_1");
            String opt2 = intent.getStringExtra("poll_option_2");
            String opt3 = intent.getStringExtra("poll_option_3");
            String opt4 = intent.getStringExtra("poll_option_4");

            if (question != null) etPollQuestion.setText(question);
            if (opt1 != null) etPollOption1.setText(opt1);
            if (opt2 != null) etPollOption2.setText(opt2);
            if (opt3 != null) etPollOption3.setText(opt3);
            if (opt4 != null) etPollOption4.setText(opt4);

            etPollQuestion.setEnabled(false);
            etPollOption1.setEnabled(false);
            etPollOption2.setEnabled(false);
            etPollOption3.setEnabled(false);
            etPollOption4.setEnabled(false);
        }

        // With an existing attachment the Add button is dimmed and made unclickable.
        // selectedFileUri stays null, so submit skips the upload and goes straight to
        // updatePostRecord.
        if (fileUrl != null && !fileUrl.isEmpty()) {
            tvSelectedFileName.setText("Existing attachment");
            addButton.setEnabled(false);
            addButton.setClickable(false);
            addButton.setAlpha(0.4f);
            tvAttachmentStatus.setText("Attachment locked in edit mode");
            tvAttachmentStatus.setTextColor(Color.GRAY);
            selectedFileUri = null;
        }

        // Category, visibility, department and year cannot be changed once the post exists.
        lockImmutableFields();
    }

    /**
     * Disables and dims the four targeting fields; their click listeners stay attached, but a
     * disabled view does not deliver clicks.
     */
    private void lockImmutableFields() {
        etCategory.setEnabled(false);
        etVisibility.setEnabled(false);
        spinnerDepartment.setEnabled(false);
        spinnerYear.setEnabled(false);
        etCategory.setAlpha(0.7f);
        etVisibility.setAlpha(0.7f);
        spinnerDepartment.setAlpha(0.7f);
        spinnerYear.setAlpha(0.7f);
    }

    /**
     * Binds every view field. It must run before any other setup, because the later methods
     * dereference these fields directly.
     */
    private void initializeViews() {
        layoutPollQuestion = findViewById(R.id.layoutPollQuestion);
        etPollQuestion = findViewById(R.id.etPollQuestion);
        
        etVisibility = findViewById(R.id.etVisibility);
        layoutVisibility = findViewById(R.id.layoutVisibility);
        etCategory = findViewById(R.id.etCategory);
        layoutCategory = findViewById(R.id.layoutCategory);
        layoutTitle = findViewById(R.id.layoutTitle);
        etPostTitle = findViewById(R.id.etPostTitle);
        layoutContent = findViewById(R.id.layoutContent);
        etPostDescription = findViewById(R.id.etPostDescription);

        layoutTargeting = findViewById(R.id.layoutTargeting);
        layoutDepartment = findViewById(R.id.layoutDepartment);
        spinnerDepartment = findViewById(R.id.spinnerDepartment);
        layoutYear = findViewById(R.id.layoutYear);
        spinnerYear = findViewById(R.id.spinnerYear);

        layoutStudyMaterial = findViewById(R.id.layoutStudyMaterial);
        layoutSemester = findViewById(R.id.layoutSemester);
        etSemester = findViewById(R.id.etSemester);
        etSubject = findViewById(R.id.etSubject);
        layoutType = findViewById(R.id.layoutType);
        spinnerType = findViewById(R.id.spinnerType);

        layoutEvent = findViewById(R.id.layoutEvent);
        etEventDate = findViewById(R.id.etEventDate);
        etEventTime = findViewById(R.id.etEventTime);
        etEventLocation = findViewById(R.id.etEventLocation);
        layoutExternalLink = findViewById(R.id.layoutExternalLink);
        etExternalLink = findViewById(R.id.etExternalLink);

        layoutTags = findViewById(R.id.layoutTags);
        etTags = findViewById(R.id.etTags);
        
        // Poll UI
        layoutPoll = findViewById(R.id.layoutPoll);
        etPollOption1 = findViewById(R.id.etPollOption1);
        etPollOption2 = findViewById(R.id.etPollOption2);
        etPollOption3 = findViewById(R.id.etPollOption3);
        etPollOption4 = findViewById(R.id.etPollOption4);

        postButton = findViewById(R.id.postButton);
        addButton = findViewById(R.id.addButton);
        tvSelectedFileName = findViewById(R.id.tvSelectedFileName);
        tvAttachmentStatus = findViewById(R.id.tvAttachmentStatus);
        ivDebugPreview = findViewById(R.id.ivDebugPreview);
        loadingOverlay = findViewById(R.id.loading_overlay);
    }

    /**
     * Attaches a bottom-sheet picker to each read-only selection field. Each sheet is rebuilt on
     * every click from current state, so option lists reflect the latest role, year or selection.
     * The two calls at the end apply the starting visibility and category, so the layout matches
     * the defaults before any input.
     */
    private void setupSelectionFields() {
        etVisibility.setText(PostConstants.getLabel(selectedVisibility));
        etVisibility.setOnClickListener(v -> {
            List<String> labels = new ArrayList<>();
            // The sheet works with labels, so the chosen label is mapped back to its code by
            // scanning VISIBILITIES; if no label matches, selectedVisibility keeps its previous
            // value.
            for (String v_opt : PostConstants.VISIBILITIES) labels.add(PostConstants.getLabel(v_opt));

            SelectionBottomSheetFragment fragment = SelectionBottomSheetFragment.newInstance(labels, PostConstants.getLabel(selectedVisibility));
            fragment.setOnOptionSelectedListener(label -> {
                for (String v_opt : PostConstants.VISIBILITIES) {
                    if (PostConstants.getLabel(v_opt).equals(label)) {
                        selectedVisibility = v_opt;
                        break;
                    }
                }
                etVisibility.setText(PostConstants.getLabel(selectedVisibility));
                // handleVisibilityChange can override the choice through
                // enforceCategoryVisibilityRules; for example, picking year_only while the
                // category is discussion switches back to department_only.
                handleVisibilityChange(selectedVisibility);
            });
            fragment.show(getSupportFragmentManager(), "VisibilityPicker");
        });

        etCategory.setText(PostConstants.getLabel(selectedCategory));
        etCategory.setOnClickListener(v -> {
            // Without a role the sheet cannot know which categories to offer, so the profile fetch
            // is retried and the user has to tap again.
            if (userRole == null) {
                showCustomToast("Fetching user permissions...");
                fetchUserProfile();
                return;
            }

            List<String> visibleCategories;
            List<String> disabledCategories = new ArrayList<>();
            String disabledMsg = "User must have to be verified.";

            // The campusconnect role sees every category with none disabled; teachers get a fixed
            // list, and any other role gets the student list. In both fixed lists some entries
            // stay disabled until the matching verification flag is true.
            if ("campusconnect".equalsIgnoreCase(userRole)) {
                visibleCategories = PostConstants.CATEGORIES;
            } else if ("teacher".equalsIgnoreCase(userRole)) {
                visibleCategories = Arrays.asList(
                    "study_material",
                    "discussion",
                    "event",
                    "cultural",
                    "announcement",
                    "notice",
                    "poll"
                );
                // An unverified teacher keeps only discussion and poll enabled, which matches
                // isCategoryAllowedForRole.
                if (!userTeacherVerified) {
                    disabledCategories.add("study_material");
                    disabledCategories.add("event");
                    disabledCategories.add("cultural");
                    disabledCategories.add("announcement");
                    disabledCategories.add("notice");
                }
            } else { // student
                visibleCategories = Arrays.asList(
                    "poll",
                    "discussion",
                    "project_showcase",
                    "study_material"
                );
                // An unverified student keeps only poll and discussion enabled, again matching
                // isCategoryAllowedForRole.
                if (!userStudentVerified) {
                    disabledCategories.add("project_showcase");
                    disabledCategories.add("study_material");
                }
            }

            // Unlike the visibility sheet, this one is given category codes, and its listener
            // stores the returned value directly as the code.
            SelectionBottomSheetFragment fragment = SelectionBottomSheetFragment.newInstance(visibleCategories, disabledCategories, selectedCategory, disabledMsg);
            fragment.setOnOptionSelectedListener(cat -> {
                selectedCategory = cat;
                etCategory.setText(PostConstants.getLabel(selectedCategory));
                handleCategoryChange(selectedCategory);
            });
            fragment.show(getSupportFragmentManager(), "CategoryPicker");
        });

        // Works on department codes and keeps the chosen code in the tag; an empty string tells
        // the sheet that nothing is selected yet.
        spinnerDepartment.setOnClickListener(v -> {
            SelectionBottomSheetFragment fragment = SelectionBottomSheetFragment.newInstance(PostConstants.DEPARTMENTS, spinnerDepartment.getTag() != null ? (String) spinnerDepartment.getTag() : "");
            fragment.setOnOptionSelectedListener(option -> {
                spinnerDepartment.setTag(option);
                spinnerDepartment.setText(PostConstants.getLabel(option));
            });
            fragment.show(getSupportFragmentManager(), "DepartmentPicker");
        });

        // Choosing a year clears the semester, because the semester list depends on the year and
        // the old value may not belong to the new one.
        spinnerYear.setOnClickListener(v -> {
            SelectionBottomSheetFragment fragment = SelectionBottomSheetFragment.newInstance(PostConstants.YEARS, spinnerYear.getTag() != null ? (String) spinnerYear.getTag() : "");
            fragment.setOnOptionSelectedListener(option -> {
                spinnerYear.setTag(option);
                spinnerYear.setText(option);
                etSemester.setText("");
                etSemester.setTag(null);
            });
            fragment.show(getSupportFragmentManager(), "YearPicker");
        });

        etSemester.setOnClickListener(v -> {
            String selectedYear = spinnerYear.getTag() != null ? (String) spinnerYear.getTag() : "";
            // With no year chosen every semester is offered; otherwise PostConstants narrows the
            // list to the semesters of that year.
            List<String> semesters = selectedYear.isEmpty() ? PostConstants.SEMESTERS_ALL : PostConstants.getSemestersForYear(selectedYear);
            SelectionBottomSheetFragment fragment = SelectionBottomSheetFragment.newInstance(semesters, etSemester.getTag() != null ? (String) etSemester.getTag() : "");
            fragment.setOnOptionSelectedListener(option -> {
                etSemester.setTag(option);
                etSemester.setText(option);
            });
            fragment.show(getSupportFragmentManager(), "SemesterPicker");
        });

        spinnerType.setOnClickListener(v -> {
            SelectionBottomSheetFragment fragment = SelectionBottomSheetFragment.newInstance(PostConstants.POST_TYPES, spinnerType.getTag() != null ? (String) spinnerType.getTag() : "");
            fragment.setOnOptionSelectedListener(option -> {
                spinnerType.setTag(option);
                spinnerType.setText(PostConstants.getLabel(option));
            });
            fragment.show(getSupportFragmentManager(), "TypePicker");
        });

        // First pass only: handleCategoryChange calls handleVisibilityChange again with the
        // visibility the category dictates. With the default discussion category, the initial
        // department_only therefore becomes public.
        handleVisibilityChange(selectedVisibility);
        handleCategoryChange(selectedCategory);
    }
    
    /**
     * Returns the display label for an option code by delegating to PostConstants.getLabel.
     */
    private String formatOptionName(String option) {
        return PostConstants.getLabel(option);
    }

    private void setupRealTimeValidation() {
        etTags.addTextChangedListener(new android.text.TextWatcher() {
            // Text before each change, restored when an edit would allow too many tags.
            private String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = s.toString();
                int commaCount = 0;
                for (char c : currentText.toCharArray()) {
                    if (c == ',') commaCount++;
                }

                // A fifth comma would open a sixth tag, so the edit is undone. Typing a comma
                // after a,b,c,d,e (four commas) gives five and restores a,b,c,d,e. The setText
                // call re-enters this watcher, which sees four commas and clears the error;
                // control then returns here and sets the error again, so the message stays
                // visible.
                if (commaCount >= 5) {
                    etTags.setText(previousText);
                    Selection.setSelection(etTags.getText(), etTags.getText().length());
                    layoutTags.setError("Maximum 5 tags allowed");
                } else {
                    layoutTags.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        etExternalLink.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().startsWith("https://")) {
                    etExternalLink.setText("https://");
                    Selection.setSelection(etExternalLink.getText(), etExternalLink.getText().length());
                }
                layoutExternalLink.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Hides every targeting section and disables the semester, then reopens what the visibility
     * needs. public shows nothing. department_only shows the department and clears any semester.
     * year_only shows department and year, enables the semester, and shows the semester field only
     * for study material. It ends by checking the category rule, which may call back here once.
     */
    private void handleVisibilityChange(String visibility) {
        layoutTargeting.setVisibility(View.GONE);
        layoutDepartment.setVisibility(View.GONE);
        layoutYear.setVisibility(View.GONE);
        layoutSemester.setVisibility(View.GONE);
        etSemester.setEnabled(false);

        // public needs no targeting, so every section stays hidden.
        if ("public".equals(visibility)) {
        } else if ("department_only".equals(visibility)) {
            layoutTargeting.setVisibility(View.VISIBLE);
            layoutDepartment.setVisibility(View.VISIBLE);
            layoutSemester.setVisibility(View.GONE);
            etSemester.setTag(null);
            etSemester.setText("");
        } else if ("year_only".equals(visibility)) {
            etSemester.setEnabled(true);
            layoutTargeting.setVisibility(View.VISIBLE);
            layoutDepartment.setVisibility(View.VISIBLE);
            layoutYear.setVisibility(View.VISIBLE);
            // The semester only applies to study material, so other categories keep it hidden even
            // when the post is limited to a year.
            if ("study_material".equals(selectedCategory)) {
                layoutSemester.setVisibility(View.VISIBLE);
            }
        }
        // This may call back in with department_only. That second pass satisfies the rule for
        // every category, so the recursion stops there.
        enforceCategoryVisibilityRules(selectedCategory, visibility);
    }

    /**
     * Hides all category sections, forces the category's default visibility, updates the
     * attachment label, then reveals the sections this category uses. Visibility is reset on every
     * category change, so an earlier choice is lost; switching to event, for example, always
     * starts as public.
     */
    private void handleCategoryChange(String category) {
        layoutStudyMaterial.setVisibility(View.GONE);
        layoutEvent.setVisibility(View.GONE);
        layoutExternalLink.setVisibility(View.GONE);
        layoutTags.setVisibility(View.GONE);
        layoutPoll.setVisibility(View.GONE);

        if ("study_material".equals(category)) {
            // Study material starts as department_only because it may not be public; every other
            // category starts as public.
            selectedVisibility = "department_only";
        } else {
            selectedVisibility = "public";
        }

        etVisibility.setText(formatOptionName(selectedVisibility));
        handleVisibilityChange(selectedVisibility);

        // This label only announces the rule, which validateAndSubmit enforces.
        // updateAttachmentVisibility below replaces the text for polls.
        if ("study_material".equals(category)) {
            tvAttachmentStatus.setText("Mandatory");
            tvAttachmentStatus.setTextColor(Color.parseColor("#EF4444"));
        } else {
            tvAttachmentStatus.setText("Optional");
            tvAttachmentStatus.setTextColor(Color.parseColor("#6B7280"));
        }

        // Categories without a case, such as notice, show only the common title and content
        // fields.
        switch (category) {
            case "study_material":
                layoutStudyMaterial.setVisibility(View.VISIBLE);
                if ("year_only".equals(selectedVisibility)) {
                    layoutSemester.setVisibility(View.VISIBLE);
                } else {
                    layoutSemester.setVisibility(View.GONE);
                }
                break;
            case "discussion":
                layoutTags.setVisibility(View.VISIBLE);
                break;
            case "event":
            case "cultural":
                layoutEvent.setVisibility(View.VISIBLE);
                layoutExternalLink.setVisibility(View.VISIBLE);
                break;
            case "announcement":
                layoutExternalLink.setVisibility(View.VISIBLE);
                break;
            case "project_showcase":
                layoutTags.setVisibility(View.VISIBLE);
                layoutExternalLink.setVisibility(View.VISIBLE);
                break;
            case "poll":
                layoutPoll.setVisibility(View.VISIBLE);
                break;
        }
        
        // Ensure attachment UI reflects current category rules
        updateAttachmentVisibility(category);
    }

    /**
     * For polls, drops any chosen file and disables the Add button. For other categories the
     * button is re-enabled only outside edit mode, so an edit keeps its attachment locked.
     */
    private void updateAttachmentVisibility(String category) {
        if ("poll".equals(category)) {
            addButton.setEnabled(false);
            addButton.setAlpha(0.5f);
            tvAttachmentStatus.setText("Not allowed for polls");
            tvAttachmentStatus.setTextColor(Color.GRAY);
            selectedFileUri = null;
            tvSelectedFileName.setText("");
        } else if (!isEditMode) {
            addButton.setEnabled(true);
            addButton.setAlpha(1.0f);
        }
    }

    /**
     * Corrects two invalid pairs: public study material, and any other category limited to a year.
     * Both are switched to department_only, the field is refreshed and a toast explains why. Every
     * caller passes selectedCategory as the category.
     */
    private void enforceCategoryVisibilityRules(String category, String visibility) {
        if ("study_material".equals(category)) {
            if ("public".equals(visibility)) {
                selectedVisibility = "department_only";
                etVisibility.setText(formatOptionName(selectedVisibility));
                handleVisibilityChange(selectedVisibility);
                showCustomToast("Study material cannot be public. Switched to department_only.");
            }
        } else {
            if ("year_only".equals(visibility)) {
                selectedVisibility = "department_only";
                etVisibility.setText(formatOptionName(selectedVisibility));
                handleVisibilityChange(selectedVisibility);
                showCustomToast("Only study material can be restricted to year. Switched to department_only.");
            }
        }
    }

    /**
     * Writes the picked day as yyyy-MM-dd; validateAndSubmit later appends a time and a +00
     * offset.
     */
    private void showDatePicker() {
        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker().setTitleText("Select Event Date").setSelection(MaterialDatePicker.todayInUtcMilliseconds()).build();
        datePicker.addOnPositiveButtonClickListener(selection -> {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(selection);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            etEventDate.setText(format.format(cal.getTime()));
        });
        datePicker.show(getSupportFragmentManager(), "DATE_PICKER");
    }

    /**
     * Opens a 24-hour picker at the current time and writes HH:mm with zero padding, so 9:05
     * becomes 09:05; validateAndSubmit appends :00 for the seconds.
     */
    private void showTimePicker() {
        MaterialTimePicker timePicker = new MaterialTimePicker.Builder().setTimeFormat(TimeFormat.CLOCK_24H).setHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).setMinute(Calendar.getInstance().get(Calendar.MINUTE)).setTitleText("Select Event Time").build();
        timePicker.addOnPositiveButtonClickListener(v -> etEventTime.setText(String.format(Locale.getDefault(), "%02d:%02d", timePicker.getHour(), timePicker.getMinute())));
        timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
    }

    /**
     * Slides the form content in once when the screen is created.
     */
    private void applyAnimations() {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        findViewById(R.id.contentLayout).startAnimation(slideUp);
    }

    /**
     * Requests the current user's profile row (filter eq.<id>, only the listed columns). On
     * success it stores the role and verification flags, prefills department and year, and falls
     * back to discussion if the current category is not allowed. With no stored user id or token
     * it returns silently and userRole stays null. Failures are only logged, so callers recover by
     * calling it again.
     */
    private void fetchUserProfile() {
        String userIdFilter = tokenManager.getUserId();
        String token = tokenManager.getAccessToken();
        if (userIdFilter == null || token == null) return;

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        dbApi.getUserProfile(SUPABASE_KEY, "Bearer " + token, "eq." + userIdFilter, "department,year,role,teacher_verified,student_verified").enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(@NonNull Call<List<UserProfile>> call, @NonNull Response<List<UserProfile>> response) {
                // An empty list means no profile row: nothing changes and userRole stays null.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    UserProfile profile = response.body().get(0);
                    userRole = profile.getRole();
                    userTeacherVerified = profile.getTeacherVerified();
                    userStudentVerified = profile.getStudentVerified();

                    // Runs whenever the response arrives, so it replaces any department or year
                    // shown at that moment.
                    if (profile.getDepartment() != null) {
                        userDepartment = profile.getDepartment().toLowerCase(Locale.ROOT);
                        spinnerDepartment.setTag(userDepartment);
                        spinnerDepartment.setText(PostConstants.getLabel(userDepartment));
                    }
                    if (profile.getYear() != null) {
                        userYear = profile.getYear();
                        String yearStr = String.valueOf(userYear);
                        spinnerYear.setTag(yearStr);
                        spinnerYear.setText(yearStr);
                    }

                    // For example, an unverified student whose current category is study_material
                    // is moved to discussion and the layout is rebuilt.
                    if (userRole != null && !isCategoryAllowedForRole(selectedCategory, userRole, userTeacherVerified, userStudentVerified)) {
                        selectedCategory = "discussion";
                        etCategory.setText(PostConstants.getLabel(selectedCategory));
                        handleCategoryChange(selectedCategory);
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<List<UserProfile>> call, @NonNull Throwable t) {
                android.util.Log.e("CreatePostActivity", "Error fetching profile", t);
            }
        });
    }

    /**
     * Applies the same rules as the picker. A null role or the campusconnect role passes
     * everything; verified teachers and students get their fixed lists; unverified ones get only
     * discussion and poll. Any other role is refused here, even though the picker shows it the
     * student list.
     */
    private boolean isCategoryAllowedForRole(String category, String role, boolean isTeacherVerified, boolean isStudentVerified) {
        if (role == null) return true;
        if ("campusconnect".equalsIgnoreCase(role)) {
            return true;
        } else if ("teacher".equalsIgnoreCase(role)) {
            if (isTeacherVerified) {
                return Arrays.asList("study_material", "discussion", "event", "cultural", "announcement", "notice", "poll").contains(category);
            } else return category.equals("discussion") || category.equals("poll");
        } else if ("student".equalsIgnoreCase(role)) {
            if (isStudentVerified) {
                return Arrays.asList("poll", "discussion", "project_showcase", "study_material").contains(category);
            } else return category.equals("discussion") || category.equals("poll");
        }
        return false;
    }

    /**
     * Checks a newly picked file. A PDF over 7 MB is rejected with a dialog; anything else becomes
     * the attachment and its name is shown. For images it reads the EXIF orientation and the
     * decoded size from two separate streams, swaps width and height for 90 and 270 degree
     * rotations, and sends portrait images (taller than wide) to the crop screen.
     */
    private void handleSelectedFile(Uri uri) {
        String mimeType = getContentResolver().getType(uri);
        long fileSize = -1;
        // The size comes from the provider's SIZE column; without that column it stays -1, so the
        // size limit cannot trigger.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1) fileSize = cursor.getLong(sizeIndex);
            }
        }

        // 7 * 1024 * 1024 is 7,340,032 bytes, so a 7.5 MB PDF is rejected. Files of other types
        // have no size limit here.
        if (mimeType != null && mimeType.equals("application/pdf") && fileSize > 7 * 1024 * 1024) {
            new AlertDialog.Builder(this).setTitle("File too large").setMessage("PDF files larger than 7MB cannot be uploaded. Please compress your file.").setPositiveButton("OK", (dialog, which) -> {
                selectedFileUri = null;
                tvSelectedFileName.setText("");
            }).show();
            return;
        }

        // For a portrait image this value is set now and then replaced or cleared by the crop
        // result.
        selectedFileUri = uri;
        String fileName = getFileName(selectedFileUri);
        tvSelectedFileName.setText(fileName);

        if (mimeType != null && mimeType.startsWith("image/")) {
            try (java.io.InputStream is = getContentResolver().openInputStream(uri);
                 java.io.InputStream boundsIs = getContentResolver().openInputStream(uri)) {
                ExifInterface exif = new ExifInterface(is);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the dimensions, so no pixel memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(boundsIs, null, options);
                int h = options.outHeight;
                int w = options.outWidth;
                // For example, a 4000x3000 image tagged ROTATE_90 displays 3000 wide and 4000 high
                // and is therefore treated as portrait.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    h = options.outWidth;
                    w = options.outHeight;
                }
                if (h > w) {
                    Intent cropIntent = new Intent(this, PostImageCropActivity.class);
                    cropIntent.setData(uri);
                    cropImageLauncher.launch(cropIntent);
                }
            } catch (IOException e) {
                showCustomToast("Error reading image dimensions");
            }
        }
    }

    /**
     * Validates the form in stages and fills a fresh postData, stopping at the first problem with
     * an inline error or a toast. Only when every check passes does it show the loading overlay
     * and start the upload or the database write. Order matters: the visibility block sets the
     * department before the study-material block checks it, and each category case sets fields
     * that insertPostRecord reads later.
     */
    private void validateAndSubmit() {
        if (userRole == null) {
            showCustomToast("Please wait, fetching user permissions...");
            fetchUserProfile();
            return;
        }

        String category = selectedCategory;
        if (!isCategoryAllowedForRole(category, userRole, userTeacherVerified, userStudentVerified)) {
            showCustomToast("Verification required: You must have to be verified.");
            return;
        }

        String title = etPostTitle.getText().toString().trim();
        String content = etPostDescription.getText().toString().trim();
        String visibility = selectedVisibility;

        // Study material may leave the title empty; the subject fills it in further down.
        if (title.isEmpty() && !"study_material".equals(category)) {
            layoutTitle.setError("Title is required");
            return;
        }
        // A title of 101 characters fails; one of 100 passes.
        if (title.length() > 100) {
            layoutTitle.setError("Title must be less than 100 characters");
            return;
        }
        layoutTitle.setError(null);

        postData = new Post();
        postData.setUserId(tokenManager.getUserId());
        postData.setCategory(category);
        postData.setTitle(title);
        postData.setContent(content);
        postData.setVisibility(visibility);
        // Both the insert and the update send pending_ml as the status.
        postData.setStatus("pending_ml");

        // The visibility decides which targeting values are kept; values in hidden fields are
        // stored as null even if the fields still hold text.
        if ("public".equals(visibility)) {
            postData.setDepartment(null);
            postData.setYear(null);
        } else if ("department_only".equals(visibility)) {
            String dept = spinnerDepartment.getTag() != null ? ((String) spinnerDepartment.getTag()) : "";
            if (dept.isEmpty()) {
                showCustomToast("Department is required");
                return;
            }
            postData.setDepartment(dept);
            postData.setYear(null);
        } else if ("year_only".equals(visibility)) {
            String dept = spinnerDepartment.getTag() != null ? ((String) spinnerDepartment.getTag()) : "";
            String year = spinnerYear.getTag() != null ? ((String) spinnerYear.getTag()) : "";
            if (dept.isEmpty() || year.isEmpty()) {
                showCustomToast("Department and Year are required");
                return;
            }
            postData.setDepartment(dept);
            // The year tag holds a number string set by the year picker, the profile or the edit
            // extras.
            postData.setYear(Integer.parseInt(year));
        }

        if ("study_material".equals(category)) {
            // Department is null only for public visibility, which enforceCategoryVisibilityRules
            // already rules out for study material; this check is a second guard at submit.
            if (postData.getDepartment() == null) {
                showCustomToast("Department is mandatory for study material");
                return;
            }
            String subject = etSubject.getText().toString().trim();
            String semester = etSemester.getTag() != null ? (String) etSemester.getTag() : "";
            String type = spinnerType.getTag() != null ? (String) spinnerType.getTag() : "";

            if (subject.isEmpty() || type.isEmpty()) {
                showCustomToast("Please fill required academic details");
                return;
            }

            // Edits skip this requirement because the attachment cannot be changed while editing.
            if (!isEditMode && selectedFileUri == null && "study_material".equals(category)) {
                showCustomToast("Attachment is required for study material");
                return;
            }

            // For example, subject Thermodynamics with an empty title is stored with the title
            // Thermodynamics.
            if (title.isEmpty()) postData.setTitle(subject);

            postData.setSubject(subject);
            if (!semester.isEmpty()) postData.setSemester(Integer.parseInt(semester));
            else postData.setSemester(null);
            postData.setType(type);
        } else {
            postData.setSubject(null);
            postData.setSemester(null);
            // Outside study material the type column repeats the category code.
            postData.setType(category);
        }

        switch (category) {
            case "event":
            case "cultural":
                String date = etEventDate.getText().toString().trim();
                String time = etEventTime.getText().toString().trim();
                String loc = etEventLocation.getText().toString().trim();
                if (date.isEmpty() || loc.isEmpty()) {
                    showCustomToast("Event date and location are required");
                    return;
                }
                // Combine date and time if time is provided, otherwise default to midnight
                String mergedTimestamp = time.isEmpty() ? (date + " 00:00:00+00") : (date + " " + time + ":00+00");
                postData.setEventDate(mergedTimestamp);
                postData.setEventLocation(loc);
                // The link is set first; validateExternalLink then reads the field again and
                // clears the link when only the prefix is present.
                postData.setExternalLink(etExternalLink.getText().toString().trim());
                if (!validateExternalLink()) return;
                break;
            case "discussion":
                // A false return means more than five tags and stops the submit; the error is
                // already shown on the tags field.
                if (!setTagsFromInput()) return;
                break;
            case "announcement":
                postData.setExternalLink(etExternalLink.getText().toString().trim());
                if (!validateExternalLink()) return;
                break;
            case "project_showcase":
                if (!setTagsFromInput()) return;
                postData.setExternalLink(etExternalLink.getText().toString().trim());
                if (!validateExternalLink()) return;
                break;
            case "poll":
                String pollQuestion = etPollQuestion.getText().toString().trim();
                if (pollQuestion.isEmpty()) {
                    layoutPollQuestion.setError("Poll question is required");
                    return;
                }
                layoutPollQuestion.setError(null);
                // Only the first two options are required; blank third or fourth options are
                // skipped when the poll rows are written.
                if (etPollOption1.getText().toString().trim().isEmpty() || etPollOption2.getText().toString().trim().isEmpty()) {
                    showCustomToast("At least two options are required for poll");
                    return;
                }
                break;
        }

        // From here on the work is asynchronous. Each failure path below has to call hideLoading,
        // or the overlay stays and the button remains disabled.
        showLoading();

        // With a selected file the upload runs first and its callbacks write the record; otherwise
        // the record is written immediately.
        if (selectedFileUri != null) {
            String mimeType = getContentResolver().getType(selectedFileUri);
            // Images are re-encoded before upload; other files are sent byte for byte.
            boolean isImage = mimeType != null && mimeType.startsWith("image/");
            uploadFileToSupabase(selectedFileUri, isImage);
        } else {
            if (isEditMode) {
                updatePostRecord();
            } else {
                insertPostRecord(null);
            }
        }
    }

    // A bare "https://" clears the link that the caller has just set from the field.
    private boolean validateExternalLink() {
        String link = etExternalLink.getText().toString().trim();
        if (link.equals("https://")) {
            postData.setExternalLink(null);
            return true;
        }

        String content = link.replace("https://", "").trim();
        if (!content.isEmpty() && !content.contains(".")) {
            layoutExternalLink.setError("Invalid URL");
            return false;
        }

        layoutExternalLink.setError(null);
        return true;
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " a, ,b ," gives [a, b]. Empty
     * input sets no tags and still succeeds; five tags pass and six fail.
     */
    private boolean setTagsFromInput() {
        String tagsStr = etTags.getText().toString().trim();
        if (!tagsStr.isEmpty()) {
            String[] tags = tagsStr.split(",");
            List<String> tagList = new ArrayList<>();
            for (String t : tags) if (!t.trim().isEmpty()) tagList.add(t.trim());

            if (tagList.size() > 5) {
                layoutTags.setError("Maximum 5 tags allowed");
                return false;
            }
            postData.setTags(tagList);
        }
        layoutTags.setError(null);
        return true;
    }

    /**
     * Prepares the attachment on a background thread and uploads it under a timestamped name. The
     * upload callback then writes the record for images and plain files, or moves on to the PDF
     * preview step for PDFs. Images are fully decoded, rotated by EXIF orientation, scaled so the
     * longer side is at most 1280 px, and re-encoded as JPEG at quality 85; other files are read
     * whole into memory.
     */
    private void uploadFileToSupabase(Uri uri, boolean isImage) {
        String token = tokenManager.getAccessToken();
        if (token == null) {
            showCustomToast("User not authenticated");
            hideLoading();
            return;
        }

        new Thread(() -> {
            try (java.io.InputStream inputStream = getContentResolver().openInputStream(uri)) {
                String fileName;
                byte[] data;
                String mimeType;

                // The resolver can return a null stream; the upload is then abandoned. hideLoading
                // posts to the UI thread itself, so calling it from this worker thread is allowed.
                if (inputStream == null) {
                    runOnUiThread(() -> {
                        showCustomToast("Failed to open file");
                    });
                    hideLoading();
                    return;
                }

                if (isImage) {
                    // ================= IMAGE =================
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // A full decode with default options; the bounds read in handleSelectedFile is
                    // not reused.
                    Bitmap original = BitmapFactory.decodeStream(inputStream, null, options);

                    if (original == null) {
                        runOnUiThread(() -> {
                            hideLoading();
                            showCustomToast("Failed to decode image");
                        });
                        return;
                    }

                    // Read EXIF
                    java.io.InputStream exifInputStream = getContentResolver().openInputStream(uri);
                    ExifInterface exif = new ExifInterface(exifInputStream);
                    // The default 0 is ORIENTATION_UNDEFINED, which rotateBitmap treats like
                    // normal orientation.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    exifInputStream.close();

                    Bitmap rotatedBitmap = rotateBitmap(original, orientation);

                    // Resize (1280px)
                    int maxSize = 1280;
                    int width = rotatedBitmap.getWidth();
                    int height = rotatedBitmap.getHeight();

                    // A 4000x3000 image gives ratio 1.333, so it becomes 1280x960; 3000x4000 gives
                    // 0.75 and becomes 960x1280. A square 2000x2000 has ratio 1, takes the else
                    // branch and becomes 1280x1280. Images within 1280 px on both sides keep their
                    // size.
                    float ratio = (float) width / height;

                    if (width > maxSize || height > maxSize) {
                        if (ratio > 1) {
                            width = maxSize;
                            height = (int) (width / ratio);
                        } else {
                            height = maxSize;
                            width = (int) (height * ratio);
                        }
                    }

                    Bitmap resized = Bitmap.createScaledBitmap(rotatedBitmap, width, height, true);

                    // Compress JPEG (85)
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The output is always JPEG, so any transparency is lost; the MIME type and
                    // the extension below are set to match.
                    resized.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    data = baos.toByteArray();

                    mimeType = "image/jpeg";
                } else {
                    // ================= NON-IMAGE =================
                    data = getBytes(inputStream);
                    mimeType = getContentResolver().getType(uri);
                    if (mimeType == null) mimeType = "application/octet-stream";
                }

                inputStream.close();

                // The extension follows the MIME type, so image/jpeg gives jpg and application/pdf
                // gives pdf; unknown types get bin.
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension == null) extension = "bin";

                // The same name string is reused in the callback to build the public URL.
                fileName = "file_" + System.currentTimeMillis() + "." + extension;

                // ================= UPLOAD =================
                RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType), data);

                SupabaseStorageApi storageApi = RetrofitClient.getStorageApi();

                Call<ResponseBody> uploadCall = storageApi.uploadFile(
                        SUPABASE_KEY,
                        "Bearer " + token,
                        mimeType,
                        BUCKET_NAME,
                        fileName,
                        requestBody
                );
                // A copy the callback can capture, since mimeType is assigned in two branches.
                String finalMimeType = mimeType;
                // On Android, Retrofit delivers this callback on the main thread, so postData and
                // the views can be touched here.
                uploadCall.enqueue(new Callback<>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call,
                                           @NonNull Response<ResponseBody> response) {

                        if (response.isSuccessful()) {
                            // Built from the base URL, the public object path, the bucket and the
                            // uploaded name, not read from the response.
                            String fileUrl = BASE_URL + "storage/v1/object/public/" + BUCKET_NAME + "/" + fileName;

                            boolean isStudyMaterial = "study_material".equals(postData.getCategory());

                            // An uploaded image serves as both the file and the preview.
                            if (isImage) {
                                postData.setPostPreviewUrl(fileUrl);
                                postData.setFileUrl(fileUrl);
                                if (isEditMode) updatePostRecord(); else insertPostRecord(fileUrl);
                            } else {
                                // PDFs get a rendered preview before the record is written; other
                                // files are inserted straight away.
                                if (finalMimeType != null && finalMimeType.contains("pdf")) {
                                    // Generate PDF preview if possible
                                    generateAndUploadPdfPreview(uri, fileUrl);
                                } else {
                                    insertPostRecord(fileUrl);
                                }
                            }
                        } else {
                            // The error body is only logged. The user sees a generic message and
                            // can submit again, because hideLoading re-enables the button.
                            runOnUiThread(() -> {
                                hideLoading();
                                try {
                                    if (response.errorBody() != null) {
                                        android.util.Log.e("SUPABASE_UPLOAD_ERROR", response.errorBody().string());
                                    }
                                } catch (Exception ignored) {
                                }
                                showCustomToast("Upload failed");
                            });
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call,
                                          @NonNull Throwable t) {

                        runOnUiThread(() -> {
                            hideLoading();
                            showCustomToast("Network error: " + t.getMessage());
                        });
                    }
                });

            } catch (IOException e) {
                // Any read, decode or EXIF failure ends up here on the worker thread, so the UI
                // work is posted back.
                runOnUiThread(() -> {
                    hideLoading();
                    showCustomToast("Error processing file");
                });
            }
        }).start();
    }

    /**
     * Renders the first PDF page at twice its point size onto white, uploads it as a PNG, then
     * writes the record. The preview is optional: a failed preview upload or a network error still
     * saves the post without one, and a render failure closes what it opened and inserts the post
     * with only the file URL.
     */
    private void generateAndUploadPdfPreview(Uri pdfUri, String originalFileUrl) {
        new Thread(() -> {
            ParcelFileDescriptor fd = null;
            PdfRenderer renderer = null;
            PdfRenderer.Page page = null;
            try {
                fd = getContentResolver().openFileDescriptor(pdfUri, "r");
                if (fd == null) {
                    // Without a descriptor no preview is made, and the insert is posted to the UI
                    // thread with just the file URL.
                    runOnUiThread(() -> insertPostRecord(originalFileUrl));
                    return;
                }

                renderer = new PdfRenderer(fd);
                page = renderer.openPage(0);

                // Page sizes are in points, so a 612x792 page gives a 1224x1584 bitmap; the matrix
                // scales the page content by the same factor of 2.
                int width = page.getWidth() * 2;
                int height = page.getHeight() * 2;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                // The bitmap starts transparent, so it is filled white first; otherwise areas with
                // no background would stay transparent in the PNG.
                canvas.drawColor(Color.WHITE);

                Matrix matrix = new Matrix();
                matrix.postScale(2.0f, 2.0f);
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality value.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] previewData = baos.toByteArray();

                // Closed as page, then renderer, then descriptor; PdfRenderer throws if it is
                // closed while a page is still open.
                page.close();
                renderer.close();
                fd.close();

                String previewFileName = "preview_" + System.currentTimeMillis() + ".png";
                RequestBody previewRequestBody = RequestBody.create(MediaType.parse("image/png"), previewData);

                SupabaseStorageApi storageApi = RetrofitClient.getStorageApi();
                String token = tokenManager.getAccessToken();
                Call<ResponseBody> uploadCall = storageApi.uploadFile(
                        SUPABASE_KEY,
                        "Bearer " + token,
                        "image/png",
                        BUCKET_NAME,
                        previewFileName,
                        previewRequestBody
                );

                uploadCall.enqueue(new Callback<>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            String previewUrl = BASE_URL + "storage/v1/object/public/" + BUCKET_NAME + "/" + previewFileName;
                            // If the preview upload fails, postPreviewUrl keeps its previous value
                            // and the post is saved anyway.
                            postData.setPostPreviewUrl(previewUrl);
                        }
                        if (isEditMode) updatePostRecord(); else insertPostRecord(originalFileUrl);
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (isEditMode) updatePostRecord(); else insertPostRecord(originalFileUrl);
                    }
                });

            } catch (Exception e) {
                // What a failed render left open is closed in the same order as above.
                try {
                    if (page != null) page.close();
                    if (renderer != null) renderer.close();
                    if (fd != null) fd.close();
                } catch (Exception ignored) {
                }
                // Falls back to inserting with only the original file URL.
                runOnUiThread(() -> insertPostRecord(originalFileUrl));
            }
        }).start();
    }

    /**
     * Sends a partial update for editingPostId. Title, content, link, subject, semester and type
     * are read straight from the views; tags and file URLs come from postData. The status returns
     * to pending_ml, and on success the post is sent to moderation and the screen closes with
     * RESULT_OK.
     */
    private void updatePostRecord() {
        String token = tokenManager.getAccessToken();
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();

        Map<String, Object> updates = new HashMap<>();
        updates.put("status", "pending_ml");
        updates.put("title", etPostTitle.getText().toString().trim());
        updates.put("content", etPostDescription.getText().toString().trim());
        String link = etExternalLink.getText().toString().trim();
        updates.put("external_link", link.equals("https://") ? null : link);

        updates.put("subject", etSubject.getText().toString().trim());
        // Semester and type are included only when a tag is set, so otherwise the update request
        // carries no value for them.
        if (etSemester.getTag() != null) updates.put("semester", Integer.parseInt((String) etSemester.getTag()));
        if (spinnerType.getTag() != null) updates.put("type", spinnerType.getTag());

        updates.put("tags", postData.getTags());
        updates.put("file_url", postData.getFileUrl());
        updates.put("post_preview_url", postData.getPostPreviewUrl());

        dbApi.updatePost(SUPABASE_KEY, "Bearer " + token, "application/json", "eq." + editingPostId, updates).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                hideLoading();
                if (response.isSuccessful()) {
                    // Moderation is fire-and-forget; the screen finishes without waiting for it.
                    moderatePostAsync(editingPostId);
                    showCustomToast("Post updated. Sent for moderation.");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    handleErrorResponse(response);
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                hideLoading();
                showCustomToast("Network error");
            }
        });
    }

    /**
     * Turns a failed response into a toast: bodies that mention row-level security or permission
     * denied get a permission message, anything else a generic one. The error body can be read
     * only once, so it is kept in errorJson for both the check and the log. With no error body
     * nothing is shown.
     */
    private void handleErrorResponse(Response<ResponseBody> response) {
        try {
            if (response.errorBody() != null) {
                String errorJson = response.errorBody().string();
                if (errorJson.contains("new row violates row-level security policy") || errorJson.contains("permission denied")) {
                    showCustomToast("Permission denied: You cannot create this type of post.");
                } else {
                    showCustomToast("Operation failed");
                }
                android.util.Log.e("SupabaseError", errorJson);
            }
        } catch (IOException e) {
            showCustomToast("Operation failed");
        }
    }

    /**
     * Rotates clockwise by the EXIF angle; the 90 and 270 cases swap width and height. Any other
     * orientation value, including the mirrored ones, returns the original bitmap unchanged.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        // The filter flag smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Copies postData into a column map and inserts it with Prefer: return=representation, so the
     * response carries the new row. Polls continue to createPollRecord with the new id; other
     * posts are sent to moderation and the screen closes with RESULT_OK. A success with no rows,
     * or a body that cannot be parsed, still closes the screen, but without moderation.
     */
    private void insertPostRecord(String fileUrl) {
        if (postData == null) {
            hideLoading();
            return;
        }
        // The argument replaces any file URL set earlier; it is null for a post without a file and
        // the original file URL after a PDF preview.
        postData.setFileUrl(fileUrl);

        String token = tokenManager.getAccessToken();

        if (token == null) {
            showCustomToast("User information missing");
            hideLoading();
            return;
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();

        // Create a map for insertion
        Map<String, Object> postMap = new HashMap<>();
        postMap.put("user_id", postData.getUserId());
        postMap.put("title", postData.getTitle());
        postMap.put("content", postData.getContent());
        postMap.put("file_url", postData.getFileUrl());
        postMap.put("department", postData.getDepartment());
        postMap.put("year", postData.getYear());
        postMap.put("subject", postData.getSubject());
        postMap.put("semester", postData.getSemester());
        postMap.put("type", postData.getType());
        postMap.put("status", postData.getStatus());
        postMap.put("post_preview_url", postData.getPostPreviewUrl());
        postMap.put("category", postData.getCategory());
        postMap.put("visibility", postData.getVisibility());
        postMap.put("event_date", postData.getEventDate());
        postMap.put("event_location", postData.getEventLocation());
        postMap.put("external_link", postData.getExternalLink());
        postMap.put("tags", postData.getTags());

        dbApi.insertPost(SUPABASE_KEY, "Bearer " + token, "application/json", "return=representation", postMap).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String responseBody = response.body().string();
                        // Parsed with a new Gson into Post objects; only the id of the first row
                        // is used.
                        java.util.List<Post> insertedPosts = new com.google.gson.Gson().fromJson(responseBody, new com.google.gson.reflect.TypeToken<java.util.List<Post>>(){}.getType());
                        
                        if (insertedPosts != null && !insertedPosts.isEmpty()) {
                            Post insertedPost = insertedPosts.get(0);
                            // For polls the loading overlay stays up until the poll rows have been
                            // written.
                            if ("poll".equals(postData.getCategory())) {
                                createPollRecord(insertedPost.getId());
                            } else {
                                hideLoading();
                                moderatePostAsync(insertedPost.getId());
                                showCustomToast("Post submitted for review.");
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else {
                            // Fallback if no data returned but success is true
                            hideLoading();
                            finish();
                        }
                    } catch (Exception e) {
                        hideLoading();
                        android.util.Log.e("CreatePostActivity", "Error parsing inserted post", e);
                        finish();
                    }
                } else {
                    hideLoading();
                    handleErrorResponse(response);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                hideLoading();
                showCustomToast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Builds a separate Retrofit instance for the poll tables and inserts the poll row linked to
     * postId. It then inserts option rows with positions 0 to 3, using the returned poll id. Every
     * outcome closes the screen, but moderation and RESULT_OK happen only when the options call
     * gets a response.
     */
    private void createPollRecord(String postId) {
        String token = tokenManager.getAccessToken();
        
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(this::runOnUiThread)
                .build();
        PollInsertApi api = retrofit.create(PollInsertApi.class);

        Map<String, Object> pollBody = new HashMap<>();
        pollBody.put("post_id", postId);
        pollBody.put("question", etPollQuestion.getText().toString().trim());
        pollBody.put("created_by", tokenManager.getUserId());

        api.insertPoll(SUPABASE_KEY, "Bearer " + token, "return=representation", pollBody).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<List<PollHelper.Poll>> call, @NonNull Response<List<PollHelper.Poll>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    // The returned row's id links each option to the poll; an empty reply leaves
                    // nothing to link, so the screen just closes.
                    String pollId = response.body().get(0).id;
                    List<Map<String, Object>> options = new ArrayList<>();
                    // Positions follow the field order, so a blank option 3 with a filled option 4
                    // stores positions 0, 1 and 3.
                    addOption(options, pollId, etPollOption1.getText().toString().trim(), 0);
                    addOption(options, pollId, etPollOption2.getText().toString().trim(), 1);
                    if (!etPollOption3.getText().toString().trim().isEmpty()) addOption(options, pollId, etPollOption3.getText().toString().trim(), 2);
                    if (!etPollOption4.getText().toString().trim().isEmpty()) addOption(options, pollId, etPollOption4.getText().toString().trim(), 3);

                    api.insertOptions(SUPABASE_KEY, "Bearer " + token, options).enqueue(new Callback<>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                            hideLoading();
                            moderatePostAsync(postId);
                            showCustomToast("Poll created and submitted for review.");
                            setResult(RESULT_OK);
                            finish();
                        }
                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            hideLoading();
                            finish();
                        }
                    });
                } else {
                    hideLoading();
                    finish();
                }
            }
            @Override
            public void onFailure(@NonNull Call<List<PollHelper.Poll>> call, @NonNull Throwable t) {
                hideLoading();
                finish();
            }
        });
    }

    /**
     * Appends one poll_options row map holding the poll id, the option text and its position.
     */
    private void addOption(List<Map<String, Object>> list, String pollId, String text, int pos) {
        Map<String, Object> opt = new HashMap<>();
        opt.put("poll_id", pollId);
        opt.put("option_text", text);
        opt.put("position", pos);
        list.add(opt);
    }

    /**
     * Retrofit endpoints for the polls and poll_options REST tables. The Prefer header on
     * insertPoll asks for the inserted row back, so its id can be read.
     */
    private interface PollInsertApi {
        @retrofit2.http.POST("rest/v1/polls")
        Call<List<PollHelper.Poll>> insertPoll(@retrofit2.http.Header("apikey") String apiKey, @retrofit2.http.Header("Authorization") String authorization, @retrofit2.http.Header("Prefer") String prefer, @retrofit2.http.Body Map<String, Object> body);
        @retrofit2.http.POST("rest/v1/poll_options")
        Call<ResponseBody> insertOptions(@retrofit2.http.Header("apikey") String apiKey, @retrofit2.http.Header("Authorization") String authorization, @retrofit2.http.Body List<Map<String, Object>> body);
    }

    /**
     * Sends the post's title, content and preview URL to the moderation endpoint, plus the subject
     * for study material or the question and non-blank options for polls. The reply is only
     * logged; nothing waits on it, and the screen may already be finishing when it arrives.
     */
    private void moderatePostAsync(String postId) {
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        
        Map<String, Object> body = new HashMap<>();
        body.put("postId", postId);
        body.put("category", postData.getCategory());
        body.put("title", postData.getTitle());
        body.put("content", postData.getContent());
        body.put("previewUrl", postData.getPostPreviewUrl());
        
        if ("study_material".equals(postData.getCategory())) {
            body.put("subject", postData.getSubject());
        }

        if ("poll".equals(postData.getCategory())) {
            body.put("pollQuestion", etPollQuestion.getText().toString().trim());
            List<String> options = new ArrayList<>();
            options.add(etPollOption1.getText().toString().trim());
            options.add(etPollOption2.getText().toString().trim());
            if (!etPollOption3.getText().toString().trim().isEmpty()) options.add(etPollOption3.getText().toString().trim());
            if (!etPollOption4.getText().toString().trim().isEmpty()) options.add(etPollOption4.getText().toString().trim());
            body.put("pollOptions", options);
        }
        
        dbApi.moderatePost(SUPABASE_KEY, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Non-blocking
                if (response.isSuccessful()) {
                    android.util.Log.d("CreatePostActivity", "Moderation triggered");
                } else {
                    android.util.Log.e("CreatePostActivity", "Moderation failed: " + response.code());
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                android.util.Log.e("CreatePostActivity", "Moderation network error", t);
            }
        });
    }

    /**
     * Copies the stream into memory 1 KB at a time until read returns -1, so the whole file is
     * held at once; a 7 MB PDF becomes a 7 MB array.
     */
    private byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) byteBuffer.write(buffer, 0, len);
        return byteBuffer.toByteArray();
    }

    /**
     * Posted to the UI thread so it can be called from any thread. The post button is disabled
     * while the overlay fades in, which blocks a second submit.
     */
    private void showLoading() {
        runOnUiThread(() -> {
            postButton.setEnabled(false);
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.animate().alpha(1f).setDuration(200).start();
        });
    }

    /**
     * Re-enables the post button at once, and hides the overlay only after it has faded out.
     */
    private void hideLoading() {
        runOnUiThread(() -> {
            postButton.setEnabled(true);
            loadingOverlay.animate().alpha(0f).setDuration(200).withEndAction(() -> loadingOverlay.setVisibility(View.GONE)).start();
        });
    }

    /**
     * Uses the provider's DISPLAY_NAME for content Uris and the last path segment otherwise, so
     * /sdcard/Download/notes.pdf gives notes.pdf. Returns null when the cursor has no row or no
     * name column.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) result = cursor.getString(index);
                }
            }
        } else {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Inflates the custom toast layout and shows it for the long duration, centred and shifted 800
     * px down.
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
}
