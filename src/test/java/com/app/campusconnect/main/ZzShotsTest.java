package com.app.campusconnect.main;

import static com.app.campusconnect.main.ListSteps.signedIn;
import static com.app.campusconnect.main.ListSteps.until;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import com.app.campusconnect.R;
import com.app.campusconnect.search.SearchActivity;
import com.app.campusconnect.testutil.StandIn;
import com.app.campusconnect.ui.activity.AboutCampusConnectActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzShotsTest {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    static <T extends Activity> T open(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
    }
    @Test
    public void shots() throws Exception {
        StandIn.reset();
        StandIn.User me = signedIn("mei@campus.test", "Mei Quill");
        StandIn.exec("UPDATE profiles SET department = 'CSE', year = 2, contribution_points = 20, contributor_level = 'gold' WHERE id = ?::uuid", me.id);
        StandIn.User z = StandIn.signUp("z@campus.test", "secret123", "Zara Quill", "student");
        StandIn.exec("UPDATE profiles SET department = 'ECE', year = 3, contribution_points = 50 WHERE id = ?::uuid", z.id);
        StandIn.exec("INSERT INTO posts (user_id, title, content) VALUES (?, 'Quill pens for exams', 'Which ones last?')", z.id);
        StandIn.exec("INSERT INTO folders (name) VALUES ('CSE'), ('ECE')");
        SearchActivity s = open(SearchActivity.class);
        ((EditText) s.findViewById(R.id.search_edit_text)).setText("quill");
        until(() -> ((androidx.recyclerview.widget.RecyclerView) s.findViewById(R.id.search_results_rv)).getChildCount() >= 4);
        shot(s, "search-preview");
        s.findViewById(R.id.search_icon).performClick();
        for (int i = 0; i < 20; i++) until(() -> true);
        shot(s, "search-tabs");
        KnowledgeHubActivity h = open(KnowledgeHubActivity.class);
        until(() -> ((androidx.recyclerview.widget.RecyclerView) h.findViewById(R.id.rv_knowledge_hub)).getChildCount() == 2);
        shot(h, "hub");
        UploadResourceActivity u = open(UploadResourceActivity.class);
        until(() -> !u.findViewById(R.id.loading_overlay).isShown());
        shot(u, "upload");
        LeaderboardActivity l = open(LeaderboardActivity.class);
        for (int i = 0; i < 20; i++) until(() -> true);
        shot(l, "leaderboard");
        shot(open(AboutCampusConnectActivity.class), "about");
    }
}
