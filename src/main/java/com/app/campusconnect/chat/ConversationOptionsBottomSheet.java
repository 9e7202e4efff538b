/*
 * A bottom sheet that offers open, mark-as-read and delete actions, either for one conversation
 * or, when isGlobal is set, for all of them. In the global case the Open Chat row and its divider
 * are hidden and the labels change. Each button forwards to the listener passed to the constructor
 * and then dismisses the sheet, so the host screen does the actual work.
 */
package com.app.campusconnect.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.campusconnect.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ConversationOptionsBottomSheet extends BottomSheetDialogFragment {

    /**
     * Held only in memory and not in the fragment's arguments, so it is lost when the framework
     * recreates the sheet.
     */
    private final OnOptionsClickListener listener;
    /**
     * When true, the Open Chat row is hidden and the other two actions are relabelled to apply to
     * all conversations.
     */
    private final boolean isGlobal;

    public interface OnOptionsClickListener {
        void onOpenChat();
        void onMarkAsRead();
        void onDelete();
    }

    public ConversationOptionsBottomSheet(boolean isGlobal, OnOptionsClickListener listener) {
        this.isGlobal = isGlobal;
        this.listener = listener;
    }

    /**
     * Used by the framework when it recreates the sheet (rotation, process restore); such a sheet
     * has no listener and closes itself in onCreate.
     */
    public ConversationOptionsBottomSheet() {
        this(false, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener the screen gave cannot be restored, so a recreated sheet offers no actions.
        if (savedInstanceState != null && listener == null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View btnOpenChat = view.findViewById(R.id.btnOpenChat);
        View btnMarkRead = view.findViewById(R.id.btnMarkRead);
        View btnDelete = view.findViewById(R.id.btnDelete);

        TextView tvMarkReadText = btnMarkRead.findViewById(R.id.tvMarkReadText);
        TextView tvDeleteText = btnDelete.findViewById(R.id.tvDeleteText);

        // Both branches set the visibility and the text, so the result does not depend on the
        // layout's defaults.
        if (isGlobal) {
            btnOpenChat.setVisibility(View.GONE);
            view.findViewById(R.id.openChatDivider).setVisibility(View.GONE);
            tvMarkReadText.setText("Mark all as read");
            tvDeleteText.setText("Delete all conversations");
        } else {
            btnOpenChat.setVisibility(View.VISIBLE);
            view.findViewById(R.id.openChatDivider).setVisibility(View.VISIBLE);
            tvMarkReadText.setText("Mark as read");
            tvDeleteText.setText("Delete conversation");
        }

        // The null check covers a recreated sheet that is still showing; dismiss runs either way.
        btnOpenChat.setOnClickListener(v -> {
            if (listener != null) listener.onOpenChat();
            dismiss();
        });

        btnMarkRead.setOnClickListener(v -> {
            if (listener != null) listener.onMarkAsRead();
            dismiss();
        });

        btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDelete();
            dismiss();
        });
    }
}
