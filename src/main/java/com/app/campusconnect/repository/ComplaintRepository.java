/*
 * Wraps the Supabase database and storage APIs for complaints: a filtered complaint fetch through
 * an RPC, inserting a complaint, uploading an image attachment, and adding or removing an upvote.
 * The API key is fixed per instance, while the auth header is passed to each call. Every method
 * only enqueues its request, leaving results and errors to the caller's callback.
 */
package com.app.campusconnect.repository;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.api.SupabaseStorageApi;
import com.app.campusconnect.model.ComplaintsBundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Callback;

public class ComplaintRepository {

    private final SupabaseDatabaseApi dbApi;
    private final SupabaseStorageApi storageApi;
    private final String apiKey;

    public ComplaintRepository(String apiKey) {
        this.dbApi = RetrofitClient.getDatabaseApi();
        this.storageApi = RetrofitClient.getStorageApi();
        this.apiKey = apiKey;
    }

    /**
     * Every argument, null ones included, goes into the RPC parameter map under its server-side
     * name, and the cursor is sent as p_last_created_at.
     */
    public void getComplaintsBundle(String authHeader, String userUuid,
                                    String cursor, String category,
                                    String status, String department,
                                    String sort,
                                    Callback<ComplaintsBundle> callback) {

        // Use a Map to hold parameters for the RPC call
        Map<String, Object> params = new HashMap<>();
        params.put("user_uuid", userUuid);
        params.put("p_last_created_at", cursor);
        params.put("p_category", category);
        params.put("p_status", status);
        params.put("p_department", department);
        params.put("p_sort", sort);

        // Pass the Map object directly to the interface
        dbApi.getComplaintsBundle(apiKey, authHeader, params).enqueue(callback);
    }

    /**
     * The return=representation preference asks PostgREST to send the inserted row back in the
     * response body.
     */
    public void createComplaint(String authHeader, Map<String, Object> complaintData, Callback<ResponseBody> callback) {
        // Arguments: api_key, auth header, content_type, prefer, body
        dbApi.insertComplaint(apiKey, authHeader, "application/json", "return=representation", complaintData).enqueue(callback);
    }

    public void uploadAttachment(String authHeader, File file, String fileName, Callback<ResponseBody> callback) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        String bucket = "complaints";
        String filePath = bucket + "/" + fileName;

        // Arguments: api_key, auth header, content_type, bucket, filePath, body
        storageApi.uploadFile(apiKey, authHeader, "image/*", bucket, filePath, requestFile).enqueue(callback);
    }

    /**
     * Upvoting inserts a row linking complaint and user. Removing deletes the rows matched by both
     * ids through PostgREST eq. filters, so complaint 5 becomes "eq.5".
     */
    public void toggleUpvote(String authHeader, String complaintId, String userId, boolean isUpvoting, Callback<ResponseBody> callback) {
        if (isUpvoting) {
            Map<String, String> body = new HashMap<>();
            body.put("complaint_id", complaintId);
            body.put("user_id", userId);
            dbApi.upvoteComplaint(apiKey, authHeader, body).enqueue(callback);
        } else {
            dbApi.removeUpvote(apiKey, authHeader, "eq." + complaintId, "eq." + userId).enqueue(callback);
        }
    }
}
