/*
 * Shows leaders as rows with photo, name and title with country. It uses ListAdapter, so each
 * submitted list is diffed against the current one and only changed rows are redrawn. Rows match
 * by id and are redrawn when equals reports a difference. Taps pass the leader and its current
 * position to the listener.
 */
package it.talnolia.mobile.n21.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Leader;

import java.util.ArrayList;
import java.util.List;

public class LeaderAdapter extends ListAdapter<Leader,LeaderAdapter.ViewHolder> {

    private BaseRicyclerViewListener<Leader> listener;

    /**
     * Shared by all instances; it holds no per-adapter state.
     */
    private static DiffUtil.ItemCallback<Leader> diffCallback = new DiffUtil.ItemCallback<Leader>() {
        @Override
        public boolean areItemsTheSame(@NonNull Leader oldItem, @NonNull Leader newItem) {
            // Leaders must have non-null ids, as equals is called on the old item's id.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Leader oldItem, @NonNull Leader newItem) {
            return  oldItem.equals(newItem);
        }
    };


    public LeaderAdapter(@NonNull BaseRicyclerViewListener<Leader> listener) {
        super(diffCallback);
        this.listener = listener;
    }

    @Override
    public void submitList(@Nullable List<Leader> list) {
        // ListAdapter ignores a submission of the same list instance, so copying makes a list that
        // was changed in place and submitted again still get diffed. Null clears the rows.
        super.submitList(list == null ? null : new ArrayList<>(list));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.leader_cell_layout,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setContent(getItem(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView name, livello;
        private ImageView photo;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            livello = itemView.findViewById(R.id.livello);
            photo = itemView.findViewById(R.id.photo);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps when no listener is set or the row has no position, for example
                    // during removal.
                    if(listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onRowClick(getItem(getAdapterPosition()),getAdapterPosition());
                }
            });
        }

        public void setContent(Leader leader)
        {
            // The text comes ready from getTitoloEPaese; this method only places it.
            livello.setText(leader.getTitoloEPaese());
            name.setText(leader.getNomeECognome());
            Glide.with(photo.getContext()).load(leader.getImgurl())
                    .placeholder(R.drawable.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(photo);

        }
    }




}
