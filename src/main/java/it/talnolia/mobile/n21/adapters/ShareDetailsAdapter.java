/*
 * Shows shared tracks with a progress bar sized by each track's percent, plus title, authors, last
 * listen date and an optional expiry line. The whole list is replaced through setTracks, which
 * redraws every row without diffing. Each holder computes the full bar width once from the screen
 * width and scales it on every bind.
 */
package it.talnolia.mobile.n21.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.utils.DimenUtils;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDetailsAdapter extends RecyclerView.Adapter<ShareDetailsAdapter.ViewHolder>{

    /**
     * Starts empty so getItemCount works before setTracks is called; setTracks keeps the caller's
     * list rather than copying it.
     */
    private List<Track> tracks = new ArrayList<>();

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.share_track_details_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setContent(tracks.get(position));
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        TextView lastSeen;
        TextView percent;
        TextView titolo;
        TextView author;
        TextView datascadenza;
        View barraPercentuale;
        int width;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Full bar width in pixels: the screen width minus 20 dp and minus 100 dp, computed
            // once per holder.
            width = (int)((itemView.getResources().getDisplayMetrics().widthPixels - DimenUtils.fromDpToPx(20, itemView.getResources()) - DimenUtils.fromDpToPx(100, itemView.getResources())));
            lastSeen = itemView.findViewById(R.id.lastSeen);
            percent = itemView.findViewById(R.id.percent);
            titolo = itemView.findViewById(R.id.titolo);
            author = itemView.findViewById(R.id.author);
            datascadenza = itemView.findViewById(R.id.datascadenza);
            barraPercentuale = itemView.findViewById(R.id.barraPercentuale);
        }

        public void setContent(Track track)
        {
            // Scales the full width by the percent: with a full width of 800 px and 25 percent,
            // the bar is 200 px wide.
            barraPercentuale.getLayoutParams().width = (int)(((float)width * track.getPercent()) / 100.0f);
            percent.setText(String.format("%d", track.getPercent()) + "%");

            author.setText(track.getAutori());
            titolo.setText(track.getTitolo());
            // INVISIBLE keeps the row's layout space when no last listen date is known.
            lastSeen.setVisibility(track.getLastlistened() == null ? View.INVISIBLE : View.VISIBLE);
            lastSeen.setText(Utils.dateFormatter("dd/MM/yyyy", track.getLastlistened()));

            // The expiry line appears only for a non-empty date; otherwise it is hidden and takes
            // no space.
            if(track.getValiduntildate() != null && !track.getValiduntildate().isEmpty())
            {
                datascadenza.setVisibility(View.VISIBLE);
                datascadenza.setText(itemView.getContext().getString(R.string.valido_fino_a) + " " + Utils.dateFormatter("dd/MM/yyyy HH:mm:ss", track.getValiduntildate()));
            }
            else
                datascadenza.setVisibility(View.GONE);
        }
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        // Null becomes an empty list, so getItemCount returns 0 instead of failing.
        this.tracks = tracks == null ? Collections.emptyList() : tracks;
        notifyDataSetChanged();
    }
}
