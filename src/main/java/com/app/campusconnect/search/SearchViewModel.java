package com.app.campusconnect.search;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds the search preview: up to 5 matching users, then up to 10 matching posts, each group
 * under a section header.
 */
public class SearchViewModel extends ViewModel {

    private final MutableLiveData<List<SearchResult>> _searchResults = new MutableLiveData<>();
    public LiveData<List<SearchResult>> searchResults = _searchResults;

    private final MutableLiveData<Boolean> _isLoading = new MutableLiveData<>(false);
    public LiveData<Boolean> isLoading = _isLoading;

    /** Counts the queries typed, so answers to an earlier one are dropped. */
    private int searchGeneration = 0;

    private final SupabaseDatabaseApi api;
    private final String apiKey;
    private final String authHeader;

    public SearchViewModel(@NonNull String token) {
        this.apiKey = "YOUR_SUPABASE_PUBLISHABLE_KEY";
        this.api = RetrofitClient.getDatabaseApi();
        this.authHeader = "Bearer " + token;
    }

    /**
     * Performs a preview search with limited results.
     */
    public void performSearchPreview(String query) {
        int generation = ++searchGeneration;
        // A null or blank query clears the results without a network call and ends the loading of
        // any earlier query.
        if (query == null || query.trim().isEmpty()) {
            _searchResults.setValue(new ArrayList<>());
            _isLoading.setValue(false);
            return;
        }

        // Cleared when this query's posts request finishes (or by a later blank query), so loading
        // spans both chained requests.
        _isLoading.setValue(true);
        
        // 1. Search Users (Limit 5)
        // Profiles are fetched in full and filtered by name on the client.
        api.getUserProfiles(
                apiKey,
                authHeader,
                "id,name,department,year,avatar_url")
                .enqueue(new Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                        // A non-2xx response has a null body and is treated as no users.
                        List<UserProfile> allUsers = response.body();
                        List<UserProfile> filteredUsers = new ArrayList<>();
                        if (allUsers != null) {
                            for (UserProfile u : allUsers) {
                                // Case-insensitive substring match on name. Keeps the first 5
                                // matches in response order and stops scanning.
                                if (u.getName() != null && u.getName().toLowerCase().contains(query.toLowerCase())) {
                                    filteredUsers.add(u);
                                    if (filteredUsers.size() >= 5) break;
                                }
                            }
                        }
                        
                        // Then fetch Posts
                        searchPostsPreview(query, filteredUsers, generation);
                    }

                    // A failed user request still runs the post search, so posts can show without
                    // users.
                    @Override
                    public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                        // Fallback to empty users, try posts
                        searchPostsPreview(query, new ArrayList<>(), generation);
                    }
                });
    }

    private void searchPostsPreview(String query, List<UserProfile> users, int generation) {
        Map<String, String> filters = new HashMap<>();
        // Search Title, Content, Subject, Department, Type
        String pattern = quoteFilterValue("*" + query + "*");
        // PostgREST or-filter across five columns, where * is the ilike wildcard. Quoting keeps
        // commas or parentheses in the query from splitting the list, e.g. a,b becomes "*a,b*".
        String orQuery = String.format("title.ilike.%1$s,content.ilike.%1$s,subject.ilike.%1$s,department.ilike.%1$s,type.ilike.%1$s", pattern);
        filters.put("or", "(" + orQuery + ")");

        // Embeds the author's name and avatar through the user_id relation.
        String select = "*,profiles:user_id(name,avatar_url)";

        api.getPosts(
                apiKey,
                authHeader,
                select,
                "created_at.desc",
                filters)
                .enqueue(new Callback<List<Post>>() {
                    @Override
                    public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                        if (generation != searchGeneration) return;
                        List<Post> posts = response.body();
                        List<Post> limitedPosts = new ArrayList<>();
                        // Posts arrive newest first (created_at.desc), so the 10 kept are the most
                        // recent matches.
                        if (posts != null) {
                             // Keep at most 10 posts for the preview
                             for(int i=0; i < Math.min(posts.size(), 10); i++) {
                                limitedPosts.add(posts.get(i));
                             }
                        }
                        
                        combineResults(users, limitedPosts);
                        _isLoading.setValue(false);
                    }

                    @Override
                    public void onFailure(Call<List<Post>> call, Throwable t) {
                        if (generation != searchGeneration) return;
                        combineResults(users, new ArrayList<>());
                        _isLoading.setValue(false);
                    }
                });
    }

    /**
     * Backslashes are escaped before quotes; in the reverse order the backslash added for each
     * quote would itself be doubled. Example: say "hi" becomes "say \"hi\"".
     */
    public static String quoteFilterValue(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * A header is added only for a non-empty section. Users precede Posts, and two empty lists
     * give an empty result.
     */
    private void combineResults(List<UserProfile> users, List<Post> posts) {
        List<SearchResult> results = new ArrayList<>();
        
        if (!users.isEmpty()) {
            results.add(new SearchResult("Users"));
            for (UserProfile u : users) results.add(new SearchResult(u));
        }
        
        if (!posts.isEmpty()) {
            results.add(new SearchResult("Posts"));
            for (Post p : posts) results.add(new SearchResult(p));
        }
        
        // setValue, since answers arrive on the main thread: a list posted for a later pass could
        // land after a newer query had already cleared or replaced the results.
        _searchResults.setValue(results);
    }
}
