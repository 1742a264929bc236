/*
 * Shows a list of MediaInterface items as rows with a square cover, title, authors, info and an
 * optional expiry date. The owner fills it with setLista and receives taps through the listener
 * given at construction, which gets the item and its position. Two flags fixed at construction
 * change every row. showAutori controls the author line, and isShare hides the info line and swaps
 * every cover for a fixed sharing placeholder.
 */
package it.talnolia.mobile.n21.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.MediaInterface;
import it.talnolia.mobile.n21.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount works before setLista is ever called.
     */
    List<MediaInterface> braniList = new ArrayList<>();
    BaseRicyclerViewListener listener;
    boolean showAutori = true;
    boolean isShare = false;


    /**
     * isShare keeps its default of false with this constructor.
     */
    public AlbumAdapter(BaseRicyclerViewListener listener,boolean showAutori)
    {
        this.listener = listener;
        this.showAutori = showAutori;
    }

    public AlbumAdapter(BaseRicyclerViewListener listener,boolean showAutori, boolean isShare)
    {
        this.listener = listener;
        this.showAutori = showAutori;
        this.isShare = isShare;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_row_layout, parent, false);
        return new ViewHolder(v,listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        MediaInterface mi = braniList.get(position);
        // A null entry is skipped, leaving the row's views as they were.
        if (mi != null) {
            holder.title.setText(mi.getTitoloMedia());
            holder.autori.setText(mi.getAutori());
            holder.autori.setVisibility(showAutori ? View.VISIBLE : View.GONE);
            holder.info.setVisibility(isShare ? View.GONE : View.VISIBLE);
            holder.info.setText(mi.getInfo());
            holder.dataScadenzaShare.setText(mi.getDataScadenza());
            // The expiry line is shown only when the item has a non-null getDataScadenza value.
            holder.dataScadenzaShare.setVisibility(mi.getDataScadenza() == null ? View.GONE : View.VISIBLE);
            // In share mode every row loads the same drawable instead of the item's image URL; the
            // placeholder shows while the image loads.
            Glide.with(holder.cimg.getContext())
                    .load(isShare ? Integer.valueOf(R.drawable.album_placeholder_sharing) : mi.getImgurl())
                    .placeholder(R.drawable.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.cimg);

        }

    }

    /**
     * The given list is kept by reference, not copied; null becomes an empty list, and the whole
     * list is redrawn.
     */
    public void setLista(List<MediaInterface> braniList) {
        this.braniList = braniList == null ? Collections.emptyList() : braniList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return braniList.size();
    }




    public class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout row;
        private ImageView cimg;
        private TextView title,autori,info,dataScadenzaShare;
        private BaseRicyclerViewListener listener;


        public ViewHolder(View itemView, BaseRicyclerViewListener listener) {
            super(itemView);

            row = (RelativeLayout) itemView;
            cimg = itemView.findViewById(R.id.cimg);
            title = itemView.findViewById(R.id.titolo);
            autori = itemView.findViewById(R.id.author);
            info = itemView.findViewById(R.id.info);
            dataScadenzaShare = itemView.findViewById(R.id.dataScadenzaShare);

            this.listener = listener;

            //Calcola le dimansioni dell'immagine
            int screenWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
            // The cover is a square one quarter of the screen width; on a 1080 px wide screen it
            // is 270 by 270 px.
            int w = (int)(screenWidth*0.25f);
            cimg.getLayoutParams().width = w;
            cimg.getLayoutParams().height = w;


            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = getAdapterPosition();
                    // The row may be mid-removal with no adapter position; such taps are ignored.
                    if (i == RecyclerView.NO_POSITION) return;
                    if(listener!=null)
                        listener.onRowClick(braniList.get(i),i);
                }
            });

        }

    }

}
