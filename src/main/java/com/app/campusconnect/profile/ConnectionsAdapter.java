/*
 * Shows connection rows, each a map decoded from JSON, as name-and-avatar items that open that
 * person's profile when tapped. onBindViewHolder takes the nested profile map out of a row, fills
 * the holder's views, and gives the click listener that profile's id for the "user_id" extra.
 * updateData swaps in a new list and rebinds every row.
 */
package com.app.campusconnect.profile;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

public class ConnectionsAdapter extends RecyclerView.Adapter<ConnectionsAdapter.ConnectionViewHolder> {

    /**
     * Held as given, so getItemCount and binding always read the list passed in most recently.
     */
    private List<Map<String, Object>> connections;

    public ConnectionsAdapter(List<Map<String, Object>> connections) {
        this.connections = connections;
    }

    @NonNull
    @Override
    public ConnectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connection, parent, false);
        return new ConnectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConnectionViewHolder holder, int position) {
        Map<String, Object> item = connections.get(position);
        Map<String, Object> profile = null;
        
        // Use the nested profile object of either the follower or the followed user
        if (item.containsKey("follower_id") && item.get("follower_id") instanceof Map) {
            profile = (Map<String, Object>) item.get("follower_id");
        } else if (item.containsKey("following_id") && item.get("following_id") instanceof Map) {
            profile = (Map<String, Object>) item.get("following_id");
        }

        String username = profile != null ? (String) profile.get("name") : null;
        String avatarUrl = profile != null ? (String) profile.get("avatar_url") : null;
        final String uid = profile != null ? (String) profile.get("id") : null;

        holder.tvUsername.setText(username != null ? username : "Unnamed");

        // The placeholder shows while loading and also serves as the error image; circleCrop clips
        // every avatar to a circle.
        Glide.with(holder.itemView.getContext())
                .load(avatarUrl)
                .placeholder(R.drawable.ic_profile_placeholder)
                .error(R.drawable.ic_profile_placeholder)
                .circleCrop()
                .into(holder.ivProfile);

        // Set again on each bind because holders are recycled, so a reused view opens the profile
        // of the row it now shows.
        holder.itemView.setOnClickListener(v -> {
            if (uid != null) {
                Intent intent = new Intent(v.getContext(), UserProfileActivity.class);
                intent.putExtra("user_id", uid);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    public void updateData(List<Map<String, Object>> newConnections) {
        this.connections = newConnections;
        notifyDataSetChanged();
    }

    static class ConnectionViewHolder extends RecyclerView.ViewHolder {
        TextView tvUsername;
        ImageView ivProfile;

        ConnectionViewHolder(View itemView) {
            super(itemView);
            tvUsername = itemView.findViewById(R.id.tvUsername);
            ivProfile = itemView.findViewById(R.id.ivProfile);
        }
    }
}
