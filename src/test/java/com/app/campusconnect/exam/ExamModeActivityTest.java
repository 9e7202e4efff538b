/*
 * Checks that ExamModeActivity, opened with a department, semester and exam type, lists only the
 * active subjects of that exam, shows the user's mastery across them, and opens
 * SubjectDetailActivity with the same three filters. Rows are seeded through the static content
 * helper, which SubjectDetailActivityTest also imports.
 */
package com.app.campusconnect.exam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.campusconnect.R;
import com.app.campusconnect.testutil.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Job 57: exam mode lists the exam's subjects with the user's mastery and opens a subject. */
@RunWith(RobolectricTestRunner.class)
public class ExamModeActivityTest {

    private Application app;
    private StandIn.User alice;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Cleared before the user is signed in, so no content or progress rows from earlier tests
        // are left.
        StandIn.reset();
        alice = StandIn.signedIn("alice@campus.test", "Alice Roy");
    }

    /** Seeds one exam_content row and returns its id. */
    static String content(String dept, int semester, String examType, String subject, String unit, String topic,
                          String type, String title, int order) {
        // RETURNING id hands back the generated id, so callers can attach progress rows or updates
        // to the new item.
        return StandIn.rows("INSERT INTO exam_content (department, semester, exam_type, subject, unit, topic, type, title,"
                + " display_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id",
                dept, semester, examType, subject, unit, topic, type, title, order).get(0).get("id").toString();
    }

    @Test
    public void listsTheExamsSubjectsWithMasteryAndOpensOne() {
        String right = content("bca", 4, "midterm", "Data Structures", "Unit 1", "Arrays", "mcq", "Q1", 1);
        String wrong = content("bca", 4, "midterm", "Data Structures", "Unit 1", "Arrays", "mcq", "Q2", 2);
        content("bca", 4, "midterm", "Operating Systems", "Unit 1", "Processes", "note", "Processes", 3);
        // Same department, but another exam type here and another semester on the next row, so
        // neither subject may appear.
        content("bca", 4, "final", "Compilers", "Unit 1", "Parsing", "note", "Other exam type", 4);
        content("bca", 2, "midterm", "Mathematics", "Unit 1", "Sets", "note", "Other semester", 5);
        // Deactivated straight after insert, leaving Data Structures and Operating Systems as the
        // only qualifying subjects.
        StandIn.exec("UPDATE exam_content SET is_active = false WHERE id = ?",
                content("bca", 4, "midterm", "Retired Subject", "Unit 1", "Old", "note", "Inactive", 6));
        // One right (2 of 2 marks) and one wrong (0 of 2) answer: 50 % mastery.
        StandIn.exec("INSERT INTO exam_progress (user_id, content_id, subject, is_completed, score, max_score) VALUES"
                + " (?, ?, 'Data Structures', true, 2, 2), (?, ?, 'Data Structures', true, 0, 2)", alice.id, right, alice.id, wrong);

        // Started as MainActivity's exam dialog does.
        Intent intent = new Intent(app, ExamModeActivity.class)
                .putExtra("department", "bca").putExtra("semester", 4).putExtra("exam_type", "midterm");
        ExamModeActivity activity = Robolectric.buildActivity(ExamModeActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvSubjects);
        TextView status = activity.findViewById(R.id.tvExamStatus);
        // The adapter, the two subjects and the status text are all polled together, since the
        // test cannot rely on which of them is ready first.
        StandIn.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2
                && "Mastery 50%".equals(status.getText().toString()));
        assertEquals("Data Structures", subjectAt(rv, 0));
        assertEquals("Operating Systems", subjectAt(rv, 1));

        // Clicking the second card has to start the detail screen with that subject and the same
        // filters.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubjectDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Operating Systems", next.getStringExtra("subject_name"));
        assertEquals("bca", next.getStringExtra("department"));
        // The default of 0 makes a missing semester extra fail.
        assertEquals(4, next.getIntExtra("semester", 0));
        assertEquals("midterm", next.getStringExtra("exam_type"));
    }

    private static String subjectAt(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvSubjectName))
                .getText().toString();
    }
}
