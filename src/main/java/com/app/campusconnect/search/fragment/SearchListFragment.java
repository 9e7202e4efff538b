/*
 * Shows one tab of search results, either users, posts, or posts matched on other columns, chosen
 * by an int passed through the fragment arguments along with the query text. newInstance stores
 * both in a Bundle and onCreate reads them back. onViewCreated wires the RecyclerView to a
 * SearchAdapter and then starts performSearch, which sends one Retrofit request and turns each
 * returned item into a SearchResult for the adapter while switching the progress bar and
 * empty-state text. Taps on results come back through the adapter listener and open the profile or
 * post detail screen by id.
 */
package com.app.campusconnect.search.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.search.SearchAdapter;
import com.app.campusconnect.search.SearchResult;
import com.app.campusconnect.search.SearchViewModel;
import com.app.campusconnect.utils.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchListFragment extends Fragment implements SearchAdapter.OnSearchResultClickListener {
    private static final String ARG_TYPE = "type";
    private static final String ARG_QUERY = "query";
    /**
     * Sent as the first argument of both database calls below, beside the bearer header.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
    
    /**
     * Tab selectors for newInstance; any value other than TYPE_USERS and TYPE_POSTS takes the
     * subject, department and type path in performSearch, just like TYPE_OTHER.
     */
    public static final int TYPE_USERS = 0;
    public static final int TYPE_POSTS = 1;
    public static final int TYPE_OTHER = 2;
    
    private int type;
    private String query;
    private SearchAdapter adapter;
    private ProgressBar progressBar;
    private TextView tvEmptyState;

    /**
     * Passing type and query through a Bundle, not fields, lets the system recreate the fragment
     * with the same values.
     */
    public static SearchListFragment newInstance(int type, String query) {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type keeps its default 0, which is TYPE_USERS, and query stays null.
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE);
            query = getArguments().getString(ARG_QUERY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        tvEmptyState = view.findViewById(R.id.tvEmptyState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        adapter = new SearchAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Called only after progressBar, tvEmptyState and adapter are assigned, because
        // performSearch and its callbacks use all three.
        performSearch();
    }

    private void performSearch() {
        // Each search starts in the loading state and hides the empty-state text until a reply
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        tvEmptyState.setVisibility(View.GONE);

        com.app.campusconnect.utils.TokenManager tm = new com.app.campusconnect.utils.TokenManager(requireContext());
        // The header value is the stored access token after the "Bearer " prefix.
        String auth = "Bearer " + tm.getAccessToken();
        
        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();

        // Users are matched on the device, while the other two types let the server do the
        // matching.
        if (type == TYPE_USERS) {
            // Fetch profiles with avatar_url and filter by name on the client
            api.getUserProfiles(SUPABASE_KEY, auth, "id,name,department,year,avatar_url")
                    .enqueue(new Callback<List<UserProfile>>() {
                @Override
                public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                    progressBar.setVisibility(View.GONE);
                    List<UserProfile> profiles = response.body();
                    List<SearchResult> results = new ArrayList<>();
                    if (profiles != null) {
                        for (UserProfile p : profiles) {
                            // The match is a case-insensitive substring test, so the query "ab"
                            // keeps any name containing "AB", "Ab" or "ab". Profiles with a null
                            // name are dropped.
                            if (p.getName() != null && p.getName().toLowerCase().contains(query.toLowerCase())) {
                                results.add(new SearchResult(p));
                            }
                        }
                    }
                    // In Retrofit a non-2xx reply has a null body, so it ends here with an empty
                    // list and the empty-state text.
                    adapter.submitList(results);
                    if (results.isEmpty()) tvEmptyState.setVisibility(View.VISIBLE);
                }
                @Override
                public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                    // On a network failure the list keeps whatever it last showed, and only the
                    // empty-state text appears.
                    progressBar.setVisibility(View.GONE);
                    tvEmptyState.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Search in Posts or Other
            Map<String, String> filters = new HashMap<>();
            String filter;
            // Quoted as in the preview, so commas, parentheses or periods in the query stay text.
            String pattern = SearchViewModel.quoteFilterValue("*" + query + "*");
            if (type == TYPE_POSTS) {
                // %1$s reuses the single argument in every slot. With the query "math", the filter
                // becomes title.ilike."*math*",content.ilike."*math*", where * is the ilike
                // wildcard.
                filter = String.format("title.ilike.%1$s,content.ilike.%1$s", pattern);
            } else {
                // For any type other than users and posts, a post matches when its subject,
                // department or type contains the query.
                filter = String.format("subject.ilike.%1$s,department.ilike.%1$s,type.ilike.%1$s", pattern);
            }
            // PostgREST reads an "or" parameter as a parenthesised, comma-separated list of
            // conditions and keeps rows that meet any one of them.
            filters.put("or", "(" + filter + ")");
            
            // Join with profiles to get the author's name and avatar
            String select = "*,profiles:user_id(name,avatar_url)";
            
            // "created_at.desc" orders the posts newest first. The filters map carries the "or"
            // condition built above.
            api.getPosts(SUPABASE_KEY, auth, select, "created_at.desc", filters)
                    .enqueue(new Callback<List<Post>>() {
                @Override
                public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                    progressBar.setVisibility(View.GONE);
                    List<Post> posts = response.body();
                    List<SearchResult> results = new ArrayList<>();
                    if (posts != null) {
                        for (Post p : posts) {
                            // No filtering happens on the device here, because the server already
                            // applied the pattern.
                            results.add(new SearchResult(p));
                        }
                    }
                    adapter.submitList(results);
                    if (results.isEmpty()) tvEmptyState.setVisibility(View.VISIBLE);
                }
                @Override
                public void onFailure(Call<List<Post>> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    tvEmptyState.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onUserClick(UserProfile user) {
        Intent intent = new Intent(getContext(), UserProfileActivity.class);
        intent.putExtra("user_id", user.getId());
        startActivity(intent);
    }

    @Override
    public void onPostClick(Post post) {
        // Only the id travels, under the key "post_id".
        Intent intent = new Intent(getContext(), PostDetailActivity.class);
        intent.putExtra("post_id", post.getId());
        startActivity(intent);
    }
}
