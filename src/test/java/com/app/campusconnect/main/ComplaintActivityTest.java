/*
 * Exercises ComplaintActivity and ComplaintViewModel: filing complaints through the report dialog
 * with an optional picked image, listing them under the default, My, Resolved and Urgent tabs,
 * refusing short titles, and toggling upvotes. Results are checked against the complaints and
 * complaint_upvotes tables. One test gives the view model a ComplaintRepository that holds each
 * page request, so the test can answer them out of order and check that a refresh discards a page
 * requested before it. The tall screen keeps every row of these short lists laid out for the row
 * helpers.
 */
package com.app.campusconnect.main;

import static com.app.campusconnect.main.ListSteps.assertUploaded;
import static com.app.campusconnect.testutil.StandIn.pickImage;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.main.ListSteps.texts;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.app.campusconnect.R;
import com.app.campusconnect.model.Complaint;
import com.app.campusconnect.model.ComplaintsBundle;
import com.app.campusconnect.repository.ComplaintRepository;
import com.app.campusconnect.testutil.StandIn;
import com.app.campusconnect.viewmodel.ComplaintViewModel;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Callback;
import retrofit2.Response;

/** Jobs 54 and 55: filing, browsing and upvoting complaints against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ComplaintActivityTest {

    @Before
    public void resetStandIn() {
        // Cleared before each test, so counts and list contents start from empty tables.
        StandIn.reset();
    }

    private static String complaint(String userId, String title, String priority, String status) {
        // Every seeded complaint has the same description and the Hostel category; the generated
        // id is returned.
        return (String) StandIn.rows("INSERT INTO complaints (user_id, title, description, category, priority, status)"
                + " VALUES (?, ?, 'Needs fixing soon', 'Hostel', ?, ?) RETURNING id", userId, title, priority, status).get(0).get("id");
    }

    /** Started as the system starts the declared, exported activity: an explicit intent with no extras. */
    private static ComplaintActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplaintActivity.class);
        try {
            // Fails the test unless the manifest declares the activity exported.
            assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing manifest entry becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(ComplaintActivity.class, intent).setup().get();
    }

    private static Dialog fillForm(ComplaintActivity a, String title) {
        a.findViewById(R.id.btnReportHeader).performClick();
        // Takes the dialog the report button just showed; the dropdowns are set with filtering
        // off, so no suggestion list opens over the form.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.etTitle)).setText(title);
        ((EditText) form.findViewById(R.id.etDescription)).setText("The ceiling fan stopped working");
        ((MaterialAutoCompleteTextView) form.findViewById(R.id.autoCategory)).setText("Hostel", false);
        ((MaterialAutoCompleteTextView) form.findViewById(R.id.autoPriority)).setText("High", false);
        return form;
    }

    @Test
    public void filedComplaintWithImageIsStoredAndListedInAllAndMy() {
        // Another user's complaint already exists, so the default tab and the My tab differ.
        String other = StandIn.signUp("ravi@campus.test", "secret123", "Ravi Kumar", "student").id;
        complaint(other, "Canteen queue too long", "low", "submitted");
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        ComplaintActivity a = open();
        until(() -> texts(a, R.id.rvComplaints, R.id.tvTitle).equals(Arrays.asList("Canteen queue too long")));

        Dialog form = fillForm(a, "Broken fan in room 12");
        form.findViewById(R.id.btnUpload).performClick();
        // Answers the picker opened by the upload button; the returned size is compared with the
        // stored upload later.
        long imageSize = pickImage(a);
        form.findViewById(R.id.btnSubmit).performClick();

        // The new complaint is listed above the older one.
        until(() -> texts(a, R.id.rvComplaints, R.id.tvTitle).equals(Arrays.asList("Broken fan in room 12", "Canteen queue too long")));
        Map<String, Object> row = StandIn.rows("SELECT * FROM complaints WHERE user_id = ?", me.id).get(0);
        // High chosen in the form is stored in lower case.
        assertEquals("high", row.get("priority"));
        assertEquals("Hostel", row.get("category"));
        // The attachment has to be uploaded under complaints with the same byte size as the picked
        // image.
        assertUploaded("complaints", (String) row.get("attachment_url"), imageSize);

        a.findViewById(R.id.tab_my).performClick();
        until(() -> texts(a, R.id.rvComplaints, R.id.tvTitle).equals(Arrays.asList("Broken fan in room 12")));
        // The My tab keeps only the signed-in user's complaint, shown under that user's name.
        assertEquals(Arrays.asList("Asha Rao"), texts(a, R.id.rvComplaints, R.id.tvUserName));
    }

    @Test
    public void imagePickedInADismissedFormIsNotAttachedToTheNextOne() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        ComplaintActivity a = open();
        Dialog dropped = fillForm(a, "Broken window pane");
        dropped.findViewById(R.id.btnUpload).performClick();
        pickImage(a);
        // The form is cancelled after the image is picked; the second form never opens the picker.
        dropped.cancel();

        fillForm(a, "Broken fan in room 12").findViewById(R.id.btnSubmit).performClick();
        until(() -> texts(a, R.id.rvComplaints, R.id.tvTitle).equals(Arrays.asList("Broken fan in room 12")));
        // The complaint from the second form has no attachment.
        assertNull(StandIn.rows("SELECT attachment_url FROM complaints WHERE user_id = ?", me.id).get(0).get("attachment_url"));
    }

    @Test
    public void refreshDropsTheAnswerOfAPageRequestedBeforeIt() {
        // Each request's callback and cursor are kept in call order instead of being sent.
        List<Callback<ComplaintsBundle>> answers = new ArrayList<>();
        List<String> cursors = new ArrayList<>();
        ComplaintViewModel vm = new ComplaintViewModel(new ComplaintRepository("key") {
            @Override
            public void getComplaintsBundle(String auth, String user, String cursor, String category, String status,
                                            String department, String sort, Callback<ComplaintsBundle> callback) {
                answers.add(callback);
                cursors.add(cursor);
            }
        });
        // The last argument true asks for a fresh first page; it is answered with 20 items.
        vm.loadComplaints("Bearer t", null, null, null, null, "latest", true);
        answers.get(0).onResponse(null, Response.success(page("First", 20)));
        // false asks for the next page, which stays unanswered for now.
        vm.loadComplaints("Bearer t", null, null, null, null, "latest", false);
        // A refresh is requested while that page is still pending.
        vm.loadComplaints("Bearer t", null, null, null, null, "latest", true);
        answers.get(2).onResponse(null, Response.success(page("Fresh", 20)));
        // The stale page arrives last and has to be dropped.
        answers.get(1).onResponse(null, Response.success(page("Second", 5)));

        List<String> titles = new ArrayList<>();
        for (Complaint c : vm.getComplaints().getValue()) titles.add(c.getTitle());
        // Appending the stale page would have made 25 items; only the fresh 20 remain.
        assertEquals(20, titles.size());
        assertEquals("Fresh 20", titles.get(19));
        vm.loadComplaints("Bearer t", null, null, null, null, "latest", false);
        // The next page starts from the created_at of Fresh 20, the last item: minute 20 gives
        // 10:20.
        assertEquals("2024-05-01T10:20:00+00:00", cursors.get(cursors.size() - 1));
    }

    /** A bundle of n complaints titled "prefix 1".."prefix n", one minute apart. */
    private static ComplaintsBundle page(String prefix, int n) {
        JsonArray complaints = new JsonArray();
        for (int i = 1; i <= n; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("id", prefix + i);
            c.addProperty("title", prefix + " " + i);
            // i becomes the minute, so item n is created at 10:n, for example 10:05 for the fifth.
            c.addProperty("created_at", String.format("2024-05-01T10:%02d:00+00:00", i));
            complaints.add(c);
        }
        JsonObject bundle = new JsonObject();
        bundle.add("complaints", complaints);
        // Gson maps the JSON onto the model the repository callback delivers.
        return new Gson().fromJson(bundle, ComplaintsBundle.class);
    }

    @Test
    public void titleUnderSixCharactersIsRefused() {
        signedIn("asha@campus.test", "Asha Rao");
        ComplaintActivity a = open();
        // "Fan" has only three characters.
        Dialog form = fillForm(a, "Fan");
        form.findViewById(R.id.btnSubmit).performClick();

        assertEquals("Title too short", ((TextInputLayout) form.findViewById(R.id.tilTitle)).getError().toString());
        assertTrue(form.isShowing());
        // The form stays open and nothing is stored.
        assertEquals(0L, StandIn.rows("SELECT count(*) AS n FROM complaints").get(0).get("n"));
    }

    @Test
    public void upvoteIsAddedAndRemoved() {
        String other = StandIn.signUp("ravi@campus.test", "secret123", "Ravi Kumar", "student").id;
        String id = complaint(other, "Water cooler leaking", "medium", "submitted");
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        // Counts only this user's upvote on this complaint.
        String upvotes = "SELECT count(*) AS n FROM complaint_upvotes WHERE complaint_id = ? AND user_id = ?";

        ComplaintActivity a = open();
        until(() -> texts(a, R.id.rvComplaints, R.id.tvUpvoteCount).equals(Arrays.asList("0")));
        // The first click adds an upvote.
        ListSteps.rows(a, R.id.rvComplaints).get(0).itemView.findViewById(R.id.btnUpvote).performClick();
        until(() -> texts(a, R.id.rvComplaints, R.id.tvUpvoteCount).equals(Arrays.asList("1")));
        assertEquals(1L, StandIn.rows(upvotes, id, me.id).get(0).get("n"));

        // A second click on the same button removes it again.
        ListSteps.rows(a, R.id.rvComplaints).get(0).itemView.findViewById(R.id.btnUpvote).performClick();
        until(() -> texts(a, R.id.rvComplaints, R.id.tvUpvoteCount).equals(Arrays.asList("0")));
        assertEquals(0L, StandIn.rows(upvotes, id, me.id).get(0).get("n"));
    }

    @Test
    public void resolvedTabFiltersAndUrgentTabPutsHighestPriorityFirst() {
        String other = StandIn.signUp("ravi@campus.test", "secret123", "Ravi Kumar", "student").id;
        complaint(other, "Exposed wiring", "critical", "submitted");
        complaint(other, "Broken bench", "medium", "resolved");
        complaint(other, "Leaky tap", "low", "submitted");
        signedIn("asha@campus.test", "Asha Rao");

        ComplaintActivity a = open();
        // The default tab lists the newest first, so the last seeded complaint leads.
        until(() -> texts(a, R.id.rvComplaints, R.id.tvTitle).equals(Arrays.asList("Leaky tap", "Broken bench", "Exposed wiring")));
        a.findViewById(R.id.tab_resolved).performClick();
        // Only the resolved complaint remains.
        until(() -> texts(a, R.id.rvComplaints, R.id.tvTitle).equals(Arrays.asList("Broken bench")));
        a.findViewById(R.id.tab_urgent).performClick();
        // Urgent orders by priority: critical, then medium, then low.
        until(() -> texts(a, R.id.rvComplaints, R.id.tvTitle).equals(Arrays.asList("Exposed wiring", "Broken bench", "Leaky tap")));
    }
}
