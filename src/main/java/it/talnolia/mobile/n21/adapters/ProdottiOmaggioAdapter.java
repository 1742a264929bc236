/*
 * Shows selectable gift products as rows with image, title and author, tinting the selected ones.
 * Each item wraps a Prodotto with a selected flag. onBindViewHolder draws the product through
 * setContent and sets the row background from that flag. A tap hands the wrapper and its position
 * to the listener. Items match by product id and their contents never count as equal, so after
 * each submitted list every matching row is rebound and its background follows the current flag.
 */
package it.talnolia.mobile.n21.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.omaggio.ProdottoSelection;
import it.talnolia.mobile.n21.dao.Prodotto;

public class ProdottiOmaggioAdapter extends ListAdapter<ProdottoSelection, ProdottiOmaggioAdapter.ViewHolder> {

    private static DiffUtil.ItemCallback<ProdottoSelection> diffCallback = new DiffUtil.ItemCallback<ProdottoSelection>() {
        @Override
        public boolean areItemsTheSame(@NonNull ProdottoSelection oldItem, @NonNull ProdottoSelection newItem) {
            // Identity comes from the product id alone; the selected flag plays no part in
            // matching.
            return oldItem.getProdotto().getId().equals(newItem.getProdotto().getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull ProdottoSelection oldItem, @NonNull ProdottoSelection newItem) {
            // Always false, so a row whose selection changed is rebound even though its id is the
            // same; the cost is a rebind of every matching row on each update.
            return false;
        }
    };

    private BaseRicyclerViewListener<ProdottoSelection> listener;

    public ProdottiOmaggioAdapter(BaseRicyclerViewListener<ProdottoSelection> listener) {
        super(diffCallback);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ProdottiOmaggioAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProdottiOmaggioAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cella_prodotto_regalo, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProdottiOmaggioAdapter.ViewHolder holder, int position) {
        holder.setContent(getItem(position).getProdotto());
        // The background is set on every bind, so a recycled row cannot keep the previous item's
        // highlight.
        holder.itemView.setBackgroundColor(togglebackground(holder.itemView, getItem(position).isSelected()));
    }

    private int togglebackground(View v, boolean isSelected) {
        // Selected rows get the arancio_transparent color resource, all others plain white.
        return isSelected ? ContextCompat.getColor(v.getContext(), R.color.arancio_transparent) : Color.WHITE;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView immagineProdotto;
        private TextView titolo;
        private TextView autore;

        public ViewHolder(View v) {
            super(v);
            this.immagineProdotto = v.findViewById(R.id.immagineProdotto);
            this.titolo = v.findViewById(R.id.titolo);
            this.autore = v.findViewById(R.id.autore);

            v.setOnClickListener( vw -> {
                // No position while the list is being updated.
                if(listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onRowClick(getItem(getBindingAdapterPosition()), getBindingAdapterPosition());
                }
            });

        }

        private void setContent(Prodotto p) {
            // Glide shows the placeholder until the product image loads into the recycled view.
            Glide.with(immagineProdotto.getContext())
                    .load(p.getImgUrl())
                    .placeholder(R.drawable.placeholder)
                    .into(immagineProdotto);
            // Tickets hide the author line; only BSM products set its text here, preferring
            // formatted authors when present. Other products clear it, so a recycled row does not
            // keep the previous product's author.
            autore.setVisibility(p.isTicket() ? View.GONE : View.VISIBLE);
            if(p.isBSM()) {
                if (p.hasAuthors()) autore.setText(p.getAutoriFormattati());
                else autore.setText(p.getAuthor());
            } else autore.setText(null);
            titolo.setText(p.getName());
        }
    }

}
