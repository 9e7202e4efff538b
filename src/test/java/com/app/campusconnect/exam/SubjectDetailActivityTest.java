/*
 * Exercises SubjectDetailActivity for one subject of a midterm exam. setUp seeds three Unit 1
 * items under topic Arrays (a two-option MCQ, a theory question and a case study), one Unit 2 note
 * and one note in another subject; each test then opens the screen as the subject card does. Tests
 * select unit tabs, click inside items, and poll with until for both the view state and the
 * exam_progress rows written. The percentage is the share of the subject's four items that have
 * progress, so each step adds 25%. Row helpers read only laid-out holders, which the tall screen
 * makes sure of.
 */
package com.app.campusconnect.exam;

import static com.app.campusconnect.testutil.StandIn.until;
import static com.app.campusconnect.exam.ExamModeActivityTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.campusconnect.R;
import com.app.campusconnect.exam.adapter.ExamAdapter;
import com.app.campusconnect.exam.model.ExamContent;
import com.app.campusconnect.testutil.StandIn;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 58-59: a subject's units, topics and items, progress from interactions, completion and reset. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that all of a topic's items are laid out at once.
@Config(qualifiers = "w360dp-h1400dp")
public class SubjectDetailActivityTest {

    /**
     * Every seeded item except otherSubject belongs to this subject.
     */
    private static final String SUBJECT = "Data Structures";

    private Application app;
    private StandIn.User alice;
    /**
     * Ids of the seeded items, used to look up their progress rows.
     */
    private String mcq, theory, caseStudy, note, otherSubject;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        StandIn.reset();
        alice = StandIn.signedIn("alice@campus.test", "Alice Roy");

