/*
 * Holds the state of a user's profile screen across configuration changes: the post list with its
 * paging cursor, the sets of liked, saved and followed ids, several load flags, and contribution
 * stats. applyProfileBundle seeds the posts and id sets and stamps each post's liked, saved and
 * following flags. appendPosts then extends the list and moves lastCreatedAt to the last post of
 * each page. fetchContributionData asks ContributionRepository for the department's profiles,
 * takes the rank from list position, picks a badge and may write a higher one back, then publishes
 * stats from the network callback with postValue.
 */
package com.app.campusconnect.profile;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.model.ContributionStats;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.repository.ContributionRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main-thread mutators use setValue, which LiveData only allows on the main thread. The
 * Retrofit callbacks in fetchContributionData use postValue instead, which is accepted from any
 * thread.
 */
public class UserProfileViewModel extends ViewModel {
    private final MutableLiveData<List<Post>> userPosts = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> isStateLoaded = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> isProfileDataLoaded = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> isPostsDataLoaded = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> isAvatarLoaded = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> isBannerLoaded = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> isStatsLoaded = new MutableLiveData<>(false);

    /**
     * Each id set is replaced by a new HashSet on every change rather than changed in place, so
     * observers always see a new value.
     */
    private final MutableLiveData<Set<String>> likedPostIds = new MutableLiveData<>(new HashSet<>());
    private final MutableLiveData<Set<String>> savedPostIds = new MutableLiveData<>(new HashSet<>());
    private final MutableLiveData<Set<String>> followingUserIds = new MutableLiveData<>(new HashSet<>());
    private final MutableLiveData<ContributionStats> contributionStats = new MutableLiveData<>();

    /**
     * Paging cursor: the createdAt of the last post loaded, or null before the first page.
     * isLastPage and isLoading are plain fields, so nothing observes them.
     */
    private String lastCreatedAt = null;
    private boolean isLastPage = false;
    private boolean isLoading = false;

    private final ContributionRepository contributionRepository = new ContributionRepository();

    public LiveData<List<Post>> getUserPosts() {
        return userPosts;
    }

    public void setPosts(List<Post> posts) {
        userPosts.setValue(posts);
    }

    public void addPosts(List<Post> posts) {
        // Unlike appendPosts, this leaves lastCreatedAt and isLastPage unchanged, so the caller
        // must move the cursor itself.
        List<Post> current = new ArrayList<>(userPosts.getValue());
        current.addAll(posts);
        userPosts.setValue(current);
    }

    public LiveData<Boolean> getIsStateLoaded() {
        return isStateLoaded;
    }
    public void setStateLoaded(boolean loaded) {
        isStateLoaded.setValue(loaded);
    }

    public LiveData<Boolean> getIsProfileDataLoaded() { return isProfileDataLoaded; }
    public void setProfileDataLoaded(boolean loaded) { isProfileDataLoaded.setValue(loaded); }

    public LiveData<Boolean> getIsPostsDataLoaded() { return isPostsDataLoaded; }
    public void setPostsDataLoaded(boolean loaded) { isPostsDataLoaded.setValue(loaded); }

    public LiveData<Boolean> getIsAvatarLoaded() { return isAvatarLoaded; }
    public void setAvatarLoaded(boolean loaded) { isAvatarLoaded.setValue(loaded); }

    public LiveData<Boolean> getIsBannerLoaded() { return isBannerLoaded; }
    public void setBannerLoaded(boolean loaded) { isBannerLoaded.setValue(loaded); }

    public LiveData<Boolean> getIsStatsLoaded() { return isStatsLoaded; }

    /**
     * These return the live set held by the LiveData, not a copy.
     */
    public Set<String> getLikedPostIds() { return likedPostIds.getValue(); }
    public Set<String> getSavedPostIds() { return savedPostIds.getValue(); }
    public Set<String> getFollowingUserIds() { return followingUserIds.getValue(); }

    /**
     * Copying the argument means later changes to the caller's set do not leak into the held
     * state.
     */
    public void setLikedPostIds(Set<String> ids) { likedPostIds.setValue(new HashSet<>(ids)); }
    public void setSavedPostIds(Set<String> ids) { savedPostIds.setValue(new HashSet<>(ids)); }
    public void setFollowingUserIds(Set<String> ids) { followingUserIds.setValue(new HashSet<>(ids)); }

    /**
     * A null held value counts as not liked, the same as a missing id. The save and follow checks
     * below work the same way.
     */
    public boolean isPostLiked(String postId) {
        return likedPostIds.getValue() != null && likedPostIds.getValue().contains(postId);
    }

