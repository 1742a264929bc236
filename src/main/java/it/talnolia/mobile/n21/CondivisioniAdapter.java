/*
 * Backs a RecyclerView listing shares, one row per Share, showing the recipient, email, share
 * code, share date, expiry date and a validity dot. Each row reports two kinds of tap to one
 * listener: a tap on the row goes to onClickRow with the share and its position, and a tap on the
 * share button goes to share. The typeface field is shared by every holder: each new holder loads
 * it, and setContent reads it for every styled text. setShareList swaps the whole list and redraws
 * everything.
 */
package it.talnolia.mobile.n21;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.utils.BaseRecyclerViewListener;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CondivisioniAdapter extends RecyclerView.Adapter<CondivisioniAdapter.ViewHolder> {
    private CondivisioneListener listener;
    private List<Share> shareList = new ArrayList<>();
    /**
     * Holds whichever font the most recently created holder loaded; it is null until the first
     * holder exists.
     */
    Typeface typeface;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView codice;
        ImageView condividiButton;
        TextView dataCondivisione;
        TextView email;
        CondivisioneListener listener;
        TextView nomeCognome;
        ImageView pallinoValidita;
        TextView validofino;

        public ViewHolder(final View itemView, final CondivisioneListener listener) {
            super(itemView);
            // Loads the font again for each new holder and writes it to the adapter, not the
            // holder, so all rows use the same reference.
            CondivisioniAdapter.this.typeface = ResourcesCompat.getFont(itemView.getContext(), R.font.gotham_bold);
            this.nomeCognome = itemView.findViewById(R.id.nomeCognome);
            this.email = itemView.findViewById(R.id.email);
            this.codice = itemView.findViewById(R.id.codice);
            this.dataCondivisione = itemView.findViewById(R.id.dataCondivisione);
            this.validofino = itemView.findViewById(R.id.validofino);
            this.pallinoValidita = itemView.findViewById(R.id.pallinoValidita);
            this.condividiButton = itemView.findViewById(R.id.condividiButton);
            this.listener = listener;
            // Skips taps while the holder has no adapter position, since shareList.get would throw
            // on that value.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (listener != null) {
                        listener.onClickRow(CondivisioniAdapter.this.shareList.get(ViewHolder.this.getAdapterPosition()), ViewHolder.this.getAdapterPosition());
                    }
                }
            });
            // The button has its own click listener, so it reports through share instead of the
            // row's onClickRow.
            this.condividiButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (listener != null) {
                        listener.share(CondivisioniAdapter.this.shareList.get(ViewHolder.this.getAdapterPosition()));
                    }
                }
            });
        }

        /**
         * Each line joins a label resource and a value, then passes the full text, the value alone
         * and the shared typeface to Utils.boldaParola. The share code is upper-cased in both
         * arguments so the value matches its copy inside the text. The two dates are inserted with
         * String.format into format-string resources.
         */
        public void setContent(Share content) {
            this.nomeCognome.setText(Utils.boldaParola(this.itemView.getContext().getString(R.string.condiviso_con) + " " + content.getNomeCognome(), content.getNomeCognome(), CondivisioniAdapter.this.typeface));
            this.email.setText(Utils.boldaParola(this.itemView.getContext().getString(R.string.email) + " " + content.getEmail(), content.getEmail(), CondivisioniAdapter.this.typeface));
            this.codice.setText(Utils.boldaParola(this.itemView.getContext().getString(R.string.condice_di_condvisione) + " " + content.getSharecode().toUpperCase(), content.getSharecode().toUpperCase(), CondivisioniAdapter.this.typeface));
            this.dataCondivisione.setText(Utils.boldaParola(String.format(this.itemView.getContext().getString(R.string.condiviso_il), content.getDataCondivisioneFormattata()), content.getDataCondivisioneFormattata(), CondivisioniAdapter.this.typeface));
            this.validofino.setText(Utils.boldaParola(String.format(this.itemView.getContext().getString(R.string.vailido_fino_a), content.getValidUntilDateFormattata()), content.getValidUntilDateFormattata(), CondivisioniAdapter.this.typeface));
            // Tints the dot with green_valid when the share is valid and red_app otherwise.
            this.pallinoValidita.setColorFilter(ContextCompat.getColor(this.itemView.getContext(), content.isValid() ? R.color.green_valid : R.color.red_app));
        }
    }

    public interface CondivisioneListener extends BaseRecyclerViewListener<Share> {
        void share(Share share);
    }

    public CondivisioniAdapter(CondivisioneListener listener) {
        this.listener = listener;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.condivisione_layout, parent, false), this.listener);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setContent(this.shareList.get(position));
    }

    public int getItemCount() {
        return this.shareList.size();
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the adapter's notify
     * calls.
     */
    public List<Share> getShareList() {
        return this.shareList;
    }

    /**
     * A null argument becomes an empty list, so getItemCount and onBindViewHolder never see null;
     * other lists are stored by reference.
     */
    public void setShareList(List<Share> shareList) {
        if (shareList == null) {
            shareList = new ArrayList<>();
        }
        this.shareList = shareList;
        notifyDataSetChanged();
    }
}
