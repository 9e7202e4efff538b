/*
 * Renders a list of Complaint objects as cards in a RecyclerView, each built from the
 * item_complaint layout. setComplaints swaps in the whole backing list and forces a full rebind.
 * onBindViewHolder then fills one ViewHolder's cached views from one complaint, deriving label
 * text, colors and visibility from its fields. Taps on the upvote button, the menu button, the
 * avatar and the name are not handled here; they go to the OnComplaintActionListener given at
 * construction. The three private helpers map status and priority strings to fixed colors.
 */
package com.app.campusconnect.main.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.model.Complaint;
import com.app.campusconnect.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying complaints in a RecyclerView.
 */
public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ViewHolder> {

    /**
     * setComplaints replaces this reference rather than copying into it, so rows read from the
     * caller's list. It starts empty so getItemCount returns 0 before any data arrives.
     */
    private List<Complaint> complaints = new ArrayList<>();
    private final OnComplaintActionListener listener;
    private final String currentUserId;

    /**
     * The adapter only wires clicks and never modifies a Complaint. The upvote icon and count come
     * from isUserHasUpvoted and getUpvotes, so a change only shows once the data is updated and
     * setComplaints is called again.
     */
    public interface OnComplaintActionListener {
        void onUpvote(Complaint complaint);
        void onMenuClick(Complaint complaint, View anchorView);
        void onProfileClick(String userId);
    }

    public ComplaintAdapter(String currentUserId, OnComplaintActionListener listener) {
        this.currentUserId = currentUserId;
        this.listener = listener;
    }

    /**
     * A null argument becomes an empty list, so getItemCount and onBindViewHolder never see null.
     * notifyDataSetChanged redraws every row because no per-item difference is computed.
     */
    public void setComplaints(List<Complaint> complaints) {
        this.complaints = complaints != null ? complaints : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the root layout params of item_complaint are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_complaint, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each section below sets its views in both directions (visible or gone, filled or
        // border), because recycled holders would otherwise keep the previous complaint's state.
        Complaint complaint = complaints.get(position);

        holder.tvTitle.setText(complaint.getTitle());
        holder.tvDescription.setText(complaint.getDescription());
        
        // Category & Subcategory
        String catDisplay = complaint.getCategory().toUpperCase();
        // The subcategory is appended only when it is non-null and non-empty. For example,
        // "hostel" with "water" shows "HOSTEL • WATER", while an empty subcategory shows just
        // "HOSTEL".
        if (complaint.getSubcategory() != null && !complaint.getSubcategory().isEmpty()) {
            catDisplay += " • " + complaint.getSubcategory().toUpperCase();
        }
        holder.tvCategory.setText(catDisplay);

        holder.tvUserName.setText(complaint.getUserName() != null ? complaint.getUserName() : "Anonymous");
        holder.tvTime.setText(TimeUtils.getRelativeTime(complaint.getCreatedAt()));
        holder.tvUpvoteCount.setText(String.valueOf(complaint.getUpvotes()));
        
        // Priority Handling
        String priority = complaint.getPriority() != null ? complaint.getPriority().toLowerCase() : "medium";
        // A null priority falls back to "medium". Lowercasing first lets "HIGH" and "high" get the
        // same colors in the helpers below.
        holder.tvPriority.setText(priority.toUpperCase());
        holder.tvPriority.setBackgroundTintList(ColorStateList.valueOf(getPriorityBgColor(priority)));
        holder.tvPriority.setTextColor(getPriorityTextColor(priority));
        
        // Status Handling
        holder.chipStatus.setText(complaint.getStatusLabel() != null ? complaint.getStatusLabel() : "Submitted");
        // Text and color come from different fields: the chip shows getStatusLabel, or "Submitted"
        // when that is null, while its background is chosen from the raw getStatus code.
        holder.chipStatus.setChipBackgroundColor(ColorStateList.valueOf(getStatusColor(complaint.getStatus())));

        // Department & Location
        String locDisplay = "";
        // The separator is added only when something precedes the location. "CSE" and "Block A"
        // give "CSE, Block A", only "Block A" gives "Block A", and with neither the whole row is
        // hidden.
        if (complaint.getDepartment() != null) locDisplay += complaint.getDepartment();
        if (complaint.getLocation() != null) {
            locDisplay += (locDisplay.isEmpty() ? "" : ", ") + complaint.getLocation();
        }

        if (!locDisplay.isEmpty()) {
            holder.llLocation.setVisibility(View.VISIBLE);
            holder.tvLocation.setText(locDisplay);
        } else {
            holder.llLocation.setVisibility(View.GONE);
        }

        // Admin Notes
        if (complaint.getAdminNotes() != null && !complaint.getAdminNotes().isEmpty()) {
            holder.llAdminNotes.setVisibility(View.VISIBLE);
            holder.tvAdminNotes.setText(complaint.getAdminNotes());
        } else {
            holder.llAdminNotes.setVisibility(View.GONE);
        }

        // Upvote State
        boolean hasUpvoted = complaint.isUserHasUpvoted();
        // The icon, its tint and the count color all switch together on isUserHasUpvoted. The
        // non-upvoted tint is the same value getStatusColor uses as its default.
        holder.ivUpvote.setImageResource(hasUpvoted ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
        holder.ivUpvote.setColorFilter(hasUpvoted ? Color.RED : Color.parseColor("#64748B"));
        holder.tvUpvoteCount.setTextColor(hasUpvoted ? Color.RED : Color.parseColor("#64748B"));

        // Avatar & Attachment
        Glide.with(holder.itemView.getContext())
                .load(complaint.getUserAvatarUrl())
                .placeholder(R.drawable.ic_profile_placeholder)
                .circleCrop()
                .into(holder.ivUserAvatar);

        // A Glide load is started only for a non-empty attachment URL; otherwise the view is
        // hidden so the card collapses.
        if (complaint.getAttachmentUrl() != null && !complaint.getAttachmentUrl().isEmpty()) {
            holder.ivAttachment.setVisibility(View.VISIBLE);
            Glide.with(holder.itemView.getContext())
                    .load(complaint.getAttachmentUrl())
                    .placeholder(R.drawable.bg_image_placeholder)
                    .into(holder.ivAttachment);
        } else {
            holder.ivAttachment.setVisibility(View.GONE);
        }

        // Actions
        holder.btnUpvote.setOnClickListener(v -> listener.onUpvote(complaint));
        // Listeners are set on every bind so each lambda captures the complaint now at this
        // position, not one from an earlier use of the holder. The menu callback receives the
        // tapped view as its anchor.
        holder.btnMenu.setOnClickListener(v -> listener.onMenuClick(complaint, v));
        
        // The avatar and the name share one listener, so both report the same getUserId.
        View.OnClickListener pClick = v -> listener.onProfileClick(complaint.getUserId());
        holder.ivUserAvatar.setOnClickListener(pClick);
        holder.tvUserName.setOnClickListener(pClick);
    }

    @Override
    public int getItemCount() {
        return complaints.size();
    }

    /**
     * Matching is exact and case-sensitive against the raw code. "resolved", "in_progress" and
     * "under_review" each get their own color; anything else, including null, gets the last one.
     */
    private int getStatusColor(String status) {
        if ("resolved".equals(status)) return Color.parseColor("#10B981");
        if ("in_progress".equals(status)) return Color.parseColor("#3B82F6");
        if ("under_review".equals(status)) return Color.parseColor("#F59E0B");
        return Color.parseColor("#64748B");
    }

    /**
     * Expects the lowercased value onBindViewHolder supplies. "critical" and "high" share one
     * background, "medium" has its own, and every other value takes the last.
     */
    private int getPriorityBgColor(String priority) {
        if ("critical".equals(priority) || "high".equals(priority)) return Color.parseColor("#FFF1F2");
        if ("medium".equals(priority)) return Color.parseColor("#FFF7ED");
        return Color.parseColor("#F0FDF4");
    }

    /**
     * Uses the same three groups as getPriorityBgColor, so the two methods must change together to
     * keep text and background paired.
     */
    private int getPriorityTextColor(String priority) {
        if ("critical".equals(priority) || "high".equals(priority)) return Color.parseColor("#E11D48");
        if ("medium".equals(priority)) return Color.parseColor("#EA580C");
        return Color.parseColor("#16A34A");
    }

    /**
     * Looks views up once per inflated row, so binding only sets values and avoids repeated
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDescription, tvCategory, tvPriority, tvUserName, tvTime, tvUpvoteCount, tvLocation, tvAdminNotes;
        ShapeableImageView ivUserAvatar, ivAttachment;
        Chip chipStatus;
        LinearLayout llLocation, llAdminNotes, btnUpvote;
        ImageView ivUpvote;
        ImageView btnMenu;

        /**
         * findViewById yields null for an id absent from item_complaint, so these ids must match
         * that layout.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvCategory = itemView.findViewById(R.id.tvCategory);
            tvPriority = itemView.findViewById(R.id.tvPriority);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvUpvoteCount = itemView.findViewById(R.id.tvUpvoteCount);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvAdminNotes = itemView.findViewById(R.id.tvAdminNotes);
            ivUserAvatar = itemView.findViewById(R.id.ivUserAvatar);
            ivAttachment = itemView.findViewById(R.id.ivAttachment);
            chipStatus = itemView.findViewById(R.id.chipStatus);
            llLocation = itemView.findViewById(R.id.llLocation);
            llAdminNotes = itemView.findViewById(R.id.llAdminNotes);
            btnUpvote = itemView.findViewById(R.id.btnUpvote);
            ivUpvote = itemView.findViewById(R.id.ivUpvote);
            btnMenu = itemView.findViewById(R.id.btnMenu);
        }
    }
}
