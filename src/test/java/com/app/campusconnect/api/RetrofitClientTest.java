package com.app.campusconnect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.app.campusconnect.main.adapter.PollHelper;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.testutil.StandIn;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The feed bundle the stand-in computes reaches the main thread and parses into Posts, as
 * MainActivity parses it, with author, counts and poll.
 */
@RunWith(RobolectricTestRunner.class)
public class RetrofitClientTest {

    @Test
    public void feedBundleParsesIntoPostsWithAuthorCountsAndPoll() {
        StandIn.reset();
        StandIn.User author = StandIn.signUp("asha@campus.test", "secret123", "Asha Rao", "teacher");
        StandIn.User viewer = StandIn.signUp("vik@campus.test", "secret123", "Vik Sen", "student");
        StandIn.exec("update profiles set teacher_verified = true where id = ?", author.id);
        String postId = UUID.randomUUID().toString();
        String pollId = UUID.randomUUID().toString();
        String yes = UUID.randomUUID().toString();
        StandIn.exec("insert into posts (id, user_id, title, content, category, type, visibility, status)"
                + " values (?, ?, 'Fest on Friday?', 'Vote please', 'poll', 'poll', 'public', 'approved')",
                postId, author.id);
        StandIn.exec("insert into polls (id, post_id, question, created_by) values (?, ?, 'Fest on Friday?', ?)",
                pollId, postId, author.id);
        StandIn.exec("insert into poll_options (id, poll_id, option_text, position) values (?, ?, 'Yes', 0)",
                yes, pollId);
        StandIn.exec("insert into poll_options (poll_id, option_text, position) values (?, 'No', 1)", pollId);
        StandIn.exec("insert into poll_votes (poll_id, option_id, user_id) values (?, ?, ?)",
                pollId, yes, viewer.id);
        StandIn.exec("insert into post_likes (post_id, user_id) values (?, ?)", postId, viewer.id);
        StandIn.exec("insert into comments (post_id, user_id, comment) values (?, ?, 'Yes!')", postId, viewer.id);

        Map<String, String> body = new HashMap<>();
        body.put("user_uuid", viewer.id);
        body.put("p_sort", "latest");
        Object[] bundle = new Object[1];
        boolean[] onMain = new boolean[1];
        RetrofitClient.getDatabaseApi().getFeedBundle("local-anon-key", "Bearer " + viewer.token, body)
                .enqueue(new Callback<Map<String, Object>>() {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                        bundle[0] = response.body();
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        bundle[0] = t;
                    }
                });
        StandIn.waitFor(() -> bundle[0] != null);

        assertTrue(onMain[0]);
        Gson gson = new Gson();
        Map<?, ?> map = (Map<?, ?>) bundle[0];
        List<Post> posts = gson.fromJson(gson.toJson(map.get("posts")), new TypeToken<List<Post>>() {}.getType());
        assertEquals(1, posts.size());
        Post post = posts.get(0);
        assertEquals(postId, post.getId());
        assertEquals("Asha Rao", post.getUserName());
        assertEquals("teacher", post.getUserRole());
        assertTrue(post.isTeacherVerified());
        assertEquals(1, post.getLikeCount());
        assertTrue(post.isLiked());
        assertEquals(0, post.getSaveCount());
        assertEquals(1, post.getCommentCount());
        PollHelper.Poll poll = post.getPoll();
        assertEquals("Fest on Friday?", poll.question);
        assertEquals(1, poll.total_votes);
        assertEquals(2, poll.options.size());
        for (PollHelper.PollOption option : poll.options) {
            assertEquals(yes.equals(option.id), option.has_voted);
            assertEquals(yes.equals(option.id) ? 1 : 0, option.vote_count);
        }
        assertEquals(List.of(postId), map.get("liked_posts"));
    }
}
