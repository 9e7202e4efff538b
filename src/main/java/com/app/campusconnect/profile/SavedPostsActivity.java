/*
 * Lists the signed-in user's saved posts in a three-column grid and lets the user open or unsave
 * each one. onCreate wires the views and adapter, then fetchSavedPosts requests the user's saved
 * rows with the linked post embedded and converts each into a Post. While loading, a shimmer
 * replaces both the grid and the empty view, and a successful load shows one of them. A tap opens
 * PostDetailActivity; a long press opens an options sheet whose delete choice calls unsavePost.
 * Retrofit runs these callbacks on the main thread, so they change views directly.
 */
package com.app.campusconnect.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.adapter.SavedPostAdapter;
import com.app.campusconnect.utils.TokenManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SavedPostsActivity extends AppCompatActivity {

    private static final String TAG = "SavedPostsActivity";
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";

    private RecyclerView rvSavedPosts;
    private ShimmerFrameLayout shimmerFrameLayout;
    private View llNoSavedPosts;
    private SavedPostAdapter adapter;
    private TokenManager tokenManager;
    private SupabaseDatabaseApi dbApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Content draws behind the system bars, which is why the header gets its top padding from
        // the insets below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_saved_posts);
        
        View header = findViewById(R.id.header);
        ImageView btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // Only the top padding changes, to the status bar height, so the header keeps its own side
        // and bottom padding; the insets are returned so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        tokenManager = new TokenManager(this);
        dbApi = RetrofitClient.getDatabaseApi();

        rvSavedPosts  = findViewById(R.id.rvSavedPosts);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        llNoSavedPosts = findViewById(R.id.llNoSavedPosts);
        rvSavedPosts.setLayoutManager(new GridLayoutManager(this, 3));

        // The adapter starts empty and is filled by updateList once the fetch succeeds.
        adapter = new SavedPostAdapter(this, new ArrayList<>(), new SavedPostAdapter.OnPostClickListener() {
            @Override
            public void onPostClick(Post post) {
                openPostDetail(post.getId());
            }

            @Override
            public void onPostLongClick(Post post, View itemView) {
                showOptionsBottomSheet(post);
            }
        });
        rvSavedPosts.setAdapter(adapter);

        fetchSavedPosts();
    }

    private void openPostDetail(String postId) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post_id", postId);
        startActivity(intent);
    }

    private void showOptionsBottomSheet(Post post) {
        SavedPostOptionsFragment bottomSheet = new SavedPostOptionsFragment();
        bottomSheet.setOnOptionSelectedListener(new SavedPostOptionsFragment.OnOptionSelectedListener() {
            @Override
            public void onVisit() {
                openPostDetail(post.getId());
            }

            @Override
            public void onDelete() {
                unsavePost(post);
            }
        });
        bottomSheet.show(getSupportFragmentManager(), "SavedPostOptions");
    }

    private void unsavePost(Post post) {
        String userId = tokenManager.getUserId();
        String authHeader = "Bearer " + tokenManager.getAccessToken();
        
        // The "eq." prefixes are PostgREST equality filters; matching both the post id and the
        // user id limits the delete to this user's save of this post.
        dbApi.unsavePost(SUPABASE_KEY, authHeader, "eq." + post.getId(), "eq." + userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The item is removed locally only after a success code, so a failed request
                    // leaves the grid as it was; when the last item goes, the empty view replaces
                    // the grid without a new fetch.
                    adapter.removeItem(post);
                    showCustomToast("Removed from saved");
                    if (adapter.getItemCount() == 0) {
                        llNoSavedPosts.setVisibility(View.VISIBLE);
                        rvSavedPosts.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG, "Unsave failed: " + response.code() + " " + response.message());
                    showCustomToast("Failed to unsave post");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showCustomToast("Network error");
            }
        });
    }

    private void fetchSavedPosts() {
        String userId = tokenManager.getUserId();
        // With no stored user id nothing is requested and no shimmer starts, so the views keep the
        // visibility set in the layout.
        if (userId == null) return;

        startShimmer();
        String authHeader = "Bearer " + tokenManager.getAccessToken();
        
        // Fetch saved posts with the associated post data
        dbApi.getSavedPosts(SUPABASE_KEY, authHeader, "eq." + userId, "posts(*)", "created_at.desc").enqueue(new Callback<List<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                stopShimmer();
                if (response.isSuccessful() && response.body() != null) {
                    List<Post> posts = new ArrayList<>();
                    Gson gson = new Gson();
                    for (Map<String, Object> item : response.body()) {
                        Object postObj = item.get("posts");
                        if (postObj != null) {
                            // The body is decoded into plain maps, so each embedded post is
                            // written back to JSON and parsed again as a Post; rows whose "posts"
                            // value is null are skipped.
                            Post post = gson.fromJson(gson.toJson(postObj), Post.class);
                            posts.add(post);
                        }
                    }
                    
                    // Example: three rows of which one has a null post give a two-item grid; if
                    // all three are null the empty view shows even though rows came back.
                    if (posts.isEmpty()) {
                        llNoSavedPosts.setVisibility(View.VISIBLE);
                        rvSavedPosts.setVisibility(View.GONE);
                    } else {
                        llNoSavedPosts.setVisibility(View.GONE);
                        rvSavedPosts.setVisibility(View.VISIBLE);
                        adapter.updateList(posts);
                    }
                } else {
                    // Here the shimmer is gone and the grid and empty view stay hidden from
                    // startShimmer, so only the toast reports the error.
                    Log.e(TAG, "Failed to fetch saved posts: " + response.code());
                    showCustomToast("Error loading saved posts");
                }
            }

            @Override
            public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                stopShimmer();
                Log.e(TAG, "Network error", t);
                showCustomToast("Network error");
            }
        });
    }

    /**
     * Hides the grid and the empty view so the placeholder animation is the only content during
     * the request; stopShimmer hides the placeholder and leaves the choice between the other two
     * to its caller.
     */
    private void startShimmer() {
        rvSavedPosts.setVisibility(View.GONE);
        llNoSavedPosts.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();
    }

    private void stopShimmer() {
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(View.GONE);
    }

    public void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the toast owns this view; with centre gravity the y
        // offset of 800 moves it down from the middle of the screen.
        View layout = inflater.inflate(R.layout.layout_custom_toast, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        // Built on the application context, so it does not hold on to this activity.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 800);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
