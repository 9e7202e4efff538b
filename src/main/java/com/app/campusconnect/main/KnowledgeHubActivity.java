/*
 * Shows a tree of shared folders and resources as a drill-down list with breadcrumbs.
 * navigationStack holds the path from the root to the open folder; opening a folder pushes it,
 * back or a breadcrumb pops, and each move rebuilds the breadcrumbs and calls fetchData for the
 * new top. fetchData serves a level from the two in-memory caches when both hold it, otherwise
 * loads folders and, below the root, approved resources from the database API, caching and
 * displaying them only while that level is still shown. Opening a resource or uploading requires a
 * stored access token; without one a sign-up or login dialog appears.
 */
package com.app.campusconnect.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.auth.LoginActivity;
import com.app.campusconnect.auth.SignupActivity;
import com.app.campusconnect.main.adapter.KnowledgeHubAdapter;
import com.app.campusconnect.model.Folder;
import com.app.campusconnect.model.Resource;
import com.app.campusconnect.utils.TokenManager;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KnowledgeHubActivity extends AppCompatActivity implements KnowledgeHubAdapter.OnItemClickListener {

    private RecyclerView rvKnowledgeHub;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout emptyState;
    private KnowledgeHubAdapter adapter;
    /**
     * Bottom is the first folder opened and top is the open folder; an empty stack means the root
     * level is shown.
     */
    private final Stack<Folder> navigationStack = new Stack<>();

    /**
     * Keyed by folder id, with "root" for the top level; a level counts as cached only when both
     * maps hold its key.
     */
    private final Map<String, List<Folder>> folderCache = new HashMap<>();
    private final Map<String, List<Resource>> resourceCache = new HashMap<>();

    /**
     * Sent as the API key header on every request, and as the bearer value when no access token is
     * stored.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    private boolean isGuest;

    private TextView tvToolbarTitle;

    private LinearLayout breadcrumbContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind the system bars; the insets listener below then pads the root's sides and
        // the app bar's top so content is not covered by them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_knowledge_hub);

        View root = findViewById(R.id.knowledge_hub_root);
        final View appBarLayout = findViewById(R.id.app_bar_layout);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, 0);
            appBarLayout.setPadding(0, systemBars.top, 0, 0);
            return insets;
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The toolbar's up button acts like system back: it walks up one folder level before
        // leaving the screen.
        toolbar.setNavigationOnClickListener(v -> handleBackNavigation());

        findViewById(R.id.btn_upload_nav).setOnClickListener(v -> {
            TokenManager tm = new TokenManager(this);
            // A null or empty stored token counts as a guest; onResourceClick applies the same
            // test.
            if (tm.getAccessToken() == null || tm.getAccessToken().isEmpty()) {
                showGuestAuthDialog();
            } else {
                Intent intent = new Intent(KnowledgeHubActivity.this, UploadResourceActivity.class);
                startActivity(intent);
            }
        });

        rvKnowledgeHub = findViewById(R.id.rv_knowledge_hub);
        shimmerLayout = findViewById(R.id.shimmer_layout);
        emptyState = findViewById(R.id.empty_state);
        breadcrumbContainer = findViewById(R.id.breadcrumb_container);
        
        rvKnowledgeHub.setLayoutManager(new LinearLayoutManager(this));
        adapter = new KnowledgeHubAdapter(this);
        rvKnowledgeHub.setAdapter(adapter);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });

        // Starts at the root level with an empty path.
        loadRootFolders();
    }

    private void loadRootFolders() {
        navigationStack.clear();
        tvToolbarTitle.setText("Knowledge Hub");
        updateBreadcrumbs();
        fetchData(null);
    }

    /**
     * On a cache hit the level is displayed at once; otherwise the shimmer is shown, list and
     * empty state are hidden, and the level is loaded. The root level loads folders only and
     * caches an empty resource list, while a child level chains a resource request after its
     * folder request.
     */
    private void fetchData(final String folderId) {
        String cacheKey = (folderId == null) ? "root" : folderId;

        if (folderCache.containsKey(cacheKey) && resourceCache.containsKey(cacheKey)) {
            displayData(folderCache.get(cacheKey), resourceCache.get(cacheKey));
            return;
        }

        showLoading(true);
        emptyState.setVisibility(View.GONE);
        rvKnowledgeHub.setVisibility(View.GONE);

        TokenManager tm = new TokenManager(this);
        isGuest = (tm.getAccessToken() == null || tm.getAccessToken().isEmpty());

        // With no token, the same key used for the API key header is also sent as the bearer
        // value.
        String authHeader = "Bearer " + (tm.getAccessToken() != null ? tm.getAccessToken() : SUPABASE_KEY);
        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();

        Map<String, String> folderFilters = new HashMap<>();
        if (folderId == null) {
            // Filter values take an operator-dot-value form: is.null selects top-level folders and
            // eq.<id> the children of one folder; results come sorted by name ascending.
            folderFilters.put("parent_id", "is.null");
        } else {
            folderFilters.put("parent_id", "eq." + folderId);
        }

        api.getFolders(SUPABASE_KEY, authHeader, folderFilters, "name.asc").enqueue(new Callback<List<Folder>>() {
            @Override
            public void onResponse(Call<List<Folder>> call, Response<List<Folder>> folderResponse) {
                // Each callback checks isShown first, so a reply for a level the user has left is
                // neither cached nor displayed.
                if (!isShown(folderId)) return;
                // Otherwise handleError only stops the shimmer and shows a toast; the list and
                // empty state stay hidden as set above.
                if (folderResponse.isSuccessful() && folderResponse.body() != null) {
                    final List<Folder> folders = folderResponse.body();
                    
                    if (folderId == null) {
                        folderCache.put("root", folders);
                        resourceCache.put("root", new ArrayList<>());
                        displayData(folders, new ArrayList<>());
                    } else {
                        Map<String, String> resourceFilters = new HashMap<>();
                        resourceFilters.put("folder_id", "eq." + folderId);
                        // Only approved resources are listed, newest first.
                        resourceFilters.put("status", "eq.approved");

                        api.getResources(SUPABASE_KEY, authHeader, resourceFilters, "created_at.desc").enqueue(new Callback<List<Resource>>() {
                            @Override
                            public void onResponse(Call<List<Resource>> call, Response<List<Resource>> resourceResponse) {
                                if (!isShown(folderId)) return;
                                // An unsuccessful resource reply still counts as loaded: an empty
                                // list is cached with the folders, so that level shows no
                                // resources until onResume drops its cache.
                                final List<Resource> resources = (resourceResponse.isSuccessful() && resourceResponse.body() != null) 
                                        ? resourceResponse.body() : new ArrayList<>();
                                
                                folderCache.put(folderId, folders);
                                resourceCache.put(folderId, resources);
                                displayData(folders, resources);
                            }

                            @Override
                            public void onFailure(Call<List<Resource>> call, Throwable t) {
                                if (!isShown(folderId)) return;
                                // On failure the folders are still shown with the error, but
                                // nothing is cached, so the next visit refetches.
                                displayData(folders, new ArrayList<>());
                                showCustomToast("Failed to load data");
                            }
                        });
                    }
                } else {
                    handleError();
                }
            }

            @Override
            public void onFailure(Call<List<Folder>> call, Throwable t) {
                if (!isShown(folderId)) return;
                handleError();
            }
        });
    }

    /**
     * Whether folderId (null for the root) is the level now shown. An answer for a level the user
     * has already left is dropped, so it cannot replace the current list.
     */
    private boolean isShown(String folderId) {
        // Compares ids: with path [A, B] only replies for B pass, and a reply for the root (null)
        // passes only when the path is empty.
        return Objects.equals(folderId, navigationStack.isEmpty() ? null : navigationStack.peek().getId());
    }

    /**
     * The shimmer is started only while visible and stopped before it is hidden.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmer();
        } else {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
        }
    }

    private void displayData(List<Folder> folders, List<Resource> resources) {
        showLoading(false);
        // Empty means both lists are null or empty; the adapter then keeps its previous data, only
        // hidden behind the empty state.
        if ((folders == null || folders.isEmpty()) && (resources == null || resources.isEmpty())) {
            emptyState.setVisibility(View.VISIBLE);
            rvKnowledgeHub.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            rvKnowledgeHub.setVisibility(View.VISIBLE);
            adapter.setData(folders, resources);
            // Runs on every display, including cache hits, so each level change replays the
            // fall-down animation.
            runLayoutAnimation();
        }
    }

    private void runLayoutAnimation() {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
        rvKnowledgeHub.setLayoutAnimation(controller);
        rvKnowledgeHub.scheduleLayoutAnimation();
    }

    private void handleError() {
        showLoading(false);
        showCustomToast("Failed to load data");
    }

    private void updateBreadcrumbs() {
        // Rebuilt from scratch each time: a fixed Hub crumb, then one crumb per stack entry from
        // bottom to top, e.g. Hub > Year 1 > Physics.
        breadcrumbContainer.removeAllViews();
        
        addBreadcrumb("Hub", null);
        
        for (int i = 0; i < navigationStack.size(); i++) {
            Folder folder = navigationStack.get(i);
            addBreadcrumb(folder.getName(), folder);
        }
        
        if (!navigationStack.isEmpty()) {
            tvToolbarTitle.setText(navigationStack.peek().getName());
        } else {
            tvToolbarTitle.setText("Knowledge Hub");
        }
    }

    private void addBreadcrumb(String title, Folder folder) {
        // A separator goes before every crumb but the first, since the child count is zero only
        // when the Hub crumb is added.
        if (breadcrumbContainer.getChildCount() > 0) {
            TextView separator = new TextView(this);
            separator.setText(" > ");
            separator.setTextColor(getResources().getColor(R.color.ig_gray));
            breadcrumbContainer.addView(separator);
        }

        TextView tv = new TextView(this);
        tv.setText(title);
        // The current level is green: the Hub crumb when the path is empty, otherwise the crumb
        // equal to the top folder; others are gray. peek is only reached for folder crumbs, which
        // exist only when the stack is non-empty.
        tv.setTextColor(getResources().getColor(folder == null && navigationStack.isEmpty() || (folder != null && folder.equals(navigationStack.peek())) ? R.color.app_green : R.color.ig_gray));
        tv.setPadding(8, 8, 8, 8);
        
        tv.setOnClickListener(v -> navigateToBreadcrumb(folder));
        
        breadcrumbContainer.addView(tv);
    }

    private void navigateToBreadcrumb(Folder targetFolder) {
        // The Hub crumb resets to the root unless the root is already shown, in which case
        // clicking it does nothing.
        if (targetFolder == null) {
            if (!navigationStack.isEmpty()) {
                loadRootFolders();
            }
        } else {
            // Pops until the clicked folder is on top, matching with Folder.equals; clicking the
            // current crumb pops nothing but still refetches, usually from the cache.
            while (!navigationStack.isEmpty() && !navigationStack.peek().equals(targetFolder)) {
                navigationStack.pop();
            }
            updateBreadcrumbs();
            fetchData(targetFolder.getId());
        }
    }

    @Override
    public void onFolderClick(Folder folder) {
        // Pushed before fetching, so isShown accepts the reply for this folder.
        navigationStack.push(folder);
        updateBreadcrumbs();
        fetchData(folder.getId());
    }

    @Override
    public void onResourceClick(Resource resource) {
        TokenManager tm = new TokenManager(this);
        if (tm.getAccessToken() == null || tm.getAccessToken().isEmpty()) {
            showGuestAuthDialog();
            return;
        }

        // The link is handed to whatever app handles ACTION_VIEW for the parsed URI.
        if (resource.getDriveLink() != null && !resource.getDriveLink().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resource.getDriveLink()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A link without a scheme, or one no installed app handles.
                showCustomToast("Could not open link");
            }
        } else {
            showCustomToast("Link not available");
        }
    }

    private void showGuestAuthDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guest_auth);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog is 85% of the screen width, e.g. 918 px on a 1080 px wide screen,
            // centered, with a transparent window background so the layout's own shape shows.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
        }
        
        // Each choice dismisses the dialog before starting its screen; the later button only
        // dismisses.
        dialog.findViewById(R.id.btn_signup).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, SignupActivity.class));
        });
        dialog.findViewById(R.id.btn_login).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, LoginActivity.class));
        });
        dialog.findViewById(R.id.btn_later).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void handleBackNavigation() {
        // At the root, back leaves the activity; otherwise one level is popped and the new top, or
        // the root, is shown, normally from the cache.
        if (navigationStack.isEmpty()) {
            finish();
        } else {
            navigationStack.pop();
            updateBreadcrumbs();
            fetchData(navigationStack.isEmpty() ? null : navigationStack.peek().getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops the cache for the shown level and refetches it, so coming back to this screen
        // shows fresh data for that level while other levels keep their cached lists.
        String folderId = navigationStack.isEmpty() ? null : navigationStack.peek().getId();
        folderCache.remove(folderId == null ? "root" : folderId);
        resourceCache.remove(folderId == null ? "root" : folderId);
        fetchData(folderId);
    }

    public void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_custom_toast, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        // Centered, then shifted 800 px down from the center; setView supplies the inflated custom
        // layout with the message.
        toast.setGravity(Gravity.CENTER, 0, 800);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