    public boolean isPostSaved(String postId) {
        return savedPostIds.getValue() != null && savedPostIds.getValue().contains(postId);
    }

    public boolean isUserFollowing(String userId) {
        return followingUserIds.getValue() != null && followingUserIds.getValue().contains(userId);
    }

    public void toggleLike(String postId, boolean liked) {
        // Falls back to an empty set when no value is held, then works on a copy so the old set is
        // never changed.
        Set<String> current = new HashSet<>(likedPostIds.getValue() != null ? likedPostIds.getValue() : new HashSet<>());
        if (liked) {
            current.add(postId);
        } else {
            current.remove(postId);
        }
        likedPostIds.setValue(current);
    }

    public void toggleSave(String postId, boolean saved) {
        Set<String> current = new HashSet<>(savedPostIds.getValue());
        if (saved) {
            current.add(postId);
        } else {
            current.remove(postId);
        }
        savedPostIds.setValue(current);
    }

    public void toggleFollow(String userId, boolean following) {
        Set<String> current = new HashSet<>(followingUserIds.getValue());
        if (following) {
            current.add(userId);
        } else {
            current.remove(userId);
        }
        followingUserIds.setValue(current);
    }

    public LiveData<Set<String>> getFollowingUserIdsLiveData() {
        return followingUserIds;
    }

    public String getLastCreatedAt() { return lastCreatedAt; }
    public void setLastCreatedAt(String lastCreatedAt) { this.lastCreatedAt = lastCreatedAt; }
    public boolean isLastPage() { return isLastPage; }
    public void setLastPage(boolean lastPage) { isLastPage = lastPage; }
    public boolean isLoading() { return isLoading; }
    public void setLoading(boolean loading) { isLoading = loading; }

    public LiveData<ContributionStats> getContributionStats() {
        return contributionStats;
    }

    /**
     * Returns at once for a null profile, so neither contributionStats nor isStatsLoaded change in
     * that case.
     */
    public void fetchContributionData(UserProfile profile, String token) {
        if (profile == null) return;

        final int points = profile.getContributionPoints();

        contributionRepository.getDepartmentRank(profile.getDepartment(), token, new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                // Rank is the 1-based position of this profile in the returned list; for example,
                // a match at index 2 gives rank 3. If there is no match or the response fails, the
                // rank stays 0.
                int calculatedRank = 0;
                if (response.isSuccessful() && response.body() != null) {
                    List<UserProfile> list = response.body();
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getId().equals(profile.getId())) {
                            calculatedRank = i + 1;
                            break;
                        }
                    }
                }

                int uploads = profile.getTotalUploads();
                String dbBadge = profile.getContributorLevel();
                String calculatedBadge = getBadgeForUploads(uploads);

                String finalBadge = dbBadge;

                // A stored badge that is non-blank and not "None" is kept unless the upload count
                // earns a higher level. For example, stored "Silver Contributor" (level 2) with 75
                // uploads gives "Gold Contributor" (level 3), which replaces it and is written
                // back. Stored "Diamond Contributor" with 75 uploads stays Diamond.
                if (dbBadge != null && !dbBadge.trim().isEmpty() && !dbBadge.equalsIgnoreCase("None")) {
                    if (calculatedBadge != null && isHigherBadge(calculatedBadge, dbBadge)) {
                        finalBadge = calculatedBadge;
                        updateProfileBadgeInDatabase(profile.getId(), finalBadge, token);
                    }
                } else {
                    // With no usable stored badge, the computed one is used and written back on
                    // every fetch.
                    finalBadge = calculatedBadge;
                    updateProfileBadgeInDatabase(profile.getId(), finalBadge, token);
                }

