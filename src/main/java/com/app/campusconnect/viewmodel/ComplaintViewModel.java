/*
 * Holds complaint state for the UI as LiveData: a paged list, the latest bundle from the server, a
 * loading flag and an error message. loadComplaints fetches one page per call and walks forward
 * with a createdAt cursor until a short page ends the list, while submitComplaint optionally
 * uploads a file, creates the complaint and then reloads from the first page. toggleUpvote patches
 * a single complaint in place once the server accepts the change. Every callback here calls
 * setValue, so all of these methods depend on Retrofit delivering responses on the main thread.
 */
package com.app.campusconnect.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.app.campusconnect.model.Complaint;
import com.app.campusconnect.model.ComplaintsBundle;
import com.app.campusconnect.repository.ComplaintRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComplaintViewModel extends ViewModel {
    private final ComplaintRepository repository;
    /**
     * Starts as an empty list, so observers and the append path get a non-null list before any
     * load.
     */
    private final MutableLiveData<List<Complaint>> complaints = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    private final MutableLiveData<ComplaintsBundle> bundleData = new MutableLiveData<>();
    
    /**
     * The cursor for the next page. Null asks for the first page, and a refresh resets it.
     */
    private String lastCreatedAt = null;
    /**
     * Set false by a short or empty page. Only a refresh sets it true again.
     */
    private boolean hasMore = true;
    /** Counts the loads started; only the answer of the latest one is applied. */
    private int loadCount = 0;

    public ComplaintViewModel(ComplaintRepository repository) {
        this.repository = repository;
    }

    public LiveData<List<Complaint>> getComplaints() { return complaints; }
    public LiveData<Boolean> getIsLoading() { return isLoading; }
    public LiveData<String> getError() { return error; }
    public LiveData<ComplaintsBundle> getBundleData() { return bundleData; }

    /**
     * The loading flag is shared with submitComplaint, so a non-refresh load is also skipped while
     * a submit is running.
     */
    public void loadComplaints(String auth, String userId, String category, String status, String department, String sort, boolean refresh) {
        // A refresh is allowed to start while a page is still loading. The page's answer is then
        // dropped, so it cannot append to the refreshed list or move its cursor.
        if (isLoading.getValue() != null && isLoading.getValue() && !refresh) return;
        // No further pages to fetch unless starting over
        if (!hasMore && !refresh) return;
        
        if (refresh) {
            lastCreatedAt = null;
            hasMore = true;
        }

        isLoading.setValue(true);
        // Each callback keeps its own number. An older call's answer sees a larger loadCount and
        // returns before it touches the loading flag, so only the latest load clears it.
        final int load = ++loadCount;
        repository.getComplaintsBundle(auth, userId, lastCreatedAt, category, status, department, sort, new Callback<ComplaintsBundle>() {
            @Override
            public void onResponse(Call<ComplaintsBundle> call, Response<ComplaintsBundle> response) {
                if (load != loadCount) return;
                isLoading.setValue(false);
                if (response.isSuccessful() && response.body() != null) {
                    ComplaintsBundle newBundle = response.body();
                    bundleData.setValue(newBundle);
                    
                    List<Complaint> newComplaints = newBundle.getComplaints();
                    // A refresh replaces the list and turns a null page into an empty list. A
                    // later page with null complaints leaves the list unchanged.
                    if (refresh) {
                        complaints.setValue(newComplaints != null ? newComplaints : new ArrayList<>());
                    } else if (newComplaints != null) {
                        List<Complaint> current = complaints.getValue();
                        if (current == null) current = new ArrayList<>();
                        // Adds to the list object LiveData already holds, then posts that same
                        // object again, so observers get one instance that grows.
                        current.addAll(newComplaints);
                        complaints.setValue(current);
                    }

                    // A page of at least 20 counts as full. With 20 items, the 20th item's
                    // createdAt becomes the cursor for the next call. With 12 items, or null,
                    // hasMore turns false.
                    if (newComplaints != null && newComplaints.size() >= 20) {
                        lastCreatedAt = newComplaints.get(newComplaints.size() - 1).getCreatedAt();
                    } else {
                        hasMore = false;
                    }
                } else {
                    // The cursor and hasMore stay as they were, so the next call asks for the same
                    // page again.
                    error.setValue("Server error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ComplaintsBundle> call, Throwable t) {
                if (load != loadCount) return;
                isLoading.setValue(false);
                error.setValue(t.getMessage());
            }
        });
    }

    public void submitComplaint(String auth, String userId, String title, String description, 
                                String category, String subcategory, String department, 
                                String location, String priority, boolean isAnonymous, File attachedFile) {
        // The flag stays true across the upload and the create request. Each failure branch clears
        // it, and performSubmit clears it on success.
        isLoading.setValue(true);
        
        if (attachedFile != null) {
            // The millisecond prefix keeps two uploads of files with the same name apart. The same
            // fileName is reused to build the public URL below, so the two must match.
            final String fileName = System.currentTimeMillis() + "_" + attachedFile.getName();
            repository.uploadAttachment(auth, attachedFile, fileName, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        String url = com.app.campusconnect.api.RetrofitClient.BASE_URL + "storage/v1/object/public/complaints/complaints/" + fileName;
                        performSubmit(auth, userId, title, description, category, subcategory, department, location, priority, isAnonymous, url);
                    } else {
                        isLoading.setValue(false);
                        error.setValue("Upload failed");
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    isLoading.setValue(false);
                    error.setValue(t.getMessage());
                }
            });
        } else {
            performSubmit(auth, userId, title, description, category, subcategory, department, location, priority, isAnonymous, null);
        }
    }

    /**
     * Builds the insert body from snake_case keys. The priority must not be null, because it is
     * lower-cased without a check.
     */
    private void performSubmit(String auth, String userId, String title, String desc, String cat, String subcat, String dept, String loc, String prio, boolean isAnon, String url) {
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", userId);
        data.put("is_anonymous", isAnon);
        data.put("title", title);
        data.put("description", desc);
        data.put("category", cat);
        data.put("subcategory", subcat);
        data.put("department", dept);
        data.put("location", loc);
        data.put("priority", prio.toLowerCase());
        // With no upload the attachment key is left out of the body instead of being sent as null.
        if (url != null) data.put("attachment_url", url);

        repository.createComplaint(auth, data, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                isLoading.setValue(false);
                if (response.isSuccessful()) {
                    // Reloads from the first page with no filters and "latest" sorting, whatever
                    // the caller last used. This sets the loading flag true again until that
                    // answer comes.
                    loadComplaints(auth, userId, null, null, null, "latest", true);
                } else {
                    error.setValue("Failed to submit");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isLoading.setValue(false);
                error.setValue(t.getMessage());
            }
        });
    }

    public void toggleUpvote(String auth, String userId, Complaint complaint) {
        // The state is captured before the request, so the count changes by exactly one whichever
        // way it toggles. A second answer for the same state (a double tap) finds it already
        // changed and leaves it.
        boolean currentState = complaint.isUserHasUpvoted();
        // Sends the wanted new state, the opposite of the captured one, not a request to flip
        // whatever the server holds.
        repository.toggleUpvote(auth, complaint.getId(), userId, !currentState, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && complaint.isUserHasUpvoted() == currentState) {
                    complaint.setUserHasUpvoted(!currentState);
                    // For example, with 5 upvotes and currentState false, the count becomes 6 and
                    // the flag true. If currentState is true, the count goes down to 4.
                    complaint.setUpvotes(currentState ? complaint.getUpvotes() - 1 : complaint.getUpvotes() + 1);
                    List<Complaint> current = complaints.getValue();
                    // Trigger update
                    complaints.setValue(current);
                }
            }
            // A failed toggle leaves the complaint unchanged and posts no error.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }
}
