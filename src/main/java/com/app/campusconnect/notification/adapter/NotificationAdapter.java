/*
 * Shows notifications from a list that the adapter owns, filled by copying in whatever callers
 * pass. Every change to that list goes through one of the mutators, each paired with the narrowest
 * matching RecyclerView notification, so animations match the change. Rows can be added at the
 * top, which shifts every other row. For that reason, the position given to the click listener is
 * read when the row is tapped, and indexOf lets a caller find a row's current place later. Read
 * state drives both the background tint and the unread dot.
 */
package com.app.campusconnect.notification.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification rows: the sender's avatar, the message, its age, and a tinted background with a dot
 * while unread.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    public interface OnNotificationClickListener {
        void onNotificationClick(Notification notification, int position);
        void onNotificationLongClick(Notification notification, int position);
    }

    /**
     * Callers' lists are copied in, never kept, so a caller changing its own list later does not
     * change what is shown.
     */
    private final List<Notification> notifications = new ArrayList<>();
    private final OnNotificationClickListener listener;

    public NotificationAdapter(OnNotificationClickListener listener) {
        this.listener = listener;
    }

    public void setNotifications(List<Notification> list) {
        notifications.clear();
        notifications.addAll(list);
        // Replaces everything and redraws all rows, without item animations.
        notifyDataSetChanged();
    }

    /** Appends an older page. */
    public void addNotifications(List<Notification> list) {
        // Captures the old size first; with 20 rows and a page of 10, rows 20 to 29 are reported
        // as inserted.
        int start = notifications.size();
        notifications.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void addNotificationAtTop(Notification notification) {
        notifications.add(0, notification);
        // Every existing row moves down by one, so positions captured earlier are now off by one.
        notifyItemInserted(0);
    }

    public void updateNotification(int position, Notification notification) {
        // The position must lie in 0 to size minus 1, the same range that List.set accepts.
        notifications.set(position, notification);
        notifyItemChanged(position);
    }

    /** The row's current position, or -1 once it is no longer in the list. */
    public int indexOf(Notification notification) {
        // Matching uses List.indexOf, which relies on the notification's equals.
        return notifications.indexOf(notification);
    }

    public void removeNotification(int position) {
        // Removing shifts later rows up by one, and the position must be in range.
        notifications.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        holder.message.setText(notification.getMessage());
        holder.time.setText(TimeUtils.getRelativeTime(notification.getCreatedAt()));
        // Both the dot and the background are set on every bind, since a recycled view may still
        // show the previous row's read state.
        holder.unreadIndicator.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);
        int background = notification.isRead() ? R.color.white : R.color.unread_notification_bg;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), background));

        // A missing sender passes a null URL, and a null URL or a failed load both end on the
        // profile placeholder.
        Glide.with(holder.itemView.getContext())
                .load(notification.getSender() != null ? notification.getSender().getAvatarUrl() : null)
                .placeholder(R.drawable.ic_profile_placeholder)
                .error(R.drawable.ic_profile_placeholder)
                .into(holder.avatar);

        // The position is read at tap time, since rows added at the top shift the others.
        holder.itemView.setOnClickListener(v ->
                listener.onNotificationClick(notification, holder.getBindingAdapterPosition()));
        // The position can be -1 (RecyclerView.NO_POSITION) if the row is tapped while it is being
        // removed.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onNotificationLongClick(notification, holder.getBindingAdapterPosition());
            // Returning true consumes the long press, so a plain click is not also delivered.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Looks up the row's four views once, when the holder is created, and reuses them on every
     * bind.
     */
    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        final ShapeableImageView avatar;
        final TextView message;
        final TextView time;
        final View unreadIndicator;

        NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.senderAvatar);
            message = itemView.findViewById(R.id.notificationMessage);
            time = itemView.findViewById(R.id.notificationTime);
            unreadIndicator = itemView.findViewById(R.id.unreadIndicator);
        }
    }
}
