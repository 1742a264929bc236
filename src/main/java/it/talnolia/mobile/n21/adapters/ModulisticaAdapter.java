/*
 * Shows forms (Modulo) as rows with a file name, an insertion date and two icons: download, and
 * show description, the second only when the form has one. It uses ListAdapter with id-based
 * matching, so each submitted list is diffed and only changed rows are redrawn. Each icon calls
 * its own method of the ModuliListeners given at construction, with the row's current item.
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

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Modulo;
import it.talnolia.mobile.n21.utils.Utils;

public class ModulisticaAdapter extends ListAdapter<Modulo,ModulisticaAdapter.ViewHolder> {


    private static DiffUtil.ItemCallback<Modulo> diffCallback = new DiffUtil.ItemCallback<Modulo>() {
        @Override
        public boolean areItemsTheSame(@NonNull Modulo oldItem, @NonNull Modulo newItem) {
            // Forms must have non-null ids, as equals is called on the old item's id.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Modulo oldItem, @NonNull Modulo newItem) {
            // Rows whose ids match are redrawn only when Modulo.equals reports a difference.
            return oldItem.equals(newItem);
        }
    };

    /**
     * One callback per row icon, each receiving the tapped form.
     */
    public interface ModuliListeners {
        void downloadModulo(Modulo modulo);
        void mostraDescrizioneModulo(Modulo modulo);
    }

    private ModuliListeners listener;


    public ModulisticaAdapter(ModuliListeners listener) {
        super(diffCallback);
        this.listener = listener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.modulo_layout,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setcontent(getItem(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView seeDescriptioneeImg,downloadImg;
        private TextView data,nomeModulo;

        public ViewHolder(View itemView) {
            super(itemView);
            seeDescriptioneeImg = itemView.findViewById(R.id.seeDescriptioneeImg);
            downloadImg = itemView.findViewById(R.id.downloadImg);
            data = itemView.findViewById(R.id.data);
            nomeModulo = itemView.findViewById(R.id.nomeModulo);
            // The listeners are set once per holder and read the position at tap time, so recycled
            // holders always report the item they currently show.
            downloadImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps when no listener is set or the row has no position.
                    if(listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.downloadModulo(getItem(getAdapterPosition()));
                }
            });
            seeDescriptioneeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.mostraDescrizioneModulo(getItem(getAdapterPosition()));    
                }
            });
        }

        public void setcontent(Modulo modulo)
        {
            nomeModulo.setText(modulo.getFilename());
            // Formats as two-digit day and month with a four-digit year; a missing date writes an
            // empty string so a recycled row does not keep a previous date.
            data.setText(modulo.getInsdate() != null ? Utils.dateFormatter("dd/MM/yyyy",modulo.getInsdate()) : "");
            // GONE rather than INVISIBLE, so forms without a description take no space for the
            // icon.
            seeDescriptioneeImg.setVisibility(modulo.hasDescription() ? View.VISIBLE : View.GONE);
        }

    }



}
