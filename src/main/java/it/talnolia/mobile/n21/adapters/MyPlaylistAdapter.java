/*
 * Shows a list of playlists in a RecyclerView, one row per playlist with its name, a duration line
 * and a track-count line. The caller supplies the diff callback, so the caller decides when two
 * playlists are the same item. Each holder finds its row views once and is refilled through
 * setContent. Taps and long presses report the playlist and its position to the single listener
 * passed at construction. The bold typeface is an adapter field that every holder construction
 * sets and every bind reads.
 */
package it.talnolia.mobile.n21.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyPlaylistAdapter extends ListAdapter<Playlist, MyPlaylistAdapter.ViewHolder> {

    /**
     * Loaded again by each ViewHolder constructor and read in setContent; it stays null until the
     * first holder is created.
     */
    private Typeface typefaceBold;
    private BaseRecyclerViewConLongPressListener<Playlist> listener;

    public MyPlaylistAdapter(@NonNull DiffUtil.ItemCallback<Playlist> diffCallback, BaseRecyclerViewConLongPressListener<Playlist> listener) {
        super(diffCallback);
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyPlaylistAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.myplaylist_row_layout, parent, false);

        return new ViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Playlist p = getItem(position);
        holder.setContent(p);
    }

    @Override
    public void submitList(List<Playlist> list) {
        // ListAdapter ignores a resubmitted list that is the same instance as the current one, so
        // the copy lets a caller that edits and resubmits its own list still get a diff; null
        // clears the list.
        super.submitList(list == null ? null : new ArrayList<>(list));
    }

    /**
     * Inner rather than static, so the click handlers can call the adapter's getItem and the
     * constructor can set typefaceBold.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView nomePlaylist;
        TextView durataPlaylist;
        TextView numeroTraccePlaylist;

        BaseRecyclerViewConLongPressListener<Playlist> listener;

        public ViewHolder(@NonNull View itemView, BaseRecyclerViewConLongPressListener<Playlist> listener) {
            super(itemView);
            this.listener = listener;
            nomePlaylist = itemView.findViewById(R.id.nomePlaylist);
            durataPlaylist = itemView.findViewById(R.id.durataPlaylist);
            numeroTraccePlaylist = itemView.findViewById(R.id.numeroTraccePlaylist);

            typefaceBold = ResourcesCompat.getFont(itemView.getContext(), R.font.gotham_bold);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The position is NO_POSITION while an update is pending or after the row was
                    // removed, and getItem cannot be called with it.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if(listener != null)
                    {
                        listener.onClickRow(getItem(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view)
                {
                    // Returns true even without a position, so the long press is always consumed
                    // and no plain click follows it.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                    if(listener != null)
                    {
                        listener.onLongPress(getItem(getAdapterPosition()), getAdapterPosition());
                    }
                    return true;
                }
            });
        }

        public void setContent(Playlist p)
        {
            // The duration is both inserted into the template and passed on alone, so
            // Utils.boldaParola receives the full text together with the part to set in bold.
            String durata = itemView.getContext().getString(R.string.durata, p.getDuration());
            durataPlaylist.setText(Utils.boldaParola(durata, p.getDuration(), typefaceBold));

            String numeroTracce = itemView.getContext().getString(R.string.numero_tracce, p.getNumtrack());
            // getNumtrack returns an object, so toString gives the text passed alongside the
            // formatted line.
            numeroTraccePlaylist.setText(Utils.boldaParola(numeroTracce, p.getNumtrack().toString(), typefaceBold));

            nomePlaylist.setText(p.getName());

        }
    }
}
