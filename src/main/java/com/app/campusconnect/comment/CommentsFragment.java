package com.app.campusconnect.comment;

import androidx.fragment.app.Fragment;

import com.app.campusconnect.comment.adapter.CommentsAdapter;
import com.app.campusconnect.comment.model.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * A post's comments, found by the feed with the tag "CommentsFragment_" + post id and refreshed
 * through updateComments.
 */
public class CommentsFragment extends Fragment {

    private final CommentsAdapter adapter = new CommentsAdapter(new ArrayList<>());

    public void updateComments(List<Comment> comments) {
        adapter.updateComments(comments);
    }
}
