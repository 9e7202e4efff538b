package com.app.campusconnect.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;

import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.post.model.PostConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts shown on a post card and on the post detail screen.
 */
public final class PostUIUtils {

    private PostUIUtils() {}

    /**
     * One line such as "BCA • Year 2 • Sem 3 • DBMS • Notes • 4 downloads". Parts the post lacks
     * are left out; the download count shows for posts with a file.
     */
    public static String buildMetadataForPost(Post post) {
        List<String> parts = new ArrayList<>();
        addIfPresent(parts, PostConstants.getLabel(post.getDepartment()));
        if (post.getYear() != null) parts.add("Year " + post.getYear());
        if (post.getSemester() != null) parts.add("Sem " + post.getSemester());
        addIfPresent(parts, post.getSubject());
        addIfPresent(parts, PostConstants.getLabel(post.getType() != null ? post.getType() : post.getCategory()));
        if (post.getFileUrl() != null) {
            parts.add(post.getDownloadCount() + (post.getDownloadCount() == 1 ? " download" : " downloads"));
        }
        return String.join(" • ", parts);
    }

    /**
     * The post's content followed by its event date and place, external link and tags, with web
     * addresses made clickable (for use with LinkMovementMethod).
     */
    public static SpannableStringBuilder buildRichDescription(Context context, Post post) {
        SpannableStringBuilder text = new SpannableStringBuilder(post.getContent() != null ? post.getContent() : "");
        appendLine(text, post.getEventDate() != null ? "📅 " + post.getEventDate() : null);
        appendLine(text, post.getEventLocation() != null ? "📍 " + post.getEventLocation() : null);
        appendLine(text, post.getExternalLink());
        if (post.getTags() != null && !post.getTags().isEmpty()) {
            appendLine(text, "#" + String.join(" #", post.getTags()));
        }
        Linkify.addLinks(text, Linkify.WEB_URLS);
        return text;
    }

    private static void addIfPresent(List<String> parts, String value) {
        if (value != null && !value.isEmpty()) parts.add(value);
    }

    private static void appendLine(SpannableStringBuilder text, String line) {
        if (line == null || line.isEmpty()) return;
        if (text.length() > 0) text.append('\n');
        text.append(line);
    }
}
