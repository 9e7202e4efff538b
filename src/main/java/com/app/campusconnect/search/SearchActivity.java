/*
 * Runs the search screen in two modes that share one text field. Every edit shows a live preview
 * list, fed by SearchViewModel's searchResults. Pressing the keyboard action or the search icon
 * swaps the preview for a tabbed pager, with one page for each kind of result. showPreview
 * switches which views are visible, and showResults rebuilds the pager for the trimmed query on
 * every submit. The activity is also the click listener for result rows and turns a tapped user or
 * post into an intent for its detail screen.
 */
package com.app.campusconnect.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.app.campusconnect.R;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.search.fragment.SearchListFragment;
import com.app.campusconnect.utils.TokenManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Search screen opened from the feed's search bar. Typing shows a preview of matching users and
 * posts (SearchViewModel); submitting the query shows its full results in tabs, one
 * SearchListFragment each. A user row opens that profile and a post row that post.
 */
public class SearchActivity extends AppCompatActivity implements SearchAdapter.OnSearchResultClickListener {

    /** In the order of SearchListFragment's TYPE_USERS, TYPE_POSTS and TYPE_OTHER. */
    private static final String[] TABS = {"Users", "Posts", "Other"};

    private EditText etSearch;
    private TextView tvPlaceholder;
    private RecyclerView rvPreview;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Null until the first query is submitted; it is kept so that the previous mediator can be
     * detached before a new adapter is installed.
     */
    private TabLayoutMediator tabMediator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        etSearch = findViewById(R.id.search_edit_text);
        tvPlaceholder = findViewById(R.id.initial_search_placeholder);
        rvPreview = findViewById(R.id.search_results_rv);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        SearchAdapter previewAdapter = new SearchAdapter(this);
        rvPreview.setLayoutManager(new LinearLayoutManager(this));
        rvPreview.setAdapter(previewAdapter);

        // SearchViewModel takes the token in its constructor, so the provider needs a factory.
        String token = new TokenManager(this).getAccessToken();
        // The factory ignores modelClass and always returns a SearchViewModel, matching the class
        // passed to get. The provider keeps that instance across recreation, so the factory runs
        // only when no instance exists yet, and the token read at that moment is the one the view
        // model keeps.
        SearchViewModel viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new SearchViewModel(token);
            }
        }).get(SearchViewModel.class);

        viewModel.searchResults.observe(this, results -> {
            previewAdapter.submitList(results);
            // The placeholder text comes from the field's current text, not from the query that
            // produced these results: an empty field shows the initial prompt, and anything else
            // shows "No results for" that text.
            String query = etSearch.getText().toString().trim();
            tvPlaceholder.setText(query.isEmpty() ? "Search for people and posts" : "No results for \"" + query + "\"");
            // The placeholder shows only when the list is empty; for example, the query "abc" with
            // zero results shows No results for "abc".
            tvPlaceholder.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, even one made after full results were shown, switches back to preview
                // mode and hides the tabs, then asks for a preview of the raw, untrimmed text.
                showPreview(true);
                viewModel.performSearchPreview(s.toString());
            }
        });
        // Returns true for every editor action, so the event is consumed whatever the action id.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            showResults();
            return true;
        });
        findViewById(R.id.search_icon).setOnClickListener(v -> showResults());
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    /**
     * Passing true shows only the preview list, and false shows only the tabs and pager; callers
     * set the placeholder's visibility themselves.
     */
    private void showPreview(boolean show) {
        rvPreview.setVisibility(show ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /** Replaces the preview with one tab per result kind for the current query. */
    private void showResults() {
        String query = etSearch.getText().toString().trim();
        // A blank or whitespace-only query leaves the current mode unchanged.
        if (query.isEmpty()) return;
        showPreview(false);
        tvPlaceholder.setVisibility(View.GONE);

        // A new adapter drops the previous query's fragments; the mediator is bound to one adapter.
        if (tabMediator != null) tabMediator.detach();
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The query is captured when the adapter is built, so pages recreated later still
                // use the submitted query, not the field's current text. For example, position 1
                // builds the posts list for that query.
                return SearchListFragment.newInstance(position, query);
            }

            @Override
            public int getItemCount() {
                return TABS.length;
            }
        });
        // Created after setAdapter because the mediator reads the pager's adapter when it is
        // attached.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(TABS[position]));
        tabMediator.attach();
    }

    @Override
    public void onUserClick(UserProfile user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // The profile screen receives only the id, under the user_id extra, not the profile
        // object.
        intent.putExtra("user_id", user.getId());
        startActivity(intent);
    }

    @Override
    public void onPostClick(Post post) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        // The detail screen receives only the post id, under the post_id extra.
        intent.putExtra("post_id", post.getId());
        startActivity(intent);
    }
}