                contributionStats.postValue(new ContributionStats(uploads, points, calculatedRank, finalBadge));
                isStatsLoaded.postValue(true); // Signal that stats are ready
            }

            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                // On failure the rank is 0 and nothing is written to the database. Here only null
                // or "None" fall back to the computed badge, so a blank stored badge is passed
                // through as-is.
                String badge = profile.getContributorLevel();
                if (badge == null || badge.equalsIgnoreCase("None")) {
                    badge = getBadgeForUploads(profile.getTotalUploads());
                }
                contributionStats.postValue(new ContributionStats(profile.getTotalUploads(), points, 0, badge));
                isStatsLoaded.postValue(true); // Signal that stats are ready (even on fail)
            }
        });
    }

    /**
     * The order of the checks matters because matching is by substring. "Diamond-Top Contributor"
     * also contains "diamond", so testing "diamond-top" first is what gives it 6 instead of 5.
     * Unknown text maps to 0, the same as "None".
     */
    private int getBadgeLevel(String badge) {
        if (badge == null || badge.equalsIgnoreCase("None")) return 0;
        String badgeLow = badge.toLowerCase();
        if (badgeLow.contains("diamond-top")) return 6;
        if (badgeLow.contains("diamond")) return 5;
        if (badgeLow.contains("platinum")) return 4;
        if (badgeLow.contains("gold")) return 3;
        if (badgeLow.contains("silver")) return 2;
        if (badgeLow.contains("bronze")) return 1;
        return 0;
    }

    /**
     * Strictly greater, so a badge of equal level never replaces the stored one.
     */
    private boolean isHigherBadge(String newBadge, String oldBadge) {
        return getBadgeLevel(newBadge) > getBadgeLevel(oldBadge);
    }

    private void updateProfileBadgeInDatabase(String userId, String newBadge, String token) {
        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
        String apiKey = "YOUR_SUPABASE_PUBLISHABLE_KEY";

        Map<String, Object> updates = new HashMap<>();
        updates.put("contributor_level", newBadge);

        // Sends a partial update of contributor_level only, filtered by the row filter "eq." +
        // userId. The "return=minimal" header asks for no row data in the reply. The call is
        // fire-and-forget, so the on-screen badge does not wait for it.
        api.updateProfile(apiKey, token, "application/json", "return=minimal", "eq." + userId, updates)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Result is not checked
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Fail silent
                    }
                });
    }

    /**
     * The top tier needs strictly more than 1000 uploads, so exactly 1000 gives "Diamond
     * Contributor". Every count, including negative ones, gets at least "Bronze Contributor", so
     * the result is never null.
     */
    private String getBadgeForUploads(int uploads) {
        if (uploads > 1000) return "Diamond-Top Contributor";
        if (uploads >= 500) return "Diamond Contributor";
        if (uploads >= 100) return "Platinum Contributor";
        if (uploads >= 50) return "Gold Contributor";
        if (uploads >= 20) return "Silver Contributor";
        if (uploads >= 0) return "Bronze Contributor";
        return "Bronze Contributor";
    }

    /**
     * Resets only the post list and paging state. The id sets, the load flags and
     * contributionStats keep their values.
     */
    public void clear() {
        userPosts.setValue(new ArrayList<>());
        lastCreatedAt = null;
        isLastPage = false;
        isLoading = false;
    }

    public void setStatsLoaded(boolean loaded) {
        isStatsLoaded.setValue(loaded);
    }

    /**
     * Null lists are treated as empty. Ids are turned into sets so that each post lookup is a hash
     * check.
     */
    public void applyProfileBundle(List<Post> posts, List<String> likedIds, List<String> savedIds, List<String> followingIds) {
        if (posts == null) posts = new ArrayList<>();
        if (likedIds == null) likedIds = new ArrayList<>();
        if (savedIds == null) savedIds = new ArrayList<>();
        if (followingIds == null) followingIds = new ArrayList<>();

        Set<String> likedSet = new HashSet<>(likedIds);
        Set<String> savedSet = new HashSet<>(savedIds);
        Set<String> followingSet = new HashSet<>(followingIds);

        for (Post p : posts) {
            // Null entries are skipped when setting flags but stay in the published list. The
            // following flag is keyed by the post author's user id, not the post id.
            if (p == null) continue;
            p.setLiked(likedSet.contains(p.getId()));
            p.setSaved(savedSet.contains(p.getId()));
            p.setFollowing(followingSet.contains(p.getUserId()));
        }

        userPosts.setValue(posts);
        likedPostIds.setValue(likedSet);
        savedPostIds.setValue(savedSet);
        followingUserIds.setValue(followingSet);

        // An empty first page leaves lastCreatedAt at its previous value and does not set
        // isLastPage. Only appendPosts marks the end of the list.
        if (!posts.isEmpty()) {
            lastCreatedAt = posts.get(posts.size() - 1).getCreatedAt();
        }
        // Set last, so that observers of isStateLoaded find the posts and id sets already in
        // place.
        isStateLoaded.setValue(true);
    }

    public void appendPosts(List<Post> posts) {
        // A null or empty page is taken as the end of the list. The cursor moves to the createdAt
        // of the new page's last post, which assumes each page arrives in the same order as the
        // list.
        if (posts != null && !posts.isEmpty()) {
            List<Post> current = new ArrayList<>(userPosts.getValue());
            current.addAll(posts);
            userPosts.setValue(current);
            lastCreatedAt = posts.get(posts.size() - 1).getCreatedAt();
        } else {
            isLastPage = true;
        }
    }
}
