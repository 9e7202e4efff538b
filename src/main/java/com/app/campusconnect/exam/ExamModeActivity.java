/*
 * Shows the subjects of one exam as cards, with the user's mastery percentage in the header. The
 * department, semester and exam type come from the launching intent. onCreate connects the
 * ExamViewModel's loading, error, subject and mastery LiveData to the views, then requests the
 * subject list. onResume reloads the exam's content each time the screen returns to the front. A
 * card opens SubjectDetailActivity with the same three exam keys plus the chosen subject.
 */
package com.app.campusconnect.exam;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;

import java.util.List;

/**
 * Exam mode: the subjects of one department, semester and exam type, with the user's mastery
 * over that exam's content. A subject card opens SubjectDetailActivity.
 */
public class ExamModeActivity extends AppCompatActivity {

    private ExamViewModel viewModel;
    private String department, examType;
    private int semester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_mode);

        department = getIntent().getStringExtra("department");
        // A missing "semester" extra falls back to semester 1, so the header and every query then
        // use semester 1.
        semester = getIntent().getIntExtra("semester", 1);
        examType = getIntent().getStringExtra("exam_type");

        RecyclerView rvSubjects = findViewById(R.id.rvSubjects);
        TextView tvNoSubjects = findViewById(R.id.tvNoSubjects);
        TextView tvExamStatus = findViewById(R.id.tvExamStatus);
        View mainLoader = findViewById(R.id.mainLoader);
        ((TextView) findViewById(R.id.tvExamHeaderTitle)).setText(examType + " · Semester " + semester);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        rvSubjects.setLayoutManager(new LinearLayoutManager(this));

        // The ViewModel is scoped to this activity and outlives configuration changes; the
        // observers below are attached again on each onCreate.
        viewModel = new ViewModelProvider(this).get(ExamViewModel.class);
        viewModel.getIsLoading().observe(this, loading -> mainLoader.setVisibility(loading ? View.VISIBLE : View.GONE));
        viewModel.getErrorMessage().observe(this, error -> {
            // A null error is ignored, so clearing the message shows no empty toast.
            if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        });
        viewModel.getSubjects().observe(this, subjects -> {
            tvNoSubjects.setVisibility(subjects.isEmpty() ? View.VISIBLE : View.GONE);
            // Each emitted list gets a fresh adapter rather than an update to the old one; an
            // empty list shows the "no subjects" text over an empty list.
            rvSubjects.setAdapter(new SubjectAdapter(subjects));
        });
        viewModel.getMasteryPercentage().observe(this, mastery -> tvExamStatus.setText("Mastery " + mastery + "%"));

        // Runs on every onCreate, so the subject list is requested again after the activity is
        // recreated.
        viewModel.loadSubjects(department, semester, examType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null subject loads the whole exam, so mastery covers every subject; it is refreshed
        // on return from a subject.
        viewModel.loadSubjectContent(department, semester, examType, null);
    }

    /**
     * Passes all three exam keys along, so the detail screen works on the same exam this list came
     * from.
     */
    private void openSubject(String subject) {
        Intent intent = new Intent(this, SubjectDetailActivity.class);
        intent.putExtra("subject_name", subject);
        intent.putExtra("department", department);
        intent.putExtra("semester", semester);
        intent.putExtra("exam_type", examType);
        startActivity(intent);
    }

    /** One card per subject. */
    private class SubjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> subjects;

        SubjectAdapter(List<String> subjects) {
            this.subjects = subjects;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used; it
            // caches no views, and the name view is looked up on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_subject_card, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String subject = subjects.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tvSubjectName)).setText(subject);
            // The listener is replaced on every bind and captures this row's subject, so recycled
            // views never open the subject of a previous row.
            holder.itemView.setOnClickListener(v -> openSubject(subject));
        }

        @Override
        public int getItemCount() {
            return subjects.size();
        }
    }
}