        mcq = content("bca", 4, "midterm", SUBJECT, "Unit 1", "Arrays", "mcq", "Where does an array index start?", 1);
        // Options and the correct answer are JSON; the correct answer "0" is the first of the two
        // options and is worth 2 marks.
        StandIn.exec("UPDATE exam_content SET options = ?::jsonb, correct_answer = ?::jsonb, marks = 2,"
                + " explanation = 'Offsets start at zero.' WHERE id = ?", "[\"0\", \"1\"]", "\"0\"", mcq);
        // The theory question's stored type is question; its expected answer is what the
        // show-answer button reveals.
        theory = content("bca", 4, "midterm", SUBJECT, "Unit 1", "Arrays", "question", "Explain binary search", 2);
        StandIn.exec("UPDATE exam_content SET expected_answer = 'Halve the sorted range each step.' WHERE id = ?", theory);
        caseStudy = content("bca", 4, "midterm", SUBJECT, "Unit 1", "Arrays", "case", "Library shelves", 3);
        note = content("bca", 4, "midterm", SUBJECT, "Unit 2", "Trees", "note", "BST basics", 4);
        // Same exam, another subject: it must never appear here and must survive a reset.
        otherSubject = content("bca", 4, "midterm", "Operating Systems", "Unit 1", "Processes", "note", "Processes", 5);
    }

    /** Started as ExamModeActivity's subject card does. */
    private SubjectDetailActivity start() {
        Intent intent = new Intent(app, SubjectDetailActivity.class).putExtra("subject_name", SUBJECT)
                .putExtra("department", "bca").putExtra("semester", 4).putExtra("exam_type", "midterm");
        return Robolectric.buildActivity(SubjectDetailActivity.class, intent).setup().get();
    }

    private static View item(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Null while the row is not laid out, which the until conditions use to wait for a rebind.
        return holder == null ? null : holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<Map<String, Object>> progress(String contentId) {
        return StandIn.rows("SELECT * FROM exam_progress WHERE content_id = ?", contentId);
    }

    @Test
    public void showsUnitsThenTopicsThenTheTopicsItems() {
        SubjectDetailActivity activity = start();
        TabLayout units = activity.findViewById(R.id.unitTabLayout);
        TabLayout topics = activity.findViewById(R.id.topicTabLayout);
        RecyclerView rv = activity.findViewById(R.id.rvExamContent);
        // Unit 1 is shown first; a holder at position 2 means all three of its items are bound.
        until(() -> units.getTabCount() == 2 && rv.getAdapter().getItemCount() == 3 && item(rv, 2) != null);

        assertEquals(SUBJECT, ((TextView) activity.findViewById(R.id.tvSubjectTitle)).getText().toString());
        assertEquals("Unit 1", units.getTabAt(0).getText());
        assertEquals("Unit 2", units.getTabAt(1).getText());
        assertEquals(1, topics.getTabCount());
        assertEquals("Arrays", topics.getTabAt(0).getText());
        assertEquals("Where does an array index start?", text(item(rv, 0), R.id.tvQuestion));
        // One option view for each of the MCQ's two options.
        assertEquals(2, ((ViewGroup) item(rv, 0).findViewById(R.id.optionsContainer)).getChildCount());
        assertEquals("Explain binary search", text(item(rv, 1), R.id.tvQuestion));
        assertEquals("Library shelves", text(item(rv, 2), R.id.tvCaseTitle));

        // Selecting Unit 2 replaces both the topic tabs and the items.
        units.getTabAt(1).select();
        until(() -> "Trees".equals(String.valueOf(topics.getTabAt(0).getText()))
                && rv.getAdapter().getItemCount() == 1 && item(rv, 0) != null);
        assertEquals("BST basics", text(item(rv, 0), R.id.tvNoteTitle));
    }

    @Test
    public void answeringViewingAndSubmittingStoreProgress() {
        SubjectDetailActivity activity = start();
        RecyclerView rv = activity.findViewById(R.id.rvExamContent);
        TextView percent = activity.findViewById(R.id.tvProgressText);
        // Nothing answered yet, so the percentage starts at 0%.
        until(() -> rv.getAdapter().getItemCount() == 3 && item(rv, 2) != null && "0%".equals(percent.getText().toString()));

        // Answer the MCQ with the right option.
        ((ViewGroup) item(rv, 0).findViewById(R.id.optionsContainer)).getChildAt(0).performClick();
        // Also waits for item 0 to be rebound after the answer.
        until(() -> progress(mcq).size() == 1 && "25%".equals(percent.getText().toString()) && item(rv, 0) != null);
        Map<String, Object> answered = progress(mcq).get(0);
        // The right answer earns its full 2 marks, and the chosen option's text is stored as
        // last_answer.
        assertEquals(true, answered.get("is_correct"));
        assertEquals(2, answered.get("score"));
        assertEquals("0", answered.get("last_answer"));
        // The explanation opens once an answer has been given.
        assertEquals(View.VISIBLE, item(rv, 0).findViewById(R.id.explanationContainer).getVisibility());

        // View the theory question's solution.
        item(rv, 1).findViewById(R.id.btnShowAnswer).performClick();
        // Viewing the solution counts as progress: 2 of 4 items gives 50%.
        until(() -> progress(theory).size() == 1 && "50%".equals(percent.getText().toString()) && item(rv, 1) != null);
        assertEquals(true, progress(theory).get(0).get("is_viewed"));
        assertEquals("Halve the sorted range each step.", text(item(rv, 1), R.id.tvAnswer));

        // Submit the case study.
        ((EditText) item(rv, 2).findViewById(R.id.etSolution)).setText("Index shelves by call number.");
        item(rv, 2).findViewById(R.id.btnSubmitCase).performClick();
        // Submitting the case makes 3 of 4 items, or 75%.
        until(() -> progress(caseStudy).size() == 1 && "75%".equals(percent.getText().toString()));
        assertEquals("Index shelves by call number.", progress(caseStudy).get(0).get("last_answer"));
        // The progress bar has to match the text.
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.examProgressBar)).getProgress());
    }

    @Test
    public void atFullProgressTheDialogOffersResetWhichClearsTheSubject() {
        // Same subject and topic under the endterm exam: it must not count here and must survive
        // the reset.
        String endTerm = content("bca", 4, "endterm", SUBJECT, "Unit 1", "Arrays", "note", "Arrays again", 6);
        // Rows as upsert_exam_progress writes them, with the content's exam.
        for (String id : new String[]{mcq, theory, caseStudy, note, otherSubject, endTerm}) {
            // Each progress row copies its content row's exam fields, so the reset's filter on
            // subject and exam type has real values to match.
            StandIn.exec("INSERT INTO exam_progress (user_id, content_id, department, semester, subject, exam_type,"
                    + " is_completed, is_viewed) SELECT ?, id, department, semester, subject, exam_type, true, true"
                    + " FROM exam_content WHERE id = ?", alice.id, id);
        }

        SubjectDetailActivity activity = start();
        TextView percent = activity.findViewById(R.id.tvProgressText);
        // At 100% a dialog appears; the test waits for both the text and the dialog.
        until(() -> "100%".equals(percent.getText().toString()) && ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btnResetProgress).performClick();
        until(() -> "0%".equals(percent.getText().toString()));
        // Every midterm row of this subject is removed.
        assertEquals(0, StandIn.rows("SELECT 1 FROM exam_progress WHERE subject = ? AND exam_type = 'midterm'", SUBJECT).size());
        // Reset clears only this subject of this exam.
        assertEquals(1, progress(otherSubject).size());
        assertEquals(1, progress(endTerm).size());
    }

    @Test
    public void switchingUnitsShowsTheLastSelectedUnitWithABlankAnswerField() {
        // Gives Unit 2 a case item too, so both units have an answer field.
        content("bca", 4, "midterm", SUBJECT, "Unit 2", "Trees", "case", "Hospital queues", 7);
        SubjectDetailActivity activity = start();
        TabLayout units = activity.findViewById(R.id.unitTabLayout);
        RecyclerView rv = activity.findViewById(R.id.rvExamContent);
        until(() -> rv.getAdapter().getItemCount() == 3 && item(rv, 2) != null);
        // Lets pending transitions finish before typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A draft typed in Unit 1's case does not follow into Unit 2's case.
        ((EditText) item(rv, 2).findViewById(R.id.etSolution)).setText("Index shelves by call number.");
        units.getTabAt(1).select();
        // Unit 2 now holds the note and the new case, with the case at position 1.
        until(() -> rv.getAdapter().getItemCount() == 2 && item(rv, 1) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Hospital queues", text(item(rv, 1), R.id.tvCaseTitle));
        assertEquals("", text(item(rv, 1), R.id.etSolution));

        // Back to Unit 1 and at once to Unit 2 again, while the first slide still runs.
        units.getTabAt(0).select();
        units.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(() -> item(rv, 0) != null);
        // The screen settles on Unit 2, the last tab selected, even though the first slide was
        // still running.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("BST basics", text(item(rv, 0), R.id.tvNoteTitle));
    }

    @Test
    public void aVideoWithAPlainLinkPlaysTheLinkItself() {
        // A direct link to a file, not a page to embed.
        String url = "http://127.0.0.1:54321/storage/v1/object/public/exam/sorting.mp4";
        // Put in a new Unit 3, which adds a third unit tab.
        StandIn.exec("UPDATE exam_content SET video_url = ? WHERE id = ?", url,
                content("bca", 4, "midterm", SUBJECT, "Unit 3", "Sorting", "video", "Merge sort", 7));
        SubjectDetailActivity activity = start();
        TabLayout units = activity.findViewById(R.id.unitTabLayout);
        RecyclerView rv = activity.findViewById(R.id.rvExamContent);
        until(() -> units.getTabCount() == 3);
        units.getTabAt(2).select();
        until(() -> rv.getAdapter().getItemCount() == 1 && item(rv, 0) != null
                && item(rv, 0).findViewById(R.id.videoContainer) != null);

        // Clicking the container shows a WebView, which must load the stored link unchanged.
        item(rv, 0).findViewById(R.id.videoContainer).performClick();
        // The row is rebound after the click, so the holder is looked up again.
        until(() -> item(rv, 0) != null);
        WebView web = item(rv, 0).findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anOpenedAlternativeCanBeOpenedAgainAfterHidingIt() {
        RecyclerView rv = start().findViewById(R.id.rvExamContent);
        // No such group comes from the subject's rows yet, so the list gets one directly.
        ExamContent a = new ExamContent(), b = new ExamContent();
        a.type = b.type = "question";
        ExamAdapter groups = new ExamAdapter(null);
        rv.setAdapter(groups);
        // One list entry holding a group of two question alternatives.
        groups.setItems(new ArrayList<>(Arrays.asList(Arrays.asList(a, b))));
        until(() -> item(rv, 0) != null);

        // Open the first alternative, then hide it again.
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) item(rv, 0).findViewById(R.id.questionsContainer)).getChildAt(0)
                    .findViewById(R.id.btnShowAnswer).performClick();
            // Each click rebinds the row, so the next lookup waits for it.
            until(() -> item(rv, 0) != null);
        }
        ViewGroup group = item(rv, 0).findViewById(R.id.questionsContainer);
        // After opening and hiding, the first alternative's button is enabled again, while the
        // second alternative's stays disabled.
        assertTrue(group.getChildAt(0).findViewById(R.id.btnShowAnswer).isEnabled());
        assertFalse(group.getChildAt(1).findViewById(R.id.btnShowAnswer).isEnabled());
    }
}
