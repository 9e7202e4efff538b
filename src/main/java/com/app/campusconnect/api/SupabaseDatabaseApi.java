/*
 * Declares the Retrofit client for a Supabase project. Each method maps to one HTTP request
 * against one of three kinds of endpoint: the PostgREST table endpoints under rest/v1, the stored
 * functions under rest/v1/rpc, or the edge functions under functions/v1. Every method takes the
 * project key, and all but downloadFile and moderatePost also take an Authorization header value,
 * so credentials travel with each call. Filter arguments are PostgREST expressions placed in query
 * parameters, such as id=eq.42 or id=in.(a,b). Responses are converted model lists, maps, or a raw
 * ResponseBody for the caller to parse, and the methods share no state.
 */
package com.app.campusconnect.api;

import com.app.campusconnect.chat.model.Conversation;
import com.app.campusconnect.chat.model.Message;
import com.app.campusconnect.comment.model.Comment;
import com.app.campusconnect.exam.model.CourseContent;
import com.app.campusconnect.exam.model.ExamConfig;
import com.app.campusconnect.exam.model.ExamContent;
import com.app.campusconnect.main.adapter.PollHelper;
import com.app.campusconnect.model.Announcement;
import com.app.campusconnect.model.ComplaintsBundle;
import com.app.campusconnect.model.Folder;
import com.app.campusconnect.model.LostFoundBundle;
import com.app.campusconnect.model.LostFoundPost;
import com.app.campusconnect.model.Resource;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.model.UserProfile;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface SupabaseDatabaseApi {

    /**
     * Each filters entry becomes its own query parameter, so a value must carry its PostgREST
     * operator, for example parent_id=eq.7. The order value follows the column.direction form,
     * such as name.asc.
     */
    @GET("rest/v1/folders")
    Call<List<Folder>> getFolders(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @QueryMap Map<String, String> filters,
            @Query("order") String order);

    /**
     * Uses the same filter and order conventions as getFolders, but against the resources table.
     */
    @GET("rest/v1/resources")
    Call<List<Resource>> getResources(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @QueryMap Map<String, String> filters,
            @Query("order") String order);

    /**
     * PostgREST sends the inserted rows back only when prefer asks for return=representation.
     * Otherwise there is no body, and the List result cannot be filled.
     */
    @POST("rest/v1/resources")
    Call<List<Resource>> insertResource(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Content-Type") String contentType,
            @Header("Prefer") String prefer,
            @Body Map<String, Object> contentBody);

    // ---------- Message APIs ----------

    @GET("rest/v1/messages")
    Call<List<Message>> getMessages(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("conversation_id") String convIdFilter,
            @Query("select") String select,
            @Query("order") String order
    );

    /**
     * Inserts straight into the messages table. sendMessageRpc posts to a stored function instead,
     * which can do more work on the server.
     */
    @POST("rest/v1/messages")
    Call<ResponseBody> sendMessage(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, Object> body);

    // Get messages after a specific timestamp (for real-time polling)
    @GET("rest/v1/messages")
    Call<List<Message>> getMessagesFiltered(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("conversation_id") String convIdFilter,
            @Query("created_at") String afterTimestamp,
            @Query("select") String select,
            @Query("order") String order);

    // ---------- Conversation APIs ----------

    @POST("rest/v1/rpc/get_conversations")
    Call<List<Conversation>> getConversations(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, Object> body);

    // Bundled profile API in one RPC call
    @POST("rest/v1/rpc/get_profile_bundle")
    Call<java.util.Map<String, Object>> getProfileBundle(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, Object> body);

    // Bundled feed API in one RPC call
    @POST("rest/v1/rpc/get_feed_bundle")
    Call<Map<String, Object>> getFeedBundle(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, String> body);

    /**
     * rawInFilter is passed through unchanged, so the caller builds the whole expression, for
     * example in.(a,b,c), to fetch several conversations in one request.
     */
    @GET("rest/v1/conversations")
    Call<List<Map<String, Object>>> getConversationMetadata(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("id") String rawInFilter,
            @Query("select") String select
    );

    /**
     * The raw body is returned because the function's result shape is left for the caller to
     * parse. Body keys must match the SQL function's argument names, since PostgREST binds them by
     * name.
     */
    @POST("rest/v1/rpc/get_or_create_conversation")
    Call<ResponseBody> getOrCreateConversation(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, Object> body);

    // Mark all unread messages in a conversation as read by the current user
    @POST("rest/v1/rpc/mark_conversation_read")
    Call<ResponseBody> markConversationRead(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, Object> body);

    /**
     * The same rule holds as for the other rpc calls: each key in body must name an argument of
     * mark_all_conversations_read, or PostgREST finds no matching function.
     */
    @POST("rest/v1/rpc/mark_all_conversations_read")
    Call<ResponseBody> markAllConversationsRead(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, Object> body
    );

    /**
     * The select embeds posts so that the posts.user_id filter applies to the joined post. With
     * prefer asking for a count, PostgREST puts the total in the Content-Range response header, so
     * the caller reads that header rather than the body.
     */
    @GET("rest/v1/post_downloads")
    Call<ResponseBody> getImpactCount(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Prefer") String prefer,
            @Query("select") String select,
            @Query("posts.user_id") String userId
    );

    // Get posts as raw JSON maps instead of Post models
    @GET("rest/v1/posts")
    Call<List<Map<String, Object>>> getPostsRaw(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Range") String range,
            @Query("select") String select,
            @Query("order") String order,
            @QueryMap Map<String, String> filters);

    // Get posts with a Range header for pagination
    @GET("rest/v1/posts")
    Call<List<Post>> getPosts(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Range") String range,
            @Query("select") String select,
            @Query("order") String order,
            @QueryMap Map<String, String> dynamic_filters);
    
    // Get posts without Range header (for non-paginated queries)
    @GET("rest/v1/posts")
    Call<List<Post>> getPosts(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("select") String select,
            @Query("order") String order,
            @QueryMap Map<String, String> dynamic_filters);

    /**
     * When limit is null, Retrofit omits the parameter and PostgREST returns every matching row,
     * up to any server row cap.
     */
    @GET("rest/v1/announcements")
    Call<List<Announcement>> getAnnouncements(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("select") String select,
            @Query("order") String order,
            @Query("limit") Integer limit,
            @QueryMap Map<String, String> dynamic_filters);

    /**
     * userIdFilter needs the operator prefix, for example eq.<uuid>. A plain id would be read as
     * an invalid filter.
     */
    @GET("rest/v1/posts")
    Call<List<Post>> getPostsByUserId(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("user_id") String userIdFilter,
            @Query("select") String select);

    /**
     * Returns a list even though id should match one row. An empty list means no such post or no
     * row the caller may see.
     */
    @GET("rest/v1/posts")
    Call<List<Post>> getPostById(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("id") String postIdFilter,
            @Query("select") String select);

    /**
     * Deletes every row that postIdFilter matches. With eq.<id> that is one post, but an in.(...)
     * expression would remove several.
     */
    @DELETE("rest/v1/posts")
    Call<ResponseBody> deletePost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("id") String postIdFilter);

    /**
     * Only the keys present in data are changed on the matched rows, and columns left out keep
     * their values.
     */
    @PATCH("rest/v1/posts")
    Call<ResponseBody> updatePost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Content-Type") String contentType,
            @Query("id") String postIdFilter,
            @Body Map<String, Object> data);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String fullUrl);

    /**
     * The first of three getUserProfiles overloads. Java picks one by argument count, and this one
     * has no filter, so it returns every profile row the caller may read.
     */
    @GET("rest/v1/profiles")
    Call<List<UserProfile>> getUserProfiles(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("select") String select);

    /**
     * A null limit leaves the query unbounded, and filters adds column expressions in the same
     * eq./in. style as the other methods.
     */
    @GET("rest/v1/profiles")
    Call<List<UserProfile>> getUserProfiles(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("select") String select,
            @Query("order") String order,
            @Query("limit") Integer limit,
            @QueryMap Map<String, String> filters);

    /**
     * The same request as the overload above, without order or limit, so PostgREST's default row
     * order applies.
     */
    @GET("rest/v1/profiles")
    Call<List<UserProfile>> getUserProfiles(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("select") String select,
            @QueryMap Map<String, String> filters);
          
    /**
     * The result is a raw body. Whether it holds the new row depends on the prefer value, with
     * return=representation giving a JSON array of the inserted post.
     */
    @POST("rest/v1/posts")
    Call<ResponseBody> insertPost(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Header("Content-Type") String contentType,
            @Header("Prefer") String prefer,
            @Body Map<String, Object> postBody);

    /**
     * userId is a filter expression (eq.<id>), not a bare id. The result is a list, empty when no
     * profile exists yet.
     */
    @GET("rest/v1/profiles")
    Call<List<UserProfile>> getUserProfile(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("id") String userId,
            @Query("select") String select);

    /**
     * The whole UserProfile object is serialized by the converter as the row to insert, so the
     * model's field names must match the column names.
     */
    @POST("rest/v1/profiles")
    Call<ResponseBody> createUserProfile(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Header("Content-Type") String contentType,
            @Header("Prefer") String prefer,
            @Body UserProfile profile);

    /**
     * Unlike updateProfile, this sends neither Content-Type nor Prefer, and takes a typed model
     * instead of a map of changed columns.
     */
    @PATCH("rest/v1/profiles")
    Call<ResponseBody> updateUserProfile(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("id") String userId,
            @Body UserProfile updates);
      
    // --- Likes ---

    // Check if user has liked a post
    @GET("rest/v1/post_likes")
    Call<List<Map<String, Object>>> checkLike(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("post_id") String postId,
            @Query("user_id") String userId
    );
    /**
     * Because the result type is a single Map, get_post_detail must return one JSON object. A
     * set-returning function would produce a JSON array that cannot be converted into a Map.
     */
    @POST("rest/v1/rpc/get_post_detail")
    Call<Map<String, Object>> getPostDetail(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, Object> body
    );
    // Like a post
    @POST("rest/v1/post_likes")
    Call<ResponseBody> likePost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, String> like
    );

    /**
     * Both filters apply together, so only the like row for that user on that post is deleted.
     * Each value needs an operator prefix such as eq.
     */
    @DELETE("rest/v1/post_likes")
    Call<ResponseBody> unlikePost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("post_id") String postId,
            @Query("user_id") String userId
    );

    /**
     * The polls table is queried by post_id, and an empty list means the post has no poll.
     */
    @GET("rest/v1/polls")
    Call<List<PollHelper.Poll>> getPollByPostId(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("post_id") String postId,
            @Query("select") String select
    );

    /**
     * Inserts one vote row from the string map, and the map keys must be poll_votes column names.
     */
    @POST("rest/v1/poll_votes")
    Call<ResponseBody> vote(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, String> vote
    );

    /**
     * Deletes the vote rows where both poll_id and user_id match. It is the inverse of vote and
     * uses the same filter format.
     */
    @DELETE("rest/v1/poll_votes")
    Call<ResponseBody> removeVote(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("poll_id") String pollId,
            @Query("user_id") String userId
    );

    /**
     * An empty list means the user has not voted in that poll, and a row means a vote exists.
     */
    @GET("rest/v1/poll_votes")
    Call<List<PollHelper.PollVote>> getUserVote(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("poll_id") String pollId,
            @Query("user_id") String userId
    );

    // Record the download (insert into post_downloads)
    @POST("rest/v1/post_downloads")
    Call<ResponseBody> recordDownload(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, String> downloadData
    );

    /** Create a new comment/reply */
    @POST("rest/v1/comments")
    Call<ResponseBody> addComment(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Comment comment);

    /** Get all comments for a post */
    @GET("rest/v1/comments")
    Call<List<Comment>> getComments(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("post_id") String postId,
            @Query("select") String select,
            @Query("order") String order);

    /** Delete a single comment by id */
    @DELETE("rest/v1/comments")
    Call<ResponseBody> deleteComment(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("id") String commentId);

    /** Edit an existing comment */
    @PATCH("rest/v1/comments")
    Call<ResponseBody> updateComment(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("id") String commentId,
            @Body Map<String, Object> data);

    // ── Follow / Unfollow ────────────────────────────────────────

    /** Follow a user  POST /follows */
    @POST("rest/v1/follows")
    Call<okhttp3.ResponseBody> followUser(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, String> body);

    /** Unfollow a user  DELETE /follows WHERE follower_id + following_id */
    @DELETE("rest/v1/follows")
    Call<okhttp3.ResponseBody> unfollowUser(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("follower_id") String followerId,
            @Query("following_id") String followingId);

    /** Get follow rows where the given user is the follower */
    @GET("rest/v1/follows")
    Call<List<Map<String, Object>>> getFollowing(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("follower_id") String followerId,
            @Query("select") String select);

    /** Get follow rows where the given user is followed */
    @GET("rest/v1/follows")
    Call<List<Map<String, Object>>> getFollowers(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("following_id") String followingId,
            @Query("select") String select);

    /** Check if follow relationship already exists */
    @GET("rest/v1/follows")
    Call<List<Map<String, Object>>> checkFollow(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("follower_id") String followerId,
            @Query("following_id") String followingId);

    // ── Exam config ──────────────────────────────────────────────
    @GET("rest/v1/exam_config")
    Call<List<ExamConfig>> getExamConfig(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("department") String dept,
            @Query("semester") String sem,
            @Query("is_active") String isActive,
            @Query("select") String select);

    // ── Exam content ─────────────────────────────────────────────
    @GET("rest/v1/exam_content")
    Call<List<ExamContent>> getExamContent(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @QueryMap Map<String, String> filters,
            @Query("order") String order,
            @Query("select") String select);

    // ── Exam progress ────────────────────────────────────────────
    @GET("rest/v1/exam_progress")
    Call<List<Map<String, Object>>> getExamProgress(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @QueryMap Map<String, String> filters,
            @Query("select") String select);

    /**
     * POSTs to the table with a Prefer header. A PostgREST resolution preference such as
     * merge-duplicates turns the insert into an upsert on conflict. upsertExamProgress instead
     * leaves that logic to a stored function.
     */
    @POST("rest/v1/exam_progress")
    Call<ResponseBody> updateExamProgress(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Prefer") String prefer,
            @Body Map<String, Object> body);

    /**
     * Each entry in filters narrows the delete, so the rows removed are exactly those matching all
     * the given expressions.
     */
    @DELETE("rest/v1/exam_progress")
    Call<ResponseBody> deleteExamProgress(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @QueryMap Map<String, String> filters);

    // ── Upsert exam progress via RPC ──
    @POST("rest/v1/rpc/upsert_exam_progress")
    Call<ResponseBody> upsertExamProgress(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, Object> body);

    // ── Save a post ──────────────────────────────────────────────
    @POST("rest/v1/post_saves")
    Call<ResponseBody> savePost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, String> body);

    // ── Unsave a post ────────────────────────────────────────────
    @DELETE("rest/v1/post_saves")
    Call<ResponseBody> unsavePost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("post_id") String postId,
            @Query("user_id") String userId);

    /**
     * Same insert pattern as insertResource: the prefer value decides whether the created
     * complaint comes back in the body.
     */
    @POST("rest/v1/complaints")
    Call<ResponseBody> insertComplaint(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Content-Type") String contentType,
            @Header("Prefer") String prefer,
            @Body Map<String, Object> data);

    // ── Fetch saved posts for feed ───────────────────────────────
    @GET("rest/v1/post_saves")
    Call<List<Map<String, Object>>> getSavedPosts(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("user_id") String userId,
            @Query("select") String select,
            @Query("order") String order);

    /**
     * Finds out whether a save exists: a non-empty list means the user has saved the post. Both
     * values need an operator prefix, such as eq.
     */
    @GET("rest/v1/post_saves")
    Call<List<Map<String, Object>>> checkSave(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("post_id") String postId,
            @Query("user_id") String userId
    );

    /**
     * The map form updates only the listed columns. prefer can ask for the updated row to be
     * returned, and userId must be an eq. expression.
     */
    @PATCH("rest/v1/profiles")
    Call<ResponseBody> updateProfile(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Content-Type") String contentType,
            @Header("Prefer") String prefer,
            @Query("id") String userId,
            @Body Map<String, Object> updates
    );

    /**
     * Inserts an upvote row built from the string map. removeUpvote deletes it again using the
     * same two columns.
     */
    @POST("rest/v1/complaint_upvotes")
    Call<ResponseBody> upvoteComplaint(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, String> data
    );

    /**
     * Deletes only the upvote row where complaint_id and user_id both match.
     */
    @DELETE("rest/v1/complaint_upvotes")
    Call<ResponseBody> removeUpvote(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("complaint_id") String complaintId,
            @Query("user_id") String userId
    );

    /**
     * The JSON result is converted straight into ComplaintsBundle, so the function's output keys
     * must match that model's fields.
     */
    @POST("rest/v1/rpc/get_complaints_bundle")
    Call<com.app.campusconnect.model.ComplaintsBundle> getComplaintsBundle(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, Object> body
    );

    /**
     * Changes the listed columns on the complaint rows that id matches, with id given as an
     * expression such as eq.<id>.
     */
    @PATCH("rest/v1/complaints")
    Call<ResponseBody> updateComplaint(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("id") String id,
            @Body Map<String, Object> data
    );

    /**
     * department is a filter expression (eq.<name>), and order sorts the matching profiles.
     */
    @GET("rest/v1/profiles")
    Call<List<UserProfile>> getDepartmentProfiles(@Header("apikey") String apikey, @Header("Authorization") String token, @Query("department") String department, @Query("select") String select, @Query("order") String order);

    /**
     * isActive is a filter expression too, for example eq.true, and it combines with the
     * department and semester filters.
     */
    @GET("rest/v1/course_content")
    Call<List<CourseContent>> getCourseContent(@Header("apikey") String apikey, @Header("Authorization") String token, @Query("department") String department, @Query("semester") String semester, @Query("is_active") String isActive, @Query("order") String order, @Query("select") String select);

    /**
     * Despite the name, the result is a notification list. The count is in the Content-Range
     * header when prefer asks for count=exact, and select can be kept small because the rows
     * themselves are not needed.
     */
    @GET("rest/v1/notifications")
    Call<List<Notification>> getUnreadNotificationsCount(
            @Header("apikey") String apikey,
            @Header("Authorization") String token,
            @Header("Prefer") String prefer,
            @Query("receiver_id") String receiverId,
            @Query("is_read") String isReadFilter,
            @Query("select") String select
    );

    // Lost & found bundle in one RPC call
    @POST("rest/v1/rpc/get_lost_found_bundle")
    Call<LostFoundBundle> getLostFoundBundle(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, Object> body
    );

    // ── Lost & Found ─────────────────────────────────────────────────────────

    @GET("rest/v1/lost_found_posts")
    Call<List<LostFoundPost>> getMyLostFoundPosts(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("user_id") String userIdFilter,
            @Query("select") String select,
            @Query("is_deleted") String isDeletedFilter,
            @Query("order") String order
    );

    /**
     * Same insert pattern as the other tables: the prefer value decides whether the inserted post
     * comes back in the body.
     */
    @POST("rest/v1/lost_found_posts")
    Call<okhttp3.ResponseBody> insertLostFoundPost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Content-Type") String contentType,
            @Header("Prefer") String prefer,
            @Body java.util.Map<String, Object> body
    );

    /**
     * Updates the lost-and-found rows that idFilter matches, changing only the keys given in body.
     */
    @PATCH("rest/v1/lost_found_posts")
    Call<okhttp3.ResponseBody> updateLostFoundPost(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Content-Type") String contentType,
            @Query("id") String idFilter,
            @Body java.util.Map<String, Object> body
    );

    /**
     * Sends the message through the send_message function, and body keys must match that
     * function's argument names.
     */
    @POST ("rest/v1/rpc/send_message")
    Call<ResponseBody> sendMessageRpc(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, Object> body
    );


    // ---- NOTIFICATION APIS ----

    // Create a new notification
    @POST("rest/v1/notifications")
    Call<ResponseBody> insertNotification(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Content-Type") String contentType,
            @Header("Prefer") String prefer,
            @Body com.app.campusconnect.notification.model.Notification notification
    );

    /**
     * When limit is null, all matching notifications are returned. filters can add conditions
     * beyond receiverId, such as an is_read expression.
     */
    @GET("rest/v1/notifications")
    Call<List<Notification>> getNotifications(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("receiver_id") String receiverId,
            @Query("select") String select,
            @Query("order") String order,
            @Query("limit") Integer limit,
            @QueryMap Map<String, String> filters
    );

    /**
     * Like getUnreadNotificationsCount, the number comes from the Content-Range header when prefer
     * requests a count, not from the list size.
     */
    @GET("rest/v1/profiles")
    Call<List<UserProfile>> getProfilesCount(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Header("Prefer") String prefer,
            @Query("select") String select,
            @QueryMap Map<String, String> filters
    );

    // Mark a notification as read
    @PATCH("rest/v1/notifications")
    Call<ResponseBody> markNotificationAsRead(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Query("id") String notificationId,
            @Body Map<String, Object> body
    );

    // Update notifications matching the filters
    @PATCH("rest/v1/notifications")
    Call<ResponseBody> updateNotifications(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @QueryMap Map<String, String> filters,
            @Body Map<String, Object> body
    );

    // Delete notifications matching the filters
    @DELETE("rest/v1/notifications")
    Call<ResponseBody> deleteNotifications(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @QueryMap Map<String, String> filters
    );

    /**
     * Removal goes through a stored function rather than a DELETE on the table, and body keys must
     * match its arguments.
     */
    @POST("rest/v1/rpc/delete_conversation")
    Call<ResponseBody> deleteConversation(
            @Header("apikey") String apiKey,
            @Header("Authorization") String authHeader,
            @Body Map<String, Object> body);

    /**
     * Works the same way as deleteConversation, but through the delete_all_conversations function,
     * which receives body by argument name.
     */
    @POST("rest/v1/rpc/delete_all_conversations")
    Call<ResponseBody> deleteAllConversations(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body Map<String, Object> body
    );

    /**
     * The result is a list because PostgREST always returns arrays for table reads. An empty list
     * means no profile has that username.
     */
    @GET("rest/v1/profiles")
    Call<List<UserProfile>> getUserProfileByUsername(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Query("username") String usernameFilter, // Query format: ?username=eq.<name>
            @Query("select") String select // Query format: ?select=*
    );

    /**
     * Only the apikey header is sent here, while moderateHub and moderateLostFound also pass an
     * Authorization value. The raw response is left to the caller to read.
     */
    @POST("functions/v1/moderatePost")
    Call<ResponseBody> moderatePost(
            @Header("apikey") String apikey,
            @Body Map<String, Object> payload
    );

    // Edge Function: Hub content moderation
    @POST("functions/v1/moderateHub")
    Call<ResponseBody> moderateHub(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, Object> body
    );
    // Edge Function: Lost & Found content moderation
    @POST("functions/v1/moderateLostFound")
    Call<ResponseBody> moderateLostFound(
            @Header("apikey") String apikey,
            @Header("Authorization") String auth,
            @Body java.util.Map<String, Object> body
    );
}
