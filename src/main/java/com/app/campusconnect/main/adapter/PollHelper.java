package com.app.campusconnect.main.adapter;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PollHelper implements Serializable {

    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    // Using ConcurrentHashMap for thread-safe operations without manual synchronization
    private static final Map<String, Poll> pollCache = new ConcurrentHashMap<>();
    // The callbacks waiting for each postId's request in flight
    private static final Map<String, List<Callback<List<Poll>>>> inFlightRequests = new ConcurrentHashMap<>();

    /**
     * Cache and requests are keyed by postId, not poll id.
     */
    public static void fetchPoll(String postId, String userId, String auth, Callback<List<Poll>> callback) {
        // Check cache first
        Poll cachedPoll = pollCache.get(postId);
        if (cachedPoll != null) {
            // A cache hit answers synchronously with a null Call, so callbacks must not rely on
            // call.
            callback.onResponse(null, Response.success(Collections.singletonList(cachedPoll)));
            return;
        }

        // Prevent duplicate in-flight requests for the same postId
        List<Callback<List<Poll>>> waiting = inFlightRequests.putIfAbsent(postId,
                new CopyOnWriteArrayList<>(Collections.singletonList(callback)));
        if (waiting != null) {
            // A second caller for a postId already in flight is answered with that request.
            waiting.add(callback);
            return;
        }

        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
        // PostgREST select that embeds the poll's options and a left join of its votes, so polls
        // with no votes still come back. The aliases are the names of the Poll fields.
        String select = "*,options:poll_options(*),votes:poll_votes!left(id,option_id,user_id)";

        api.getPollByPostId(SUPABASE_KEY, auth, "eq." + postId, select)
                .enqueue(new Callback<List<Poll>>() {
                    @Override
                    public void onResponse(Call<List<Poll>> call, Response<List<Poll>> response) {
                        // Removed before the result is checked, so a failed or empty response lets
                        // the next fetch retry.
                        List<Callback<List<Poll>>> callbacks = inFlightRequests.remove(postId);
                        // Only a found poll is cached. An unsuccessful or empty response still
                        // reaches the callers, which check it.
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            Poll poll = response.body().get(0);
                            // The embedded votes give each option its count and the user's own vote.
                            if (poll.options != null && poll.votes != null) {
                                for (PollOption option : poll.options) {
                                    option.vote_count = 0;
                                    for (PollVote vote : poll.votes) {
                                        if (option.id.equals(vote.option_id)) {
                                            option.vote_count++;
                                            option.has_voted |= userId != null && userId.equals(vote.user_id);
                                        }
                                    }
                                }
                                poll.total_votes = poll.votes.size();
                            }
                            pollCache.put(postId, poll);
                        }
                        for (Callback<List<Poll>> c : callbacks) {
                            if (c != null) c.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Poll>> call, Throwable t) {
                        for (Callback<List<Poll>> c : inFlightRequests.remove(postId)) {
                            if (c != null) c.onFailure(call, t);
                        }
                    }
                });
    }

    public static void castVote(String pollId, String optionId, String userId, String auth, Callback<ResponseBody> callback) {
        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
        Map<String, String> body = new HashMap<>(3);
        body.put("poll_id", pollId);
        body.put("option_id", optionId);
        body.put("user_id", userId);
        api.vote(SUPABASE_KEY, auth, body).enqueue(callback);
        // Runs right after enqueue, not on the response, so a fetch made before the vote lands can
        // re-cache old counts.
        clearPollCacheByPollId(pollId);
    }

    public static void removeVote(String pollId, String userId, String auth, Callback<ResponseBody> callback) {
        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
        api.removeVote(SUPABASE_KEY, auth, "eq." + pollId, "eq." + userId).enqueue(callback);
        // Only the poll id is passed in here, and every cached poll is dropped.
        pollCache.clear();
    }

    public static void clearPollCache() {
        pollCache.clear();
    }

    /**
     * Clears the cache for a specific poll ID.
     */
    private static void clearPollCacheByPollId(String pollId) {
        for (Map.Entry<String, Poll> entry : pollCache.entrySet()) {
            Poll p = entry.getValue();
            if (p != null && p.id != null && p.id.equals(pollId)) {
                // Two-argument remove deletes only if the key still maps to this poll. Iteration
                // over a ConcurrentHashMap tolerates concurrent changes. Only the first matching
                // entry is removed.
                pollCache.remove(entry.getKey(), p);
                break;
            }
        }
    }

    public static class Poll implements Serializable {
        public String id, post_id, question, expires_at;
        public int total_votes;
        public List<PollOption> options;
        public List<PollVote> votes;
    }

    public static class PollOption implements Serializable {
        public String id;
        public String option_text;
        public int vote_count;
        public boolean has_voted;
    }

    public static class PollVote implements Serializable {
        public String id;
        public String poll_id, option_id, user_id;
    }
}
