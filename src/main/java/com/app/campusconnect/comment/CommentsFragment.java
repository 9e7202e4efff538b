package com.app.campusconnect.comment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.comment.adapter.CommentsAdapter;
import com.app.campusconnect.comment.model.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * A post's comments as a plain list, found by the feed with the tag "CommentsFragment_" + post id
 * and refreshed through updateComments.
 */
public class CommentsFragment extends Fragment {

    private final CommentsAdapter adapter = new CommentsAdapter(new ArrayList<>());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    public void updateComments(List<Comment> comments) {
        adapter.updateComments(comments);
    }
}
