/*
 * Runs the Knowledge Hub flows under Robolectric against rows written through StandIn SQL: a tree
 * CSE > Semester 3 > Data Structures > Notes beside a root ECE, with one approved and one
 * pending_ai resource in Notes. Each hub test enters as a user would: it clicks the card
 * FeedAdapter builds, catches the started Intent on host and launches KnowledgeHubActivity with
 * it. Helpers read the list through ListSteps.texts, the breadcrumb through its child TextViews
 * and the upload form through its FolderPicker fragment, waiting on each load with until. feedCard
 * must run before host is read, since it sets that field.
 */
package com.app.campusconnect.main;

import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.main.ListSteps.texts;
import static com.app.campusconnect.testutil.StandIn.settle;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.main.adapter.FeedAdapter;
import com.app.campusconnect.testutil.StandIn;
import com.app.campusconnect.ui.activity.AboutCampusConnectActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 43-45: browsing the Knowledge Hub from the feed card, uploading a resource through the
 * pickers, and the About screen of the card's icon.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeHubActivityTest {

    /**
     * The segment after /file/d/ is what the upload test expects in drive_file_id, and opening
     * Trees notes must hand this same link to ACTION_VIEW.
     */
    private static final String LINK = "https://drive.google.com/file/d/1AbCdEfGhIjKlMnOpQrStUvWxYz012/view";
    private StandIn.User me;
    /**
     * Id of the Notes leaf folder; the seeded resources and a successful upload both land here.
     */
    private String notesId;

    /** The tree department > semester > subject > type, with one approved and one pending resource. */
    @Before
    public void seed() {
        StandIn.reset();
        me = signedIn("asha@campus.test", "Asha Rao");
        // ECE is stored before CSE, yet the root is expected to list CSE then ECE, so the list
        // does not follow insertion order.
        folder("ECE", null);
        // The nested calls build the tree from the root down, and each returned id becomes the
        // next parent.
        String sem = folder("Semester 3", folder("CSE", null));
        notesId = folder("Notes", folder("Data Structures", sem));
        // Draft notes stays pending_ai and must not be listed when Notes is opened.
        StandIn.exec("INSERT INTO resources (title, description, folder_id, drive_link, status) VALUES (?, ?, ?, ?, 'approved'), (?, ?, ?, ?, 'pending_ai')",
                "Trees notes", "Unit 2", notesId, LINK, "Draft notes", "", notesId, LINK);
    }

    @Test
    public void browseFoldersWithBreadcrumbAndBack_thenOpenAnApprovedResource() {
        KnowledgeHubActivity hub = openHubFromFeedCard().get();
        until(() -> texts(hub, R.id.rv_knowledge_hub, R.id.tv_folder_name).equals(Arrays.asList("CSE", "ECE")));
        assertEquals(Arrays.asList("Hub"), crumbs(hub));

        clickRow(hub, 0);
        until(() -> texts(hub, R.id.rv_knowledge_hub, R.id.tv_folder_name).equals(Arrays.asList("Semester 3")));
        // The separator is its own TextView, so one level deep gives three breadcrumb children.
        assertEquals(Arrays.asList("Hub", " > ", "CSE"), crumbs(hub));
        assertEquals("CSE", ((TextView) hub.findViewById(R.id.tv_toolbar_title)).getText().toString());

        // Back from a folder goes one level up and must not finish the activity.
        hub.getOnBackPressedDispatcher().onBackPressed();
        until(() -> texts(hub, R.id.rv_knowledge_hub, R.id.tv_folder_name).equals(Arrays.asList("CSE", "ECE")));
        assertEquals(Arrays.asList("Hub"), crumbs(hub));
        assertFalse(hub.isFinishing());

        openFolders(hub, "CSE", "Semester 3", "Data Structures", "Notes");
        assertEquals(Arrays.asList("Trees notes"), texts(hub, R.id.rv_knowledge_hub, R.id.tv_resource_title));

        clickRow(hub, 0);
        // Tapping the approved resource starts ACTION_VIEW with its drive_link as data.
        Intent view = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());
    }

    @Test
    public void lateAnswerOfAFolderLeftBeforeItLoadedKeepsTheRootList() {
        KnowledgeHubActivity hub = openHubFromFeedCard().get();
        until(() -> texts(hub, R.id.rv_knowledge_hub, R.id.tv_folder_name).equals(Arrays.asList("CSE", "ECE")));
        // Lets the root load finish, so the CSE request below is the only one pending.
        settle();

        clickRow(hub, 0);
        // Back is pressed before CSE's listing arrives. When that answer lands during settle, it
        // must not replace the root rows or add CSE to the breadcrumb.
        hub.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(Arrays.asList("CSE", "ECE"), texts(hub, R.id.rv_knowledge_hub, R.id.tv_folder_name));
        assertEquals(Arrays.asList("Hub"), crumbs(hub));
    }

    @Test
    public void resourceLinkNoAppOpensShowsAMessage() {
        StandIn.exec("UPDATE resources SET drive_link = ? WHERE title = ?", "drive.google.com/file/d/1AbC/view", "Trees notes");
        KnowledgeHubActivity hub = openHubFromFeedCard().get();
        openFolders(hub, "CSE", "Semester 3", "Data Structures", "Notes");

        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the Intent, so the click fails unless something handles this scheme-less link; the hub
        // must show the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(hub, 0);
        assertEquals("Could not open link", toastText());
    }

    @Test
    public void uploadThroughThePickers_refusesALinkWithoutFileId_andListsTheModeratedResource() {
        ActivityController<KnowledgeHubActivity> hubController = openHubFromFeedCard();
        KnowledgeHubActivity hub = hubController.get();
        openFolders(hub, "CSE", "Semester 3", "Data Structures", "Notes");

        hub.findViewById(R.id.btn_upload_nav).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(UploadResourceActivity.class.getName(), intent.getComponent().getClassName());
        // The hub is paused while the form runs, and after resume the final check expects the new
        // resource in its list.
        hubController.pause();
        UploadResourceActivity up = Robolectric.buildActivity(UploadResourceActivity.class, intent).setup().get();
        ((EditText) up.findViewById(R.id.et_title)).setText("Graph notes");
        ((EditText) up.findViewById(R.id.et_description)).setText("BFS and DFS");
        // Fields are picked from department down, with pick waiting for each list to load. The
        // chosen path ends at the Notes folder, whose id must become folder_id.
        pick(up, R.id.et_department, "CSE");
        pick(up, R.id.et_semester, "Semester 3");
        pick(up, R.id.et_subject, "Data Structures");
        pick(up, R.id.et_resource_type, "Notes");

        ((EditText) up.findViewById(R.id.et_drive_link)).setText("https://drive.google.com/drive/my-drive");
        // A Drive URL with no file id is refused before anything is written: it gives a toast and
        // no row.
        up.findViewById(R.id.btnUploadHeader).performClick();
        assertEquals("Invalid Google Drive link", toastText());
        assertTrue(StandIn.rows("SELECT 1 FROM resources WHERE title = ?", "Graph notes").isEmpty());

        ((EditText) up.findViewById(R.id.et_drive_link)).setText(LINK);
        up.findViewById(R.id.btnUploadHeader).performClick();
        until(up::isFinishing);
        assertEquals("Resource uploaded and sent for moderation", toastText());
        Map<String, Object> row = StandIn.rows("SELECT folder_id::text, uploaded_by::text, drive_file_id, status FROM resources WHERE title = ?",
                "Graph notes").get(0);
        assertEquals(notesId, row.get("folder_id"));
        assertEquals(me.id, row.get("uploaded_by"));
        assertEquals("1AbCdEfGhIjKlMnOpQrStUvWxYz012", row.get("drive_file_id"));
        assertEquals("approved", row.get("status"));

        hubController.resume();
        until(() -> texts(hub, R.id.rv_knowledge_hub, R.id.tv_resource_title).contains("Graph notes"));
    }

    @Test
    public void aboutScreenOpensFromTheFeedCardIcon() {
        RecyclerView.ViewHolder card = feedCard();
        card.itemView.findViewById(R.id.ivHubIcon).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AboutCampusConnectActivity.class.getName(), intent.getComponent().getClassName());

        AboutCampusConnectActivity about = Robolectric.buildActivity(AboutCampusConnectActivity.class, intent).setup().get();
        assertTrue(about.findViewById(R.id.btnBack).isShown());
        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());
    }

    // ── Steps ────────────────────────────────────────────────

    private Activity host;

    /** The feed's Knowledge Hub card, as FeedAdapter creates it at row 0. */
    private RecyclerView.ViewHolder feedCard() {
        // A bare Activity hosts the card so its click has a context whose started Intents the
        // shadow records.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedAdapter feed = new FeedAdapter(new ArrayList<>(), null);
        // Even with an empty list, position 0 yields the hub card's view type, and the parent
        // carries host's context for inflation.
        return feed.onCreateViewHolder(new FrameLayout(host), feed.getItemViewType(0));
    }

    private ActivityController<KnowledgeHubActivity> openHubFromFeedCard() {
        feedCard().itemView.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(KnowledgeHubActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the controller rather than the activity, so a test can pause and resume the hub.
        return Robolectric.buildActivity(KnowledgeHubActivity.class, intent).setup();
    }

    private static String folder(String name, String parentId) {
        // The ?::uuid cast lets a null parent_id through for root folders. The id comes back as
        // text so it can feed the next call and be compared with folder_id::text.
        return (String) StandIn.rows("INSERT INTO folders (name, parent_id) VALUES (?, ?::uuid) RETURNING id::text",
                name, parentId).get(0).get("id");
    }

    private static void openFolders(KnowledgeHubActivity hub, String... names) {
        for (String name : names) {
            until(() -> texts(hub, R.id.rv_knowledge_hub, R.id.tv_folder_name).contains(name));
            // Clicks the name at its current index, since the hub decides the row order, not the
            // argument order.
            clickRow(hub, texts(hub, R.id.rv_knowledge_hub, R.id.tv_folder_name).indexOf(name));
            // The shimmer check makes sure the next level has loaded before its name is looked up.
            until(() -> crumbs(hub).contains(name) && !hub.findViewById(R.id.shimmer_layout).isShown());
        }
    }

    private static void clickRow(KnowledgeHubActivity hub, int position) {
        ((RecyclerView) hub.findViewById(R.id.rv_knowledge_hub)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static List<String> crumbs(KnowledgeHubActivity hub) {
        LinearLayout c = hub.findViewById(R.id.breadcrumb_container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < c.getChildCount(); i++) out.add(((TextView) c.getChildAt(i)).getText().toString());
        return out;
    }

    /** Opens the picker of a field once its list has loaded and taps the option. */
    private static void pick(UploadResourceActivity up, int fieldId, String option) {
        // Waits for loading_overlay to hide before tapping the field.
        until(() -> !up.findViewById(R.id.loading_overlay).isShown());
        up.findViewById(fieldId).performClick();
        until(() -> picker(up) != null && picker(up).getView() != null);
        ViewGroup rows = picker(up).getView().findViewById(R.id.optionsContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // There is no break, so every row with a matching label is clicked.
            if (option.equals(((TextView) row.findViewById(R.id.tvOptionText)).getText().toString())) row.performClick();
        }
        // The tap must close the picker and copy the option into the field.
        until(() -> picker(up) == null);
        assertEquals(option, ((EditText) up.findViewById(fieldId)).getText().toString());
    }

    private static Fragment picker(UploadResourceActivity up) {
        return up.getSupportFragmentManager().findFragmentByTag("FolderPicker");
    }

    private static String toastText() {
        // Reads the latest toast's view by R.id.text; if no toast was shown, getLatestToast is
        // null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
