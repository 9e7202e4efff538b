/*
 * Turns a list of conversations into a RecyclerView list with time-section headers.
 * setConversations sorts the list, and processSections then interleaves header strings with the
 * conversations in a single items list. Whether an entry is a String decides its view type, which
 * picks the header or conversation layout and holder. Conversation rows show a shortened name, the
 * last message, a relative time, unread styling and an avatar, and they report taps and long
 * presses to the listener.
 */
package com.app.campusconnect.chat.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.chat.model.Conversation;
import com.app.campusconnect.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.Collections;
import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Section titles (Strings) and Conversation objects mixed together in display order;
     * getItemViewType tells them apart by type.
     */
    private final List<Object> items = new java.util.ArrayList<>();
    private final OnConversationClickListener listener;

    public interface OnConversationClickListener {
        void onConversationClick(Conversation conversation);
        void onConversationLongClick(Conversation conversation);
    }

    public ConversationAdapter(OnConversationClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts the caller's own list in place and rebuilds items from scratch. A null or empty list
     * just clears them.
     */
    public void setConversations(List<Conversation> conversations) {
        if (conversations != null) {
            // Newest first, conversations without a timestamp last
            Collections.sort(conversations, (c1, c2) -> {
                String t1 = c1.getUpdatedAt();
                String t2 = c2.getUpdatedAt();
                if (t1 == null && t2 == null) return 0;
                if (t1 == null) return 1;
                if (t2 == null) return -1;
                // The reversed string comparison puts the larger updatedAt first. That is the
                // newest only if the timestamp strings sort in time order.
                return t2.compareTo(t1);
            });
        }
        items.clear();
        if (conversations != null && !conversations.isEmpty()) {
            items.addAll(processSections(conversations));
        }
        // The whole list is rebuilt each time, so every row is rebound and no change is animated.
        notifyDataSetChanged();
    }

    /**
     * A header is added whenever a conversation's section differs from the previous one, so the
     * headers come out right only because the sort has already grouped the conversations by time.
     * For example, sections A, A, B give header A, two rows, header B, one row.
     */
    private List<Object> processSections(List<Conversation> conversations) {
        List<Object> sectionedList = new java.util.ArrayList<>();
        String currentSection = "";

        for (Conversation con : conversations) {
            String section = TimeUtils.getTimeSection(con.getUpdatedAt());
            if (!section.equals(currentSection)) {
                sectionedList.add(section);
                currentSection = section;
            }
            sectionedList.add(con);
        }
        return sectionedList;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
            return new ConversationViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind((String) items.get(position));
        } else if (holder instanceof ConversationViewHolder) {
            Conversation conversation = (Conversation) items.get(position);
            ((ConversationViewHolder) holder).bind(conversation, listener, this);
        }
    }
    
    // Shortens names longer than 20 characters, abbreviating the surname first
    private String formatName(String fullName) {
        if (fullName == null) return "";
        String trimmed = fullName.trim();
        if (trimmed.length() <= 20) return trimmed;

        String[] parts = trimmed.split(" ");
        if (parts.length < 2) {
            // A single long word keeps its first 17 characters plus three dots, exactly 20 in all.
            return trimmed.substring(0, 17) + "...";
        }

        String firstName = parts[0];
        String surname = parts[parts.length - 1];
        // Middle names are dropped. For example, "Alexandrina Montgomery" (22 characters) becomes
        // "Alexandrina M." (14).
        String surnameInitial = surname.substring(0, 1).toUpperCase() + ".";
        
        String attempt = firstName + " " + surnameInitial;
        if (attempt.length() <= 20) return attempt;

        // With a two-character initial this leaves 17. The first name is cut to 14 characters plus
        // dots, and with the space and the initial the result is exactly 20.
        int maxFirstNameLength = 20 - (surnameInitial.length() + 1);
        if (maxFirstNameLength > 3) {
            String truncatedFirst = firstName.substring(0, maxFirstNameLength - 3) + "...";
            return truncatedFirst + " " + surnameInitial;
        }

        return trimmed.substring(0, 17) + "...";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            // The root of the header layout must itself be a TextView, or this cast fails.
            textView = (TextView) itemView;
        }

        public void bind(String section) {
            textView.setText(section);
        }
    }

    static class ConversationViewHolder extends RecyclerView.ViewHolder {
        private final ShapeableImageView ivAvatar;
        private final TextView tvName;
        private final TextView tvLastMsg;
        private final TextView tvTime;
        private final TextView tvUnread;
        private final View container;

        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivConvAvatar);
            tvName = itemView.findViewById(R.id.tvConvName);
            tvLastMsg = itemView.findViewById(R.id.tvConvLastMsg);
            tvTime = itemView.findViewById(R.id.tvConvTime);
            tvUnread = itemView.findViewById(R.id.tvConvUnread);
            container = itemView.findViewById(R.id.convContainer);
        }

        /**
         * Every styling property is set in both branches because holders are recycled. Skipping
         * one would carry a previous row's bold text or background onto this one.
         */
        public void bind(Conversation conversation, OnConversationClickListener listener, ConversationAdapter adapter) {
            tvName.setText(adapter.formatName(conversation.getOtherUserName()));
            tvLastMsg.setText(conversation.getLastMessage());
            tvTime.setText(TimeUtils.getRelativeTime(conversation.getUpdatedAt()));

            // Unread badge
            if (conversation.getUnreadCount() > 0) {
                tvUnread.setVisibility(View.VISIBLE);
                tvUnread.setText(String.valueOf(conversation.getUnreadCount()));
                // Bold text for unread
                tvName.setTypeface(null, Typeface.BOLD);
                tvLastMsg.setTypeface(null, Typeface.BOLD);
                tvLastMsg.setTextColor(Color.parseColor("#1F2937"));
                // The background is changed only when the container view is found in the row
                // layout.
                if (container != null) {
                    container.setBackgroundColor(Color.parseColor("#F9FAFB")); // Slightly different highlight
                }
            } else {
                tvUnread.setVisibility(View.GONE);
                // Normal text
                tvName.setTypeface(null, Typeface.NORMAL);
                tvLastMsg.setTypeface(null, Typeface.NORMAL);
                tvLastMsg.setTextColor(Color.parseColor("#6B7280"));
                if (container != null) {
                    container.setBackgroundColor(Color.WHITE);
                }
            }


            // Glide ties the load to the image view, so a recycled row's earlier request is
            // replaced. The placeholder shows while loading and after a failure.
            Glide.with(itemView.getContext())
                    .load(conversation.getOtherUserAvatar())
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(ivAvatar);

            // The listeners are set again on each bind so they capture the conversation this row
            // now shows, not one it showed before recycling.
            itemView.setOnClickListener(v -> listener.onConversationClick(conversation));
            itemView.setOnLongClickListener(v -> {
                listener.onConversationLongClick(conversation);
                return true;
            });
        }
    }
}
