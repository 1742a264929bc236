/*
 * Displays videos in a ListAdapter list identified by id. Each row has a title, a thumbnail loaded
 * by Glide and a share button shown only for sharable videos. Taps on the share button and on the
 * rest of the row are reported separately to the VideoListener, each with the video at that
 * position.
 */
package it.talnolia.mobile.n21.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Video;

public class VideoAdapter extends ListAdapter<Video, VideoAdapter.ViewHolder> {
    private VideoListener listener;
    private static DiffUtil.ItemCallback<Video> diffCallback = new DiffUtil.ItemCallback<Video>() {
        @Override
        public boolean areItemsTheSame(Video oldItem, Video newItem) {
            // Matching ids let DiffUtil track a video's row across updates and compute moves,
            // inserts and removals.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(Video oldItem, Video newItem) {
            // Because this is always true, a video whose id is kept is never rebound by
            // submitList, and a new title or image URL for that id shows only when the row is
            // bound for another reason.
            return true;
        }
    };

    public VideoAdapter(VideoListener listener) {
        super(diffCallback);
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoAdapter.ViewHolder holder, int position) {
        holder.setContent(getItem(position));
    }

    public interface VideoListener {
        void onShareVideoClick(Video video);

        void onVideoClick(Video video);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView image;
        private ImageView share;

        public ViewHolder(View itemView) {
            super(itemView);
            share = itemView.findViewById(R.id.share);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            share.setOnClickListener(v -> {
                // getBindingAdapterPosition is NO_POSITION while the row is leaving or the list is
                // updating; the check keeps getItem from getting an invalid index.
                if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onShareVideoClick(getItem(getBindingAdapterPosition()));
                }
            });
            itemView.setOnClickListener(v -> {
                if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onVideoClick(getItem(getBindingAdapterPosition()));
                }
            });
        }

        void setContent(Video video) {
            title.setText(video.getTitle());
            // GONE, unlike INVISIBLE, also frees the button's space in the row.
            share.setVisibility(video.isSharable() ? View.VISIBLE : View.GONE);
            // Glide shows icon_video until the image loads, then cross-fades; loading into the
            // same ImageView replaces any request left from the row's earlier video.
            Glide.with(image.getContext()).
                    load(video.getImgurl())
                    .placeholder(R.drawable.icon_video)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(image);
        }
    }
}
