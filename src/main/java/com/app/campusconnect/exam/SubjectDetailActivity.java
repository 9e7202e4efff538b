/*
 * Shows one subject's exam content in a RecyclerView under two tab rows, units and then topics,
 * driven by ExamViewModel LiveData. onCreate reads the intent extras, wires the views and
 * observers, then starts loadSubjectContent. The first non-empty grouped data builds the unit
 * tabs, selecting a unit rebuilds the topic tabs, and selecting a topic swaps the adapter items
 * with a slide transition; later data only refreshes the visible topic. Taps in the adapter go to
 * updateProgressRpc, and reaching 100% progress shows a completion dialog once, with a flag that
 * survives recreation through saved state.
 */
package com.app.campusconnect.exam;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.exam.adapter.ExamAdapter;
import com.app.campusconnect.exam.model.ExamContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubjectDetailActivity extends AppCompatActivity implements ExamAdapter.OnExamInteractionListener {
    private static final String TAG = "SubjectDetailActivity";
    
    private RecyclerView rvExamContent;
    private ProgressBar mainLoader, examProgressBar;
    private TextView tvSubjectTitle, tvProgressText;
    private TabLayout unitTabLayout, topicTabLayout;
    private MaterialButton btnBack;
    private View unitTabContainer, topicTabContainer;
    private AppBarLayout appBarLayout;
    
    private ExamAdapter adapter;
    private ExamViewModel viewModel;
    private String subjectName, department, examType;
    private int semester;

    /**
     * Unit names in tab order, kept in step with unitTabLayout positions by the tab listeners.
     */
    private List<String> unitList = new ArrayList<>();
    private Map<String, Map<String, List<ExamContent>>> groupedData;
    /**
     * Topic names of the selected unit, in tab order; rebuilt on each unit change.
     */
    private List<String> currentTopicList = new ArrayList<>();
    
    /**
     * -1 means nothing is selected yet, so the first selection is never skipped by the
     * equal-position checks.
     */
    private int lastUnitPosition = -1;
    private int lastTopicPosition = -1;
    /**
     * True from the start of an exit animation until the matching enter animation ends.
     */
    private boolean isAnimating = false;
    private Runnable pendingUpdate;
    private boolean hasShownCompletionDialog = false;
    private Dialog completionDialog;
    private AppBarLayout.OnOffsetChangedListener offsetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under the status bar; setupDynamicPadding adds status-bar padding
        // back as the app bar collapses.
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_subject_detail);

        subjectName = getIntent().getStringExtra("subject_name");
        department = getIntent().getStringExtra("department");
        // Defaults to semester 1 when the extra is missing.
        semester = getIntent().getIntExtra("semester", 1);
        examType = getIntent().getStringExtra("exam_type");
        // A recreated screen does not show again the dialog that was already seen and closed.
        if (savedInstanceState != null) hasShownCompletionDialog = savedInstanceState.getBoolean("completion_shown");

        viewModel = new ViewModelProvider(this).get(ExamViewModel.class);

        initViews();
        setupDynamicPadding();
        observeViewModel();

        viewModel.loadSubjectContent(department, semester, examType, subjectName);
    }

    private void initViews() {
        rvExamContent = findViewById(R.id.rvExamContent);
        mainLoader = findViewById(R.id.mainLoader);
        examProgressBar = findViewById(R.id.examProgressBar);
        tvSubjectTitle = findViewById(R.id.tvSubjectTitle);
        tvProgressText = findViewById(R.id.tvProgressText);
        unitTabLayout = findViewById(R.id.unitTabLayout);
        topicTabLayout = findViewById(R.id.topicTabLayout);
        btnBack = findViewById(R.id.btnBack);
        unitTabContainer = findViewById(R.id.unitTabContainer);
        topicTabContainer = findViewById(R.id.topicTabContainer);
        appBarLayout = findViewById(R.id.appBarLayout);
        
        tvSubjectTitle.setText(subjectName);
        btnBack.setOnClickListener(v -> finish());

        adapter = new ExamAdapter(this);
        rvExamContent.setLayoutManager(new LinearLayoutManager(this));
        rvExamContent.setAdapter(adapter);
        
        unitTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                // Selecting the position already shown does nothing.
                if (lastUnitPosition == pos) return;
                
                Log.d(TAG, "Unit selected: " + unitList.get(pos));
                // The first selection and any move to a higher index count as forward.
                boolean forward = lastUnitPosition == -1 || pos > lastUnitPosition;
                updateTopicsForUnit(unitList.get(pos), forward);
                lastUnitPosition = pos;
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        topicTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                // The selection of the already shown topic is ignored; updateTopicsForUnit resets
                // lastTopicPosition to -1 so the first topic of a new unit is not skipped.
                if (lastTopicPosition == pos) return;
                
                Log.d(TAG, "Topic selected: " + currentTopicList.get(pos));
                // The direction chooses which way the content slides out and in.
                boolean forward = lastTopicPosition == -1 || pos > lastTopicPosition;
                updateContentForTopic(currentTopicList.get(pos), forward);
                lastTopicPosition = pos;
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private void observeViewModel() {
        viewModel.getIsLoading().observe(this, isLoading -> {
            mainLoader.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });

        viewModel.getErrorMessage().observe(this, error -> {
            if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        });

        viewModel.getGroupedContent().observe(this, data -> {
            // Null or empty data is ignored, so the tabs stay as they were.
            if (data == null || data.isEmpty()) return;
            
            // groupedData is null only until the first data arrives, including in a recreated
            // activity, so tabs are built once per activity.
            boolean isFirstLoad = (groupedData == null);
            groupedData = data;
            
            if (isFirstLoad) {
                setupUnitTabs();
            } else {
                // If we are currently viewing a topic, refresh its content
                refreshCurrentContent();
            }
        });

        viewModel.getProgressPercentage().observe(this, progress -> {
            examProgressBar.setProgress(progress);
            // Shows the truncated integer percentage, such as "66%".
            tvProgressText.setText(String.format("%d%%", progress));
            
            // Requires every item completed (see truncation in calculatePercentages). LiveData
            // replays the last value to a new observer, so the flag is kept across recreation.
            if (progress == 100 && !hasShownCompletionDialog) {
                showCompletionDialog();
                hasShownCompletionDialog = true;
            }
        });
    }

    private void showCompletionDialog() {
        // Kept in a field so onDestroy and onSaveInstanceState can check and dismiss it.
        final Dialog dialog = completionDialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_subject_completed);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation_FallDown);
        }

        MaterialButton btnSolve = dialog.findViewById(R.id.btnSolveSample);
        MaterialButton btnReset = dialog.findViewById(R.id.btnResetProgress);
        ImageView ivTrophy = dialog.findViewById(R.id.ivTrophy);

        Animation fallDown = AnimationUtils.loadAnimation(this, R.anim.anim_fall_down);
        final Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
        
        // The trophy falls in first and then switches to the pulse animation when the fall ends.
        ivTrophy.startAnimation(fallDown);
        fallDown.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                ivTrophy.startAnimation(pulse);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });

        btnSolve.setOnClickListener(v -> {
            dialog.dismiss();
            Toast.makeText(this, "Sample papers will be available soon!", Toast.LENGTH_SHORT).show();
        });

        // Clearing the flag lets the dialog appear again if progress returns to 100.
        btnReset.setOnClickListener(v -> {
            dialog.dismiss();
            viewModel.resetProgress();
            hasShownCompletionDialog = false;
            Toast.makeText(this, "Progress reset successfully", Toast.LENGTH_SHORT).show();
        });

        dialog.show();
    }

    /**
     * The first tab added to an empty TabLayout is selected at once and fires onTabSelected, so
     * each name is added to unitList before its tab to keep unitList.get(pos) valid inside the
     * listener.
     */
    private void setupUnitTabs() {
        unitTabLayout.removeAllTabs();
        unitList.clear();
        for (String unit : groupedData.keySet()) {
            unitList.add(unit);
            unitTabLayout.addTab(unitTabLayout.newTab().setText(unit));
        }
    }

    /**
     * Refreshes without animation and only when both a unit and a topic are selected and the
     * positions are still in range; topic tabs are not rebuilt.
     */
    private void refreshCurrentContent() {
        // Simple way to refresh content if tabs are already set up
        if (lastUnitPosition != -1 && lastTopicPosition != -1 && lastUnitPosition < unitList.size()) {
            String unit = unitList.get(lastUnitPosition);
            if (lastTopicPosition < currentTopicList.size()) {
                String topic = currentTopicList.get(lastTopicPosition);
                List<ExamContent> content = groupedData.get(unit).get(topic);
                if (content != null) {
                    // A new list is passed each time, but it holds the same item objects the
                    // ViewModel updates.
                    adapter.setItems(new ArrayList<>(content));
                }
            }
        }
    }

    /**
     * lastTopicPosition is reset before the tabs are added so that the automatic selection of the
     * first topic loads its content.
     */
    private void updateTopicsForUnit(String unitName, boolean forward) {
        Map<String, List<ExamContent>> topics = groupedData.get(unitName);
        topicTabLayout.removeAllTabs();
        currentTopicList.clear();
        lastTopicPosition = -1;
        
        if (topics != null) {
            for (String topic : topics.keySet()) {
                // Added to currentTopicList before its tab for the same reason as in
                // setupUnitTabs.
                currentTopicList.add(topic);
                topicTabLayout.addTab(topicTabLayout.newTab().setText(topic));
            }
        }
        
        // The topic row is shown whenever the unit has at least one topic.
        topicTabContainer.setVisibility(currentTopicList.size() > 1 || !currentTopicList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateContentForTopic(String topicName, boolean forward) {
        String currentUnit = unitList.get(unitTabLayout.getSelectedTabPosition());
        List<ExamContent> content = groupedData.get(currentUnit).get(topicName);
        if (content != null) {
            performTransition(forward, () -> {
                adapter.setItems(new ArrayList<>(content));
            });
        }
    }

    private void setupDynamicPadding() {
        // The status bar height is read on each insets dispatch and captured by a new offset
        // listener.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            // Each dispatch replaces the listener that the last one added.
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
            appBarLayout.addOnOffsetChangedListener(offsetListener = (appBarLayout, verticalOffset) -> {
                float totalScrollRange = appBarLayout.getTotalScrollRange();
                if (totalScrollRange <= 0) return;
                // No top padding until the bar is half collapsed, then padding grows linearly to
                // the full status bar height. Example: range 200, offset -150 gives ratio 0.75 and
                // factor 0.5, so a 24 px bar gives 12 px of padding. A range of 0 or less returns
                // early to avoid dividing by zero.
                float ratio = Math.abs(verticalOffset) / totalScrollRange;
                float triggerFactor = (ratio > 0.5f) ? (ratio - 0.5f) * 2f : 0f;
                unitTabContainer.setPadding(0, (int) (statusBarHeight * triggerFactor), 0, 0);
            });
            return insets;
        });
    }

    /**
     * If a transition is already running, the update is applied at once without animation, and
     * the running exit animation applies this latest update, not its own, when it ends.
     * isAnimating clears only when the enter animation ends.
     */
    private void performTransition(boolean forward, Runnable update) {
        pendingUpdate = update;
        if (isAnimating) { update.run(); return; }
        isAnimating = true;
        int anim = forward ? R.anim.slide_out_left_exam : R.anim.slide_out_right_exam;
        Animation exit = AnimationUtils.loadAnimation(this, anim);
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                // The list is hidden while the items are swapped, then shown again after 50 ms
                // with the enter animation.
                rvExamContent.setVisibility(View.INVISIBLE);
                pendingUpdate.run();
                rvExamContent.postDelayed(() -> {
                    rvExamContent.setVisibility(View.VISIBLE);
                    // Forward slides out to the left and enters from the right; backward is the
                    // mirror image.
                    Animation enter = AnimationUtils.loadAnimation(SubjectDetailActivity.this, forward ? R.anim.slide_in_right_exam : R.anim.slide_in_left_exam);
                    enter.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation a) {}
                        @Override public void onAnimationEnd(Animation a) { isAnimating = false; }
                        @Override public void onAnimationRepeat(Animation a) {}
                    });
                    rvExamContent.startAnimation(enter);
                }, 50);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        rvExamContent.startAnimation(exit);
    }

    @Override
    public void onProgressTriggered(ExamContent content, String lastAnswer) {
        Log.d(TAG, "onProgressTriggered: content=" + content.id + ", type=" + content.type);
        viewModel.updateProgressRpc(content, "view", null);
    }

    @Override
    public void onOptionSelected(ExamContent content, int optionIndex) {
        Log.d(TAG, "onOptionSelected: content=" + content.id + ", index=" + optionIndex);
        // The Integer index also sets selectedOptionIndex on the item in updateProgressRpc.
        viewModel.updateProgressRpc(content, "answer", optionIndex);
    }

    @Override
    public void onCaseSubmitted(ExamContent content, String answer) {
        Log.d(TAG, "onCaseSubmitted: content=" + content.id + ", answer=" + answer);
        // The String answer is stored as last_answer but does not set an option index.
        viewModel.updateProgressRpc(content, "submit", answer);
    }

    @Override public void onProgressChanged() {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A dialog still open is shown again by the recreated screen.
        outState.putBoolean("completion_shown", hasShownCompletionDialog
                && (completionDialog == null || !completionDialog.isShowing()));
    }

    @Override
    protected void onDestroy() {
        // Dismissed so the dialog's window does not outlive the activity.
        if (completionDialog != null) completionDialog.dismiss();
        super.onDestroy();
    }
}
