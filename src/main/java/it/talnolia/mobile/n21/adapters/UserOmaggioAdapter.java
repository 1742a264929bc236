/*
 * Displays users for selection in a ListAdapter list compared by user id. Each row shows the name,
 * either the amwayref or the code depending on showAmwayCode, a sponsor line, and an
 * arancio_transparent background when the entry is selected. Row taps go to the listener with the
 * item and its position; the adapter itself never changes the selection.
 */
package it.talnolia.mobile.n21.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.omaggio.UserSelection;

public class UserOmaggioAdapter extends ListAdapter<UserSelection,UserOmaggioAdapter.ViewHolder> {


    private BaseRicyclerViewListener<UserSelection> listener;
    private static DiffUtil.ItemCallback<UserSelection>  diffCallback = new DiffUtil.ItemCallback<UserSelection>() {
        @Override
        public boolean areItemsTheSame(@NonNull UserSelection oldItem, @NonNull UserSelection newItem) {
            // The same id means the same row, so a changed entry is updated in place rather than
            // removed and inserted.
            return oldItem.getUser().getId().equals(newItem.getUser().getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull UserSelection oldItem, @NonNull UserSelection newItem) {
            // Returning false makes every entry kept across a submitList count as changed and
            // rebind, so a new selected flag is redrawn even when the list holds the same
            // UserSelection object.
            return false;
        }
    };
    private boolean showAmwayCode=false;
    public UserOmaggioAdapter(BaseRicyclerViewListener<UserSelection> listener) {
        super(diffCallback);
        this.listener = listener;
    }


    public boolean isShowAmwayCode() {
        return showAmwayCode;
    }

    /**
     * Nothing is notified; rows show the new choice only when they are next bound.
     */
    public void setShowAmwayCode(boolean showAmwayCode) {
        this.showAmwayCode = showAmwayCode;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_omaggio_layout,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setContent(getItem(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nomeCognome,code,sponsor;

        private void togglebackground(boolean selected){
            // Both branches set a colour because a recycled row keeps the background of whatever
            // it showed before.
            itemView.setBackgroundColor(selected?ContextCompat.getColor(itemView.getContext(),R.color.arancio_transparent): Color.WHITE);
        }
        public ViewHolder(View itemView) {
            super(itemView);
            nomeCognome = itemView.findViewById(R.id.nomeCognome);
            code = itemView.findViewById(R.id.code);
            sponsor = itemView.findViewById(R.id.sponsor);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No position while the list is being updated or the row removed.
                    if(listener!=null && getAdapterPosition()!=RecyclerView.NO_POSITION){
                        listener.onRowClick(getItem(getAdapterPosition()),getAdapterPosition());
                    }
                }
            });

        }

        public void setContent(UserSelection userSelection){
            nomeCognome.setText(userSelection.getNomeCognomeOrDenominazione());
            code.setText(showAmwayCode?userSelection.getUser().getAmwayref():userSelection.getUser().getCode());
            // The resource text and the sponsor name are joined with one space.
            sponsor.setText(nomeCognome.getContext().getString(R.string.incaricato_nts_regalo)+" "+userSelection.getSponsorName());
            togglebackground(userSelection.isSelected());
        }
    }
}
