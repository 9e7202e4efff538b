/*
 * A data holder that Gson fills from post rows, RPC results and joined reads, mapping snake_case
 * keys onto fields through @SerializedName. It holds three groups of fields: table columns, author
 * and count fields that only RPC responses carry, and viewer flags that screens flip after a like,
 * save or follow. Author name and avatar fall back to the embedded profiles object when the RPC
 * fields are absent. Because it is Serializable, it is copied whole when passed between screens,
 * so edits on one copy do not reach another.
 */
package com.app.campusconnect.post.model;

import com.app.campusconnect.comment.model.Comment;
import com.app.campusconnect.main.adapter.PollHelper;
import com.app.campusconnect.profile.model.UserProfile;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A post as the feed, profile, detail and search calls return it: the posts columns, the author
 * and counts the RPCs add, and the viewer's like/save/follow state kept on the client. It travels
 * in Intents, so it is Serializable.
 */
public class Post implements Serializable {

    // Columns
    @SerializedName("id")
    private String id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("category")
    private String category;

    @SerializedName("type")
    private String type;

    @SerializedName("visibility")
    private String visibility;

    @SerializedName("status")
    private String status;

    @SerializedName("department")
    private String department;

    /**
     * Integer rather than int, so a post with no year keeps null instead of a misleading 0. The
     * same holds for semester.
     */
    @SerializedName("year")
    private Integer year;

    @SerializedName("semester")
    private Integer semester;

    @SerializedName("subject")
    private String subject;

    @SerializedName("file_url")
    private String fileUrl;

    @SerializedName("post_preview_url")
    private String postPreviewUrl;

    @SerializedName("event_date")
    private String eventDate;

    @SerializedName("event_location")
    private String eventLocation;

    @SerializedName("external_link")
    private String externalLink;

    /**
     * Null when the key is missing from the response, not an empty list.
     */
    @SerializedName("tags")
    private List<String> tags;

    /**
     * A missing download_count parses as 0.
     */
    @SerializedName("download_count")
    private int downloadCount;

    @SerializedName("created_at")
    private String createdAt;

    // Author and counts added by the RPCs
    @SerializedName("user_name")
    private String userName;

    @SerializedName("user_avatar_url")
    private String userAvatarUrl;

    @SerializedName("user_role")
    private String userRole;

    /**
     * Both verification flags stay false when the response lacks them, as on table reads that only
     * embed profiles.
     */
    @SerializedName("teacher_verified")
    private boolean teacherVerified;

    @SerializedName("student_verified")
    private boolean studentVerified;

    /**
     * Counts come from RPC responses; on other reads they stay 0 until the client sets them.
     */
    @SerializedName("like_count")
    private int likeCount;

    @SerializedName("save_count")
    private int saveCount;

    @SerializedName("comment_count")
    private int commentCount;

    /**
     * Null when the response has no poll key.
     */
    @SerializedName("poll")
    private PollHelper.Poll poll;

    /**
     * Null unless the response includes a comments array.
     */
    @SerializedName("comments")
    private List<Comment> comments;

    /** Author embedded by table reads such as search ("profiles:user_id(name,avatar_url)"). */
    @SerializedName("profiles")
    private UserProfile profiles;

    // The viewer's state: sent by the RPCs, then kept up to date on the client
    @SerializedName("is_liked")
    private boolean liked;

    @SerializedName("is_saved")
    private boolean saved;

    @SerializedName("is_following")
    private boolean following;

    private boolean expanded;

    /**
     * id has no setter, so it only comes from parsing; a post built on the client keeps it null.
     */
    public String getId() { return id; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getVisibility() { return visibility; }
    public void setVisibility(String visibility) { this.visibility = visibility; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public Integer getYear() { return year; }
    public void setYear(Integer year) { this.year = year; }

    public Integer getSemester() { return semester; }
    public void setSemester(Integer semester) { this.semester = semester; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public String getPostPreviewUrl() { return postPreviewUrl; }
    public void setPostPreviewUrl(String postPreviewUrl) { this.postPreviewUrl = postPreviewUrl; }

    public String getEventDate() { return eventDate; }
    public void setEventDate(String eventDate) { this.eventDate = eventDate; }

    public String getEventLocation() { return eventLocation; }
    public void setEventLocation(String eventLocation) { this.eventLocation = eventLocation; }

    public String getExternalLink() { return externalLink; }
    public void setExternalLink(String externalLink) { this.externalLink = externalLink; }

    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }

    public int getDownloadCount() { return downloadCount; }
    public void setDownloadCount(int downloadCount) { this.downloadCount = downloadCount; }

    public String getCreatedAt() { return createdAt; }

    /** The RPC's user_name, else the embedded author's name. */
    public String getUserName() {
        // A non-null userName wins. If it is null and profiles is present, the embedded name is
        // used; with both null the result is null. For example, an RPC row with user_name "A"
        // gives "A", and a search row with only profiles gives profiles.getName().
        return userName != null || profiles == null ? userName : profiles.getName();
    }
    public void setUserName(String userName) { this.userName = userName; }

    /** The RPC's user_avatar_url, else the embedded author's avatar. */
    public String getUserAvatarUrl() {
        // Applies the same fallback as getUserName to the avatar URL.
        return userAvatarUrl != null || profiles == null ? userAvatarUrl : profiles.getAvatarUrl();
    }
    public void setUserAvatarUrl(String userAvatarUrl) { this.userAvatarUrl = userAvatarUrl; }

    public String getUserRole() { return userRole; }
    public boolean isTeacherVerified() { return teacherVerified; }
    public boolean isStudentVerified() { return studentVerified; }

    public int getLikeCount() { return likeCount; }
    public void setLikeCount(int likeCount) { this.likeCount = likeCount; }

    public int getSaveCount() { return saveCount; }
    public void setSaveCount(int saveCount) { this.saveCount = saveCount; }

    public int getCommentCount() { return commentCount; }
    public void setCommentCount(int commentCount) { this.commentCount = commentCount; }
    /**
     * Poll, comments and profiles are serialized along with the post, so their types must also be
     * Serializable, or writing the post into an Intent throws NotSerializableException.
     */
    public PollHelper.Poll getPoll() { return poll; }
    public void setPoll(PollHelper.Poll poll) { this.poll = poll; }
    public List<Comment> getComments() { return comments; }

    /**
     * These flags default to false when the response lacks is_liked, is_saved or is_following, as
     * on plain table reads.
     */
    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }

    public boolean isSaved() { return saved; }
    public void setSaved(boolean saved) { this.saved = saved; }

    public boolean isFollowing() { return following; }
    public void setFollowing(boolean following) { this.following = following; }

    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
