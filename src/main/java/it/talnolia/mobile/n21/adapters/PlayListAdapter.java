/*
 * Shows an album's tracks below a single header row that holds the album cover and title. The
 * header takes adapter position 0, so the item count is the list size plus one and the row at
 * position n reads playList entry n - 1. For a three-track list, positions 1 to 3 read entries 0
 * to 2. The list and album data are kept as passed in, and a row tap sends its Trackseek and the
 * album image URL to the listener. When isShare is set, the header shows a bundled sharing
 * placeholder instead of loading the album URL.
 */
package it.talnolia.mobile.n21.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.network.request.Trackseek;

import java.util.List;

public class PlayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every position other than 0 uses view type 1, the track row.
     */
    private static final int HEADER = 0;

    private List<Trackseek> playList;
    private String albumImgUrl;
    private String albumTitle;
    private PlayListAdapterListener listener;
    /**
     * Stays false when the four-argument constructor is used.
     */
    private boolean isShare = false;

    public PlayListAdapter(List<Trackseek> playList, String albumImgUrl, String albumName, PlayListAdapterListener listener) {
        this.playList = playList;
        this.albumImgUrl = albumImgUrl;
        this.albumTitle = albumName;
        this.listener = listener;
    }

    public PlayListAdapter(List<Trackseek> playList, String albumImgUrl, String albumName, PlayListAdapterListener listener, boolean isShare) {
        this.playList = playList;
        this.albumImgUrl = albumImgUrl;
        this.albumTitle = albumName;
        this.listener = listener;
        this.isShare = isShare;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflation is chosen by view type, so the header layout is used only for position 0.
        if(viewType == HEADER) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.play_list_header, parent, false);
            return new HeaderViewHolder(v);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.play_list_rowr, parent, false);
        return new PlayListViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast matches the holder created for the same view type in onCreateViewHolder.
        if (getItemViewType(position) == HEADER) setHeaderContent((HeaderViewHolder) holder, position);
        else setRowContent((PlayListViewHolder)holder, position);
    }

    private void setHeaderContent(HeaderViewHolder holder, int position) {
        holder.albumTitle.setText(albumTitle);
        // Glide shows the placeholder until the image or drawable loads, then cross-fades; the
        // request is tied to the title view's context.
        Glide.with(holder.albumTitle.getContext())
                .load(isShare?R.drawable.album_placeholder_sharing:albumImgUrl)
                .placeholder(R.drawable.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.cover);
    }

    private void setRowContent(PlayListViewHolder holder, int position) {
        // Position 0 is the header, so one is subtracted: position 1 reads the first track.
        Trackseek trackseek = playList.get(position - 1);
        // A null entry leaves the row showing whatever text it had when it was last bound.
        if(trackseek == null) { return; }
        holder.autori.setText(trackseek.getAutori());
        holder.title.setText(trackseek.getTitoloMedia());
    }

    @Override
    public int getItemCount() {
        // One more than the track list to make room for the header, so an empty playlist still
        // shows the header.
        return playList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : 1;
    }

    public class PlayListViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout row;
        private TextView title;
        private TextView autori;
        private TextView info;

        private PlayListAdapterListener listener;

        public PlayListViewHolder(View v, PlayListAdapterListener listener) {
            super(v);
            // The row layout's root has to be a RelativeLayout, or this cast throws.
            this.row = (RelativeLayout)v;
            this.title = v.findViewById(R.id.titolo);
            this.autori = v.findViewById(R.id.author);
            this.info = v.findViewById(R.id.info);
            this.listener = listener;
            this.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo the header offset before indexing playList; both bounds are checked
                    // before the lookup.
                    int adapterPosition = getAdapterPosition() - 1;
                    if (adapterPosition >= 0 && adapterPosition < playList.size() && listener != null) {
                        listener.onClick(playList.get(adapterPosition), albumImgUrl);
                    }
                }
            });
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private AppCompatTextView albumTitle;

        public HeaderViewHolder(View v) {
            super(v);
            this.cover = v.findViewById(R.id.cover);
            this.albumTitle = v.findViewById(R.id.albumTitle);
            // Makes the cover square at half the screen width, for example 540 by 540 pixels on a
            // screen 1080 pixels wide, set before the first layout pass.
            int imageSize = (int)(cover.getResources().getDisplayMetrics().widthPixels * 0.5f);
            cover.getLayoutParams().width = imageSize;
            cover.getLayoutParams().height = imageSize;
        }
    }
}
