/*
 * Shows folders and resources in one RecyclerView list using two row layouts. setData flattens
 * both inputs into a single Object list, folders first, and getItemViewType picks a layout by
 * checking each entry's class. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes the entry to that holder's bind. bind fills the text and sends row taps
 * to the OnItemClickListener.
 */
package com.app.campusconnect.main.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.model.Folder;
import com.app.campusconnect.model.Resource;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeHubAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_RESOURCE = 1;

    /**
     * Holds Folder and Resource entries mixed together. The list is final and refilled in place by
     * setData, so later changes to the caller's lists do not alter it.
     */
    private final List<Object> items = new ArrayList<>();
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onFolderClick(Folder folder);
        void onResourceClick(Resource resource);
    }

    public KnowledgeHubAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Two folders and three resources give positions 0–1 as folders and 2–4 as resources. A null
     * list is skipped, so passing null resources shows only folders.
     */
    public void setData(List<Folder> folders, List<Resource> resources) {
        items.clear();
        if (folders != null) items.addAll(folders);
        if (resources != null) items.addAll(resources);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Folder is treated as a resource, which matches setData adding
        // only Folder and Resource entries.
        return items.get(position) instanceof Folder ? TYPE_FOLDER : TYPE_RESOURCE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType. TYPE_FOLDER inflates the folder layout, and every
        // other value inflates the resource layout.
        if (viewType == TYPE_FOLDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_knowledge_hub_folder, parent, false);
            return new FolderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_knowledge_hub_resource, parent, false);
            return new ResourceViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Dispatch uses the holder's class. RecyclerView hands over a holder created for this
        // position's view type, so the cast matches the item.
        if (holder instanceof FolderViewHolder) {
            ((FolderViewHolder) holder).bind((Folder) item, listener);
        } else if (holder instanceof ResourceViewHolder) {
            ((ResourceViewHolder) holder).bind((Resource) item, listener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView tvFolderName;

        FolderViewHolder(View itemView) {
            super(itemView);
            tvFolderName = itemView.findViewById(R.id.tv_folder_name);
        }

        void bind(Folder folder, OnItemClickListener listener) {
            tvFolderName.setText(folder.getName());
            // The click listener is rebound on each bind so a recycled row reports the folder it
            // now shows.
            itemView.setOnClickListener(v -> listener.onFolderClick(folder));
        }
    }

    static class ResourceViewHolder extends RecyclerView.ViewHolder {
        TextView tvResourceTitle;
        TextView tvResourceDescription;

        ResourceViewHolder(View itemView) {
            super(itemView);
            tvResourceTitle = itemView.findViewById(R.id.tv_resource_title);
            tvResourceDescription = itemView.findViewById(R.id.tv_resource_description);
        }

        void bind(Resource resource, OnItemClickListener listener) {
            tvResourceTitle.setText(resource.getTitle());
            // A null or empty description hides its view; otherwise the view is made visible
            // again, since a recycled row may have hidden it for a previous resource.
            if (resource.getDescription() != null && !resource.getDescription().isEmpty()) {
                tvResourceDescription.setText(resource.getDescription());
                tvResourceDescription.setVisibility(View.VISIBLE);
            } else {
                tvResourceDescription.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(v -> listener.onResourceClick(resource));
        }
    }
}
