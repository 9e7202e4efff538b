/*
 * Exercises LostFoundActivity, its report form and its contact sheet on posts written straight
 * into lost_found_posts, checking both the rows shown and the stored columns. post() stores a row
 * with whatever moderation status it is given, so each test decides which posts the public tabs
 * may show; pending rows stand for hidden ones. Owner tests go through openWithOwnPost, which
 * records the id in ownPostId for later reads via stored(). Row views are taken from the first
 * list row only, each async load or write is awaited with until, and settle is used where a late
 * answer must be shown not to land.
 */
package com.app.campusconnect.main;

import static com.app.campusconnect.main.ListSteps.assertUploaded;
import static com.app.campusconnect.testutil.StandIn.pickImage;
import static com.app.campusconnect.main.ListSteps.rows;
import static com.app.campusconnect.testutil.StandIn.settle;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.main.ListSteps.texts;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.campusconnect.R;
import com.app.campusconnect.auth.LoginActivity;
import com.app.campusconnect.testutil.StandIn;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 47, 48, 50, 51 and 52: Lost & Found against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class LostFoundActivityTest {

    /**
     * Id of the post made by openWithOwnPost; only tests that call it read this field.
     */
    private String ownPostId;

    @Before
    public void resetStandIn() {
        StandIn.reset();
    }

    /** Stores a post as the moderation stand-in leaves it; returns its id. */
    private static String post(String userId, String type, String title, boolean urgent, String moderation) {
        // The moderation argument goes straight into moderation_status, so a test can store
        // approved or pending rows, and the generated id is returned.
        return (String) StandIn.rows("INSERT INTO lost_found_posts (user_id, post_type, title, is_urgent, moderation_status)"
                + " VALUES (?, ?, ?, ?, ?) RETURNING id", userId, type, title, urgent, moderation).get(0).get("id");
    }

    private static Map<String, Object> stored(String id) {
        // Reads the full stored row, so checks can see columns the list does not show, such as
        // is_deleted.
        return StandIn.rows("SELECT * FROM lost_found_posts WHERE id = ?", id).get(0);
    }

    /** Opened as the feed's Lost & Found card opens it: no extras. */
    private static LostFoundActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LostFoundActivity.class);
        return Robolectric.buildActivity(LostFoundActivity.class, intent).setup().get();
    }

    private static View rowView(LostFoundActivity a, int id) {
        // Looks only at the first list row, which must already be laid out.
        return rows(a, R.id.recyclerView).get(0).itemView.findViewById(id);
    }

    /** The contact sheet's view once it is shown. */
    private static View sheet(LostFoundActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("ContactBottomSheet");
        // Returns null until a fragment tagged ContactBottomSheet exists, and also while it has no
        // view.
        return f == null ? null : f.getView();
    }

    /** Signs a user in and opens the list showing one approved post of theirs, whose id goes to ownPostId. */
    private LostFoundActivity openWithOwnPost(String type, String title) {
        // The post is approved and belongs to the signed-in user, so it shows in the default list
        // together with its owner buttons.
        ownPostId = post(signedIn("asha@campus.test", "Asha Rao").id, type, title, false, "approved");
        LostFoundActivity a = open();
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList(title)));
        return a;
    }

    /** Confirms the resolve/delete dialog the row's button opened. */
    private static void confirm() {
        // The same btn_delete confirms both resolving and deleting.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
    }

    @Test
    public void tabsShowApprovedPostsOfEachKind() {
        String poster = StandIn.signUp("ravi@campus.test", "secret123", "Ravi Kumar", "student").id;
        post(poster, "lost", "Lost keys", false, "approved");
        post(poster, "found", "Found wallet", false, "approved");
        post(poster, "found", "Found umbrella", false, "pending");
        // Lost laptop is the only urgent post, and Found umbrella stays pending.
        post(poster, "lost", "Lost laptop", true, "approved");

        LostFoundActivity a = open();
        // The default tab lists approved posts of both kinds: the urgent Lost laptop first, then
        // Found wallet ahead of the earlier-stored Lost keys. The pending umbrella is left out.
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Lost laptop", "Found wallet", "Lost keys")));
        a.findViewById(R.id.tab_lost).performClick();
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Lost laptop", "Lost keys")));
        a.findViewById(R.id.tab_found).performClick();
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Found wallet")));
        // Found rows carry the FOUND tag, and the urgent row shows its urgent badge.
        assertEquals("FOUND", ((TextView) rowView(a, R.id.tvTag)).getText().toString());
        a.findViewById(R.id.tab_urgent).performClick();
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Lost laptop")));
        assertEquals(View.VISIBLE, rowView(a, R.id.tvUrgent).getVisibility());
    }

    @Test
    public void lateAnswerOfAnEarlierTabDoesNotReplaceMyReports() throws Exception {
        String poster = StandIn.signUp("ravi@campus.test", "secret123", "Ravi Kumar", "student").id;
        post(poster, "lost", "Lost keys", false, "approved");
        // Ravi's pending phone and Asha's pending charger are hidden from the first list, which
        // shows only Lost keys.
        post(poster, "lost", "Lost phone", false, "pending");
        // Asha is the signed-in user, so My Reports must show her post even though it is pending.
        post(signedIn("asha@campus.test", "Asha Rao").id, "found", "Found charger", false, "pending");
        LostFoundActivity a = open();
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Lost keys")));
        settle();

        // The Lost tab's answer joins the authors' profiles, so it waits until My Reports has answered.
        try (AutoCloseable profiles = StandIn.lock("profiles")) {
            // Lost is tapped first and My Reports second, so the older request answers last.
            a.findViewById(R.id.tab_lost).performClick();
            a.findViewById(R.id.tab_my_reports).performClick();
            until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Found charger")));
        }
        // Once the lock is released, the Lost answer arrives late, and the list must still show
        // only My Reports' row.
        settle();
        assertEquals(Arrays.asList("Found charger"), texts(a, R.id.recyclerView, R.id.tvTitle));
    }

    @Test
    public void postAgeCountsMicrosecondsAsAFraction() {
        String id = post(StandIn.signUp("ravi@campus.test", "secret123", "Ravi Kumar", "student").id, "lost", "Lost keys", false, "approved");
        // created_at is a whole second 20 min 30 s back plus 0.999999 s, so the post is just over
        // 20m29s old and reads 20m ago. If the six-digit fraction were read as 999999
        // milliseconds, created_at would move about 16.7 minutes later and the row would read 3m
        // ago.
        StandIn.exec("UPDATE lost_found_posts SET created_at = date_trunc('second', now()) - interval '20 minutes 30 seconds'"
                + " + interval '0.999999 seconds' WHERE id = ?", id);
        LostFoundActivity a = open();
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Lost keys")));
        assertEquals("20m ago", ((TextView) rowView(a, R.id.tvTimeAgo)).getText().toString());
    }

    @Test
    public void reportedLostItemIsStoredAndListedAfterModeration() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        LostFoundActivity list = open();
        // The report button starts CreateLostFoundActivity, and that Intent is replayed to build
        // the form.
        list.findViewById(R.id.btnReportHeader).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateLostFoundActivity.class.getName(), intent.getComponent().getClassName());

        CreateLostFoundActivity report = Robolectric.buildActivity(CreateLostFoundActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.etTitle)).setText("Blue water bottle");
        ((EditText) report.findViewById(R.id.etLocation)).setText("Library, 2nd floor");
        ((EditText) report.findViewById(R.id.etRewardAmount)).setText("200");
        ((EditText) report.findViewById(R.id.etContactPhone)).setText("+91 98765 43210");
        // Only the call box is ticked, so allow_call is stored true and allow_whatsapp false.
        report.findViewById(R.id.cbAllowCall).performClick();
        report.findViewById(R.id.btnGallery).performClick();
        // pickImage returns a size in bytes, which assertUploaded compares with the length of the
        // stored object.
        long imageSize = pickImage(report);
        report.findViewById(R.id.btnSubmitHeader).performClick();
        until(report::isFinishing);

        // image_urls is a SQL array, and [1] is its first element.
        Map<String, Object> row = StandIn.rows("SELECT *, image_urls[1] AS url FROM lost_found_posts WHERE user_id = ?", me.id).get(0);
        assertEquals("lost", row.get("post_type"));
        assertEquals("Blue water bottle", row.get("title"));
        assertEquals("Library, 2nd floor", row.get("location_name"));
        // The reward typed as 200 is stored as the integer 200.
        assertEquals(200, row.get("reward_amount"));
        assertEquals(true, row.get("allow_call"));
        assertEquals(false, row.get("allow_whatsapp"));
        assertEquals("approved", row.get("moderation_status"));
        // The first image URL must be a public lost_found object of the picked size.
        assertUploaded("lost_found", (String) row.get("url"), imageSize);

        // The list does not reload on return; switching to the Lost tab does.
        list.findViewById(R.id.tab_lost).performClick();
        until(() -> texts(list, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Blue water bottle")));
        // The row shows the status in capitals and the reward with the rupee sign.
        assertEquals("APPROVED", ((TextView) rowView(list, R.id.tvPostStatus)).getText().toString());
        assertEquals("Reward: ₹200", ((TextView) rowView(list, R.id.tvReward)).getText().toString());
    }

    @Test
    public void ownerMarksPostResolved() {
        LostFoundActivity a = openWithOwnPost("lost", "Lost ID card");
        rowView(a, R.id.btnResolve).performClick();
        confirm();

        // is_resolved is awaited first, and status and resolved_at must be set alongside it.
        until(() -> Boolean.TRUE.equals(stored(ownPostId).get("is_resolved")));
        assertEquals("resolved", stored(ownPostId).get("status"));
        assertNotNull(stored(ownPostId).get("resolved_at"));
        // The resolve button's own text becomes Resolved, and the button is disabled.
        until(() -> texts(a, R.id.recyclerView, R.id.btnResolve).equals(Arrays.asList("Resolved")));
        assertFalse(rowView(a, R.id.btnResolve).isEnabled());
    }

    @Test
    public void ownerDeletesPostSoftly() {
        LostFoundActivity a = openWithOwnPost("found", "Found earphones");
        rowView(a, R.id.btnDelete).performClick();
        confirm();

        // After deletion the row leaves the list and the empty state shows, but the stored row
        // remains with is_deleted true and its title intact.
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_state_layout).getVisibility());
        assertEquals(true, stored(ownPostId).get("is_deleted"));
        assertEquals("Found earphones", stored(ownPostId).get("title"));
    }

    @Test
    public void contactSheetOffersAllowedChannelsAndCountsContact() {
        String poster = StandIn.signUp("ravi@campus.test", "secret123", "Ravi Kumar", "student").id;
        String id = post(poster, "found", "Found wallet", false, "approved");
        // Of the channels only allow_call is set. contact_email is filled in, yet the email button
        // is still expected to be hidden.
        StandIn.exec("UPDATE lost_found_posts SET allow_contact = true, allow_call = true, contact_phone = '+91 98765 43210',"
                + " contact_email = 'ravi@campus.test', contact_notes = 'Ask at the hostel desk' WHERE id = ?", id);
        signedIn("asha@campus.test", "Asha Rao");

        LostFoundActivity a = open();
        until(() -> texts(a, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Found wallet")));
        rowView(a, R.id.btnContact).performClick();
        until(() -> sheet(a) != null);
        View sheet = sheet(a);

        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btnCall).getVisibility());
        for (int hidden : new int[]{R.id.btnWhatsApp, R.id.btnEmail, R.id.btnTelegram}) {
            assertEquals(View.GONE, sheet.findViewById(hidden).getVisibility());
        }
        assertEquals("Ask at the hostel desk", ((TextView) sheet.findViewById(R.id.tvContactNotes)).getText().toString());

        // Call starts ACTION_DIAL with the number kept as stored, spaces included.
        sheet.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+91 98765 43210", dial.getData().toString());
        // The contact is counted on the stored post, raising contact_count to 1.
        until(() -> Integer.valueOf(1).equals(stored(id).get("contact_count")));
    }

    @Test
    public void guestTappingReportGetsSignInPrompt() {
        LostFoundActivity a = open();
        a.findViewById(R.id.btnReportHeader).performClick();

        // A guest's report tap starts nothing. It shows a dialog whose btn_login leads to
        // LoginActivity.
        assertNull(shadowOf(a).getNextStartedActivity());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
